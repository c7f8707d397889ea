/*
 * Runs one mobile-recharge payment after a card read: it builds a JSON payload from intent extras
 * and AppContext state, then posts it on a background thread while a 60-second on-screen countdown
 * runs. The parsed server reply comes back to the UI thread through the handler, which switches
 * the screen to a success or failure panel. Failing that, the countdown's expiry switches it to a
 * "call support" panel. The sending flag tracks whether a request is in flight and gates the back
 * key. The result panels cancel the countdown so its expiry handler does not run afterwards.
 */
package com.lansavex.bramelin.mobile.bbpos;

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

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.bramelin.mobile.client.bean.lefut.BBPOSTransResult;
import com.lansavex.bramelin.mobile.client.message.LefuTMsgParser;
import com.lansavex.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.lansavex.bramelin.mobile.ui.MeUINavi;
import com.lansavex.bramelin.mobile.ui.common.MobileRechargeScreen;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.lansavex.bramelin.mobile.utils.vo.MeNaviPage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BtBbposMRTrading extends Activity implements View.OnClickListener {
	/**
	 * The sending panel and the result panel are swapped by visibility rather than by changing
	 * layouts.
	 */
	private RelativeLayout sjczSendingLayout;
	private RelativeLayout sjczResultLayout;
	private TextView countDown;
	private TextView sjczResult;
	/**
	 * Filled by creatDATA before startBusiness runs; stays null if JSON building throws.
	 */
	private String sendData = null;
	/**
	 * True while a request may still be outstanding; the back key is refused while it is set.
	 */
	private boolean sending = true;
	private TextView tv_state;
	private ImageView imv_sjcz;
	/**
	 * Created only when a request is actually started, so the result methods must null-check it.
	 */
	private MyCountDown mc;
	/**
	 * Missing extra defaults to "N"; only the exact value "Y" selects the chip-card payload.
	 */
	private String ICFlag = "";
	private String field55ForSign;
	/**
	 * Written by the network thread and read by the countdown's onFinish on the UI thread; stays
	 * null until a reply has been parsed.
	 */
	private BBPOSTransResult bean;

	/**
	 * Message codes shared between the worker thread and the handler.
	 */
	private static final int TRADE_FAILED = -100;
	private static final int TRADE_SUCCESS = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_sjcz_sending_layout);
		// Views must be bound before any result method runs, because startBusiness can fail
		// synchronously and touch them immediately.
		setupView();
		String TLV = this.getIntent().getStringExtra("pinData");
		String pinblock = this.getIntent().getStringExtra("pinblock");
		ICFlag = this.getIntent().getStringExtra("ICFlag");
		if (ICFlag == null)
			ICFlag = "N";
		field55ForSign = this.getIntent().getStringExtra("field55ForSign");
		MeA.i("FLOSG---" + ICFlag);
		// The payload is built once here; startBusiness only sends the stored string.
		creatDATA(ICFlag, pinblock, TLV);
		startBusiness();
	}

	private void creatDATA(String ICFlag, String pinblock, String tlv) {
		JSONObject jsonObject = new JSONObject();
		// The chip branch carries the card's TLV and no amount, track 2 or random value, while the
		// magnetic branch sends an empty TLV and adds those three from AppContext.
		if ("Y".equals(ICFlag)) {
			try {

				jsonObject.put("posCati", AppContext.getTerminalCode());// 终端号
				jsonObject.put("shopNo", AppContext.getStoreCode());// 商戶號
				// A null or empty PIN block becomes "", so the key is always present in the JSON.
				jsonObject.put("pin", TextUtils.isEmpty(pinblock) ? "" : pinblock);
				jsonObject.put("ICFlag", ICFlag);
				jsonObject.put("TLV", tlv);
				jsonObject.put("phoneNumber", AppContext.phonenumber);
				// An empty location is sent as "" rather than omitting the key.
				if (TextUtils.isEmpty(AppContext.getLocateData()))
					jsonObject.put("loc", "");
				else
					jsonObject.put("loc", AppContext.getLocateData());
				jsonObject.put("uuid", AppContext.getBBPOSuid());// 设备串号
				jsonObject.put("mcc", AppContext.transFeeType);
				sendData = jsonObject.toString();
				MeA.i("");
			} catch (JSONException e) {
				MeA.e("creatDATA--IC-" + e);
			}

		} else {

			try {

				String strPassWord = TextUtils.isEmpty(pinblock) ? "" : pinblock;

				jsonObject.put("posCati", AppContext.getTerminalCode());// 终端号
				jsonObject.put("shopNo", AppContext.getStoreCode());// 商戶號
				jsonObject.put("pin", strPassWord);
				jsonObject.put("ICFlag", ICFlag);
				jsonObject.put("amount", AppContext.amount);// 返回的金额
				jsonObject.put("track2", AppContext.track2Data); // 刷卡返回有效数据
				jsonObject.put("uuid", AppContext.getBBPOSuid());
				jsonObject.put("TLV", "");
				jsonObject.put("phoneNumber", AppContext.phonenumber);
				if (TextUtils.isEmpty(AppContext.getLocateData()))
					jsonObject.put("loc", "");
				else
					jsonObject.put("loc", AppContext
							.getLocateData());
				jsonObject.put("mcc", AppContext.transFeeType);
				jsonObject.put("random", AppContext.randomNumber);
				sendData = jsonObject.toString();
			} catch (Exception e) {
				MeA.e("creatDATA-MR--" + e);
			}
		}

	}

	private void startBusiness() {
		// Network is checked before device connection, so with both missing the user sees the
		// network message.
		if (MeTools.isNetAvail(this)) {
			if (AppContext.btBbposConnectState) {
				// 60 000 ms total, ticking every 1 000 ms, which drives the visible seconds
				// counter.
				mc = new MyCountDown(60 * 1000, 1000);
				mc.start();
				sending = true;
				new Thread() {
					public void run() {
						try {
							// sendTradeData starts its own worker thread, so this outer thread
							// only launches it and its catch sees only failures in starting that
							// thread.
							sendTradeData();
						} catch (Exception e) {
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":T46");
						}
					}
				}.start();
			} else {
				// Clearing the flag lets the back key leave the screen after a failure that
				// happened before any request was sent.
				sending = false;
				tradeFailedStatus(getString(R.string.device_out));
			}
		} else {
			sending = false;
			tradeFailedStatus(getString(R.string.network_not_connected));
		}
	}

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

	private void sendTradeData() {
		new Thread() {
			@Override
			public void run() {
				try {
					// Session credentials go as separate form fields, with the JSON payload under
					// "da".
					Map<String, String> params = new HashMap<String, String>();
					params.put("oc", AppContext.getOperatorCode());
					params.put("pm", AppContext.getDevUniqueID());
					params.put("lk", AppContext.getLoginKey());
					params.put("da", sendData);
					MeA.i("M188手机充值发送交易数据--------》");
					String result = Caller.doPost1(params, AppContext.getLoginKey(), "https://v.merchant.example/customerapp/mobile/recharge");
					MeA.i("M188手机充值发送交易数据返回--------》" + result);
					// The parsed bean is stored in a field as well as sent to the handler, so the
					// countdown can check whether a reply has arrived.
					bean = LefuTMsgParser.parseBBPOSTransResult(result);
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS, bean);
				} catch (WSError e) {
					// A WSError's message becomes the on-screen failure text; other exceptions
					// send no object, which the handler turns into an empty message.
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, e.getMessage());
				} catch (Exception e) {
					MeA.e("final err,", e);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED);
				}
			};
		}.start();
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TRADE_SUCCESS:
				BBPOSTransResult tradeData = (BBPOSTransResult) msg.obj;
				// Success needs both codes equal to "00"; resultcode is checked first, and
				// responseCode is only consulted when it is "00".
				if ("00".equals(tradeData.resultcode)) {
					if ("00".equals(tradeData.responseCode)) {
						tradeSuccessStatus();
					} else {
						// 需要重新初始化设备
						if("08".equals(tradeData.exCode)){
							Intent intent = new Intent(BtBbposMRTrading.this, InitializationBBPOS_BT.class);
							startActivity(intent);
							finish();
							return;
						}
						String errmsg = "";
						if (!TextUtils.isEmpty(tradeData.exCode)) {
							MeA.i("result.exCode---" + tradeData.exCode);
							// Lookup order is the exCode text first, then the message for
							// responseCode if that is empty or exCode is absent.
							errmsg = AppContext.transErrMsgMap.get(tradeData.exCode);
							if (TextUtils.isEmpty(errmsg)) {
								errmsg = AppContext.mEMsgCodeMap.getByCode(tradeData.responseCode, CodeType.TRANS);
							}
						} else {
							errmsg = AppContext.mEMsgCodeMap.getByCode(tradeData.responseCode, CodeType.TRANS);
						}
						tradeFailedStatus(msg.obj == null ? "" : errmsg);
					}
				} else {
					// A non-"00" resultcode is shown raw, e.g. resultcode "01" with resultMsg "x"
					// displays "01:x" inside the failure template.
					tradeFailedStatus(tradeData.resultcode + ":" + tradeData.resultMsg);
				}
				break;
			case TRADE_FAILED:
				String errMsg = msg.obj == null ? "" : (String) msg.obj;
				tradeFailedStatus(errMsg);
				break;

			default:
				break;
			}
		};
	};

	/**
	 * Ends the in-flight state so the back key works, and cancels the countdown so its expiry
	 * panel cannot replace this one.
	 */
	private void tradeFailedStatus(String message) {
		sending = false;
		if (mc != null)
			mc.cancel();
		sjczSendingLayout.setVisibility(View.INVISIBLE);
		sjczResultLayout.setVisibility(View.VISIBLE);
		message = TextUtils.isEmpty(message) ? "" : message;
		// The failure text is wrapped in the cz_result_failed string resource; an empty message
		// still shows that template.
		message = getString(R.string.cz_result_failed, message);
		sjczResult.setText(message);
		imv_sjcz.setBackgroundResource(R.drawable.wrong);
		sjczResult.setTextColor(getResources().getColor(R.color.black));
		sjczResult.setBackgroundResource(R.drawable.check_blank_bg);
	}

	/**
	 * Used only on timeout: it shows the success-styled heading with the given message as status
	 * and hides the result icon, leaving the outcome open.
	 */
	private void tradeFailedStatusCZZ(String message) {
		// Also pushes a "recharging" text to the device display through AppContext.
		AppContext.DisplayDev("充值中...");
		if (mc != null)
			mc.cancel();
		sjczSendingLayout.setVisibility(View.INVISIBLE);
		sjczResultLayout.setVisibility(View.VISIBLE);
		message = TextUtils.isEmpty(message) ? "" : message;
		sjczResult.setText(R.string.sjcz_pay_result_ok);
		tv_state.setText(message);
		imv_sjcz.setVisibility(View.GONE);
		sjczResult.setTextColor(getResources().getColor(R.color.login_orange));
		sjczResult.setBackgroundResource(R.drawable.traded_success_bg);
	}

	class MyCountDown extends CountDownTimer {

		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates, e.g. 59 500 ms left shows "59".
			long changeSecond = millisUntilFinished / 1000;
			countDown.setText("" + changeSecond);
		}

		@Override
		public void onFinish() {
			countDown.setText("0");
			if (mc != null)
				mc.cancel();
			sending = false;
			// 超时仍未收到结果时提示用户查询最终状态
			if (bean == null || !TextUtils.isEmpty(bean.responseCode)) {
				tradeFailedStatusCZZ("请致电客服查询最终状态");
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Both buttons do the same thing: return to the recharge screen, reset the M188 reader and
		// close this activity.
		switch (v.getId()) {
		case R.id.swipe_continue:
			Intent i = new Intent(this, MobileRechargeScreen.class);
			startActivity(i);
			MeTools.resetDevice(MeDevizeType.M188);
			finish();
			break;
		case R.id.result_back:
			Intent intent = new Intent(this, MobileRechargeScreen.class);
			startActivity(intent);
			MeTools.resetDevice(MeDevizeType.M188);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean interact = true;
		// Volume keys are consumed and do nothing, because interact stays true.
		if ((KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) || (KeyEvent.KEYCODE_VOLUME_UP == keyCode)) {
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (sending) {
				MeTools.showToast(this, getString(R.string.trading));
			} else {
				Intent i = new Intent(this, MeUINavi.class);
				// The page selector is set before the navigation activity starts so it opens on
				// the tools page.
				AppContext.mEWhichPage = MeNaviPage.TOOL;
				startActivity(i);
				finish();
			}
		} else {
			interact = super.onKeyDown(keyCode, event);
		}
		return interact;
	}

	private void tradeSuccessStatus() {
		// Mirrors tradeFailedStatus: clears sending and cancels the countdown before showing the
		// result, so the timeout panel cannot override a confirmed success.
		sending = false;
		if (mc != null)
			mc.cancel();
		sjczSendingLayout.setVisibility(View.INVISIBLE);
		sjczResultLayout.setVisibility(View.VISIBLE);
		tv_state.setText("预计10分钟到帐，充值高峰可能会有延迟");
		imv_sjcz.setBackgroundResource(R.drawable.suc);
		sjczResult.setText(R.string.sjcz_pay_result_ok);
		sjczResult.setTextColor(getResources().getColor(R.color.login_orange));
		sjczResult.setBackgroundResource(R.drawable.traded_success_bg);
	}

}
