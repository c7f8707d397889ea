/*
 * Runs a card purchase online from a payment screen. onCreate checks the network and the reader
 * link, starts a 60-second countdown, and sends an ISO 8583 purchase message on a worker thread,
 * built from card data held in AppContext. Worker threads and reader callbacks report outcomes
 * only by posting codes to the handler. On the main thread the handler clears the sending flag and
 * routes to the signature screen or a failure screen. For IC cards, the host's response code and
 * field 55 are passed back to the reader, and the card data it returns becomes a TLV string handed
 * to signing.
 */
package com.lansavex.bramelin.mobile.ui.landi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.landicorp.android.mpos.reader.PBOCOnlineDataProcessListener;
import com.landicorp.android.mpos.reader.PBOCStopListener;
import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult;
import com.landicorp.android.mpos.reader.model.PBOCOnlineData;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.client.bean.request.RequestTransBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.lansavex.bramelin.mobile.client.business.BusinessKcAccountImol;
import com.lansavex.bramelin.mobile.client.core.TimeOutException;
import com.lansavex.bramelin.mobile.iso8583.ExtendPayBean;
import com.lansavex.bramelin.mobile.iso8583.InteractWithPos;
import com.lansavex.bramelin.mobile.iso8583.PosMessageDecoder;
import com.lansavex.bramelin.mobile.iso8583.PosMessageEncoder;
import com.lansavex.bramelin.mobile.iso8583.UnionPayBean;
import com.lansavex.bramelin.mobile.iso8583.utils.ISO8583Utile;
import com.lansavex.bramelin.mobile.iso8583.utils.MacCheckException;
import com.lansavex.bramelin.mobile.iso8583.utils.TlvModel;
import com.lansavex.bramelin.mobile.iso8583.utils.TlvTools;
import com.lansavex.bramelin.mobile.iso8583.utils.TransType;
import com.lansavex.bramelin.mobile.ui.UIKcSuccessOrFail;
import com.lansavex.bramelin.mobile.ui.common.ConsumeScreen;
import com.lansavex.bramelin.mobile.ui.common.ConsumeScreenVip;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.lansavex.bramelin.mobile.widget.ContactDialog;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * The activity is its own click listener, and it is the MAC provider handed to the message encoder
 * as this.
 */
