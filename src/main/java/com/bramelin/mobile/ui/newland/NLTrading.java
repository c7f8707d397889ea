/*
 * Runs one card purchase from request to result screen. After network and reader checks, it starts
 * a 60-second countdown and, on a worker thread, builds an ISO 8583 purchase from values held in
 * AppContext, sends it and decodes the reply. Worker threads and reader callbacks report only by
 * posting codes to the handler. On any code the handler clears the sending flag and stops the
 * countdown before acting. An approval leads, for IC cards, to second authorization and ending
 * PBOC on the reader, then to the signature screen; failures end PBOC for IC cards and show the
 * failure layout. The activity is passed to the encoder and decoder as InteractWithPos, whose
 * generateMacWithPos blocks its caller while polling the reader for a MAC.
 */
package com.bramelin.mobile.ui.newland;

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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.AppLog;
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
import com.newland.controller.Listener.EndPBOCListener;
import com.newland.controller.Listener.GetMACListener;
import com.newland.controller.Listener.SecondPBOCListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * 刷卡
 */
public class NLTrading extends Activity implements OnClickListener, InteractWithPos {
	/**
	 * Message codes posted to the handler; each one chooses a branch in handleMessage, so a new
	 * outcome needs both a constant and a case there.
	 */
	private static final int START_SIGN = 300;// 开始签名
	private static final int TRADE_FAILED = -100;// 交易失败
	private static final int TRADE_SUCCESS = 100;// 交易成功
	private static final int TRADE_AFTER_FAILED = -101;// 交易失败前置处理
	private static final int TIME_OUT = -200;// 交易超时错误
	private static final int MAC_ERROR_PHONE = -600;// 手机端mac错误
	private static final int MAC_ERROR_MSG8583 = -700;// 8583mac错误

	private RelativeLayout contentRL;
	private TextView tradeTitle, countDownLabel, second, secondLabel, failLabel, failReason;
	private ImageView transactionResult, contact;
	private Button swipeContinue;

	private String ICFlag = "";
	/**
	 * Holds "99" until a host reply is decoded, and is then passed unchanged to the reader's
	 * second authorization.
	 */
	private String responseCode = "99";// 交易应答码
	/**
	 * Field 55 from the host reply, stored by sendTradeData and handed to secondPBOC with
	 * responseCode.
	 */
	private String ICSystemRelated = null; // 55域
	private String dateSettlement, retrievalReferenceNumber;
	/**
	 * Starts true so the back key is blocked while the request is in flight; cleared by the
	 * handler on any message and by each failure path.
	 */
	private boolean sending = true;// 交易中

