/*
 * Runs one mobile recharge payment and shows its result. onCreate checks the network and the
 * device Bluetooth link, then starts a 60 second countdown and a worker thread. The worker thread
 * builds an ISO 8583 request from static AppContext values, encodes it, sends it through
 * BusinessMRImpl and decodes the reply. The outcome is posted to a Handler as a code, and a result
 * method on the main thread then swaps the sending layout for the result layout. The shared
 * sending flag tracks whether a trade is in flight, and onKeyDown reads it to block the back key
 * until a result is shown.
 */
package com.bramelin.mobile.ui.ty;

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
import com.whty.lfmposlib.listener.CalcMacListener;

import java.io.UnsupportedEncodingException;

public class TYMRTrading extends Activity implements View.OnClickListener,InteractWithPos{
	//充值成功
	private  static final int TRADE_SUCCESS=0;
	//充值失败
	private  static final int TRADE_FAILED=-1;
	//充值超时
	private  static final int TIME_OUT=-2;
	//充值失败包含原因
	private  static final int TRADE_AFTER_FAILED=-101;
	//手机Mac验证失败
	private static final int MAC_ERROR_PHONE=-6;
	//8583 Mac验证失败
	private static final int MAC_ERROR_MSG8583=-7;
	//充值正在进行
	private TextView tv_state;
	/**
	 * The sending layout, with its countdown, stays visible until a result method hides it and
	 * shows the result layout; rl_sjcz, imv_sjcz and sjczResult are then styled for success or
	 * failure.
	 */
	private RelativeLayout sjczSendingLayout;
	private RelativeLayout sjczResultLayout;
	private RelativeLayout rl_sjcz;
	private TextView countDown;
	private TextView sjczResult;
	private ImageView imv_sjcz;
	//计时器
	private MyCountDown mc; 
	/**
	 * Written by the worker thread in sendTradeData and read on the main thread by the countdown's
	 * onFinish; it stays null if the send never returns.
	 */
	private ResponseTransBean responseTransBean;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sjcz_sending_layout);
		// setupView must run before startBusiness, because a failed precheck calls
		// tradeFailedStatus at once and that method touches these views.
		setupView();
		startBusiness();
	}

	private void setupView(){
		sjczSendingLayout=(RelativeLayout) findViewById(R.id.sjcz_ing_layout);
		sjczResultLayout=(RelativeLayout) findViewById(R.id.sjcz_result_layout);
		rl_sjcz=(RelativeLayout) findViewById(R.id.rl_sjcz);
		countDown=(TextView) findViewById(R.id.second_change);
		sjczResult=(TextView)findViewById(R.id.sjcz_result_001);
		tv_state=(TextView)findViewById(R.id.tv_state);
		imv_sjcz=(ImageView)findViewById(R.id.imv_sjcz);
		findViewById(R.id.swipe_continue).setOnClickListener(this);
		findViewById(R.id.result_back).setOnClickListener(this);
	}
	/**
	 * 启动手机充值交易请求，返回操作结果
	 */
	private void startBusiness(){
		// Either failed precheck goes straight to the result screen without starting the timer or
		// the thread, so mc stays null; the result methods and onDestroy check for that.
		if (Tools.isNetAvail(this)) {
			boolean link = Tools.checkBtLink(DevizeType.TY);
			if (link) {
				// 60000 ms in 1000 ms steps gives about sixty onTick calls, each showing the whole
				// seconds left.
				mc = new MyCountDown(60000, 1000);
				mc.start();
				sending = true;
				// 启动通讯交易
				new Thread() {
					public void run() {
						try {
							sendTradeData();
						} catch (Exception e) {
							UIHelper.sendMsgToHandler(
									handler,TRADE_FAILED, ":E" + 45);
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
	 * mac holds the value returned; oldMac and macFailed are written by the device callbacks and
	 * polled by the worker thread, so both are volatile.
	 */
	private String mac = null;
	private volatile String oldMac = null;
	private volatile boolean macFailed = false;
	/**
	 * 请求设备计算mac，并轮询等待新的计算结果
	 */
	@Override
	public String generateMacWithPos(String macXORSource) {
		// Appends 16 hex zeros (8 bytes) to the XOR source before sending it to the device. The
		// callback only stores its result in oldMac, and the loop below picks it up. onError
		// ends the wait with an exception, which sendTradeData reports as a failed trade.
		macFailed = false;
		// All three are reset first, so neither a result nor an error from an earlier call can
		// leak into this one.
		mac = null;
		oldMac = null;
		AppContext.lfMposApi.TYMposCalculateMac(Tools.hexString2ByteArray(macXORSource + "0000000000000000"), new CalcMacListener() {
			@Override
			public void onCalcMacSucc(byte[] mac) {
                try{
                	// If this conversion throws, oldMac stays null and the loop below waits until
                	// its limit.
                	oldMac = new String(mac, "US-ASCII");
                } catch (UnsupportedEncodingException ex) {
                } 
			}

			@Override
			public void onError(int arg0, String arg1) {
				macFailed = true;
			}
		});
		// 被中断时不计入等待次数
		for (int i = 0; i <= 100; ) {
			try {
				Thread.sleep(200);
				if (macFailed) {
					throw new IllegalStateException("MAC calculation failed");
				}
				if (oldMac != null) {
					mac = oldMac;
					break;
				}
				i++;
			} catch (InterruptedException e) {
				sending = false;
 			}
		}	
		return mac;

	}
	
	/**
	 * Starts true; it is cleared when a precheck fails and whenever a result message or result
	 * screen is shown.
	 */
	private boolean sending = true;
	/**
	 * Created along with the activity, so its messages run on the main thread. Every message
	 * clears sending first; an unknown what value does nothing else.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			sending = false;
			switch (msg.what) {
			case TRADE_SUCCESS:
				tradeSuccessStatus();
				break;
			case TRADE_FAILED:
				// A message without obj still shows the failure screen, with an empty reason.
				String failString=msg.obj==null?"":(String)msg.obj;
				tradeFailedStatus(failString);
				break;
		    case TRADE_AFTER_FAILED:
				String failAfterString=msg.obj==null?"":(String)msg.obj;
				tradeFailedStatus(failAfterString);
				break;
			case TIME_OUT:
				tradeFailedStatus(getString(R.string.error_operator_timeout, 
						getString(R.string.error_net)));
				break;
			case MAC_ERROR_PHONE:
				tradeFailedStatus(getString(R.string.error_trade, 
						getString(R.string.error_phone_mac)));
				break;
			case MAC_ERROR_MSG8583:
				tradeFailedStatus(getString(R.string.error_trade, 
						getString(R.string.error_msg_8583_mac)));
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 负责手机充值通讯操作，涵盖所有通讯状态
	 */
	private void sendTradeData() {
		try {
			//8583消息体填充
			UnionPayBean unionPayBean = new UnionPayBean();
			unionPayBean.setAmount(AppContext.amount);
			unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
			if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
				// When the PIN block is all F characters, no PIN, capture code or security control
				// field is set and the entry mode ends in 2. Otherwise it ends in 1 and the PIN
				// fields are filled, e.g. a magnetic card with a real PIN block gets "021".
				if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
					unionPayBean.setPosEntryModeCode("022");
				} else {
					unionPayBean.setPosEntryModeCode("021");
					unionPayBean.setPin(AppContext.pinBlock);
					unionPayBean.setSecurityControlInfo("2000000000000000");
				}
			} else if ("IC_CARD".equals(AppContext.cardType)) {
				if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
					unionPayBean.setPosEntryModeCode("052");
				} else {
					unionPayBean.setPosEntryModeCode("051");
					unionPayBean.setPosPinCaptureCode("12");
					unionPayBean.setPin(AppContext.pinBlock);
					unionPayBean.setSecurityControlInfo("2000000000000000");
				}
				
				// Only IC cards carry PAN, expiry, sequence number and field 55 data; magnetic
				// cards get just the common fields below, including track 2.
				unionPayBean.setPan(AppContext.debitCardNoField2);
				unionPayBean.setDateExpiration(AppContext.validity);
				unionPayBean.setCardSequenceNumber(AppContext.panSerial);
				unionPayBean.setICSystemRelated(AppContext.field55);
				unionPayBean.setNetMngInfoCode("000");
				unionPayBean.setTerminalAbility("5");
				unionPayBean.setCardConditionCode("0"); // 卡片状态
				LefuLogger.i("23---IC card data set");
			}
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
			extendPayBean.setTransType(TransType.MOBILE_CHARGE);//设置交易类型
			// The encoder is handed this activity as its InteractWithPos, the interface through
			// which generateMacWithPos is reachable.
			byte[] sendData = PosMessageEncoder.encoding(extendPayBean,this);
			//支付通讯逻辑
			RequestTransBean requestTransBean = new RequestTransBean();
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			requestTransBean.setData(sendData);
			BusinessMRImpl business = new BusinessMRImpl();
			// Blocks the worker thread until the server answers or throws; a TimeOutException goes
			// to the TIME_OUT case below.
			responseTransBean = business.send(requestTransBean);
			// Response codes "01"/"02" map to a phone MAC error and "10" to a timeout. Any other
			// code is shown as a failure at once.
			if ("00".equals(responseTransBean.responseCode)) {
				// Transport code "00" only means the exchange worked; the decoded 8583 response
				// code decides success, and other codes are turned into text by msgCodeMap under
				// CodeType.RCG.
				UnionPayBean resUnionBean = PosMessageDecoder.decoding(responseTransBean.msg8583,this);
				if ("00".equals(resUnionBean.responseCode)) {
					handler.sendEmptyMessage(TRADE_SUCCESS);
				} else {
					String errorMsg = AppContext.msgCodeMap.getByCode(resUnionBean.getResponseCode(),
									CodeType.RCG);
					UIHelper.sendMsgToHandler(handler,TRADE_FAILED,errorMsg);
				}
			} else if ("01".equals(responseTransBean.responseCode)
					|| "02".equals(responseTransBean.responseCode)) {
				 UIHelper.sendMsgToHandler(handler,TRADE_FAILED,
						 getString(R.string.error_phone_mac));
			} else if ("10".equals(responseTransBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler,TRADE_FAILED,
						getString(R.string.error_trade_time_out));
			} else {
				UIHelper.sendMsgToHandler(handler,TRADE_FAILED,
						getString(R.string.error_other_code));
			}
		} catch (TimeOutException e) {
			LefuLogger.e("Trading failed-2", e);
			UIHelper.sendMsgToHandler(handler,TIME_OUT);
		} catch (MacCheckException e) {
			LefuLogger.e("Trading failed-2", e);
			// errorType 1 is reported as a phone MAC error; any other value as an 8583 MAC error.
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else {
				UIHelper.sendMsgToHandler(handler,MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {
			LefuLogger.e("Trading failed-2", e);
			UIHelper.sendMsgToHandler(handler,TRADE_FAILED,getString(R.string.error_other_code));
		}
	}

	/**
	 * Cancelling the timer here keeps onFinish from later replacing this screen.
	 */
	private void tradeSuccessStatus() {
		sending = false;
		if (mc != null) {
			mc.cancel();
		}
		sjczSendingLayout.setVisibility(View.INVISIBLE);
		sjczResultLayout.setVisibility(View.VISIBLE);
		// Only the success screen shows this fixed arrival notice; the failure screen hides
		// tv_state instead.
		tv_state.setText("预计10分钟到帐，充值高峰可能会有延迟");
		imv_sjcz.setBackgroundResource(R.drawable.suc);
		sjczResult.setText(R.string.sjcz_pay_result_ok);
		sjczResult.setTextColor(getResources().getColor(R.color.login_orange));
		rl_sjcz.setBackgroundResource(R.drawable.traded_success_bg);
	}
	
	private void tradeFailedStatus(String errorMsg) {
		sending = false;
		if (mc != null) {
			mc.cancel();
		}
		sjczSendingLayout.setVisibility(View.INVISIBLE);
		sjczResultLayout.setVisibility(View.VISIBLE);
		String string = "";
		// Null or empty reasons become "" so the cz_result_failed format always receives a string.
		if (TextUtils.isEmpty(errorMsg)) {
			errorMsg = string;
		}
		errorMsg = getString(R.string.cz_result_failed, errorMsg);
		imv_sjcz.setBackgroundResource(R.drawable.wrong);
		sjczResult.setText(errorMsg);
		tv_state.setVisibility(View.INVISIBLE);
		sjczResult.setTextColor(getResources().getColor(R.color.black));
		rl_sjcz.setBackgroundResource(R.drawable.check_blank_bg);
	}
	
	/**
	 * Only onFinish calls this. It shows the success text and orange style but hides the icon,
	 * puts the message in tv_state and shows a text on the device display.
	 */
	private void tradeFailedStatusCZZ(String errorMsg) {
		AppContext.DisplayDev("充值中...");
		sending = false;
		if (mc != null) {
			mc.cancel();
		}
		sjczSendingLayout.setVisibility(View.INVISIBLE);
		sjczResultLayout.setVisibility(View.VISIBLE);
		String string = "";
		if (TextUtils.isEmpty(errorMsg)) {
			errorMsg = string;
		}
		sjczResult.setText(R.string.sjcz_pay_result_ok);
		tv_state.setText(errorMsg);
		imv_sjcz.setVisibility(View.GONE);
		sjczResult.setTextColor(getResources().getColor(R.color.login_orange));
		rl_sjcz
		.setBackgroundResource(R.drawable.traded_success_bg);
	}

	@Override
	public void onClick(View v) {
			switch (v.getId()) {
			case R.id.result_back:
				// 返回至工具菜单界面
				Intent intent = new Intent(this, UINavi.class);
				AppContext.whichPage = NaviPage.TOOL;
				startActivity(intent);
				finish();
				break;
			case R.id.swipe_continue:
				// 重新再充一次
				Intent i = new Intent(this, MobileRechargeScreen.class);
				startActivity(i);
				// The next recharge screen is started first, then the device is reset and this
				// screen finished.
				Tools.resetDevice(DevizeType.TY);
				finish();
				break;
			}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isProcessed = true;
		// Volume keys are consumed and do nothing; back while sending only shows a toast; every
		// other key gets the default handling.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			isProcessed = true; // 屏蔽音量键
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (sending) {
				Tools.showToast(TYMRTrading.this, getString(R.string.trading));
			} else {
				Intent i = new Intent(this, UINavi.class);
				AppContext.whichPage = NaviPage.TOOL;
				startActivity(i);
				finish();
			}
		} else {
			isProcessed = super.onKeyDown(keyCode, event);
		}
		return isProcessed;
	}
	
	@Override
	protected void onDestroy() {
		// Cancelling keeps onTick and onFinish from touching views after destroy.
		if (mc != null) {
			mc.cancel();
		}
		handler = null;
		super.onDestroy();
	}
	
	/**
	 * mPOS内部定义计时器
	 * 
	 */
	class MyCountDown extends CountDownTimer{
		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division rounds down, e.g. 59400 ms left shows 59.
			long leaveTime = millisUntilFinished / 1000;
			countDown.setText("" + leaveTime);
		}

		@Override
		public void onFinish() {
			countDown.setText("0");
			if (mc != null) {
				mc.cancel();
			}
			// Reached only if no result screen cancelled the timer within 60 s. If a response with
			// a code has arrived, the in-progress screen is shown; otherwise the sending layout
			// stays, showing 0.
			if(responseTransBean != null && !TextUtils.isEmpty(responseTransBean.responseCode)){
				tradeFailedStatusCZZ("请致电客服查询最终状态");
			}
		}
	}
}
