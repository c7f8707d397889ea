/*
 * Runs a card-paid mobile recharge. onCreate reads the PIN block, TLV data and IC flag from the
 * launching Intent, builds a JSON payload, then posts it on a worker thread while a 60-second
 * countdown runs. The worker hands the parsed result or an error message to the handler, which
 * picks the success, failure or InitializationBBPOS_BT path on the UI thread. The shared sending
 * flag is true from the start of the request until a result screen is shown, and while it is true
 * the back key only shows a toast. If the countdown ends first, a pending-status screen replaces
 * the sending layout.
 */
package com.bramelin.mobile.bbpos;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.lefut.BBPOSTransResult;
import com.bramelin.mobile.client.message.LefuTMsgParser;
import com.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.bramelin.mobile.ui.UINavi;
import com.bramelin.mobile.ui.common.MobileRechargeScreen;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.bramelin.mobile.utils.vo.NaviPage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手机充值交易流水界面
 */
public class BtBbposMRTrading extends Activity implements View.OnClickListener {
	// 交易状态提示: 失败
	private static final int TRADE_FAILED = -100;
	// 交易状态提示: 成功
	private static final int TRADE_SUCCESS = 100;

	private TextView sjczResult, tv_state;

	/**
	 * JSON payload built by creatDATA and sent as the da parameter; it stays null if building
	 * throws before toString.
	 */
	private String sendData = null;
	/**
	 * True while a request is in flight; onKeyDown reads it to block leaving, and the failure,
	 * success and timeout paths clear it.
	 */
	private boolean sending = true;

	private RelativeLayout sjczSendingLayout, sjczResultLayout;
	private ImageView imv_sjcz;
	private TextView countDown;
	/**
	 * Started in startBusiness; the result paths cancel it so a later tick or onFinish does not
	 * overwrite the shown result.
	 */
	private MyCountDown mc;
	/**
	 * onCreate replaces a missing ICFlag extra with N, so only an explicit Y selects the IC
	 * payload.
	 */
	private String field55ForSign, ICFlag = "";

	/**
	 * Receives results from worker threads; the Activity is created on the UI thread, so this
	 * Handler runs on the main looper and the view updates below happen there.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TRADE_FAILED:
				// A null obj, as sent by the generic exception path, becomes an empty reason.
				String errMsg = msg.obj == null ? "" : (String) msg.obj;
				tradeFailedStatus(errMsg);
				break;
			case TRADE_SUCCESS:
				BBPOSTransResult result = (BBPOSTransResult) msg.obj;
				String mess = "";
				// Success needs both resultcode and responseCode to equal 00; any other resultcode
				// shows code and message joined by a colon, e.g. resultcode E1 with resultMsg
				// timeout gives E1:timeout.
				if ("00".equals(result.resultcode)) {
					if ("00".equals(result.responseCode)) {
						tradeSuccessStatus();
					} else {
						// exCode 08 opens InitializationBBPOS_BT and closes this screen instead of
						// showing a failure.
						if ("08".equals(result.exCode)) {
							Intent intent = new Intent(BtBbposMRTrading.this,
									InitializationBBPOS_BT.class);
							startActivity(intent);
							finish();
						} else {
							// Message lookup order is transErrMsgMap by exCode first, then
							// msgCodeMap by responseCode with CodeType.TRANS when exCode is empty
							// or has no mapped text.
							if (!TextUtils.isEmpty(result.exCode)) {
								LefuLogger.info("result.exCode---"
										+ result.exCode);
								mess = AppContext.transErrMsgMap
										.get(result.exCode);
								if (TextUtils.isEmpty(mess)) {
									mess = AppContext.msgCodeMap.getByCode(
											result.responseCode, CodeType.TRANS);
								}
							} else {
								mess = AppContext.msgCodeMap.getByCode(
										result.responseCode, CodeType.TRANS);
							}
							tradeFailedStatus(msg.obj == null ? "" : mess);
						}
					}
				} else {
					mess = result.resultcode + ":" + result.resultMsg;
					tradeFailedStatus(mess);
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sjcz_sending_layout);

		setupView();
		// The TLV string arrives under the pinData extra.
		String TLV = getIntent().getStringExtra("pinData");
		String pinblock = getIntent().getStringExtra("pinblock");
		ICFlag = getIntent().getStringExtra("ICFlag");
		if (ICFlag == null) {
			ICFlag = "N";
		}
		field55ForSign = getIntent().getStringExtra("field55ForSign");
		LefuLogger.info("FLOSG---" + ICFlag);
		creatDATA(ICFlag, pinblock, TLV);
		startBusiness();
	}

	/**
	 * With ICFlag Y the payload carries the TLV but no amount, track2 or random fields; otherwise
	 * it sends amount, track2Data and randomNumber from AppContext with an empty TLV. Both
	 * branches send an empty string for a missing PIN block or location.
	 */
	private void creatDATA(String ICFlag, String pinblock, String tlv) {

		JSONObject jsonObject = new JSONObject();
		if ("Y".equals(ICFlag)) {
			try {
				jsonObject.put("posCati", AppContext.getTerminalCode());
				jsonObject.put("shopNo", AppContext.getStoreCode());
				jsonObject.put("pin", TextUtils.isEmpty(pinblock) ? ""
						: pinblock);
				jsonObject.put("ICFlag", ICFlag);
				jsonObject.put("TLV", tlv);

				jsonObject.put("phoneNumber", AppContext.phonenumber);
				if (TextUtils.isEmpty(AppContext.getLocateData())) {
					jsonObject.put("loc", "");
				} else {
					jsonObject.put("loc", AppContext.getLocateData());
				}
				jsonObject.put("uuid", AppContext.getBBPOSuid());
				jsonObject.put("mcc", AppContext.transFeeType);

				sendData = jsonObject.toString();
				LefuLogger.info("");
			} catch (JSONException e) {
				LefuLogger.error("creatDATA--IC-" + e);
			}
		} else {
			try {
				String s = TextUtils.isEmpty(pinblock) ? "" : pinblock;
				jsonObject.put("posCati", AppContext.getTerminalCode());
				jsonObject.put("shopNo", AppContext.getStoreCode());
				jsonObject.put("pin", s);
				jsonObject.put("ICFlag", ICFlag);
				jsonObject.put("amount", AppContext.amount);
				jsonObject.put("track2", AppContext.track2Data);
				jsonObject.put("uuid", AppContext.getBBPOSuid());
				jsonObject.put("TLV", "");
				jsonObject.put("phoneNumber", AppContext.phonenumber);
				if (TextUtils.isEmpty(AppContext.getLocateData())) {
					jsonObject.put("loc", "");
				} else {
					jsonObject.put("loc", AppContext.getLocateData());
				}

				jsonObject.put("mcc", AppContext.transFeeType);
				jsonObject.put("random", AppContext.randomNumber);

				sendData = jsonObject.toString();
			} catch (Exception e) {
				LefuLogger.error("creatDATA-MR--" + e);
			}
		}

	}

