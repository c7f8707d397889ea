/*
 * Runs one mobile-recharge payment through the DL card device and shows its result on a
 * sending/result screen. onCreate lays out the views and calls startBusiness, which checks the
 * network and the device link, starts a 60-second countdown and runs sendTradeData on a worker
 * thread. sendTradeData builds an ISO 8583 request from card, PIN and terminal data held in
 * AppContext, sends it, and maps each outcome to a message code posted to the handler. The handler
 * then switches the screen to the success or failure view on the UI thread. generateMacWithPos
 * asks the device for a MAC and polls until it answers.
 */
package com.bramelin.mobile.ui.dl;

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

import com.zaldalia.p27.lib.lefu.CalcMacListener;
import com.zaldalia.p27.lib.util.DCCharUtils;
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

public class DLMRTrading extends Activity implements View.OnClickListener,InteractWithPos {
	//交易成功
	private static final int TRADE_SUCCESS = 0;
	//交易失败 使用msg给出具体原因
	private static final int TRADE_FAILED = -1;
	//通信超时
	private static final int TIME_OUT = -2;
	//手机Mac校验失败
	private static final int MAC_ERROR_PHONE = -6;
	//8583Mac校验失败
	private static final int MAC_ERROR_MSG8583 = -7;
	/**
	 * Handled like TRADE_FAILED, but no code in this class posts it.
	 */
	private static final int TRADE_AFTER_FAILED = -101;
	
	/**
	 * The sending layout is hidden and the result layout shown once any outcome arrives.
	 */
	private RelativeLayout sjczSendingLayout, sjczResultLayout;
	private TextView countDown, sjczResult,tv_state;
	private ImageView imv_sjcz;
	/**
	 * Created only when both checks in startBusiness pass, so it stays null on an early failure;
	 * every cancel call checks for that.
	 */
	private MyCountDown countDownTimer;
	/**
	 * Written on the worker thread by sendTradeData.
	 */
	private ResponseTransBean responseTransBean;
	/**
	 * Filled from the decoded reply only on inner response code "00".
	 */
	private String icCardData,code39;

