/*
 * Runs one card purchase against the host and moves the screen through countdown, success or
 * failure. onCreate binds the views and calls startBusiness, which starts a 60-second countdown
 * and a worker thread. On that thread sendTradeData builds and encodes the ISO 8583 request, sends
 * it, and posts a result code to the main-thread handler. The handler reacts to those codes:
 * success goes on to a second card authorisation for IC cards and then to the signature screen,
 * while failure paths end the card session and show the error layout. The encoder is handed this
 * activity, and generateMacWithPos turns the reader's asynchronous MAC callback into a blocking
 * return by polling shared volatile fields.
 */
package com.bramelin.mobile.ui.dralero;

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

import com.dralero.lefumpos.MPOSControllerCallback;
import com.dralero.mpos.util.StringUtil;
import com.bramelin.mobile.AppLogger;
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
import com.bramelin.mobile.utils.vo.DevizeType;
import com.bramelin.mobile.widget.ContactDialog;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * 交易
 *
 */
public class STTrading extends Activity implements View.OnClickListener, InteractWithPos{
	/**
	 * Message codes posted from worker threads and card-reader callbacks to handler; each value
	 * selects one branch in handleMessage.
	 */
	private final static int TRADE_FAILED = -100;
	private final static int TRADE_AFTER_FAILED = -101;
	private final static int TRADE_SUCCESS = 100;
	private final static int TIME_OUT = -200;
	private final static int START_SIGN = 300;
	private final static int MAC_ERROR_PHONE = -600;//手机mac错误
	private final static int MAC_ERROR_MSG8583 = -700;//8583报文mac错误
	private RelativeLayout contentRL;
	private TextView tradeTitle;
	private ImageView transactionResult;
	private ImageView contact;
	private TextView countDownLabel;
	private TextView second;
	private TextView secondLabel;
	private Button swipeContinue;
	private TextView failLabel;
	private TextView failReason;
	private String dateSettlement;
	/**
	 * Overwritten with the decoded host code once a reply is parsed, and then sent to the card in
	 * startSecondPBOC, so it must hold the host's code by that point.
	 */
	private String responseCode = "99"; // 默认为未识别错误
	private String retrievalReferenceNumber;// c821 refNo
	/**
	 * Copied from the launching intent in setupView and passed unchanged to the signature screen.
	 */
	private String ICFlag = "";
	/**
	 * True while the request is outstanding; onKeyDown uses it to hold the back key, and
	 * handleMessage and tradeFailedStatus clear it.
	 */
	private boolean sending = true;
	private String mac = null;
	/**
	 * Written by the reader's MAC callback and read by the polling loop in generateMacWithPos on
	 * another thread, hence volatile; macFailed plays the same role for the error callback.
	 */
	private volatile String oldMac = null;
	private volatile boolean macFailed = false;
	/**
	 * Read from the intent with default 21; the value 92 switches the continue and back routes to
	 * UIRzSwipCardOne.
	 */
	private int currentBusinessType;//业务类型


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transaction_layout);
		setupView();
		// Views must be bound before startBusiness, because its failure branches write to them at
		// once.
		startBusiness();
	}


	/**
	 * 切换UI并启动业务
	 */
	private void startBusiness() {
		// Network is checked first, then the reader link; either failure goes straight to the
		// error layout without starting the countdown or the thread.
		if(Tools.isNetAvail(this)){
			if(Tools.checkBtLink(DevizeType.C821)){
				// 60 seconds, ticking each second; if it runs out before handler receives a
				// result, onFinish shows a timeout.
				mc = new MyCountDown(60000, 1000);
				mc.start();
				sending = true;
				// The send blocks, so it runs off the main thread and reports back only through
				// handler messages.
				new Thread(){
					@Override
					public void run() {
						try {
							sendTradeData();
						} catch (Exception e) {
							// Catches anything sendTradeData lets escape, such as the
							// IllegalStateException generateMacWithPos throws when the reader
							// reports a MAC error, and shows it with the ":E45" tag.
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E45");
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
		// Fills the purchase request from values the earlier card-reading screens left in
		// AppContext.
		ExtendPayBean extendPayBean = new ExtendPayBean();
		UnionPayBean unionPayBean = new UnionPayBean();
		extendPayBean.setTransType(TransType.PURCHASE);
		unionPayBean.setProcessCode("000000");
		unionPayBean.setAmount(AppContext.amount);
		unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
		// Entry mode depends on card type and on the pin block: when it equals the all-F value no
		// PIN or security control info is set, otherwise both are. Any other card type sets no
		// entry mode.
		if("MAGNETIC_CARD".equals(AppContext.cardType)){
			if("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)){
				unionPayBean.setPosEntryModeCode("022");
			}else{
				unionPayBean.setPosEntryModeCode("021");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
		} else if("IC_CARD".equals(AppContext.cardType)){
			if("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)){
				unionPayBean.setPosEntryModeCode("052");
			}else{
				unionPayBean.setPosEntryModeCode("051");
				unionPayBean.setPosPinCaptureCode("12");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
			// Only IC cards send PAN, expiry, card sequence number and chip data; magnetic cards
			// carry only the track 2 data set below.
			unionPayBean.setPan(AppContext.debitCardNoField2);
			unionPayBean.setDateExpiration(AppContext.validity);//卡有效期
			unionPayBean.setCardSequenceNumber(AppContext.panSerial);//卡序列号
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
		//域51
		AppLogger.i("VIP标识----" + AppContext.getVipFlag());
		// Field 51 is a BER-TLV list turned into hex: flag "S" or "Y" adds a DF42 entry holding
		// that letter before DF52 with the device unique ID, and any other flag sends DF52 alone.
		if(TextUtils.equals("S", AppContext.getVipFlag())){ //VIP
			BerTlvObject[] TLV51Array = {  
					new BerTlvObject("DF42", "S".getBytes()),
					new BerTlvObject("DF52", AppContext.getDevUniqueID().getBytes())
			};	 	
			byte[] byteData = new BerTlvEncoder().encode(TLV51Array); 
			String field51 = ISO8583Utile.bytesToHexString(byteData);
			unionPayBean.setCardholderIDCheck(field51);
		} else if(TextUtils.equals("Y", AppContext.getVipFlag())){//Y--普通用户开通
			BerTlvObject[] TLV51Array = {  
					new BerTlvObject("DF42", "Y".getBytes()),
					new BerTlvObject("DF52", AppContext.getDevUniqueID().getBytes())
			};
			byte[] byteData = new BerTlvEncoder().encode(TLV51Array); 
			String field51 = ISO8583Utile.bytesToHexString(byteData);
			unionPayBean.setCardholderIDCheck(field51);
		} else {
			BerTlvObject[] TLV51Array = {  
					new BerTlvObject("DF52", AppContext.getDevUniqueID().getBytes())
			};	 	
			byte[] byteData = new BerTlvEncoder().encode(TLV51Array); 
			String field51 = ISO8583Utile.bytesToHexString(byteData);
			unionPayBean.setCardholderIDCheck(field51);
		}
		unionPayBean.setMsgTypeCode("22");
		unionPayBean.setBatchNo(AppContext.batchNo);
		unionPayBean.setOperator("01 ");
		//域63
		unionPayBean.setCustomField632(AppContext.getLocateData());
		extendPayBean.setUnionPayBean(unionPayBean);

		byte[] sendData;
		try {
			// Passing this activity as the InteractWithPos gives the encoder access to
			// generateMacWithPos, which blocks this worker thread while the reader computes the
			// MAC.
			sendData = PosMessageEncoder.encoding(extendPayBean, this);

			RequestTransBean requestTransBean = new RequestTransBean();
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			requestTransBean.setData(sendData);

			BusinessTransImpl businessTransImpl = new BusinessTransImpl();
			//计时
			AppContext.timeTrace = System.currentTimeMillis();
			ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);
			AppContext.timeTrace = System.currentTimeMillis()-AppContext.timeTrace;
			//结束计时
			if("00".equals(responseTransBean.responseCode)){
				UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
				responseCode = resBean.responseCode;
				// Saved before the approval check so startSecondPBOC can hand the host's chip data
				// to the card.
				ICSystemRelated = resBean.ICSystemRelated;	
				if ("00".equals(responseCode)) {
					dateSettlement = resBean.getDateSettlement();
					// Settlement date and reference number fall back to fixed values when absent,
					// so the uniqueSrc built in beginSignProcess never contains "null".
					dateSettlement = dateSettlement == null ? "1111" : dateSettlement;
					retrievalReferenceNumber = resBean.getRetrievalReferenceNumber();
					retrievalReferenceNumber = retrievalReferenceNumber == null?"203671381757":retrievalReferenceNumber;
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				} else {
					// Any other host code is turned into text through the message-code map for
					// transaction codes.
					String errorMsg = AppContext.msgCodeMap.getByCode(responseCode,CodeType.TRANS);
					AppLogger.i("debug-98 errorMsg:"+errorMsg);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
				}
			}else if("01".equals(responseTransBean.responseCode)||"02".equals(responseTransBean.responseCode)){
				// Outer codes "01" and "02" are both reported as a phone-side MAC error.
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
			}else{
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
			}
		}catch (TimeOutException e) {
			// TimeOutException and MacCheckException get their own message codes; errorType 1 maps
			// to the phone MAC code and any other type to the 8583 MAC code.
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		}catch (MacCheckException e) {
			if(1==e.errorType){
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			}else{
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		}catch (Exception e) {
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
		}
	}

	/**
	 * 消费成功流程
	 */
	private void tradeSuccessProcess(){
		// Magnetic cards go straight to signing; IC cards first finish the chip transaction.
		if(("IC_CARD").equals(AppContext.cardType)){//IC卡
			startSecondPBOC();
		}else{//磁条卡
			beginSignProcess();
		}
	}

	/**
	 * Sends the host response code and chip data to the card for the second authorisation. Every
	 * callback branch ends by posting START_SIGN, so signing follows whether the card accepts,
	 * returns nothing or errors; endPBOC is called on each branch except a null result.
	 */
	private void startSecondPBOC() {
		AppContext.controller.secondPBOC(Tools.getBytes(responseCode), Tools.toByteArray(ICSystemRelated),
				new MPOSControllerCallback() {

			@Override
			public void onSecondPbocSuc(byte[] result) {
				// A null result leaves TCvalue and field55ForSign unset, so beginSignProcess falls
				// back to AppContext.field55.
				if (result == null) {
					UIHelper.sendMsgToHandler(handler, START_SIGN);
				} else {
					// The card's reply is kept as hex so makeSignIC55 can parse it as TLV.
					TCvalue = ISO8583Utile.bytesToHexString(result);
					AppLogger.i("PBOC二次授权结果：" + TCvalue);
					field55ForSign = makeSignIC55();
					AppContext.controller.endPBOC(0x00, new MPOSControllerCallback() {

						@Override
						public void onEndPBOCSuc() {
							AppLogger.i("emv end..");
							Tools.c821Show(getString(R.string.pos_show_warning_03),
									getString(R.string.pos_show_warning_05),
									3);
							UIHelper.sendMsgToHandler(handler, START_SIGN);
						}

						@Override
						public void onError(int errCode, String errMsg) {
							AppLogger.i("二次授权结束err："+ errCode + errMsg);
							Tools.c821Show(getString(R.string.pos_show_warning_04),
									getString(R.string.pos_show_warning_05),
									3);
							UIHelper.sendMsgToHandler(handler, START_SIGN);
						}
					});
				}
			}

			@Override
			public void onError(int errCode, String errMsg) {
				// TCvalue may still be null here, in which case makeSignIC55 returns an empty
				// string and beginSignProcess again falls back to AppContext.field55.
				field55ForSign = makeSignIC55();
				AppLogger.i("c821-----ic卡55域签名信息！-----error----" + field55ForSign);
				AppContext.controller.endPBOC(0x00, new MPOSControllerCallback() {

					@Override
					public void onEndPBOCSuc() {
						AppLogger.i("emv end..");
						Tools.c821Show(getString(R.string.pos_show_warning_03),
								getString(R.string.pos_show_warning_05),
								3);
						UIHelper.sendMsgToHandler(handler, START_SIGN);
					}

					@Override
					public void onError(int errCode, String errMsg) {
						AppLogger.i("二次授权结束err："+ errCode + errMsg);
						Tools.c821Show(getString(R.string.pos_show_warning_03),
								getString(R.string.pos_show_warning_05),
								3);
						UIHelper.sendMsgToHandler(handler, START_SIGN);
					}
				});
			}
		});
	} 
	/**
	 * 启动签名
	 */
	private void beginSignProcess() {
		// updateOrders is set on this path and in tradeFailedStatus, so it is raised whether the
		// purchase ends in signing or in failure.
		AppContext.updateOrders = true;
		Intent i = new Intent(STTrading.this, STSign.class);
		if(("IC_CARD").equals(AppContext.cardType)){
			// For IC cards the chip data from the second authorisation is preferred; when it is
			// empty the request's field 55 is sent instead.
			if(TextUtils.isEmpty(field55ForSign)){
				i.putExtra("field55ForSign", AppContext.field55);
			}else{
				i.putExtra("field55ForSign", field55ForSign);
			}
		}
		// Joins settlement date and reference number, e.g. "0115" and "123456789012" give
		// "0115123456789012".
		i.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
		i.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
		i.putExtra("ICFlag", ICFlag);
		i.putExtra("currentBusinessType", currentBusinessType);
		// Cancelled before leaving so its onFinish cannot report a timeout on a finished purchase.
		if(mc != null){
			mc.cancel();
		}
		startActivity(i);
		finish();
	}

	/**
	 * 交易失败
	 */
	private void tradeFailedProcess(){
		// Ends the chip session on a worker thread, for IC cards only; magnetic cards need nothing
		// here.
		new Thread(){
			public void run() {
				try {
					if(("IC_CARD").equals(AppContext.cardType)){
						AppContext.controller.endPBOC(0x00, new MPOSControllerCallback() {

							@Override
							public void onError(int errCode, String errMsg) {
								// Errors are posted as TRADE_AFTER_FAILED, which only updates the
								// failure text and does not call this method again, so a failing
								// endPBOC cannot loop.
								UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
										getString(R.string.error_call_dev, ":F521") + errCode);
							}

							@Override
							public void onEndPBOCSuc() {
								Tools.c821Show(getString(R.string.pos_show_warning_04),
										getString(R.string.pos_show_warning_05),
										3);
							}
						});
					}
				} catch (Exception e) {
					AppLogger.e("onlineDataProcess error:", e);
					UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":F51"));
				}
			};
		}.start();
	}

	/**
	 * 签名加密字段
	 */
	private String field55ForSign;
	/**
	 * TCvalue holds the hex reply of the second authorisation; ICSystemRelated holds the host's
	 * chip data from the decoded response.
	 */
	private String TCvalue;
	private String ICSystemRelated;
	/**
	 * Rebuilds a fixed set of chip tags from TCvalue into a hex TLV string for the signature
	 * screen. Tags are written in the order 9F26, 95, 4F, 5F34, 9B, 9F36, 82, 9F37, 50, and a
	 * missing tag is written with length 00 and no value. Most lengths are fixed rather than
	 * measured, so those values must already have the stated size; any exception yields an empty
	 * string.
	 */
	private String makeSignIC55() {
		String result = "";
		try{
			StringBuilder sb = new StringBuilder();
			// A null TCvalue returns "" at once, which beginSignProcess treats as missing.
			if(TCvalue == null) return result;
			Map<String,TlvModel> tlvmap = TlvTools.builderTlvMap(TCvalue);
			TlvModel tlv9F26 = tlvmap.get("9F26");
			if(tlv9F26 != null){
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
			TlvModel tlv4f = tlvmap.get("4F");
			if(tlv4f != null){
				String AID = tlv4f.getValue();
				// The length byte is the byte count of the hex string. For example, a 14-character
				// value gives "07".
				int len = AID.length() / 2;
				String lenStr = ISO8583Utile.StringFillLeftZero(Integer.toHexString(len).toUpperCase(),2);
				sb.append("4F");
				sb.append(lenStr);
				sb.append(AID);
			}else{
				sb.append("4F00");
			}
			TlvModel tlv5F34 = tlvmap.get("5F34");
			String panSn = tlv5F34 == null ? null : tlv5F34.getValue();
			if(panSn != null){
				sb.append("5F3402");
				// The sequence number is left-padded to four hex characters to fit the fixed
				// length 02, e.g. "1" becomes "0001".
				sb.append(ISO8583Utile.StringFillLeftZero(panSn,4));//补四位
			}else{
				sb.append("5F3400");
			}
			TlvModel tlv9B = tlvmap.get("9B");
			String tsi = tlv9B == null ? null : tlv9B.getValue();
			if(tsi != null){
				sb.append("9B02");
				sb.append(tsi);
			}else{
				sb.append("9B00");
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
			TlvModel tlvAppName = tlvmap.get("50");
			if(tlvAppName != null){
				String appName = tlvAppName.getValue();
				// Length is half the character count rounded up, so a 15-character value gives 8,
				// written "08".
				int len = appName.length();
				if(len%2 ==0){
					len = len/2;
				}else{
					len = len/2 + 1;
				}
				String lenStr = ISO8583Utile.StringFillLeftZero(Integer.toHexString(len).toUpperCase(),2);
				sb.append("50");
				sb.append(lenStr);
				sb.append(appName);
			}else{
				sb.append("5000");
			}
			result = sb.toString();
		}catch(Exception e){
			result = "";
			AppLogger.e("TC value error data:" + TCvalue);
		}
		AppLogger.i("field55 for sign:"+result);
		return result;
	}

	/**
	 * 基站
	 *
	 */
	private boolean needSendBaseStationInfo(){
		// Returns true, and records now as the last send time, when nothing is saved, when the
		// last send was on another day, or when a later time slot has begun. Same-day examples:
		// last sent 13:00, now 19:00 sends; last sent 13:00, now 17:00 does not; last sent after
		// 18:00 or before 06:00 does not send again that day.
		boolean flag = true;
		String sendTime = AppContext.getLastLocateTime();
		AppLogger.i("field63 sendTime:"+sendTime);
		if("".equals(sendTime)){
			AppContext.setLastLocateTime(this);
			AppLogger.i("no send time saved! sending..");
		}else{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.US);
			String nowDate = sdf.format(new Date());
			// The saved time is split on the space into a "yyyy-MM-dd" date and an "HH:mm:ss"
			// time.
			String sendDate = sendTime.split(" ")[0];
			if(!nowDate.equals(sendDate)){
				AppContext.setLastLocateTime(this);
				AppLogger.i("no current day! sending..");
			}else{
				Date sendTimed = null;
				Date nowTimed = null;
				Date timeCompare18 = null;
				Date timeCompare12 = null;
				Date timeCompare06 = null;
				SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss",Locale.US);
				try {
					sendTimed = sdf1.parse(sendTime.split(" ")[1]);
					// The current time is formatted and parsed back so both sides hold only a time
					// of day on the same base date and compare directly.
					nowTimed = sdf1.parse(sdf1.format(new Date()));
					timeCompare18 = sdf1.parse("18:00:00");
					timeCompare12 = sdf1.parse("12:00:00");
					timeCompare06 = sdf1.parse("06:00:00");
				} catch (ParseException e) {
					AppLogger.e("Trading-6", e);
				}
				//上次上送时间大于18
				if(timeCompare18.compareTo(sendTimed) == -1){
					AppLogger.i("send time > 18:00!");
					flag =  false;
				}else{
					//上次上送时间大于12:00
					if(timeCompare12.compareTo(sendTimed) == -1){
						//当前时间大于18
						if(timeCompare18.compareTo(nowTimed)==-1){
							AppContext.setLastLocateTime(this);
							AppLogger.i("send time 12:00 - 18:00 and now time > 18:00 sending..");
						}else{
							AppLogger.i("send time 12:00 - 18:00 and now time < 18:00");
							flag = false;
						}
					}else{
						//上次上送时间大于06:00
						if(timeCompare06.compareTo(sendTimed) == -1){
							//当前时间大于12
							if(timeCompare12.compareTo(nowTimed)==-1){
								AppContext.setLastLocateTime(this);
								AppLogger.i("send time 06:00 - 12:00 and now time > 12:00  sending..");
							}else{
								AppLogger.i("send time 06:00 - 12:00 and now time < 12:00");
								flag = false;
							}
						}else{//上次上送时间小于06:00
							flag = false;
						}
					}
				}
			}
		}
		return flag;
	}

	/**
	 * 重发mac计算接口C821
	 * @param macXORSource 换位异或的源数据
	 */
	@Override
	public String generateMacWithPos(String macXORSource) {
		// Both results are cleared before the request so a value left by an earlier call cannot be
		// taken as this call's MAC. Called by the encoder on the worker thread, this turns the
		// reader's asynchronous calMac into a blocking call.
		macFailed = false;
		byte[] maxSrc = StringUtil.hexStr2Bytes(macXORSource);
		mac = null;
		oldMac = null;
		AppContext.controller.calMac(0x00, maxSrc, new MPOSControllerCallback() {
			@Override
			public void onCalMACSuc(byte[] mac) {
				try {
					// The reader returns the MAC as ASCII bytes, kept here as a string.
					oldMac = new String(mac, "US-ASCII");		
				} catch (UnsupportedEncodingException e) {
				}
				AppLogger.i("get mac:" + oldMac);
			}
			@Override
			public void onError(int errId, String errMsg) {
				macFailed = true;
				AppLogger.i("计算mac失败:" + errId + "," + errMsg);
			}
		});
		// 轮询等待异步回调返回新的mac
		int i = 0;
		// Polls every 200 ms for at most 101 rounds, about 20 seconds; when the error callback has
		// fired it throws IllegalStateException instead of returning, and when no MAC arrives in
		// time it returns null.
		while(i<=100){
			try {
				Thread.sleep(200);
				if (macFailed) {
					throw new IllegalStateException("MAC calculation failed");
				}
				AppLogger.i("sleep oldMac"+oldMac+",mac:"+mac);
				// Both values are cleared before each request, so any non-null oldMac is the MAC
				// for this request.
				if(oldMac != null){
					mac = oldMac;
					break;
				}else{
					i++;
				}
			} catch (InterruptedException e) {
			}
		}
		AppLogger.i("generate mac: " + mac);
		// On timeout or callback error this returns null.
		return mac;
	}

	/**
	 * 交易失败状态
	 * @param reaseon
	 */
	private void tradeFailedStatus(String reaseon){
		// Switches the layout to its error state: countdown hidden, wrong image, reason, contact
		// icon and continue button shown. Clearing sending here lets the back key leave the
		// screen.
		AppContext.updateOrders = true;
		sending = false;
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
		contact.setVisibility(View.VISIBLE);
		failReason.setText(reaseon);
	}

	/**
	 * 初始化View
	 */
	private void setupView(){
		contentRL = (RelativeLayout)this.findViewById(R.id.content);
		tradeTitle = (TextView)this.findViewById(R.id.title);
		transactionResult = (ImageView)this.findViewById(R.id.transaction_result);
		contact = (ImageView)this.findViewById(R.id.contact);
		countDownLabel = (TextView)this.findViewById(R.id.count_down);
		second = (TextView)this.findViewById(R.id.second);
		secondLabel = (TextView)this.findViewById(R.id.secondLabel);
		swipeContinue = (Button)this.findViewById(R.id.swipe_continue);
		failLabel = (TextView)this.findViewById(R.id.fail_label);
		failReason = (TextView)this.findViewById(R.id.fail_reason);
		contact.setOnClickListener(this);
		swipeContinue.setOnClickListener(this);
		ICFlag = this.getIntent().getStringExtra("ICFlag");
		// 21 is used when the intent carries no business type.
		currentBusinessType = this.getIntent().getIntExtra("currentBusinessType",21);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.swipe_continue:
			//刷卡界面
			if(currentBusinessType == 92){
				Intent intent = new Intent(STTrading.this, UIRzSwipCardOne.class);
				intent.putExtra("posType", "SMALL");
				startActivity(intent);
			} else if(TextUtils.equals("S", AppContext.getVipFlag()) 
					|| TextUtils.equals("Y", AppContext.getVipFlag())) {
				Intent vipIntent = new Intent(STTrading.this, ConsumeScreenVip.class);
				vipIntent.putExtra("content", AppContext.getVipContent());
				startActivity(vipIntent);
			} else {
				startActivity(new Intent(STTrading.this, ConsumeScreen.class));
			}
			finish();
			break;
		case R.id.contact:
			ContactDialog contactDialog = new ContactDialog(STTrading.this, R.style.check_device_dialog);
			contactDialog.show();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		// Volume keys are consumed and ignored because flag stays true.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {	//返回键
			// While the request is outstanding, back only shows a toast, so the screen cannot be
			// left mid-transaction.
			if(sending){
				Tools.showToast(this, getString(R.string.trading));
			}else{
				if(currentBusinessType == 92){
					startActivity(new Intent(STTrading.this, UIRzSwipCardOne.class));
				} else if(TextUtils.equals("S", AppContext.getVipFlag()) 
						|| TextUtils.equals("Y", AppContext.getVipFlag())) {
					Intent vipIntent = new Intent(STTrading.this, ConsumeScreenVip.class);
					vipIntent.putExtra("content", AppContext.getVipContent());
					startActivity(vipIntent);
				} else {
					startActivity(new Intent(STTrading.this, ConsumeScreen.class));
				}
				finish();
			}
		}else{
			flag =  super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	protected void onDestroy() {
		if (mc != null) {
			mc.cancel();
		}
		// The worker thread and reader callbacks read this field when they post, so after this
		// they no longer reach the activity's handler.
		handler = null;
		super.onDestroy();
	}

	private MyCountDown mc;
	/**
	 * Runs on the main thread; each message clears sending and stops the countdown first, so a
	 * timeout cannot follow a result that has arrived.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			sending = false;
			if(mc!=null){
				mc.cancel();
			}
			switch (msg.what) {
			case TRADE_SUCCESS:
				// undoCount grows only when the host approves.
				AppContext.undoCount ++;//撤销计数
				tradeSuccessProcess();
				break;
			case START_SIGN:
				beginSignProcess();
				break;
			case TRADE_FAILED:
				// Send failures also end the chip session; TRADE_AFTER_FAILED skips that step
				// because it comes from ending the session itself.
				tradeFailedProcess();
				tradeFailedStatus(msg.obj == null ? "" : (String)msg.obj);
				break;
			case TRADE_AFTER_FAILED:
				tradeFailedStatus(msg.obj == null ? "":(String)msg.obj);
				break;
			case TIME_OUT:
				tradeFailedProcess();
				tradeFailedStatus(getString(R.string.error_operator_timeout,getString(R.string.error_net)));
				break;
			case MAC_ERROR_PHONE:
				tradeFailedProcess();
				tradeFailedStatus(getString(R.string.error_trade,getString(R.string.error_phone_mac)));
				break;
			case MAC_ERROR_MSG8583:
				tradeFailedProcess();
				tradeFailedStatus(getString(R.string.error_trade,getString(R.string.error_msg_8583_mac)));
				break;
			}
		};
	};

	/**
	 * Counts down on the thread that created it, here the main thread, showing whole seconds left;
	 * reaching zero counts as a network timeout.
	 */
	class MyCountDown extends CountDownTimer {
		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates, e.g. 59400 ms shows 59.
			long left = millisUntilFinished / 1000;
			second.setText(""+left);
		}

		@Override
		public void onFinish() {
			second.setText("0");
			if(mc != null){
				mc.cancel();
			}
			// Same handling as a TIME_OUT message, done directly because the timer already runs on
			// the main thread.
			tradeFailedProcess();
			tradeFailedStatus(getString(R.string.error_operator_timeout,getString(R.string.error_net)));
		}
	}
}
