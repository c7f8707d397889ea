/*
 * Runs a card purchase. On creation it checks the network and the reader link, starts a 60-second
 * countdown, and on a worker thread builds an ISO 8583 purchase request from card data held in
 * AppContext. It encodes and sends that request, decodes the reply, and reports the outcome to the
 * main-thread handler as a message code. Each code leads to one of two places: the signing screen
 * or the failure screen, and both finish this activity. For IC cards, the issuer reply is first
 * handed back to the card reader, and the card data the reader returns is rebuilt into a
 * tag-length-value string for signing. The `sending` flag blocks the back key while a request is
 * in flight.
 */
package com.bramelin.mobile.ui.landi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.landicorp.android.mpos.reader.PBOCOnlineDataProcessListener;
import com.landicorp.android.mpos.reader.PBOCStopListener;
import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult;
import com.landicorp.android.mpos.reader.model.PBOCOnlineData;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.AppLog;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.request.RequestTransBean;
import com.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.bramelin.mobile.client.business.BusinessKcAccountImol;
import com.bramelin.mobile.client.core1.TimeOutException;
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
import com.bramelin.mobile.ui.UIKcSuccessOrFail;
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
 * The encoder and decoder are handed this activity, and generateMacWithPos is the InteractWithPos
 * method through which a MAC is obtained from the reader.
 */