	/**
	 * Checks the network first, then the device connection; each missing precondition shows its
	 * own failure message without starting the timer or the request.
	 */
	private void startBusiness() {
		if (Tools.isNetAvail(this)) {
			if (AppContext.btBbposConnectState) {
				// 60000 ms in total with 1000 ms ticks, so the first tick shows about 59 and
				// onFinish shows 0.
				mc = new MyCountDown(60000, 1000);
				mc.start();
				sending = true;
				new Thread() {
					@Override
					public void run() {
						try {
							sendTradeData();

						} catch (Exception e) {
							// Any exception raised while starting the request is reported as a
							// failure with the reason :T46.
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
									":T46");
						}
					}
				}.start();
			} else {
				sending = false;
				tradeFailedStatus(getString(R.string.device_out));
			}
		} else {
			sending = false;
			tradeFailedStatus(getString(R.string.network_not_connected));
		}
	}

	/**
	 * Must run before any status method, since those read these views; both result buttons share
	 * onClick.
	 */
	private void setupView() {

		sjczSendingLayout = (RelativeLayout) findViewById(R.id.sjcz_ing_layout);
		sjczResultLayout = (RelativeLayout) findViewById(R.id.sjcz_result_layout);
		countDown = (TextView) findViewById(R.id.second_change);
		sjczResult = (TextView) findViewById(R.id.sjcz_result_001);
		tv_state = (TextView) findViewById(R.id.tv_state);
		imv_sjcz = (ImageView) findViewById(R.id.imv_sjcz);
		findViewById(R.id.swipe_continue).setOnClickListener(this);
		findViewById(R.id.result_back).setOnClickListener(this);

	}

	// 充值
	private void sendTradeData() {
		// Posts oc, pm, lk and da with the login key, parses the reply into BBPOSTransResult and
		// posts TRADE_SUCCESS even when the reply reports a failed trade; the handler decides the
		// outcome from the codes.
		new Thread() {
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("oc", AppContext.getOperatorCode());
					params.put("pm", AppContext.getDevUniqueID());
					params.put("lk", AppContext.getLoginKey());
					params.put("da", sendData);
					LefuLogger.info("M188手机充值发送交易数据--------》");

					String rev = Caller.doPost1(params,
							AppContext.getLoginKey(),
							"https://api.example/customerapp/mobile/recharge");
					LefuLogger.info("M188手机充值发送交易数据返回--------》" + rev);
					BBPOSTransResult bean = LefuTMsgParser.parseBBPOSTransResult(rev);
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS, bean);

				} catch (WSError e) {
					// A WSError keeps its message as the reason; any other exception sends
					// TRADE_FAILED with no object, which the handler shows as an empty reason.
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, e.getMessage());
				} catch (Exception e) {
					LefuLogger.error("final err,", e);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED);
				}
			};
		}.start();
	}

	/**
	 * Clears sending, stops the timer and swaps the sending layout for the result layout; the
	 * reason fills the cz_result_failed format string, with null turned into an empty string.
	 */
	private void tradeFailedStatus(String reason) {
		sending = false;
		if (mc != null) {
			mc.cancel();
		}
		sjczSendingLayout.setVisibility(View.INVISIBLE);
		sjczResultLayout.setVisibility(View.VISIBLE);
		String s = TextUtils.isEmpty(reason) ? "" : reason;
		reason = getString(R.string.cz_result_failed, s);

		sjczResult.setText(reason);
		imv_sjcz.setBackgroundResource(R.drawable.wrong);
		sjczResult.setTextColor(getResources().getColor(R.color.black));
		sjczResult.setBackgroundResource(R.drawable.check_blank_bg);
	}

	/**
	 * Called only from the timeout. It shows the same result text and colours as success but hides
	 * the icon, puts the reason in tv_state and calls AppContext.DisplayDev. It leaves sending
	 * unchanged, relying on onFinish to clear it first.
	 */
	private void tradeFailedStatusCZZ(String reason) {
		AppContext.DisplayDev("充值中...");
		if (mc != null) {
			mc.cancel();
		}

		sjczSendingLayout.setVisibility(View.INVISIBLE);
		sjczResultLayout.setVisibility(View.VISIBLE);
		String s = TextUtils.isEmpty(reason) ? "" : reason;

		sjczResult.setText(R.string.sjcz_pay_result_ok);
		tv_state.setText(s);
		imv_sjcz.setVisibility(View.GONE);
		sjczResult.setTextColor(getResources().getColor(R.color.login_orange));
		sjczResult.setBackgroundResource(R.drawable.traded_success_bg);

	}

	@Override
	public void onClick(View v) {
		// Both buttons return to MobileRechargeScreen and reset the M188 device before closing
		// this screen.
		switch (v.getId()) {
		case R.id.swipe_continue:
			Intent i = new Intent(this, MobileRechargeScreen.class);
			startActivity(i);
			Tools.resetDevice(DevizeType.M188);
			finish();
			break;

		case R.id.result_back:
			Intent intent = new Intent(this, MobileRechargeScreen.class);
			startActivity(intent);
			Tools.resetDevice(DevizeType.M188);
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		// Volume keys are consumed so they have no effect on this screen.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		}
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// While sending, back is consumed with a toast; otherwise it opens UINavi on the TOOL
			// page and closes this screen.
			if (sending) {
				Tools.showToast(this, getString(R.string.trading));
			} else {
				Intent i = new Intent(this, UINavi.class);
				AppContext.whichPage = NaviPage.TOOL;
				startActivity(i);
				finish();
			}
		} else {
			flag = super.onKeyDown(keyCode, event);
		}

		return flag;
	}

	/**
	 * Shows the success screen with a fixed arrival-time notice in tv_state and the success icon.
	 */
	private void tradeSuccessStatus() {
		sending = false;
		if (mc != null) {
			mc.cancel();
		}

		sjczSendingLayout.setVisibility(View.INVISIBLE);
		sjczResultLayout.setVisibility(View.VISIBLE);
		String s = "预计10分钟到账，充值高峰可能会有延迟";

		tv_state.setText(s);
		imv_sjcz.setBackgroundResource(R.drawable.suc);

		sjczResult.setText(R.string.sjcz_pay_result_ok);
		sjczResult.setTextColor(getResources().getColor(R.color.login_orange));
		sjczResult.setBackgroundResource(R.drawable.traded_success_bg);
	}

	/**
	 * Drives the on-screen seconds; as an inner class it writes the Activity's views and the
	 * sending flag directly.
	 */
	class MyCountDown extends CountDownTimer {

		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division floors, e.g. 45800 ms left shows 45.
			long num = millisUntilFinished / 1000;
			countDown.setText(num + "");
		}

		@Override
		public void onFinish() {
			countDown.setText(0 + "");
			if (mc != null) {
				mc.cancel();
			}
			// Cleared before the status call so the back key works on the timeout screen.
			sending = false;
			// 超时时可能尚未收到交易结果
			tradeFailedStatusCZZ("请致电客服查询最终状态");

		}
	}

}