	private int currentBusinessType;
	private MyCountDown mc;
	/**
	 * Hex of the reader's second-authorization data, set in the SecondPBOCListener and read by
	 * makeSignIC55.
	 */
	private String TCvalue;
	private String field55ForSign;
	/**
	 * Both are volatile so the thread polling in generateMacWithPos sees the value the reader's
	 * listener writes.
	 */
	private volatile String mac = null;
	private volatile String oldMac = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transaction_layout);
		setupView();
		// The view must be set up first, because startBusiness can fail at once and call
		// tradeFailedStatus, which uses the view fields.
		startBusiness();
	}

	/**
	 * 检查网络和设备连接后，在后台线程发送交易
	 */
	private void startBusiness() {
		// On a network or reader failure no timer or thread is started, so the failure screen
		// shows at once and the back key works because sending is false.
		if (Tools.isNetAvail(this)) {// 移动网络
			if (Tools.checkBtLink(DevizeType.ME30)) {// 连接正常
				// Sixty seconds, ticking once per second; if no handler message cancels it first,
				// onFinish ends the trade as a timeout.
				mc = new MyCountDown(60 * 1000, 1000);
				mc.start();
				sending = true;
				new Thread() {
					@Override
					public void run() {
						try {
							sendTradeData();
						} catch (Exception e) {
							// Catches anything sendTradeData lets escape, tagging the message with
							// ":D46" so this path can be told apart from others.
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":D46");
						}
					}
				}.start();
			} else {// 连接失败,设备断开
				sending = false;
				tradeFailedStatus(getString(R.string.device_out));
			}
		} else {// 网络错误
			sending = false;
			tradeFailedStatus(getString(R.string.network_not_connected));
		}
	}

	/**
	 * Fills the purchase beans from AppContext, encodes, sends and decodes, then reports only by
	 * posting a handler code. The outer responseCode is the transport result and the inner one is
	 * the host's ISO 8583 answer; both must be "00" for TRADE_SUCCESS.
	 */
	private void sendTradeData() {
		ExtendPayBean extendPayBean = new ExtendPayBean();
		UnionPayBean unionPayBean = new UnionPayBean();
		extendPayBean.setTransType(TransType.PURCHASE);
		unionPayBean.setProcessCode("000000");
		unionPayBean.setAmount(AppContext.amount);
		unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {// 磁条卡
			// When the pin block equals this all-F value, no PIN or security-control info is set
			// and entry mode ends in 2; otherwise it ends in 1 and the PIN is sent.
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				unionPayBean.setPosEntryModeCode("022");
			} else {
				unionPayBean.setPosEntryModeCode("021");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
		} else if ("IC_CARD".equals(AppContext.cardType)) {// IC卡
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				unionPayBean.setPosEntryModeCode("052");
			} else {
				unionPayBean.setPosEntryModeCode("051");
				unionPayBean.setPosPinCaptureCode("12");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
			// Only IC cards set PAN, expiry, sequence number and field 55 here; both card types
			// set track 2 below. A cardType that matches neither branch gets no entry mode.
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

		// 增加 VIP 标识
		AppLog.info("VIP标识----" + AppContext.getVipFlag());
		// Field 51 is a hex-encoded BER-TLV list: DF42 carries the VIP flag when it is "S" or "Y",
		// and DF52 always carries the device unique ID.
		if (TextUtils.equals("S", AppContext.getVipFlag())) {
			BerTlvObject[] TLV51Array = {
			new BerTlvObject("DF42", "S".getBytes()),
			new BerTlvObject("DF52", AppContext.getDevUniqueID().getBytes()) };
			byte[] byteData = new BerTlvEncoder().encode(TLV51Array);
			String field51 = ISO8583Utile.bytesToHexString(byteData);
			unionPayBean.setCardholderIDCheck(field51);

		} else if (TextUtils.equals("Y", AppContext.getVipFlag())) {//Y 标识
			BerTlvObject[] TLV51Array = {
			new BerTlvObject("DF42", "Y".getBytes()),
			new BerTlvObject("DF52", AppContext.getDevUniqueID().getBytes()) };
			byte[] byteData = new BerTlvEncoder().encode(TLV51Array);
			String field51 = ISO8583Utile.bytesToHexString(byteData);
			unionPayBean.setCardholderIDCheck(field51);
		}else {
			BerTlvObject[] TLV51Array = { new BerTlvObject("DF52", AppContext.getDevUniqueID().getBytes()) };
			byte[] byteData = new BerTlvEncoder().encode(TLV51Array);
			String field51 = ISO8583Utile.bytesToHexString(byteData);
			unionPayBean.setCardholderIDCheck(field51);
		}

		unionPayBean.setMsgTypeCode("22");// 消息类型
		unionPayBean.setBatchNo(AppContext.batchNo);// 批次号
		unionPayBean.setOperator("01 ");
		unionPayBean.setCustomField632(AppContext.getLocateData());
		extendPayBean.setUnionPayBean(unionPayBean);
		try {
			// The activity is passed to the encoder as InteractWithPos, so encoding can call
			// generateMacWithPos and block this worker thread while the reader answers.
			byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);
			RequestTransBean requestTransBean = new RequestTransBean();
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			requestTransBean.setData(sendData);
			BusinessTransImpl businessTransImpl = new BusinessTransImpl();
			// timeTrace first holds the start time and is then overwritten with the elapsed
			// milliseconds of the send call.
			AppContext.timeTrace = System.currentTimeMillis();
			ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);
			AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;
			// Only a transport code of "00" leads to decoding; "01" or "02" show the phone-MAC
			// message, and any other code shows the generic error.
			if ("00".equals(responseTransBean.responseCode)) {
				UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
				responseCode = resBean.responseCode;
				ICSystemRelated = resBean.ICSystemRelated;
				if ("00".equals(responseCode)) {
					dateSettlement = resBean.getDateSettlement();
					// Missing settlement date or reference number are replaced by fixed defaults,
					// so beginSignProcess never builds uniqueSrc from a null value.
					dateSettlement = dateSettlement == null ? "1111" : dateSettlement;
					retrievalReferenceNumber = resBean.getRetrievalReferenceNumber();
					retrievalReferenceNumber = retrievalReferenceNumber == null ? "203671381757"
							: retrievalReferenceNumber;
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				} else {
					// A non-"00" host code is turned into text through msgCodeMap and shown as the
					// failure reason.
					String errorMsg = AppContext.msgCodeMap.getByCode(responseCode, CodeType.TRANS);
					AppLog.info("debug-98 errorMsg:" + errorMsg);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
				}
			} else if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)) {
				AppLog.error("Trading-0");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
			} else {
				AppLog.error("Trading-1");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
			}
		} catch (TimeOutException e) {
			AppLog.error("Trading-2", e);
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
			AppLog.error("Trading-3", e);
			// errorType 1 is reported as a phone-side MAC failure; every other errorType is
			// reported as an 8583 MAC failure.
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {
			AppLog.error("Trading-4", e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
		}
	}

	/**
	 * Runs on a new thread so the reader calls stay off the UI thread; a magnetic-stripe card goes
	 * straight to signing.
	 */
	private void tradeSuccessProcess() {
		new Thread() {
			@Override
			public void run() {
				try {
					if ("IC_CARD".equals(AppContext.cardType)) {
						startSecondPBOC();
					} else {
						beginSignProcess();
					}
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
							getString(R.string.error_call_dev, ":D49"));
				}
			}
		}.start();
	}

	/**
	 * IC第二次授权
	 */
	private void startSecondPBOC() {
		// The reader gets the host's response code and field 55. Event 0 leads to signing: at once
		// if no data came back, otherwise after the TC hex is stored, the sign field 55 is built
		// and endPBOC is called. Any other event goes to TRADE_AFTER_FAILED.
		AppContext.newLandPos.secondPBOC(responseCode, ICSystemRelated, new SecondPBOCListener() {
			@Override
			public void result(byte[] ICData, int eventId) {
				if (eventId == 0) {
					if (ICData == null) {
						UIHelper.sendMsgToHandler(handler, START_SIGN);
					} else {
						TCvalue = ISO8583Utile.bytesToHexString(ICData);
						AppLog.info("PBOC二次授权结果：" + TCvalue);
						field55ForSign = makeSignIC55();
						AppContext.newLandPos.endPBOC(new EndPBOCListener() {
							@Override
							public void result(int eventId) {
								if (eventId == 0) {
									AppLog.info("emv end..");
									UIHelper.sendMsgToHandler(handler, START_SIGN);
								} else {
									AppLog.info("二次授权结束err："
											+ AppContext.msgCodeMap.getByCode(eventId, CodeType.NL));
									// Signing goes ahead even when endPBOC reports an error; the
									// error is only logged.
									UIHelper.sendMsgToHandler(handler, START_SIGN);
								}
							}
						});
					}
				} else if (eventId == 4007) {
					// Event 4007 gets its own message; all other non-zero events show ":D51" with
					// the mapped reader text.
					UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_forced_out_card));
				} else {
					UIHelper.sendMsgToHandler(
							handler,
							TRADE_AFTER_FAILED,
							getString(R.string.error_call_dev, ":D51")
									+ AppContext.msgCodeMap.getByCode(eventId, CodeType.NL)
									+ getString(R.string.error_conform_order));
				}
			}
		});
	}

	/**
	 * 开始签名
	 */
	private void beginSignProcess() {
		// Reached from the handler or directly from the worker thread for magnetic cards; the
		// countdown is cancelled here so it cannot fire after this activity finishes.
		AppContext.updateOrders = true;
		Intent i = new Intent(NLTrading.this, NLSign.class);
		if ("IC_CARD".equals(AppContext.cardType)) {
			// Falls back to the request's field 55 when makeSignIC55 never ran or returned an
			// empty string.
			if (TextUtils.isEmpty(field55ForSign)) {
				i.putExtra("field55ForSign", AppContext.field55);
			} else {
				i.putExtra("field55ForSign", field55ForSign);
			}
		}
		// For example, settlement date "0612" and reference "123456789012" give uniqueSrc
		// "0612123456789012".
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
	 * 交易失败，IC卡结束PBOC流程
	 */
	private void tradeFailedProcess() {
		// Ends PBOC on the reader for IC cards only, on a worker thread, and ignores the result;
		// the failure screen is already set by the caller.
		new Thread() {
			@Override
			public void run() {
				try {
					if ("IC_CARD".equals(AppContext.cardType)) {
						AppContext.newLandPos.endPBOC(new EndPBOCListener() {
							@Override
							public void result(int eventId) {
								// doNothing
							}
						});
					}
				} catch (Exception e) {
					AppLog.error("onlineDataProcess error:", e);
					UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
							getString(R.string.error_call_dev, ":D54")
									+ getString(R.string.error_conform_order));
				}
			}
		}.start();
	}

	/**
	 * Rebuilds a TLV hex string from TCvalue in a fixed order: 9F26, 95, 4F, 5F34, 9B, 9F36, 82,
	 * 9F37, 50. Each tag present is written with its length byte and value, and each tag absent as
	 * tag plus "00". Any exception gives "", which beginSignProcess replaces with
	 * AppContext.field55.
	 */
	private String makeSignIC55() {
		String result = "";
		try {
			StringBuilder sb = new StringBuilder();
			Map<String, TlvModel> tlvmap = TlvTools.builderTlvMap(TCvalue);
			TlvModel tlv9F26 = tlvmap.get("9F26");
			if (tlv9F26 != null) {
				// Lengths here are fixed byte counts written as hex, not measured from the value,
				// so the value is copied as parsed.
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
				String AID = tlv4f.getValue();
				// The 4F length is measured: a 16-hex-character AID is 8 bytes, giving "08".
				int len = AID.length() / 2;
				String lenStr = ISO8583Utile.StringFillLeftZero(Integer.toHexString(len).toUpperCase(), 2);
				sb.append("4F");
				sb.append(lenStr);
				sb.append(AID);
			} else {
				sb.append("4F00");
			}
			String panSn = tlvmap.get("5F34") == null ? null : tlvmap.get("5F34").getValue();
			if (panSn != null) {
				sb.append("5F3402");
				// The card sequence value goes through StringFillLeftZero with width 4, matching
				// the two-byte length "02".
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
				// Rounds odd hex lengths up: 15 characters give 8, so the length byte is "08".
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
			AppLog.error("TC value error data:" + TCvalue);
		}
		AppLog.info("field55 for sign:" + result);
		return result;
	}

	private boolean needSendBaseStationInfo() {
		boolean needSend = true;
		String sendTime = AppContext.getLastLocateTime();
		AppLog.info("field63 sendTime:" + sendTime);
		if ("".equals(sendTime)) {
			AppContext.setLastLocateTime(NLTrading.this);
			AppLog.info("no send time saved! sending..");
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			String nowDate = sdf.format(new Date());
			String sendDate = sendTime.split(" ")[0];
			if (!nowDate.equals(sendDate)) {
				AppContext.setLastLocateTime(NLTrading.this);
				AppLog.info("no current day! sending..");
			} else {
				SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss", Locale.US);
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
					AppLog.error("Trading-6", e);
				}
				if (timeCompare18.compareTo(sendTimed) == -1) {
					AppLog.info("last send time > 18:00!, no send!");// 18:00:00
																			// < sendTimed
																			// 不发送
					needSend = false;
				} else if (timeCompare12.compareTo(sendTimed) == -1) {
					if (timeCompare18.compareTo(nowTimed) == -1) {
						AppContext.setLastLocateTime(NLTrading.this);
						AppLog.info("last send time 12:00 - 18:00 and now time > 18:00 sending..");
					} else {
						AppLog.info("last send time 12:00 - 18:00 and now time < 18:00, no send!");
						needSend = false;
					}
				} else if (timeCompare06.compareTo(sendTimed) == -1) {
					if (timeCompare12.compareTo(nowTimed) == -1) {
						AppContext.setLastLocateTime(NLTrading.this);
						AppLog.info("last send time 06:00 - 12:00 and now time > 12:00  sending..");
					} else {
						AppLog.info("last send time 06:00 - 12:00 and now time < 12:00, no send!");
						needSend = false;
					}
				} else {
					needSend = false;
				}
			}
		}
		return needSend;
	}

	@Override
	public String generateMacWithPos(String macXORSource) {
		oldMac = null;
		mac = null;
		AppContext.newLandPos.getMAC(macXORSource, new GetMACListener() {
			@Override
			public void result(String MAC, int eventId) {
				if (eventId == 0) {
					oldMac = MAC;
					AppLog.info("get mac:" + oldMac);
				} else {
					AppLog.info("计算mac失败:" + AppContext.msgCodeMap.getByCode(eventId, CodeType.NL));
				}
			}
		});
		// 等待设备回调新的mac，中断时不计次
		int i = 0;
		while (i <= 100) {
			try {
				Thread.sleep(200);
				AppLog.info("sleep oldMac" + oldMac + ",mac:" + mac);
				// Both values are cleared before each request, so any MAC from the device ends
				// the wait.
				if (oldMac == null) {
					i++;
					continue;
				}
				mac = oldMac;
				break;
			} catch (InterruptedException e) {
				continue;
			}
		}
		AppLog.info("generate mac: " + mac);
		return mac;
	}

	private Handler handler = new Handler() {

		// Runs on the UI thread for every outcome posted by workers and reader callbacks.
		@Override
		public void handleMessage(Message msg) {
			// Clearing sending and cancelling the countdown first means no result can be followed
			// by a timeout failure, and the back key works again.
			sending = false;
			if (mc != null) {
				mc.cancel();
			}
			switch (msg.what) {
				case START_SIGN:
					beginSignProcess();
					break;
				case TRADE_FAILED:
					// Failures before the host's answer end PBOC on the card. TRADE_AFTER_FAILED
					// comes from the success path, after the host has already answered.
					tradeFailedProcess();
					tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
					break;
				case TRADE_SUCCESS:
					// undoCount is raised once per approved host reply, before the reader finishes
					// second authorization.
					AppContext.undoCount++;
					tradeSuccessProcess();
					break;
				case TRADE_AFTER_FAILED:
					// No tradeFailedProcess here: this code is only posted after the
					// second-authorization flow has run or failed.
					tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
					break;
				case TIME_OUT:
					tradeFailedProcess();
					tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
					break;
				case MAC_ERROR_PHONE:
					tradeFailedProcess();
					tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
					break;
				case MAC_ERROR_MSG8583:
					tradeFailedProcess();
					tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
					break;
			}
		}
	};

	/**
	 * Turns the progress layout into the failure layout: hides the countdown, shows the reason and
	 * the continue and contact controls, and sets updateOrders.
	 */
	private void tradeFailedStatus(String reason) {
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
		failReason.setText(reason);
	}

	private void setupView() {
		contentRL = (RelativeLayout) findViewById(R.id.content);
		tradeTitle = (TextView) findViewById(R.id.title);
		transactionResult = (ImageView) findViewById(R.id.transaction_result);
		contact = (ImageView) findViewById(R.id.contact);
		countDownLabel = (TextView) findViewById(R.id.count_down);
		second = (TextView) findViewById(R.id.second);
		secondLabel = (TextView) findViewById(R.id.secondLabel);
		swipeContinue = (Button) findViewById(R.id.swipe_continue);
		failLabel = (TextView) findViewById(R.id.fail_label);
		failReason = (TextView) findViewById(R.id.fail_reason);
		contact.setOnClickListener(this);
		swipeContinue.setOnClickListener(this);
		ICFlag = getIntent().getStringExtra("ICFlag");
		// currentBusinessType defaults to 21 when the intent has no such extra; 92 changes where
		// continue and back lead.
		currentBusinessType = getIntent().getIntExtra("currentBusinessType", 21);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// For 92 the app returns to UIRzSwipCardOne with posType "SMALL"; otherwise VIP flag
			// "S" or "Y" opens ConsumeScreenVip with the VIP content, and any other flag opens
			// ConsumeScreen.
			case R.id.swipe_continue:
				if (currentBusinessType == 92) {
					Intent intent = new Intent(this, UIRzSwipCardOne.class);// 回到最初界面
					intent.putExtra("posType", "SMALL");
					startActivity(intent);
				}else{
					if (TextUtils.equals("S", AppContext.getVipFlag())||TextUtils.equals("Y", AppContext.getVipFlag())) {
						Intent i = new Intent(this, ConsumeScreenVip.class);
						i.putExtra("content", AppContext.getVipContent());
						startActivity(i);
					}else {
						Intent i=new Intent(this,ConsumeScreen.class);
						startActivity(i);
					}
				}
				finish();
				break;
			case R.id.contact:
				ContactDialog contactDialog = new ContactDialog(this, R.style.check_device_dialog);
				contactDialog.show();
				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed and do nothing; other keys except back go to the default
		// handling.
		boolean handled = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				break;
			case KeyEvent.KEYCODE_VOLUME_UP:
				break;
			case KeyEvent.KEYCODE_BACK:
				// While a trade is in flight the back key only shows a toast; afterwards it routes
				// like the continue button, except that the 92 route adds no posType extra.
				if (sending) {
					Tools.showToast(this, getString(R.string.trading));
				} else {
					if (currentBusinessType == 92) {
						startActivity(new Intent(this, UIRzSwipCardOne.class));
					}else {
						if (TextUtils.equals("S", AppContext.getVipFlag())||TextUtils.equals("Y", AppContext.getVipFlag())){
							Intent i = new Intent(this, ConsumeScreenVip.class);
							i.putExtra("content", AppContext.getVipContent());
							startActivity(i);
						}else {
							startActivity(new Intent(this, ConsumeScreen.class));
						}
					}
					finish();
				}
				break;
			default:
				handled = super.onKeyDown(keyCode, event);
				break;
		}
		return handled;
	}

	@Override
	protected void onDestroy() {
		// Cancelling the timer keeps onFinish from touching views after the activity is destroyed.
		if (mc != null) {
			mc.cancel();
		}
		handler = null;
		super.onDestroy();
	}

	/**
	 * Shows whole seconds left in the second field; if it runs out before any handler message, it
	 * ends the trade as a network timeout.
	 */
	class MyCountDown extends CountDownTimer {

		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval); // 总时长,计时的时间间隔
		}

		@Override
		public void onTick(long millisUntilFinished) { // 计时过程显示
			// Integer division drops the remainder: 59,400 ms left shows as 59.
			long time = millisUntilFinished / 1000;
			second.setText("" + time);
		}

		@Override
		public void onFinish() { // 计时完毕时触发
			second.setText("0");
			if (mc != null) {
				mc.cancel();
			}
			// Takes the same path as the handler's TIME_OUT case: ends PBOC for IC cards, then
			// shows the timeout failure.
			tradeFailedProcess();
			tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
		}
	}
}
