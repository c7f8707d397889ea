/*
 * Runs a mobile-recharge payment through the ME30 card reader and shows its result. onCreate shows
 * the sending layout, checks the network and the reader's Bluetooth link, then starts a 60-second
 * countdown and a worker thread. That thread builds an 8583 message from values in AppContext,
 * sends it, and turns the outcome into a message code for the handler. The handler, on the main
 * thread, switches the screen to a success or failure view. The activity is passed to the encoder
 * and decoder as InteractWithPos, and its generateMacWithPos gets a MAC from the reader by polling
 * a volatile field.
 */
package com.bramelin.mobile.ui.newland;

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

import com.bramelin.mobile.AppLog;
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
import com.bramelin.mobile.ui.common.MobileRechargeScreen;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.newland.controller.Listener.GetMACListener;

/**
 * 手机充值交易控制
 */
public class NLMRTrading extends Activity implements View.OnClickListener,
		InteractWithPos {

	/**
	 * These codes are the msg.what values that sendTradeData sends to handler.
	 */
	private static final int MAC_ERROR_PHONE = -6;// 手机mac校验错误
	private static final int MAC_ERROR_MSG8583 = -7;// 8583报文mac校验错误
	private static final int TRADE_FAILED = -1;// 支付失败
	private static final int TIME_OUT = -2;// 交易连接超时
	private static final int DEVICE_ERROR = -102; // 刷卡设备出错
	private static final int TRADE_SUCCESS = 0;// 支付成功
	private static final int TRADE_AFTER_FAILED = -101;// 支付失败查询
	/**
	 * Holds the value that generateMacWithPos returns; it is null when the reader gives no MAC in
	 * time.
	 */
	private String mac = null; // 刷卡设备计算出的mac
	/**
	 * Written by the reader's MAC listener and read by the polling loop, so it is volatile to make
	 * the write visible to the waiting thread.
	 */
	private volatile String oldMac = null;
	/**
	 * Starts true so Back is refused from the moment the screen opens; every result path sets it
	 * to false.
	 */
	private boolean sending = true;// 发送状态
	private TextView tv_state, countDown, sjczResult;
	private ImageView imv_sjcz;
	private RelativeLayout sjczSendingLayout, sjczResultLayout,rl_sjcz;
	private MyCountDown mc;
	/**
	 * Set by the worker thread; the countdown's onFinish checks it to decide whether to show the
	 * pending screen.
	 */
	private ResponseTransBean responseTransBean;

	/**
	 * Runs on the main thread, so the worker's results can touch views here. Each message clears
	 * sending first; an unknown code only clears it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			sending = false;
			switch (msg.what) {
			case TRADE_FAILED:
				String failedMsg = msg.obj == null ? "" : (String) msg.obj;
				tradeFailedStatus(failedMsg);
				break;
			case TIME_OUT:
				tradeFailedStatus(getString(R.string.error_operator_timeout,
						getString(R.string.error_net)));
				break;
			case TRADE_SUCCESS:
				tradeSuccessStatus();
				break;
			case MAC_ERROR_MSG8583:
				tradeFailedStatus(getString(R.string.error_trade,
						getString(R.string.error_msg_8583_mac)));
				break;
			case MAC_ERROR_PHONE:
				tradeFailedStatus(getString(R.string.error_trade,
						getString(R.string.error_phone_mac)));
				break;

			case TRADE_AFTER_FAILED:
				String failToQuery = msg.obj == null ? "" : (String) msg.obj;
				tradeFailedStatus(failToQuery);
				break;

			case DEVICE_ERROR:
				// The error_call_dev text is formatted with an empty argument, and the device's
				// message, if any, is appended.
				String errorMsg = getString(R.string.error_call_dev, "");
				tradeFailedStatus(errorMsg + (msg.obj == null ? "" : msg.obj));
				break;

			}
		}
	};

	public NLMRTrading() {
		super();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sjcz_sending_layout);

		setupView();
		startBusiness();
	}

	private void setupView() {
		sjczSendingLayout = (RelativeLayout) findViewById(R.id.sjcz_ing_layout);
		sjczResultLayout = (RelativeLayout) findViewById(R.id.sjcz_result_layout);
		countDown = (TextView) findViewById(R.id.second_change);
		sjczResult = (TextView) findViewById(R.id.sjcz_result_001);
		tv_state = (TextView) findViewById(R.id.tv_state);
		rl_sjcz=(RelativeLayout) findViewById(R.id.rl_sjcz);
		imv_sjcz=(ImageView) findViewById(R.id.imv_sjcz);
		findViewById(R.id.swipe_continue).setOnClickListener(this);
		findViewById(R.id.result_back).setOnClickListener(this);
	}

	/**
	 * 开始交易
	 */
	private void startBusiness() {
		// The network is checked before the reader link. If either check fails, the failure screen
		// is shown at once, with no timer or thread.
		if (Tools.isNetAvail(this)) {// 交易前先测试网络
			if (Tools.checkBtLink(DevizeType.ME30)) {
				// 60000 ms in 1000 ms ticks, so onTick shows the seconds left, from about 59 down.
				mc = new MyCountDown(60000, 1000);
				mc.start();
				// The network call runs off the main thread; its result reaches the UI only
				// through handler.
				new Thread() {
					public void run() {
						sendTradeData();
					}
				}.start();
			} else {
				sending = false;
				tradeFailedStatus(getString(R.string.device_out));// 设备连接已断开
			}
		} else {
			sending = false;
			tradeFailedStatus(getString(R.string.network_not_connected));// 网络未连接
		}
	}


	/**
	 * 发送交易数据
	 */
	private void sendTradeData() {
		try {

			UnionPayBean unionPayBean = new UnionPayBean(); // 构建8583报文
			unionPayBean.setAmount(AppContext.amount);
			unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
			// An all-F pin block is treated as no PIN. A magnetic card then uses "022", otherwise
			// "021" with the PIN and security info; IC cards use "052" and "051" in the same way.
			// Any other card type sets no entry mode.
			if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
				if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
					// 磁条卡 签名
					unionPayBean.setPosEntryModeCode("022");
				} else {
					// 磁条卡 pin
					unionPayBean.setPosEntryModeCode("021");
					unionPayBean.setPin(AppContext.pinBlock);
					unionPayBean.setSecurityControlInfo("2000000000000000");

				}
			} else if ("IC_CARD".equals(AppContext.cardType)) {
				if ("FFFFFFFFFFFFFFFF".equals( AppContext.pinBlock)) {
					unionPayBean.setPosEntryModeCode("052"); // IC卡 签名
				} else {
					unionPayBean.setPosEntryModeCode("051"); // IC卡 pin，同时送服务点PIN获取码
					unionPayBean.setPosPinCaptureCode("12");
					unionPayBean.setPin(AppContext.pinBlock);
					unionPayBean.setSecurityControlInfo("2000000000000000");
				}
				// PAN, expiry, card sequence number and field 55 are sent only for IC cards.
				unionPayBean.setPan(AppContext.debitCardNoField2);
				unionPayBean.setDateExpiration(AppContext.validity);
				unionPayBean.setCardSequenceNumber(AppContext.panSerial);
				unionPayBean.setICSystemRelated(AppContext.field55);
				unionPayBean.setNetMngInfoCode("000");// 网络管理信息码
				unionPayBean.setTerminalAbility("5");// 终端读取能力,值为5
				unionPayBean.setCardConditionCode("0");

				AppLog.i("23---IC card data set");
			}
			// These fields are set for every card type.
			unionPayBean.setPosConditionCode("00");// 服务点条件码
			unionPayBean.setTrack2(AppContext.track2Data);// track_2
			unionPayBean.setRetrievalReferenceNumber(AppContext.rechargeId);// RRN
			unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());// 终端编号
			unionPayBean.setCardAcceptorId(AppContext.getStoreCode());// 商户编号
			unionPayBean.setAdditionalData48(AppContext.phonenumber);// 附加信息
			unionPayBean.setCurrencyCode("156");// 交易货币代码,156 表示 RMB
			unionPayBean.setProcessCode("003000");// 处理码
			unionPayBean.setMsgTypeCode("22");// 交易类型码
			unionPayBean.setBatchNo(AppContext.batchNo);

			ExtendPayBean extendPayBean = new ExtendPayBean();
			extendPayBean.setUnionPayBean(unionPayBean);
			extendPayBean.setTransType(TransType.MOBILE_CHARGE); // 手机充值
			byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);
			// 报文含磁道和PIN数据，只记录长度
			AppLog.i("sendData length:" + sendData.length);

			RequestTransBean requsetInfo = new RequestTransBean();
			requsetInfo.field5 = AppContext.getDevUniqueID();
			requsetInfo.loginKey = AppContext.getLoginKey();
			requsetInfo.macKey = AppContext.getMacKey();
			requsetInfo.operatorCode = AppContext.getOperatorCode();
			requsetInfo.setData(sendData);

			BusinessMRImpl transImpl = new BusinessMRImpl();
			// May throw TimeOutException, which is caught below as TIME_OUT.
			responseTransBean = transImpl.send(requsetInfo);
			AppLog.i("新大陆ME30手机充值返回值---:" +
					responseTransBean.responseCode+"-------ME30-------"+responseTransBean);

			// There are two levels of result: the transport code must be "00", and then the
			// decoded 8583 response code must also be "00".
			if ("00".equals(responseTransBean.responseCode)) {// 响应码
				UnionPayBean resUnionBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
				if ("00".equals(resUnionBean.responseCode)) {
					handler.sendEmptyMessage(TRADE_SUCCESS);// 充值成功
				} else {
					// The 8583 response code is turned into readable text through msgCodeMap under
					// the RCG code type.
					String msg = AppContext.msgCodeMap.getByCode(resUnionBean.getResponseCode(), CodeType.RCG);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, msg);
				}
			} else if ("01".equals(responseTransBean.responseCode)
					|| "02".equals(responseTransBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
			} else if ("10".equals(responseTransBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_trade_time_out));
			} else {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
			}
		} catch (TimeOutException e1) {
			AppLog.e("Trading failed-2", e1);
			UIHelper.sendMsgToHandler(handler, TIME_OUT);

		} catch (MacCheckException e1) {
			AppLog.e("Trading failed-2", e1);
			// errorType 1 means the phone-side MAC; any other value is reported as an 8583 MAC
			// error.
			if (1 == e1.errorType) {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e1) {
			AppLog.e("Trading failed-2", e1);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
		}
	}

	/**
	 * 交易成功界面
	 */
	private void tradeSuccessStatus() {
		sending = false;
		// Cancelling the timer stops onFinish from later replacing this screen.
		if (mc != null) {
			mc.cancel();
		}
		sjczSendingLayout.setVisibility(View.INVISIBLE);
		sjczResultLayout.setVisibility(View.VISIBLE);
		tv_state.setText("预计10分钟到帐，充值高峰可能会有延迟");
		imv_sjcz.setBackgroundResource(R.drawable.suc);
		sjczResult.setText(R.string.sjcz_pay_result_ok);
		sjczResult.setTextColor(getResources().getColor(R.color.login_orange));
		rl_sjcz.setBackgroundResource(R.drawable.traded_success_bg);
	}

	/**
	 * 交易失败界面
	 */
	private void tradeFailedStatus(String errorMsg) {
		sending = false;
		if (mc != null) {
			mc.cancel();
		}
		sjczSendingLayout.setVisibility(View.INVISIBLE);
		sjczResultLayout.setVisibility(View.VISIBLE);
		// A null or empty message becomes "" before it is formatted into cz_result_failed.
		if (TextUtils.isEmpty(errorMsg)) {
			errorMsg = "";
		}
		errorMsg = getString(R.string.cz_result_failed, errorMsg);
		sjczResult.setText(errorMsg);
		tv_state.setVisibility(View.INVISIBLE);
		imv_sjcz.setBackgroundResource(R.drawable.wrong);
		rl_sjcz.setBackgroundResource(R.drawable.check_blank_bg);
	}
	
	
	/**
	 * 充值中，最终状态未知时的界面
	 */
	private void tradeFailedStatusCZZ(String errorMsg) {
		// Called only from the countdown's onFinish. It shows the "ok" text in orange with a note,
		// not the failure view, and writes a status line to the reader's display.
		AppContext.DisplayDev("充值中...");
		sending = false;
		if (mc != null) {
			mc.cancel();
		}
		sjczSendingLayout.setVisibility(View.INVISIBLE);
		sjczResultLayout.setVisibility(View.VISIBLE);
		if (TextUtils.isEmpty(errorMsg)) {
			errorMsg = "";
		}
		sjczResult.setText(R.string.sjcz_pay_result_ok);
		tv_state.setText(errorMsg);
		imv_sjcz.setVisibility(View.GONE);
		sjczResult.setTextColor(getResources().getColor(R.color.login_orange));
		rl_sjcz.setBackgroundResource(R.drawable.traded_success_bg);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.result_back:
			finish();
			break;

		case R.id.swipe_continue:
			// Opens the recharge screen again and resets the reader before this screen closes.
			Intent i = new Intent(this, MobileRechargeScreen.class);
			startActivity(i);
			Tools.resetDevice(DevizeType.ME30);
			finish();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isHandle = true;
		switch (keyCode) {
		// Volume keys are consumed and do nothing.
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			break;
		case KeyEvent.KEYCODE_BACK:
			// Back is refused with a toast while the trade is in progress.
			if (sending) {
				Tools.showToast(this, getString(R.string.trading));
			} else {
				finish();
			}
			break;
		default:
			isHandle = super.onKeyDown(keyCode, event);
			break;
		}
		return isHandle;
	}

	@Override
	public String generateMacWithPos(String macXORSource) {
		// Both fields are cleared before the request so that a MAC from an earlier call cannot be
		// returned.
		mac = null;
		oldMac = null;
		AppContext.newLandPos.getMAC(macXORSource, new GetMACListener() {

			@Override
			public void result(String mac, int eventID) {
				// eventID 0 is success; any other event only logs a looked-up message, leaving
				// oldMac null so the loop runs until its limit.
				if (eventID == 0) {
					oldMac = mac;
					AppLog.i("get mac:" + oldMac);
				} else {
					AppLog.i("计算mac失败:"
							+ AppContext.msgCodeMap.getByCode(Integer.valueOf(eventID), CodeType.NL));
				}
			}
		});

		// 轮询等待设备回调返回新的mac
		int time = 0;
		// Polls every 200 ms, up to 101 times (about 20 s), until oldMac holds a value. Both are
		// cleared before the request, so if that never happens, null is returned.
		while (time <= 100) {
			try {
				Thread.sleep(200);
				AppLog.i("sleep oldMac" + oldMac + ",mac:" + mac);
				if (oldMac != null) {
					mac = oldMac;
					break;
				}
			} catch (InterruptedException e) {
				// An interrupted sleep skips time++, so it does not count toward the 101 attempts.
				continue;
			}
			time++;
		}
		AppLog.i("generate mac: " + mac);
		return mac;
	}

	@Override
	protected void onDestroy() {
		// Cancelling the timer stops onTick and onFinish from updating views after the activity is
		// destroyed.
		if (mc != null) {
			mc.cancel();
		}
		handler = null;
		super.onDestroy();
	}

	class MyCountDown extends CountDownTimer {

		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates, e.g. 59400 ms left shows "59".
			long second = millisUntilFinished / 1000;
			countDown.setText(second + "");
		}

		@Override
		public void onFinish() {
			countDown.setText("0");
			if (mc != null) {
				mc.cancel();
			}
			// The pending screen is shown only if a transport response with a code has arrived;
			// otherwise the sending layout stays, showing "0".
			if(responseTransBean != null && !TextUtils.isEmpty(responseTransBean.responseCode)){
				tradeFailedStatusCZZ("请致电客服查询最终状态");						
			}
		}
	}
}
