/*
 * Runs a purchase void, which cancels an earlier card payment, and shows its result. On create it
 * checks the network and the reader link, then starts a 60-second countdown and a worker thread.
 * The worker builds an ISO 8583 void message from values held in AppContext, sends it and decodes
 * the reply. Each outcome is posted to the handler as a code; the handler stops the countdown,
 * clears sending and switches the screen to the success or failure view. This activity is passed
 * to the encoder and decoder as their InteractWithPos, and its generateMacWithPos blocks while the
 * reader computes a MAC.
 */
package com.bramelin.mobile.ui.ty;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.AppLogger;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.request.RequestTransBean;
import com.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.bramelin.mobile.client.business.BusinessTransImpl;
import com.bramelin.mobile.client.core1.TimeOutException;
import com.bramelin.mobile.iso8583.ExtendPayBean;
import com.bramelin.mobile.iso8583.InteractWithPos;
import com.bramelin.mobile.iso8583.PosMessageDecoder;
import com.bramelin.mobile.iso8583.PosMessageEncoder;
import com.bramelin.mobile.iso8583.UnionPayBean;
import com.bramelin.mobile.iso8583.utils.MacCheckException;
import com.bramelin.mobile.iso8583.utils.TransType;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.whty.lfmposlib.listener.CalcMacListener;
import com.whty.lfmposlib.listener.PBOCOnlineDataProcessListener;
import com.whty.lfmposlib.util.OnlineDataProcessResult;
import com.whty.lfmposlib.util.PBOCOnlineData;

import java.io.UnsupportedEncodingException;

public class TYUndoTrading extends Activity implements View.OnClickListener,InteractWithPos {

	/**
	 * 成功
	 */
	private static final int TRADE_SUCCESS = 100;
	/**
	 * 交易失败
	 */
	private static final int TRADE_FAILED = -100;
	
	/**
	 * Posted by processIcCard when the reader's online-data step fails; it shows the failure view
	 * directly, without rerunning IC processing or setting updateOrders.
	 */
	private static final int TRADE_AFTER_FAILED = -101;
	
	/**
	 * Handled by prefixing the device-call error text to the message object.
	 */
	private static final int DEVICE_ERROR = -102;
	
	/**
	 * Posted when sending the request throws TimeOutException.
	 */
	private static final int TIME_OUT = -200;
	
	/**
	 * Posted for a MacCheckException whose errorType is 1; MAC_ERROR_MSG8583 covers every other
	 * errorType.
	 */
	private static final int MAC_ERROR_PHONE = -600;
	
	private static final int MAC_ERROR_MSG8583 = -700;
	
	

	private Button backBtn;
	private ImageView transactionResult;
	private TextView tradeTitle;
	private RelativeLayout contentRL;
	private TextView countDownLabel;
	private TextView second;
	private TextView secondLabel;

	private MyCountDown mc;
	private TextView failLabel;
	private TextView failReason;
	
	private String mac = null;
	
	/**
	 * Written by the reader's callback thread and polled by generateMacWithPos, so both are
	 * volatile to make the callback's write visible to the waiting thread.
	 */
	private volatile String oldMac = null;
	private volatile boolean macFailed = false;
	
