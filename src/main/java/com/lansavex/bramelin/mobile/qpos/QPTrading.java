/*
 * Runs one card purchase from a payment screen and then routes the user to signing, to cardholder
 * verification or to a failure view. Creation checks the network and the card reader link, starts
 * a 60-second countdown and sends an ISO 8583 purchase on a worker thread; each outcome comes back
 * to the main thread as a message code handled in handleMessage. Host codes C1 and C2 pause the
 * trade, open TransCardHolderVerify and, once it returns, resend through sendVerifyData. Chip
 * approvals go back to the reader first, and its batch or reversal callback starts QPSign. Request
 * MACs are computed through the reader: generateMacWithPos waits on a field that
 * onRequestCalculateMac fills.
 */
package com.lansavex.bramelin.mobile.qpos;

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
import com.lansavex.bramelin.mobile.ui.common.TransCardHolderVerify;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.lansavex.bramelin.mobile.utils.vo.DataContainer;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;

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
 * Qpos交易
 */
public class QPTrading extends Activity implements View.OnClickListener, InteractWithPos {

	/**
	 * Each constant is a what code switched on in handleMessage; every negative one ends on the
	 * failure view, while 50, 60, 100 and 300 drive pause, resume, success and signing.
	 */
	private static final int START_SIGN = 300;
	private static final int TIME_OUT = -200; // 超时;
	private static final int MAC_ERROR_PHONE = -600; // 手机发现的MAC错误
	private static final int MAC_ERROR_MSG8583 = -700; // 8583报文MAC错误
	private static final int TRADE_FAILED = -100; // 交易失败
	private static final int TRADE_AFTER_FAILED = -101; // 交易后调用设备失败
	private static final int TRADE_SUCCESS = 100; // POS 交易成功
	private static final int TRADE_PAUSE = 50;
	private static final int TRADE_CONTINUE = 60;
	/**
	 * Read from the start intent with 21 as default; the value 92 routes the continue button and
	 * back key to UIRzSwipCardOne instead of the consume screens, and it is forwarded to QPSign.
	 */
	private int currentBusinessType;

	/**
	 * One countdown per send, recreated by startBusiness and continueTrade and cancelled on pause,
	 * failure, signing and destroy.
	 */
	private MyCountDown mc;
	/**
	 * True while a request is in flight; onKeyDown only lets back leave the screen once it is
	 * false, and handleMessage rewrites it for every message.
	 */
	private boolean sending = true;

	private TextView second, secondLabel;
	private Button swipeContinue;
	private TextView failReason, failLabel;
	private RelativeLayout contentRL;
	private TextView tradeTitle;
	private TextView countDownLabel;
	private ImageView transactionResult;
	private String ICFlag = "";
	/**
	 * Last host response code; startInputData branches on it, so it must be set by the send that
	 * posted TRADE_PAUSE before the pause is handled.
	 */
	private String responseCode = "99";
	/**
	 * Carries the paused trade's amount, batch, reference and trace numbers and the cardholder
	 * inputs between remeberData, TransCardHolderVerify and sendVerifyData.
	 */
	private DataContainer dataContainer = new DataContainer();
	private String retrievalReferenceNumber;

	/**
	 * Shown by tradeFailedStatus only when no error text is passed in.
	 */
	private String transErrCode;

	/**
	 * Copy of AppContext.field55 taken when the reader reports batch or reversal data;
	 * makeSignIC55 parses it.
	 */
	private String TCvalue;
	/**
	 * Built by makeSignIC55; when empty, beginSignProcess falls back to the raw
	 * AppContext.field55.
	 */
	private String field55ForSign;
	/**
	 * Field 55 of the host reply, appended to the result string sent to the reader for chip cards.
	 */
	private String ICSystemRelated;

