/*
 * Runs one card purchase and shows its outcome on this screen. onCreate checks the network and the
 * card-reader link, starts a 60-second countdown and sends an ISO 8583 purchase from a worker
 * thread. Worker threads and reader callbacks post each result as a message code to the handler,
 * which updates the UI on the main thread. An approval first passes through IC online processing
 * with the reader when the card is an IC card, then opens the signature screen. C1 and C2 replies
 * pause the trade, collect extra cardholder data through a child screen on request code 144, and
 * resend it as an identity-recognition message; responseCode, ICSystemRelated, dataContainer and
 * the sending flag are shared between these threads and the handler.
 */
package com.bramelin.mobile.ui.mf;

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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.AppContext;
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
import com.bramelin.mobile.iso8583.utils.BerTlvEncoder;
import com.bramelin.mobile.iso8583.utils.BerTlvObject;
import com.bramelin.mobile.iso8583.utils.ISO8583Utile;
import com.bramelin.mobile.iso8583.utils.MacCheckException;
import com.bramelin.mobile.iso8583.utils.TlvModel;
import com.bramelin.mobile.iso8583.utils.TlvTools;
import com.bramelin.mobile.iso8583.utils.TransType;
import com.bramelin.mobile.ui.UIRzSwipCardOne;
import com.bramelin.mobile.ui.common.ConsumeScreen;
import com.bramelin.mobile.ui.common.ConsumeScreenVip;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.bramelin.mobile.utils.vo.DataContainer;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.mf.mpos.lefu.CalcMacListener;
import com.mf.mpos.lefu.OnlineDataProcessResult;
import com.mf.mpos.lefu.PBOCOnlineData;
import com.mf.mpos.lefu.PBOCOnlineDataProcessListener;
import com.mf.mpos.lefu.PBOCStopListener;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class MFTrading extends Activity implements View.OnClickListener,InteractWithPos{
	private RelativeLayout contentRL;
	private ImageView transactionResult;//交易状态标识
	private TextView tradeTitle;	//交易状态文字描述
	private TextView countDownLabel;
	private TextView second;
	private TextView secondLabel;
	private Button swipeContinue;	//重新刷卡按钮
	private TextView failLabel;
	private TextView failReason;
	/**
	 * Countdown for the current send; a new one is created for each send and cancelled whenever a
	 * result, a pause or a screen change takes over.
	 */
	private MyCountDown mc;
	private int currentBusinessType;
	private String dateSettlement;		//交易日期
	private String retrievalReferenceNumber;
	private String ICFlag="";	//标识是IC卡交易还是其他方式交易
	/**
	 * Response code of the last decoded reply; it starts as "99" so that IC failure handling still
	 * has a code to hand to the reader when no reply was decoded.
	 */
	private String responseCode = "99";
	/**
	 * True while a request is in flight; the back key leaves the screen only when it is false, and
	 * every handler message clears it first.
	 */
	private boolean sending = true;
	/**
	 * Holds either the raw response code or an error code decoded from the reply text;
	 * tradeFailedStatus shows it when it is given no message.
	 */
	private String transErrCode;//记录返回的错误码
	/**
	 * Message codes posted to handler: negative values are failure outcomes, positive values are
	 * progress or success.
	 */
	private static final int TRANS_PAUSE = 50;
	private static final int TRANS_CONTINUE = 60;	//交易继续
	private static final int START_SIGN = 300;
	private static final int TIME_OUT = -200;
	private static final int TRANS_FAILED = -100;
	private static final int TRANS_SUCC = 100;
	private static final int TRANS_AFTER_FAILED = -101;
	private static final int MAC_ERROR_PHONE  = -600;
	private static final int MAC_ERROR_MSG8583 = -700;
	/**
	 * IC data rebuilt by makeSignIC55 from the reader's final card data; when it is empty,
	 * beginSignProcess uses the field 55 data that was sent in the request.
	 */
	private String field55ForSign;
	/**
	 * IC data from the purchase or verify reply, handed back to the reader for online processing.
	 */
	private String ICSystemRelated;
	/**
	 * mac, oldMac and macFailed are written on the reader's callback thread and polled by
	 * generateMacWithPos on the encoding thread, which is why they are volatile.
	 */
	private volatile String mac = null;
    private volatile String oldMac = null;
    private volatile boolean macFailed = false;
    /**
     * Hex of the card data the reader returns after online processing; makeSignIC55 parses it as
     * TLV.
     */
    private String TCvalue;
	/**
	 * Extra-verification state carried from a paused reply through the input screen into
	 * sendVerifyData.
	 */
	private DataContainer dataContainer = new DataContainer();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transaction_layout);
		setupView();
		startBusiness();
		// startBusiness reads nothing from dataContainer, and the handler can only run after
		// onCreate returns, so this fresh instance is the one that remeberData later fills.
		dataContainer = new DataContainer();
	}
	
	/**
	 * Both checks fail straight to the error screen without starting the timer. The countdown
	 * starts before the thread, so a reply that never arrives ends in the timeout message after 60
	 * seconds. Any exception that escapes sendTradeData is reported as a failure with the code
	 * ":E45".
	 */
	private void startBusiness(){
		if(!Tools.isNetAvail(this)){
			tradeFailedStatus(getString(R.string.network_not_connected));
			return;
		}
		if (!Tools.checkBtLink(DevizeType.MF)) {
			tradeFailedStatus(getString(R.string.device_out));
			return;
		}
		mc = new MyCountDown(60000, 1000);
		mc.start();
		sending = true;
		new Thread() {
			public void run() {
				try {
					sendTradeData();
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, TRANS_FAILED, ":E45");
				}
			}
		}.start();
	}
	
	/**
	 * Builds the purchase on the worker thread from card data that earlier screens left in
	 * AppContext, sends it, and maps the outcome to exactly one handler message. A transport code
	 * of "00" means the 8583 reply can be decoded; "01", "02" and any other transport code become
	 * failures without decoding.
	 */
	private void sendTradeData(){
		ExtendPayBean extendPayBean = new ExtendPayBean();
		UnionPayBean unionPayBean = new UnionPayBean();
		LefuLogger.info(extendPayBean+"==天喻交易extendPayBean");
		LefuLogger.info(unionPayBean+"==天喻交易unionPayBean");
		
		extendPayBean.setTransType(TransType.PURCHASE);
		unionPayBean.setProcessCode("000000");
		unionPayBean.setAmount(AppContext.amount);
		unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
		// The entry mode depends on card type and PIN: the sixteen-F pin block means no PIN, which
		// gives 022 for a magnetic card and 052 for an IC card; otherwise 021 or 051 is sent
		// together with the pin block and security control info. Any other card type leaves the
		// entry mode unset.
		if("MAGNETIC_CARD".equals(AppContext.cardType)){
			if("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)){
				LefuLogger.info("==磁条天喻交易");
				unionPayBean.setPosEntryModeCode("022");
			}else{
				unionPayBean.setPosEntryModeCode("021");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
		}else if("IC_CARD".equals(AppContext.cardType)){
			if("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)){
				LefuLogger.info("==天喻交易");
				unionPayBean.setPosEntryModeCode("052");
				LefuLogger.info("==天喻交易 无密码      052");
			}else{
				LefuLogger.info("==天喻交易  有密码      051  ");
				unionPayBean.setPosEntryModeCode("051");
				unionPayBean.setPosPinCaptureCode("12");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
			// Only IC cards send the PAN, expiry, card sequence number and field 55 data; magnetic
			// cards rely on the track 2 data set below.
			unionPayBean.setPan(AppContext.debitCardNoField2);
			unionPayBean.setDateExpiration(AppContext.validity);
			unionPayBean.setCardSequenceNumber(AppContext.panSerial);
			unionPayBean.setICSystemRelated(AppContext.field55);
			unionPayBean.setNetMngInfoCode("000");
			unionPayBean.setTerminalAbility("5");
			unionPayBean.setCardConditionCode("0");
			
		}
		unionPayBean.setPosConditionCode("00");
		unionPayBean.setTrack2(AppContext.track2Data);
		unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());  //终端号
		unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
		unionPayBean.setCurrencyCode("156");
		LefuLogger.info("VIP标识----" + AppContext.getVipFlag());
		// The cardholder ID check value is a BER-TLV list holding DF52 with the device ID,
		// preceded by DF42 carrying the VIP flag when that flag is "S" or "Y". The encoded bytes
		// are sent as a hex string.
		BerTlvObject[] TLV51Array;
		byte[] byteData;
		if(TextUtils.equals("S", AppContext.getVipFlag())){
			TLV51Array = new BerTlvObject[] { new BerTlvObject(
					"DF42", "S".getBytes()),
					new BerTlvObject("DF52", AppContext.getDevUniqueID()
							.getBytes()) };
			byteData = new BerTlvEncoder().encode(TLV51Array);
			String field51=ISO8583Utile.bytesToHexString(byteData);
			unionPayBean.setCardholderIDCheck(field51);	
		}else if(TextUtils.equals("Y", AppContext.getVipFlag())){
			TLV51Array = new BerTlvObject[] { new BerTlvObject(
					"DF42", "Y".getBytes()),
					new BerTlvObject("DF52", AppContext.getDevUniqueID()
							.getBytes()) };
			byteData = new BerTlvEncoder().encode(TLV51Array);
			String field51=ISO8583Utile.bytesToHexString(byteData);
			unionPayBean.setCardholderIDCheck(field51);	
		}else{
			TLV51Array = new BerTlvObject[] { 
					new BerTlvObject("DF52", AppContext.getDevUniqueID()
							.getBytes()) };
			byteData = new BerTlvEncoder().encode(TLV51Array);
			String field51=ISO8583Utile.bytesToHexString(byteData);
			unionPayBean.setCardholderIDCheck(field51);	
		}
		unionPayBean.setMsgTypeCode("22");
		unionPayBean.setBatchNo(AppContext.batchNo);
		unionPayBean.setOperator("01 ");
		unionPayBean.setCustomField632(AppContext.getLocateData());
		extendPayBean.setUnionPayBean(unionPayBean);
		try {
			// This activity is passed as the InteractWithPos implementation; its
			// generateMacWithPos blocks the calling thread while it polls the reader for a MAC, so
			// this call can take up to about 20 seconds.
			byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);
			RequestTransBean requestTransBean = new RequestTransBean();
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			requestTransBean.setData(sendData);
			printLog(requestTransBean);
			BusinessTransImpl businessTransImpl = new BusinessTransImpl();
			// timeTrace first holds the start time and then, after the send, the round-trip
			// duration in milliseconds.
			AppContext.timeTrace = System.currentTimeMillis();
			printLog(requestTransBean);
			ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);
			AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;
			LefuLogger.info("返回码-responseTransBean.responseCode----" + responseTransBean.responseCode);
			Tools.printHexString(responseTransBean.msg8583);
			if ("00".equals(responseTransBean.responseCode)) {
				UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
				responseCode = resBean.responseCode;
				LefuLogger.info("返回码-resBean.responseCode----" + responseCode);
				ICSystemRelated = resBean.ICSystemRelated;
				// On approval, the settlement date and retrieval reference are kept for the
				// signature screen. Fixed values are substituted when the reply omits them, so the
				// uniqueSrc built from them never contains "null".
				if("00".equals(responseCode)){
					AppContext.TXisNeedrf = true;
					dateSettlement = resBean.getDateSettlement();
					dateSettlement = dateSettlement == null ? "1111" : dateSettlement;
					retrievalReferenceNumber = resBean.getRetrievalReferenceNumber();
					retrievalReferenceNumber = retrievalReferenceNumber == null ? "203671381757": retrievalReferenceNumber;
					UIHelper.sendMsgToHandler(handler, TRANS_SUCC);
				}else if("C1".equals(responseCode)
						|| "C2".equals(responseCode)){ //需要补充验证信息的交易
					UIHelper.sendMsgToHandler(handler, TRANS_PAUSE, resBean);
				}else {	//表示操作终止
					// Without error text in the reply, the response code is looked up in the code
					// table and sent as TRANS_FAILED, which also closes IC processing with the
					// reader. With error text, the text is converted from hex into a code, looked
					// up in transErrMsgMap with the response-code table as fallback, and sent as
					// TRANS_AFTER_FAILED, which only updates the screen.
					if(TextUtils.isEmpty(resBean.errMsg)){
						transErrCode = responseCode;
						String errorMsg = AppContext.msgCodeMap.getByCode(responseCode, CodeType.TRANS);
						UIHelper.sendMsgToHandler(handler, TRANS_FAILED, errorMsg);
					}else{
						transErrCode = Tools.convertHexToString(resBean.errMsg);
						String errorMsg = AppContext.transErrMsgMap.get(transErrCode);
						if(TextUtils.isEmpty(errorMsg)){
							errorMsg = AppContext.msgCodeMap.getByCode(responseCode, CodeType.TRANS);
						}
						LefuLogger.error("transErrCode---"+transErrCode);
						UIHelper.sendMsgToHandler(handler, TRANS_AFTER_FAILED, errorMsg);
					}
				}
			} else if ("01".equals(responseTransBean.responseCode) || 
					"02".equals(responseTransBean.responseCode)
					) {
				LefuLogger.error("Trading-0");
				UIHelper.sendMsgToHandler(handler, TRANS_FAILED,
						getString(R.string.error_phone_mac));
			} else {
				LefuLogger.error("Trading-1");
				UIHelper.sendMsgToHandler(handler, TRANS_FAILED,
						getString(R.string.error_other_code));
			}
		} catch (TimeOutException e) {
			LefuLogger.error("Trading-2", e);
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch(MacCheckException e){
			LefuLogger.error("Trading-3", e);
			
			if(1 == e.errorType){
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			}else{
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}			
		}catch (Exception e) {
			LefuLogger.error("Trading-4", e);
			UIHelper.sendMsgToHandler(handler, TRANS_FAILED,
					getString(R.string.error_other_code));
		}
	}
	
	/**
	 * Writes the operator, device ID and the AppContext batch, store, terminal, trace number and
	 * amount to the log on one line.
	 */
	private void printLog(RequestTransBean requestTransBean){
		StringBuffer sb = new StringBuffer();
		sb.append("requestTransBean.operatorCode:" + requestTransBean.operatorCode)
			.append(" requestTransBean.field5 ===" + requestTransBean.field5)
			.append(" .batchNo ===" + AppContext.batchNo)
			.append(" .getStoreCode=== " + AppContext.getStoreCode())
			.append(" .getTerminalCode ===" + AppContext.getTerminalCode())
			.append(" .systemTrackingNumber ===" + AppContext.systemTrackingNumber)
			.append(" .amount ===" + AppContext.amount);
		LefuLogger.info(sb.toString());
	}
	
	/**
	 * Opens MFSign with the IC data for the slip, the retrieval reference and a uniqueSrc made of
	 * the settlement date followed by the retrieval reference. It then stops the countdown and
	 * finishes, so leaving the signature screen does not come back here.
	 */
	private void beginSignProcess(){
	
		LefuLogger.info("BBPOS-TRANS_SUCC-------");
		AppContext.updateOrders = true;
		Intent i = new Intent(this,MFSign.class);
		if("IC_CARD".equals(AppContext.cardType)){
			if(TextUtils.isEmpty(field55ForSign)){
				i.putExtra("field55ForSign", AppContext.field55);
			}else{
				i.putExtra("field55ForSign", field55ForSign);
			}
		}

		i.putExtra("uniqueSrc", dateSettlement+retrievalReferenceNumber);
		i.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
		i.putExtra("ICFlag", ICFlag);
		i.putExtra("currentBusinessType", currentBusinessType);
		if (null != mc) {
			mc.cancel();
		}
		startActivity(i);
		finish();
	}
	
	/**
	 * Shows the whole seconds left, rounding down: 45500 ms left shows 45. On expiry it shows the
	 * network timeout failure. The worker thread is not stopped, so a later reply still reaches
	 * the handler.
	 */
	class MyCountDown extends CountDownTimer {

		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			long left = millisUntilFinished / 1000;
			second.setText("" + left);
		}

		@Override
		public void onFinish() {
			second.setText("0");
			if (null != mc) {
				mc.cancel();
			}
			tradeFailedStatus(getString(R.string.error_operator_timeout,
					getString(R.string.error_net)));
		}
	}
	
	/**
	 * Created during construction of the activity on the main thread, so every message from worker
	 * threads and reader callbacks is handled on the UI thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			sending = false;
			switch (msg.what) {
			case TRANS_CONTINUE:
				// arg1 equals 1024 when onActivityResult reports that the input screen asked for a
				// new verification code; any other continue resends the collected data.
				if(msg.arg1 == 1024){
					reReqVerifyCode();
				}else{
					continueTrade();
				}
				
				break;
			case TRANS_SUCC:
				AppContext.undoCount ++;
				tradeSuccessProcess();
				break;
			case TRANS_FAILED:
				String errorMsg = "";
				if(msg.obj != null){
					errorMsg = (String) msg.obj;
				}
				tradeFailedProcess(errorMsg);
				break;
			// The order matters: tradePause stops the countdown, remeberData copies the reply's
			// identifiers into dataContainer, and only then does startInputData put dataContainer
			// into the intent.
			case TRANS_PAUSE:
				tradePause();
				UnionPayBean resBean = (UnionPayBean) msg.obj;
				remeberData(resBean);
				startInputData(resBean);
				break;
			case START_SIGN:
				beginSignProcess();
				break;
			case TIME_OUT:
				tradeFailedStatus(getString(R.string.error_operator_timeout,
						getString(R.string.error_net)));
				break;
			case TRANS_AFTER_FAILED:
				String msgStr="";
				if(msg.obj != null){
					msgStr = (String) msg.obj;
				}
				tradeFailedStatus(msgStr);
				break;
			case MAC_ERROR_PHONE:
				tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
				break;
			case MAC_ERROR_MSG8583:
				tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
				break;

			}
		}
	};
	
	/**
	 * IC cards first hand the response code and the reply's IC data back to the reader on a
	 * separate thread; the signature screen then opens from the reader callbacks through
	 * START_SIGN. Other cards go straight to signing. A failure while building the call reports
	 * ":E48" and asks the user to confirm the order.
	 */
	private void tradeSuccessProcess(){
		if("IC_CARD".equals(AppContext.cardType)){
			new Thread(){
				@Override
				public void run() {
					try{
						PBOCOnlineData onlineData = new PBOCOnlineData();
						onlineData.setAuthRespCode(responseCode);
						onlineData.setOnlineData(ICSystemRelated);
						onlineProcessSucc(onlineData);
					}catch(Exception e){
						UIHelper.sendMsgToHandler(handler, TRANS_AFTER_FAILED,
								getString(R.string.error_call_dev, ":E48") + getString(R.string.error_conform_order));
					}
					
				}
			}.start();

		}else{
			beginSignProcess();
		}
	}
	
	/**
	 * For IC cards, the declining response code is passed to the reader on a background thread so
	 * it can end card processing. Reader errors arrive later as TRANS_AFTER_FAILED with ":E50#"
	 * followed by the error number, and thrown exceptions as ":E51". Meanwhile the failure screen
	 * is shown at once with errorMsg.
	 */
	private void tradeFailedProcess(String errorMsg){
		if("IC_CARD".equals(AppContext.cardType)){
			new Thread(){
				public void run() {
					try{
						PBOCOnlineData onlineData = new PBOCOnlineData();
						LefuLogger.error("-=-=-=-=-=-=error:" + responseCode);
						onlineData.setAuthRespCode(responseCode);
						AppContext.mfapi.MfonlineDataProcess(onlineData, new PBOCOnlineDataProcessListener() {
							@Override
							public void onPBOCOnlineDataProcess(OnlineDataProcessResult result) {
							}
							@Override
							public void onError(int err, String errorMsg) {
								LefuLogger.info("arg1++++++=="+errorMsg);
								UIHelper.sendMsgToHandler(handler,TRANS_AFTER_FAILED, 
										getString(R.string.error_call_dev, ":E50#")+err
										+ getString(R.string.error_conform_order));
								
							}
						});
					}catch(Exception e){
						LefuLogger.error("onlineDataProcess error:", e);
						UIHelper.sendMsgToHandler(handler, TRANS_AFTER_FAILED,
								getString(R.string.error_call_dev, ":E51") + getString(R.string.error_conform_order));
					}
				};

			}.start();
			
		}
		sending = false;
		tradeFailedStatus(errorMsg);
		if (null != mc) {
			mc.cancel();
		}
	}
	
	/**
	 * Every callback path ends in START_SIGN, so signing goes ahead whether or not the reader
	 * succeeds. When the reader returns card data, that data is saved in TCvalue and converted
	 * into the signing IC data before MfPBOCStop is called; START_SIGN follows either outcome of
	 * the stop.
	 */
	private void onlineProcessSucc(PBOCOnlineData onlineData){
		
		AppContext.mfapi.MfonlineDataProcess(onlineData, new PBOCOnlineDataProcessListener() {
			@Override
			public void onPBOCOnlineDataProcess(OnlineDataProcessResult result) {
				byte[] ICData = result.getICCardData();
				if(ICData == null){
					UIHelper.sendMsgToHandler(handler, START_SIGN);
				}else{
					TCvalue = ISO8583Utile.bytesToHexString(ICData);
					field55ForSign = makeSignIC55();
					AppContext.mfapi.MfPBOCStop(new PBOCStopListener() {
						@Override
						public void onPBOCStopSuccess() {
							UIHelper.sendMsgToHandler(handler, START_SIGN);
						}
						
						@Override
						public void onError(int err, String arg1) {
							UIHelper.sendMsgToHandler(handler, START_SIGN);
						}
					});
				}
				
			}
			
			@Override
			public void onError(int err, String arg1) {
				UIHelper.sendMsgToHandler(handler, START_SIGN);
			}
		});
	}
	
	/**
	 * Rebuilds a TLV hex string in a fixed tag order from selected tags of TCvalue. Fixed-length
	 * tags are written with hard-coded lengths and their values are copied as parsed, while 4F and
	 * 50 get computed lengths. A missing tag throws, which is caught and returns "", so
	 * beginSignProcess falls back to AppContext.field55.
	 */
	private String makeSignIC55(){
		String result = "";
		try{
			StringBuilder sb = new StringBuilder();
			Map<String, TlvModel> tlvmap = TlvTools.builderTlvMap(TCvalue);
			TlvModel tlv9F26 = tlvmap.get("9F26");
			sb.append("9F2608");
			sb.append(tlv9F26.getValue());
			TlvModel tlv95 = tlvmap.get("95");
			sb.append("9505");
			sb.append(tlv95.getValue());
			sb.append("4F");
			String AID = tlvmap.get("4F").getValue();
			// The 4F length is the byte count, half the character count of the hex string AID,
			// written as two hex digits: 16 characters give "08".
			int len = AID.length() / 2;
			String lenStr = ISO8583Utile.StringFillLeftZero(Integer.toHexString(len).toUpperCase(), 2);
			sb.append(lenStr);
			sb.append(AID);
			String panSn = tlvmap.get("5F34").getValue();
			sb.append("5F3402");
			// The card sequence number is left-padded to four hex characters to match the two-byte
			// length in "5F3402": "1" becomes "0001".
			sb.append(ISO8583Utile.StringFillLeftZero(panSn, 4));
			String tsi = tlvmap.get("9B").getValue();
			sb.append("9B02");
			sb.append(tsi);
			TlvModel tlv9F36 = tlvmap.get("9F36");
			sb.append("9F3602");
			sb.append(tlv9F36.getValue());
			TlvModel tlv82 = tlvmap.get("82");
			sb.append("8202");
			sb.append(tlv82.getValue());
			TlvModel tlv9F37 = tlvmap.get("9F37");
			sb.append("9F3704");
			sb.append(tlv9F37.getValue());
			sb.append("50");
			String appName = tlvmap.get("50").getValue();
			// The 50 length rounds an odd character count up: 11 characters give 6 bytes, written
			// "06", and 12 characters also give "06".
			int len2 = appName.length();
			if(len2%2 == 0){
				len2 = len2/2;
			}else{
				len2 = len2/2 +1;
			}
			String len2Str = ISO8583Utile.StringFillLeftZero(Integer.toHexString(len2).toUpperCase(), 2);
			sb.append(len2Str);
			sb.append(appName);
			result = sb.toString();
		}catch(Exception e){
			result = "";
			LefuLogger.error("TC value error data", e);
		}
		return result;
	}
	
	/**
	 * Decides whether location data is due, from a stored "date time" string whose parts are split
	 * on the space. With no stored time, or a stored date other than today, the answer is yes. On
	 * the same day, a last send after 18:00 gives no; after 12:00, yes only once now is past
	 * 18:00; after 06:00, yes only once now is past 12:00; otherwise no. Each yes stores the
	 * current time.
	 */
	private boolean needSendBaseStationInfo(){
		boolean result = false;
		String sendTime = AppContext.getLastLocateTime();
		if("".equals(sendTime)){
			AppContext.setLastLocateTime(this);
			result = true;
		}else{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.US);
			String nowDate = sdf.format(new Date());
			String sendDate = sendTime.split(" ")[0];
			if(nowDate.equals(sendDate)){
				Date sendTimed = null;
				Date nowTimed = null;
				Date timeCompare18 = null;
				Date timeCompare12 = null;
				Date timeCompare06 = null;
				SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss",Locale.US);

				try {
					sendTimed = sdf1.parse(sendTime.split(" ")[1]);
					nowTimed = sdf1.parse(sdf1.format(new Date()));
					timeCompare18 = sdf1.parse("18:00:00");
					timeCompare12 = sdf1.parse("12:00:00");
					timeCompare06 = sdf1.parse("06:00:00");
				} catch (ParseException e) {
					LefuLogger.error("Trading-6", e);
				}
				// Date.compareTo gives -1 when the threshold is earlier than the parsed time. Both
				// values are times of day on the same reference date. Example: last send 13:30 and
				// now 19:05 takes the second branch and returns true; with now at 17:00 it returns
				// false.
				if(-1 == timeCompare18.compareTo(sendTimed)){
					//do nothing
				}else if(-1 == timeCompare12.compareTo(sendTimed)){
					if(-1 == timeCompare18.compareTo(nowTimed)){
						AppContext.setLastLocateTime(this);
						result = true;
					
					}
				}else if(-1 == timeCompare06.compareTo(sendTimed)){
					if(-1 == timeCompare12.compareTo(nowTimed)){
						AppContext.setLastLocateTime(this);
						result = true;

					}
				}
			}else{
				AppContext.setLastLocateTime(this);
				result = true;
			}
			
			
		}
		return result;
	}

	/**
	 * 界面相关控件与数据初始化
	 */
	private void setupView() {
		// ICFlag comes from the launching intent and may be null. currentBusinessType defaults to
		// 21 when absent, and 92 selects the UIRzSwipCardOne route on retry and back.
		contentRL = (RelativeLayout) findViewById(R.id.content);
		tradeTitle = (TextView) findViewById(R.id.title);
		transactionResult = (ImageView) findViewById(R.id.transaction_result);
		countDownLabel = (TextView) findViewById(R.id.count_down);
		second = (TextView) findViewById(R.id.second);
		secondLabel = (TextView) findViewById(R.id.secondLabel);
		swipeContinue = (Button) findViewById(R.id.swipe_continue);
		failLabel = (TextView) findViewById(R.id.fail_label);
		failReason = (TextView) findViewById(R.id.fail_reason);
		swipeContinue.setOnClickListener(this);
		ICFlag = getIntent().getStringExtra("ICFlag");
		currentBusinessType = getIntent().getIntExtra("currentBusinessType", 21);

	}
	
	/**
	 * 通过刷卡器计算MAC
	 */
	@Override
	public String generateMacWithPos(String macXORSource) {
		// Resetting all three fields first keeps a previous call's MAC or error from answering
		// this call.
		oldMac = null;
		mac = null;
		macFailed = false;
		// Sixteen zero hex digits are appended to the source before it is converted to bytes for
		// the reader. The reader's MAC bytes are read as ASCII text.
		AppContext.mfapi.MfcalculateMac(Tools.hexString2ByteArray(macXORSource+"0000000000000000"), new CalcMacListener() {
			public void onCalcMacSucc(byte[] mac) {
				try {
					oldMac = new String(mac, "US-ASCII");
				} catch (UnsupportedEncodingException e) {
				}

			}

			@Override
			public void onError(int err, String arg1) {
				macFailed = true;
			}
		});
		// 等待设备返回新的MAC
		int i = 0;
		// Polls every 200 ms for at most 101 rounds, about 20 seconds, then returns null if no MAC
		// arrived. A reader error throws IllegalStateException at the next poll. An interrupted
		// sleep is ignored and does not advance the counter.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				if (macFailed) {
					throw new IllegalStateException("calculate mac error");
				}
				if (null != oldMac) {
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
		Intent intent;
		switch (v.getId()) {
		case R.id.swipe_continue:
			if(currentBusinessType == 92){
				intent = new Intent(this, UIRzSwipCardOne.class);
				intent.putExtra("posType", "SMALL");
				startActivity(intent);
			}else{
                if(TextUtils.equals("S", AppContext.getVipFlag()) ||
                        TextUtils.equals("Y", AppContext.getVipFlag())){
                    intent = new Intent(this, ConsumeScreenVip.class);
                    intent.putExtra("content", AppContext.getVipContent());
                    startActivity(intent);
                }else{
                    startActivity(new Intent(this, ConsumeScreen.class));
                }
			}
			break;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isIntercerpted = true;
		if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode
				|| KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
			
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (sending) {
				Tools.showToast(this, getString(R.string.trading));
			} else {
				Intent intent;
				if(currentBusinessType == 92){
					intent = new Intent(this, UIRzSwipCardOne.class);
					startActivity(intent);
				}else{
	                if(TextUtils.equals("S", AppContext.getVipFlag()) ||
	                        TextUtils.equals("Y", AppContext.getVipFlag())){
	                    intent = new Intent(this, ConsumeScreenVip.class);
	                    intent.putExtra("content", AppContext.getVipContent());
	                    startActivity(intent);
	                }else{
	                    startActivity(new Intent(this, ConsumeScreen.class));
	                }
				}
				finish();
			}

		} else {
			isIntercerpted = super.onKeyDown(keyCode, event);
		}

		return isIntercerpted;
	}

	/**
	 * An empty message falls back to the stored error code, or to "server err" when there is none.
	 * The screen then switches to its failure state: the countdown is stopped and hidden, and the
	 * retry button and the reason are shown.
	 */
	private void tradeFailedStatus(String errorMsg) {
		if(TextUtils.isEmpty(errorMsg)){
			if (TextUtils.isEmpty(transErrCode)) {
				errorMsg = "交易失败 ：" + "server err";
			} else {
				errorMsg = "交易失败 ：" + transErrCode;
			}
		}
		AppContext.updateOrders = true;
		sending = false;
		if (mc != null) {
			mc.cancel();
		}
		contentRL.setBackgroundResource(R.drawable.check_blank_bg);
		countDownLabel.setVisibility(Button.GONE);
		second.setVisibility(Button.GONE);
		secondLabel.setVisibility(Button.GONE);
		swipeContinue.setVisibility(Button.VISIBLE);
		transactionResult.setVisibility(ImageView.VISIBLE);

		tradeTitle.setText(getString(R.string.transaction_error));
		swipeContinue.setText(R.string.btn_continue_swipe);
		failLabel.setVisibility(View.VISIBLE);
		failReason.setVisibility(View.VISIBLE);
		transactionResult.setImageResource(R.drawable.wrong);
		failReason.setText(errorMsg);
	}

	/**
	 * Stops the countdown without showing a failure, leaving the screen as it is while the input
	 * screen collects data.
	 */
	private void tradePause() {
		AppContext.updateOrders = true;
		sending = false;
		second.setText("0");
		if (null != mc) {
			mc.cancel();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (144 == requestCode) {
			if (256 == resultCode) {
				if(2 == dataContainer.pageNo){
					dataContainer.setCheckCode(data.getStringExtra("checkCode"));
				}else{
					dataContainer.setCvv2(data.getStringExtra("cvv2"));
					dataContainer.setValidDate(data.getStringExtra("validDate"));
					dataContainer.setIDCardNo(data.getStringExtra("IDCardNo"));
					dataContainer.setPhoneNo(data.getStringExtra("phoneNo"));
				}
				UIHelper.sendMsgToHandler(handler, TRANS_CONTINUE);
			} else if (1280 == resultCode) {
				UIHelper.sendMsgToHandler(handler, TRANS_FAILED, getString(R.string.cv_input_t6));
			}else if (1024 == resultCode) {
				UIHelper.sendMsgToHandler(handler, TRANS_CONTINUE,1024);
			}
		} 
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Copies the reply's amount, batch, reference and trace numbers for the verify message.
	 * processCode starts as 000909, and startInputData replaces it for C2 and 00 replies. The
	 * expiry is copied only when it is non-empty, so an expiry already stored is kept otherwise.
	 */
	private void remeberData(UnionPayBean resBean){
		dataContainer.amount =  resBean.amount;
		dataContainer.batchNo = resBean.batchNo;
		dataContainer.retrievalReferenceNumber = resBean.retrievalReferenceNumber;
		dataContainer.systemsTraceAuditNumber = resBean.systemsTraceAuditNumber;
		dataContainer.processCode = "000909";
		if(!TextUtils.isEmpty(AppContext.validity)){
			dataContainer.setValidDate(AppContext.validity);
		}
	}
	
	/**
	 * C1 clears the cardholder check data. C2 and C3 load the reply's check value through
	 * pushInResetKey and fail with ":E67" when it cannot be parsed. C2 and 00 switch to 000809 and
	 * clear the check code; a 00 reply reaches this method only after a 170809 request. Then it
	 * starts this activity class for result 144, passing the container.
	 */
	private void startInputData(UnionPayBean resBean){
		if("C1".equals(responseCode)){
			dataContainer.reset51Data();
		}
		if("C2".equals(responseCode)){
			String field51Hex = resBean.getCardholderIDCheck();
			boolean parseResult = dataContainer.pushInResetKey(field51Hex);
			if(!parseResult){
				UIHelper.sendMsgToHandler(handler, TRANS_FAILED, ":E67");
				return;
			}
			dataContainer.processCode = "000809";
			dataContainer.setCheckCode("");
		}else if("C3".equals(responseCode)){
			String field51Hex = resBean.getCardholderIDCheck();
			boolean parseResult = dataContainer.pushInResetKey(field51Hex);
			if(!parseResult){
				UIHelper.sendMsgToHandler(handler, TRANS_FAILED, ":E67");
				return;
			}
		}else if("00".equals(responseCode)){
			dataContainer.processCode = "000809";
			dataContainer.setCheckCode("");
		}
		
		Intent intent = new Intent(this, MFTrading.class);
		intent.putExtra("dataContainer", dataContainer);
		startActivityForResult(intent, 144);
	}
	
	/**
	 * With 170809, a "00" reply pauses again for input instead of completing the trade.
	 */
	private void reReqVerifyCode(){
		dataContainer.processCode = "170809";
		continueTrade();
	}
	
	/**
	 * Runs the same network, link and timer steps as startBusiness but sends the verify message;
	 * an escaping exception reports ":E68".
	 */
	private void continueTrade(){
		if(!Tools.isNetAvail(this)){
			tradeFailedStatus(getString(R.string.network_not_connected));
			return;
		}
		if (!Tools.checkBtLink(DevizeType.MF)) {
			tradeFailedStatus(getString(R.string.device_out));
			return;
		}
		mc = new MyCountDown(60000, 1000);
		mc.start();
		sending = true;
		new Thread() {
			public void run() {
				try {
					sendVerifyData();
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, TRANS_FAILED, ":E68");
				}
			}
		}.start();
	}
	
	/**
	 * Builds an ID_RECOGNIZE message from dataContainer's saved identifiers and collected TLV
	 * data, with terminal ability "6" where the IC purchase sends "5". A 00 reply to 170809 pauses
	 * to collect the new code, and any other 00 reply completes the trade like a purchase. C2 and
	 * C3 pause again; C1 is not a pause code here and is reported as a failure with the mapped
	 * text.
	 */
	private void sendVerifyData() {
		ExtendPayBean extendPayBean = new ExtendPayBean();
		UnionPayBean unionPayBean = new UnionPayBean();
		extendPayBean.setTransType(TransType.ID_RECOGNIZE);
		unionPayBean.setPan(AppContext.debitCardNoField2);
		unionPayBean.setProcessCode(dataContainer.processCode);
		unionPayBean.setAmount(dataContainer.amount);
		unionPayBean.setSystemsTraceAuditNumber(dataContainer.systemsTraceAuditNumber);
		unionPayBean.setDateExpiration(AppContext.validity);
		unionPayBean.setPosConditionCode("00");
		unionPayBean.setRetrievalReferenceNumber(dataContainer.retrievalReferenceNumber);
		unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());  //终端号
		unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
		unionPayBean.setCardholderIDCheck(dataContainer.getTLV51Array());
		unionPayBean.setMsgTypeCode("22");
		unionPayBean.setBatchNo(dataContainer.batchNo);
		unionPayBean.setTerminalAbility("6");
		unionPayBean.setCardConditionCode("0");
		unionPayBean.setOperator("01 ");
		unionPayBean.setCustomField632(AppContext.getLocateData());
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
			AppContext.timeTrace = System.currentTimeMillis();
			ResponseTransBean responseTransBean = businessTransImpl
					.send(requestTransBean);
			AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;
			if ("00".equals(responseTransBean.responseCode)) {
				UnionPayBean resBean = PosMessageDecoder
						.decoding(responseTransBean.msg8583, this);
				responseCode = resBean.responseCode;
				ICSystemRelated = resBean.ICSystemRelated;
				if("00".equals(responseCode)){
					if("170809".equals(dataContainer.processCode)){
						UIHelper.sendMsgToHandler(handler, TRANS_PAUSE, resBean);
					}else{
						AppContext.TXisNeedrf = true;
						dateSettlement = resBean.getDateSettlement();
						dateSettlement = dateSettlement == null ? "1111" : dateSettlement;
						retrievalReferenceNumber = resBean.getRetrievalReferenceNumber();
						retrievalReferenceNumber = retrievalReferenceNumber == null ? "203671381757": retrievalReferenceNumber;
						UIHelper.sendMsgToHandler(handler, TRANS_SUCC);
					}
				}else if("C2".equals(responseCode)
						|| "C3".equals(responseCode)){ //需要补充验证信息的交易
					UIHelper.sendMsgToHandler(handler, TRANS_PAUSE, resBean);
				} else {	//表示操作终止
					String errorMsg = AppContext.msgCodeMap.getByCode(responseCode, CodeType.TRANS);
					UIHelper.sendMsgToHandler(handler, TRANS_FAILED, errorMsg);
				}
			} else if ("01".equals(responseTransBean.responseCode) || 
					"02".equals(responseTransBean.responseCode)
					) {
				LefuLogger.error("Trading-0");
				UIHelper.sendMsgToHandler(handler, TRANS_FAILED,
						getString(R.string.error_phone_mac));
			} else {
				LefuLogger.error("Trading-1");
				UIHelper.sendMsgToHandler(handler, TRANS_FAILED,
						getString(R.string.error_other_code));
			}
		} catch (TimeOutException e) {
			LefuLogger.error("Trading-2", e);
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch(MacCheckException e){
			LefuLogger.error("Trading-3", e);
			
			if(1 == e.errorType){
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			}else{
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}			
		}catch (Exception e) {
			LefuLogger.error("Trading-4", e);
			UIHelper.sendMsgToHandler(handler, TRANS_FAILED,
					getString(R.string.error_other_code));
		}
	
	}
	@Override
	protected void onDestroy() {
		// Cancelling the countdown keeps onFinish from updating the views of a destroyed screen;
		// the handler reference is dropped as well.
		if (mc != null) {
			mc.cancel();
		}
		handler = null;
		super.onDestroy();
	}
}
