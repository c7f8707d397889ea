/*
 * Runs one card purchase on a screen and turns the reply into success, failure or a pause for
 * extra cardholder data. On create it checks the network and the card reader link, starts a 60 s
 * countdown and, on a worker thread, builds an ISO 8583 purchase message from the card data held
 * in AppContext, sends it and decodes the reply. The worker threads post outcome codes to the
 * handler, and the handler drives the screen on the main thread. On success an IC card first runs
 * online data processing and a stop on the reader to build the sign-time field 55 string; a
 * magnetic card goes straight to the signing screen. Replies C1/C2 open a verification screen, and
 * its result resumes through sendVerifyData, which can pause again. generateMacWithPos lets the
 * encoder get a MAC from the reader by polling a field that the reader callback writes.
 */
package com.lansavex.bramelin.mobile.ui.ic;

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

import com.dralero.mpos.util.Log;
import com.elvotro.android.lib.Logger;
import com.dornenex.pos.OnlineDataProcessResult;
import com.dornenex.pos.PBOCOnlineData;
import com.dornenex.pos.listener.CalcMacListener;
import com.dornenex.pos.listener.PBOCOnlineDataProcessListener;
import com.dornenex.pos.listener.PBOCStopListener;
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

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * @description A class for swiping card action, including magnetic card and IC card
 */
public class ICTrading extends Activity implements View.OnClickListener,InteractWithPos {

	/**
	 * Bound in setupView; tradeFailedStatus switches them to the failure layout, and the countdown
	 * writes into second.
	 */
	private RelativeLayout contentRL;
	private TextView tradeTitle;
	private ImageView transactionResult;
	private TextView countDownLabel;
	private TextView second;
	private TextView secondLabel;
	private Button swipeContinue;
	private TextView failLabel;
	private TextView failReason;

	/**
	 * Values for Message.what, posted through UIHelper.sendMsgToHandler from worker threads,
	 * reader callbacks and onActivityResult, and dispatched in handleMessage.
	 */
	private static final int TRADE_CONTINUE = 60;

	private static final int TRADE_PAUSE = 50;

	private static final int TRADE_SUCCESS = 100;

	private static final int TRADE_FAILED = -100;

	private static final int TIME_OUT = -200;

	/**
	 * MAC_ERROR_PHONE is chosen when a MacCheckException has errorType 1; any other errorType
	 * gives MAC_ERROR_MSG8583.
	 */
	private static final int MAC_ERROR_PHONE = -600;
	private static final int MAC_ERROR_MSG8583 = -700;

	/**
	 * Posted when IC online processing ends on every path, failed or not, so the signing screen
	 * still opens.
	 */
	private static final int START_SIGN = 300;

	/**
	 * Business type code
	 */
	private int currentBusinessType;
	/**
	 * Read from the launching intent and forwarded unchanged to the signing screen.
	 */
	private String ICFlag = "";

	/**
	 * The current countdown. A new one replaces it each time a request starts, and pause, failure,
	 * signing and destroy cancel it.
	 */
	private MyCountDown mc;

	/**
	 * ISO 8583 response code of the last decoded reply. A worker thread writes it, and
	 * startInputData reads it on the main thread to choose the verification path.
	 */
	private String responseCode = "99";
	/**
	 * Field 55 of the last decoded reply; it is handed back to the reader as online data on
	 * success.
	 */
	private String ICSystemRelated;
	/**
	 * Hex form of the card data returned by online processing; makeSignIC55 parses it as TLV.
	 */
	private String TCvalue;