	/**
	 * Joined with retrievalReferenceNumber into the uniqueSrc extra for QPSign.
	 */
	private String dateSettlement;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_transaction_layout);
		setupView();
		startBusiness();
		// The first purchase (sendTradeData) never reads dataContainer; it is first filled by
		// remeberData on a pause, so replacing it here after the worker starts does not affect
		// that send.
		this.dataContainer = new DataContainer();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered on each resume so reader callbacks reach this screen's listener, including
		// after returning from TransCardHolderVerify.
		AppContext.qpos.initListener(initlistener);
	}

	/**
	 * 开启业务（检查各参数，然后开始交易）
	 */
	private void startBusiness() {
		// Network is checked before the reader link; either failure goes straight to the failure
		// view without starting the countdown or a thread.
		if (MeTools.isNetAvail(this)) {
			if (MeTools.checkBtLink(MeDevizeType.Qpos)) {
				// 60000 ms total, ticking every 1000 ms, so the label counts 60 down to 0.
				mc = new MyCountDown(60 * 1000, 1000);
				mc.start();
				this.sending = true;
				// The send blocks on the network and possibly on the reader MAC wait, so it runs
				// off the main thread; anything escaping it becomes TRADE_FAILED with ":E45".
				new Thread() {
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
	 * 第一次组发8583并发送到收单
	 */
	private void sendTradeData() {
		// Builds the purchase, sends it and reports exactly one outcome to handler: success,
		// pause, failure, timeout or a MAC error.
		ExtendPayBean extendPayBean = new ExtendPayBean();
		UnionPayBean unionPayBean = new UnionPayBean();

		// 设置交易类型
		extendPayBean.setTransType(TransType.PURCHASE);

		unionPayBean.setProcessCode("000000");
		unionPayBean.setAmount(AppContext.amount);
		unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);

		// A card counts as having no PIN when the block is empty or all F.
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
			// 刷卡
			if (!"FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock) && !TextUtils.isEmpty(AppContext.pinBlock)) {
				// PIN block, entry mode and security control info are set only when a PIN was
				// entered; without a PIN only the entry mode is sent.
				unionPayBean.setPosEntryModeCode("021");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			} else {
				// 没有密码输入，不上送PIN相关域
				unionPayBean.setPosEntryModeCode("022");
			}
		} else if ("IC_CARD".equals(AppContext.cardType)) {// 插卡ic
			// Same PIN test as the swipe branch, inverted. Only chip cards add PAN, expiry,
			// sequence number and field 55 from AppContext.
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock) || TextUtils.isEmpty(AppContext.pinBlock)) {
				unionPayBean.setPosEntryModeCode("052");
			} else {
				unionPayBean.setPosEntryModeCode("051");
				unionPayBean.setPosPinCaptureCode("12");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
			unionPayBean.setPan(AppContext.debitCardNoField2);
			unionPayBean.setDateExpiration(AppContext.validity);
			unionPayBean.setCardSequenceNumber(AppContext.panSerial);
			unionPayBean.setICSystemRelated(AppContext.field55);
			unionPayBean.setNetMngInfoCode("000");

			unionPayBean.setTerminalAbility("5");
			unionPayBean.setCardConditionCode("0");
		}
		// Set for every card type; a card type other than the two above gets only these fields and
		// no entry mode.
		unionPayBean.setPosConditionCode("00");
		unionPayBean.setTrack2(AppContext.track2Data);
		unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
		unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
		unionPayBean.setCurrencyCode("156");

		MeA.i("VIP标识----" + AppContext.getVipFlag());
		// The flags S and Y differ only in the letter placed as value of the single DF42 TLV, sent
		// hex-encoded as the cardholder ID check field; any other flag leaves that field unset.
		if (TextUtils.equals("S", AppContext.getVipFlag())) {
			// 发送S或者Y自行制定ber_tlv模式
			BerTlvObject[] TLV51Array = new BerTlvObject[1];
			TLV51Array[0] = new BerTlvObject("DF42", "S".getBytes());
			BerTlvEncoder encoder = new BerTlvEncoder();
			byte[] byteData = encoder.encode(TLV51Array);
			String field51 = ISO8583Utile.bytesToHexString(byteData);
			unionPayBean.setCardholderIDCheck(field51);
		} else if (TextUtils.equals("Y", AppContext.getVipFlag())) {
			BerTlvObject[] TLV51Array = new BerTlvObject[1];
			TLV51Array[0] = new BerTlvObject("DF42", "Y".getBytes());
			BerTlvEncoder encoder = new BerTlvEncoder();
			byte[] byteData = encoder.encode(TLV51Array);
			String field51 = ISO8583Utile.bytesToHexString(byteData);
			unionPayBean.setCardholderIDCheck(field51);
		}
		unionPayBean.setMsgTypeCode("22");
		unionPayBean.setBatchNo(AppContext.batchNo);
		unionPayBean.setOperator("01 ");
		unionPayBean.setCustomField632(AppContext.getLocateData());
		extendPayBean.setUnionPayBean(unionPayBean);

		try {
			byte[] sendData;
			// This activity is passed in as the InteractWithPos implementation, the interface
			// whose generateMacWithPos below waits on the reader for a MAC.
			sendData = PosMessageEncoder.encoding(extendPayBean, this);

			RequestTransBean requestTransBean = new RequestTransBean();
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			requestTransBean.setData(sendData);

			BusinessTransImpl businessTransImpl = new BusinessTransImpl();
			// Holds a start timestamp and then the elapsed time: a send starting at 1000 ms and
			// returning at 1350 ms leaves 350.
			AppContext.timeTrace = System.currentTimeMillis();
			ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);
			AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;
			// The outer code is the transport status; the 8583 reply is decoded only when it is
			// "00", and the host's own code is read from the decoded bean.
			if ("00".equals(responseTransBean.responseCode)) {

				UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);

				responseCode = resBean.responseCode;
				ICSystemRelated = resBean.ICSystemRelated;

				if ("00".equals(responseCode)) {// 交易成功
					AppContext.TXisNeedrf = true;
					dateSettlement = resBean.getDateSettlement();
					// Fallbacks keep uniqueSrc free of the text "null" when the host omits the
					// settlement date or reference number.
					dateSettlement = dateSettlement == null ? "1111" : dateSettlement;
					retrievalReferenceNumber = resBean.getRetrievalReferenceNumber();
					retrievalReferenceNumber = retrievalReferenceNumber == null ? "203671381757" : retrievalReferenceNumber;
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				} else if ("C1".equals(responseCode) || "C2".equals(responseCode)) {
					// 需要补充持卡人信息，暂停交易
					UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, resBean);
				} else {
					// Without errMsg the host code is looked up directly; otherwise errMsg is
					// converted from hex to text and used as the key into transErrMsgMap, falling
					// back to the host-code lookup when that key has no text.
					if (TextUtils.isEmpty(resBean.errMsg)) {
						transErrCode = responseCode;
						String errorMsg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
						UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
					} else {
						// 收单返回了错误信息时，按其错误码查找提示
						transErrCode = MeTools.convertHexToString(resBean.errMsg);
						String errorMsg = AppContext.transErrMsgMap.get(transErrCode);
						if (TextUtils.isEmpty(errorMsg)) {
							errorMsg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
						}
						UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
					}
				}
			} else {
				// Transport codes 01 and 02 report a phone-side MAC error; any other non-00 code
				// gets the generic message.
				if ("01".equals(responseTransBean.responseCode)
						|| "02".equals(responseTransBean.responseCode)) {
					// agent send err
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
				} else { // server err
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
				}
			}
		} catch (TimeOutException e) {
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
			// errorType 1 is reported as a phone-side MAC error, every other type as a message MAC
			// error.
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
		}

	}

	/**
	 * Reached directly for swiped cards and through START_SIGN for chip cards. Only chip cards get
	 * field55ForSign. uniqueSrc is settlement date followed by reference number, for example
	 * "0615" and "123456789012" give "0615123456789012". The screen finishes so back cannot return
	 * to this trade.
	 */
	private void beginSignProcess() {
		MeA.i("BBPOS-TRANS_SUCC-------");
		AppContext.updateOrders = true;
		Intent i = new Intent(this, QPSign.class);
		if ("IC_CARD".equals(AppContext.cardType)) {
			if(TextUtils.isEmpty(field55ForSign)){
				i.putExtra("field55ForSign", AppContext.field55);
			} else {
				i.putExtra("field55ForSign", field55ForSign);
			}
		}
		i.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
		i.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
		i.putExtra("ICFlag", ICFlag);
		i.putExtra("currentBusinessType", currentBusinessType);
		if (mc != null) {
			mc.cancel();
		}
		startActivity(i);
		finish();
	}

	/**
	 * For chip cards the trade is not finished yet: the host result is sent to the reader on a
	 * worker thread, and signing starts only when the reader calls onRequestBatchData or
	 * onReturnReversalData. sending stays true meanwhile, so back is still blocked.
	 */
	private void tradeSuccessProcess() {
		if ("IC_CARD".equals(AppContext.cardType)) {
			if (mc != null) mc.cancel();
			// 插卡交易,需要调用qpos确认订单
			new Thread() {
				public void run() {
					try {
						// A null host field 55 is replaced by an empty string so only the fixed
						// prefix is sent.
						AppContext.qpos.sendOnlineProcessResult("8A023030" + (ICSystemRelated == null ? "" : ICSystemRelated));
					} catch (Exception e) {
						UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev,
								":E48")
								+ getString(R.string.error_conform_order));
					}
				}
			}.start();
		} else {
			// 刷卡交易时
			beginSignProcess();
		}

	}

	/**
	 * The failure view is shown at once; the chip reset runs in parallel, and if it throws, its
	 * TRADE_AFTER_FAILED message later replaces the shown reason.
	 */
	private void tradeFailedProcess(final String errorMsg) {
		if ("IC_CARD".equals(AppContext.cardType)) {
			// 插卡交易,需要调用qpos重置取卡命令
			new Thread() {
				public void run() {
					try {
						AppContext.qpos.resetPosStatus();
					} catch (Exception e) {
						UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev,
								":E51")
								+ getString(R.string.error_conform_order));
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
	 * QPOS回调监听
	 */
	class MyQPOSServiceListener implements QPOSService.QPOSServiceListener {

		@Override
		public void onRequestWaitingUser() {

		}

		@Override
		public void onQposInfoResult(Hashtable<String, String> posInfoData) {

		}

		@Override
		public void onQposIdResult(Hashtable<String, String> posIdData) {

		}

		@Override
		public void onRequestOnlineProcess(String tlv) {

		}

		@Override
		public void onRequestTime() {
			// Answers the reader with local time as 14 digits, year through seconds.
			String terminalTime = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
			AppContext.qpos.sendTime(terminalTime);
		}

		@Override
		public void onRequestTransactionResult(QPOSService.TransactionResult transactionResult) {

		}

		@Override
		public void onRequestTransactionLog(String tlv) {

		}

		@Override
		public void onRequestSignatureResult(byte[] arg0) {

		}

		@Override
		public void onRequestCalculateMac(String calMac) {
			// The converted values only feed the log; just the first 8 characters of calMac are
			// kept, for example "1A2B3C4D5E6F7081" gives "1A2B3C4D", and setting oldMac ends the
			// wait in generateMacWithPos.
			byte[] temp1 = QPOSUtil.HexStringToByteArray(calMac);
			byte[] temp2 = QPOSUtil.bcd2asc(temp1);
			String temp3 = QPOSUtil.byteArray2Hex(temp2);
			MeA.e("calMac: " + calMac + ", temp3: " + temp3);
			oldMac = calMac.substring(0, 8);
		}

		@Override
		public void onRequestSelectEmvApp(ArrayList<String> appList) {
			// Always picks the first application offered.
			AppContext.qpos.selectEmvApp(0);
		}

		@Override
		public void onRequestQposDisconnected() {
		}

		@Override
		public void onRequestQposConnected() {
		}

		@Override
		public void onError(QPOSService.Error errorState) {
		}

		@Override
		public void onRequestNoQposDetected() {
		}

		@Override
		public void onRequestDisplay(QPOSService.Display displayMsg) {

		}

		@Override
		public void onRequestSetAmount() {
			// 去掉金额前面的0
			String amount = AppContext.amount;
			// Leading zeros are stripped: "000000001200" becomes "1200", and an all-zero amount
			// becomes an empty string.
			String replaceAll_amount = amount.replaceAll("^(0+)", "");
			AppContext.qpos.setAmount(replaceAll_amount, "", "156", QPOSService.TransactionType.GOODS);
		}

		@Override
		public void onRequestFinalConfirm() {
			AppContext.qpos.finalConfirm(true);
		}

		@Override
		public void onRequestBatchData(String tlv) {
			// Both branches post START_SIGN; the tlv only decides whether field55ForSign is built,
			// and it is built from AppContext.field55, not from this tlv.
			byte[] ICData = QPOSUtil.HexStringToByteArray(tlv);
			if (ICData == null) {
				UIHelper.sendMsgToHandler(handler, START_SIGN);
			} else {
				TCvalue = AppContext.field55;
				// 签购单55域组发
				field55ForSign = makeSignIC55();
				UIHelper.sendMsgToHandler(handler, START_SIGN);
			}
		}

		@Override
		public void onRequestSetPin() {
			AppContext.qpos.sendPin("000000");
		}

		@Override
		public void onLcdShowCustomDisplay(boolean isCustomDisplayShow) {

		}

		@Override
		public void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult result) {

		}

		@Override
		public void onDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> decodeData) {

		}

		@Override
		public void onRequestIsServerConnected() {
			AppContext.qpos.isServerConnected(true);
		}

		@Override
		public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult result) {

		}

		@Override
		public void onReturnGetPinResult(Hashtable<String, String> result) {

		}

		@Override
		public void onBluetoothBondTimeout() {

		}

		@Override
		public void onBluetoothBonded() {

		}

		@Override
		public void onBluetoothBonding() {

		}

		@Override
		public void onBluetoothBondFailed() {

		}

		@Override
		public void onGetCardNoResult(String cardNo) {

		}

		@Override
		public void onGetPosComm(int amount, String posType, String qposId) {

		}

		@Override
		public void onPinKey_TDES_Result(String arg0) {

		}

		@Override
		public void onUpdateMasterKeyResult(boolean result, Hashtable<String, String> dataMap) {

		}

		@Override
		public void onEmvICCExceptionData(String s) {

		}

		@Override
		public void onSetParamsResult(boolean b, Hashtable<String, Object> hashtable) {

		}

		@Override
		public void onGetInputAmountResult(boolean isSuccess, String amount) {
		}

		@Override
		public void onConfirmAmountResult(boolean isConfirmed) {
		}

		@Override
		public void onReturnPowerOnIccResult(boolean arg0, String arg1, String arg2, int arg3) {
		}

		@Override
		public void onReturnApduResult(boolean arg0, String arg1, int arg2) {
		}

		@Override
		public void onReturnPowerOffIccResult(boolean arg0) {
		}

		@Override
		public void onReturnSetMasterKeyResult(boolean arg0) {
		}

		@Override
		public void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> arg0) {
		}

		@Override
		public void onCbcMacResult(String result) {
		}

		@Override
		public void onReturnDownloadRsaPublicKey(HashMap<String, String> arg0) {
		}

		@Override
		public void onReturnNFCApduResult(boolean arg0, String arg1, int arg2) {
		}

		@Override
		public void onReturnPowerOffNFCResult(boolean arg0) {
		}

		@Override
		public void onReturnPowerOnNFCResult(boolean arg0, String arg1, String arg2, int arg3) {
		}

		@Override
		public void onReturnSetSleepTimeResult(boolean b) {
		}

		@Override
		public void onReturnCustomConfigResult(boolean arg0, String arg1) {
		}

		@Override
		public void onReadBusinessCardResult(boolean isSuccess, String result) {
		}

		@Override
		public void onReturnReversalData(String tlv) {
			// Handled exactly like onRequestBatchData, so either reader callback leads to signing.
			byte[] ICData = QPOSUtil.HexStringToByteArray(tlv);
			if (ICData == null) {
				UIHelper.sendMsgToHandler(handler, START_SIGN);
			} else {
				TCvalue = AppContext.field55;
				// 签购单55域组发
				field55ForSign = makeSignIC55();
				UIHelper.sendMsgToHandler(handler, START_SIGN);
			}
		}

		@Override
		public void onWriteBusinessCardResult(boolean isSuccess) {
		}

		@Override
		public void onReturniccCashBack(Hashtable<String, String> icCashBack) {
		}
	}

	/**
	 * 组发签购单域
	 */
	private String makeSignIC55() {
		// Emits six tags in a fixed order (9F26, 95, 5F34, 9F36, 82, 9F37), each with a hard-coded
		// length byte followed by the parsed value; a missing tag is written with length 00 and no
		// value, for example "9500". Any exception returns "", which makes beginSignProcess use
		// the raw field 55.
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
			TlvModel tlv95 = tlvmap.get("95");
			if (tlv95 != null) {
				sb.append("9505");
				sb.append(tlv95.getValue());
			} else {
				sb.append("9500");
			}
			TlvModel tlv5F34 = tlvmap.get("5F34");
			String panSn = tlv5F34 == null ? null : tlv5F34.getValue();
			if (panSn != null) {
				sb.append("5F3402");
				// The sequence number is left-padded to four characters: "1" gives "5F34020001".
				sb.append(ISO8583Utile.StringFillLeftZero(panSn, 4));
			} else {
				sb.append("5F3400");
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
			result = sb.toString();

		} catch (Exception e) {
		}
		return result;
	}

	// 判断是否需要发送基站信息
	@SuppressWarnings("unused")
	private boolean needSendBaseStationInfo() {
		boolean isSend = false;

		/**判断逻辑：
		 * 1，没有上次发送时间时，记录并发送
		 * 2，上次发送不是今天时，记录并发送
		 * 3，同一天内，按上次发送时间与当前时间所在时段判断是否发送
		 */
		String sendTime = AppContext.getLastLocateTime();
		// An empty stored time counts as never sent; every branch that returns true also records
		// the current time.
		if ("".equals(sendTime)) {
			AppContext.setLastLocateTime(this);
			isSend = true;
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			String nowDate = sdf.format(new Date());

			// The stored value is split on a space into a date part compared with today's
			// yyyy-MM-dd and a time part parsed as HH:mm:ss.
			String sendDate = sendTime.split(" ")[0];
			if (!nowDate.equals(sendDate)) {
				AppContext.setLastLocateTime(this);
				isSend = true;
			} else {// 日期相同情况下,检查时间
				SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss", Locale.US);
				Date sendTimed = null, nowTimed = null, timeCompare18 = null, timeCompare12 = null, timeCompare06 = null;
				try {
					sendTimed = sdf1.parse(sendTime.split(" ")[1]);
					nowTimed = sdf1.parse(sdf1.format(new Date()));
					timeCompare18 = sdf1.parse("18:00:00");
					timeCompare12 = sdf1.parse("12:00:00");
					timeCompare06 = sdf1.parse("06:00:00");
				} catch (ParseException e) {

				}
				// Date.compareTo returns -1 when the stored time is later. Example: sent at 13:00,
				// now 19:00 falls in the 12:00 branch and, being after 18:00, sends; sent at 19:00
				// means no more sends that day. Exactly 18:00:00 is not after 18:00 and falls into
				// the 12:00 branch.
				if (timeCompare18.compareTo(sendTimed) == -1) {// 上次存储时间是18:00:00之后
					isSend = false;
				} else if (timeCompare12.compareTo(sendTimed) == -1) {// 12:00之后
					if (timeCompare18.compareTo(nowTimed) == -1) {// 当前时间是18:00之后
						AppContext.setLastLocateTime(this);
						isSend = true;
					} else {
						isSend = false;
					}
				} else if (timeCompare06.compareTo(sendTimed) == -1) {// 06:00之后
					if (timeCompare12.compareTo(nowTimed) == -1) {// 当前时间是12:00之后
						AppContext.setLastLocateTime(this);
						isSend = true;
					} else {
						isSend = false;
					}
				} else { // 00:00:00--06:00:00
					isSend = false;
				}
			}
		}
		return isSend;
	}

	/**
	 * Written by the reader callback thread and read by the waiting thread, hence volatile.
	 */
	private volatile String mac = null;
	private volatile String oldMac = null;

	@Override
	public String generateMacWithPos(String data) {
		// Hex input becomes bytes, QPOSUtil.ecb reduces them, and the hex result is sent to the
		// reader. Both fields are cleared before the request so a MAC from an earlier call cannot
		// be returned. The caller blocks for up to about 20 seconds.
		byte[] bs = MeTools.hexString2ByteArray(data);// 把String转换成二进制byte数组
		byte[] ecb = QPOSUtil.ecb(bs);
		mac = null;
		oldMac = null;
		AppContext.qpos.calcMacSingleAll(QPOSUtil.byteArray2Hex(ecb), 0x05);
		// 等待设备回调返回新的MAC
		int i = 0;
		// Waits for the MAC that the device hands back through onRequestCalculateMac. The loop
		// runs at most 101 passes of 200 ms, about 20 seconds. A pass interrupted during sleep
		// restarts without counting, so interrupts stretch the wait. It stops as soon as oldMac
		// holds a value; both are cleared before the request. If none arrives in time, it throws.
		while (i <= 100) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				continue;
			}
			if (oldMac != null) {
				mac = oldMac;
				break;

			}
			i++;
		}
		if (mac == null) {
			throw new IllegalStateException("no MAC from device");
		}
		return mac;
	}

	/**
	 * One listener instance, re-registered with the reader on each onResume.
	 */
	private QPOSService.QPOSServiceListener initlistener = new MyQPOSServiceListener();

	/**
	 * 交易失败提示
	 **/
	private void tradeFailedStatus(String errorMsg) {
		// Must run on the main thread because it changes views; callers are handleMessage, the
		// countdown's onFinish and the main-thread link checks.
		if (TextUtils.isEmpty(errorMsg)) {
			if (TextUtils.isEmpty(transErrCode)) {
				errorMsg = "交易失败 ：server err";
			} else {
				errorMsg = "交易失败 ：" + transErrCode;
			}
		}

		// Stops the countdown and swaps the waiting layout for the result layout with a continue
		// button and the reason text.
		AppContext.updateOrders = true;
		this.sending = false;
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
		failReason.setText(errorMsg);
	}

	/**
	 * 暂停交易
	 */
	private void tradePause() {
		// Freezes the countdown at 0 without showing failure, leaving the screen behind
		// TransCardHolderVerify.
		AppContext.updateOrders = true;
		this.sending = false;
		second.setText("0");
		if (mc != null) {
			mc.cancel();
		}
	}

	class MyCountDown extends CountDownTimer {

		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Whole seconds rounded down: 45300 ms shows 45.
			long left = millisUntilFinished / 1000;
			second.setText("" + left);
		}

		@Override
		public void onFinish() {
			second.setText("0");
			if (mc != null) {
				mc.cancel();
			}
			// Only the view changes; a worker still running can post its result afterwards, and
			// handleMessage will process it.
			tradeFailedStatus(getString(R.string.error_operator_timeout,
					getString(R.string.error_net)));
		}
	}

	/**
	 * 绑定控件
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
		Intent i = getIntent();
		// The chip flag is passed through to QPSign unchanged.
		ICFlag = i.getStringExtra("ICFlag");
		currentBusinessType = getIntent().getIntExtra("currentBusinessType",
				21);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.swipe_continue:
				// All three routes finish this screen, so a new trade starts from a fresh screen.
				if (currentBusinessType == 92) {
					Intent intent = new Intent(this, UIRzSwipCardOne.class);
					intent.putExtra("posType", "SMALL");
					startActivity(intent);
				} else {
					if (TextUtils.equals("S", AppContext.getVipFlag())
							|| TextUtils.equals("Y", AppContext.getVipFlag())) {
						Intent vipIntent = new Intent(this,
								ConsumeScreenVip.class);
						vipIntent.putExtra("content", AppContext.getVipContent());
						startActivity(vipIntent);
					} else {
						startActivity(new Intent(this, ConsumeScreen.class));
					}
				}
				finish();
				break;

			default:
				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are swallowed; back shows a toast while sending, otherwise it routes like
		// the continue button, except that the 92 route adds no posType extra.
		if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode
				|| KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
			return true;
		}
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (sending) {
				MeTools.showToast(this, getString(R.string.trading));
			} else {
				if (currentBusinessType == 92) {
					startActivity(new Intent(this, UIRzSwipCardOne.class));
				} else {
					if (TextUtils.equals("S", AppContext.getVipFlag())
							|| TextUtils.equals("Y", AppContext.getVipFlag())) {
						Intent vipIntent = new Intent(this,
								ConsumeScreenVip.class);
						vipIntent.putExtra("content", AppContext.getVipContent());
						startActivity(vipIntent);
					} else {
						startActivity(new Intent(this, ConsumeScreen.class));
					}
				}
				finish();
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 144 is the request code used by startInputData. 256 saves the inputs (only the check
		// code on page 2) and resumes; 1280 fails with a message; 1024 asks the host for a new
		// verification code. Any other result posts nothing and leaves the paused view.
		if (144 == requestCode) {
			if (256 == resultCode) {
				if (dataContainer.pageNo == 2) {
					dataContainer.setCheckCode(data.getStringExtra("checkCode"));
				} else {
					dataContainer.setCvv2(data.getStringExtra("cvv2"));
					dataContainer.setValidDate(data.getStringExtra("validDate"));
					dataContainer.setIDCardNo(data.getStringExtra("IDCardNo"));
					dataContainer.setPhoneNo(data.getStringExtra("phoneNo"));
				}
				// 信息输入完成，继续交易
				UIHelper.sendMsgToHandler(handler, TRADE_CONTINUE);
			} else if (1280 == resultCode) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.cv_input_t6));
			} else if (1024 == resultCode) {
				UIHelper.sendMsgToHandler(handler, TRADE_CONTINUE, 1024);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 记住第一次交易信息
	 *
	 * @param resBean
	 */
	private void remeberData(UnionPayBean resBean) {
		// Copies the paused trade's identifiers and sets "000909" as the default process code,
		// which startInputData may overwrite.
		dataContainer.amount = resBean.amount;
		dataContainer.batchNo = resBean.batchNo;
		dataContainer.retrievalReferenceNumber = resBean.retrievalReferenceNumber;
		dataContainer.systemsTraceAuditNumber = resBean.systemsTraceAuditNumber;
		dataContainer.processCode = "000909";
		if (!TextUtils.isEmpty(AppContext.validity)) {
			dataContainer.setValidDate(AppContext.validity);
		}
	}

	/**
	 * 再次验证持卡人信息
	 */
	private void startInputData(UnionPayBean resBean) {
		// C1 only clears field 51 data and has no branch in the chain below, so it goes straight
		// to the verification screen.
		if ("C1".equals(responseCode)) {// 51域
			dataContainer.reset51Data();// 51域置为空字符
		}
		if ("C2".equals(responseCode)) {
			String field51Hex = resBean.getCardholderIDCheck();
			// If field 51 from the reply cannot be parsed, the trade fails with ":E67" and no
			// screen opens.
			boolean parseResult = dataContainer.pushInResetKey(field51Hex);
			if (!parseResult) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E67");
				return;
			}
			dataContainer.processCode = "000809";
			dataContainer.setCheckCode("");

		} else if ("C3".equals(responseCode)) {
			// 需要输入信息.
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
		Intent intent = new Intent(this, TransCardHolderVerify.class);
		intent.putExtra("dataContainer", dataContainer);
		startActivityForResult(intent, 144);
	}

	private void reReqVerifyCode() {
		// Trace: result 1024 sets "170809"; a "00" reply pauses again, remeberData sets "000909",
		// startInputData's "00" branch sets "000809", and after input a normal continueTrade sends
		// it.
		dataContainer.processCode = "170809";
		continueTrade();
	}

	/**
	 * 继续交易
	 */
	private void continueTrade() {
		// Same checks, countdown and worker pattern as startBusiness, with ":E68" for escaping
		// exceptions.
		if (MeTools.isNetAvail(this)) {
			// 检测设备蓝牙连接
			if (MeTools.checkBtLink(MeDevizeType.Qpos)) {
				mc = new MyCountDown(60 * 1000, 1000);// 倒计时
				mc.start();
				this.sending = true;
				new Thread() {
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

	/**
	 * 发送持卡人验证数据
	 */
	private void sendVerifyData() {


		// The verification request reuses the paused trade's amount, trace and reference numbers
		// from dataContainer and sends no PIN, track 2 or field 55; terminal ability is "6" here
		// instead of "5".
		ExtendPayBean extendPayBean = new ExtendPayBean();
		UnionPayBean unionPayBean = new UnionPayBean();

		//设置交易类型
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
			byte[] sendData;

			sendData = PosMessageEncoder.encoding(extendPayBean, this);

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
			if ("00".equals(responseTransBean.responseCode)) {
				UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);

				responseCode = resBean.responseCode;
				ICSystemRelated = resBean.ICSystemRelated;

				// A "00" reply to a code re-request ("170809") only pauses for new input; any
				// other process code completes the trade like the first send.
				if ("00".equals(responseCode)) {// 交易成功
					if ("170809".equals(dataContainer.processCode)) {
						UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, resBean);
					} else {
						AppContext.TXisNeedrf = true;
						dateSettlement = resBean.getDateSettlement();
						dateSettlement = dateSettlement == null ? "1111" : dateSettlement;
						retrievalReferenceNumber = resBean.getRetrievalReferenceNumber();
						retrievalReferenceNumber = retrievalReferenceNumber == null ? "203671381757" : retrievalReferenceNumber;
						UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
					}
				} else if ("C2".equals(responseCode)
						|| "C3".equals(responseCode)) {// 需要数据或者校验码
					// 仍需补充持卡人信息，再次暂停交易
					UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, resBean);
				} else {
					// Unlike the first send, errMsg is not consulted; only the host code is looked
					// up.
					String errorMsg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
				}
			} else {
				if ("01".equals(responseTransBean.responseCode)
						|| "02".equals(responseTransBean.responseCode)) {
					// agent send err
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
				} else { // server err
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
				}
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
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
		}
	}

	@Override
	protected void onDestroy() {
		if (mc != null)
			mc.cancel();
		// Clearing handler means messages posted after destroy are no longer handled by this
		// screen.
		handler = null;
		super.onDestroy();
	}

	/**
	 * Created on the main thread during construction, so handleMessage runs on the main looper;
	 * worker threads and reader callbacks post here instead of touching views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every message clears sending before it is dispatched, except a chip card approval, which
			// stays in progress until the device answers. After any other result, even a pause, the
			// back key leaves the screen instead of showing the "trading" toast.
			QPTrading.this.sending = msg.what == TRADE_SUCCESS && "IC_CARD".equals(AppContext.cardType);

			switch (msg.what) {

				case TRADE_PAUSE:
					// 停止交易流程
					tradePause();
					// Only the sends post TRADE_PAUSE, always with the decoded reply as obj.
					UnionPayBean resBean = (UnionPayBean) msg.obj;
					remeberData(resBean);
					startInputData(resBean);
					break;

				case TRADE_CONTINUE:
					// 继续交易
					if (msg.arg1 == 1024) {
						reReqVerifyCode();
					} else {
						continueTrade();
					}
					break;


				case START_SIGN:
					// 进入签名页面
					beginSignProcess();
					break;
				case TRADE_SUCCESS:
					tradeSuccessProcess();
					break;

				// Shows the failure directly without resetting the reader again.
				case TRADE_AFTER_FAILED:
					// 调用设备失败
					tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
					break;

				case TRADE_FAILED:
					// A null reason becomes "", which tradeFailedStatus replaces with a default
					// built from transErrCode.
					tradeFailedProcess((String) msg.obj == null ? "" : (String) msg.obj);
					break;

				case MAC_ERROR_MSG8583:
					tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
					break;

				case MAC_ERROR_PHONE:
					tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
					break;

				case TIME_OUT:
					tradeFailedStatus(getString(R.string.error_operator_timeout,
							getString(R.string.error_net)));
					break;

				default:
					break;
			}
		}
	};
}
