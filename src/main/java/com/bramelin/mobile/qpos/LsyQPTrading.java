/*
 * Runs one card purchase against the payment backend and drives the screen through its outcome. On
 * open it checks the network and the Bluetooth card reader, starts a 60-second countdown, and on a
 * worker thread encodes an ISO 8583 purchase from card data held in AppContext, sends it and
 * decodes the reply. Each worker result is posted as a message code to the main-thread handler.
 * The handler routes it to signing, to the failure layout, or to a cardholder-verification detour
 * through TransCardHolderVerify and a follow-up request. IC-card outcomes are also reported back
 * to the reader through AppContext.qpos, whose callbacks arrive in MyQPOSServiceListener. Outgoing
 * MACs are computed by the reader and handed over through the volatile mac/oldMac pair, while the
 * sending flag and the countdown are shared state that the result paths clear or cancel.
 */
package com.bramelin.mobile.qpos;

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

import com.dspread.xpos.QPOSService;
import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.request.RequestTransBean;
import com.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.bramelin.mobile.client.business.BusinessTransImpl;
import com.bramelin.mobile.client.business.LsyBusinessIshuaAPITransImpl;
import com.bramelin.mobile.client.core1.TimeOutException;
import com.bramelin.mobile.client.frame.BusinessInterface;
import com.bramelin.mobile.iso8583.ExtendPayBean;
import com.bramelin.mobile.iso8583.InteractWithPos;
import com.bramelin.mobile.iso8583.PosMessageDecoder;
import com.bramelin.mobile.iso8583.PosMessageEncoder;
import com.bramelin.mobile.iso8583.UnionPayBean;
import com.bramelin.mobile.iso8583.utils.ISO8583Utile;
import com.bramelin.mobile.iso8583.utils.MacCheckException;
import com.bramelin.mobile.iso8583.utils.TlvModel;
import com.bramelin.mobile.iso8583.utils.TlvTools;
import com.bramelin.mobile.iso8583.utils.TransType;
import com.bramelin.mobile.ui.UILeShouYin;
import com.bramelin.mobile.ui.common.TransCardHolderVerify;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.bramelin.mobile.utils.vo.DataContainer;
import com.bramelin.mobile.utils.vo.DevizeType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Passed as the InteractWithPos argument to PosMessageEncoder.encoding and
 * PosMessageDecoder.decoding; generateMacWithPos is the overridden method of that interface here.
 */
public class LsyQPTrading extends Activity implements View.OnClickListener, InteractWithPos {

	/**
	 * Message codes posted to handler from worker threads, reader callbacks and onActivityResult;
	 * each maps to one case in handleMessage, so the values must stay distinct.
	 */
	private static final int START_SIGN = 300;

	private static final int TRADE_SUCCESS = 100;

	private static final int TRADE_CONTINUE = 60;

	private static final int TRADE_PAUSE = 50;

	private static final int TRADE_FAILED = -100;

	private static final int TRADE_AFTER_FAILED = -101;

	private static final int TIME_OUT = -200;

	private static final int MAC_ERROR_PHONE = -600;
	
	private static final int MAC_ERROR_MSG8583 = -700;

	private RelativeLayout contentRL;

	private TextView tradeTitle;

	private ImageView transactionResult;

	private TextView countDownLabel;

	private TextView second, secondLabel;

	private Button swipeContinue;

	private TextView failLabel, failReason;

	private DataContainer dataContainer;

	/**
	 * ISO response code of the latest decoded reply, "99" until a decode overwrites it;
	 * startInputData branches on it, and it is always assigned before TRADE_PAUSE is posted.
	 */
	private String responseCode = "99";

	//当交易正在发送数据时，不允许按返回键和音量键
	private boolean sending = true;
	
	/**
	 * Settlement date from an approved reply; beginSignProcess prefixes it to the retrieval
	 * reference number to form the uniqueSrc extra.
	 */
	private String dateSettlement;

	/**
	 * Retrieval reference number from an approved reply, forwarded to the sign screen and, on the
	 * purchase path, also copied to AppContext.externalId.
	 */
	private String retrievalReferenceNumber;
	
	/**
	 * Error key that tradeFailedStatus shows when it is handed an empty reason: either the raw
	 * response code or the text decoded from errMsg.
	 */
	private String transErrCode;
	
	/**
	 * The 60-second countdown, recreated each time a request is sent and cancelled by
	 * beginSignProcess, tradeFailedStatus, tradePause and onDestroy.
	 */
	private MyCountDown mc;
	
	/**
	 * Last MAC accepted by generateMacWithPos; compared with oldMac on each poll to tell a new
	 * device result from the previous one.
	 */
	private volatile String mac = null;
	
	/**
	 * Written by onRequestCalculateMac on the reader's callback thread and polled by
	 * generateMacWithPos on the worker thread, which is why both fields are volatile.
	 */
	private volatile String oldMac = null;
	
	/**
	 * Field 55 rebuilt by makeSignIC55 when the reader reports end-of-transaction data; when it is
	 * empty, beginSignProcess falls back to AppContext.field55.
	 */
	private String field55ForSign;
	
	/**
	 * TLV hex that makeSignIC55 parses; it is set from AppContext.field55 just before each call.
	 */
	private String TCvalue;
	
	/**
	 * Field 55 data from the issuer's reply, appended after a fixed prefix when the online result
	 * is sent to the reader; null becomes an empty suffix.
	 */
	private String ICSystemRelated;
	
	/**
	 * One listener instance, registered again with the shared reader service on every onResume.
	 */
	private QPOSService.QPOSServiceListener initlistener = new MyQPOSServiceListener();
	
