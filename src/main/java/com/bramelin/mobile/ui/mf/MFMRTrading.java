/*
 * Runs one mobile recharge transaction from start to result screen. On creation it checks the
 * network and the MF Bluetooth link, starts a 60 second countdown and builds an 8583 request on a
 * worker thread from values held in AppContext. The worker sends the request through
 * BusinessMRImpl, decodes the reply and posts a result code to the handler. The handler, on the UI
 * thread, swaps the sending layout for the result layout. The activity passes itself as the
 * InteractWithPos to the encoder and decoder; the interface method generateMacWithPos asks the MF
 * device for a MAC and polls for its asynchronous answer.
 */
package com.bramelin.mobile.ui.mf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bramelin.mobile.AppLogger;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.request.RequestTransBean;
import com.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.bramelin.mobile.client.business.BusinessMRImpl;
import com.bramelin.mobile.client.core1.TimeOutException;
import com.bramelin.mobile.iso8583.ExtendPayBean;
import com.bramelin.mobile.iso8583.InteractWithPos;
import com.bramelin.mobile.iso8583.PosMessageDecoder;
import com.bramelin.mobile.iso8583.PosMessageEncoder;
import com.bramelin.mobile.iso8583.UnionPayBean;
import com.bramelin.mobile.iso8583.utils.MacCheckException;
import com.bramelin.mobile.iso8583.utils.TransType;
import com.bramelin.mobile.ui.UINavi;
import com.bramelin.mobile.ui.common.MobileRechargeScreen;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.bramelin.mobile.utils.vo.NaviPage;
import com.mf.mpos.lefu.CalcMacListener;

import java.io.UnsupportedEncodingException;

/**
 * MF手机充值交易中转页
 */
public class MFMRTrading extends Activity implements View.OnClickListener, InteractWithPos {

	/** 交易失败（附带失败信息） */
	private static final int TRADE_AFTER_FAILED = -101;
	/** 交易失败 */
	private static final int TRADE_FAILED = -1;
	/** 交易超时 */
	private static final int TIME_OUT = -2;
	/** 交易成功 */
	private static final int TRADE_SUCCESS = 0;

	/** 8583报文mac校验错误 */
	private static final int MAC_ERROR_MSG8583 = -7;
	/** 手机端mac校验错误 */
	private static final int MAC_ERROR_PHONE = -6;

	/**
	 * Created only after both the network and Bluetooth checks pass, so it stays null on an early
	 * failure; that is why every cancel first tests for null.
	 */
	private MyCountDown mc;
	
