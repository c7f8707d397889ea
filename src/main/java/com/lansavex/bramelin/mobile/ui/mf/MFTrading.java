/*
 * Runs one card purchase for a Bluetooth card reader: it builds an ISO 8583 request from the card
 * data held in AppContext, sends it to the server on a worker thread, and shows the result on this
 * screen. The worker thread never touches views; it posts codes to the main-thread handler, which
 * drives each next step. If the server answers C1 or C2, the purchase pauses, extra cardholder
 * data is gathered into dataContainer, and sendVerifyData resends it until the server approves or
 * declines. On approval, IC cards are first confirmed with the reader through mfapi, and then the
 * signature screen opens. While a request is in flight, a 60-second countdown runs and the back
 * key is blocked.
 */
package com.lansavex.bramelin.mobile.ui.mf;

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
 * Implements InteractWithPos so that passing this to the message encoder and decoder lets them
 * reach generateMacWithPos, which has the card reader compute the MAC.
 */
public class MFTrading extends Activity implements View.OnClickListener, InteractWithPos {

	/**
	 * Result views; tradeFailedStatus hides the countdown views and shows the fail views, so on
	 * failure the same layout becomes the error screen.
	 */
	private TextView tradeTitle, failLabel, failReason, countDownLabel,
			second, secondLabel;
	/**
	 * 交易成功、失败图标底图
	 */
	private RelativeLayout contentRL;
	private ImageView transactionResult;
	private Button swipeContinue;
	private MyCountDown mc;

	/**
	 * Codes posted to handler. The worker threads, the reader callbacks and onActivityResult send
	 * them, and handleMessage turns each into a UI step. TRADE_FAILED also informs an IC card
	 * reader of the failure, while TRADE_AFTER_FAILED only updates the screen.
	 */
	private static final int TRADE_SUCCESS = 100, TRADE_FAILED = -100,
			TRADE_AFTER_FAILED = -101, TIME_OUT = -200, TRADE_PAUSE = 50,
			TRADE_CONTINUE = 60, MAC_ERROR_PHONE = -600,
			MAC_ERROR_MSG8583 = -700;

	/**
	 * Posted once the IC online step with the reader has ended, whether it succeeded or not, so
	 * the signature screen still opens.
	 */
	private static final int START_SIGN = 300;

	/**
	 * ICFlag comes from the launching intent and is passed on to the sign screen. transErrCode
	 * holds the last server error code and is used as the fallback text in tradeFailedStatus.
	 */
	private String ICFlag = "", transErrCode;

	/** 天喻中，交易响应码 */
	private String responseCode = "99";

	/**
	 * True while a request is outstanding. onKeyDown reads it to block the back key, and every
	 * handler message clears it.
	 */
	private boolean sending = true;

	/**
	 * Taken from the intent with a default of 21. A value of 92 sends the user back to
	 * UIRzSwipCardOne instead of the consume screens.
	 */
	private int currentBusinessType;

	/** 上送给后台服务器的验证参数, 只有C1每次返回都重置此值为空，其它不做重置 */
	private DataContainer dataContainer = new DataContainer();

	/**
	 * Set only on approval. Each falls back to a fixed value when the response lacks it, so
	 * beginSignProcess never concatenates nulls.
	 */
	private String retrievalReferenceNumber, dateSettlement;