	public LsyQPTrading() {
		dataContainer = new DataContainer();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transaction_layout);
		A.i("LsyQPTrading----------onCreate------------");
		// Views must be bound before startBusiness, because it can call tradeFailedStatus straight
		// away when the network or the reader is missing.
		setupView();
		startBusiness();
		// This container is the one that remeberData and onActivityResult later fill and that
		// sendVerifyData reads.
		dataContainer = new DataContainer();
	}

	@Override
	protected void onResume() {
		super.onResume();
		A.i("LsyQPTrading----------onResume------------");
		// Registering on every resume means reader callbacks reach this listener again after
		// returning from TransCardHolderVerify.
		AppContext.qpos.initListener(initlistener);
	}
	
	private void startBusiness() {
		A.i("LsyQPTrading----------startBusiness------------");
		A.e("checkBtLink---------startBusiness" + Tools.checkBtLink(DevizeType.Qpos));
		// Both checks must pass: the request travels over the network and the MAC is computed by
		// the reader; either failure shows the failure layout at once, with no countdown or
		// worker.
		if (Tools.isNetAvail(this)) {
			if(Tools.checkBtLink(DevizeType.Qpos)){
				// 60,000 ms in total with 1,000 ms ticks; onTick shows the whole seconds left and
				// onFinish shows a timeout failure.
				mc = new MyCountDown(60000, 1000);
				mc.start();
				
				// Blocks the back key until handleMessage clears the flag on the first result
				// message.
				sending = true;
				
				// A worker thread is needed because sendTradeData blocks on the network send and
				// on generateMacWithPos's sleeps; results come back only as handler messages.
				new Thread() {
					@Override
					public void run() {
						try {
							sendTradeData();
						} catch (Exception e) {
							// Catches anything sendTradeData lets escape; its own catch blocks
							// normally report errors before this point.
							UIHelper.sendMsgToHandler(handler,TRADE_FAILED, ":E45");
						}
					}
				}.start();
				
			}else {
				tradeFailedStatus(getString(R.string.device_out));
			}

		} else {
			tradeFailedStatus(getString(R.string.network_not_connected));
		}
	}

	/**
	 * Builds and sends the purchase, then turns the two-level reply into one handler message. The
	 * outer responseCode reports the envelope checks; only when it is "00" is the inner ISO
	 * message decoded and its own code examined. Runs on the worker thread and never touches
	 * views.
	 */
	private void sendTradeData() {
		//初始化request对象
		ExtendPayBean extendPayBean = new ExtendPayBean();
		UnionPayBean unionPayBean = new UnionPayBean();
		
		extendPayBean.setTransType(TransType.PURCHASE);

        unionPayBean.setProcessCode("000000");
        unionPayBean.setAmount(AppContext.amount);
        unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);

		//磁条卡
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
			// An all-F or empty PIN block counts as no PIN and selects the no-PIN entry mode;
			// otherwise the PIN block and security control info are attached.
			if("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock) || TextUtils.isEmpty(AppContext.pinBlock)){
				// 无密码
				unionPayBean.setPosEntryModeCode("022");
			}else{
				// 有密码
				unionPayBean.setPosEntryModeCode("021");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
		}else if("IC_CARD".equals(AppContext.cardType)){
			// As for stripe cards, an empty or all-F block counts as no PIN.
			if("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock) || TextUtils.isEmpty(AppContext.pinBlock)){
				// IC卡 无密码
				unionPayBean.setPosEntryModeCode("052");
			}else{
				// IC卡 有密码
				unionPayBean.setPosEntryModeCode("051");
				unionPayBean.setPosPinCaptureCode("12");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
			
			// Only IC requests carry PAN, expiry, card sequence number and chip data explicitly;
			// magnetic-stripe requests identify the card only through track 2, which is set below
			// for both types.
			unionPayBean.setPan(AppContext.debitCardNoField2);
			unionPayBean.setDateExpiration(AppContext.validity);
			unionPayBean.setCardSequenceNumber(AppContext.panSerial);
			unionPayBean.setICSystemRelated(AppContext.field55);
			unionPayBean.setNetMngInfoCode("000");
			unionPayBean.setTerminalAbility("5");
			unionPayBean.setCardConditionCode("0");
		}

		// Fields for every card type; a card type other than the two checked above gets only
		// these, with no entry mode set.
		unionPayBean.setPosConditionCode("00");
		unionPayBean.setTrack2(AppContext.track2Data);
		// The purchase uses the Lsy terminal and store codes, whereas sendVerifyData uses
		// AppContext.getTerminalCode and getStoreCode.
		unionPayBean.setCardAcceptorTerminalId(AppContext.getLsyTerminalCode());
		A.e("AppContext.getLsyStoreCode()-------->"+AppContext.getLsyTerminalCode());

		unionPayBean.setCardAcceptorId(AppContext.getLsyStoreCode());
		unionPayBean.setCurrencyCode("156");
		unionPayBean.setMsgTypeCode("22");
		unionPayBean.setBatchNo(AppContext.batchNo);
		
		unionPayBean.setOperator("01 ");

        unionPayBean.setCustomField632(AppContext.getLocateData());
		
		extendPayBean.setUnionPayBean(unionPayBean);
		
		try {
			// The encoder receives this activity as its InteractWithPos, so generateMacWithPos can
			// run during encoding and hold this thread for up to about 20 s.
			byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);

            //组装发送POS支付信息最外层的封包对象
			RequestTransBean requestTransBean = new RequestTransBean();
			// Envelope credentials come from AppContext session state; printLog masks the keys
			// when logging.
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			

            //提交POS支付信息请求接口
			BusinessInterface<ResponseTransBean, RequestTransBean> ishuaBiz = new LsyBusinessIshuaAPITransImpl();

			A.e("AppContext.extOrderNo------------->" + AppContext.extOrderNo);
			// Unlike the verification request, the purchase envelope also carries the external
			// order number and a fixed tag string.
			requestTransBean.setData(sendData, AppContext.extOrderNo,"B02|LSY");

			// timeTrace first holds the start time, then the elapsed milliseconds once send
			// returns; for example, a start of 1,000,000 and an end of 1,002,350 leave 2,350.
			AppContext.timeTrace = System.currentTimeMillis();
			printLog(requestTransBean);
			ResponseTransBean responseTransBean = ishuaBiz.send(requestTransBean);
			AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;
			A.i("=-=-responseTransBean.responseCode=-==" + responseTransBean.responseCode);
			// Outer "00" means the envelope was accepted, so msg8583 is decoded and the inner code
			// decides the outcome.
			if ("00".equals(responseTransBean.responseCode)) {
				// 拿到POS报文
				UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
				responseCode = resBean.responseCode;
				ICSystemRelated = resBean.ICSystemRelated;
				// Inner "00" is an approval: the stored amounts are cleared and the data needed
				// for signing is captured before TRADE_SUCCESS is posted.
				if ("00".equals(responseCode)) {
					AppContext.TXisNeedrf = true;
					A.i("=-=-resBean.responseCode=-==" + resBean.responseCode);
					AppContext.amount = "";
					AppContext.amountForShow = "";

					//签名交易必需的参数
					dateSettlement = resBean.getDateSettlement();
					// A missing settlement date or retrieval reference number is replaced by a
					// fixed value, so uniqueSrc and the sign screen always get non-null text.
					dateSettlement = (dateSettlement == null) ? "1111" : dateSettlement;
					
					retrievalReferenceNumber = resBean.getRetrievalReferenceNumber();
					retrievalReferenceNumber = (retrievalReferenceNumber == null)?"203671381757":retrievalReferenceNumber;
					AppContext.externalId = retrievalReferenceNumber;
					
					//交易成功，进入签名流程
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
					
				} else if("C1".equals(responseCode) || "C2".equals(responseCode)){
					//需要补充输入持卡人验证信息
					UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, resBean);
				} else {
					// Any other inner code is a decline. Without errMsg, the response code is
					// looked up in msgCodeMap; with errMsg, its hex is converted to text and
					// looked up in transErrMsgMap first, falling back to msgCodeMap when that
					// gives nothing.
					if (TextUtils.isEmpty(resBean.errMsg)) {
						transErrCode = responseCode;
						A.i("resBean.errMsg---NULL--" + responseCode);
						String errorMsg = AppContext.msgCodeMap.getByCode(responseCode, CodeType.TRANS);
						A.i("errorMsg--" + errorMsg);
						UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
					} else {
						// transErrCode keeps the decoded text so tradeFailedStatus can show it if
						// both lookups return an empty message.
						transErrCode = Tools.convertHexToString(resBean.errMsg);
						String errorMsg = AppContext.transErrMsgMap.get(transErrCode);
						errorMsg = TextUtils.isEmpty(errorMsg) ? AppContext.msgCodeMap.getByCode(responseCode, CodeType.TRANS) : errorMsg;
						A.e("transErrCode---" + transErrCode);
						UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
					}
				}
			}else if("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)) {
				//如果手机串码或MAC校验错误
				A.e("Trading-0");
				// Outer "01" and "02" share one message; any other outer code falls through to the
				// generic error below.
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,getString(R.string.error_phone_mac));
			}else {
				A.e("Trading-1");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,getString(R.string.error_other_code));
			}
			
		} catch (TimeOutException e) {
			A.e("Trading-2", e);
			// Timeouts and MAC failures get their own handler codes, so handleMessage chooses the
			// wording rather than this thread.
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
			A.e("Trading-3", e);
			// errorType 1 selects the phone-side MAC message; any other errorType is reported as a
			// MAC error in the 8583 reply.
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		}catch (Exception e) {
			A.e("Trading-4", e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
		}
	}

	

	/**
	 * Moves to LsyQPSign after an approval and closes this screen. It sets AppContext.updateOrders
	 * and, for IC cards, passes field55ForSign or AppContext.field55. uniqueSrc is plain
	 * concatenation, e.g. "0315" + "000012345678" gives "0315000012345678". The countdown is
	 * cancelled before leaving so onFinish cannot draw a failure.
	 */
	private void beginSignProcess() {
		AppContext.updateOrders = true;
		Intent i = new Intent(LsyQPTrading.this,LsyQPSign.class);
		
		if("IC_CARD".equals(AppContext.cardType)){
			if(TextUtils.isEmpty(field55ForSign)){
				i.putExtra("field55ForSign", AppContext.field55);
			}else{
				i.putExtra("field55ForSign", field55ForSign);
			}
		}
		
		i.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
		i.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
		if (mc != null) {
			mc.cancel();
		}
		
		startActivity(i);
		finish();
	}
	
	/**
	 * After approval, IC cards first report the online result to the reader and wait: START_SIGN
	 * comes only from onRequestBatchData or onReturnReversalData. Magnetic-stripe cards go
	 * straight to signing.
	 */
	private void tradeSuccessProcess(){
		if("IC_CARD".equals(AppContext.cardType)){
			new Thread(){
	    		public void run() {
	        		try {
	        			//调用POS SDK方法
	        			AppContext.qpos.sendOnlineProcessResult("8A023030" + (ICSystemRelated == null ? "" : ICSystemRelated));
	    			} catch (Exception e) {
	    				// A failing reader call posts TRADE_AFTER_FAILED, which only redraws the
	    				// failure screen with a device error and an order prompt.
	    				UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":E48")
	    						+ getString(R.string.error_conform_order));
	    			}
	    		};
	    	}.start();
		}else{
			beginSignProcess();
		}
	}

	/**
	 * Shows a failed trade. For IC cards the reader is reset on a background thread; a reset
	 * failure posts TRADE_AFTER_FAILED, which goes to tradeFailedStatus without another reset, so
	 * failures do not loop.
	 */
	private void tradeFailedProcess(String errorMsg){
		if("IC_CARD".equals(AppContext.cardType)){
			new Thread(){
	    		public void run() {
	        		try {
	        			//调用POS SDK方法
	        			AppContext.qpos.resetPosStatus();
	    			} catch (Exception e) {
	    				UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":E51")
	    						+ getString(R.string.error_conform_order));
	    			}
	    		};
	    	}.start();
		}
		sending = false;
		tradeFailedStatus(errorMsg);
		if (mc != null) {
			mc.cancel();
		}
	}
	
	/**
	 * Rebuilds a compact field 55 for the sign screen from TCvalue. Six tags are written in a
	 * fixed order (9F26, 95, 5F34, 9F36, 82, 9F37), each as the tag, a constant length byte and
	 * the stored value. A tag absent from the map is written with length 00 and no value. Returns
	 * "" if parsing or building throws.
	 */
	private String makeSignIC55() {
		String result = "";
		try {
			StringBuilder sb = new StringBuilder();


            //解析TC值，组装签名用的55域
			Map<String, TlvModel> tlvmap = TlvTools.builderTlvMap(TCvalue);
			TlvModel tlv9F26 = tlvmap.get("9F26");
			if(tlv9F26 != null){
				// The length byte is a constant, not derived from the value, so the output matches
				// its headers only when the stored value has that many bytes (8 here).
				sb.append("9F2608");
				sb.append(tlv9F26.getValue());
			}else{
				sb.append("9F2600");
			}

			TlvModel tlv95 = tlvmap.get("95");
			if(tlv95 != null){
				sb.append("9505");
				sb.append(tlv95.getValue());
			}else{
				sb.append("9500");
			}
			
			TlvModel tlv5F34 = tlvmap.get("5F34");
			// The card sequence number goes through ISO8583Utile.StringFillLeftZero with width 4
			// before it is appended under the constant length 02.
			String panSn = tlv5F34 == null ? null : tlv5F34.getValue();

			if(panSn != null){
				sb.append("5F3402");
				sb.append((ISO8583Utile.StringFillLeftZero(panSn,4)));
			}else{
				sb.append("5F3400");
			}
			
			TlvModel tlv9F36 = tlvmap.get("9F36");
			if(tlv9F36 != null){
				sb.append("9F3602");
				sb.append(tlv9F36.getValue());
			}else{
				sb.append("9F3600");
			}
			
			TlvModel tlv82 = tlvmap.get("82");
			if(tlv82 != null){
				sb.append("8202");
				sb.append(tlv82.getValue());
			}else{
				sb.append("8200");
			}
			
			TlvModel tlv9F37 = tlvmap.get("9F37");
			if(tlv9F37 != null){
				sb.append("9F3704");
				sb.append(tlv9F37.getValue());
			}else{
				sb.append("9F3700");
			}
			
			result = sb.toString();
						
		} catch (Exception e) {
		}
		
		return result;
	}
	
	/**
	 * Decides from AppContext.getLastLocateTime whether location data is due. It returns true and
	 * stamps a new time when there is no record, the record is from another day, or the clock has
	 * passed the next boundary (12:00 or 18:00) since the last send; otherwise it returns false.
	 * The stored value must be a date, a space, then HH:mm:ss.
	 */
	private boolean needSendBaseStationInfo() {
		boolean flag = true;
		String sendTime = AppContext.getLastLocateTime();
		if ("".equals(sendTime)) {
			AppContext.setLastLocateTime(LsyQPTrading.this);
		}else {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			String nowDate = sdf.format(new Date());
			// Only the text before the first space is compared as yyyy-MM-dd; a different day
			// always restarts the windows.
			String sendDate = (sendTime.split(" "))[0];
			
			if (!nowDate.equals(sendDate)) {
				AppContext.setLastLocateTime(LsyQPTrading.this);
			}else{
				
				sdf = new SimpleDateFormat("HH:mm:ss", Locale.US);
				
				Date sendTimed = null;
				Date nowTimed = null;
				Date timeCompare18 = null;
				Date timeCompare12 = null;
				Date timeCompare06 = null;
				try {
					sendTimed = sdf.parse((sendTime.split(" "))[1]);
					// Formatting and then parsing the current time keeps only the time of day, on
					// the same base date as the fixed boundaries, so compareTo compares clock
					// times alone.
					nowTimed = sdf.parse(sdf.format(new Date()));
					timeCompare18  = sdf.parse("18:00:00");
					timeCompare12 = sdf.parse("12:00:00");
					timeCompare06 = sdf.parse("06:00:00");
				} catch (ParseException e) {
				}
				
				
				// compareTo gives -1 when the boundary is earlier, i.e. the last send was strictly
				// after it; a send at exactly 18:00:00 falls into the 12:00–18:00 branch. For
				// example, a last send at 13:00:00 with now at 19:00:00 stamps and returns true;
				// with now at 15:00:00 it returns false.
				if (timeCompare18.compareTo(sendTimed) == -1) {//上次发送时间在18:00以后
					flag = false;
				}else if(timeCompare12.compareTo(sendTimed) == -1) {//上次发送时间在12:00至18:00之间
					if (timeCompare18.compareTo(nowTimed) == -1) {//当前时间在18:00以后
						AppContext.setLastLocateTime(LsyQPTrading.this);
					}else {
						flag = false;
					}
				}else if(timeCompare06.compareTo(sendTimed) == -1) {//上次发送时间在06:00至12:00之间
					if (timeCompare12.compareTo(nowTimed) == -1) {//当前时间在12:00以后
						AppContext.setLastLocateTime(LsyQPTrading.this);
					}else {
						flag = false;
					}
				}else {//上次时间在6:00以前
					// A last send before 06:00 on the same day gives false whatever the current
					// time.
					flag = false;
				}
				
			}
		}
		return flag;		
	}
	

	/**
	 * 由POS设备计算MAC，轮询等待设备回调返回的结果
	 */
	@Override
	public String generateMacWithPos(String macXORSource) {
		// The hex source is turned into bytes and passed through QPOSUtil.ecb before the reader is
		// asked for the MAC.
		byte[] bs = Tools.hexString2ByteArray(macXORSource);
		byte[] ecb = QPOSUtil.ecb(bs);
		// The reader answers asynchronously through onRequestCalculateMac, which writes oldMac;
		// the loop below waits for that write.
		AppContext.qpos.calcMacSingleAll(QPOSUtil.byteArray2Hex(ecb),5);
		// Polls every 200 ms for up to 101 rounds, about 20.2 s in all. A result is accepted only
		// when the device callback has stored a value in oldMac that differs from the last
		// accepted mac. If none arrives in time, it throws. The sleeps block the caller, so this must run on the worker thread that
		// encodes the message and never on the UI thread.
		int i = 0;
		while (i <= 100) {
			try {
				Thread.sleep(200);
				if (oldMac != null && !oldMac.equals(mac)) {
					mac = oldMac;
					break;
				}
				i++;
			} catch (InterruptedException e) {
			}
		}
		if (i > 100) {
			throw new IllegalStateException("no MAC from device");
		}
		return mac;
	}

	/**
	 * Receives reader events from the shared AppContext.qpos. Only a few callbacks act: they
	 * answer the reader's requests for time, PIN, amount, EMV app, server state and final
	 * confirmation; capture the MAC for generateMacWithPos; and post START_SIGN when
	 * end-of-transaction data arrives. Every other callback is empty.
	 */
	class MyQPOSServiceListener implements QPOSService.QPOSServiceListener {

		@Override
		public void onRequestWaitingUser() {
		}

		@Override
		public void onRequestTransactionResult(QPOSService.TransactionResult arg0) {
			
		}
		@Override
		public void onRequestTransactionLog(String arg0) {
			
		}
		@Override
		public void onRequestTime() {
			// Local time as 14 digits with no separators: four-digit year, then month, day, hour,
			// minute and second.
			String terminalTime = new SimpleDateFormat("yyyyMMddHHmmss")
			.format(Calendar.getInstance().getTime());
			AppContext.qpos.sendTime(terminalTime);
		}
		@Override
		public void onRequestSignatureResult(byte[] arg0) {
			
		}
		@Override
		public void onRequestSetPin() {
			// Replies with a fixed value, without prompting the user.
			AppContext.qpos.sendPin("000000");
		}
		@Override
		public void onRequestSetAmount() {
			// Leading zeros are stripped from the stored amount before it is sent, e.g.
			// "000000001000" becomes "1000".
			String replaceAll_amount = AppContext.amount.replaceAll("^(0+)", "");
			AppContext.qpos.setAmount(replaceAll_amount, "", "156", QPOSService.TransactionType.GOODS);
		}
		@Override
		public void onRequestSelectEmvApp(ArrayList<String> arg0) {
			// Always chooses index 0 of the offered list, without asking the user.
			AppContext.qpos.selectEmvApp(0);
		}

		@Override
		public void onRequestQposDisconnected() {
			
		}
		@Override
		public void onRequestQposConnected() {
			
		}
		@Override
		public void onRequestOnlineProcess(String arg0) {
			
		}
		@Override
		public void onRequestNoQposDetected() {
			
		}
		@Override
		public void onRequestIsServerConnected() {
			// Server reachability and the final confirmation are both answered true automatically.
			AppContext.qpos.isServerConnected(true);
		}
		@Override
		public void onRequestFinalConfirm() {
			AppContext.qpos.finalConfirm(true);
		}
		
		@Override
		public void onRequestDisplay(QPOSService.Display arg0) {
			
		}
		@Override
		public void onRequestBatchData(String tlv) {
			// If the TLV does not convert (null), signing still starts with field55ForSign
			// unchanged, so beginSignProcess may use AppContext.field55. Otherwise TCvalue is
			// taken from AppContext.field55, not from this tlv, and rebuilt into field55ForSign.
			byte[] ICData = QPOSUtil.HexStringToByteArray(tlv);
			if(ICData == null) {
				UIHelper.sendMsgToHandler(handler, START_SIGN);
			}else {
				TCvalue = AppContext.field55;
				field55ForSign = makeSignIC55();
				UIHelper.sendMsgToHandler(handler, START_SIGN);
			}
		}
		@Override
		public void onPinKey_TDES_Result(String arg0) {
			
		}
		@Override
		public void onReturnDownloadRsaPublicKey(HashMap<String, String> arg0) {
			
		}
		@Override
		public void onQposIdResult(Hashtable<String, String> posIdTable) {
			
		}
		@Override
		public void onError(QPOSService.Error arg0) {
			
		}
		
		@Override
		public void onDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> decodeData) {
			
		}
		@Override
		public void onRequestCalculateMac(String calMac) {
			// temp1 to temp3 only feed the log line; oldMac keeps the first 8 characters of calMac
			// as received, so calMac needs at least 8 characters or substring throws.
			byte[] temp1 = QPOSUtil.HexStringToByteArray(calMac);
			byte[] temp2 = QPOSUtil.bcd2asc(temp1);
			String temp3 = QPOSUtil.byteArray2Hex(temp2);
			A.e("calMac: " + calMac +", temp3: " + temp3);
			oldMac = calMac.substring(0, 8);
		}
		@Override
		public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult arg0) {
			
		}
		@Override
		public void onReturnSetSleepTimeResult(boolean arg0) {
			
		}
		@Override
		public void onReturnSetMasterKeyResult(boolean arg0) {
			
		}
		@Override
		public void onReturnReversalData(String tlv) {
			// Handled exactly like onRequestBatchData, so either callback leads to START_SIGN.
			byte[] ICData = QPOSUtil.HexStringToByteArray(tlv);
			if(ICData == null) {
				UIHelper.sendMsgToHandler(handler, START_SIGN);
			}else {
				TCvalue = AppContext.field55;
				field55ForSign = makeSignIC55();
				UIHelper.sendMsgToHandler(handler, START_SIGN);
			}
		}
		@Override
		public void onReturnPowerOnNFCResult(boolean arg0, String arg1, String arg2, int arg3) {
			
		}
		@Override
		public void onReturnPowerOnIccResult(boolean arg0, String arg1, String arg2, int arg3) {
		}
		@Override
		public void onReturnPowerOffNFCResult(boolean arg0) {
			
		}
		@Override
		public void onReturnPowerOffIccResult(boolean arg0) {
			
		}
		@Override
		public void onReturniccCashBack(Hashtable<String, String> arg0) {
			
		}
		@Override
		public void onReturnNFCApduResult(boolean arg0, String arg1, int arg2) {
			
		}
		@Override
		public void onReturnGetPinResult(Hashtable<String, String> arg0) {
			
		}
		@Override
		public void onReturnCustomConfigResult(boolean arg0, String arg1) {
		}
		@Override
		public void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> arg0) {
			
		}
		@Override
		public void onReturnApduResult(boolean arg0, String arg1, int arg2) {
			
		}
		@Override
		public void onBluetoothBondTimeout() {
			
		}
		@Override
		public void onBluetoothBondFailed() {
			
		}

		@Override
		public void onBluetoothBonding() {

		}
		@Override
		public void onBluetoothBonded() {
			
		}

		@Override
		public void onWriteBusinessCardResult(boolean arg0) {
			
		}

		@Override
		public void onUpdateMasterKeyResult(boolean arg0, Hashtable<String, String> arg1) {
			
		}

		@Override
		public void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult arg0) {
			
		}

		@Override
		public void onSetParamsResult(boolean arg0, Hashtable<String, Object> arg1) {
			
		}

        @Override
		public void onReadBusinessCardResult(boolean arg0, String arg1) {
			
		}

		@Override
		public void onQposInfoResult(Hashtable<String, String> arg0) {
			
		}

		@Override
		public void onLcdShowCustomDisplay(boolean arg0) {
			
		}

		@Override
		public void onGetPosComm(int arg0, String arg1, String arg2) {
			
		}

		@Override
		public void onGetInputAmountResult(boolean arg0, String arg1) {
			
		}

		@Override
		public void onGetCardNoResult(String arg0) {
			
		}

		@Override
		public void onEmvICCExceptionData(String arg0) {
			
		}

		@Override
		public void onConfirmAmountResult(boolean arg0) {
			
		}

		@Override
		public void onCbcMacResult(String arg0) {
			
		}
		
	}

	/**
	 * Switches the screen to its failure layout and stops the countdown. An empty or null reason
	 * becomes a fixed prefix plus transErrCode, or plus "server err" when no code was kept. It
	 * also sets AppContext.updateOrders and clears sending so the back key can leave. It touches
	 * views, so it must run on the main thread, as every caller here does.
	 */
	private void tradeFailedStatus(String reason) {
		
		if (TextUtils.isEmpty(reason)) {
			if (TextUtils.isEmpty(transErrCode)) {
				reason = "交易失败 ：" +"server err";
			}else {
				reason = "交易失败 ：" +transErrCode;
			}
		}
		AppContext.updateOrders = true;
		sending = false;
		if (mc != null) {
			mc.cancel();
		}
		contentRL.setBackgroundResource(R.drawable.check_blank_bg);
		countDownLabel.setVisibility(View.GONE);
		second.setVisibility(View.GONE);
		secondLabel.setVisibility(View.GONE);
		// The continue-swipe button appears so the user can go back to UILeShouYin from the
		// failure screen.
		swipeContinue.setVisibility(View.VISIBLE);
		transactionResult.setVisibility(View.VISIBLE);
		tradeTitle.setText(getString(R.string.transaction_error));
		swipeContinue.setText(R.string.btn_continue_swipe);
		failLabel.setVisibility(View.VISIBLE);
		failReason.setVisibility(View.VISIBLE);
		transactionResult.setImageResource(R.drawable.wrong);
		failReason.setText(reason);
	}

	/**
	 * Stops the countdown and shows 0 while the cardholder fills in TransCardHolderVerify;
	 * continueTrade starts a fresh countdown afterwards.
	 */
	private void tradePause() {
		AppContext.updateOrders = true;
		sending = false;
		second.setText("0");
		if (mc != null) {
			mc.cancel();
		}
	}
	

	private void setupView() {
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
	}

	/**
	 * swipe_continue opens UILeShouYin and finishes this screen; other ids do nothing.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.swipe_continue:
				Intent i = new Intent(this, UILeShouYin.class);
				startActivity(i);
				finish();
				break;
			default:
				break;
		}
	}

	/**
	 * Volume keys are always consumed and do nothing. Back is consumed too: while sending it shows
	 * a toast, otherwise it opens UILeShouYin and finishes. Every other key gets the default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			//屏蔽音量键
		}else if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (sending) {
				Tools.showToast(LsyQPTrading.this, getString(R.string.trading));
			}else {
				Intent i = new Intent(this, UILeShouYin.class);
				startActivity(i);
				finish();
			}
		}else {
			flag =  super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	/**
	 * Started from main-thread code, so onTick and onFinish run on the main thread and may update
	 * views.
	 */
	class MyCountDown extends CountDownTimer {

		// 参数依次为总时长,和计时的时间间隔
		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division drops the fraction, e.g. 59,400 ms left shows 59.
			long left = millisUntilFinished / 1000;
			second.setText("" + left);
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			second.setText("0");
			if (mc != null) {
				mc.cancel();
			}
			// Reaching zero shows the same network-timeout failure as a TIME_OUT message.
			tradeFailedStatus(getString(R.string.error_operator_timeout,getString(R.string.error_net)));
		}
	}

	/**
	 * Created on the main thread with the activity, so handleMessage runs there and may touch
	 * views; sending is cleared first for every message, which re-enables the back key.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			sending = false;
			switch (msg.what) {
				case TRADE_SUCCESS:
					tradeSuccessProcess();
					break;
				case TRADE_PAUSE:
					tradePause();
					UnionPayBean resBean = (UnionPayBean) msg.obj;
					remeberData(resBean);
					startInputData(resBean);
					break;
				case TRADE_FAILED:
					// A null obj becomes an empty reason, which tradeFailedStatus replaces with
					// its fallback text.
					tradeFailedProcess(msg.obj == null ? "" : (String) msg.obj);
					break;
				case TRADE_AFTER_FAILED:
					// Used when a reader call fails after the network result; it only redraws the
					// failure text, with no second reader reset.
					tradeFailedStatus((String) msg.obj);
					break;
				case START_SIGN:
					beginSignProcess();
					break;
				case MAC_ERROR_PHONE:
					tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
					break;
				case MAC_ERROR_MSG8583:
					tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
					break;
				case TIME_OUT:
					tradeFailedStatus(getString(R.string.error_operator_timeout,getString(R.string.error_net)));
					break;
				case TRADE_CONTINUE:
					// onActivityResult posts 1024 for its result code 1024, and this branch
					// expects it in arg1 to request a new verification code; any other value
					// continues with the entered data.
					if (msg.arg1 == 1024) {
						reReqVerifyCode();
					}else{
						continueTrade();
					}
					break;
			}
		}
	};
	
	/**
	 * Handles the return from TransCardHolderVerify, started with request code 144. Result 256
	 * stores the input (only the check code when pageNo is 2, otherwise CVV2, validity, ID number
	 * and phone) and continues. Result 1280 fails with an input message, and 1024 asks for a new
	 * code. Any other result posts nothing and leaves the screen as it is.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (144 == requestCode) {
			if (256 == resultCode) {
				if (dataContainer.pageNo == 2) {
					dataContainer.setCheckCode(data.getStringExtra("checkCode"));
				}else {
					dataContainer.setCvv2(data.getStringExtra("cvv2"));
					dataContainer.setValidDate(data.getStringExtra("validDate"));
					dataContainer.setIDCardNo(data.getStringExtra("IDCardNo"));
					dataContainer.setPhoneNo(data.getStringExtra("phoneNo"));
				}
				UIHelper.sendMsgToHandler(handler, TRADE_CONTINUE);
			}else if(1280 == resultCode){
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.cv_input_t6));
			}else if(1024 == resultCode){
				UIHelper.sendMsgToHandler(handler, TRADE_CONTINUE,1024);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Keeps the amount, batch, reference and trace numbers from the reply so that sendVerifyData
	 * repeats them; processCode starts at "000909" and startInputData may overwrite it.
	 */
	private void remeberData(UnionPayBean resBean){
		dataContainer.amount = resBean.amount;
		dataContainer.batchNo = resBean.batchNo;
		dataContainer.retrievalReferenceNumber = resBean.retrievalReferenceNumber;
		dataContainer.systemsTraceAuditNumber = resBean.systemsTraceAuditNumber;
		dataContainer.processCode = "000909";
		if (!TextUtils.isEmpty(AppContext.validity)) {
			dataContainer.setValidDate(AppContext.validity);
		}
	}
	
	private void startInputData(UnionPayBean resBean){
		// C1 clears any earlier field 51 data before the verification screen opens.
		if ("C1".equals(responseCode)) {
			dataContainer.reset51Data();
		}
		
		if ("C2".equals(responseCode)) {
			// C2 and C3 carry the required items in field 51; if pushInResetKey rejects it, the
			// trade fails and the verification screen is not opened.
			String field51Hex = resBean.getCardholderIDCheck();
			boolean parseResult = dataContainer.pushInResetKey(field51Hex);
			if (!parseResult) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E67");
				return;
			}
			
			// C2 switches processCode to "000809" and clears any previous check code.
			dataContainer.processCode = "000809";
			dataContainer.setCheckCode("");
			
		}else if("C3".equals(responseCode)){
			String field51Hex = resBean.getCardholderIDCheck();
			boolean parseResult = dataContainer.pushInResetKey(field51Hex);
			if (!parseResult) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E67");
				return;
			}
			
		}else if("00".equals(responseCode)){
			// "00" arrives here from sendVerifyData after a "170809" request, and it moves back to
			// "000809" with an empty check code.
			dataContainer.processCode = "000809";
			dataContainer.setCheckCode("");
		}
		
		Intent intent = new Intent(LsyQPTrading.this, TransCardHolderVerify.class);
		intent.putExtra("dataContainer", dataContainer);
		startActivityForResult(intent, 144);
	}
	
	/**
	 * Resends with processCode "170809"; a "00" reply to that code pauses for input again instead
	 * of finishing the trade.
	 */
	private void reReqVerifyCode(){
		dataContainer.processCode = "170809";
		continueTrade();
	}
	
	/**
	 * Same checks and setup as startBusiness, but the worker runs sendVerifyData with the data in
	 * dataContainer, and an exception escaping it posts TRADE_FAILED.
	 */
	private void continueTrade(){
		A.e("checkBtLink---------continueTrade" + Tools.checkBtLink(DevizeType.Qpos));
		if (Tools.isNetAvail(this)) {
			if(Tools.checkBtLink(DevizeType.Qpos)){
				mc = new MyCountDown(60000, 1000);
				mc.start();
				
				sending = true;
				
				new Thread() {
					@Override
					public void run() {
						try {
							sendVerifyData();
						} catch (Exception e) {
							UIHelper.sendMsgToHandler(handler,TRADE_FAILED, ":E68");
						}
					}
				}.start();
			}else {
				tradeFailedStatus(getString(R.string.device_out));
			}

		} else {
			tradeFailedStatus(getString(R.string.network_not_connected));
		}
	}
	
	/**
	 * Sends the cardholder-verification request built from dataContainer and maps its reply the
	 * way sendTradeData does. It differs in using BusinessTransImpl with no order number, the
	 * plain terminal and store codes, and field 51 from dataContainer. "C2" and "C3" pause; other
	 * codes fail through msgCodeMap. It leaves AppContext.amount and externalId unchanged.
	 */
	private void sendVerifyData() {
		//初始化request对象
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
		unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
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

            //组装发送最外层的封包对象
			RequestTransBean requestTransBean = new RequestTransBean();
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();

            //提交POS支付请求接口
			requestTransBean.setData(sendData);
			BusinessTransImpl businessTransImpl = new BusinessTransImpl();

            AppContext.timeTrace = System.currentTimeMillis();
			ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);
            AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;
			if ("00".equals(responseTransBean.responseCode)) {
				//拿到POS报文
				UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
				responseCode = resBean.responseCode;
				ICSystemRelated = resBean.ICSystemRelated;

				if ("00".equals(responseCode)) {
					// After a "170809" request, "00" only confirms a new verification code was
					// issued, so input is requested again; any other process code with "00" is an
					// approval.
					if ("170809".equals(dataContainer.processCode)) {
						UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, resBean);
					}else {
					AppContext.TXisNeedrf = true;
					dateSettlement = resBean.getDateSettlement();
					// Same placeholders as the purchase path.
					dateSettlement = (dateSettlement == null) ? "1111" : dateSettlement;
					
				     retrievalReferenceNumber = resBean.getRetrievalReferenceNumber();
				     retrievalReferenceNumber = (retrievalReferenceNumber == null)?"203671381757":retrievalReferenceNumber;
				     
					//交易成功，进入签名流程
						UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
					}
				} else if("C2".equals(responseCode) || "C3".equals(responseCode)){

					//需要补充输入持卡人验证信息
					UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, resBean);
				} else {
					String errorMsg = AppContext.msgCodeMap.getByCode(responseCode, CodeType.TRANS);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
				}
				
			}else if("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)) {

                //如果手机串码或MAC校验错误
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,getString(R.string.error_phone_mac));
			}else {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,getString(R.string.error_other_code));
			}
			
		} catch (TimeOutException e) {
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
			if (1 == e.errorType) {
				//如果手机串码或MAC校验错误
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else {
				//如果返回报文MAC校验错误
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
		}
	}

	/**
	 * Logs the request context with the keys, track 2 and the PIN block shown as asterisks; the
	 * other AppContext values, including the amount and field 55, are written as they are.
	 */
	private void printLog(RequestTransBean requestTransBean) {

			StringBuffer sb = new StringBuffer();
			sb.append("requestTransBean.operatorCode:" + requestTransBean.operatorCode)
					.append("  requestTransBean.macKey : ******")
					.append(" requestTransBean.loginKey ******")
					.append(" requestTransBean.field5 " + requestTransBean.field5)
					.append(" .idNoForCCPB " + AppContext.idNoForCCPB)
					.append(" .batchNo " + AppContext.batchNo)
					.append(" .creditCardNoField48 " + AppContext.creditCardNoField48)
					.append(" .getStoreCode " + AppContext.getLsyStoreCode())
					.append(" .getTerminalCode " + AppContext.getLsyTerminalCode())
					.append(" .track2Data ******")
					.append(" .systemTrackingNumber " + AppContext.systemTrackingNumber)
					.append(" .amount "+ AppContext.amount)
					.append(" .field55 "+ AppContext.field55)
					.append(" .panSerial "+ AppContext.panSerial)
					.append(" .validity "+ AppContext.validity)
					.append(" .pinBlock ******");
			A.i(sb.toString());
	}

	@Override
	protected void onDestroy() {
		// The countdown is cancelled so onFinish cannot run against a destroyed screen.
		if (mc != null)
			mc.cancel();
		handler = null;
		super.onDestroy();
	}


}
