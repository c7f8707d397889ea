/*
 * Sends one BBPOS card transaction (transType "B02") to the server and shows the outcome. onCreate
 * reads the card data extras, then startBusiness checks the network and the Bluetooth link. It
 * starts a 60-second countdown and sends the request on a worker thread. The worker parses the
 * JSON reply into fields and posts TRADE_SUCCESS or TRADE_FAILED. On the main thread the handler
 * either opens LsyBTBBPOSSign with the reference number and settlement data, or switches the
 * screen to its failure state. While a request is pending, the sending flag blocks the back key.
 * Failure, timeout and the continue button lead back to UILeShouYin, and onDestroy disconnects the
 * Bluetooth device.
 */
package com.lansavex.bramelin.mobile.bbpos;

import android.app.Activity;
import android.content.Intent;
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

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.ui.UILeShouYin;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LsyBBPOSTrading_bt extends Activity implements View.OnClickListener {
	// 信息显示控件及文字显示
	private TextView tradeTitle;
	private ImageView transactionResult;
	private TextView second, secondLabel;
	private TextView countDownLabel;
	private RelativeLayout contentRL;
	private Button swipeContinue;
	private TextView failLabel;
	private TextView failReason;
	// 交易结果相关数据
	private String retrievalReferenceNumber, dateSettlement;
	/**
	 * Written by the worker thread before it posts a message, and read by the handler when that
	 * message is handled.
	 */
	private String resultMsg, resultCode, responseCode, externalId, responseTlv;
	private String tLV, pinblock, ICFlag = "";
	private String field55ForSign;
	// 提示信息,计时器等
	private boolean sending = true;
	private MyCountDown mc;
	// 返回结果
	private JSONObject mJsonResult;
	private String sendData = null;
    private String settleData;
	private static final int TRADE_SUCCESS = 100;
	private static final int TRADE_FAILED = -100;
	private static final int TRADE_CONTINUE = 60;
	private static final int TRADE_PAUSE = 50;
	private static final int TIME_OUT = -200;
	private static final int TRADE_AFTER_FAILED = -101;
	private static final int START_SIGN = 300;
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 交易成功
			case TRADE_SUCCESS:
				// resultCode "00" means the server accepted the request; responseCode "00" means
				// the transaction itself was approved.
				if ("00".equals(resultCode)) { // 请求中心成功
					if ("00".equals(responseCode)) { // 交易成功
						retrievalReferenceNumber = externalId;
						MeA.i("retrievalReferenceNumber---="+retrievalReferenceNumber);
						dateSettlement = settleData;
						MeA.i("BBPOS-TRANS_SUCC-------");
						Intent intent = new Intent(LsyBBPOSTrading_bt.this, LsyBTBBPOSSign.class);
						intent.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
						// The settlement data and the reference number are joined with no
						// separator, e.g. settleData "A1" and externalId "B2" give "A1B2".
						intent.putExtra("uniqueSrc", (dateSettlement + retrievalReferenceNumber));
						intent.putExtra("field55ForSign", field55ForSign);
						intent.putExtra("card_type",ICFlag);
						startActivity(intent);
						finish();
				  } else { // 交易失败
						// The response code is looked up as a TRANS code; an empty description is
						// replaced by tradeFailedStatus's default text.
						String respDesc = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
						tradeFailedStatus(respDesc);
				  }
				} else { 
					MeTools.showToast(LsyBBPOSTrading_bt.this, getString(R.string.no_net));
				}
				break;
			case TRADE_FAILED:
				tradeFailedStatus("交易失败:" + resultMsg);
				break;
			}
		};
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_transaction_layout);
		setupView();
		// The "pinData" extra is stored as tLV; a null value is later sent as an empty TLV.
		tLV = getIntent().getStringExtra("pinData");
		pinblock = getIntent().getStringExtra("pinblock");
		ICFlag = getIntent().getStringExtra("ICFlag");
		field55ForSign = getIntent().getStringExtra("field55ForSign");
		MeA.i("FLOSG---"+ICFlag);
		startBusiness();
	}

	private void startBusiness() {
		if (MeTools.isNetAvail(this)) {
			if (AppContext.btBbposConnectState) {
				// 启动计时器
				mc = new MyCountDown(60000, 1000);
				mc.start();
				sending = true;
				// 在线程中发送消息,请求交易
				new Thread() {
					@Override
					public void run() {
						try {
							sendTradeData();
						} catch (Exception e) {
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
									":T46");
						}
					}
				}.start();
			} else {
				// Without a connection or a network, the failure is shown at once and sending is
				// cleared, so the back key works.
				sending = false;
				tradeFailedStatus(getString(R.string.device_out));
			}
		} else {
			sending = false;
			tradeFailedStatus(getString(R.string.network_not_connected));
		}
	}

	private void setupView() {
		contentRL=(RelativeLayout)findViewById(R.id.content);
		tradeTitle = (TextView) findViewById(R.id.title);
		transactionResult = (ImageView) findViewById(R.id.transaction_result);
		countDownLabel = (TextView) findViewById(R.id.count_down);
		second = (TextView) findViewById(R.id.second);
		secondLabel = (TextView) findViewById(R.id.secondLabel);
		swipeContinue = (Button) findViewById(R.id.swipe_continue);
		failLabel = (TextView) findViewById(R.id.fail_label);
		failReason = (TextView) findViewById(R.id.fail_reason);
		swipeContinue.setOnClickListener(this);
	}

	/**
	 * 向后台发送交易数据
	 */
	private void sendTradeData() {
		new Thread() {
		@Override
		public void run() {
			String result;
			try {
				Map<String, String> params = new HashMap<String, String>();
				// All card, amount, location and order data comes from AppContext, apart from the
				// IC flag and TLV from the intent; the JSON is sent as the single "da" parameter.
				JSONObject obj = new JSONObject();
				obj.put("posCati", AppContext.getLsyTerminalCode());
				obj.put("shopNo", AppContext.getLsyStoreCode());
				obj.put("ICFlag", ICFlag);
				obj.put("TLV", tLV == null ? "" : tLV);
				obj.put("amount", AppContext.amount);
				MeA.i("amount------------->"+AppContext.amount);
				obj.put("track2", AppContext.track2Data);
				obj.put("uuid", AppContext.getBBPOSuid());
				obj.put("pin", AppContext.pinBlock);
				obj.put("random", AppContext.randomNumber);
				obj.put("loc", AppContext.getLocateData());
				obj.put("transType", "B02");
				obj.put("extOrderNo", AppContext.extOrderNo);
				MeA.i("extOrderNo---------》"+AppContext.extOrderNo);
				obj.put("urlType", "LSY");
				params.put("da", obj.toString());
				// The login key and "Android" go to doPost2 together with the parameters; the
				// response stream is read into one string.
				result = Caller.convertStreamToString(Caller.doPost2(params,
						AppContext.getLoginKey(), "Android", "https://api.merchant.example/mes/bbp/tr"));
				MeA.e(result);
				JSONObject mResult = new JSONObject(result);
				// getString throws if a key is missing, which lands in the catch below and posts
				// TRADE_FAILED.
				resultCode = mResult.getString("resultCode");
				resultMsg = mResult.getString("resultMsg");
				// The nested result fields are read only for resultCode "00", and a missing one
				// also throws into the catch.
				if ("00".equals(resultCode)) {
					mJsonResult = mResult.getJSONObject("result");
					responseCode = mJsonResult.getString("responseCode");
					externalId = mJsonResult.getString("externalId");
					responseTlv = mJsonResult.getString("TLV");
					settleData = mJsonResult.getString("settleData");
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				} else {
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED);
				}
				
			} catch (Exception e) {
				MeA.e(getClass().toString()
						+ " sendTradeData error " + e.getMessage());
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED);
			}
			}
		}.start();
	}

	class MyCountDown extends CountDownTimer {
		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates, e.g. 59999 ms left shows "59".
			long second = millisUntilFinished / 1000;
			LsyBBPOSTrading_bt.this.second.setText(second + "");
		}

		@Override
		public void onFinish() {
			second.setText("0");
			if (mc != null) {
				mc.cancel();
			}
			// On timeout the failure screen shows the operator-timeout text, formatted with the
			// network error string.
			tradeFailedStatus(getString(R.string.error_operator_timeout,
					getString(R.string.error_net)));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending messages are removed before the handler reference is dropped, and then the
		// Bluetooth device is disconnected.
		handler.removeCallbacksAndMessages(null);
		handler = null;
		if (mc != null)
			mc.cancel();
		AppContext.mEBTbbposCaller.disconnectBTv2();
	}

	/**
	 * 交易失败
	 * 
	 * @param failText
	 */
	private void tradeFailedStatus(String failText) {
		// An empty or null reason is replaced by a default text, so the failure label is never
		// blank.
		if (TextUtils.isEmpty(failText))
			failText = "交易失败 server err";
		// Sets updateOrders, clears sending so the back key leaves the screen, stops the timer,
		// then hides the countdown and shows the error image, the reason and the continue button.
		AppContext.updateOrders = true;
		sending = false;
		if (mc != null)
			mc.cancel();
		contentRL.setBackgroundResource(R.drawable.check_blank_bg);
		countDownLabel.setVisibility(View.GONE);
		second.setVisibility(View.GONE);
		secondLabel.setVisibility(View.GONE);
		swipeContinue.setVisibility(View.VISIBLE);
		transactionResult.setVisibility(View.VISIBLE);
		tradeTitle.setText(getString(R.string.transaction_error));
		swipeContinue.setText(R.string.btn_continue_swipe);
		failLabel.setVisibility(View.VISIBLE);
		failReason.setVisibility(View.VISIBLE);
		transactionResult.setImageResource(R.drawable.wrong);
		failReason.setText(failText);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Continue returns to UILeShouYin and closes this screen.
		case R.id.swipe_continue:
			Intent intent = new Intent(this, UILeShouYin.class);
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed by returning true. Back is blocked while sending and otherwise
		// returns to UILeShouYin. All other keys use default handling.
		boolean result = true;
		if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode
				|| KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
			// 默认 do nothing
		} else if (android.view.KeyEvent.KEYCODE_BACK == keyCode) {
			if (sending) {
				MeTools.showToast(this, getString(R.string.trading));
			} else {
				Intent intent = new Intent(this, UILeShouYin.class);
				startActivity(intent);
				finish();
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
