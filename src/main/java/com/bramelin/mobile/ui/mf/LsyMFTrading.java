/*
 * Runs one card purchase from the UI: it builds the purchase message from AppContext, sends it on
 * a worker thread, and routes the outcome back to the UI thread as handler messages. A 60-second
 * countdown runs beside each send. Success goes to the signature page; for IC cards the reader
 * first gets the issuer data. Replies C1 or C2 open an input page through startActivityForResult,
 * and the result comes back to onActivityResult. That result restarts the timer and sends a
 * verification request built from dataContainer. The same handler handles that reply, so the input
 * loop can repeat.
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

/**
 * 交易处理页
 */
public class LsyMFTrading extends Activity implements View.OnClickListener,InteractWithPos {

	/**
	 * Views looked up once in setupView; tradeFailedStatus, tradePause and the countdown redraw
	 * them to show the current state.
	 */
	private RelativeLayout contentRL;
	private ImageView transactionResult;
	private TextView second, tradeTitle, failReason, failLabel, countDownLabel,
			secondLabel;
	private Button swipeContinue;

	/**
	 * Message codes (msg.what) that the worker threads and callbacks post to handler; each one
	 * picks a branch in handleMessage.
	 */
	private static final int TRADE_FAILED = -100;
	private static final int TRADE_SUCCESS = 100;
	private static final int TRADE_PAUSE = 50;
	private static final int TRADE_CONTINUE = 60;
	private static final int TIME_OUT = -200;
	private static final int MAC_ERROR_PHONE = -600;
	private static final int MAC_ERROR_MSG8583 = -700;
	
	private static final int START_SIGN = 300;
	private static final int TRADE_AFTER_FAILED = -101;
	/**
	 * The current 60-second timer. startBusiness and continueTrade each replace it, and every end
	 * state cancels it.
	 */
	private MyCountDown mc;
	
	/**
	 * Filled from the success reply by either sender and read by beginSignProcess to build
	 * uniqueSrc for the signature page.
	 */
	private String dateSettlement;// 结算日期
	private String retrievalReferenceNumber;// 交易检索号
	/**
	 * Chip data for the signature page, built by makeSignIC55. An empty value makes
	 * beginSignProcess fall back to AppContext.field55.
	 */
	private String field55ForSign;// 芯片交易数据
	/**
	 * Response code of the latest decoded reply. It starts as "99", so tradeFailedProcess has a
	 * code to give the reader even when no reply was decoded.
	 */
	private String responseCode = "99";
	/**
	 * Field 55 from the latest reply; tradeSuccessProcess passes it to the reader as online data.
	 */
	private String ICSystemRelated;//55域数据
	/**
	 * Hex of the IC data the reader returned after online processing; makeSignIC55 parses it as
	 * TLV.
	 */
	private String TCvalue;
	/**
	 * Error code shown by tradeFailedStatus when it gets an empty reason.
	 */
	private String transErrCode;
	
	/**
	 * While true, Back only shows a toast. Every handler message clears it, and each send start
	 * sets it again.
	 */
	private boolean sending = true;
	private String mac =null;
	/**
	 * Written by the reader's MAC callback and polled by generateMacWithPos on another thread,
	 * hence volatile; null means no MAC yet.
	 */
	private volatile String oldMac =null;
	private volatile boolean macFailed = false;
	/**
	 * Holds the state of the verification loop: trace fields copied from the paused reply, the
	 * process code to send, and the user's input from the input page.
	 */
	private DataContainer dataContainer = new DataContainer();