public class LDKcTrading extends Activity implements View.OnClickListener,InteractWithPos{
	/**
	 * These are all `what` values posted to handler; the negative codes end on the failure screen
	 * and the positive ones lead on toward signing.
	 */
	private final static int TRADE_FAILED = -100;
	private final static int TRADE_AFTER_FAILED = -101;
	private final static int MAC_ERROR_PHONE = -600;
	private final static int MAC_ERROR_MSG8583 = -700;
	private final static int TIME_OUT = -200;
	private final static int TRADE_SUCCESS = 100;
	private final static int START_SIGN = 300;
	/**
	 * Hex text of the card data the reader returns after online processing; makeSignIC55 parses
	 * it.
	 */
	private String TCvalue;
	private TextView countDown,second;
	private MyCountDown mc;
	/**
	 * Filled from the decoded reply; dateSettlement followed by retrievalReferenceNumber forms the
	 * uniqueSrc passed to signing.
	 */
	private String retrievalReferenceNumber,dateSettlement,ICSystemRelated;
	/**
	 * Stays "99" until a reply is decoded, so an IC failure raised before decoding reports "99" to
	 * the reader.
	 */
	private String responseCode = "99";
	/**
	 * True while a request is in progress; onKeyDown refuses the back key while it is set.
	 */
	private boolean sending = true;
	/**
	 * mac is the value generateMacWithPos returned last; oldMac is written from the reader
	 * callback and is volatile so the polling loop sees the update; macFailed is set by the
	 * reader's error callback.
	 */
	private String mac = null;
	private volatile String oldMac = null;
	private volatile boolean macFailed = false;
	/**
	 * Built by makeSignIC55; when it is empty, beginSignProcess falls back to AppContext.field55.
	 */
	private String field55ForSign;
	/**
	 * Created as a field of the activity, so handleMessage runs on the UI thread; the worker
	 * threads and reader callbacks only post codes here.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Any result ends the in-flight state, which lets the back key work again.
			sending = false;
			switch (msg.what) {
				case TRADE_FAILED:	//交易失败
					// A message without a string gets an empty error text.
					String errMsg = msg.obj == null ? "" : (String) msg.obj;
					// Unlike the other failure codes, a plain TRADE_FAILED also reports the
					// decline to an IC reader before showing the failure screen.
					tradeFailedProcess(errMsg);
					break;
				case TRADE_AFTER_FAILED:	//处理后交易失败
					errMsg = msg.obj == null ? "" : (String) msg.obj;
					tradeFailedStatus(errMsg);
					break;
				case MAC_ERROR_PHONE:
					tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
					break;
				case MAC_ERROR_MSG8583:
					tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
					break;
				case TIME_OUT:
					tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
					break;
				case TRADE_SUCCESS:	//交易成功
					tradeSuccessProcess();
					break;
				// Posted by the reader callbacks after IC online processing, whatever that
				// processing returned.
				case START_SIGN:
					beginSignProcess();
					break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setupView must run before startBusiness, because the countdown's onTick writes to
		// `second`.
		setContentView(R.layout.transaction_layout);
		setupView();
		startBusiness();
	}
	
	/**
	 * A missing network or a missing M35 link goes straight to the failure screen, and no timer or
	 * thread is started.
	 */
	private void startBusiness() {
		if (Tools.isNetAvail(LDKcTrading.this)) {
			if (Tools.checkBtLink(DevizeType.M35)) {
				// The timer runs for 60 s and ticks every second; onFinish fails the trade even if
				// the worker thread is still waiting.
				mc = new MyCountDown(60 * 1000, 1000);
				mc.start();
				sending = true;
				// Network work runs off the UI thread; any exception that escapes sendTradeData is
				// reported as a failure tagged ":E45".
				new Thread() {
					@Override
					public void run() {
						try {
							sendTradeData();
						} catch (Exception e) {	//最外层,兜着所有的Exception
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E45");
						}
					};
				}.start();
			} else {
				tradeFailedStatus(getString(R.string.device_out));
			}
		} else {
			tradeFailedStatus(getString(R.string.network_not_connected));
		}
	}
	/**
	 * Runs on the worker thread and posts one handler message for each outcome: success, decline,
	 * transport error, timeout, MAC error or other exception.
	 */
	private void sendTradeData() {
		ExtendPayBean exBean = new ExtendPayBean();
		UnionPayBean unionBean = new UnionPayBean();
		exBean.setTransType(TransType.PURCHASE);
		unionBean.setProcessCode("000000");
		unionBean.setAmount(AppContext.amount);
		unionBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
		// The entry mode depends on the card type and on whether pinBlock equals that fixed value;
		// when it does, no PIN or security control info is added.
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				unionBean.setPosEntryModeCode("022");
			} else {
				unionBean.setPosEntryModeCode("021");
				unionBean.setPin(AppContext.pinBlock);
				unionBean.setSecurityControlInfo("2000000000000000");
			}
		} else if ("IC_CARD".equals(AppContext.cardType)) {
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				unionBean.setPosEntryModeCode("052");
			} else {
				unionBean.setPosEntryModeCode("051");
				unionBean.setPosPinCaptureCode("12");
				unionBean.setPin(AppContext.pinBlock);
				unionBean.setSecurityControlInfo("2000000000000000");
			}
			// Only IC cards carry the PAN, expiry, sequence number and field 55; magnetic cards
			// rely on the track 2 set below.
			unionBean.setPan(AppContext.debitCardNoField2);
			unionBean.setDateExpiration(AppContext.validity);
			unionBean.setCardSequenceNumber(AppContext.panSerial);
			unionBean.setICSystemRelated(AppContext.field55);
			unionBean.setNetMngInfoCode("000");
			unionBean.setTerminalAbility("5");
			unionBean.setCardConditionCode("0");
		}
		unionBean.setPosConditionCode("00");
		unionBean.setTrack2(AppContext.track2Data);
		unionBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
		unionBean.setCardAcceptorId(AppContext.getStoreCode());
		unionBean.setCurrencyCode("156");
		unionBean.setMsgTypeCode("22");
		unionBean.setBatchNo(AppContext.batchNo);
		unionBean.setOperator("01 ");	
		unionBean.setCustomField632(AppContext.getLocateData());
		exBean.setUnionPayBean(unionBean);
		try {
			// The encoder receives this activity; if it requests a MAC through generateMacWithPos,
			// this worker thread blocks in that polling loop.
			byte[] sendData = PosMessageEncoder.encoding(exBean,LDKcTrading.this);
			RequestTransBean req = new RequestTransBean();
			req.field5 = AppContext.getDevUniqueID();
			req.loginKey = AppContext.getLoginKey();
			req.macKey = AppContext.getMacKey();
			req.operatorCode = AppContext.getOperatorCode();
			req.setData(sendData);
			BusinessKcAccountImol imol = new BusinessKcAccountImol();
			// timeTrace first holds the start time and is then overwritten with the elapsed
			// milliseconds of the send.
			AppContext.timeTrace = System.currentTimeMillis();
			ResponseTransBean transBean = imol.send(req);
			AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;
			// Two response codes are checked: the transport code in transBean, then the ISO 8583
			// code in the decoded reply. Both must be "00" for success.
			if ("00".equals(transBean.responseCode)) {
				UnionPayBean repUnionBean = PosMessageDecoder.decoding(transBean.msg8583,LDKcTrading.this);
					// These are kept even on a decline, so the IC failure path can pass the
					// response code back to the reader.
					responseCode = repUnionBean.responseCode;
					ICSystemRelated = repUnionBean.ICSystemRelated;
					if ("00".equals(responseCode)) {
						dateSettlement = repUnionBean.getDateSettlement();
						// The fallbacks keep uniqueSrc from containing "null" when the reply omits
						// the settlement date or the reference number.
						dateSettlement = dateSettlement == null ? "1111" : dateSettlement;
						retrievalReferenceNumber = repUnionBean.getRetrievalReferenceNumber();
						retrievalReferenceNumber = retrievalReferenceNumber == null ? "203671381757":retrievalReferenceNumber;
						UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				} else {	
					// The decline text shown to the user is looked up in the message map by the
					// ISO response code.
					String errorMsg = AppContext.msgCodeMap.getByCode(responseCode, CodeType.TRANS);
					AppLog.i("debug-98 errorMsg:" + errorMsg);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
				}
			} else if ("01".equals(transBean.responseCode) || "02".equals(transBean.responseCode)) {
				AppLog.e("Trading-0");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,getString(R.string.error_phone_mac));
			} else {
				AppLog.e("Trading-1");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,getString(R.string.error_other_code));
			}
		} catch(TimeOutException e) {
			AppLog.e("Trading-2", e);
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
			AppLog.e("Trading-3", e);
			// An errorType of 1 means a phone-side MAC error; any other value is reported as an
			// 8583 message MAC error.
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			} 
		} catch (Exception e) {
			AppLog.e("Trading-4", e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
		}
	}
	
	/**
	 * 开始签购业务处理
	 */
	private void beginSignProcess() {
		// Marks orders for refresh, then hands the IC data and the reply references to LDSign.
		AppContext.updateOrders = true;
		Intent signIntent = new Intent(this, LDSign.class);
		if("IC_CARD".equals(AppContext.cardType)){
			// An empty field55ForSign means makeSignIC55 failed or was never reached, for example
			// after a reader error. In that case the field 55 from the request is used.
			if(TextUtils.isEmpty(field55ForSign)){
				signIntent.putExtra("field55ForSign", AppContext.field55);
			} else {
				signIntent.putExtra("field55ForSign", field55ForSign);
			}
		}
		// For example, with no settlement date in the reply this becomes "1111" followed by the
		// reference number.
		signIntent.putExtra("uniqueSrc", dateSettlement+retrievalReferenceNumber);
		signIntent.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
		// Cancelling here stops the timer's onFinish from opening the failure screen after signing
		// has begun.
		if(mc != null){
			mc.cancel();
		}
		signIntent.putExtra("activity_flag", "kc");
		startActivity(signIntent);
		finish();
	}

	/**
	 * 交易成功后业务处理
	 */
	private void tradeSuccessProcess() {
		// An IC card's reader must process the issuer reply before signing, so that runs on a new
		// thread; magnetic cards go straight to signing.
		if ("IC_CARD".equals(AppContext.cardType)) {
			new Thread() {
				public void run() {
					try {
						PBOCOnlineData onlineData = new PBOCOnlineData();
						onlineData.setAuthRespCode(Tools.getBytes(responseCode));
						// ICSystemRelated is the hex field 55 from the reply, converted to bytes
						// for the reader.
						onlineData.setOnlineData(Tools.toByteArray(ICSystemRelated));
						AppLog.i("responseCode:"+responseCode);
						onlineProcessSucc(onlineData);
					} catch (Exception e) {
						// If the online data cannot be built or the reader call throws, the
						// failure screen shows ":E48" with the confirm-order notice.
						UIHelper.sendMsgToHandler(handler,TRADE_AFTER_FAILED, getString(R.string.error_call_dev,":E48") + getString(R.string.error_conform_order));	
					}
				}
			}.start();
		} else {
			//去签购界面
			beginSignProcess();
		}
	}
	
	/**
	 * 交易失败处理
	 */
	private void tradeFailedProcess(final String errorMsg) {
		// For IC cards, the decline code is sent to the reader on a separate thread without
		// waiting for it to finish.
		if ("IC_CARD".equals(AppContext.cardType)) {
			new Thread() {
				public void run() {
					try {
						PBOCOnlineData onlineData = new PBOCOnlineData();
						AppLog.e("-=-=-=-=-=-=error:"+responseCode);
						onlineData.setAuthRespCode(Tools.getBytes(responseCode));
						AppContext.landiMPOS.onlineDataProcess(onlineData, new PBOCOnlineDataProcessListener() {
							public void onError(int errCode, String msg) {
								// A reader error here is posted as TRADE_AFTER_FAILED with ":E50#"
								// and the reader's error code.
								UIHelper.sendMsgToHandler(handler,TRADE_AFTER_FAILED, getString(R.string.error_call_dev,":E50#")+errCode +getString(R.string.error_conform_order));	
							}
							@Override
							public void onPBOCOnlineDataProcess(
									OnlineDataProcessResult arg0) {
							}
						});
					} catch (Exception e) {
						AppLog.e("onlineDataProcess error:", e);
						UIHelper.sendMsgToHandler(handler,TRADE_AFTER_FAILED, getString(R.string.error_call_dev,":E51") + getString(R.string.error_conform_order));	
					}
				}
			}.start();
		}
		// The failure screen opens right away on this thread, independent of the reader call
		// started above.
		sending = false;
		tradeFailedStatus(errorMsg);
		if(mc != null){
			mc.cancel();
		}

	}
	
	/**
	 * 交易成功后，处理终端发来的数据 
	 */
	private void onlineProcessSucc(PBOCOnlineData onlineData) {
		// Every path here ends in START_SIGN: a reader error, no card data returned, or either
		// outcome of PBOCStop. Signing therefore goes ahead even when the reader step fails.
		AppContext.landiMPOS.onlineDataProcess(onlineData, new PBOCOnlineDataProcessListener() {
			@Override
			public void onError(int errCode, String msg) {
				UIHelper.sendMsgToHandler(handler, START_SIGN);
			}
			@Override
			public void onPBOCOnlineDataProcess(OnlineDataProcessResult result) {
				byte[] field55Bytes = result.getICCardData();
				if(field55Bytes == null){
					UIHelper.sendMsgToHandler(handler, START_SIGN);
				}else{
					// The returned card bytes are kept as hex text, because makeSignIC55 parses
					// TCvalue as a TLV string.
					TCvalue = ISO8583Utile.bytesToHexString(field55Bytes);
					AppLog.i("onPBOCOnlineDataProcess");
					field55ForSign = makeSignIC55();
					// field55ForSign is assigned before PBOCStop, so START_SIGN always finds the
					// rebuilt value.
					AppContext.landiMPOS.PBOCStop(new PBOCStopListener() {			
						@Override
						public void onError(int errorCode, String error) {
							AppLog.i("交易失败2："+errorCode+error);
							UIHelper.sendMsgToHandler(handler, START_SIGN);
						}
						@Override
						public void onPBOCStopSuccess() {
							AppLog.i("emv end..");
							UIHelper.sendMsgToHandler(handler, START_SIGN);
						}
					});
				}
			}
		});
	}
	 
	/**
	 * 签名，传的55域BCD和ASCII码不一样
	 */
	private  String makeSignIC55(){
		// Rebuilds nine tags from TCvalue in fixed order: 9F26, 95, 4F, 5F34, 9B, 9F36, 82, 9F37,
		// 50. A missing tag is written with length "00", and any exception yields "".
		StringBuilder sb;
		String field55ForSign="";
		try{
			sb = new StringBuilder();
			Map<String, TlvModel> tlvmap = TlvTools.builderTlvMap(TCvalue);
			TlvModel _9F26 = tlvmap.get("9F26");
			if (_9F26 != null) {
				// For most tags the length byte is a constant and the stored value is appended as
				// is, without checking its size. A missing 95, for example, becomes "9500".
				sb.append("9F2608");
				sb.append(_9F26.getValue());
			} else {
				sb.append("9F2600");
			}
			TlvModel _95 = tlvmap.get("95");
			if (_95 != null) {
				sb.append("9505");
				sb.append(_95.getValue());
			} else {
				sb.append("9500");
			}
			TlvModel _4F = tlvmap.get("4F");
			if (_4F != null) {
				// The value is already hex, and the length byte is its byte count. For example, a
				// 14-character value gives a length of "07".
				String AID=_4F.getValue();
				int len =AID.length() / 2;
				String lenStr = ISO8583Utile.StringFillLeftZero(Integer.toHexString(len).toUpperCase(), 2);
				sb.append("4F");
				sb.append(lenStr);
				sb.append(AID);
			} else {
				sb.append("4F00");
			}
			TlvModel tlv5F34 = tlvmap.get("5F34");
			String panSn = tlv5F34 == null ? null : tlv5F34.getValue();
			if (panSn != null) {
				sb.append("5F3402");
				// The value is padded with StringFillLeftZero to width 4, matching the declared
				// two-byte length "02".
				sb.append(ISO8583Utile.StringFillLeftZero(panSn, 4));
			} else {
				sb.append("5F3400");
			}
			TlvModel tlv9B = tlvmap.get("9B");
			String tsi = tlv9B == null ? null : tlv9B.getValue();
			if (tsi != null) {
				sb.append("9B02");
				sb.append(tsi);
			} else {
				sb.append("9B00");
			}
			TlvModel _9F36 = tlvmap.get("9F36");
			if (_9F36 != null) {
				sb.append("9F3602");
				sb.append(_9F36.getValue());
			} else {
				sb.append("9F3600");
			}
			TlvModel _82 = tlvmap.get("82");
			if (_82 != null) {
				sb.append("8202");
				sb.append(_82.getValue());
			} else {
				sb.append("8200");
			}
			TlvModel _9F37 = tlvmap.get("9F37");
			if (_9F37 != null) {
				sb.append("9F3704");
				sb.append(_9F37.getValue());
			} else {
				sb.append("9F3700");
			}
			TlvModel _50 = tlvmap.get("50");
			if (_50 != null) {
				String appName = _50.getValue();
				// Unlike 4F, an odd character count rounds up: 9 characters give 5 bytes, so "05",
				// while 16 characters give "08".
				int len=appName.length();
				if(len%2==0){
					len=len/2;
				}else{
					len=len/2+1;
				}
				String lenStr = ISO8583Utile.StringFillLeftZero(Integer.toHexString(len).toUpperCase(), 2);
				sb.append("50");
				sb.append(lenStr);
				sb.append(appName);
			} else {
				sb.append("5000");
			}
			field55ForSign = sb.toString();
		}catch (Exception e) {
			field55ForSign="";
			AppLog.e("TC value error data");
		}
		AppLog.i("field55 for sign length:" + field55ForSign.length());
		return field55ForSign;	
	}

	/**
	 * 检查基站数据是否需要重发
	 */
	private boolean needSendBaseStationInfo(){
		// The decision depends on the saved last-locate time, read as a date part and a time part
		// split at a space. No saved time, or a saved time from another day, means send and save
		// the current time.
		boolean isNeedSend = true;
		String sendTime = AppContext.getLastLocateTime();
		AppLog.i("field63 sendTime:" + sendTime);
		if("".equals(sendTime)){
			AppContext.setLastLocateTime(this);
			AppLog.i("no send time saved! sending..");
		}else{
			SimpleDateFormat ft=new SimpleDateFormat ("yyyy-MM-dd", Locale.US);
			String date=ft.format(new Date());
			String timeDate=sendTime.split(" ")[0];
			if(!date.equals(timeDate)){
				AppContext.setLastLocateTime(this);
				AppLog.i("no current day! sending..");
			}else{
				SimpleDateFormat sdf1 = new SimpleDateFormat ("HH:mm:ss", Locale.US);
				Date timeRecord = null;
				Date timeNow = null;
				Date timeCompare18 = null;
				Date timeCompare12 = null;
				Date timeCompare06 = null;
				try {
					timeRecord = sdf1.parse(sendTime.split(" ")[1]);
					timeNow = sdf1.parse(sdf1.format(new Date()));
					timeCompare18 = sdf1.parse("18:00:00");
					timeCompare12 = sdf1.parse("12:00:00");
					timeCompare06 = sdf1.parse("06:00:00");
				} catch (ParseException e) {
					AppLog.e("Trading-6",e);
				}
				// On the same day: a time recorded after 18:00 means no send. After 12:00, send
				// only once now is past 18:00; after 06:00, send only once now is past 12:00. At
				// or before 06:00, no send. For example, recorded 13:05 and now 18:30 gives a send
				// and saves a new time, while now 17:00 gives none.
				if(timeCompare18.compareTo(timeRecord) == -1){
					AppLog.i("send time > 18:00!");
					isNeedSend = false;
				}else if(timeCompare12.compareTo(timeRecord) == -1){
					if(timeCompare18.compareTo(timeNow) == -1){
						AppContext.setLastLocateTime(this);
						AppLog.i("send time 12:00 - 18:00 and now time > 18:00 sending..");
					}else{
						AppLog.i("send time 12:00 - 18:00 and now time < 18:00");
						isNeedSend = false;
					}
				}else if(timeCompare06.compareTo(timeRecord) == -1){
					if(timeCompare12.compareTo(timeNow) == -1){
						AppContext.setLastLocateTime(this);
						AppLog.i("send time 06:00 - 12:00 and now time > 12:00  sending..");
					}else{
						AppLog.i("send time 06:00 - 12:00 and now time < 12:00");
						isNeedSend = false;
					}
				}else{
					isNeedSend = false;
				}
			}
		}	
		return isNeedSend;
	}
	/**
	 * 计算MAC
	 */
	@Override
	public String generateMacWithPos(String macCode) {
		// The MAC arrives through an asynchronous reader callback, so this method polls for it
		// every 200 ms, up to 101 times (about 20 seconds), and blocks the calling thread while it
		// does. A result counts only when it differs from the MAC this method returned last time.
		// If no new value arrives, an exception is thrown.
		macFailed = false;
		// Eight zero bytes, written as sixteen hex zeros, are appended to the MAC input before it
		// is converted to bytes for the reader.
		AppContext.landiMPOS.calculateMac(Tools.hexString2ByteArray(macCode + "0000000000000000"),
				new BasicReaderListeners.CalcMacListener() {
					@Override
					public void onError(final int errorCode, final String msg) {
						AppLog.i("计算mac失败:" + errorCode + "," + msg);
						macFailed = true;
					}
					@Override
					public void onCalcMacSucc(byte[] bytes) {
						try {
							// The reader's MAC bytes are read as ASCII text, which becomes the
							// returned string.
							oldMac = new String(bytes, "US-ASCII");
						} catch (UnsupportedEncodingException e) {
						}
						AppLog.i("get mac:" + oldMac);
					}// 异步获取结果，此处需要循环等待获取
				});
		int i = 0;
		while (i <= 100) {
			try {
				Thread.sleep(200);
				AppLog.i("sleep oldMac" + oldMac + ",mac:" + mac);
				// A reader error is checked after each sleep, so it ends the wait early with an
				// exception.
				if (macFailed) {
					throw new IllegalStateException("calculate mac failed");
				}
				if (oldMac == null || oldMac.equals(mac)) {
					i++;
					continue;
				} else {
					mac = oldMac;
					break;
				}
			} catch (InterruptedException e) {}
		}
		// i exceeds 100 only when the loop ran out without finding a new MAC.
		if (i > 100) {
			throw new IllegalStateException("mac not returned by reader");
		}
		AppLog.i("generate mac: " + mac);
		return mac;		
	}

	private void tradeFailedStatus(String errMsg) {	
		// All failures end here: the timer is cancelled and the result screen gets state "fail"
		// and the message before this activity finishes.
		AppContext.updateOrders = true;
		sending = false;	
		if (mc != null) {
			mc.cancel();
		}
		Intent failIntent = new Intent(this, UIKcSuccessOrFail.class);
		failIntent.putExtra("state", "fail");
		failIntent.putExtra("errMsg", errMsg);
		startActivity(failIntent);
		finish();
	}
	
	/**
	 * View初始化
	 */
	private void setupView() {
		// Only the countdown text is looked up, because MyCountDown updates it.
		second=(TextView)findViewById(R.id.second);
	}
	/**
	 * View的回调函数
	 */
	@Override
	public void onClick(View v) {
		// Continuing returns to the consume screen; a VIP flag of "S" or "Y" picks the VIP screen
		// instead and passes the VIP content along.
		switch (v.getId()) {
		case R.id.swipe_continue:{
			if( !TextUtils.equals("S", AppContext.getVipFlag()) && !TextUtils.equals("Y", AppContext.getVipFlag())){
				startActivity(new Intent(this, ConsumeScreen.class));
			}else{
				Intent intentVip=new Intent(this, ConsumeScreenVip.class);
				intentVip.putExtra("content", AppContext.getVipContent());
				startActivity(intentVip);
			}
			finish();
			break;
		}
		case R.id.contact:{
			ContactDialog customBuilder = new ContactDialog(this, R.style.check_device_dialog);
			customBuilder.show();
			break;
		}
		}
	}
	/**
	 * 监听物理按键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed and do nothing.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		}
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// While a request is in flight, back only shows a toast; otherwise it navigates like
			// swipe_continue.
			if (sending) {
				Tools.showToast(LDKcTrading.this,
						getString(R.string.trading));
			} else {
				if( !TextUtils.equals("S", AppContext.getVipFlag()) && !TextUtils.equals("Y", AppContext.getVipFlag())){
					startActivity(new Intent(this, ConsumeScreen.class));
				}else{
					Intent intentVip=new Intent(this, ConsumeScreenVip.class);
					intentVip.putExtra("content", AppContext.getVipContent());
					startActivity(intentVip);
				}
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Ondestroy
	 */
	@Override
	protected void onDestroy() {	
		// Cancelling the timer keeps onFinish from opening the failure screen after this activity
		// is destroyed.
		if (mc != null) {
			mc.cancel();
		}
		handler = null;			
		super.onDestroy();
	}
	
	/**
	 * 定时器
	 */
	class MyCountDown extends CountDownTimer {
		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates: 59,500 ms left shows "59".
			long left = millisUntilFinished / 1000;
			second.setText("" + left);
		}
		@Override
		public void onFinish() {
			second.setText("0");
			if(mc != null){
				mc.cancel();
			}
			// Running out of time gives the same message as a network TIME_OUT from sendTradeData.
			tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
		}
	}
	
}