	/**
	 * Set on the worker thread from the decoded reply and later handed to the reader by
	 * processIcCard; stays null if no reply was decoded.
	 */
	private String responseCode;
	
	
	/**
	 * True while a request is outstanding; onKeyDown reads it to refuse the back key.
	 */
	private boolean sending = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.transaction_layout);

		setupView();
		undoTrading();
	}
	
	/**
	 * Checks the network first, then the reader link; either failure shows the failure view at
	 * once with no request sent. Otherwise the timer runs 60000 ms, ticking every 1000 ms, and any
	 * exception escaping sendUnTradingData is posted as TRADE_FAILED with ":E54".
	 */
	private void undoTrading() {
		if (Tools.isNetAvail(this)) {
			if (Tools.checkBtLink(DevizeType.TY)) {
				mc = new MyCountDown(60000, 1000);
				mc.start();
				sending = true;
				new Thread() {
					public void run() {
						try {
							sendUnTradingData();
						} catch (Exception e) {
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E54");
						}
					};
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
	 * Created with the activity, so it handles messages on the main thread. Cancelling the
	 * countdown first keeps its onFinish from overwriting a result already shown. Only
	 * TRADE_FAILED goes through tradeFailedProcess; the other failure codes only change the view.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			sending = false;
			if (null != mc) {
				mc.cancel();
			}
			switch (msg.what) {
			case TRADE_SUCCESS:
				tradeSuccessProcess();
				break;
			case TRADE_FAILED:
				tradeFailedProcess(msg.obj == null ? "" : (String) msg.obj);
				break;
			case TRADE_AFTER_FAILED:
				tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);

				break;
			case DEVICE_ERROR:
				String tips = getString(R.string.error_call_dev, "");
				tradeFailedStatus(tips + (msg.obj == null ? "" : (String) msg.obj));
				break;
			case TIME_OUT:
				tradeFailedStatus(getString(R.string.error_operator_timeout,getString(R.string.error_net)));
				break;
			case MAC_ERROR_PHONE:
				tradeFailedStatus(getString(R.string.error_trade,getString(R.string.error_phone_mac)));
				break;
			case MAC_ERROR_MSG8583:
				tradeFailedStatus(getString(R.string.error_trade,getString(R.string.error_msg_8583_mac)));
				break;

			default:
				break;
			}
		}
	};
	
	/**
	 * Runs on the worker thread because encoding waits on the reader and the send blocks. The
	 * amount and trace number come from the payment selected for voiding.
	 */
	private void sendUnTradingData() {
		ExtendPayBean extendPayBean = new ExtendPayBean();
		UnionPayBean unionPayBean = new UnionPayBean();
		extendPayBean.setTransType(TransType.PURCHASE_VOID);
		unionPayBean.setProcessCode("200000");
		
		unionPayBean.setAmount(AppContext.purchaseVoidAmount);
		unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
		// A pin block of sixteen F characters means no PIN was entered. Magnetic cards use entry
		// mode 021 with a PIN and 022 without; IC cards use 051 and 052. For example, an IC card
		// with that pin block gets 052 and no PIN fields. Any other card type sets no entry mode.
		if("MAGNETIC_CARD".equals(AppContext.cardType)){

			if("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)){
				unionPayBean.setPosEntryModeCode("022");
			}else{
				unionPayBean.setPosEntryModeCode("021");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");;
			}
			
		}else if("IC_CARD".equals(AppContext.cardType)){
			
			if("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)){
				unionPayBean.setPosEntryModeCode("052");
			}else{
				unionPayBean.setPosEntryModeCode("051");
				unionPayBean.setPosPinCaptureCode("12");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");;
			}

			// The card number, expiry, sequence number and the condition codes are set only for IC
			// cards.
			unionPayBean.setPan(AppContext.debitCardNoField2);
			unionPayBean.setDateExpiration(AppContext.validity);
			unionPayBean.setCardSequenceNumber(AppContext.panSerial);
			unionPayBean.setNetMngInfoCode("000");
			unionPayBean.setTerminalAbility("5");
			unionPayBean.setCardConditionCode("0");
		}
		unionPayBean.setPosConditionCode("00");
		unionPayBean.setTrack2(AppContext.track2Data);
		// The retrieval reference, source batch number and source request id identify the original
		// purchase being voided.
		unionPayBean.setRetrievalReferenceNumber(AppContext.purchaseVoidOrderNo);
		unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
		unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
		unionPayBean.setCurrencyCode("156");
		unionPayBean.setMsgTypeCode("23");
		unionPayBean.setBatchNo(AppContext.batchNo);
		unionPayBean.setSourceBatchNo(AppContext.purchaseVoidbatchNo);
		unionPayBean.setSourcePosRequestId(AppContext.purchaseVoidTrackNo);
		extendPayBean.setUnionPayBean(unionPayBean);
		
		try {
			byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);
			RequestTransBean requestTransBean = new RequestTransBean();
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			requestTransBean.setData(sendData);
		
			BusinessTransImpl businessTransImpl = new BusinessTransImpl();
			ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);
			// Two levels are checked: transport code "00" means the host answered, and the decoded
			// 8583 response code "00" means the void was approved. For example, transport "00"
			// with 8583 code "55" looks up the text for "55" under CodeType.TRANS and posts
			// TRADE_FAILED.
			if ("00".equals(responseTransBean.responseCode)) {
				UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
				responseCode = resBean.getResponseCode();
				if ("00".equals(responseCode)) {
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				} else {
					String errorMsg = AppContext.msgCodeMap.getByCode(responseCode, CodeType.TRANS);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
				}
			} else if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
				
			} else {
				AppLogger.error("UndoTrading-641");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
			}
		} catch (TimeOutException e) {
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {
			AppLogger.error("UndoTrading-23", e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
		}
	}
	
	/**
	 * Polls every 200 ms for at most 101 counted attempts, about 20.2 seconds, and returns null if
	 * no MAC arrives. A reported failure throws IllegalStateException to the caller. It sleeps, so
	 * it must run off the main thread.
	 */
	@Override
	public String generateMacWithPos(String macXORSource) {
		// The calculation is asynchronous, so the callbacks only store their result in oldMac or
		// macFailed and the loop below waits for it. Sixteen hex zeros, eight zero bytes, are
		// appended to the source before conversion.
		macFailed = false;
		// Clearing these before the request keeps a result from an earlier call from being
		// returned.
		oldMac = null;
		mac = null;
		AppContext.lfMposApi.TYMposCalculateMac(Tools.hexString2ByteArray(macXORSource+"0000000000000000"), new CalcMacListener() {
			
			public void onError(int arg0, String arg1) {
				macFailed = true;
			}
			
			public void onCalcMacSucc(byte[] mac) {
				try {
					// The reader's MAC bytes are read as ASCII text.
					oldMac = new String(mac, "US-ASCII");
				} catch (UnsupportedEncodingException e) {
				}
				
			}
		});
		
		// an interrupted sleep does not count as an attempt
		for (int i = 0; i <= 100; ) {
			try {
				Thread.sleep(200);
				if (macFailed) {
					throw new IllegalStateException("MAC calculation failed");
				}
				if (null != oldMac){
					mac = oldMac;
					break;
				}
				i++;
			} catch (InterruptedException e) {
			}
		}
		return mac;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.swipe_continue:
			finish();
			break;

		default:
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int KeyCode, KeyEvent event) {
		boolean result = true;
		if (KeyEvent.KEYCODE_VOLUME_DOWN == KeyCode || KeyEvent.KEYCODE_VOLUME_UP == KeyCode) {
		} else if (KeyEvent.KEYCODE_BACK == KeyCode) {
			if(sending){
				Tools.showToast(this, getString(R.string.trading));
			}else{
				finish();
			}
		} else {
			result = super.onKeyDown(KeyCode, event);
		}
		return result;
	}
	
	/**
	 * Used when the host rejects the void or the exchange fails; an IC card is still given the
	 * response to the reader, and updateOrders is raised so the order list is refreshed.
	 */
	private void tradeFailedProcess(String errMsg){
		if ("IC_CARD".equals(AppContext.cardType)) {

			 processIcCard();

		}
		sending = false;
		AppContext.updateOrders = true;
		tradeFailedStatus(errMsg);
	}
	
	/**
	 * Hides the countdown, shows the back button and puts errMsg in the reason field; an empty
	 * string leaves the reason blank.
	 */
	private void tradeFailedStatus(String errMsg){
		contentRL.setBackgroundResource(R.drawable.check_blank_bg);
		countDownLabel.setVisibility(View.GONE);
		second.setVisibility(View.GONE);
		secondLabel.setVisibility(View.GONE);
		backBtn.setVisibility(View.VISIBLE);
		transactionResult.setVisibility(View.VISIBLE);
		tradeTitle.setText(getString(R.string.transaction_error));
		
		failLabel.setVisibility(View.VISIBLE);
		failReason.setVisibility(View.VISIBLE);
		transactionResult.setImageResource(R.drawable.wrong);
		failReason.setText(errMsg);
	}
	
	/**
	 * Runs IC processing and raises updateOrders in the same way as the failure path, then shows
	 * the success view.
	 */
	private void tradeSuccessProcess(){
		if("IC_CARD".equals(AppContext.cardType)){
			processIcCard();
		}
		sending = false;
		AppContext.updateOrders = true;

		tradeSuccessStatus();
	}
	
	private void tradeSuccessStatus(){
		contentRL.setBackgroundResource(R.drawable.traded_success_bg);
		tradeTitle.setText(getString(R.string.repeal_succecss));
		tradeTitle.setTextColor(Color.rgb(255, 108, 0));
		transactionResult.setVisibility(View.VISIBLE);
		transactionResult.setImageResource(R.drawable.success);
		countDownLabel.setVisibility(View.GONE);
		second.setVisibility(View.GONE);
		secondLabel.setVisibility(View.GONE);
		failLabel.setVisibility(View.GONE);
		failReason.setVisibility(View.GONE);
		backBtn.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Runs on its own thread and gives the reader the host response code and AppContext.field55. A
	 * successful callback does nothing; a reader error or an exception posts TRADE_AFTER_FAILED,
	 * which replaces the result on screen with a device error that includes the error code.
	 */
	private void processIcCard(){
		new Thread(){
			public void run(){
				try{
					PBOCOnlineData onlineData = new PBOCOnlineData();
	                onlineData.setAuthRespCode(responseCode);
	                onlineData.setOnlineData(AppContext.field55);
	                AppLogger.error("onlineData.getOnlineData():"+onlineData.getOnlineData());
	                AppContext.lfMposApi.TYMposOnlineDataProcess(onlineData, new PBOCOnlineDataProcessListener() {
						
						@Override
						public void onPBOCOnlineDataProcess(OnlineDataProcessResult arg0) {

						}
						
						@Override
						public void onError(int errorCode, String errorMsg) {
							AppLogger.error("arg1==========="+errorMsg);
							UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,getString(R.string.error_call_dev,":E58#")+errorCode+getString(R.string.error_conform_order));
						}
					});
				}catch(Exception e){
					UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,getString(R.string.error_call_dev,":E59")+getString(R.string.error_conform_order));
					AppLogger.error("onlineDataProcess error:",e);
				}
			}
		}.start();
	}

	/**
	 * Must run before undoTrading, since its failure branches update these views at once.
	 */
	private void setupView() {

		contentRL = (RelativeLayout) findViewById(R.id.content);
		tradeTitle = (TextView) findViewById(R.id.title);
		transactionResult = (ImageView) findViewById(R.id.transaction_result);
		countDownLabel = (TextView) findViewById(R.id.count_down);
		second = (TextView) findViewById(R.id.second);
		secondLabel = (TextView) findViewById(R.id.secondLabel);
		backBtn = (Button) findViewById(R.id.swipe_continue);
		failLabel = (TextView) findViewById(R.id.fail_label);
		failReason = (TextView) findViewById(R.id.fail_reason);

		backBtn.setOnClickListener(this);


	}
	
	/**
	 * 
	 * 倒计时
	 *
	 */
	class MyCountDown extends CountDownTimer {
		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void  onTick(long millisUntilFinished) {
			// Whole seconds remaining, rounded down; for example 59999 ms shows 59.
			long time = millisUntilFinished/1000;
			second.setText(time + "");
		}
		@Override
		public void  onFinish() {
			if(null != mc){
				mc.cancel();
			}
			sending = false;
			tradeFailedStatus(getString(R.string.error_operator_timeout,getString(R.string.error_net)));
		}
	}
	
	@Override
	protected void onDestroy() {
		// Cancelling the timer keeps onTick and onFinish from updating views after the activity is
		// destroyed.
		if (mc != null) {
			mc.cancel();
		}
		handler = null;
		super.onDestroy();
	}
}