public class LDKcTrading extends Activity implements OnClickListener,InteractWithPos{
	/**
	 * Handler message codes. The positive codes lead toward signing, and the negative ones lead to
	 * the failure screen through tradeFailedStatus or tradeFailedProcess.
	 */
	private static final int START_SIGN = 300;
	private static final int MAC_ERROR_PHONE = -600;
	private static final int MAC_ERROR_MSG8583 = -700;
	private static final int TIME_OUT = -200;
	private static final int TRADE_FAILED = -100;
	private static final int TRADE_SUCCESS = 100;
	private static final int TRADE_AFTER_FAILED=-101;
	private TextView countDown;
	private TextView second;
	private String dateSettlement;
	private String retrievalReferenceNumber;
	private MyCountDown mc;
	/**
	 * Stays "99" until a decoded host reply sets it. The IC failure path sends this value to the
	 * reader as the authorization response code, so errors before decoding report "99".
	 */
	private String responseCode="99";
	private String ICSystemRelated;
	/**
	 * True while the request is in flight. The back key is refused while it is set, and every
	 * handled message or failure screen clears it.
	 */
	private boolean sending = true;
	/**
	 * mac holds the last MAC returned by generateMacWithPos. oldMac and macFailed are written by
	 * the reader callback thread and polled by the encoding thread, hence volatile.
	 */
	private String mac = null;
	private volatile String oldMac = null;
	private volatile boolean macFailed = false;
	/**
	 * Hex TLV string built by makeSignIC55 from the reader's final card data. When it is empty or
	 * null, beginSignProcess falls back to AppContext.field55.
	 */
	private String field55ForSign;
	/**
	 * Hex form of the card data bytes returned after online processing; makeSignIC55 parses it.
	 */
	private String TCvalue;
	//handle message
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			sending = false;
			switch(msg.what){
			case START_SIGN:
				beginSignProcess();
				break;
			//交易成功
			case TRADE_SUCCESS:
				tradeSuccessProcess();
				break;
			//交易失败
			case TRADE_FAILED:
				String errorMsg = msg.obj == null?"":(String)msg.obj;
				tradeFailedProcess(errorMsg);
				break;
			//和设备交互的状态下交易失败
			case TRADE_AFTER_FAILED:
				String failedReason = msg.obj == null?"":(String)msg.obj;
				tradeFailedStatus(failedReason);
				break;
			case TIME_OUT:
				// The timeout, phone MAC and message MAC cases skip tradeFailedProcess, so on
				// these paths the reader is not sent a response code.
				tradeFailedStatus(getString(R.string.error_operator_timeout,getString(R.string.error_net)));
				break;
			case MAC_ERROR_PHONE:
				tradeFailedStatus(getString(R.string.error_trade,getString(R.string.error_phone_mac)));
				break;
			case MAC_ERROR_MSG8583:
				tradeFailedStatus(getString(R.string.error_trade,getString(R.string.error_msg_8583_mac)));
				break;
			default:break;
			}
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_transaction_layout);
		setupView();
		// Runs after setupView because the countdown's onTick writes into the second view.
		startBusiness();
		
	}

	/**
	 * 启动业务逻辑
	 */
	private void startBusiness() {
		
			// If either precondition fails, the code goes straight to the failure screen without
			// starting the countdown or the thread.
			if(MeTools.isNetAvail(this)){
				if(MeTools.checkBtLink(MeDevizeType.M35)){
					// Counts 60000 ms in 1000 ms steps. If no handler message leaves the screen
					// first, onFinish shows the timeout failure.
					mc = new MyCountDown(60000, 1000);
					mc.start();
					sending = true;		
					new Thread(){
						@Override
						public void run() {
							try{
								sendTradeData();
							}catch(Exception e){
								// sendTradeData catches its own errors inside its try block, so
								// this only covers exceptions thrown before it, such as while
								// filling the beans from AppContext.
								UIHelper.sendMsgToHandler(handler, TRADE_FAILED,":E45");
							}
						
						}
					}.start();
				}else{
					tradeFailedStatus(getString(R.string.device_out));
				}
			}else{
				tradeFailedStatus(getString(R.string.network_not_connected));
			}
		
	}
	/**
	 * 消费交易
	 */
	private void sendTradeData() {
		ExtendPayBean extendPayBean = new ExtendPayBean();
		UnionPayBean unionPayBean = new UnionPayBean();
		extendPayBean.setTransType(TransType.PURCHASE);
		unionPayBean.setProcessCode("000000");
		unionPayBean.setAmount(AppContext.amount);
		//终端流水号
		unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
		// A PIN block equal to the all-F string selects entry mode 022 (magnetic) or 052 (IC) and
		// sets no PIN fields. Any other value selects 021 or 051 and sends the PIN with the
		// security control info. A card type other than these two gets no entry mode.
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
			// Only IC transactions carry the PAN, expiry, card sequence number and field 55;
			// magnetic ones send track 2 without them.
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
		unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
		unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
		unionPayBean.setCurrencyCode("156");
		//msgTypeCode
		unionPayBean.setMsgTypeCode("22");
		unionPayBean.setBatchNo(AppContext.batchNo);
		unionPayBean.setOperator("01 ");
		//field63 code
		String field63 = AppContext.getLocateData();
		unionPayBean.setCustomField632(field63);
		extendPayBean.setUnionPayBean(unionPayBean);
		try {
			// Passing this lets the encoder reach generateMacWithPos, which blocks the calling
			// worker thread while it polls the reader.
			byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);
			//request
			RequestTransBean requestTransBean = new RequestTransBean();
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			requestTransBean.setData(sendData);
			BusinessKcAccountImol businessTransImpl2 = new BusinessKcAccountImol();
			// timeTrace first holds the start time, and after the call it holds the elapsed
			// milliseconds of the round trip.
			AppContext.timeTrace = System.currentTimeMillis();
			ResponseTransBean responseTransBean = businessTransImpl2.send(requestTransBean);
			AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;
			// Two response codes are checked: the transport's code here, then the code inside the
			// decoded reply. Only both being "00" counts as success.
			if("00".equals(responseTransBean.responseCode)){
				UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
				responseCode = resBean.responseCode;
				ICSystemRelated = resBean.ICSystemRelated;
				if("00".equals(responseCode)){
					dateSettlement = resBean.getDateSettlement();
					// A missing settlement date or reference number is replaced by a fixed
					// default, so the uniqueSrc built in beginSignProcess never contains "null".
					dateSettlement = dateSettlement == null?"1111":dateSettlement;
					retrievalReferenceNumber = resBean.getRetrievalReferenceNumber();
					retrievalReferenceNumber = retrievalReferenceNumber==null ? "203671381757" : retrievalReferenceNumber;
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				}else{
					//解析相应码
					String errorMsg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
					MeA.i("debug-98 errorMsg:"+errorMsg);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED,errorMsg);
				}
			}else if("01".equals(responseTransBean.responseCode)||"02".equals(responseTransBean.responseCode)){
					MeA.e("Trading-0");
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED,getString(R.string.error_phone_mac));
			}else{
				MeA.e("Trading-1");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,getString(R.string.error_other_code));
			}
		} catch (TimeOutException e) {
			MeA.e("Trading-2",e);
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
			MeA.e("Trading-3",e);
			// errorType 1 maps to the phone MAC error, and every other type maps to the message
			// MAC error.
			if(1 == e.errorType){
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			}else{
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {
			MeA.e("Trading-4",e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED,getString(R.string.error_other_code));
		}
	}
	
	
	/**
	 * 交易成功之后界面逻辑的处理
	 */
	private void beginSignProcess() {
		//成功之后置标志为 true
		AppContext.updateOrders = true;
		// Reached through START_SIGN, or directly from tradeSuccessProcess for magnetic cards. The
		// countdown is cancelled before leaving so onFinish cannot show a timeout over the
		// signature screen.
		Intent i = new Intent(this,LDSign.class);
		if("IC_CARD".equals(AppContext.cardType)){
			// field55ForSign stays empty when makeSignIC55 failed or the reader returned no card
			// data; in that case the request's field 55 is passed instead.
			if(TextUtils.isEmpty(field55ForSign)){
				i.putExtra("field55ForSign", AppContext.field55);
			}else{
				i.putExtra("field55ForSign", field55ForSign);
			}
		}
		// uniqueSrc is the settlement date followed by the reference number. For example, with no
		// date from the host it becomes "1111" plus the reference.
		i.putExtra("uniqueSrc", (dateSettlement+retrievalReferenceNumber));
		i.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
		if (mc != null) {
			mc.cancel();
		}
		i.putExtra("activity_flag", "kc");
		startActivity(i);
		finish();
	}

	/*
	 * 交易成功
	 */
	private void tradeSuccessProcess() {
		//IC卡交易的话需要掉用以下接口，磁条卡则不需要此过程
		if("IC_CARD".equals(AppContext.cardType)){
			// IC cards need the host reply fed back to the reader on a worker thread, while
			// magnetic cards go to signing immediately.
			new Thread(){
				public void run() {
					
					try {
						PBOCOnlineData onlineData = new PBOCOnlineData();
						onlineData.setAuthRespCode(MeTools.getBytes(responseCode));
						// ICSystemRelated is the field 55 hex string from the decoded reply,
						// converted to bytes for the reader.
						onlineData.setOnlineData(MeTools.toByteArray(ICSystemRelated));
						MeA.i("responseCode:"+responseCode);
						onlineProcessSucc(onlineData);
					} catch (Exception e) {
						UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,getString(R.string.error_call_dev,":E48")+getString(R.string.error_conform_order));
					}
				};
			}.start();
		}else{
			beginSignProcess();
		}
	}
	
	/**
	 * 交易失败流程处理
	 * @param errorMsg
	 */
	private void tradeFailedProcess(String errorMsg) {
			//如果是ic卡交易的话
		if("IC_CARD".equals(AppContext.cardType)){
			// The reader call runs on its own thread while the code below switches to the failure
			// screen at once, without waiting for the reader. Its result callback is empty, and
			// only onError posts a message.
			new Thread(){
				@Override
				public void run() {
					
					try {
						PBOCOnlineData onlineData = new PBOCOnlineData();
						MeA.e("-=-=-=-=-=-=error:"+responseCode);
						onlineData.setAuthRespCode(MeTools.getBytes(responseCode));
						AppContext.landiMPOS.onlineDataProcess(onlineData, new PBOCOnlineDataProcessListener() {
							@Override
							public void onPBOCOnlineDataProcess(OnlineDataProcessResult result) {
								
							}
							
							@Override
							public void onError(int errCode, String message) {
								UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,getString(R.string.error_call_dev,":E50#")+(errCode)+getString(R.string.error_conform_order));
							}
						});
					} catch (Exception e) {
						MeA.e("onlineDataProcess error:", e);
						UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,getString(R.string.error_call_dev,":E51")+getString(R.string.error_conform_order));
					}
				}
			}.start();
		}
		sending = false;
		tradeFailedStatus(errorMsg);
		if (mc != null) {
			mc.cancel();
		}
	}
	
	/**
	 * onlineProcess执行成功后终止和设备的交互
	 * @param onlineData
	 */
	private void onlineProcessSucc(PBOCOnlineData onlineData) {
		// Every outcome ends in START_SIGN: a reader error, no card data, and both stop outcomes.
		// Signing therefore proceeds even if the reader's closing step fails.
		AppContext.landiMPOS.onlineDataProcess(onlineData, new PBOCOnlineDataProcessListener(){
			@Override
			public void onPBOCOnlineDataProcess(OnlineDataProcessResult result) {
				byte[] ICData = result.getICCardData();
				if(ICData==null){
					UIHelper.sendMsgToHandler(handler, START_SIGN);
				}else{
					// The card data is hex-encoded first because makeSignIC55 parses TLV from a
					// hex string.
					TCvalue = ISO8583Utile.bytesToHexString(ICData);
					MeA.i("onPBOCOnlineDataProcess");
					//根据TC值设置签名用的field55
					field55ForSign = makeSignIC55();
					// The reader session is stopped only on this path, and only after
					// field55ForSign is set, so the START_SIGN posted by either stop callback sees
					// the new value.
					AppContext.landiMPOS.PBOCStop(new PBOCStopListener() {
						@Override
						public void onError(int errCode, String message) {
							MeA.i("交易失败2："+errCode+message);
							UIHelper.sendMsgToHandler(handler, START_SIGN);
						}
						@Override
						public void onPBOCStopSuccess() {
							MeA.i("emv end..");
							UIHelper.sendMsgToHandler(handler, START_SIGN);
						}
					});
				}
			}
			@Override
			public void onError(int errCode, String message) {
					UIHelper.sendMsgToHandler(handler, START_SIGN);
			}
		});
	}
	
	/**
	 * 根据TC value生成55域
	 * @return
	 */
	private String makeSignIC55() {
		// Concatenates a fixed tag order (9F26, 95, 4F, 5F34, 9B, 9F36, 82, 9F37, 50), each
		// written as tag, one-byte hex length and value. A missing tag is written with length 00
		// and no value. Any exception returns an empty string, which sends beginSignProcess to its
		// fallback.
		String result = "";
		try{
			StringBuilder sb = new StringBuilder();
			Map<String, TlvModel> tlvmap = TlvTools.builderTlvMap(TCvalue);
			//appcrypt
			TlvModel tlv9F26 = tlvmap.get("9F26");
			if(tlv9F26 != null){
				// Most lengths are fixed byte counts whatever the value's actual size: 8 for 9F26,
				// 5 for 95, 2 for 5F34, 9B, 9F36 and 82, and 4 for 9F37. Only 4F and 50 compute
				// theirs.
				sb.append("9F2608");
				sb.append(tlv9F26.getValue());
			}else{
				sb.append("9F2600");
			}
			//TVR
			TlvModel tlv95 = tlvmap.get("95");
			if(tlv95 != null){
				sb.append("9505");
				sb.append(tlv95.getValue());
			}else{
				sb.append("9500");
			}	
			//AID
			TlvModel tlv4f = tlvmap.get("4F");
			if(tlv4f != null){
				String AID = tlv4f.getValue();
				int len = AID.length() / 2;
				// This length counts bytes of the hex value: an 8-character value gives 4 bytes,
				// written as "04".
				String lenStr = ISO8583Utile.StringFillLeftZero(Integer.toHexString(len).toUpperCase(),2);
				sb.append("4F");
				sb.append(lenStr);
				sb.append(AID);
			}else{
				sb.append("4F00");
			}
						
			//5F34
			TlvModel tlv5F34 = tlvmap.get("5F34");
			String panSn = tlv5F34 == null ? null : tlv5F34.getValue();
			if(panSn != null){
				sb.append("5F3402");
				// The sequence number is left-padded to 4 hex characters to match the fixed length
				// 02; for example, "01" becomes "0001".
				sb.append(ISO8583Utile.StringFillLeftZero(panSn, 4));
			}else{
				sb.append("5F3400");
			}
			//TSI
			TlvModel tlv9B = tlvmap.get("9B");
			String tsi = tlv9B == null ? null : tlv9B.getValue();
			if(tsi != null){
				sb.append("9B02");
				sb.append(tsi);
			}else{
				sb.append("9B00");
			}
			//9F36
			TlvModel tlv9F36 = tlvmap.get("9F36");
			if(tlv9F36 != null){
				sb.append("9F3602");
				sb.append(tlv9F36.getValue());
			}else{
				sb.append("9F3600");
			}
			//82
			TlvModel tlv82 = tlvmap.get("82");
			if(tlv82 != null){
				sb.append("8202");
				sb.append(tlv82.getValue());
			}else{
				sb.append("8200");
			}
			//9F37
			TlvModel tlv9F37 = tlvmap.get("9F37");
			if(tlv9F37 != null){
				sb.append("9F3704");
				sb.append(tlv9F37.getValue());
			}else{
				sb.append("9F3700");
			}
			//50 app name
			TlvModel tlvAppName = tlvmap.get("50");
			if(tlvAppName != null){
				String appName = tlvAppName.getValue();
				// The length rounds up to whole bytes: a 15-character value gives 8, written "08",
				// and so does a 16-character one.
				int len2 = appName.length();
				if(len2 % 2 == 0){
					len2 = len2/2;
				}else{
					len2 = (len2/2)+1;
				}
				String len2Str = ISO8583Utile.StringFillLeftZero(Integer.toHexString(len2).toUpperCase(),2);
				sb.append("50");
				sb.append(len2Str);
				sb.append(appName);
			}else{
				sb.append("5000");
			}
			result = sb.toString();	
		}catch(Exception e){
			result = "";
			MeA.e("TC value error data");
		}
		MeA.i("field55 for sign length:"+result.length());
		return result;
	}
	
	/**
	 * 判断是否需要发送基站信息
	 * @return
	 */
	private boolean needSendBaseStationInfo(){
		// The stored send time is a date and a time separated by a space. No stored time, or one
		// from a different day, means send now and record the current time.
		boolean needSend = false;
		String sendTime = AppContext.getLastLocateTime();
		MeA.i("field63 sendTime:"+sendTime);
		if("".equals(sendTime)){
			AppContext.setLastLocateTime(this);
			needSend = true;
			MeA.i("no send time saved! sending..");
			return needSend;
		}else{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.US);
			String nowDate = sdf.format(new Date());
			String sendDate = sendTime.split(" ")[0];
			if(!nowDate.equals(sendDate)){
				needSend = true;
				AppContext.setLastLocateTime(this);
				MeA.i("no current day! sending..");
				return needSend;
			}else{
				// Same-day times are compared as clock times. A send after 18:00 is not repeated.
				// One between 12:00 and 18:00 repeats only once now is past 18:00, and one between
				// 06:00 and 12:00 repeats once now is past 12:00. For example, sent at 13:30 and
				// now 19:00 gives true. A send at or before 06:00 falls through and returns false.
				SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss",Locale.US);
				Date sendTimed = null;
				Date nowTimed = null;
				Date timeCompare18 = null;
				Date timeCompare12 = null;
				Date timeCompare06 = null;
				try {
					sendTimed = sdf1.parse(sendTime.split(" ")[1]);
					nowTimed = sdf1.parse(sdf1.format(new Date()));
					timeCompare18 = sdf1.parse("18:00:00");
					timeCompare12 = sdf1.parse("12:00:00");
					timeCompare06 = sdf1.parse("06:00:00");
					
				} catch (ParseException e) {
					MeA.e("Trading-6",e);
				}
				// Date.compareTo returns -1 only when the argument is later, so each test means
				// the send time is strictly after that hour.
				if(timeCompare18.compareTo(sendTimed) == -1 ){
					needSend = false;
					MeA.i("send time > 18:00!");
					return needSend;
				}else if(timeCompare12.compareTo(sendTimed) == -1 ){
					if(timeCompare18.compareTo(nowTimed) == -1){
						needSend = true;
						AppContext.setLastLocateTime(this);
						MeA.i("send time 12:00 - 18:00 and now time > 18:00 sending..");
					}else{
						needSend = false;
						MeA.i("send time 12:00 - 18:00 and now time < 18:00");
					}
					return needSend;
				}else if(timeCompare06.compareTo(sendTimed) == -1 ){
					if(timeCompare12.compareTo(nowTimed) == -1){
						needSend = true;
						AppContext.setLastLocateTime(this);
						MeA.i("send time 06:00 - 12:00 and now time > 12:00  sending..");
					}else{
						needSend = false;
						MeA.i("send time 06:00 - 12:00 and now time < 12:00");
					}
					return needSend;
				}
			}
		}
		return needSend;
	}


	@Override
	public String generateMacWithPos(String macSource) {
		// Reset before the call so that a failure from an earlier MAC request does not end this
		// wait at once.
		macFailed = false;
		// Sixteen zero hex characters (8 zero bytes) are appended to the source before conversion.
		// The reader answers asynchronously through this listener.
		AppContext.landiMPOS.calculateMac(MeTools.hexString2ByteArray(macSource + "0000000000000000"), new BasicReaderListeners.CalcMacListener() {

			@Override
			public void onError(int errCode, String message) {
				MeA.i("计算mac失败:" + errCode + "," + message);
				macFailed = true;
			}

			@Override
			public void onCalcMacSucc(byte[] data) {
				try {
					// The reply bytes are decoded as ASCII text, so the MAC string returned is the
					// reader's characters as sent.
					oldMac = new String(data, "US-ASCII");
				} catch (UnsupportedEncodingException e) {

				}
				MeA.i("get mac:" + oldMac);
			}

		});
		// poll until the reader callback delivers a new MAC, at most about 20 seconds
		int tryTime = 0;
		while (tryTime <= 100) {
			try {
				Thread.sleep(200);
				MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);
				if (macFailed) {
					throw new IllegalStateException("calculate mac failed");
				}
				// A result equal to the previous MAC counts as not yet delivered. When no new
				// value arrives within the 101 polls, an exception is thrown.
				if (oldMac != null && !oldMac.equals(mac)) {
					mac = oldMac;
					break;
				}
				tryTime++;
			} catch (InterruptedException e) {
			}
		}
		if (tryTime > 100) {
			throw new IllegalStateException("mac not returned by reader");
		}
		MeA.i("generate mac: " + mac);
		return mac;
	}


	/**
	 * 交易失败后的页面处理
	 * @param reason
	 */
	private void tradeFailedStatus(String reason) {
		// Every failure route ends here. It marks orders for refresh, cancels the countdown so
		// onFinish cannot fire again, and replaces this screen with the result screen in the
		// failure state.
		AppContext.updateOrders = true;
		sending = false;
		if (mc != null) {
			mc.cancel();
		}
		Intent intent = new Intent(this,UIKcSuccessOrFail.class);
		intent.putExtra("state", "fail");
		intent.putExtra("errMsg", reason);
		startActivity(intent);
		finish();
	}

	/**
	 * Only the countdown label is looked up here.
	 */
	private void setupView() {
		//设置可在此输入的倒数时间

		second = (TextView) findViewById(R.id.second);
	}


	@Override
	public void onClick(View v) {
		// Continuing opens the VIP consume screen when the VIP flag is S or Y, otherwise the
		// normal one, and closes this screen.
		switch (v.getId()) {
		  case R.id.swipe_continue:
		      if(TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())){
		    	  Intent intent = new Intent(this,ConsumeScreenVip.class);
					intent.putExtra("content", AppContext.getVipContent());
					startActivity(intent);
		      }else{
			      Intent intent = new Intent(this,ConsumeScreen.class);
		          startActivity(intent);
		      }
		      finish();
		      break;
		  case R.id.contact:
			  //设置联系方式
				ContactDialog contactDialog = new ContactDialog(this,R.style.check_device_dialog);
				contactDialog.show();
			  break;
		default:
			break;
		}
		
	}
	
	
	/**
	  * 软件盘上的返回事件监听
	  */
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
		 // Volume keys are consumed so they do nothing on this screen.
		 if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
	    	  return true;
	      }
		 boolean isProcess = true;
	      switch (keyCode) {        
	      case KeyEvent.KEYCODE_BACK:  
	    	  // Back is refused with a toast while the request is in flight. Afterwards it returns
	    	  // to the consume screen chosen by the VIP flag, as onClick does.
	    	  if(sending){//如果是正在交易中不能退出
	    		  MeTools.showToast(this, getString(R.string.trading));
	    	  }else{
	    		  if(TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())){
	    			  Intent intent = new Intent(this,ConsumeScreenVip.class);
						intent.putExtra("content", AppContext.getVipContent());
						startActivity(intent);
			      }else{
				      Intent intent = new Intent(this,ConsumeScreen.class);
			          startActivity(intent);
			      }
	    		  finish();
	          }
	          break;
	      default:
	          isProcess = super.onKeyDown(keyCode, event);  
	          break;  
	      }
	     return isProcess;  
	 }

	@Override
	protected void onDestroy() {
		// Cancelling stops further ticks once the views are gone. The handler field is then set to
		// null, so later posts from worker threads receive null.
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
			// Integer division truncates, so 59500 ms remaining shows 59.
			long liv = millisUntilFinished / 1000;
			second.setText(liv + "");
		}

		@Override
		public void onFinish() {
			second.setText("0");
			if (mc != null) {
				mc.cancel();
			}
			// Shows the same message as the TIME_OUT case when 60 seconds pass without any handler
			// message leaving the screen.
			tradeFailedStatus(getString(R.string.error_operator_timeout,getString(R.string.error_net)));
		}
	}

}