	/** 如果有IC卡，最后返回的55域 */
	private String field55ForSign, ICSystemRelated, TCvalue, mac = null;
	/**
	 * Written by the reader's MAC callback thread and polled by the thread that called
	 * generateMacWithPos, so it must be volatile to be seen across threads.
	 */
	private volatile String oldMac = null;
	/**
	 * Set by the reader's MAC error callback. The polling loop checks it so it can stop before the
	 * timeout.
	 */
	private volatile boolean macFailed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_transaction_layout);
		setupView();
		startBusiness(); // 直接开始交易
		// sendTradeData never reads dataContainer, so replacing it here after the send thread
		// starts does not change the first request; the container is only filled once the server
		// pauses the trade.
		dataContainer = new DataContainer();
	}

	// 开始交易的过程
	private void startBusiness() {
		// Checks the network first and then the reader link, so an offline phone reports the
		// network error even when no reader is attached.
		if (MeTools.isNetAvail(this)) {
			// 假如无POS直接退出
			if (!MeTools.checkBtLink(MeDevizeType.MF)) {
				tradeFailedStatus(getString(R.string.device_out));
				return;
			}
			// A 60-second timer ticking every second, started before the request. If it finishes
			// first, the timeout failure screen is shown whatever the network thread is still
			// doing.
			mc = new MyCountDown(60000, 1000);
			mc.start();
			sending = true;
			// The network call blocks, so it runs off the main thread. Any exception that escapes
			// sendTradeData becomes a TRADE_FAILED with the code text :E45.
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
			tradeFailedStatus(getString(R.string.network_not_connected));
		}
	}
	/**
	 * 交易数据发送
	 */
	private void sendTradeData() {

		ExtendPayBean extendPayBean = new ExtendPayBean();
		UnionPayBean unionPayBean = new UnionPayBean();
		MeA.i(extendPayBean + "==天喻交易extendPayBean");
		MeA.i(unionPayBean + "==天喻交易unionPayBean");
		extendPayBean.setTransType(TransType.PURCHASE); //消费 交易类型

		// 消费 交易类型
		unionPayBean.setProcessCode("000000");
		unionPayBean.setAmount(AppContext.amount);// 消费金额
		unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
		// Chooses the entry mode and PIN fields by card type and by whether a PIN was entered. Any
		// other card type leaves these fields unset.
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {

			// A pin block of all F characters means no PIN was entered, as the IC branch below
			// notes. In that case no PIN and no security control info are sent.
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				MeA.i(AppContext.pinBlock + "==磁条天喻交易");
				unionPayBean.setPosEntryModeCode("022");
			} else {
				unionPayBean.setPosEntryModeCode("021");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");// 安全控制信息
			}

		} else if ("IC_CARD".equals(AppContext.cardType)) {
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) { // 无密码，
				MeA.i(AppContext.pinBlock + "==天喻交易");
				unionPayBean.setPosEntryModeCode("052");
				MeA.i("==天喻交易 无密码      052");
			} else { // 有密码
				MeA.i("==天喻交易  有密码      051  ");
				unionPayBean.setPosEntryModeCode("051");
				unionPayBean.setPosPinCaptureCode("12");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
			// Only IC cards send PAN, expiry, sequence number and field 55. Magnetic cards rely on
			// the track 2 data set below.
			unionPayBean.setPan(AppContext.debitCardNoField2);

			unionPayBean.setDateExpiration(AppContext.validity);// 卡有效期
			unionPayBean.setCardSequenceNumber(AppContext.panSerial);// 卡序列号

			unionPayBean.setICSystemRelated(AppContext.field55);
			unionPayBean.setNetMngInfoCode("000");
			unionPayBean.setTerminalAbility("5");
			unionPayBean.setCardConditionCode("0");
		}
		unionPayBean.setPosConditionCode("00");

		unionPayBean.setTrack2(AppContext.track2Data);

		unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
		unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
		unionPayBean.setCurrencyCode("156");// 人民币

		// 传输VIP会员标识到服务器
		MeA.i("VIP标识----" + AppContext.getVipFlag());
		// VIP flags S and Y are each encoded as one BER-TLV item with tag DF42 whose value is the
		// single flag byte. The item is hex-encoded into the cardholder ID check field. Any other
		// flag leaves that field empty.
		if (TextUtils.equals("S", AppContext.getVipFlag())) {
			BerTlvObject[] TLV51Array = new BerTlvObject[1];
			TLV51Array[0] = new BerTlvObject("DF42", "S".getBytes());
			byte[] byteData = new BerTlvEncoder().encode(TLV51Array);
			String field51 = ISO8583Utile.bytesToHexString(byteData);
			unionPayBean.setCardholderIDCheck(field51);
		} else if (TextUtils.equals("Y", AppContext.getVipFlag())) {
			BerTlvObject[] TLV51Array = new BerTlvObject[1];
			TLV51Array[0] = new BerTlvObject("DF42", "Y".getBytes());
			byte[] byteData = new BerTlvEncoder().encode(TLV51Array);
			String field51 = ISO8583Utile.bytesToHexString(byteData);
			unionPayBean.setCardholderIDCheck(field51);
		}

		unionPayBean.setMsgTypeCode("22");

		unionPayBean.setBatchNo(AppContext.batchNo);
		unionPayBean.setOperator("01 ");// 操作员编号
		unionPayBean.setCustomField632(AppContext.getLocateData());
		extendPayBean.setUnionPayBean(unionPayBean);

		try {
			// Encoding receives this activity as InteractWithPos, so it can call back into
			// generateMacWithPos and block while the reader computes the MAC.
			byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);

			RequestTransBean requestTransBean = new RequestTransBean();
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			requestTransBean.setData(sendData);

			printLog(requestTransBean);

			BusinessTransImpl businessTransImpl = new BusinessTransImpl();
			// 来查询返回处理时间
			AppContext.timeTrace = System.currentTimeMillis();
			printLog(requestTransBean);

			ResponseTransBean responseTransBean = businessTransImpl
					.send(requestTransBean);

			AppContext.timeTrace = System.currentTimeMillis()
					- AppContext.timeTrace;

			MeA.i("返回码-responseTransBean.responseCode----"
					+ responseTransBean.responseCode);
			MeTools.printHexString(responseTransBean.msg8583);

			// There are two levels of codes: the outer responseCode reports the transport result,
			// and only an outer 00 carries an 8583 message whose own response code decides the
			// trade.
			if ("00".equals(responseTransBean.responseCode)) {
				UnionPayBean resBean = PosMessageDecoder.decoding(
						responseTransBean.msg8583, this);
				responseCode = resBean.responseCode;

				MeA.i("返回码-resBean.responseCode----"
						+ responseCode);

				ICSystemRelated = resBean.ICSystemRelated;
				if ("00".equals(responseCode)) {
					AppContext.TXisNeedrf = true;
					dateSettlement = resBean.getDateSettlement();
					// Null settlement date and retrieval reference fall back to fixed strings so
					// the sign step always receives a value.
					dateSettlement = dateSettlement == null ? "1111"
							: dateSettlement;
					retrievalReferenceNumber = resBean
							.getRetrievalReferenceNumber();
					retrievalReferenceNumber = retrievalReferenceNumber == null ? "203671381757"
							: retrievalReferenceNumber;
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);

				} else {
					// C1 and C2 do not end the trade; TRADE_PAUSE carries the decoded bean so the
					// handler can store its fields and ask for more data.
					if ("C1".equals(responseCode)
							|| "C2".equals(responseCode)) {
						UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, resBean);
					} else {
						// Without an errMsg field, the response code is mapped through
						// mEMsgCodeMap. With one, errMsg is a hex string that is decoded, looked
						// up in transErrMsgMap, and mapped by response code only when no
						// description is found.
						if (TextUtils.isEmpty(resBean.errMsg)) {
							transErrCode = responseCode;
							String errorMsg = AppContext.mEMsgCodeMap
									.getByCode(responseCode, CodeType.TRANS);
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
									errorMsg);
						} else {
							transErrCode = MeTools.convertHexToString(resBean.errMsg);
							// 错误信息中文描述
							String errorMsg = AppContext.transErrMsgMap.get(transErrCode);
							if (TextUtils.isEmpty(errorMsg)) {
								// 如果无中文描述，则使用原来的错误编码描述
								errorMsg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
							}
							MeA.e("transErrCode---" + transErrCode);
							UIHelper.sendMsgToHandler(handler,
									TRADE_AFTER_FAILED, errorMsg);
						}
					}
				}
			} else if ("01".equals(responseTransBean.responseCode)
					|| "02".equals(responseTransBean.responseCode)) {
				MeA.e("Trading-0");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_phone_mac));
			} else {
				MeA.e("Trading-1");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_other_code));
			}
		} catch (TimeOutException te) {
			MeA.e("Trading-2", te);
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException macE) {
			MeA.e("Trading-3", macE);
			if (1 == macE.errorType) {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {
			MeA.e("Trading-4", e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
					getString(R.string.error_other_code));
		}
	}

	/**
	 * Logs only the non-sensitive request fields; keys, card numbers, track, PIN and field 55 are
	 * printed as *** so they do not reach the log.
	 */
	private void printLog(RequestTransBean requestTransBean) {
		StringBuffer sb = new StringBuffer();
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
		MeA.i(sb.toString());
	}

	/**
	 * Ends this screen and opens MFSign. The updateOrders flag is set so that other screens
	 * refresh their order data.
	 */
	private void beginSignProcess() {
		MeA.i("BBPOS-TRANS_SUCC-------");
		AppContext.updateOrders = true;
		Intent i = new Intent(MFTrading.this, MFSign.class);
		if ("IC_CARD".equals(AppContext.cardType)) {
			// Uses the field 55 built from the reader's TC result when makeSignIC55 produced one.
			// Otherwise it uses the field 55 read from the card before the trade.
			i.putExtra("field55ForSign", TextUtils.isEmpty(field55ForSign) ? AppContext.field55 : field55ForSign);
		}
		// uniqueSrc joins the settlement date and retrieval reference; with no settlement date and
		// reference R it becomes "1111" followed by R.
		i.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
		i.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
		i.putExtra("ICFlag", ICFlag);
		i.putExtra("currentBusinessType", currentBusinessType);
		// The timer must be cancelled before leaving, or its onFinish could later show the timeout
		// failure on a finished activity.
		if (mc != null) {
			mc.cancel();
		}
		startActivity(i);
		finish();
	}

	/**
	 * 交易成功后要对发卡行后台进行确认操作顺便获取55域
	 */
	private void tradeSuccessProcess() {

		// For IC cards the approval and the issuer's field 55 go back to the reader on a worker
		// thread. The reader's callbacks then post START_SIGN, which opens the sign screen.
		// Magnetic cards go straight to signing.
		if ("IC_CARD".equals(AppContext.cardType)) {
			new Thread() {
				@Override
				public void run() {
					try {
						PBOCOnlineData onlineData = new PBOCOnlineData();
						onlineData.setAuthRespCode(responseCode);
						onlineData.setOnlineData(ICSystemRelated);
						onlineProcessSucc(onlineData);
					} catch (Exception e) {
						UIHelper.sendMsgToHandler(handler,
								TRADE_AFTER_FAILED,
								getString(R.string.error_call_dev, ":E48")
										+ getString(R.string.error_conform_order));
					}
				}
			}.start();
		} else { // 如果是磁卡，直接进入签名
			beginSignProcess();
		}

	}

	/**
	 * For IC cards, the reader is also told the decline code on a worker thread. The failure
	 * screen is shown at once without waiting for the reader, and a reader error later replaces
	 * the text through TRADE_AFTER_FAILED.
	 */
	private void tradeFailedProcess(String errorMsg) {
		if ("IC_CARD".equals(AppContext.cardType)) {
			new Thread() {
				@Override
				public void run() {
					try {
						PBOCOnlineData onlineData = new PBOCOnlineData();
						MeA.e("-=-=-=-=-=-=error:" + responseCode);
						// If no response was decoded, for example after a timeout, responseCode
						// still holds its initial value of 99.
						onlineData.setAuthRespCode(responseCode);
						AppContext.mfapi.MfonlineDataProcess(onlineData,
								new PBOCOnlineDataProcessListener() {

									@Override
									public void onPBOCOnlineDataProcess(
											OnlineDataProcessResult result) {
										// 暂时不用
									}

									@Override
									public void onError(int errCode,
											String errMsg) {
										MeA.i("arg1++++++=="
												+ errMsg);
										UIHelper.sendMsgToHandler(
														handler,
														TRADE_AFTER_FAILED,
														getString(
																R.string.error_call_dev,
																":E50#")
																+ errCode
																+ getString(R.string.error_conform_order));
									}
								});
					} catch (Exception e) {
						MeA.e("onlineDataProcess error:", e);
						UIHelper.sendMsgToHandler(
										handler,
										TRADE_AFTER_FAILED,
										getString(
												R.string.error_call_dev,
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
	 * 发卡行返回交易应答，并获得了55域
	 */
	private void onlineProcessSucc(PBOCOnlineData onlineData) {
		// Every outcome of the reader's online processing posts START_SIGN, so a reader error
		// costs only the TC-based field 55, never the signature step.
		AppContext.mfapi.MfonlineDataProcess(onlineData,
				new PBOCOnlineDataProcessListener() {
					@Override
					public void onError(int errCode, String errMsg) {
						UIHelper.sendMsgToHandler(handler, START_SIGN);
					}

					@Override
					public void onPBOCOnlineDataProcess(
							OnlineDataProcessResult result) {
						byte[] ICData = result.getICCardData();
						if (ICData == null) {
							UIHelper.sendMsgToHandler(handler, START_SIGN);

						} else {
							// The reader's IC card data is kept as hex in TCvalue, and
							// makeSignIC55 rebuilds the signing field 55 from it.
							TCvalue = ISO8583Utile.bytesToHexString(ICData);
							field55ForSign = makeSignIC55();
							// The PBOC session is stopped before signing. Both the success and the
							// error callback go on to START_SIGN.
							AppContext.mfapi.MfPBOCStop(new PBOCStopListener() {
								@Override
								public void onPBOCStopSuccess() {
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
	 * Rebuilds a field 55 hex string for the signature slip from the TLV values in TCvalue, in a
	 * fixed tag order. Most tags get a fixed length byte, while 4F and 50 get a computed length. A
	 * missing tag throws inside the try, and the method then returns an empty string.
	 */
	private String makeSignIC55() {
		String result = "";
		try {

			StringBuilder sb = new StringBuilder();
			Map<String, TlvModel> tlvmap = TlvTools.builderTlvMap(TCvalue);

			TlvModel tlv9F26 = tlvmap.get("9F26");
			// Fixed length bytes assume the card's values have the standard sizes: 8 bytes for
			// 9F26, 5 for 95, and 2 each for 9B, 9F36 and 82, 4 for 9F37. A value of another size
			// is copied unchanged, so its length byte would no longer match.
			sb.append("9F2608");
			sb.append(tlv9F26.getValue());

			TlvModel tlv95 = tlvmap.get("95");
			sb.append("9505");
			sb.append(tlv95.getValue());

			sb.append("4F");
			// The 4F value is already hex, and the length byte counts its bytes. For example, a
			// 16-character value gives length "08".
			String AID = tlvmap.get("4F").getValue();
			int len = AID.length() / 2;
			String lenStr = ISO8583Utile.StringFillLeftZero(Integer.toHexString(len).toUpperCase(), 2);
			sb.append(lenStr);
			sb.append(AID);

			// 5F34: 卡序列号，左补0至2字节
			String panSn = tlvmap.get("5F34").getValue();
			sb.append("5F3402");
			// The sequence number is padded on the left to 4 hex characters so it matches the
			// declared length of 2; for example 01 becomes 0001.
			sb.append(ISO8583Utile.StringFillLeftZero(panSn, 4));

			// 9B: TSI
			String tsi = tlvmap.get("9B").getValue();
			sb.append("9B02");
			sb.append(tsi);

			// 9F36 :ATC
			TlvModel tlv9F36 = tlvmap.get("9F36");
			sb.append("9F3602");
			sb.append(tlv9F36.getValue());

			// 82: AIP
			TlvModel tlv82 = tlvmap.get("82");
			sb.append("8202");
			sb.append(tlv82.getValue());

			// 9F37: 不可预知数
			TlvModel tlv9F37 = tlvmap.get("9F37");
			sb.append("9F3704");
			sb.append(tlv9F37.getValue());

			// 50: appName
			sb.append("50");
			String appName =  tlvmap.get("50").getValue();
			int len2 = appName.length();
			// The length is the hex character count divided by two, rounded up; for example, an
			// 11-character value gives 6, written as 06.
			if (len2 % 2 == 0) {
				len2 = len2 / 2;
			} else {
				len2 = len2 / 2 + 1;
			}
			String len2Str = ISO8583Utile.StringFillLeftZero(Integer.toHexString(len2).toUpperCase(), 2);
			sb.append(len2Str);
			sb.append(appName);
			result = sb.toString();
		} catch (Exception e) {
			result = "";
			MeA.e("TC value error data:" + TCvalue);
		}
		return result;
	}

	/**
	 * @return 每天第一次交易发送基站信息
	 * */
	private boolean needSendBaseStationInfo() {
		boolean flag = true; // 返回值，发送和不发送
		String sendTime = AppContext.getLastLocateTime();
		if ("".equals(sendTime)) {
			AppContext.setLastLocateTime(this);
		} else {
			// 查看上次发送的时间 是否在同一天
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			String nowDate = sdf.format(new Date());
			// The stored time is expected as date, space, time; only the date part is compared
			// with today's date here.
			String sendDate = sendTime.split(" ")[0];
			if (!nowDate.equals(sendDate)) {
				// 不是同一天 应该发送基站信息
				AppContext.setLastLocateTime(this);
			} else {
				SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss",
						Locale.US);
				Date sendTimed = null;
				Date nowTimed = null;
				Date timeCompare18 = null;
				Date timeCompare12 = null;
				Date timeCompare06 = null;
				try {
					sendTimed = sdf2.parse(sendTime.split(" ")[1]);
					nowTimed = sdf2.parse(sdf2.format(new Date()));
					timeCompare18 = sdf2.parse("18:00:00");
					timeCompare12 = sdf2.parse("12:00:00");
					timeCompare06 = sdf2.parse("06:00:00");
				} catch (ParseException e) {
					MeA.e("Trading-6", e);
				}

				// 如果上次发送的时间在下午6点之后 现在 不发送基站信息
				if (timeCompare18.compareTo(sendTimed) == -1) {
					flag = false;
					// 如果上次发送的时间在中午12点之后 现在时间也在下午6点之前 不发送基站信息
				} else if (timeCompare12.compareTo(sendTimed) == -1) {
					if (timeCompare18.compareTo(nowTimed) == -1) {
						AppContext.setLastLocateTime(this);
					} else {
						flag = false;
					}
					// 上次发送的时间在早上6点之后 而且 现在时间在中午12点之前 不发送基站信息
				} else if (timeCompare06.compareTo(sendTimed) == -1) {
					if (timeCompare12.compareTo(nowTimed) == -1) {
						AppContext.setLastLocateTime(this);
					} else {
						flag = false;
					}
				} else {
					flag = false;
				}
			}
		}
		return flag;
	}

	// 传过来源xor,然后由POS计算得到mac
	@Override
	public String generateMacWithPos(String macXORSource) {
		// Both results are cleared before the request, so a stale MAC or a stale failure flag from
		// an earlier call cannot be returned.
		oldMac = null;
		mac = null;
		macFailed = false;
		AppContext.mfapi
				.MfcalculateMac(
						MeTools.hexString2ByteArray(macXORSource
								+ "0000000000000000"),
						new CalcMacListener() {
							@Override
							public void onCalcMacSucc(byte[] mac) {
								try {
									// The reader's MAC bytes are read as US-ASCII text and stored
									// in oldMac, which the polling loop below picks up.
									oldMac = new String(mac, "US-ASCII");
								} catch (UnsupportedEncodingException e) {
								}
							}

							@Override
							public void onError(int arg0, String arg1) {
								macFailed = true;
							}
						});
		// 轮询等待POS回调返回新的mac
		int x = 0;
		// Each pass sleeps 200 ms, and the counter runs from 0 to 100. That gives about 101
		// passes, roughly 20 seconds, before the method gives up.
		while (x <= 100) {
			try {
				Thread.sleep(200);
				if (macFailed) {
					// This exception is not caught here, so a reader error escapes to the
					// encoder's caller. In sendTradeData it lands in the generic catch and shows
					// the generic error.
					throw new IllegalStateException("calculate mac error");
				}
				// oldMac is cleared before the request, so any value seen here is this call's
				// result. If none arrives by the limit, null is returned.
				if (oldMac != null) {
					mac = oldMac;
					break;
				}
				x++;
			} catch (InterruptedException e) {
			}
		}
		return mac;

	}

	/**
	 * Turns the screen into the failure view. An empty reason falls back to the last server error
	 * code, or to a fixed server error text when no code was recorded.
	 */
	private void tradeFailedStatus(String reason) {
		if (TextUtils.isEmpty(reason)) {
			if (TextUtils.isEmpty(transErrCode)) {
				reason = "交易失败 ：server err";
			} else {
				reason = "交易失败 ：" + transErrCode;
			}
		}
		// Clears sending and cancels the timer so that the back key works again and a later timer
		// finish cannot overwrite this message.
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
	 * Stops the countdown while the user enters extra data. The screen stays as it is, and the
	 * next send starts a new timer.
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
	 * 初始化界面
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
		// Read from the launching intent; a missing extra gives 21, which takes the non-92 paths.
		currentBusinessType = getIntent().getIntExtra("currentBusinessType", 21);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.swipe_continue:
			// Type 92 goes back to UIRzSwipCardOne in small POS mode. Otherwise VIP users with
			// flag S or Y go to the VIP consume screen with their content, and everyone else goes
			// to ConsumeScreen.
			if (currentBusinessType == 92) {
				Intent intent = new Intent(this, UIRzSwipCardOne.class);
				intent.putExtra("posType", "SMALL");
				startActivity(intent);
			} else {
				if (TextUtils.equals("S", AppContext.getVipFlag())
						|| TextUtils.equals(
								"Y", AppContext.getVipFlag())) {
					Intent intent = new Intent(this, ConsumeScreenVip.class);
					intent.putExtra("content", AppContext.getVipContent());
					startActivity(intent);
				} else {
					startActivity(new Intent(this, ConsumeScreen.class));
				}
			}
			break;
		}
	}

	/**
	 * Volume keys are swallowed. Back is refused with a toast while sending; once the request is
	 * done, back leads to the same screen choice as the continue button and then finishes.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 音量加减键不响应
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		}
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (sending) {
				MeTools.showToast(this, getString(R.string.trading));
				return true;
			} else {

				if (currentBusinessType == 92) {
					startActivity(new Intent(this, UIRzSwipCardOne.class));
				} else {
					if (TextUtils.equals("S",
							AppContext.getVipFlag())
							|| TextUtils.equals(
									"Y", AppContext.getVipFlag())) {
						Intent intent = new Intent(this, ConsumeScreenVip.class);
						intent.putExtra("content", AppContext.getVipContent());
						startActivity(intent);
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

	/**
	 * 处理输入数据（如果有）
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles only request 144, the data-entry screen started by startInputData. Result 256
		// stores the entered values and resends; 1280 fails the trade; 1024 resends asking for a
		// new check code.
		if (144 == requestCode) {
			if (256 == resultCode) {
				// 设置值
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
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.cv_input_t6));
			} else if (1024 == resultCode) {
				// The handler's TRADE_CONTINUE case treats an arg1 of 1024 as a request to fetch a
				// new verification code through reReqVerifyCode.
				UIHelper.sendMsgToHandler(handler, TRADE_CONTINUE,
						1024);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every message that arrives means the outstanding request has ended, so sending is
			// cleared before the switch.
			sending = false;

			switch (msg.what) {

			case TRADE_PAUSE:
				// A pause first stops the timer, then stores the response fields, and then asks
				// the user for input. The order matters because startInputData reads the fields
				// remeberData just stored.
				tradePause();
				UnionPayBean resBean = (UnionPayBean) msg.obj;
				// 暂存上次交易相关数据
				remeberData(resBean);
				// 询问用户输入其它数据
				startInputData(resBean);
				break;
			case TRADE_CONTINUE:
				if (msg.arg1 == 1024) {
					reReqVerifyCode();
				} else {
					continueTrade();
				}
				break;
			case TRADE_SUCCESS:
				tradeSuccessProcess();
				break;

			case TRADE_FAILED:
				// A null message object becomes an empty reason, so tradeFailedStatus shows its
				// fallback text.
				tradeFailedProcess((String) (msg.obj == null ? "" : msg.obj));
				break;
			case TRADE_AFTER_FAILED:
				tradeFailedStatus((String) (msg.obj == null ? "" : msg.obj));
				break;
			case MAC_ERROR_PHONE:
				tradeFailedStatus(getString(R.string.error_trade,
						getString(R.string.error_phone_mac)));
				break;
			case MAC_ERROR_MSG8583:
				tradeFailedStatus(getString(R.string.error_trade,
						getString(R.string.error_msg_8583_mac)));
				break;
			case TIME_OUT:
				tradeFailedStatus(getString(R.string.error_operator_timeout,
						getString(R.string.error_net)));
				break;

			case START_SIGN:
				beginSignProcess();
				break;
			default:
				break;
			}
		}
	};

	// 上次交易可能返回的其它字段，以后使用
	private void remeberData(UnionPayBean resBean) {
		dataContainer.amount = resBean.amount;
		dataContainer.batchNo = resBean.batchNo;
		dataContainer.retrievalReferenceNumber = resBean.retrievalReferenceNumber;
		dataContainer.systemsTraceAuditNumber = resBean.systemsTraceAuditNumber;
		dataContainer.processCode = "000909"; // 重做此交易时用
		if (!TextUtils.isEmpty(AppContext.validity)) {
			dataContainer.setValidDate(AppContext.validity);
		}
	}

	// 询问其他交易要素
	private void startInputData(final UnionPayBean resBean) {
		if ("C1".equals(responseCode)) {
			dataContainer.reset51Data();
		}
		if ("C2".equals(responseCode)) {

			String field51Hex = resBean.getCardholderIDCheck();
			boolean parseResult = dataContainer.pushInResetKey(field51Hex);
			if (!parseResult) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E67");
				return;
			} else {
				dataContainer.processCode = "000809"; // 重做此交易时用
				dataContainer.setCheckCode("");
			}
		} else if ("C3".equals(responseCode)) {
			String field51Hex = resBean.getCardholderIDCheck();
			boolean parseResult = dataContainer.pushInResetKey(field51Hex);
			if (!parseResult) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E67");
				return;
			}
		} else if ("00".equals(responseCode)) {
			// 上次交易已通过，清空校验码
			dataContainer.processCode = "000809";
			dataContainer.setCheckCode("");
		}

		// The container goes to the input screen with request code 144, and onActivityResult
		// handles the reply.
		Intent intent = new Intent(this, MFTrading.class);
		intent.putExtra("dataContainer", dataContainer);
		startActivityForResult(intent, 144);
	}

	// 上一次处理不成功，重发之
	private void reReqVerifyCode() {
		dataContainer.processCode = "170809";

		continueTrade();
	}

	// 权限验证确认完毕后，数据重发
	private void continueTrade() {
		if (MeTools.isNetAvail(this)) {
			// 假如无POS直接退出
			if (!MeTools.checkBtLink(MeDevizeType.MF)) {
				tradeFailedStatus(getString(R.string.device_out));
				return;
			}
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
			tradeFailedStatus(getString(R.string.network_not_connected));
		}
	}

	// 发送验证交易数据
	private void sendVerifyData() {
		ExtendPayBean extendPayBean = new ExtendPayBean();
		UnionPayBean unionPayBean = new UnionPayBean();
		extendPayBean.setTransType(TransType.ID_RECOGNIZE);

		unionPayBean.setPan(AppContext.debitCardNoField2);

		unionPayBean.setProcessCode(dataContainer.processCode);
		unionPayBean.setAmount(dataContainer.amount);
		unionPayBean
				.setSystemsTraceAuditNumber(dataContainer.systemsTraceAuditNumber);

		unionPayBean.setDateExpiration(AppContext.validity);// 卡有效期
		unionPayBean.setPosConditionCode("00");

		unionPayBean
				.setRetrievalReferenceNumber(dataContainer.retrievalReferenceNumber);
		unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
		unionPayBean.setCardAcceptorId(AppContext.getStoreCode());

		// Field 51 carries the TLV data collected in dataContainer from the input screen, which
		// replaces the VIP flag TLV of the first request.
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
			AppContext.timeTrace = System.currentTimeMillis()
					- AppContext.timeTrace;

			if ("00".equals(responseTransBean.responseCode)) {
				UnionPayBean resBean = PosMessageDecoder.decoding(
						responseTransBean.msg8583, this);
				responseCode = resBean.responseCode;
				ICSystemRelated = resBean.ICSystemRelated;
				if ("00".equals(responseCode)) {

					// When the request was a code re-request, 00 only confirms the new code was
					// issued, so the trade pauses for input again instead of succeeding.
					if ("170809".equals(dataContainer.processCode)) {
						UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, resBean);
					} else {
						AppContext.TXisNeedrf = true;
						dateSettlement = resBean.getDateSettlement();
						dateSettlement = dateSettlement == null ? "1111"
								: dateSettlement;
						retrievalReferenceNumber = resBean
								.getRetrievalReferenceNumber();
						retrievalReferenceNumber = retrievalReferenceNumber == null ? "203671381757"
								: retrievalReferenceNumber;
						UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
					}
				} else {
					// C2、C3 需要用户继续输入，其它返回码交易失败
					if ("C2".equals(responseCode)
							|| "C3".equals(responseCode)) {
						UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, resBean);
					} else {
						String errorMsg = AppContext.mEMsgCodeMap
								.getByCode(responseCode, CodeType.TRANS);
						UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
								errorMsg);
					}
				}
			} else if ("01".equals(responseTransBean.responseCode)
					|| "02".equals(responseTransBean.responseCode)) {
				MeA.e("Trading-0");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_phone_mac));
			} else {
				MeA.e("Trading-1");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_other_code));
			}
		} catch (TimeOutException te) {
			MeA.e("Trading-2", te);
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException macE) {
			MeA.e("Trading-3", macE);
			if (1 == macE.errorType) {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {
			MeA.e("Trading-4", e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
					getString(R.string.error_other_code));
		}
	}

	/**
	 * Shows the seconds left in the second view and treats reaching zero as a network timeout.
	 */
	class MyCountDown extends CountDownTimer {

		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates, so 59,500 ms left shows as 59.
			long left = millisUntilFinished / 1000;
			second.setText("" + left);
		}

		@Override
		public void onFinish() {
			// When the time runs out, the counter shows 0 and the same timeout message as TIME_OUT
			// is displayed.
			second.setText("0");
			if (mc != null) {
				mc.cancel();
			}
			tradeFailedStatus(getString(R.string.error_operator_timeout,
					getString(R.string.error_net)));
		}
	}

	@Override
	protected void onDestroy() {
		// Cancelling the timer stops onTick and onFinish from touching views after the activity is
		// destroyed.
		if (mc != null) {
			mc.cancel();
		}
		handler = null;
		super.onDestroy();
	}
}
