/*
 * Voids an earlier card sale made with a BBPOS reader and shows the outcome on one screen.
 * onCreate reads the PIN block, chip data and chip flag from the intent, builds the JSON payload
 * into sendData, then starts the request, so creatDATA must run before undoTrading. The request
 * runs on a worker thread, and its result comes back through handler on the UI thread, which stops
 * the 60-second countdown and switches the layout to a success or failure state. The sending flag
 * is shared by the request path, the timer and the back key, and it keeps the user on this screen
 * while a request is in flight.
 */
package com.bramelin.mobile.bbpos;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.lefut.BBbtUndoTransResult;
import com.bramelin.mobile.client.message.LefuTMsgParser;
import com.bramelin.mobile.http.facade.Caller;
import com.bramelin.mobile.ui.common.OrderScreen;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BBUndoTranding extends Activity implements View.OnClickListener {

	private Button backBtn;
	private String sendData = null;
	/**
	 * Starts true and is cleared by the handler, by the timer running out, or when a precondition
	 * check fails; onKeyDown reads it to decide whether back may leave.
	 */
	private boolean sending = true;
	/**
	 * The value "Y" selects the chip-card payload in creatDATA; any other value, including null,
	 * selects the magnetic-stripe payload.
	 */
	private String ICFlag = "";
	/**
	 * Stays null unless both the network check and the device check pass, which is why every
	 * cancel call checks it for null first.
	 */
	private MyCountDown mc;
	/**
	 * These are the message codes handled in handleMessage through msg.what.
	 */
	private static final int TRADE_FAILED = -100;
	private static final int TRADE_SUCCESS = 100;
	private static final int TIME_OUT = -200;
	private static final int TRADE_AFTER_FAILED = -101;
	private RelativeLayout contentRL;
	private TextView tradeTitle;
	private TextView countDownLabel;
	private TextView second;
	private TextView secondLabel;
	private TextView failLabel;
	private TextView failReason;
	private ImageView transactionResult;
	private ImageView contact;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transaction_layout);
		String TLV = getIntent().getStringExtra("pinData");
		String pinblock = getIntent().getStringExtra("pinblock");
		ICFlag = getIntent().getStringExtra("ICFlag");
		setupView();
		// setupView runs first because undoTrading may call tradeFailedStatus at once, and that
		// method touches the views.
		creatDATA(ICFlag, pinblock, TLV);
		undoTrading();
	}

	private void setupView() {
		contentRL = (RelativeLayout) this.findViewById(R.id.content);
		tradeTitle = (TextView) this.findViewById(R.id.title);
		transactionResult = (ImageView) this.findViewById(R.id.transaction_result);
		contact = (ImageView) this.findViewById(R.id.contact);
		countDownLabel = (TextView) this.findViewById(R.id.count_down);
		second = (TextView) this.findViewById(R.id.second);
		secondLabel = (TextView) this.findViewById(R.id.secondLabel);
		backBtn = (Button) this.findViewById(R.id.swipe_continue);
		failLabel = (TextView) this.findViewById(R.id.fail_label);
		failReason = (TextView) this.findViewById(R.id.fail_reason);
		contact.setOnClickListener(this);
		backBtn.setOnClickListener(this);
	}

	/**
	 * 发起撤销交易
	 */
	private void undoTrading() {
		// A failed check shows the reason at once, with no timer and no request, and clears
		// sending so the back key works.
		if (Tools.isNetAvail(this)) {// 判断网络是否连接
			if (AppContext.btBbposConnectState) {// 判断手机与BBPOS设备是否连接
				mc = new MyCountDown(60000, 1000);
				mc.start();
				sending = true;
				// The network call runs off the UI thread; an exception thrown while starting the
				// send becomes a TRADE_FAILED message.
				new Thread() {

					public void run() {

						try {

							sendUnTradingData();
						} catch (Exception e) {

							UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E54");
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
	 * Adds the operator code, device id and login key to the payload, posts it, and parses the
	 * reply; any exception from the post or the parse is reported as a TRADE_FAILED message with
	 * no object.
	 */
	private void sendUnTradingData() {

		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("oc", AppContext.getOperatorCode());
			params.put("pm", AppContext.getDevUniqueID());
			params.put("lk", AppContext.getLoginKey());
			params.put("da", sendData);
			// 参数中含登录密钥和PIN数据，只记录参数名
			LefuLogger.info("-BB--params--" + params.keySet());
			String rev = Caller.doPost1(params, AppContext.getLoginKey(), "https://v.pos-service.example/mes/bb/rv");
			LefuLogger.info("-BB--rev--" + rev);
			BBbtUndoTransResult result = LefuTMsgParser.parseBBbtUndoTransResult(rev);
			// The parsed result goes in msg.obj, and the TRADE_SUCCESS branch of the handler casts
			// it back.
			UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS, result);
		} catch (Exception e) {

			LefuLogger.info("BBPOS撤销异常-----" + e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED);
		}

	}

	/**
	 * The handler is created with the activity instance on the UI thread, so handleMessage can
	 * update views directly.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Every message ends the in-flight state and cancels the timer, so onFinish cannot
			// later replace the result screen with a timeout.
			sending = false;
			if (null != mc) {
				mc.cancel();
			}
			BBbtUndoTransResult rusBBbtUndoTransResult;
			switch (msg.what) {
			case TRADE_SUCCESS:
				rusBBbtUndoTransResult = (BBbtUndoTransResult) msg.obj;
				// Success needs both resultCode and responseCode equal to "00"; otherwise the
				// first code that differs is shown as the reason, with null shown as empty text.
				// Only full success sets updateOrders to true.
				if ("00".equals(rusBBbtUndoTransResult.resultCode)) {// 交易是否成功

					if ("00".equals(rusBBbtUndoTransResult.responseCode)) {

						AppContext.updateOrders = true;
						tradeSuccessStatus();
					} else {

						AppContext.updateOrders = false;
						tradeFailedStatus(rusBBbtUndoTransResult.responseCode == null ? ""
								: rusBBbtUndoTransResult.responseCode);
						LefuLogger.error("-bb-rusBBbtUndoTransResult.responseCode--"
								+ rusBBbtUndoTransResult.responseCode);
					}
				} else {

					AppContext.updateOrders = false;
					tradeFailedStatus(rusBBbtUndoTransResult.resultCode == null ? ""
							: rusBBbtUndoTransResult.resultCode);
				}
				break;
			case TRADE_AFTER_FAILED:
				AppContext.updateOrders = false;
				tradeFailedStatus("请求异常");
				break;
			case TRADE_FAILED:
				AppContext.updateOrders = false;
				tradeFailedStatus("请求异常");
				break;
			// TIME_OUT changes nothing beyond the shared steps above, so the screen is left as it
			// is.
			case TIME_OUT:
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 生成发送数据格式
	 * 
	 * @param ICFlag
	 *            是否IC卡
	 * @param pinblock
	 * @param TLV
	 *            IC卡数据
	 */
	private void creatDATA(String ICFlag, String pinblock, String TLV) {

		// The chip branch sends TLV without amount, track2 or random; the other branch sends those
		// three with an empty TLV. If put fails, sendData keeps its previous value, which is null
		// on first use.
		JSONObject jsonObject = new JSONObject();
		if ("Y".equals(ICFlag)) {

			try {
				jsonObject.put("posCati", AppContext.getTerminalCode());
				jsonObject.put("shopNo", AppContext.getStoreCode());
				jsonObject.put("pin", TextUtils.isEmpty(pinblock) ? "" : pinblock); // 用户输入的加密密码
				jsonObject.put("ICFlag", ICFlag); // 是否是IC卡
				jsonObject.put("TLV", TLV); // TLV
				jsonObject.put("number", AppContext.purchaseVoidTrackNo); // 订单中的流水号
				jsonObject.put("externalId", AppContext.purchaseVoidOrderNo); // 订单中的订单ID号
				// TextUtils.isEmpty treats null and "" alike, so loc is always present as a
				// string.
				if (TextUtils.isEmpty(AppContext.getLocateData())) {
					jsonObject.put("loc", "");
				} else {
					jsonObject.put("loc", AppContext.getLocateData()); // 经纬度
				}
				jsonObject.put("uuid", AppContext.getBBPOSuid()); // BB设备标识号
				sendData = jsonObject.toString();
				LefuLogger.info("");
			} catch (JSONException e) {

				LefuLogger.error("creatDATA--IC-" + e);
			}
		} else {

			try {
				String pin = TextUtils.isEmpty(pinblock) ? "" : pinblock;
				jsonObject.put("posCati", AppContext.getTerminalCode());
				jsonObject.put("shopNo", AppContext.getStoreCode());
				jsonObject.put("pin", pin); // 用户输入的加密密码
				jsonObject.put("ICFlag", ICFlag); // 是否是IC卡
				jsonObject.put("amount", AppContext.amount); // 交易金额
				jsonObject.put("track2", AppContext.track2Data); // 二磁道数据
				jsonObject.put("uuid", AppContext.getBBPOSuid()); // BB设备标识号
				jsonObject.put("TLV", "");
				jsonObject.put("number", AppContext.purchaseVoidTrackNo); // 订单中的流水号
				jsonObject.put("externalId", AppContext.purchaseVoidOrderNo); // 订单中的订单ID号
				if (TextUtils.isEmpty(AppContext.getLocateData())) {
					jsonObject.put("loc", "");
				} else {
					jsonObject.put("loc", AppContext.getLocateData()); // 经纬度
				}
				jsonObject.put("random", AppContext.randomNumber); // 随机数
				sendData = jsonObject.toString();
				LefuLogger.info("--流水号--" + AppContext.purchaseVoidTrackNo);
				LefuLogger.info("--订单号--" + AppContext.purchaseVoidOrderNo);
				LefuLogger.info("--批次号--" + AppContext.purchaseVoidbatchNo);
			} catch (Exception e) {

				LefuLogger.error("creatDATA-MR--" + e);
			}
		}
	}

	/**
	 * An inner class, so it can update this activity's countdown text and fail the screen when
	 * time runs out.
	 */
	class MyCountDown extends CountDownTimer {

		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division gives whole seconds: for example, 59999 ms left shows 59.
			long currentTime = millisUntilFinished / 1000;
			second.setText("" + currentTime);
		}

		@Override
		public void onFinish() {

			if (null != mc) {
				mc.cancel();
			}
			// Clearing sending lets the back key leave after a timeout.
			sending = false;
			tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
		}
	}

	/**
	 * Switches the layout to the error state; failedCode is shown as is, either a server code or a
	 * readable reason.
	 */
	private void tradeFailedStatus(String failedCode) {

		contentRL.setBackgroundResource(R.drawable.check_blank_bg); // 页面背景
		countDownLabel.setVisibility(View.GONE); // 隐藏倒计时字样
		second.setVisibility(View.GONE); // 隐藏倒计时
		secondLabel.setVisibility(View.GONE); // 隐藏倒计时文字
		backBtn.setVisibility(View.VISIBLE); // 显示返回按钮
		transactionResult.setVisibility(View.VISIBLE); // 显示交易结果图标
		tradeTitle.setText(getString(R.string.transaction_error));
		failLabel.setVisibility(View.VISIBLE);
		failReason.setVisibility(View.VISIBLE);
		transactionResult.setImageResource(R.drawable.wrong);
		contact.setVisibility(View.VISIBLE);
		failReason.setText(failedCode);
	}

	/**
	 * Cancels the timer again because this method may be reached without going through the
	 * handler.
	 */
	private void tradeSuccessStatus() {
		if (null != mc) {
			mc.cancel();
		}
		contentRL.setBackgroundResource(R.drawable.traded_success_bg);
		tradeTitle.setText(getString(R.string.repeal_succecss));
		tradeTitle.setTextColor(Color.rgb(255, 108, 0));
		transactionResult.setVisibility(View.VISIBLE); // 显示交易结果图标
		transactionResult.setImageResource(R.drawable.success);
		countDownLabel.setVisibility(View.GONE);
		second.setVisibility(View.GONE);
		secondLabel.setVisibility(View.GONE);
		failLabel.setVisibility(View.GONE);
		failReason.setVisibility(View.GONE);
		backBtn.setVisibility(View.VISIBLE);
		// INVISIBLE rather than GONE keeps the contact icon's space in the layout.
		contact.setVisibility(View.INVISIBLE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Returning true marks the key as handled, so the volume keys are swallowed here.
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			break;
		case KeyEvent.KEYCODE_BACK:
			// While a request is pending, back only shows a toast, so the user cannot leave before
			// the void finishes.
			if (sending) {

				Tools.showToast(this, getString(R.string.trading));
			} else {
				Intent intent = new Intent(BBUndoTranding.this, OrderScreen.class);
				startActivity(intent);
				finish();
			}
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	@Override
	public void onClick(View v) {

		// The continue button, like back after completion, returns to OrderScreen and closes this
		// activity.
		switch (v.getId()) {
		case R.id.swipe_continue:
			Intent intent = new Intent(BBUndoTranding.this, OrderScreen.class);
			startActivity(intent);
			finish();
			break;
		case R.id.main_head_back:
			finish();
			break;
		}
	}
}