	/**
	 * Created during activity construction, so handleMessage runs on the UI thread; the worker
	 * threads reach the views only through the codes they post here.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Any message means the current send has ended, so Back is allowed again whatever the
			// outcome.
			sending = false;//强制性置为false
			switch (msg.what) {
			// Only redraws the failure screen. The reader is not contacted again;
			// tradeFailedProcess does that for TRADE_FAILED.
			case TRADE_AFTER_FAILED:
				tradeFailedStatus((String) (msg.obj == null ? "" : msg.obj));
				break;
			case TRADE_FAILED:
				tradeFailedProcess((String) (msg.obj == null ? "" : msg.obj));
				break;
			case TRADE_SUCCESS:
				tradeSuccessProcess();
				break;
			case START_SIGN:
				beginSignProcess();
				break;
			case TIME_OUT:
				if (mc != null) {
					mc.cancel();
				}
				tradeFailedStatus(getString(R.string.error_operator_timeout,
						getString(R.string.error_net)));
				break;
			case MAC_ERROR_PHONE:
				if (mc != null) {
					mc.cancel();
				}
				tradeFailedStatus(getString(R.string.error_trade,
						getString(R.string.error_phone_mac)));
				break;
			case MAC_ERROR_MSG8583:
				if (mc != null) {
					mc.cancel();
				}
				tradeFailedStatus(getString(R.string.error_trade,
						getString(R.string.error_msg_8583_mac)));
				break;
			// A C-code reply: stop the timer, copy the reply's trace fields into dataContainer,
			// then open the input page.
			case TRADE_PAUSE:
				tradePause();
				UnionPayBean resBean = (UnionPayBean) msg.obj;
				remeberData(resBean);
				startInputData(resBean);
				break;
			case TRADE_CONTINUE:
				// arg1 1024 is the timer-ended result from the input page. The verify code is
				// requested again instead of sending the user's input.
				if(msg.arg1 == 1024){//过了60s  返回处理
					reReqVerifyCode();
				}else{
					continueTrade();
				}
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transaction_layout);
		setupView();
		// Starts the first send before dataContainer is replaced on the next line; sendTradeData
		// never reads dataContainer, which is only used after a TRADE_PAUSE.
		startBusiness();
		dataContainer = new DataContainer();
	}

	/**
	 * Checks the network, then the MF device link, and only then starts the timer and the send
	 * thread. A failed check shows its message directly, with no timer and no send.
	 */
	private void startBusiness() {
		if (Tools.isNetAvail(this)) {
			if (Tools.checkBtLink(DevizeType.MF)) {
				mc = new MyCountDown(60 * 1000, 1000);
				mc.start();
				sending = true;
				// The network call runs off the UI thread. An exception that escapes sendTradeData
				// still ends the wait, as TRADE_FAILED with ":E45".
				new Thread() {
					public void run() {
						try {
							sendTradeData();
						} catch (Exception e) {
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
									":E45");
						}
					}
				}.start();
			} else {
				tradeFailedStatus(getString(R.string.device_out));
			}
		} else {
			tradeFailedStatus(getString(R.string.network_not_connected));
		}
	}
	
	/**
	 * 向支付端发送交易数据
	 */
	private void sendTradeData() {
		// The purchase message takes amount, trace number, card data, terminal and store codes
		// from AppContext. Every outcome, including each exception type, ends as exactly one
		// handler message.
		ExtendPayBean extendPayBean = new ExtendPayBean();
		UnionPayBean unionPayBean = new UnionPayBean();
		
		extendPayBean.setTransType(TransType.PURCHASE);
		unionPayBean.setProcessCode("000000");
		unionPayBean.setAmount(AppContext.amount);
		unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
		
		// The entry-mode code depends on card type and on whether a PIN block was entered. A PIN
		// block also brings security control info, plus a PIN capture code for IC cards.
		if("MAGNETIC_CARD".equals(AppContext.cardType)){// 磁条卡
			if("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)){
				// pin错误或者未输入
				unionPayBean.setPosEntryModeCode("022");
			}else{
				unionPayBean.setPosEntryModeCode("021");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
		}else if("IC_CARD".equals(AppContext.cardType)){// 芯片卡
			if("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)){
				// pin错误或者未输入
				unionPayBean.setPosEntryModeCode("052");
			}else{
				unionPayBean.setPosEntryModeCode("051");
				unionPayBean.setPosPinCaptureCode("12");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
			// PAN, expiry, card sequence and field 55 are set only for IC cards. Track 2 is set
			// below for both card types.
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
		unionPayBean.setMsgTypeCode("22");
		unionPayBean.setBatchNo(AppContext.batchNo);	
		unionPayBean.setOperator("01 ");
		unionPayBean.setCustomField632(AppContext.getLocateData());
		extendPayBean.setUnionPayBean(unionPayBean);
		
		try {
			
			// The encoder gets this activity as its InteractWithPos, the type whose
			// generateMacWithPos asks the reader for a MAC.
			byte[] sendData = PosMessageEncoder.encoding(extendPayBean,this);
			
			RequestTransBean requestTransBean = new RequestTransBean();			
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			BusinessInterface<ResponseTransBean, RequestTransBean> ishuaBiz = 
					new LsyBusinessIshuaAPITransImpl();
			// Tags the request with the external order number and "B02|LSY"; sendVerifyData sends
			// its data without these.
			requestTransBean.setData(sendData, AppContext.extOrderNo,"B02|LSY");

			// AppContext.timeTrace ends up holding how long the send took in milliseconds: start
			// time here, elapsed time after the reply.
			AppContext.timeTrace = System.currentTimeMillis();
			printLog(requestTransBean);
			ResponseTransBean responseTransBean = ishuaBiz.send(requestTransBean);				
			AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;
			LefuLogger.info("返回码-responseTransBean.responseCode----" + responseTransBean.responseCode);
			// Two levels of result. The outer responseCode says whether the transport call worked.
			// Only "00" there leads to decoding the 8583 reply, whose own responseCode decides the
			// trade.
			if("00".equals(responseTransBean.responseCode)){					
				UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583,this);
				responseCode = resBean.responseCode;
				LefuLogger.info("返回码-resBean.responseCode----" + responseCode);
				ICSystemRelated = resBean.ICSystemRelated;
				
				if("00".equals(responseCode)){
					AppContext.TXisNeedrf = true;
					
					// The amount is cleared only on an approved purchase, so a failed one leaves
					// it for a retry from the amount screen.
					AppContext.amount = "";
					AppContext.amountForShow = "";
					
					dateSettlement = resBean.getDateSettlement();
					// If the reply has no settlement date or reference number, fixed fallback
					// values are used, so uniqueSrc and AppContext.externalId are never null.
					dateSettlement = (dateSettlement == null) ? "1111" : dateSettlement;
					
					AppContext.externalId = resBean.getRetrievalReferenceNumber();
					AppContext.externalId = (AppContext.externalId == null) ? "203671381757" : AppContext.externalId;
					retrievalReferenceNumber = AppContext.externalId;
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);		
				}else if ("C1".equals(responseCode) || "C2".equals(responseCode)) {	
					//发送给刷卡页处理
					UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, resBean);
				} else{
					// Without errMsg, the response code is looked up in the code map. With one,
					// errMsg is read as hex text and looked up in transErrMsgMap, falling back to
					// the code map when that gives nothing.
					if(TextUtils.isEmpty(resBean.errMsg)){
						transErrCode = responseCode;
						String errorMsg = AppContext.msgCodeMap.getByCode(responseCode, CodeType.TRANS);		
						UIHelper.sendMsgToHandler(handler, TRADE_FAILED,errorMsg);
					}else{
						transErrCode = Tools.convertHexToString(resBean.errMsg);
						String errorMsg = AppContext.transErrMsgMap.get(transErrCode);
						errorMsg = TextUtils.isEmpty(errorMsg) ? AppContext.msgCodeMap.getByCode(responseCode, CodeType.TRANS)
								: errorMsg;
						LefuLogger.error("transErrCode---" + transErrCode);
						UIHelper.sendMsgToHandler(handler, TRADE_FAILED,errorMsg);
					}
				}	
			}else if ("01".equals(responseTransBean.responseCode) || 
					"02".equals(responseTransBean.responseCode)){
				// Outer codes "01" and "02" are both shown as the phone-side MAC error; any other
				// outer code gets the generic message.
				LefuLogger.error("Trading-0");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));				
			}else{
				LefuLogger.error("Trading-1");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));	
			}			
		}catch (TimeOutException e) {
			LefuLogger.error("Trading-2",e);
			UIHelper.sendMsgToHandler(handler, TIME_OUT);	
		} catch (MacCheckException e) {
			LefuLogger.error("Trading-3",e);
			// errorType 1 means the phone-side MAC failed; any other value is reported as the 8583
			// message MAC failing.
			if(1 == e.errorType){
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);					
			}else{
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);					
			}
		}catch(Exception e){
			LefuLogger.error("Trading-4",e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));	
		}	
	}
	
	/**
	 * Logs the request context just before the send. Only operator code, device id, batch, store
	 * and terminal codes, trace number, amount and PAN serial are written in clear.
	 */
	private void printLog(RequestTransBean requestTransBean){
		StringBuffer sb = new StringBuffer();
		// 密钥、磁道及PIN数据不写入日志
		sb.append("requestTransBean.operatorCode:" + requestTransBean.operatorCode)
		.append("  requestTransBean.macKey : ***")
		.append(" requestTransBean.loginKey ***")
		.append(" requestTransBean.field5 " + requestTransBean.field5)
		.append(" .idNoForCCPB ***")
		.append(" .batchNo " + AppContext.batchNo)
		.append(" .creditCardNoField48 ***")
		.append(" .getStoreCode " + AppContext.getStoreCode())
		.append(" .getTerminalCode " + AppContext.getTerminalCode())
		.append(" .track2Data ***")
		.append(" .systemTrackingNumber " + AppContext.systemTrackingNumber)
		.append(" .amount " + AppContext.amount)
		.append(" .field55 ***")
		.append(" .panSerial " + AppContext.panSerial)
		.append(" .validity ***")
		.append(" .pinBlock ***");
		LefuLogger.info(sb.toString());
	}

	/**
	 * Ends this page and hands the trade to LsyMFSign; it also sets updateOrders so the order list
	 * reloads.
	 */
	private void beginSignProcess() {
		AppContext.updateOrders = true;
		Intent i = new Intent(LsyMFTrading.this, LsyMFSign.class);
		if ("IC_CARD".equals(AppContext.cardType)) {
			if(TextUtils.isEmpty(field55ForSign)){
				i.putExtra("field55ForSign", AppContext.field55);
			}else{
				i.putExtra("field55ForSign", field55ForSign);
			}
		}
		// uniqueSrc joins settlement date and reference number, e.g. fallback "1111" plus
		// "123456789012" gives "1111123456789012".
		i.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
		i.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
		
		if(mc != null){
			mc.cancel();
		}
		
		startActivity(i);
		finish();
	}

	private void tradeSuccessProcess() {
		// Magnetic cards go straight to signing. IC cards first give the reader the approval code
		// and field 55 on a worker thread, and onlineProcessSucc posts START_SIGN on every path.
		if ("IC_CARD".equals(AppContext.cardType)) {
			new Thread() {
				public void run() {
					try {
						PBOCOnlineData onlineData = new PBOCOnlineData();
						onlineData.setAuthRespCode(responseCode);
						onlineData.setOnlineData(ICSystemRelated);
						onlineProcessSucc(onlineData);
					} catch (Exception e) {
						// Only an exception thrown while starting the reader call lands here. It
						// shows a failure telling the user to confirm the order; the trade was
						// already approved.
						UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
								getString(R.string.error_call_dev, ":E48")
										+getString(R.string.error_conform_order) );
					}
				}
			}.start();
		} else {
			beginSignProcess();
		}

	}

	/**
	 * The failure screen and timer cancel happen at once. For IC cards, a worker thread also tells
	 * the reader the decline code; a reader error later redraws the screen with ":E50#" and its
	 * code.
	 */
	private void tradeFailedProcess(String errorMsg) {
		if ("IC_CARD".equals(AppContext.cardType)) {
			new Thread() {
				public void run() {
					try {
						PBOCOnlineData onlineData = new PBOCOnlineData();
						LefuLogger.error("-=-=-=-=-=-=error:"+responseCode);
						onlineData.setAuthRespCode(responseCode);
						AppContext.mfapi.MfonlineDataProcess(onlineData,
								new PBOCOnlineDataProcessListener() {
									@Override
									public void onPBOCOnlineDataProcess(
											OnlineDataProcessResult arg0) {
									}
									@Override
									public void onError(int errCode, String errorMsg) {
										LefuLogger.info("arg1++++++=="+errorMsg);
										UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
												getString(R.string.error_call_dev, ":E50#") + errCode
														+getString(R.string.error_conform_order));
									}
								});

					} catch (Exception e) {
						LefuLogger.error("onlineDataProcess error:",e);
						UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
								getString(R.string.error_call_dev, ":E51")
										+ getString(R.string.error_conform_order));
					}
				}
			}.start();
		}
		
		sending = false;
		tradeFailedStatus(errorMsg);
		
		if(mc != null){
			mc.cancel();
		}
		
	}

	/**
	 * Every branch, including reader errors and a missing IC data block, ends in START_SIGN, so an
	 * approved trade always reaches the signature page. Only the value of field55ForSign changes.
	 */
	private void onlineProcessSucc(PBOCOnlineData onlineData) {

		AppContext.mfapi.MfonlineDataProcess(onlineData,new PBOCOnlineDataProcessListener() {

					@Override
					public void onPBOCOnlineDataProcess(OnlineDataProcessResult result) {
						byte[] ICData = result.getICCardData();
						if (ICData == null) {
							UIHelper.sendMsgToHandler(handler, START_SIGN);
						} else {
							// With IC data, the TLV for signing is built first and the PBOC
							// session is stopped after. Signing starts whether the stop succeeds
							// or fails.
							TCvalue = ISO8583Utile.bytesToHexString(ICData);
							field55ForSign = makeSignIC55();
							AppContext.mfapi.MfPBOCStop(
									new PBOCStopListener() {
										@Override
										public void onPBOCStopSuccess() {
											UIHelper.sendMsgToHandler(handler,START_SIGN);
										}
										@Override
										public void onError(int errCode, String arg1) {
											UIHelper.sendMsgToHandler(handler, START_SIGN);
										}
									});
						}
					}

					@Override
					public void onError(int errCode, String arg1) {
						UIHelper.sendMsgToHandler(handler, START_SIGN);
					}
					
				});
		

	}

	/**
	 * Rebuilds a fixed set of tags from TCvalue, in this order: 9F26, 95, 4F, 5F34, 9B, 9F36, 82,
	 * 9F37, 50. Each tag is written with a length of its own. A tag missing from the map makes
	 * getValue throw, and the catch then returns "".
	 */
	private String makeSignIC55() {
		String result = "";

		try {
			StringBuilder sb = new StringBuilder();
			Map<String, TlvModel> tlvmap = TlvTools
					.builderTlvMap(TCvalue);
			TlvModel tlv9F26 = tlvmap.get("9F26");
			// Most lengths are fixed byte counts written as hex ("08" means 8 bytes). The stored
			// value is appended as it is, without checking that it matches.
			sb.append("9F2608");
			sb.append(tlv9F26.getValue());

			TlvModel tlv95 = tlvmap.get("95");
			sb.append("9505");
			sb.append(tlv95.getValue());

			sb.append("4F");
			String AID = tlvmap.get("4F").getValue();
			// The AID length is computed: 12 hex chars give 6 bytes, written as "06".
			int len = AID.length() / 2;
			String lenStr = ISO8583Utile.StringFillLeftZero(
					Integer.toHexString(len).toUpperCase(), 2);
			sb.append(lenStr);
			sb.append(AID);

			String panSn = tlvmap.get("5F34").getValue();
			sb.append("5F3402");
			// The card sequence value is left-padded to 4 hex chars, e.g. "1" becomes "0001", to
			// match the length of 02.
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
			// For the application name, an odd char count rounds up: 11 chars give 6, written
			// "06"; 12 chars also give "06".
			int len2 = appName.length();
			if (len2 % 2 == 0) {
				len2 = len2 / 2;
			} else {
				len2 = (len2 / 2) + 1;
			}
			String len2Str = ISO8583Utile.StringFillLeftZero(
					Integer.toHexString(len2).toUpperCase(), 2);
			sb.append(len2Str);
			sb.append(appName);
			result = sb.toString();
		} catch (Exception e) {
			result = "";
			LefuLogger.error("TC value error data:" + TCvalue);
		}
		return result;
	}

	@Override
	public String  generateMacWithPos(String macXORSource){
		
		// Clears the previous call's result first, so a MAC left over from an earlier request is
		// never returned.
		oldMac = null;
		mac = null;
		macFailed = false;
		// Appends 16 zero hex chars, i.e. 8 zero bytes, to the source before turning it into bytes
		// for the reader.
		AppContext.mfapi.MfcalculateMac(Tools.hexString2ByteArray(macXORSource + "0000000000000000"),
				new CalcMacListener(){

					@Override
					public void onCalcMacSucc(byte[] MAC) {
						try {
							// The reader's MAC bytes are turned into a string as US-ASCII.
							oldMac = new String(MAC, "US-ASCII");
						} catch (UnsupportedEncodingException e) {
						}
					}

					@Override
					public void onError(int errCode, String errMsg) {
						macFailed = true;
					}
					
				});
		
		
		// 等待设备回调返回新的MAC，被中断时不计入等待次数
		int i = 0;
		// Polls every 200 ms while i runs from 0 to 100: 101 polls, about 20.2 s. If no MAC has
		// arrived by then, the method returns null.
		while(i<=100){
			try {
				Thread.sleep(200);
				if(oldMac!=null){
					mac = oldMac;
					break;
				}
				if(macFailed){
					// The IllegalStateException is not caught by the InterruptedException handler,
					// so it leaves this method and goes up to the encoder.
					throw new IllegalStateException("MAC calculation error");
				}
				i++;
			} catch (InterruptedException e) {
			}
		}
		
		return mac;
		
	}
	

	/**
	 * 交易失败需要显示失败原因
	 */
	private void tradeFailedStatus(String reason) {
		// An empty reason becomes "交易失败 ：" plus transErrCode, or "server err" when there is no
		// code.
		if(TextUtils.isEmpty(reason)){
			if(TextUtils.isEmpty(transErrCode)){
				reason = "交易失败 ：server err";
			}else{
				reason = "交易失败 ："+transErrCode;
			}			
		}
		
		AppContext.updateOrders = true;
		sending = false;
		contentRL.setBackgroundResource(R.drawable.check_blank_bg);
		countDownLabel.setVisibility(View.GONE);
		second.setVisibility(View.GONE);
		secondLabel.setVisibility(View.GONE);
		// The continue-swipe button is shown only here; onClick then returns to UILeShouYin.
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
	 * 挂起
	 */
	private void tradePause() {
		// Stops the countdown but leaves the failure views hidden; the input page launched next
		// takes over.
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.swipe_continue:
			startActivity(new Intent(this, UILeShouYin.class));
			finish();
			break;
		}
	}

	/**
	 * 开启计时作业
	 */
	class MyCountDown extends CountDownTimer {

		/**
		 * Counts down with a 1-second tick; both callers pass 60 s.
		 */
		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		public void onTick(long millisUntilFinished) {
			// Shows whole seconds left, e.g. 59400 ms gives 59.
			long left = millisUntilFinished / 1000;
			second.setText(left + "");
		}

		// 在倒计时结束时插入
		public void onFinish() {
			second.setText("0");
			if (mc != null) {
				mc.cancel();
			}
			// When the timer ends, the timeout failure is shown; the send thread keeps running.
			tradeFailedStatus(getString(R.string.error_operator_timeout,
					getString(R.string.error_net)));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed and do nothing on this page.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (sending) {
				Tools.showToast(this, getString(R.string.trading));
			} else {
				// With VIP flag "S" or "Y", Back opens ConsumeScreenVip with the VIP content; any
				// other flag opens ConsumeScreen.
				if(TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())){
					Intent i = new Intent(this, ConsumeScreenVip.class);
					i.putExtra("content", AppContext.getVipContent());
					startActivity(i);
				}else{
					startActivity(new Intent(this, ConsumeScreen.class));
				}	
			
				finish();
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 144: 输入页请求; 256: 输入完成; 1280: 取消; 1024: 计时结束
		if(144 == requestCode){
			// Only request 144, the input page, is handled. Other results go straight to super.
			if (256 == resultCode) {
				// pageNo 2 means only a check code was collected. On any other page, CVV2, valid
				// date, ID number and phone number are read.
				if (dataContainer.pageNo == 2) {
					dataContainer.setCheckCode(data.getStringExtra("checkCode"));
				} else {
					dataContainer.setCvv2(data.getStringExtra("cvv2"));
					dataContainer.setValidDate(data.getStringExtra("validDate"));
					dataContainer.setIDCardNo(data.getStringExtra("IDCardNo"));
					dataContainer.setPhoneNo(data.getStringExtra("phoneNo"));
				}
				UIHelper.sendMsgToHandler(handler, TRADE_CONTINUE);
			} else if(1280 == resultCode){
				// Result 1280 ends the trade as a failure with the cv_input_t6 message.
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.cv_input_t6));
			} else if(1024 == resultCode){
				UIHelper.sendMsgToHandler(handler, TRADE_CONTINUE, 1024);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * C1,C2,C3
	 */
		
	private void remeberData(UnionPayBean resBean){
		// Copies the paused reply's amount, batch, reference and trace numbers so the verification
		// request can refer to the same trade.
		dataContainer.amount = resBean.amount;
		dataContainer.batchNo = resBean.batchNo;
		dataContainer.retrievalReferenceNumber = resBean.retrievalReferenceNumber;
		dataContainer.systemsTraceAuditNumber = resBean.systemsTraceAuditNumber;
		// Default process code for the follow-up. startInputData replaces it with "000809" for C2
		// or a "00" reply.
		dataContainer.processCode = "000909";

		if(!TextUtils.isEmpty(AppContext.validity)){
			dataContainer.setValidDate(AppContext.validity);
		}			
	}
	
	private void startInputData(UnionPayBean resBean){
		// Reads the shared responseCode set by the sender thread before it posted TRADE_PAUSE.
		if("C1".equals(responseCode)){	
			dataContainer.reset51Data();				
		}
		
		if("C2".equals(responseCode)){
			String field51Hex = resBean.getCardholderIDCheck();
			// For C2 and C3, the reply's field 51 hex is parsed into dataContainer. If parsing
			// fails, the trade ends with ":E67" and no input page opens.
			boolean parseResult = dataContainer.pushInResetKey(field51Hex);					
			if(!parseResult){
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E67");
				return;
			}
		
			// C2 also clears any check code entered before, so the next page asks for a new one.
			dataContainer.processCode = "000809";										
			dataContainer.setCheckCode("");
			
		}else if("C3".equals(responseCode)){					
			String field51Hex = resBean.getCardholderIDCheck();
			boolean parseResult = dataContainer.pushInResetKey(field51Hex);					
			if(!parseResult){
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E67");
				return;
			}
										
		}else if("00".equals(responseCode)){
			dataContainer.processCode = "000809";
			dataContainer.setCheckCode("");
		}
		
		// Opens LsyMFTrading with request code 144 and dataContainer as an extra; onActivityResult
		// picks up the result codes.
		Intent intent = new Intent(this, LsyMFTrading.class);
		intent.putExtra("dataContainer", dataContainer);
		startActivityForResult(intent, 144);
	}
	
	/**
	 * 重新请求验证码
	 */		
	private void reReqVerifyCode(){
		// "170809" makes sendVerifyData's "00" reply lead to another pause for input, not to
		// success.
		dataContainer.processCode = "170809";
		continueTrade();
	}
	
	/**
	 * 继续交易
	 */	
	private void continueTrade(){
		
		
		// Same checks and timer as startBusiness, but the worker thread sends the verification
		// request and maps an escaped exception to ":E68".
		if (Tools.isNetAvail(this)) {
			if (Tools.checkBtLink(DevizeType.MF)) {
				mc = new MyCountDown(60 * 1000, 1000);
				mc.start();
				sending = true;
				new Thread() {
					public void run() {
						try {
							sendVerifyData();
						} catch (Exception e) {
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
									":E68");
						}
					}
				}.start();
			} else {
				tradeFailedStatus(getString(R.string.device_out));
			}
		} else {
			tradeFailedStatus(getString(R.string.network_not_connected));
		}
	}
	
	/**
	 * 向支付端发送验证数据
	 */
	private void sendVerifyData() {
		// The verification message is an ID_RECOGNIZE sent through BusinessTransImpl. Trace,
		// amount, batch and reference come from dataContainer, and the user's input goes in field
		// 51 from getTLV51Array.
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
		unionPayBean.setCardholderIDCheck(dataContainer.getTLV51Array());// field51		
		unionPayBean.setMsgTypeCode("22");
		unionPayBean.setBatchNo(dataContainer.batchNo);// batchNo	
		unionPayBean.setTerminalAbility("6");
		unionPayBean.setCardConditionCode("0");
		unionPayBean.setOperator("01 ");
		unionPayBean.setCustomField632(AppContext.getLocateData());
		
		extendPayBean.setUnionPayBean(unionPayBean);
		
		try {
			
			byte[] sendData = PosMessageEncoder.encoding(extendPayBean,this);
			
			RequestTransBean requestTransBean = new RequestTransBean();			
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			requestTransBean.setData(sendData);
			BusinessTransImpl businessTransImpl = new BusinessTransImpl();
			AppContext.timeTrace = System.currentTimeMillis();
			ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);		
			AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;
			
			// Same two-level check as sendTradeData. Here a "00" inner code after a verify-code
			// request pauses again, and C2 or C3 open input again.
			if("00".equals(responseTransBean.responseCode)){	
				
				UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583,this);
				responseCode = resBean.responseCode;
				ICSystemRelated = resBean.ICSystemRelated;
				if("00".equals(responseCode)){			
					if("170809".equals(dataContainer.processCode)){
						UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, resBean);
					}else{
						AppContext.TXisNeedrf = true;
						dateSettlement = resBean.getDateSettlement();
						dateSettlement = (dateSettlement == null) ? "1111" : dateSettlement;
						
						// Unlike the purchase path, this path neither clears AppContext.amount nor
						// sets AppContext.externalId.
						retrievalReferenceNumber = resBean.getRetrievalReferenceNumber();
						retrievalReferenceNumber = (retrievalReferenceNumber == null) ? "203671381757" : retrievalReferenceNumber;
						UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);							
					}
				}else if ("C2".equals(responseCode) || "C3".equals(responseCode)) {	
					//发送给刷卡页刷卡
					UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, resBean);
				} else{
					// The error text comes from the code map only; errMsg is not read on this
					// path.
					String errorMsg = AppContext.msgCodeMap.getByCode(responseCode, CodeType.TRANS);		
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
							errorMsg);
				}
					
			}else if ("01".equals(responseTransBean.responseCode) || 
					"02".equals(responseTransBean.responseCode)){
				LefuLogger.error("Trading-0");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));				
			}else{
				LefuLogger.error("Trading-1");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));	
			}			
		}catch (TimeOutException e) {
			LefuLogger.error("Trading-2",e);
			UIHelper.sendMsgToHandler(handler, TIME_OUT);	
		} catch (MacCheckException e) {
			LefuLogger.error("Trading-3",e);
			if(1 == e.errorType){
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);					
			}else{
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);					
			}
		}catch(Exception e){
			LefuLogger.error("Trading-4",e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));	
		}	
	}	
	
	@Override
	protected void onDestroy() {
		// Cancels the timer so onFinish cannot touch this page's views after it is destroyed.
		if (mc != null) {
			mc.cancel();
		}
		handler = null;
		super.onDestroy();
	}
	
	/**
	 * 判断是否需要发送上述基站信息的规则
	 * 每天有两个时间点，一个是12点前后，一个是18点前后
	 * 如果没有设置上次的时间，表示第一次使用，也需要上送
	 * @return true表示需要上送，false表示不需要上送
	 */
	private boolean needSendBaseStationInfo(){
		boolean needSend = true;
		// Expects a date part, then a space, then HH:mm:ss; only the part before the space is
		// compared with today.
		String lastTime = AppContext.getLastLocateTime();
		// An empty last time means it was never recorded: store now and send.
		if("".equals(lastTime)){//	第一次使用，没有设置上次时间
			AppContext.setLastLocateTime(this);
			return needSend;
		}else{//	根据上次签到时间和当期时间进行比对
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd",Locale.US);
			String currentDate = df.format(new Date());
			String lastDate = lastTime.split(" ")[0];
			if(!currentDate.equals(lastDate)){//	如果不是同一天，肯定需要上送
				AppContext.setLastLocateTime(this);
				return needSend;
			}else{//	如果是同一天则需要根据时间判断
				Date date12 = null;
				Date date18 = null;
				Date date6 = null;
				Date dateNow = null;
				Date dateSend = null;
				// On the same day, only the clock times are compared. Each is parsed with the same
				// HH:mm:ss pattern so they share one base date.
				df = new SimpleDateFormat("HH:mm:ss",Locale.US);
				try {
					dateSend = df.parse(lastTime.split(" ")[1]);
					dateNow = df.parse(df.format(new Date()));
					date18 = df.parse("18:00:00");//18点
					date12 = df.parse("12:00:00");//12点
					date6 = df.parse("06:00:00");//6点
				} catch (ParseException e) {
					LefuLogger.error("Trading-6",e);
				}
				// Date.compareTo returns -1 when the left time is earlier, so each test means "the
				// last send was strictly after this hour".
				if(date18.compareTo(dateSend) == -1){//说明上次发送时间是18点之后
					needSend = false;
				}else if(date12.compareTo(dateSend) == -1){//说明上次发送时间是12-18之间的
					// A last send between 12:00 and 18:00 is sent again only once now is past
					// 18:00, and the time is stored so a second send that evening is skipped.
					if(date18.compareTo(dateNow) == -1){//说明当前时间已经大于18点
						AppContext.setLastLocateTime(this);
					} else {
						needSend = false;
					}
				}else if(date6.compareTo(dateSend) == -1){//6-12之间
					// Example: last send 09:30:00, now 13:00:00. 12:00 is before now, so the time
					// is stored and true is returned; at 11:00 it would return false.
					if(date12.compareTo(dateNow) == -1){
						AppContext.setLastLocateTime(this);
					} else {
						needSend = false;
					}
				}else{//0-6之间
					//不设置时间，因为不够一天就会走上面的逻辑，此处同一天还在早上
					needSend = false;
				}
			}
		}
		// needSend stays true only on the two refresh branches above; all other same-day branches
		// set it to false.
		return needSend;
	}
}
