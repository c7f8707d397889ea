package com.lansavex.bramelin.mobile.ui.landi;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landicorp.android.mpos.reader.PBOCOnlineDataProcessListener;
import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult;
import com.landicorp.android.mpos.reader.model.PBOCOnlineData;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.client.bean.request.RequestTransBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.lansavex.bramelin.mobile.client.business.BusinessBSImpl;
import com.lansavex.bramelin.mobile.client.core.TimeOutException;
import com.lansavex.bramelin.mobile.iso8583.ExtendPayBean;
import com.lansavex.bramelin.mobile.iso8583.InteractWithPos;
import com.lansavex.bramelin.mobile.iso8583.PosMessageDecoder;
import com.lansavex.bramelin.mobile.iso8583.PosMessageEncoder;
import com.lansavex.bramelin.mobile.iso8583.UnionPayBean;
import com.lansavex.bramelin.mobile.iso8583.utils.MacCheckException;
import com.lansavex.bramelin.mobile.iso8583.utils.TransType;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Balance query with the Landi reader: builds the ISO8583 request, sends it to the backend
 * and shows the card balance or the failure reason.
 *
 */
public class LDBalanceQuery extends Activity implements InteractWithPos, View.OnClickListener {
	
	/** connection time out */
	private static final int TIME_OUT = -2;
	
	/** Trade failure */
	private static final int TRADE_FAILED = -1;

	/** Trade succeed */
	private static final int TRADE_SUCCESS = 0;
	
	/** Exception in phone MAC check */
	private static final int MAC_ERROR_PHONE = -6;
	
	/** Exception in 8583 message MAC check */
	private static final int MAC_ERROR_MSG8583 = -7;
	
	/** failure while the reader processes the IC card after the trade */
	private static final int TRADE_AFTER_FAILED = -101;

	private RelativeLayout balancingLayout;
	private RelativeLayout balanceResultLayout;

	private MyCountDown mc; //countdown

	private TextView countDown;//countdown
	private TextView transactionResult;//failure reason
	private Button resultBack;//returns
	/**
	 * Card balance exhibition
	 */
	private String cardBalance;
	/**
	 * back end responseCode
	 */
	private String responseCode; //back end responseCode