	// 交易进行中标记，为true时屏蔽返回键
	private boolean sending = true;
	/**
	 * The MAC last returned by generateMacWithPos; a reader result only counts as new when it
	 * differs from this value.
	 */
	private String mac = null;
	/**
	 * Volatile because the reader callback writes it while the encoding thread polls it.
	 */
	private volatile String oldMac = null;
	/**
	 * Holds the data gathered across verification rounds; it is passed to the verification screen
	 * and read back by sendVerifyData.
	 */
	private DataContainer dataContainer = new DataContainer();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_transaction_layout);
		Logger.getInstance(ICTrading.class).setDebug(true);
		// currentBusinessType falls back to 21 when the extra is missing; only 92 changes where
		// the continue button leads.
		ICFlag = getIntent().getStringExtra("ICFlag");
		currentBusinessType = getIntent().getIntExtra(
				"currentBusinessType", 21);
		// setupView must run before startBusiness, because startBusiness can call
		// tradeFailedStatus at once, and that touches the views.
		setupView();
		startBusiness();
		dataContainer = new DataContainer();
	}

	/**
	 * Start business
	 */
	private void startBusiness() {
		// If the network or the reader link is missing, the failure view is shown with no timer
		// and no thread. Otherwise a 60 s timer ticking every second starts, sending blocks the
		// back key, and sendTradeData runs on a new thread because it blocks on the network.
		// Anything sendTradeData throws out is posted as TRADE_FAILED with ":E45".
		MeA.e("startBusiness------------");
		if (MeTools.isNetAvail(this)) {
			if (MeTools.checkBtLink(MeDevizeType.IC)) {
				mc = new MyCountDown(60000, 1000);
				mc.start();
				sending = true;
				new Thread() {
					@Override
					public void run() {
						try {
							sendTradeData();
						} catch (Exception e) {
							MeA.e("startBusiness异常"+e);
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
	 * 将刷卡/插卡/VIP信息组装成8583报文发送到后台
	 */
	private void sendTradeData() {
		// Entry mode comes from the card type and the PIN block. For example, an IC card with a
		// real PIN block gets "051", PIN capture "12", the pin and the security info. A cardType
		// that is neither value sets no entry mode and only the shared fields below.
		ExtendPayBean extendPayBean = new ExtendPayBean();
		UnionPayBean unionPayBean = new UnionPayBean();
		extendPayBean.setTransType(TransType.PURCHASE);
		unionPayBean.setProcessCode("000000");
		unionPayBean.setAmount(AppContext.amount);
		unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);

		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
			// 没有密码时刷卡，不发送pin
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				unionPayBean.setPosEntryModeCode("022");// 刷卡，无密码
			} else {
				unionPayBean.setPosEntryModeCode("021");// 刷卡，带密码
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");// 带密码刷卡
			}
		} else if ("IC_CARD".equals(AppContext.cardType)) {
			// 没有密码插卡，不发送pin
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				unionPayBean.setPosEntryModeCode("052");// ic卡，无密码
			} else {
				unionPayBean.setPosEntryModeCode("051");// ic卡，带密码
				unionPayBean.setPosPinCaptureCode("12");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");// 带密码插卡
			}
			// Only the IC branch sets the PAN, expiry, sequence number and field 55; a magnetic
			// card sends only the track 2 data set below.
			unionPayBean.setPan(AppContext.debitCardNoField2);// 2域
			unionPayBean.setDateExpiration(AppContext.validity);// 有效期 14
			unionPayBean.setCardSequenceNumber(AppContext.panSerial);// 卡序列号 23
			unionPayBean.setICSystemRelated(AppContext.field55);// 55域
			unionPayBean.setNetMngInfoCode("000");// 网络管理信息代码
			unionPayBean.setTerminalAbility("5");// 输入能力
			unionPayBean.setCardConditionCode("0");
		}

		unionPayBean.setPosConditionCode("00");
		unionPayBean.setTrack2(AppContext.track2Data);
		unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
		unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
		unionPayBean.setCurrencyCode("156");
		/* vip 标识为 S 或 Y 时上送51域 */
		MeA.i("VIP标识----" + AppContext.getVipFlag());
		// Both VIP flags build a single TLV under tag DF42 whose value is the flag's own byte,
		// hex-encoded into field 51. Any other flag leaves field 51 unset.
		if (TextUtils.equals("S", AppContext.getVipFlag())) {
			BerTlvObject[] TLV51Array = { new BerTlvObject("DF42", "S".getBytes()) };
			byte[] byteData = new BerTlvEncoder().encode(TLV51Array);
			String field51 = ISO8583Utile.bytesToHexString(byteData);
			unionPayBean.setCardholderIDCheck(field51);

		} else if (TextUtils.equals("Y", AppContext.getVipFlag())) {
			BerTlvObject[] TLV51Array = { new BerTlvObject("DF42", "Y".getBytes()) };
			byte[] byteData = new BerTlvEncoder().encode(TLV51Array);
			String field51 = ISO8583Utile.bytesToHexString(byteData);
			unionPayBean.setCardholderIDCheck(field51);
		}
		unionPayBean.setMsgTypeCode("22");
		unionPayBean.setBatchNo(AppContext.batchNo);
		unionPayBean.setOperator("01 ");
		unionPayBean.setCustomField632(AppContext.getLocateData());
		extendPayBean.setUnionPayBean(unionPayBean);
		try {
			// The encoder gets this activity as its InteractWithPos, so if it asks for a MAC this
			// thread can block in generateMacWithPos for about 20 s.
			byte[] sendData = PosMessageEncoder.encoding(extendPayBean, ICTrading.this);
			RequestTransBean requestTransBean = new RequestTransBean();
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			requestTransBean.setData(sendData);
			BusinessTransImpl businessTransImpl = new BusinessTransImpl();
			// timeTrace holds the start time only until the reply arrives; it is then overwritten
			// with the elapsed milliseconds.
			AppContext.timeTrace = System.currentTimeMillis();

			printLog(requestTransBean);
			ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);
			AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;


			// There are two levels of code. The transport responseCode on ResponseTransBean comes
			// first, and the ISO 8583 code inside msg8583 is decoded only when that one is "00".
			if ("00".equals(responseTransBean.responseCode)) {
				UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
				responseCode = resBean.responseCode;
				ICSystemRelated = resBean.ICSystemRelated;
				if ("00".equals(responseCode)) {
					AppContext.TXisNeedrf = true;
					// The fallbacks stand in when the reply lacks these fields; beginSignProcess
					// joins the two values as uniqueSrc.
					dateSettlement = resBean.getDateSettlement();
					dateSettlement = dateSettlement == null ? "1111" : dateSettlement;// 数据异常时的缺省值
					retrievalReferenceNumber = resBean.getRetrievalReferenceNumber();
					retrievalReferenceNumber = retrievalReferenceNumber == null ? "203671381757" : retrievalReferenceNumber;// 数据异常时的缺省值
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				} else if ("C1".equals(responseCode) || "C2".equals(responseCode)) {
					// C1 and C2 pause the trade with the decoded reply, so the handler can store
					// its fields and open verification.
					UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, resBean);
				} else if ("A0".equals(responseCode)) {
					// 跳转IC初始化
					Intent intent = new Intent(this, InitializationIC.class);
					// Here the worker thread opens the initialization screen itself and finishes;
					// no handler message is posted, and onDestroy cancels the timer.
					startActivity(intent);
					finish();
				} else {
					if(goInit(responseCode)){
						Intent intent = new Intent(this, InitializationIC.class);
						startActivity(intent);
						finish();
					}else{
						// With no errMsg, the text is looked up by response code. Otherwise errMsg
						// is hex-decoded into a code, looked up in transErrMsgMap, and falls back
						// to the response-code text. transErrCode is kept so tradeFailedStatus can
						// show it if the text comes out empty.
						if (TextUtils.isEmpty(resBean.errMsg)) {
							transErrCode = responseCode;
							MeA.i("resBean.errMsg---NULL--"+responseCode);
							String errorMsg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
							MeA.i("errorMsg--"+errorMsg);
							UIHelper.sendMsgToHandler(handler,TRADE_FAILED, errorMsg);
						} else {
							transErrCode = MeTools.convertHexToString(resBean.errMsg);
							String errorMsg = AppContext.transErrMsgMap.get(transErrCode);
							if (TextUtils.isEmpty(errorMsg)) {
								errorMsg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
							}
							MeA.e("transErrCode---" + transErrCode);
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
						}
					}
				}
			} else if ("01".equals(responseTransBean.responseCode)
					|| "02".equals(responseTransBean.responseCode)) {
				MeA.e("Trading-0");
				// Transport codes 01 and 02 both show the phone MAC error; 08 or an empty code
				// goes to initialization below.
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
			} else if ("08".equals(responseTransBean.responseCode)) {
				// 跳转IC初始化
				Intent intent = new Intent(this, InitializationIC.class);
				startActivity(intent);
				finish();
			}else if(TextUtils.isEmpty(responseTransBean.responseCode)){
				Intent intent = new Intent(this, InitializationIC.class);
				startActivity(intent);
				finish();
			}else {
				// This is the same message selection as the inner branch, but built from the
				// transport-level responseCode and errorMsg.
				if (TextUtils.isEmpty(responseTransBean.errorMsg)) {
					transErrCode = responseTransBean.responseCode;
					MeA.i("resBean.errMsg---NULL--"+responseTransBean.responseCode);
					String errorMsg = AppContext.mEMsgCodeMap.getByCode(responseTransBean.responseCode, CodeType.TRANS);
					MeA.i("errorMsg--"+errorMsg);
					UIHelper.sendMsgToHandler(handler,TRADE_FAILED, errorMsg);
				} else {
					transErrCode = MeTools.convertHexToString(responseTransBean.errorMsg);
					String errorMsg = AppContext.transErrMsgMap.get(transErrCode);
					if (TextUtils.isEmpty(errorMsg)) {
						errorMsg = AppContext.mEMsgCodeMap.getByCode(responseTransBean.responseCode, CodeType.TRANS);
					}
					MeA.e("transErrCode---" + transErrCode);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
				}
			}
		} catch (TimeOutException e) {// 主动超时
			MeA.e("Trading-2", e);
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {// mac校验主动异常
			MeA.e("Trading-3", e);
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {// 其它异常
			MeA.e("Trading-4", e);
			// Any exception from encoding, sending or decoding that is not one of the two types
			// above ends here with the generic error text.
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
		}
	}

	private void printExtendPayBean(ExtendPayBean extendPayBean) {
		BerTlvObject[] TLV51Array = new BerTlvObject[1];
		byte[] byteData = new BerTlvEncoder().encode(TLV51Array);
		String field51 = ISO8583Utile.bytesToHexString(byteData);
		// Joins the AppContext transaction values and the encoded field51 into one string and logs
		// it at info level.
		StringBuffer sb = new StringBuffer();
		sb.append("AppContext.amount : " + AppContext.amount)
				.append("  AppContext.systemTrackingNumber :  " + AppContext.systemTrackingNumber)
				.append(" systemTrackingNumber :  " + AppContext.systemTrackingNumber)
				.append(" AppContext.getTerminalCode() :  " + AppContext.getTerminalCode())
				.append(" AppContext.getStoreCode() :  " + AppContext.getStoreCode())
				.append(" field51 :  " + field51)
				.append("AppContext.getLocateData():" + AppContext.getLocateData())
				.append("batchNo:" + AppContext.batchNo);
		Log.i("printExtendPayBean ============ ", "============  " + sb.toString());

	}

	private void printLog(RequestTransBean requestTransBean) {
		// Logs the request identity and the AppContext values before sending; the login and MAC
		// keys are not included.
		StringBuffer sb = new StringBuffer();
		sb.append("requestTransBean.operatorCode:" + requestTransBean.operatorCode)
				.append(" requestTransBean.field5 " + requestTransBean.field5)
				.append(" .batchNo " + AppContext.batchNo)
				.append(" .getStoreCode " + AppContext.getStoreCode())
				.append(" .getTerminalCode " + AppContext.getTerminalCode())
				.append(" .systemTrackingNumber " + AppContext.systemTrackingNumber)
				.append(" .amount " + AppContext.amount);
		Log.i("printLog ============ ", "============  " + sb.toString());

	}

	/**
	 * Set by the worker thread before it posts TRADE_SUCCESS, so they are in place when the main
	 * thread reaches beginSignProcess.
	 */
	private String dateSettlement;
	private String retrievalReferenceNumber;

	private void beginSignProcess() {
		// field55ForSign is passed only for IC cards. uniqueSrc is a plain concatenation, for
		// example "1111" + "203671381757" gives "1111203671381757". The timer is cancelled first,
		// so it cannot show a failure after the screen is left.
		AppContext.updateOrders = true;
		Intent i = new Intent(this, com.lansavex.bramelin.mobile.ui.ic.ICSign.class);
		if ("IC_CARD".equals(AppContext.cardType)) {
			i.putExtra("field55ForSign", field55ForSign);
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
	 * 交易成功后的处理，如果是磁条卡，则直接去签名；如果是IC卡，则先进行联机数据处理并结束EMV，获得TC值，然后再去签名
	 */
	private void tradeSuccessProcess() {
		// IC online processing runs on its own thread. An exception while starting it posts
		// START_SIGN, so signing still opens, possibly with field55ForSign not yet set.
		if ("IC_CARD".equals(AppContext.cardType)) {
			new Thread() {
				@Override
				public void run() {
					try {
						PBOCOnlineData onlineData = new PBOCOnlineData(responseCode, ICSystemRelated);
						onlineProcessSucc(onlineData);
						;
					} catch (Exception e) {
						UIHelper.sendMsgToHandler(handler, START_SIGN);
					}
				};
			}.start();
		} else {
			beginSignProcess();
		}
	}

	/**
	 * 交易失败处理，停止计时器，交易状态设置为失败
	 * 
	 * @param errorMsg
	 */

	private void tradeFailedProcess(String errorMsg) {
		// sending is cleared so the back key works again, and the timer is cancelled so onFinish
		// cannot overwrite this message.
		sending = false;
		tradeFailedStatus(errorMsg);
		if (mc != null) {
			mc.cancel();
		}
	}

	/**
	 * 在线处理成功后，停止EMV，并获取结果数据，用于生成签名的IC域55数据
	 * 
	 * @param onlineData
	 */
	private void onlineProcessSucc(PBOCOnlineData onlineData) {
		// All four outcomes post START_SIGN: reader error, no card data, stop error and stop
		// success. TCvalue and field55ForSign are set only when card data exists, and they are set
		// before the stop is requested, so they are ready when START_SIGN is handled.
		AppContext.AcApi.acI21bOnlineDataProcess(onlineData, new PBOCOnlineDataProcessListener() {
			@Override
			public void onError(int errCode, String arg1) {
				UIHelper.sendMsgToHandler(handler, START_SIGN);
			}

			@Override
			public void onPBOCOnlineDataProcess(OnlineDataProcessResult result) {
				byte[] ICData = result.getiCCardData();
				if (ICData == null) {
					UIHelper.sendMsgToHandler(handler, START_SIGN);
				} else {
					TCvalue = ISO8583Utile.bytesToHexString(ICData);
					MeA.i("onPBOCOnlineDataProcess");
					field55ForSign = makeSignIC55();
					AppContext.AcApi.acI21bPBOCStop(new PBOCStopListener() {
						@Override
						public void onError(int errCode, String errorMsg) {
							MeA.i("交易失败2：" + errCode + errorMsg);
							UIHelper.sendMsgToHandler(handler, START_SIGN);
						}

						@Override
						public void onPBOCStopSuccess() {
							MeA.i("emv end..");
							UIHelper.sendMsgToHandler(handler, START_SIGN);
						}
					});
				}
			};
		});
	}

	private String field55ForSign;

	/**
	 * 拼装IC域55
	 */
	private String makeSignIC55() {
		// Writes the fixed list of tags in a fixed order. A present tag is written with its length
		// byte and its value; a missing tag is written with length 00. Any exception yields "".
		String result;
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

			TlvModel tlv4f = tlvmap.get("4F");
			if (tlv4f != null) {
				// The value is already hex, and the length written is its byte count, padded to
				// two hex digits.
				String AID = tlv4f.getValue();
				int len = AID.length() / 2;
				// For example, an AID value "A1B2C3D4E5" is 10 hex characters, so 5 bytes, written
				// as "4F05A1B2C3D4E5".
				String lenStr = ISO8583Utile.StringFillLeftZero(Integer.toHexString(len).toUpperCase(), 2);
				sb.append("4F");
				sb.append(lenStr);
				sb.append(AID);
			} else {
				sb.append("4F00");
			}

			TlvModel tlv5F34 = tlvmap.get("5F34");
			String panSn = tlv5F34 != null ? tlv5F34.getValue() : null;
			if (panSn != null) {
				sb.append("5F3402");
				// The sequence number is zero-filled on the left to width 4, so "1" becomes "0001"
				// and the output is "5F34020001".
				sb.append(ISO8583Utile.StringFillLeftZero(panSn, 4));
			} else {
				sb.append("5F3400");
			}

			TlvModel tlv9B = tlvmap.get("9B");
			String tsi = tlv9B != null ? tlv9B.getValue() : null;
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
				// An odd hex length is rounded up: 11 characters give 5 remainder 1, so length 6,
				// written "06"; 16 characters give "08".
				int len2 = appName.length();
				if (len2 % 2 == 0) {
					len2 = len2 / 2;
				} else {
					len2 = len2 / 2 + 1;
				}
				String len2Str = ISO8583Utile.StringFillLeftZero(Integer.toHexString(len2).toUpperCase(), 2);
				sb.append("50");
				sb.append(len2Str);
				sb.append(appName);
			} else {
				sb.append("5000");
			}

			result = sb.toString();
		} catch (Exception e) {
			result = "";
			MeA.e("TC value error data");
		}
		MeA.i("field55 for sign length:" + result.length());
		return result;
	}

	/**
	 * 判断是否需要发送基站信息。 <br/>
	 * 12:00-18:00发送过则有效期截止到18:00，06:00-12:00发送过则有效期截止到12:00
	 * 
	 * @return
	 */
	private boolean needSendBaseStationInfo() {
		// Returns true, and records the current time through setLastLocateTime, when no time is
		// saved, when the saved date is not today, or when a period end has passed. For example,
		// sent today at 13:30 and now 19:00 gives true, while now 17:00 gives false. A send today
		// before 06:00 or after 18:00 gives false.
		boolean ret = true;
		String sendTime = AppContext.getLastLocateTime();
		MeA.i("field63 sendTime:" + sendTime);
		if ("".equals(sendTime)) {//没有保存的时间信息
			AppContext.setLastLocateTime(this);
			MeA.i("no send time saved! sending..");
		} else {//有发送信息
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			String nowDate = sdf.format(new Date());
			// The saved time is expected as a date part and a time part separated by one space.
			String sendDate = sendTime.split(" ")[0];
			if (!nowDate.equals(sendDate)) {//不是同一天
				AppContext.setLastLocateTime(this);
				MeA.i("no current day! sending..");
			} else {// 当天
				sdf = new SimpleDateFormat("HH:mm:ss", Locale.US);
				Date sendTimed = null;
				Date nowTimed = null;
				Date timeCompare18 = null;
				Date timeCompare12 = null;
				Date timeCompare06 = null;
				try {
					sendTimed = sdf.parse(sendTime.split(" ")[1]);
					nowTimed = sdf.parse(sdf.format(new Date()));
					timeCompare18 = sdf.parse("18:00:00");
					timeCompare12 = sdf.parse("12:00:00");
					timeCompare06 = sdf.parse("06:00:00");
				} catch (ParseException e) {
					MeA.e("Trading-6", e);
				}
				// Date.compareTo returns -1 when the receiver is earlier, so this tests 18:00 <
				// sendTime. A send at exactly 18:00:00 compares 0 and falls to the else branch.
				if (timeCompare18.compareTo(sendTimed) == -1) {//18:00:00<sendTime ,不需要发送
					MeA.i("send time > 18:00!");
					ret = false;
				} else {//	sendTime<18:00:00
					if (timeCompare12.compareTo(sendTimed) == -1) {//	12:00:00<sendTime<18:00:00 
						if (timeCompare18.compareTo(nowTimed) == -1) {//nowTime>18:00:00发送
							AppContext.setLastLocateTime(this);
							MeA.i("send time 12:00 - 18:00 and now time > 18:00 sending..");
						} else {//nowTime<18:00:00 不需要发送
							MeA.i("send time 12:00 - 18:00 and now time < 18:00");
							ret = false;
						}
					} else {
						if (timeCompare06.compareTo(sendTimed) == -1) {//06:00:00<sendTime<12:00:00
							if (timeCompare12.compareTo(nowTimed) == -1) {//nowTime>12:00:00 发送
								AppContext.setLastLocateTime(this);
								MeA.i("send time 06:00 - 12:00 and now time > 12:00  sending..");
							} else {//nowTime<12:00:00 不发送
								MeA.i("send time 06:00 - 12:00 and now time < 12:00");
								ret = false;
							}
						} else {// sendTime<06:00:00 不发送
							ret = false;
						}
					}
				}
			}
		}
		return ret;
	}

	private static final int TRADE_AFTER_FAILED = -101;

	/**
	 * 通过刷卡器计算MAC，并轮询等待计算结果
	 * 
	 * @param macXORSource
	 * @return
	 */
	@Override
	public String generateMacWithPos(String macXORSource) {
		// Sixteen zero hex digits, that is eight zero bytes, are appended to the source before it
		// goes to the reader. onError only logs, so after a reader error the polling below runs to
		// its limit.
		AppContext.AcApi.acI21bCalculateMac(MeTools.hexString2ByteArray(macXORSource + "0000000000000000"),
				new CalcMacListener() {
					@Override
					public void onError(int errorCode, String errorMsg) {
						MeA.i("计算mac失败:" + errorCode + "," + errorMsg);
					}

					@Override
					public void onCalcMacSucc(byte[] mac) {
						try {
							oldMac = new String(mac, "US-ASCII");
						} catch (UnsupportedEncodingException e) {

						}
						MeA.i("get mac:" + oldMac);
					}
				});

		// Checks every 200 ms for at most 101 rounds, so it waits about 20 s. A value counts as
		// new only when it differs from the MAC returned last time. If no new value shows up, an
		// exception is thrown so no earlier mac is used.
		int i = 0;
		boolean macReady = false;
		while (i <= 100) {
			try {
				Thread.sleep(200);
				MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);
				// Because the result must differ from the previous MAC, a call whose MAC equals
				// the last one returned waits out all rounds and throws.
				if (oldMac != null && !oldMac.equals(mac)) {
					mac = oldMac;
					macReady = true;
					break;
				}
				i++;
			} catch (InterruptedException e) {
				// 被中断时继续等待，不计入次数
			}
		}
		
		MeA.i("generate mac: " + mac);
		if (!macReady) {
			throw new IllegalStateException("mac not calculated");
		}
		return mac;
	}

	/**
	 * Every message clears sending, including TRADE_CONTINUE, after which continueTrade sets it
	 * again.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			sending = false;
			switch (msg.what) {
			case TRADE_AFTER_FAILED:
				tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
				break;
			case START_SIGN:
				beginSignProcess();
				break;
			case TRADE_SUCCESS:
				// undoCount goes up once per TRADE_SUCCESS, which covers both the first purchase
				// and a completed verification.
				AppContext.undoCount++;
				tradeSuccessProcess();
				break;
			case TRADE_FAILED:
				tradeFailedProcess(msg.obj == null ? "" : (String) msg.obj);
				break;
			case TRADE_CONTINUE:
				// arg1 is 1024 only when onActivityResult received result 1024, which asks for a
				// new verification code.
				if (msg.arg1 == 1024) {
					reReqVerifyCode();
				} else {
					continueTrade();
				}
				break;
			case TRADE_PAUSE:
				// The timer stops before the reply fields are stored and the verification screen
				// opens.
				tradePause();
				UnionPayBean resBean = (UnionPayBean) msg.obj;
				remeberData(resBean);
				startInputData(resBean);
				break;
			case MAC_ERROR_PHONE:
				tradeFailedProcess(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
				break;
			case MAC_ERROR_MSG8583:
				tradeFailedProcess(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
				break;
			case TIME_OUT:
				tradeFailedProcess(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Trade failed view
	 * 
	 * @param errorMsg
	 */
	private void tradeFailedStatus(String errorMsg) {
		// An empty message falls back to transErrCode, so transErrCode "X9" shows "交易失败 ：X9"; with
		// no code at all the server-error text is used.
		if(TextUtils.isEmpty(errorMsg)){
        	if(TextUtils.isEmpty(transErrCode)){
        		errorMsg = "交易失败 ：server err";
        	}else{
        		errorMsg = "交易失败 ："+transErrCode;
        	}
        }
		AppContext.updateOrders = true;
		sending = false;
		contentRL.setBackgroundResource(R.drawable.check_blank_bg);
		countDownLabel.setVisibility(View.GONE);
		second.setVisibility(View.GONE);
		secondLabel.setVisibility(View.GONE);
		// The continue button becomes visible; its click, handled in onClick, returns to the entry
		// screen.
		swipeContinue.setVisibility(View.VISIBLE);
		transactionResult.setVisibility(View.VISIBLE);
		tradeTitle.setText(getResources().getString(R.string.transaction_error));
		swipeContinue.setText(R.string.btn_continue_swipe);
		failLabel.setVisibility(View.VISIBLE);
		failReason.setVisibility(View.VISIBLE);
		transactionResult.setImageResource(R.drawable.wrong);
		failReason.setText(errorMsg);

	}

	/**
	 * Trading pause, stop count down and set second TextView to 0
	 */
	private void tradePause() {
		// Zero is shown because the timer is cancelled here while the user fills in data
		// elsewhere.
		AppContext.updateOrders = true;
		sending = false;
		second.setText("0");
		if (mc != null) {
			mc.cancel();
		}
	}

	/**
	 * 交易倒计时，超时后显示交易失败
	 */
	class MyCountDown extends CountDownTimer {
		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division floors the value, so 59 999 ms left shows 59.
			long left = millisUntilFinished / 1000;
			second.setText(left + "");
		}

		@Override
		public void onFinish() {
			// Timing out only changes the view; a reply that arrives later still goes through the
			// handler.
			second.setText("0");
			if (mc != null) {
				mc.cancel();
			}
			tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
		}

	}

	/**
	 * 绑定控件， 初始化状态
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

		// The whole screen has one click target, the continue button.
		swipeContinue.setOnClickListener(this);
	}

	/**
	 * 继续刷卡：返回对应的刷卡或消费界面
	 */
	@Override
	public void onClick(View v) {
		// Business type 92 opens UIRzSwipCardOne with posType SMALL. Otherwise a VIP flag of S or
		// Y opens the VIP consume screen with its content, and any other flag opens ConsumeScreen.
		// This screen is always finished afterwards.
		switch (v.getId()) {
		case R.id.swipe_continue:
			if (currentBusinessType == 92) {
				Intent intent = new Intent(this, UIRzSwipCardOne.class);
				intent.putExtra("posType", "SMALL");
				startActivity(intent);
			}else{
				if(TextUtils.equals("S", AppContext.getVipFlag())||TextUtils.equals("Y", AppContext.getVipFlag())){
					Intent vipIntent = new Intent(this, ConsumeScreenVip.class);
					vipIntent.putExtra("content", AppContext.getVipContent());
					startActivity(vipIntent);
				} else{
					startActivity(new Intent(this, ConsumeScreen.class));
				}
			}
			finish();
			break;
		}
	}

	/**
	 * Intercept the event of volume dial and key back
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed with no action. Back is consumed with a toast while sending is
		// set; otherwise it leads where the continue button does, but without the business type 92
		// case.
		boolean ret = true;
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {

		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (sending) {
				MeTools.showToast(ICTrading.this, getString(R.string.trading));
				return ret;
			}

			if(TextUtils.equals("S", AppContext.getVipFlag())||TextUtils.equals("Y", AppContext.getVipFlag())){
				Intent vipIntent = new Intent(this, ConsumeScreenVip.class);
				vipIntent.putExtra("content", AppContext.getVipContent());
				startActivity(vipIntent);
			} else{
				startActivity(new Intent(this, ConsumeScreen.class));
			}
			finish();
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	private String transErrCode;

	/**
	 * 释放handler
	 */
	@Override
	protected void onDestroy() {
		// The timer is cancelled before the handler is released, so onFinish cannot run against a
		// finished screen.
		if (mc != null) {
			mc.cancel();
		}
		handler = null;
		super.onDestroy();
	}
	
	/**
	 * 用于补录的交易过程
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 144 is the one used by startInputData. On 256, page 2 brings back only the
		// check code, and any other page brings back the four ID fields; 1280 fails the trade and
		// 1024 asks for a new code. Other result codes post nothing, and the screen stays paused.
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
				UIHelper.sendMsgToHandler(handler, TRADE_CONTINUE);
			} else if (1280 == resultCode) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.cv_input_t6));
			} else if (1024 == resultCode) {
				UIHelper.sendMsgToHandler(handler, TRADE_CONTINUE, 1024);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void remeberData(UnionPayBean resBean) {
		// Copies the paused reply's amount, batch, reference and trace numbers for reuse in
		// sendVerifyData. It sets processCode "000909", which startInputData may replace.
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
	 * 补录流程调起补录界面
	 */
	private void startInputData(UnionPayBean resBean) {
		// C1 clears the field 51 data. C2 and C3 parse field 51 from the reply, and on a parse
		// failure ":E67" fails the trade without opening the screen. "00" reaches here only
		// through a pause after a re-request reply.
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
		Intent intent = new Intent(this, TransCardHolderVerify.class);
		intent.putExtra("dataContainer", dataContainer);
		startActivityForResult(intent, 144);
	}

	/**
	 * 重新请求验证码
	 */
	private void reReqVerifyCode() {
		// With processCode "170809", a "00" reply in sendVerifyData pauses again for input instead
		// of completing the trade.
		dataContainer.processCode = "170809";
		continueTrade();
	}

	/**
	 * 根据证件信息进行交易，继续消费交易
	 */
	private void continueTrade() {
		MeA.e("continueTrade------------");
		// Uses the same network and reader checks and the same 60 s timer as startBusiness; an
		// exception thrown out of sendVerifyData posts ":E68".
		if (MeTools.isNetAvail(this)) {
			if (MeTools.checkBtLink(MeDevizeType.IC)) {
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

	/**
	 * 发送补录的证件验证数据
	 */

	private void sendVerifyData() {
		// Sends the ID verification request from the stored reply fields with the collected field
		// 51 data. Unlike the purchase request, it carries no PIN, track data or entry mode.
		ExtendPayBean extendPayBean = new ExtendPayBean();
		UnionPayBean unionPayBean = new UnionPayBean();
		extendPayBean.setTransType(TransType.ID_RECOGNIZE);
		unionPayBean.setPan(AppContext.debitCardNoField2);// 2 域
		unionPayBean.setProcessCode(dataContainer.processCode);
		unionPayBean.setAmount(dataContainer.amount);
		unionPayBean.setSystemsTraceAuditNumber(dataContainer.systemsTraceAuditNumber);
		unionPayBean.setDateExpiration(AppContext.validity);// 14 有效期
		unionPayBean.setPosConditionCode("00");
		unionPayBean.setRetrievalReferenceNumber(dataContainer.retrievalReferenceNumber);
		unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
		unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
		unionPayBean.setCardholderIDCheck(dataContainer.getTLV51Array());// 发送证件信息
		unionPayBean.setMsgTypeCode("22");
		unionPayBean.setBatchNo(dataContainer.batchNo);
		unionPayBean.setTerminalAbility("6");
		unionPayBean.setCardConditionCode("0");
		unionPayBean.setOperator("01 ");
		unionPayBean.setCustomField632(AppContext.getLocateData());
		extendPayBean.setUnionPayBean(unionPayBean);

		try {
			byte[] sendData = PosMessageEncoder.encoding(extendPayBean, ICTrading.this);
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

			// Unlike sendTradeData, no code here leads to initialization; C2 and C3 pause again,
			// and any transport code other than 00, 01 or 02 gives the generic error.
			if ("00".equals(responseTransBean.responseCode)) {
				UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
				responseCode = resBean.responseCode;
				ICSystemRelated = resBean.ICSystemRelated;
				if ("00".equals(responseCode)) {
					if ("170809".equals(dataContainer.processCode)) {// 重新获取验证码
						UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, resBean);
					} else {// 消费成功：跳到签购界面
						AppContext.TXisNeedrf = true;
						dateSettlement = resBean.getDateSettlement();
						dateSettlement = dateSettlement == null ? "1111" : dateSettlement;// 数据异常时的缺省值
						retrievalReferenceNumber = resBean.getRetrievalReferenceNumber();
						retrievalReferenceNumber = retrievalReferenceNumber == null ? "203671381757"
								: retrievalReferenceNumber;// 数据异常时的缺省值
						UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
					}
				} else if ("C2".equals(responseCode) || "C3".equals(responseCode)) {
					UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, resBean);
				} else {
					String errorMsg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
					MeA.i("debug-98 errorMsg:" + errorMsg);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
				}
			} else if ("01".equals(responseTransBean.responseCode)
					|| "02".equals(responseTransBean.responseCode)) {
				MeA.e("Trading-0");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
			} else {
				MeA.e("Trading-1");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
			}
		} catch (TimeOutException e) {// 主动超时
			MeA.e("Trading-2", e);
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {// mac校验主动异常
			MeA.e("Trading-3", e);
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {// 其它异常
			MeA.e("Trading-4", e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
		}

	}
	
	private boolean goInit(String code) {
        // Only these six codes return true; a null or empty code returns false.
        boolean result = false;
        if (!TextUtils.isEmpty(code)) {
            if ("000035".equals(code) 
                    || "000038".equals(code) 
                    || "000015".equals(code) 
                    || "000016".equals(code) 
                    || "000037".equals(code)
                    ||"000105".equals(code)
                    ) {
                result = true;
            }
        }
        return result;
    }
}
