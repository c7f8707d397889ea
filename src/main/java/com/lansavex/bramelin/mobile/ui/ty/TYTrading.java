/*
 * Runs one card purchase through a Bluetooth card reader. On creation it checks the network and
 * the reader link, starts a 60-second countdown, and on a worker thread builds an ISO 8583
 * purchase request from AppContext, sends it and decodes the reply. Worker threads and reader
 * callbacks report by posting codes to the handler, which runs on the main thread and switches
 * between the success, pause and failure paths. An IC-card success first runs the reader's
 * online-data step and builds a short field 55, then opens the signature screen. C1/C2 replies
 * pause for extra cardholder data, whose activity result drives a follow-up verification request,
 * and the encoder obtains its MAC by calling generateMacWithPos, which blocks the worker thread
 * while it polls the reader.
 */
package com.lansavex.bramelin.mobile.ui.ty;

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

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.client.bean.request.RequestTransBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.lansavex.bramelin.mobile.client.business.BusinessTransImpl;
import com.lansavex.bramelin.mobile.client.core.TimeOutException;
import com.lansavex.bramelin.mobile.iso8583.ExtendPayBean;
import com.lansavex.bramelin.mobile.iso8583.InteractWithPos;
import com.lansavex.bramelin.mobile.iso8583.PosMessageDecoder;
import com.lansavex.bramelin.mobile.iso8583.PosMessageEncoder;
import com.lansavex.bramelin.mobile.iso8583.UnionPayBean;
import com.lansavex.bramelin.mobile.iso8583.utils.BerTlvEncoder;
import com.lansavex.bramelin.mobile.iso8583.utils.BerTlvObject;
import com.lansavex.bramelin.mobile.iso8583.utils.ISO8583Utile;
import com.lansavex.bramelin.mobile.iso8583.utils.MacCheckException;
import com.lansavex.bramelin.mobile.iso8583.utils.TlvModel;
import com.lansavex.bramelin.mobile.iso8583.utils.TlvTools;
import com.lansavex.bramelin.mobile.iso8583.utils.TransType;
import com.lansavex.bramelin.mobile.ui.UIRzSwipCardOne;
import com.lansavex.bramelin.mobile.ui.common.ConsumeScreen;
import com.lansavex.bramelin.mobile.ui.common.ConsumeScreenVip;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.lansavex.bramelin.mobile.utils.vo.DataContainer;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.whty.lfmposlib.listener.CalcMacListener;
import com.whty.lfmposlib.listener.PBOCOnlineDataProcessListener;
import com.whty.lfmposlib.listener.PBOCStopListener;
import com.whty.lfmposlib.util.OnlineDataProcessResult;
import com.whty.lfmposlib.util.PBOCOnlineData;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * 刷卡交易
 */