	private volatile String oldMac = null;
	private volatile boolean macFailed = false;
	private String mac = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_balance_query);
		setupView();
		startBusiness();
	}
	/**
	 * To initialize page status
	 */
	private void setupView(){
		
		balancingLayout=(RelativeLayout)findViewById(R.id.balance_ing_layout);
		balanceResultLayout=(RelativeLayout)findViewById(R.id.balance_result_layout);
		
		countDown = (TextView)findViewById(R.id.second_change);
		transactionResult = (TextView)findViewById(R.id.transaction_result);
		
		resultBack=(Button)findViewById(R.id.result_back);
		resultBack.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
				
			}
			
			
		});
	}
	/**
	 * To initialize business
	 */
	private void startBusiness(){
		// Network and reader link are checked before the timer and the worker thread start, so an
		// early failure leaves no thread or timer running.
		if(!MeTools.isNetAvail(this)){//there is no network
			tradeFailedStatus(getString(R.string.network_not_connected));
			return;
		}
		
		if(!MeTools.checkBtLink(MeDevizeType.M35)){
			tradeFailedStatus(getString(R.string.device_out));
			return;
		}
		
		// The countdown runs for 60 s and updates the seconds label once a second.
		mc = new MyCountDown(60000, 1000);
		mc.start();
		
		// While this is true, the back key only shows a toast instead of closing the screen.
		sending = true;
		new Thread() {
			@Override
			public void run() {

				try {
					requestTrxPurchase();

				} catch (Exception e) {
					// requestTrxPurchase catches Exception around the encode and send step, so
					// this only sees exceptions thrown while the request bean is being built.
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E27");
				}
			}
		}.start();
		
	}

	public void requestTrxPurchase() {

		//Constitute ISO8583-87 messages
		
		UnionPayBean unionPayBean = new UnionPayBean();

		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {// magnetic stripe card
			// Only when a PIN was entered are the PIN block and security control info set.
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {// Not entered password when pinBlock is FFFFFFFFFFFFFFFF
				unionPayBean.setPosEntryModeCode("022");
			} else {//pinBlock not FFFFFFFFFFFFFFFF
				unionPayBean.setPosEntryModeCode("021");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
		} else if ("IC_CARD".equals(AppContext.cardType)) {
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {// Not entered password when pinBlock is FFFFFFFFFFFFFFFF
				unionPayBean.setPosEntryModeCode("052");
			} else {
				unionPayBean.setPosEntryModeCode("051");
				unionPayBean.setPosPinCaptureCode("12");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
			
			// These chip fields are set only for IC cards. Magnetic stripe cards rely on track 2
			// alone.
			unionPayBean.setPan(AppContext.debitCardNoField2);               //card number
			unionPayBean.setDateExpiration(AppContext.validity);				 //IC card validity
			unionPayBean.setCardSequenceNumber(AppContext.panSerial);			//IC card serial number
			unionPayBean.setICSystemRelated(AppContext.field55); 			 //IC field 55 	
			unionPayBean.setNetMngInfoCode("000");                             //network management info code
			unionPayBean.setTerminalAbility("5");                              //terminal ability
			unionPayBean.setCardConditionCode("0");                            //card condition code
		}
		
		unionPayBean.setProcessCode("310000"); 
	
		unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber); //system trajectory
		unionPayBean.setPosConditionCode("00"); // POS terminal condition code
		unionPayBean.setTrack2(AppContext.track2Data);// track 2
		
		unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());// POS terminal number
		unionPayBean.setCardAcceptorId(AppContext.getStoreCode());// business number
		
		unionPayBean.setCurrencyCode("156"); //currency code
		
		unionPayBean.setMsgTypeCode("01"); // trading of message type encoding
		
		unionPayBean.setBatchNo(AppContext.batchNo);    //batch number
		
		unionPayBean.setOperator("01 ");                  // operator
		
		ExtendPayBean extendPayBean = new ExtendPayBean();
		extendPayBean.setUnionPayBean(unionPayBean);
		
		extendPayBean.setTransType(TransType.BALANCE);//available amount inquiries transActionType
		
		try {

			byte[] data8583 = PosMessageEncoder.encoding(extendPayBean, this);
			
			RequestTransBean requestTransBean = new RequestTransBean();
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey=AppContext.getLoginKey();
			requestTransBean.macKey=AppContext.getMacKey();
			requestTransBean.operatorCode=AppContext.getOperatorCode();
			requestTransBean.setData(data8583);

			BusinessBSImpl businessBSImpl = new BusinessBSImpl();//send the request to the backend
			ResponseTransBean responseTransBean = businessBSImpl.send(requestTransBean);
			
			if ("00".equals(responseTransBean.responseCode)) {//Header "00" service

				UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
				
				responseCode = resBean.getResponseCode();

				if("00".equals(responseCode)){//field 39 response code "00" service

					cardBalance = formatBalance(resBean.getAdditionalAmount());
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);

				} else{//Field 39responseCode not "00" when trading failed

					// The text for field 39 is looked up in the balance query code table.
					String errorMsg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.BALANCE);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
					
				}

			} else if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)) {//when abnormal
				
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
				
			} else if ("10".equals(responseTransBean.responseCode)) {//when the background business handling is timed out
				
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_trade_time_out));
				
			} else {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
			}
			
		} catch (TimeOutException e) {//network timeout
			MeA.e("Trading failed-2",e);
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {//Mac calibration failed
			MeA.e("Trading failed-2",e);
			// An errorType of 1 marks a phone-side MAC failure. Any other value is reported as a
			// message MAC failure.
			if(1==e.errorType){
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			}else{
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {//other errors
			MeA.e("Trading failed-2",e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
		}
		
	}
	private boolean sending = true;//whether the request is still being sent
	
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			
			// This is cleared and the countdown stopped for every outcome, so the back key closes
			// the screen once any result has arrived and the timer cannot overwrite it.
			sending = false;//request finished
			mc.cancel();
			
			switch (msg.what) {
			case TIME_OUT: //Network timeout
				tradeFailedStatus(getString(R.string.balance_out));
				break;

			case TRADE_SUCCESS://Trade succeeded
				tradeSuccessProcess();
				break;

			case TRADE_FAILED://Trade failed
				// A missing message object becomes an empty string so the failure text can still
				// be formatted.
				tradeFailedProcess(msg.obj == null ? "" : (String) msg.obj);
				break;
				
			case MAC_ERROR_PHONE://Phone MAC check exception
				tradeFailedStatus(getString(R.string.error_trade,getString(R.string.error_phone_mac)));
				break;
				
			case MAC_ERROR_MSG8583://Exception in 8583 message MAC check
				tradeFailedStatus(getString(R.string.error_trade,getString(R.string.error_msg_8583_mac)));
				break;
				
			// This case skips tradeFailedProcess on purpose. That way a reader error does not call
			// processIcCard again and start another round of reader callbacks.
			case TRADE_AFTER_FAILED:
				tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
				break;

			}
		}
	};
	/**
	 * Trading successful processing
	 */
	private void tradeSuccessProcess(){
		sending = false ;
		// The countdown is cancelled before the result is shown so that its onFinish cannot
		// overwrite the success screen.
		mc.cancel();
		if("IC_CARD".equals(AppContext.cardType)){//let the reader finish the IC card transaction
			processIcCard();
		}
		tradeSuccessStatus();
	}
	/**
	 * Passes the backend response code to the reader for IC card online data processing
	 */
	private void processIcCard(){
		new Thread() {
			public void run() {

				try {
					PBOCOnlineData onlineData = new PBOCOnlineData();
					// The field 39 code from the backend is handed to the reader so it can finish
					// the card session on both success and failure.
					onlineData.setAuthRespCode(MeTools.getBytes(responseCode));
					
					MeA.i("undo trading, responseCode:"+responseCode);
					
					// If the reader reports an error, TRADE_AFTER_FAILED replaces whatever result
					// screen is showing, including the success screen.
					AppContext.landiMPOS.onlineDataProcess(onlineData,new PBOCOnlineDataProcessListener() {
								
								@Override
								public void onError(int errCode, String errMsg) {
									UIHelper.sendMsgToHandler(
											handler,
											TRADE_AFTER_FAILED,
											getString(
													R.string.error_call_dev,
													":E30#")
													+ errCode);
								}

								@Override
								public void onPBOCOnlineDataProcess(OnlineDataProcessResult processResult) {
								}
							});
				
					
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(
							handler,
							TRADE_AFTER_FAILED,
							getString(R.string.error_call_dev,
									":E31"));
					MeA.e("onlineDataProcess error:",e);
				}
			}
		}.start();
	}
	private void tradeSuccessStatus(){
		setContentView(R.layout.me_balance_query_result);
		//result
		((TextView)findViewById(R.id.main_head_title)).setText(getString(R.string.yecx_result_title));
		((TextView)findViewById(R.id.balance)).setText(cardBalance);
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		((TextView)findViewById(R.id.balance_time)).setText(sdf.format(new Date()));
		
		((TextView)findViewById(R.id.balance_cardno)).setText(AppContext.debitCardNoForShow);
		// return button
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.balance_return).setOnClickListener(this);
	}
	/**
	 * show balance
	 * @param balance
	 * @return formatBalance
	 */
	private String formatBalance(String balance){

		// The input must be at least 12 characters long, or substring throws. That exception is
		// caught in requestTrxPurchase and shown as error_other_code.
		String balance1 = balance.substring(balance.length()-12,balance.length());//take the last 12 digits
		
		MeA.i("balance1="+balance1);
		
		// The last 12 digits are read as an amount in cents, e.g. "000000012345" gives 123.45,
		// shown as "￥123.45".
		String cardBalance =String.format("%.2f", Double.parseDouble(balance1)/100)  ;
		if (balance.length() > 12 && balance.charAt(balance.length() - 13) == 'D') {
			cardBalance = "-" + cardBalance;
		}
			
		return "￥"+cardBalance;
	}
	
	private void tradeFailedProcess(String errorMsg){
		sending = false ;
		mc.cancel();
		
        if("IC_CARD".equals(AppContext.cardType)){//let the reader finish the IC card transaction
			
        	processIcCard();
        	
		}
        
		tradeFailedStatus(errorMsg);
	}
	private void tradeFailedStatus(String errorMsg){
		// The layout is inflated again and its views are rebound, because the success layout, or
		// an earlier failure layout, may be on screen.
		setContentView(R.layout.me_balance_query);
		
		setupView();
		
		balancingLayout.setVisibility(View.INVISIBLE);
		balanceResultLayout.setVisibility(View.VISIBLE);
		
		String string = getResources().getString(R.string.balance_failed,errorMsg);
		transactionResult.setText(string);
		transactionResult.setTextColor(getResources().getColor(R.color.black));
		
	}

	@Override
	public String generateMacWithPos(String macXORSource) {
		
		// The source is padded with sixteen hex zeros, eight zero bytes, before it goes to the
		// reader. The result arrives only through the callback, so the loop below polls for it.
		macFailed = false;
		AppContext.landiMPOS.calculateMac(MeTools.hexString2ByteArray(macXORSource+"0000000000000000"), new BasicReaderListeners.CalcMacListener() {
			
			@Override
			public void onError(int errCode, String errMsg) {
				MeA.i("计算mac失败:"+errCode+","+errMsg);
				macFailed = true;
				
			}
			
			@Override
			public void onCalcMacSucc(byte[] mac) {
				try {
					// US-ASCII is always supported by Java, so this catch cannot fire.
					oldMac = new String(mac,"US-ASCII");
				} catch (UnsupportedEncodingException e) {
					
				}
				MeA.i("get mac:"+oldMac);
				
			}
		});
		
		// wait for the reader to deliver a new MAC
		int i = 0;
		// This polls every 200 ms for at most 101 counted attempts, which blocks the calling
		// thread for about 20 s. It must not run on the main thread.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				MeA.i("sleep oldMac"+oldMac+",mac:"+mac);
				if (macFailed) {
					throw new IllegalStateException("calculate mac failed");
				}
				// Only a value that differs from the last returned MAC counts as new. If none
				// arrives in time, an exception is thrown.
				if(oldMac!=null && !oldMac.equals(mac)){
					mac = oldMac;
					break;
				}
				i++;
			} catch (InterruptedException e) {
				// an interrupted wait is not counted as an attempt
			}
		}
		
		if (i > 100) {
			throw new IllegalStateException("mac not returned by reader");
		}
		MeA.i("generate mac: "+mac);
		return mac;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
			
		case R.id.balance_return:
			finish();
			break;

		default:
			break;
		}
		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if(sending){
				MeTools.showToast(this,getString(R.string.trading));
				return true;
			}
			finish();
			return true;

		// Volume keys are consumed so they do nothing on this screen.
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	class MyCountDown extends CountDownTimer {
		/**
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
			// The remaining milliseconds are truncated to whole seconds, e.g. 59 400 ms shows as
			// 59.
			long i = millisUntilFinished / 1000;
			countDown.setText(i + "");

		}

		@Override
		public void onFinish() {
			countDown.setText("0");

			if (mc != null) {
				mc.cancel();
			}
			
			// The request thread is not stopped here. A handler message that arrives later
			// replaces this screen.
			tradeFailedStatus( getString(R.string.error_operator_timeout,getString(R.string.error_net)));
		}

	}
	
    @Override
	protected void onDestroy() {
		if (mc != null) {
			mc.cancel();
		}
    	this.handler = null;
		super.onDestroy();
	}
}