	/**
	 * Shows the whole seconds left, written on each tick of mc.
	 */
	private TextView countDown;
	private RelativeLayout sjczSendingLayout; //交易进行中容器
	private RelativeLayout sjczResultLayout;//交易结果容器
	private TextView sjczResult;//交易结果label

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sjcz_sending_layout);
		setupView();
		startBusiness();
	}

	/** 初始化页面 */
	private void setupView() {
		sjczSendingLayout = (RelativeLayout) findViewById(R.id.sjcz_ing_layout);
		sjczResultLayout = (RelativeLayout) findViewById(R.id.sjcz_result_layout);
		countDown = (TextView) findViewById(R.id.second_change);
		sjczResult = (TextView) findViewById(R.id.sjcz_result_001);
		
		findViewById(R.id.swipe_continue).setOnClickListener(this);
		findViewById(R.id.result_back).setOnClickListener(this);
	}

	/**
	 * Either starts the timer and the worker thread, or shows a failure at once on the UI thread;
	 * the two branches never both run.
	 */
	private void startBusiness() {
		// 判断网络是否联通
		if (Tools.isNetAvail(MFMRTrading.this)) {
			// 判断蓝牙是否连接
			if(Tools.checkBtLink(DevizeType.MF)) {
				// 60000 ms in total with a tick every 1000 ms.
				mc = new MyCountDown(60 * 1000, 1000);
				mc.start();
				// Set before the thread starts, so the back key is blocked for the whole exchange.
				sending = true;
				//发送交易
				new Thread() {
					@Override
					public void run() {
						try {
							sendTradeData();
						} catch (Exception e) {
							// Reached only by an exception that escapes sendTradeData's own catch
							// blocks; it reports the fixed text ":E45" as the failure reason.
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E45");		
						}
					}
				}.start();
				
			} else {
				sending = false;
				// mc is still null on this path, so tradeFailedStatus skips the cancel.
				tradeFailedStatus(getString(R.string.device_out));
			}
		} else {
			sending = false;
			tradeFailedStatus(getString(R.string.network_not_connected));
		}
	}

	/**
	 * 交易的所有准备工作
	 */
	private void sendTradeData() {
		// Runs on the worker thread and touches no views; each path, including each catch, posts
		// exactly one result message to the handler.
		try {
			UnionPayBean unionPayBean = new UnionPayBean();
			// When the PIN block equals this all-F value, entry mode "022" is sent and no PIN or
			// security info is set; any other value sends "021" with the PIN block and security
			// control info.
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				unionPayBean.setPosEntryModeCode("022");
			} else {
				unionPayBean.setPosEntryModeCode("021");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2600000000000000");
			}
			unionPayBean.setAmount(AppContext.amount);
			unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
			unionPayBean.setPosConditionCode("00");
			unionPayBean.setTrack2(AppContext.track2Data);
			unionPayBean.setRetrievalReferenceNumber(AppContext.rechargeId);
			unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
			unionPayBean.setAdditionalData48(AppContext.phonenumber);
			unionPayBean.setCurrencyCode("156");

			unionPayBean.setProcessCode("003000");
			unionPayBean.setMsgTypeCode("22");
			unionPayBean.setBatchNo(AppContext.batchNo);

			ExtendPayBean extendPayBean = new ExtendPayBean();
			extendPayBean.setUnionPayBean(unionPayBean);
			extendPayBean.setTransType(TransType.MOBILE_CHARGE); // 手机充值交易
			// Passes this activity so the encoder can reach the InteractWithPos methods.
			byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);
			RequestTransBean requestTransBean = new RequestTransBean();
			// Device ID, login key, MAC key and operator code are read from AppContext at send
			// time, so they must already be set.
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			requestTransBean.setData(sendData);
			BusinessMRImpl businessMRImpl = new BusinessMRImpl();
			ResponseTransBean responseTransBean = businessMRImpl.send(requestTransBean);
			// The outer code comes from the transport layer. Only "00" means an 8583 reply is
			// present, and that reply carries its own response code. Any outer code other than
			// 00, 01, 02 or 10 shows the generic error text.
			if ("00".equals(responseTransBean.responseCode)) {
				// The decoder also receives this activity as its InteractWithPos.
				UnionPayBean resUnionBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
				if ("00".equals(resUnionBean.responseCode)) {
					//充值成功
					handler.sendEmptyMessage(TRADE_SUCCESS);
				} else {
					// A non-"00" inner code is turned into display text through msgCodeMap, looked
					// up under CodeType.RCG.
					String errorMsg = AppContext.msgCodeMap.getByCode(resUnionBean.getResponseCode(), CodeType.RCG);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
				}
			} else if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
			} else if ("10".equals(responseTransBean.responseCode)) { // 交易超时
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_trade_time_out));
			} else {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
			}
		} catch (TimeOutException e) {
			AppLogger.error("Trading failed-2", e);
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
			AppLogger.error("Trading failed-2", e);
			// errorType 1 becomes the phone-side MAC error; any other value becomes the 8583 MAC
			// error.
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {
			AppLogger.error("Trading failed-2", e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
		}
	}

	/**
	 * 交易成功
	 */
	private void tradeSuccessStatus() {
		// Cancelling mc here stops onFinish from later replacing the success text with the timeout
		// text.
		sending = false;
		if (mc != null) {// 取消定时
			mc.cancel();
		}

		sjczSendingLayout.setVisibility(View.INVISIBLE);
		sjczResultLayout.setVisibility(View.VISIBLE);
		sjczResult.setText(R.string.sjcz_pay_result_ok);
		sjczResult.setTextColor(getResources().getColor(R.color.login_orange));
		sjczResult.setBackgroundResource(R.drawable.traded_success_bg);
	}

	/**
	 * 交易失败
	 * 
	 * @param reason
	 *            失败的原因
	 */
	private void tradeFailedStatus(String reason) {
		sending = false;
		if (mc != null) { // 取消定时
			mc.cancel();
		}

		sjczSendingLayout.setVisibility(View.INVISIBLE);
		sjczResultLayout.setVisibility(View.VISIBLE);
		// A null or empty reason becomes "", so the format string gets an empty argument instead
		// of "null".
		reason = TextUtils.isEmpty(reason) ? "" : reason;
		reason = getString(R.string.cz_result_failed, reason);
		sjczResult.setText(reason);
		sjczResult.setTextColor(getResources().getColor(R.color.black));
		sjczResult.setBackgroundResource(R.drawable.check_blank_bg);
	}

	/**
	 * 倒计时类
	 * 
	 */
	class MyCountDown extends CountDownTimer {
		/**
		 * Creates a MyCountDown, which counts down to 0 from
		 * {@code millisInFuture}
		 * 
		 * @param millisInFuture
		 *            The number of millis in the future from the call to
		 *            {@link #start()} until the countdown is done and
		 *            {@link #onFinish()} is called.
		 * @param countDownInterval
		 *            The interval along the way to receive
		 *            {@link #onTick(long)} callbacks.
		 */
		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division drops the fraction; for example 59980 ms left shows "59".
			long i = millisUntilFinished / 1000;
			countDown.setText("" + i);
		}

		@Override
		public void onFinish() {
			// On expiry the screen shows the same timeout text that a TIME_OUT message produces.
			countDown.setText("0");
			if (mc != null) { // 倒计时取消
				mc.cancel();
			}
			// 倒计时结束，设置提示语：超时的提示
			tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
		}
	}

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs on the
	 * UI thread and may update views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Any result ends the sending state, which re-enables the back key.
			sending = false;
			switch (msg.what) {
			case TRADE_SUCCESS: // 交易成功
				tradeSuccessStatus();
				break;
			case TIME_OUT: // 超时
				tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
				break;
			case TRADE_FAILED: // 交易失败
				// obj is null when a message carries no text; otherwise it is expected to be a
				// String.
				String failedCause = msg.obj == null ? "" : (String) msg.obj;
				tradeFailedStatus(failedCause);
				break;
			case MAC_ERROR_PHONE: // 手机端mac校验错误

				tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
				break;
			case MAC_ERROR_MSG8583: // 8583的mac校验错误
				tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
				break;
			case TRADE_AFTER_FAILED: // 交易失败（附带失败信息）
				String errMsg = msg.obj == null ? "" : (String) msg.obj;
				tradeFailedStatus(errMsg);
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch(v.getId()) {
		//连续充值
		case R.id.swipe_continue:
			// Continue recharging: reopen the recharge screen and reset the MF device before
			// finishing this page.
			intent = new Intent(MFMRTrading.this, MobileRechargeScreen.class);
			startActivity(intent);
			Tools.resetDevice(DevizeType.MF);
			finish();
			break;
			
		case R.id.result_back:
			intent = new Intent(MFMRTrading.this, UINavi.class);
			// whichPage is set before UINavi starts so that it opens on the TOOL page; the back
			// key does the same.
			AppContext.whichPage = NaviPage.TOOL;
			startActivity(intent);
			finish();
			break;
			
		default:
			break;
		}
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = true;
		// Volume keys leave consumed true and do nothing.
		if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode || KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
			
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {// 返回键
			// While a transaction is in flight, back only shows a toast and the page stays.
			if(sending) {
				Tools.showToast(this, getString(R.string.trading));
			} else {
				Intent intent = new Intent(MFMRTrading.this, UINavi.class);
				AppContext.whichPage = NaviPage.TOOL;
				startActivity(intent);
				finish();
			}
		}
		else {
			consumed = super.onKeyDown(keyCode, event);
		}
		return(consumed);
	}

	/**
	 * Starts true so back is blocked from creation until startBusiness or a result clears it.
	 */
	private boolean sending = true;
	private String mac = null;
	/**
	 * Volatile because the device listener callbacks write these fields while the polling loop
	 * reads them.
	 */
	private volatile String oldMac = null;
	private volatile boolean macFailed = false;

	@Override
	public String generateMacWithPos(String macXORSource) {
		// Cleared before each request so a result left from an earlier call cannot satisfy this
		// one.
		mac = null;
		oldMac = null;
		macFailed = false;
		// Sixteen hex zeros, which is eight bytes, are appended to the source before it is
		// converted to bytes for the device.
		AppContext.mfapi.MfcalculateMac(Tools.hexString2ByteArray(macXORSource + "0000000000000000"), new CalcMacListener() {
			@Override
			public void onCalcMacSucc(byte[] macValue) {
				try {
					// The returned MAC bytes are read as ASCII text; if decoding throws, oldMac
					// stays null and the loop keeps waiting.
					oldMac = new String(macValue, "US-ASCII");
				} catch (UnsupportedEncodingException e) {
				}
			}

			@Override
			public void onError(int errorCode, String error) {
				// Makes the polling loop return null on its next wake.
				macFailed = true;
			}
		});
		// 轮询等待设备返回新的mac，被中断时不计入等待次数
		for (int i = 0; i <= 100; ) {
			try {
				Thread.sleep(200);
				if (macFailed) {
					return null;
				}
				if (oldMac != null) { // 计算出来的值成功
					mac = oldMac;
					break;
				}
				i++;
			} catch (InterruptedException e) {
				// An interrupt also clears sending, which re-enables the back key.
				sending = false;
			}
		}
		return mac;
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops onTick and onFinish from touching views after the activity is gone.
		if (mc != null) { // 取消定时
			mc.cancel();
		}
		handler = null;
		super.onDestroy();
	}

}