	private RelativeLayout rl_sjcz;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sjcz_sending_layout);
		setupView();
		startBusiness();
	}
	
	private void setupView(){
		
		sjczSendingLayout = (RelativeLayout) findViewById(R.id.sjcz_ing_layout);
		sjczResultLayout = (RelativeLayout) findViewById(R.id.sjcz_result_layout);
		
		rl_sjcz=(RelativeLayout) findViewById(R.id.rl_sjcz);
		countDown = (TextView) findViewById(R.id.second_change);
		sjczResult = (TextView) findViewById(R.id.sjcz_result_001);
		tv_state=(TextView) findViewById(R.id.tv_state);
		imv_sjcz=(ImageView) findViewById(R.id.imv_sjcz);
		
		findViewById(R.id.swipe_continue).setOnClickListener(this);
		findViewById(R.id.result_back).setOnClickListener(this);
	}
	
	private void startBusiness(){
		if(Tools.isNetAvail(this)){
			if(Tools.checkBtLink(DevizeType.DL)){
				// 60 seconds, ticking once a second; when it finishes it shows the timeout failure
				// whether or not the worker has returned.
				countDownTimer = new MyCountDown(60 * 1000, 1000);
				countDownTimer.start(); // 开始倒数计时
				sending = true;
				// The network send and the device MAC polling block, so they run off the UI
				// thread; results come back only through the handler.
				new Thread(){
					@Override
					public void run() {
						try {
							sendTradeData();
						} catch (Exception e) {
							// Catches anything that escapes sendTradeData's own catches and
							// reports a short fixed code as the reason.
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E45");
						}
					}
				}.start();
			}
			else{
				// Clearing the flag here lets the back key leave the failure screen at once.
				sending = false;
				tradeFailedStatus(getString(R.string.device_out));
			}
		}
		else{
			sending = false;
			tradeFailedStatus(getString(R.string.network_not_connected));
		}
	}
	
	private void sendTradeData(){
		try {
			UnionPayBean unionPayBean = new UnionPayBean();
			unionPayBean.setAmount(AppContext.amount);
			unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
			// A PIN block of sixteen F characters is taken as no PIN entered: entry mode ends in 2
			// and no PIN or security info is sent; any other block ends the mode in 1 and attaches
			// the PIN.
			if("MAGNETIC_CARD".equals(AppContext.cardType)){
				if("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)){
					unionPayBean.setPosEntryModeCode("022");
				}else{
					unionPayBean.setPosEntryModeCode("021");
					unionPayBean.setPin(AppContext.pinBlock);
					unionPayBean.setSecurityControlInfo("2000000000000000");
				}
			}else if("IC_CARD".equals(AppContext.cardType)){
				if("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)){
					unionPayBean.setPosEntryModeCode("052");
				}else{
					unionPayBean.setPosEntryModeCode("051");
					unionPayBean.setPosPinCaptureCode("12");
					unionPayBean.setPin(AppContext.pinBlock);
					unionPayBean.setSecurityControlInfo("2000000000000000");
				}
				// IC cards also carry PAN, expiry, card sequence number and the chip data from
				// AppContext.field55; magnetic cards rely on track 2 alone.
				unionPayBean.setPan(AppContext.debitCardNoField2);
				unionPayBean.setDateExpiration(AppContext.validity);
				unionPayBean.setCardSequenceNumber(AppContext.panSerial);
				unionPayBean.setICSystemRelated(AppContext.field55);
				unionPayBean.setNetMngInfoCode("000");
				unionPayBean.setTerminalAbility("5");
				unionPayBean.setCardConditionCode("0");
				
				AppLogger.info("23---IC card data set");
			}
			// Set for every card type, including any type other than the two handled above.
			unionPayBean.setPosConditionCode("00");
			unionPayBean.setTrack2(AppContext.track2Data);
			unionPayBean.setRetrievalReferenceNumber(AppContext.rechargeId);
			unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
			unionPayBean.setAdditionalData48(AppContext.phonenumber);
			unionPayBean.setCurrencyCode("156");
			unionPayBean.setProcessCode("002000");
			unionPayBean.setMsgTypeCode("22");
			
			unionPayBean.setBatchNo(AppContext.batchNo);
			
			ExtendPayBean extendPayBean = new ExtendPayBean();
			extendPayBean.setUnionPayBean(unionPayBean);
			extendPayBean.setTransType(TransType.MOBILE_CHARGE);
			// This activity is passed as the InteractWithPos callback, which supplies
			// generateMacWithPos.
			byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);
			
			RequestTransBean requestTransBean = new RequestTransBean();
			requestTransBean.field5 =AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			requestTransBean.setData(sendData);
			
			BusinessMRImpl businessMRImpl = new BusinessMRImpl();
			// Blocking call; a TimeOutException or MacCheckException thrown here is mapped to its
			// own handler code below.
			responseTransBean = businessMRImpl.send(requestTransBean);
			
			AppLogger.info("联迪手机充值返回值-----:"+responseTransBean.responseCode);
			AppLogger.info("联迪手机充值返回值-2----:"+requestTransBean.operatorCode);
			
			// Two levels of response code: the outer one from responseTransBean, and, only when it
			// is "00", the inner ISO 8583 code from the decoded reply.
			if("00".equals(responseTransBean.responseCode)){
				UnionPayBean resUnionBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);	
				if("00".equals(resUnionBean.responseCode)){
					handler.sendEmptyMessage(TRADE_SUCCESS);
					icCardData = resUnionBean.ICSystemRelated;
					code39 = resUnionBean.responseCode;
				}
				else if("A0".equals(resUnionBean.getResponseCode())){
					// Inner code "A0" leaves this screen for the device initialization screen
					// without posting any result.
					Intent intent = new Intent(this, InitializationDL.class);
					startActivity(intent);
					finish();
				}
				else{
					// Any other inner code is turned into text through the RCG code map.
					String errorMsg  = AppContext.msgCodeMap.getByCode(resUnionBean.getResponseCode(),CodeType.RCG);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
				}
			}
			else if("01".equals(responseTransBean.responseCode)||"02".equals(responseTransBean.responseCode)){
				// Outer codes "01" and "02" both report a phone MAC error.
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
			}
			else if("10".equals(responseTransBean.responseCode)){
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_trade_time_out));
			}
			else if("08".equals(responseTransBean.responseCode)){
				// Outer code "08" also restarts device initialization, as inner "A0" does.
				Intent intent = new Intent(this, InitializationDL.class);
				startActivity(intent);
				finish();
			}
			else{
				// Any unlisted outer code shows the same trade timeout text as code "10".
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_trade_time_out));
			}
			
		} catch (TimeOutException e) {
			AppLogger.error("Trading failed-2", e);
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
			AppLogger.error("Trading failed-2", e);
			// errorType 1 marks a phone MAC failure; every other value is reported as an 8583 MAC
			// failure.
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
	 * Runs on the thread that created the activity, so all view changes go through here; every
	 * message first clears the sending flag.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			sending = false;
			switch (msg.what) {
			case TRADE_SUCCESS: {
				tradeSuccessStatus();
				break;
			}
			case TRADE_FAILED: {
				// A TRADE_FAILED message without text (null obj) still shows the failure screen,
				// with an empty reason.
				String errorMsg = msg.obj == null ? "" : (String)msg.obj;
				tradeFailedStatus(errorMsg);
				break;
			}
			case TIME_OUT: {
				tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));

				break;
			}
			case MAC_ERROR_PHONE: {
				tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));

				break;
			}
			case MAC_ERROR_MSG8583: {
				tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));

				break;
			}
			case TRADE_AFTER_FAILED: {
				String errorMsg = msg.obj == null ? "" : (String)msg.obj;
				tradeFailedStatus(errorMsg);
			}
			default:
				break;
			}
		}
	};
	
	/**
	 * While true, the back key only shows a toast; it starts true so the screen cannot be left
	 * before startBusiness decides.
	 */
	private boolean sending = true;
	private String mac = null;
	/**
	 * Written by the device callback and read by the polling loop on the worker thread, hence
	 * volatile.
	 */
	private volatile String oldMac = null;
	/**
	 * Set by the device error callback and checked on each poll.
	 */
	private volatile boolean macFailed = false;
	
	private void tradeSuccessStatus(){
		sending = false;
		if(countDownTimer != null)
			countDownTimer.cancel(); //取消倒数计时
		sjczSendingLayout.setVisibility(View.INVISIBLE);
		sjczResultLayout.setVisibility(View.VISIBLE);
		sjczResult.setText(R.string.sjcz_pay_result_ok);
		sjczResult.setTextColor(getResources().getColor(R.color.login_orange));
		sjczResult.setBackgroundResource(R.drawable.traded_success_bg);
	}
	
	/**
	 * Cancels the countdown so a later onFinish cannot overwrite this result.
	 */
	private void tradeFailedStatus(String reason){
		sending = false;
		if(countDownTimer != null)
			countDownTimer.cancel(); //取消倒数计时
		sjczSendingLayout.setVisibility(View.INVISIBLE);
		sjczResultLayout.setVisibility(View.VISIBLE);
		// A null reason is also turned into "" before it is formatted into cz_result_failed.
		if (TextUtils.isEmpty(reason)) {
			reason = "";
		}
		reason = getString(R.string.cz_result_failed, reason);
		imv_sjcz.setBackgroundResource(R.drawable.wrong);
		sjczResult.setText(reason);
		imv_sjcz.setImageResource(R.drawable.wrong);
		sjczResult.setTextColor(getResources().getColor(R.color.black));
		sjczResult.setBackgroundResource(R.drawable.check_blank_bg);
	}
	
	@Override
	public void onClick(View v) {
		Intent i = null;
		switch (v.getId()) {
		case R.id.swipe_continue: //继续充值
			i = new Intent(this, MobileRechargeScreen.class);
			startActivity(i);
			// The device is reset only on this path to a new recharge, not on the back button.
			Tools.resetDevice(DevizeType.DL); //重置设备
			finish();
			break;
		case R.id.result_back:
			i = new Intent(this, UINavi.class);
			AppContext.whichPage = NaviPage.TOOL;
			startActivity(i);
			finish();
			break;
		default:
			break;
		}
	}
	
	class MyCountDown extends CountDownTimer {

		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division drops the fraction, e.g. 59400 ms shows "59".
			long second = millisUntilFinished / 1000;
			countDown.setText(second + "");
		}

		@Override
		public void onFinish() {
			countDown.setText("0");
			if(countDownTimer != null)
				countDownTimer.cancel(); //取消倒数计时
			// This failure view is set directly, without the handler, and so does not depend on
			// the worker finishing.
			tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean propagate = true;
		Intent intent = null;
		
		// Volume keys return true unhandled, so they are consumed.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
				keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			// 音量键被消费,不做处理
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			// Back is blocked only while a trade is in flight; otherwise it returns to the tool
			// page of the navigation screen.
			if(sending) {
				Tools.showToast(this, getString(R.string.trading));
			}  else {
				intent = new Intent(this, UINavi.class);
				AppContext.whichPage = NaviPage.TOOL;
				startActivity(intent);
				finish();
			}
		} else {
			propagate = super.onKeyDown(keyCode, event);
		}
		
		return propagate;
	}
	
	@Override
	public String generateMacWithPos(String macXORSource) {
		// All three are reset so that a result left from an earlier request cannot be read as this
		// one.
		oldMac = null;
		mac = null;
		macFailed = false;
		// Sixteen hex zeros (eight zero bytes) are appended before conversion, e.g. a 16-character
		// source becomes 32 hex characters, or 16 bytes.
		AppContext.dlController.calculateMac(Tools.hexString2ByteArray(macXORSource + "0000000000000000"), new CalcMacListener() {
					@Override
					public void onCalcMacSucc(byte[] calcMac) {
						oldMac = DCCharUtils.showResult16Str(calcMac);
					}

					@Override
					public void onError(int resultId, String reason) {
						AppLogger.info("calculateMac error " + resultId + " " + reason);
						macFailed = true;
					}
				});
		AppLogger.info("++++++++++++++++++ macXORSource MFMRTrading ------->  "+macXORSource+"  oldMac -----> "+oldMac);
		// 轮询等待设备回调新的MAC,被中断时不计入次数
		int i = 0;
		// i runs from 0 to 100, so up to 101 sleeps of 200 ms, about 20 seconds, before giving up.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				// The IllegalStateException leaves this method and reaches the caller's exception
				// handling.
				if (macFailed) {
					throw new IllegalStateException("MAC calculation failed");
				}
				// Both values are cleared before the request, so any result counts. If nothing
				// arrives, the method returns null.
				if (oldMac != null) {
					mac = oldMac;
					break;
				}
				i++;
			} catch (InterruptedException e) {
				// An interrupted sleep clears the sending flag, so the back key works again while
				// polling continues.
				sending = false;
			}
		}
		// Null when the device gave no MAC within the polling limit.
		return mac;
	}

	@Override
	protected void onDestroy() {
		if(countDownTimer != null)
			countDownTimer.cancel(); //取消倒数计时
		// Dropped here so the activity is no longer referenced through its handler after
		// destruction.
		this.handler = null;
		super.onDestroy();
	}

}