public class TYTrading extends Activity implements View.OnClickListener,
        InteractWithPos {
	
	/**
	 * Message codes posted to the handler. The negative codes end on the failure screen,
	 * TRADE_PAUSE leads to extra data entry, TRADE_CONTINUE resends with the entered data, and
	 * START_SIGN opens the signature screen.
	 */
	private static final int TRADE_FAILED = -100;
	private static final int MAC_ERROR_PHONE = -600;	
    private static final int TRADE_AFTER_FAILED = -101;
	private static final int MAC_ERROR_MSG8583 = -700;
	private static final int TRADE_SUCCESS = 100;
	private static final int TIME_OUT = -200;
	private static final int TRADE_CONTINUE = 60;
	private static final int TRADE_PAUSE = 50;
	private static final int START_SIGN = 300;

	private Button swipeContinue;
	private TextView tradeTitle;
	private ImageView transactionResult;
	private TextView failLabel;
	private TextView failReason;
	private TextView countDownLabel;
	private TextView second;
	private TextView secondLabel;
	private RelativeLayout contentRL; 
	
	/**
	 * Read from the launching intent in setupView and passed unchanged to the signature screen; it
	 * is null if the extra is absent.
	 */
	private String ICFlag = "";
	/**
	 * Business response code of the last decoded reply; it stays "99" until a reply arrives. The
	 * IC online-data step and startInputData read it later, so it must be set before
	 * TRADE_SUCCESS, TRADE_PAUSE or TRADE_AFTER_FAILED is posted.
	 */
	private String responseCode = "99";

	/**
	 * Starts true, so the back key is refused from creation until the first outcome; every handler
	 * message clears it, and each new send sets it again.
	 */
	private boolean sending = true;
	private String mac = null;
	/**
	 * mac holds the MAC last returned to the encoder, and oldMac holds what the device callback
	 * delivered. Both are cleared at the start of each call, so the polling loop takes the first
	 * result it sees.
	 */
	private volatile String oldMac = null;
	/**
	 * Set by the reader's MAC error callback, which may run on another thread, and read by the
	 * polling loop in generateMacWithPos, which then throws.
	 */
	private volatile boolean macFailed = false;
	/**
	 * Built by makeSignIC55 after the IC online-data step; when it is null or empty,
	 * beginSignProcess falls back to AppContext.field55.
	 */
	private String field55ForSign;
	/**
	 * Hex of the IC data the reader returns from the online-data step; makeSignIC55 parses it as a
	 * TLV map.
	 */
	private String TCvalue;
	/**
	 * Error code shown by tradeFailedStatus when it gets no reason text; it is set only from the
	 * purchase reply in sendTradeData.
	 */
	private String transErrCode;
	
	/**
	 * Replaced each time a request starts and cancelled on every outcome and in onDestroy, so only
	 * one countdown is shown at a time.
	 */
	private MyCountDown mc;
	private String dateSettlement;// 清算日期
	private String retrievalReferenceNumber;// 检索参考号
	/**
	 * Field 55 from the latest reply; it is handed back to the reader as issuer data in
	 * tradeSuccessProcess.
	 */
	private String ICSystemRelated;
	/**
	 * Carries reply values and user-entered data across pause and continue rounds; its processCode
	 * selects which follow-up request sendVerifyData sends.
	 */
	private DataContainer dataContainer = new DataContainer();
	/**
	 * Read from the intent with a default of 21; the value 92 sends the user back to
	 * UIRzSwipCardOne instead of a consume screen.
	 */
	private int currentBusinessType; // 下单回来的业务类型

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may update views; worker threads and reader callbacks must post here rather than touch
	 * views.
	 */
	@SuppressWarnings("unused")
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
			
		public void handleMessage(Message msg) {
			
			// Any outcome ends the in-flight request, so the back key works again; continueTrade
			// sets the flag back to true if it resends.
			sending = false;
			
			switch (msg.what) {
				case TIME_OUT:
					tradeFailedStatus(getString(R.string.error_operator_timeout,
							getString(R.string.error_net)));
					break;
				case START_SIGN:
					beginSignProcess();
					break;
				case TRADE_SUCCESS:
					tradeSuccessProcess();
					break;
				case TRADE_CONTINUE:
					// An arg1 of 1024 comes from onActivityResult when the user asks for a new
					// verification code; it switches processCode before resending.
					if (msg.arg1 == 1024) {
						reReqVerifyCode();
					} else {
						continueTrade();
					}
					break;
				case TRADE_PAUSE:
					// Order matters: the timer stops first, then remeberData resets processCode to
					// "000909", and only then may startInputData override it to "000809".
					// Reversed, the override would be lost.
					tradePause(); 
					UnionPayBean resBean = (UnionPayBean) msg.obj;
					
					// 记录此时数据：用于二次解析
					remeberData(resBean);
					
					// 准备输入数据
					startInputData(resBean);
					
					break;
				case TRADE_FAILED:
					// 成功/失败 更改样式
					tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
					break;
				case TRADE_AFTER_FAILED:
					// 成功/失败 更改样式
					tradeFailedProcess(msg.obj == null ? "" : (String) msg.obj);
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
	 * Shows the layout and starts the purchase at once. sendTradeData reads only AppContext, so
	 * replacing dataContainer after the worker has started does not change the first request; the
	 * new container is filled later by remeberData.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_transaction_layout);
		setupView();
		
		// 开始交易
		startBusiness();
		
		// 重置dataContainer
		dataContainer = new DataContainer();
	}

	// 开始交易 确认连接正常;启动定时器;发送交易数据
	private void startBusiness() {
		// Network is checked before the reader link; either failure shows the failure screen
		// directly, and no timer or thread is started.
		if (MeTools.isNetAvail(TYTrading.this)) {
			if (MeTools.checkBtLink(MeDevizeType.TY)) {
				// A 60 s countdown that ticks every 1 s; if it finishes first, the failure screen
				// shows a timeout.
				mc = new MyCountDown(60000, 1000);
				mc.start();
				sending = true;
				// The request runs off the main thread because send blocks and MAC polling sleeps.
				// Anything escaping sendTradeData is reported as ":E45".
				new Thread() {
					@Override
					public void run() {
						try {
							sendTradeData();
						} catch (Exception e) {
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E45");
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
	 * 发送交易数据
	 */
	private void sendTradeData() {
		
		// Builds a purchase request, encodes it and sends it synchronously, then maps the result
		// to a handler code. The encoder is given this activity as its InteractWithPos, through
		// which it can call generateMacWithPos on this same worker thread.
		ExtendPayBean extendPayBean = new ExtendPayBean();
		UnionPayBean unionPayBean = new UnionPayBean();
        
		MeA.i(extendPayBean+"==天喻交易extendPayBean");
		MeA.i(unionPayBean+"==天喻交易unionPayBean");
		
		extendPayBean.setTransType(TransType.PURCHASE);
		unionPayBean.setProcessCode("000000");
		unionPayBean.setAmount(AppContext.amount);
		unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
		// 磁卡:021;带密码Ok
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
			// An all-F PIN block is handled as no PIN: entry mode 022 and no PIN or security
			// fields. Any other block is sent with mode 021 and security control info.
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				MeA.i(AppContext.pinBlock+"==磁条天喻交易");
				unionPayBean.setPosEntryModeCode("022");
			} else {
				unionPayBean.setPosEntryModeCode("021");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
		// IC卡 051/052;带密码Ok
		} else if ("IC_CARD".equals(AppContext.cardType)) {
			// Same PIN rule for IC cards, with mode 052 or 051; the PIN case also sets PIN capture
			// code "12".
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				MeA.i(AppContext.pinBlock+"==天喻交易");
				unionPayBean.setPosEntryModeCode("052");
				MeA.i("==天喻交易 无密码      052");
			} else {
				MeA.i("==天喻交易  有密码      051  ");
				unionPayBean.setPosEntryModeCode("051");
				unionPayBean.setPosPinCaptureCode("12");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
			// These fields are set only for IC cards; a magnetic card sends track 2 and leaves
			// them unset.
			unionPayBean.setPan(AppContext.debitCardNoField2);
			unionPayBean.setDateExpiration(AppContext.validity);
			unionPayBean.setCardSequenceNumber(AppContext.panSerial);
			unionPayBean.setICSystemRelated(AppContext.field55);
			unionPayBean.setNetMngInfoCode("000");
			unionPayBean.setTerminalAbility("5");// 5-不支持检索功能，6-支持检索功能
			unionPayBean.setCardConditionCode("0");// 卡片不正常状态，收单方可以根据此域判断是否需要返盗或作废处理
		}
		
		unionPayBean.setPosConditionCode("00");// 00:普通交易 || 02:预授权完成 || 08:预授权撤销
		unionPayBean.setTrack2(AppContext.track2Data);
		unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
		unionPayBean.setCardAcceptorId(AppContext.getStoreCode());// 商家号
		unionPayBean.setCurrencyCode("156");// 人民币
		MeA.i("VIP标识----"+AppContext.getVipFlag());
		// A VIP flag of S or Y is sent as one BER-TLV object with tag DF42 and the flag byte as
		// its value, in hex. Under BER-TLV rules, "S" (0x53) gives DF 42 01 53, which is
		// "DF420153". Any other flag leaves this field unset.
		if (TextUtils.equals("S", AppContext.getVipFlag())) {// S:签购
			
			BerTlvObject[] TLV51Array = { new BerTlvObject("DF42", "S".getBytes()) };
			byte[] byteData = new BerTlvEncoder().encode(TLV51Array);
			String field51 = ISO8583Utile.bytesToHexString(byteData);
			unionPayBean.setCardholderIDCheck(field51);

		} else if (TextUtils.equals("Y", AppContext.getVipFlag())) {// Y:已确认
			
			BerTlvObject[] TLV51Array = { new BerTlvObject("DF42", "Y".getBytes()) };
			byte[] byteData = new BerTlvEncoder().encode(TLV51Array);
			String field51 = ISO8583Utile.bytesToHexString(byteData);
			unionPayBean.setCardholderIDCheck(field51);
		}
		
		unionPayBean.setMsgTypeCode("22");
		unionPayBean.setBatchNo(AppContext.batchNo);
		unionPayBean.setOperator("01 ");
		unionPayBean.setCustomField632(AppContext.getLocateData());// 获取POS机经纬度63.2
		extendPayBean.setUnionPayBean(unionPayBean);
		
		try {
			// Encoding may throw MacCheckException or other exceptions, which are handled by the
			// catches below.
			byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);
			RequestTransBean requestTransBean = new RequestTransBean();
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			requestTransBean.setData(sendData);
			printLog(requestTransBean);
			BusinessTransImpl businessTransImpl = new BusinessTransImpl();
			// 记录网络开始时间
			AppContext.timeTrace = System.currentTimeMillis();
			printLog(requestTransBean);
			ResponseTransBean responseTransBean = businessTransImpl
					.send(requestTransBean);
			// 记录网络耗时
			AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;
			MeA.i("返回码-responseTransBean.responseCode----"+responseTransBean.responseCode);
			MeTools.printHexString(responseTransBean.msg8583);

			// Two levels: the transport code must be "00" before the 8583 message is decoded, and
			// then the decoded business code decides success, pause or decline.
			if ("00".equals(responseTransBean.responseCode)) {
				UnionPayBean resBean = PosMessageDecoder.decoding(
						responseTransBean.msg8583, this);
				responseCode = resBean.responseCode;
				MeA.i("返回码-resBean.responseCode----"+responseCode);
				ICSystemRelated = resBean.ICSystemRelated;// 交易成功时返回55域
				// On success the settlement date and retrieval reference fall back to fixed values
				// when missing. beginSignProcess joins them into uniqueSrc.
				if ("00".equals(responseCode)) {
					AppContext.TXisNeedrf = true;// postFile
					dateSettlement = resBean.getDateSettlement();// 清算日期
					dateSettlement = dateSettlement == null ? "1111"
							: dateSettlement;
					retrievalReferenceNumber = resBean.getRetrievalReferenceNumber();// 检索参考号
					retrievalReferenceNumber = retrievalReferenceNumber == null ? "203671381757"
							: retrievalReferenceNumber;
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				} else {
					// C1 and C2 pause for extra cardholder data. C3 is handled only in replies to
					// the follow-up request.
					if ("C1".equals(responseCode) || "C2".equals(responseCode)) {
						UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, resBean);
					} else {
						// 存储到resBean.errMsg Hex / 交易返回错误文字信息
						if (TextUtils.isEmpty(resBean.errMsg)) {
							// Without errMsg, the business code itself becomes transErrCode, and
							// the message comes from the code map.
							transErrCode = responseCode;
							String errorMsg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
							UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, errorMsg);
						} else {
							// errMsg arrives as hex and is converted to text before it is used as
							// a key. If transErrMsgMap has no entry, the message falls back to the
							// code map for responseCode.
							transErrCode = MeTools.convertHexToString(resBean.errMsg);
							String errorMsg = AppContext.transErrMsgMap.get(transErrCode);
							if (TextUtils.isEmpty(errorMsg)) {
								errorMsg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
							}
							MeA.e("transErrCode---"+transErrCode);
							UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, errorMsg);
						}
					}
				}
			} else if ("01".equals(responseTransBean.responseCode)
					|| "02".equals(responseTransBean.responseCode)) {
				MeA.e("Trading-0");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
			} else {
				MeA.e("Trading-1");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
			}
			
		} catch (TimeOutException e) {
			// A timeout from send shows the operator timeout screen, and the timer is cancelled
			// there.
			MeA.e("Trading-2", e);
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
			MeA.e("Trading-3", e);
			// An errorType of 1 is reported as a phone-side MAC error; every other type is
			// reported as an 8583 message MAC error.
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {
			// Any other exception, including the IllegalStateException from generateMacWithPos if
			// it propagates, ends in the generic error text.
			MeA.e("Trading-4", e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
		}
	
	}

	// 密钥、磁道和密码数据不写入日志
	private void printLog(RequestTransBean requestTransBean) {
		
		// Collects the request header and selected AppContext values into one log line.
		StringBuffer sb = new StringBuffer();
		sb.append("requestTransBean.operatorCode:"+requestTransBean.operatorCode)
                .append(" requestTransBean.field5 "+requestTransBean.field5)
                .append(" .idNoForCCPB "+AppContext.idNoForCCPB)
                .append(" .batchNo "+AppContext.batchNo)
                .append(" .creditCardNoField48 "+AppContext.creditCardNoField48)
                .append(" .getStoreCode "+AppContext.getStoreCode())
                .append(" .getTerminalCode "+AppContext.getTerminalCode())
                .append(" .systemTrackingNumber "+AppContext.systemTrackingNumber)
                .append(" .amount "+AppContext.amount)
                .append(" .field55 "+AppContext.field55)
                .append(" .panSerial "+AppContext.panSerial)
                .append(" .validity "+AppContext.validity);
		
		MeA.i(sb.toString());
	}
	
	/**
	 * Marks orders for refresh, passes the sign data and the business type on, stops the
	 * countdown, then replaces this screen with TYSign. With both fallbacks, uniqueSrc is "1111" +
	 * "203671381757" = "1111203671381757".
	 */
	private void beginSignProcess() {
		
		MeA.i("BBPOS-TRANS_SUCC-------");
		AppContext.updateOrders = true;// 交易成功
		Intent i = new Intent(this, TYSign.class);
		// Only IC cards send field 55 for signing; makeSignIC55's version takes priority over the
		// request's AppContext.field55.
		if ("IC_CARD".equals(AppContext.cardType)) {
			if (TextUtils.isEmpty(field55ForSign)) {
				i.putExtra("field55ForSign", AppContext.field55);
			} else {
				i.putExtra("field55ForSign", field55ForSign);
			}
		}
		i.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);// postFile
		i.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);// 检索参考号
		i.putExtra("ICFlag", ICFlag);
		i.putExtra("currentBusinessType", currentBusinessType);
		if (mc != null) {
			mc.cancel();
		}
		startActivity(i);
		finish();
	}

	
	/**
	 * For IC cards, the reply code and issuer data go to the reader on a new thread. Each callback
	 * path in onlineProcessSucc ends by posting START_SIGN, so signing opens whether or not the
	 * reader returns data. Magnetic cards go straight to signing.
	 */
	private void tradeSuccessProcess(){
		
		if ("IC_CARD".equals(AppContext.cardType)) {
			// 交易成功后:二次授权,生成IC卡返回值TC
			new Thread() {
				public void run() {
					try {
						PBOCOnlineData onlineData = new PBOCOnlineData();
						onlineData.setAuthRespCode(responseCode);// 响应码
						onlineData.setOnlineData(ICSystemRelated);// 发卡行认证数据

						onlineProcessSucc(onlineData);
					} catch (Exception e) {
						// Only an exception thrown while starting the reader call leads to
						// failure; the message asks the user to confirm the order.
						UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
								getString(R.string.error_call_dev,":E48") + getString(R.string.error_conform_order));
					}
				}
			}.start();
		} else {
			beginSignProcess();
		}
	
	}
	
	// 交易失败处理
	private void tradeFailedProcess(final String errorMsg){
		
		// For IC cards the device is told the response code in a background thread so it can end
		// the card flow. The failure screen is shown at once without waiting for it, and only
		// device errors come back, as TRADE_FAILED.
		if ("IC_CARD".equals(AppContext.cardType)){
			
			new Thread() {
				public void run() {
					try {
						PBOCOnlineData onlineData = new PBOCOnlineData();
						MeA.e("-=-=-=-=-=-=error:"+responseCode);
						onlineData.setAuthRespCode(responseCode);// 响应码
						AppContext.lfMposApi.TYMposOnlineDataProcess(onlineData,
								new PBOCOnlineDataProcessListener() {

									@Override
									public void onPBOCOnlineDataProcess(
											OnlineDataProcessResult result) {
									}

									@Override
									public void onError(int errCode, String errMsg) {
										MeA.i("arg1++++++=="+errMsg);
										UIHelper.sendMsgToHandler(handler,
												TRADE_FAILED,
												getString(R.string.error_call_dev,":E50#")+ errCode + getString(R.string.error_conform_order));
									}
								});
					} catch (Exception e) {
						MeA.e("onlineDataProcess error:", e);
						UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
								getString(R.string.error_call_dev,":E51") + getString(R.string.error_conform_order));
					}
				}
			}.start();
		}
		
		// The failure screen is shown without waiting for the reader thread above;
		// tradeFailedStatus also cancels the timer.
		sending = false;
		
		tradeFailedStatus(errorMsg);// 更改页面
		// 停用timer 60s
		if (mc != null) {
			mc.cancel();
		}
	
	}
	
	// 得到线上处理成功数据TC值用于组装55域签名成功发送给后台
	private void onlineProcessSucc(PBOCOnlineData onlineData) {
		
		// When the reader returns IC data, TCvalue and field55ForSign are set before the reader is
		// told to stop and before START_SIGN is posted, so beginSignProcess sees both. A reader
		// error or missing data skips them, and signing uses the fallback field 55.
		AppContext.lfMposApi.TYMposOnlineDataProcess(onlineData,
				new PBOCOnlineDataProcessListener() {

					@Override
					public void onError(int errCode, String errMsg) {
						
						UIHelper.sendMsgToHandler(handler, START_SIGN);
					}

					@Override
					public void onPBOCOnlineDataProcess(OnlineDataProcessResult result) {
						
						byte[] ICData = result.getICCardData();
						if (ICData == null) {
							UIHelper.sendMsgToHandler(handler, START_SIGN);
						} else {
							TCvalue = ISO8583Utile.bytesToHexString(ICData);
							field55ForSign = makeSignIC55();
							// 通知外设停止流程
							AppContext.lfMposApi.TYMposPBOCStop(new PBOCStopListener() {

										@Override
										public void onPBOCStopSuccess() {

											// 打开签名页面
											UIHelper.sendMsgToHandler(handler, START_SIGN);
										}

										@Override
										public void onError(int errCode, String errMsg) {
											
											UIHelper.sendMsgToHandler(handler, START_SIGN);
										}
									});
						}
					}
				});
	}
	
	/**
	 * Rebuilds a field 55 hex string for the signature from TCvalue, with tags in a fixed order:
	 * 9F26, 95, 4F, 5F34, 9B, 9F36, 82, 9F37, 50. A missing tag is written with length 00 and no
	 * value, and any exception yields "". Most lengths are written as constants rather than
	 * measured, so a value of a different size would not match its length byte.
	 */
	private String makeSignIC55() {

		String result = "";
		try {
			StringBuilder sb = new StringBuilder();
			Map<String, TlvModel> tlvmap = TlvTools.builderTlvMap(TCvalue);
			TlvModel tlv9F26 = tlvmap.get("9F26");
			if (tlv9F26 != null) {
				sb.append("9F2608");
				sb.append(tlv9F26.getValue());
			} else {
				sb.append("9F2600");
			}
			TlvModel tlv95 = tlvmap.get("95");// 5字节
			if (tlv95 != null) {
				sb.append("9505");
				sb.append(tlv95.getValue());
			} else {
				sb.append("9500");
			}
			TlvModel tlv4f = tlvmap.get("4F");
			if (tlv4f != null) {
				String AID = tlv4f.getValue();
				// Length is the hex length divided by two, as two upper-case hex digits. For
				// example, an AID of 14 hex characters gives 7, written as "07".
				int len = AID.length() / 2;
				String lenStr = ISO8583Utile.StringFillLeftZero(
						Integer.toHexString(len).toUpperCase(), 2);
				sb.append("4F");
				sb.append(lenStr);
				sb.append(AID);
			} else {
				sb.append("4F00");
			}
			String panSn = tlvmap.get("5F34") == null ? null : tlvmap.get("5F34").getValue();
			if (panSn != null) {
				sb.append("5F3402");
				// The card sequence number is left-padded to four hex digits. For example, "01"
				// becomes "0001", so the entry is "5F34020001".
				sb.append(ISO8583Utile.StringFillLeftZero(panSn, 4));
			} else {
				sb.append("5F3400");
			}
			String tsi = tlvmap.get("9B") == null ? null : tlvmap.get("9B").getValue();
			if (tsi != null) {
				sb.append("9B02");
				sb.append(tsi);
			} else {
				sb.append("9B00");
			}
			TlvModel tlv9F36 = tlvmap.get("9F36");
			if (tlv9F36 != null) {
				sb.append("9F3602");
				sb.append(tlv9F36.getValue());
			} else {
				sb.append("9F3600");
			}
			TlvModel tlv82 = tlvmap.get("82");
			if (tlv82 != null) {
				sb.append("8202");
				sb.append(tlv82.getValue());
			} else {
				sb.append("8200");
			}
			TlvModel tlv9F37 = tlvmap.get("9F37");
			if (tlv9F37 != null) {
				sb.append("9F3704");
				sb.append(tlv9F37.getValue());
			} else {
				sb.append("9F3700");
			}
			TlvModel tlvAppName = tlvmap.get("50");
			if (tlvAppName != null) {
				String appName = tlvAppName.getValue();
				// An odd hex length is rounded up. For example, 7 characters give 4 bytes, written
				// as "04".
				int len = appName.length();
				if (len % 2 == 0) {
					len = len / 2;
				} else {
					len = len / 2 + 1;
				}
				String lenStr = ISO8583Utile.StringFillLeftZero(
						Integer.toHexString(len).toUpperCase(), 2);
				sb.append("50");
				sb.append(lenStr);
				sb.append(appName);
			} else {
				sb.append("5000");
			}

			result = sb.toString();
		} catch (Exception e) {
			result = "";
			MeA.e("TC value error data:" + TCvalue);
		}
		MeA.i("field55 for sign:" + result);
		return result;
	}

	/**
	 * Decides whether base-station info is due: once on a new day, and again after 12:00 and after
	 * 18:00. It records the current time whenever it returns true.
	 */
	private boolean needSendBaseStationInfo() {

		boolean needSend = true;

		String sendTime = AppContext.getLastLocateTime();
		// No recorded time yet: record one and send.
		if ("".equals(sendTime)) {
			AppContext.setLastLocateTime(this);
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
					Locale.US);
			String nowDate = sdf.format(new Date());
			String sendDate = sendTime.split(" ")[0];
			// The stored time is "date time" split at the space. A different date always triggers
			// a send.
			if (!nowDate.equals(sendDate)) {
				AppContext.setLastLocateTime(this);
			} else {
				
				SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss",
						Locale.US);
				
				Date sendTimed = null;
				Date nowTimed = null;
				Date timeCompare18 = null;
				Date timeCompare12 = null;
				Date timeCompare06 = null;
				
				try {
					// Only the time of day is parsed, so all five Dates share the same epoch day
					// and compare by time alone.
					sendTimed = sdf1.parse(sendTime.split(" ")[1]);
					nowTimed = sdf1.parse(sdf1.format(new Date()));
					timeCompare18 = sdf1.parse("18:00:00");
					timeCompare12 = sdf1.parse("12:00:00");
					timeCompare06 = sdf1.parse("06:00:00");
				} catch (ParseException e) {
					MeA.e("Trading-6", e);
				}
				
				// Date.compareTo returns -1 here when the boundary is earlier than the last send.
				// A send recorded after 18:00 blocks further sends that day.
				if (timeCompare18.compareTo(sendTimed) == -1) {
					needSend = false;
				} else if (timeCompare12.compareTo(sendTimed) == -1) {
					if (timeCompare18.compareTo(nowTimed) == -1) {
						AppContext.setLastLocateTime(this);
					} else {
						needSend = false;
					}
				} else if (timeCompare06.compareTo(sendTimed) == -1) {
					if (timeCompare12.compareTo(nowTimed) == -1) {
						AppContext.setLastLocateTime(this);
					} else {
						needSend = false;
					}
				} else {
					// A send recorded at or before 06:00 on the same day gives false.
					needSend = false;
				}
			}
		}
		return needSend;
	}

	// 生成mac
	@Override
	public String generateMacWithPos(String macXORSource) {
		
		// Called by the encoder on the request worker thread; it blocks that thread until the
		// reader answers or the wait runs out.
		macFailed = false;
		oldMac = null;
		mac = null;
		// Sixteen hex zeros, which are eight zero bytes, are appended before conversion. The
		// listener only records the outcome, and the loop below reads it.
		AppContext.lfMposApi.TYMposCalculateMac(MeTools.hexString2ByteArray(macXORSource + "0000000000000000"),
						new CalcMacListener() {

							@Override
							public void onError(int errCode, String errMsg) {
								macFailed = true;
							}

							@Override
							public void onCalcMacSucc(byte[] mac) {
								try {
									// The reader's MAC bytes are turned into a string as ASCII.
									// Every Java platform must support US-ASCII, so the empty
									// catch does not apply in practice.
									oldMac = new String(mac, "US-ASCII"); // 从外设得到的原始mac
								} catch (UnsupportedEncodingException e) {
								}
							}
						});
		// 轮询等待外设返回新的mac
		int i = 0;
		// Polls every 200 ms and gives up after 101 tries, about 20 s, waiting for the device
		// callback. Both fields are cleared first, so a non-null result belongs to this call. On
		// timeout null is returned.
		while (true) {
			if (i > 100) {
				break;
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				continue;
			}
			// A failure is checked before the result, and the exception leaves the encoder, where
			// sendTradeData's generic catch can receive it.
			if (macFailed) {
				throw new IllegalStateException("MAC calculation failed");
			}
			if (oldMac == null) {
				i++;
				continue;
			} else {
				mac = oldMac;
				break;
			}
		}
		
		return mac;
	}

	
	/**
	 * 交易失败处理
	 * 首次交易失败error显示
	 */
	private void tradeFailedStatus(String reason) {
		
		// Touches views, so it runs only on the main thread: from the handler, from creation, or
		// from the timer's onFinish. An empty reason falls back to transErrCode, or to "server
		// err" when that is empty too.
		if (TextUtils.isEmpty(reason)) {
			if(TextUtils.isEmpty(transErrCode)){
				reason = "交易失败 ："+"server err";
			}else{
				reason = "交易失败 ："+transErrCode;
			}
		}
		
		// The order list is marked for refresh, the countdown stops, and the countdown views are
		// hidden so only the result and the retry button remain.
		AppContext.updateOrders = true;
		sending = false;
		if (mc != null) {
			mc.cancel();
		}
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
		failReason.setText(reason);
		
	}

	/**
	 * Freezes the countdown at 0 while extra data is collected, and leaves the layout unchanged.
	 * continueTrade starts a fresh timer.
	 */
	private void tradePause() {
		
		AppContext.updateOrders = true;
		sending = false;
		second.setText("0");
		if (mc != null) {
			mc.cancel();
		}
	}

	/**
	 * Must run before startBusiness, since failure paths during creation write to these views.
	 */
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
		ICFlag = getIntent().getStringExtra("ICFlag");
		currentBusinessType = getIntent().getIntExtra("currentBusinessType",
				21);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.swipe_continue:
			// Business type 92 returns to UIRzSwipCardOne with posType SMALL. Otherwise a VIP flag
			// of S or Y opens the VIP consume screen with its content, and any other flag opens
			// the plain one.
			if (currentBusinessType == 92) {// 如果是融资 ，回到融资首页面，重新刷卡
				Intent intent = new Intent(TYTrading.this,
						UIRzSwipCardOne.class);
				intent.putExtra("posType", "SMALL");
				startActivity(intent);
			} else {
				if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
					Intent intent = new Intent(this, ConsumeScreenVip.class);
					intent.putExtra("content", AppContext.getVipContent());
					startActivity(intent);
				} else {
					startActivity(new Intent(this, ConsumeScreen.class));
				}
			}
			// This screen is finished in every case, so retrying starts from a new screen.
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Volume keys are swallowed. Back is refused while a request is in flight; after an outcome it
	 * navigates like the retry button, but without the posType extra.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isStopBack = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			isStopBack = true;
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			isStopBack = true;
			break;
		case KeyEvent.KEYCODE_BACK:
			// 如果已经发送 就是交易中
			if (sending) {
				MeTools.showToast(TYTrading.this,
						getString(R.string.trading));
				isStopBack = true;
				return isStopBack;
			} else {
				// 如果是融资 ，回到融资首页面，重新刷卡
				if (currentBusinessType == 92) {
					Intent intent = new Intent(TYTrading.this,
							UIRzSwipCardOne.class);
					startActivity(intent);
				} else {
					if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
						Intent intent = new Intent(this, ConsumeScreenVip.class);
						intent.putExtra("content", AppContext.getVipContent());
						startActivity(intent);
					} else {
						startActivity(new Intent(this, ConsumeScreen.class));
					}
				}
				finish();
			}
			break;
		default:
			// Other keys keep the default behaviour.
			isStopBack = super.onKeyDown(keyCode, event);
			break;
		}

		return isStopBack;
	}

	/**
	 * Countdown shown while a request is pending. onTick writes whole seconds left, so 59,900 ms
	 * shows "59".
	 */
	class MyCountDown extends CountDownTimer {
		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			long s = millisUntilFinished / 1000;
			TYTrading.this.second.setText("" + s);
		}

		@Override
		public void onFinish() {
			second.setText("0");
			if (mc != null) {
				mc.cancel();
			}
			// On expiry the timeout failure screen is shown; the request thread keeps running, and
			// its later message still reaches the handler.
			tradeFailedStatus(getString(R.string.error_operator_timeout,
					getString(R.string.error_net)));
		}
	}

	/**
	 * Request code 144 matches startInputData. Result 256 stores the entered data and resends,
	 * 1280 fails with the cv_input_t6 text, and 1024 asks for a new code. Other result codes are
	 * ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (144 == requestCode) {
			if (256 == resultCode) {
				// On page 2 only the check code is taken; otherwise CVV2, validity, ID number and
				// phone number are stored.
				if (dataContainer.pageNo == 2) {
					dataContainer.setCheckCode(data.getStringExtra("checkCode"));
				} else {
					dataContainer.setCvv2(data.getStringExtra("cvv2"));
					dataContainer.setValidDate(data.getStringExtra("validDate"));
					dataContainer.setIDCardNo(data.getStringExtra("IDCardNo"));
					dataContainer.setPhoneNo(data.getStringExtra("phoneNo"));
				}
				UIHelper.sendMsgToHandler(handler, TRADE_CONTINUE);
			} else if (1280 == resultCode) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.cv_input_t6));
			} else if (1024 == resultCode) {
				UIHelper.sendMsgToHandler(handler, TRADE_CONTINUE, 1024);// 重新获取验证码
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	// 记住需要的信息
	private void remeberData(UnionPayBean resBean) {
		// Copies the reply's amount, batch, retrieval reference and trace number, so the follow-up
		// request repeats the values of this transaction.
		dataContainer.amount = resBean.amount;
		dataContainer.batchNo = resBean.batchNo;
		dataContainer.retrievalReferenceNumber = resBean.retrievalReferenceNumber;
		dataContainer.systemsTraceAuditNumber = resBean.systemsTraceAuditNumber;
		// Default processCode for the follow-up; startInputData may replace it according to the
		// response code.
		dataContainer.processCode = "000909";
		// 磁卡纠错
		if (!TextUtils.isEmpty(AppContext.validity)) {
			// The card's validity from AppContext, when present, pre-fills the container's
			// validity.
			dataContainer.setValidDate(AppContext.validity);
		}
	}

	// 准备输入数据
	private void startInputData(UnionPayBean resBean) {
		// C1 clears the field 51 data held in the container. C2 and C3 load the reply's field 51
		// into it, and a parse failure ends with ":E67" without launching input. C2 and a
		// follow-up "00" switch to process code 000809 and clear the check code.
		if ("C1".equals(responseCode)) {
			dataContainer.reset51Data();
		}
		if ("C2".equals(responseCode)) {
			String field51Hex = resBean.getCardholderIDCheck();
			boolean parseResult = dataContainer.pushInResetKey(field51Hex);
			if (!parseResult) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E67");
				return;
			}
			dataContainer.processCode = "000809";
			dataContainer.setCheckCode("");
		} else if ("C3".equals(responseCode)) {
			String field51Hex = resBean.getCardholderIDCheck();
			boolean parseResult = dataContainer.pushInResetKey(field51Hex);
			if (!parseResult) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E67");
				return;
			}
		} else if ("00".equals(responseCode)) {
			dataContainer.processCode = "000809";
			dataContainer.setCheckCode("");
		}
		Intent intent = new Intent(TYTrading.this, TYTrading.class);
		intent.putExtra("dataContainer", dataContainer);
		// Opens an activity for result with request code 144, passing dataContainer; its result
		// comes back through onActivityResult.
		startActivityForResult(intent, 144);
	}

	// 重新请求验证码
	private void reReqVerifyCode() {
		// Process code 170809 asks for a new verification code. A "00" reply to it pauses again
		// rather than completing.
		dataContainer.processCode = "170809";
		continueTrade();
	}

	/**
	 * 交易继续 再次发送信息
	 */
	private void continueTrade() {
		// Same checks, timer and worker thread as startBusiness, but the verification request is
		// sent, and anything escaping it is reported as ":E68".
		if (MeTools.isNetAvail(TYTrading.this)) {
			if (MeTools.checkBtLink(MeDevizeType.TY)) {

				mc = new MyCountDown(60000, 1000);
				mc.start();
				sending = true;
				new Thread() {
					@Override
					public void run() {
						try {
							sendVerifyData();
						} catch (Exception e) {
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E68");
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

	// 发送验证码
	private void sendVerifyData() {

		ExtendPayBean extendPayBean = new ExtendPayBean();
		UnionPayBean unionPayBean = new UnionPayBean();

		// The follow-up request takes its amount, trace number, reference, batch and process code
		// from dataContainer rather than from AppContext.
		extendPayBean.setTransType(TransType.ID_RECOGNIZE);
		unionPayBean.setPan(AppContext.debitCardNoField2);
		unionPayBean.setProcessCode(dataContainer.processCode);
		unionPayBean.setAmount(dataContainer.amount);
		unionPayBean.setSystemsTraceAuditNumber(dataContainer.systemsTraceAuditNumber);
		unionPayBean.setDateExpiration(AppContext.validity);
		unionPayBean.setPosConditionCode("00");// 00:普通交易   02:预授权完成  08:预授权撤销
		unionPayBean.setRetrievalReferenceNumber(dataContainer.retrievalReferenceNumber);
		unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
		unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
		// Field 51 carries the data entered and loaded into the container.
		unionPayBean.setCardholderIDCheck(dataContainer.getTLV51Array());

		unionPayBean.setMsgTypeCode("22");
		unionPayBean.setBatchNo(dataContainer.batchNo);
		unionPayBean.setTerminalAbility("6");// 5-不支持检索功能，6-支持检索功能
		unionPayBean.setCardConditionCode("0");// 卡片不正常状态，收单方可以根据此域判断是否需要返盗或作废处理
		unionPayBean.setOperator("01 ");
		unionPayBean.setCustomField632(AppContext.getLocateData());// 获取POS机经纬度63.2
		extendPayBean.setUnionPayBean(unionPayBean);
		
		try {
			// 组装iso8583报文
			byte[] in = PosMessageEncoder.encoding(extendPayBean, this);
			RequestTransBean requestTransBean = new RequestTransBean();
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			requestTransBean.setData(in);
			BusinessTransImpl businessTransImpl = new BusinessTransImpl();
			// 记录网络开始时间
			AppContext.timeTrace = System.currentTimeMillis();
			ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);
			// 记录网络耗时
			AppContext.timeTrace = System.currentTimeMillis()- AppContext.timeTrace;

			if ("00".equals(responseTransBean.responseCode)) {
				
				UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
				responseCode = resBean.responseCode;
				ICSystemRelated = resBean.ICSystemRelated;// 交易成功时返回55域
				
				if ("00".equals(responseCode)) {
					
					// "00" completes the sale except for a code re-request, which goes back to
					// data entry.
					if ("170809".equals(dataContainer.processCode)) {
						UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, resBean);
					} else {
						AppContext.TXisNeedrf = true;
						dateSettlement = resBean.getDateSettlement();// 清算日期
						dateSettlement = dateSettlement == null ? "1111" : dateSettlement;
						retrievalReferenceNumber = resBean.getRetrievalReferenceNumber();// 检索参考号
						retrievalReferenceNumber = retrievalReferenceNumber == null ? "203671381757" : retrievalReferenceNumber;
						UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
					}
					
				} else {
					
					// C2 and C3 pause for more input; any other code is a decline, whose text
					// comes only from the code map.
					if ("C2".equals(responseCode) || "C3".equals(responseCode)) {
						UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, resBean);
					} else {
						String errorMsg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
						UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, errorMsg);
					}
				}
			} else if ("01".equals(responseTransBean.responseCode)
					|| "02".equals(responseTransBean.responseCode)) {
				MeA.e("Trading-0");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
			} else {
				MeA.e("Trading-1");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
			}
		} catch (TimeOutException e) {
			MeA.e("Trading-2", e);
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
			MeA.e("Trading-3", e);
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {
			MeA.e("Trading-4", e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
		}

	}

	@Override
	protected void onDestroy() {
		// Cancelling here keeps the timer's onFinish from updating views of a destroyed screen.
		if (mc != null) {
			mc.cancel();
		}
		handler = null;
		super.onDestroy();
	}

}
