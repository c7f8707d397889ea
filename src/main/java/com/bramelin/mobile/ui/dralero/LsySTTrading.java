/*
 * Runs one card purchase and sends the user on to signing or to a failure screen. onCreate checks
 * the network and the card device, starts a 60-second countdown and builds the purchase request on
 * a worker thread from the card data, amount and keys held in AppContext. It sends the request and
 * decodes the reply, then posts one of the message codes below to the handler. The handler stops
 * the countdown and then starts signing, runs the IC card's second authorization first, or shows
 * the failure screen and ends the card session. The encoder and decoder are given this activity as
 * their InteractWithPos, which supplies generateMacWithPos to get a MAC from the device. Reply
 * values are kept in fields written off the main thread and read when LsySTSign is launched.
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
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.request.RequestTransBean;
import com.bramelin.mobile.client.bean.response.ResponseTransBean;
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
 */
public class LsySTTrading extends Activity implements View.OnClickListener, InteractWithPos {

	/**
	 * Message codes posted to the handler. START_SIGN is sent only from the second-authorization
	 * callbacks, and TRADE_SUCCESS only from sendTradeData after an approved reply. Negative codes
	 * lead to the failure screen.
	 */
	private static final int START_SIGN = 300;
	private static final int TRADE_SUCCESS = 100;
	private static final int TRADE_FAILED = -100;// 交易失败
	private static final int TIME_OUT = -200;// 此时间内，未接收到交易应答
	private static final int MAC_ERROR_PHONE = -600;// 手机端MAC校验失败
	private static final int MAC_ERROR_MSG8583 = -700;// 手机端交易应答报文未取得mac，或MAC校验失败
	/**
	 * Posted by the endPBOC error callbacks and by the exception handler of the card-session
	 * thread in tradeFailedProcess.
	 */
	private static final int TRADE_AFTER_FAILED = -101;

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

	/* 交易结果 */
	private String responseCode = "99";
	/**
	 * Together with responseCode, which stays 99 until a reply is decoded, this holds the decoded
	 * reply data that startSecondPBOC hands back to the card.
	 */
	private String ICSystemRelated;
	private String retrievalReferenceNumber;
	private MyCountDown countDownTimer;
	/**
	 * True while a reply is awaited; onKeyDown blocks the back key while it is set. Every handler
	 * message and tradeFailedStatus clear it.
	 */
	private boolean sending = true;
	private String mac = null;
	private String TCvalue;
	private String field55ForSign;
	/**
	 * Written by the device callback and read by the polling loop in generateMacWithPos on another
	 * thread, hence volatile; macFailed is shared the same way.
	 */
	private volatile String oldMac = null;
	private volatile boolean macFailed = false;
	/**
	 * Joined with retrievalReferenceNumber to form the uniqueSrc extra for LsySTSign.
	 */
	private String dateSettlement;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.transaction_layout);
		// Views must be bound before startBusiness, because its failure branches write to them at
		// once.
		setupView();
		startBusiness();
	}

	/**
	 * 启动交易
	 */
	private void startBusiness() {
		// The network is checked before the device link. Either failure goes straight to the
		// failure screen without starting the countdown or ending a card session.
		if (Tools.isNetAvail(this)) {
			if (Tools.checkBtLink(DevizeType.C821)) {
				// Counts down 60,000 ms in 1,000 ms ticks; MyCountDown.onFinish treats expiry as a
				// timeout.
				countDownTimer = new MyCountDown(60000, 1000);
				countDownTimer.start();
				sending = true;
				// The network call and MAC polling block, so they run off the main thread; results
				// come back only as handler messages.
				new Thread() {
					public void run() {
						try {
							sendTradeData();
						} catch (Exception e) {
							UIHelper
									.sendMsgToHandler(handler, TRADE_FAILED,
											":E45");
						}
					};
				}.start();
			} else
				tradeFailedStatus(getString(R.string.device_out));
		} else
			tradeFailedStatus(getString(R.string.network_not_connected));
	}

	/**
	 * Built as a field of the activity, so it is tied to the main thread and handleMessage may
	 * change views. Before dispatching, every message clears sending and cancels the countdown.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			sending = false;
			if (countDownTimer != null) {
				countDownTimer.cancel();
			}
			switch (msg.what) {
			case START_SIGN:// 交易成功，开始签名
				beginSignProcess();
				break;
			case TRADE_SUCCESS:// 交易成功
				tradeSuccessProcess();
				break;
			// Sent when the network layer throws TimeOutException; it shows the same text as
			// countdown expiry.
			case TIME_OUT:// 超时交易
				tradeFailedProcess();
				tradeFailedStatus(getString(R.string.error_operator_timeout,
						getString(R.string.error_net)));
				break;
			case TRADE_FAILED:// 交易失败
				// Every failure but TRADE_AFTER_FAILED ends the card session. TRADE_AFTER_FAILED
				// shows the message without calling this again, so an endPBOC error cannot start
				// another endPBOC.
				tradeFailedProcess();
				tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
				break;
			case TRADE_AFTER_FAILED:
				tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
				break;
			// Chosen when MacCheckException has errorType 1; any other errorType gives
			// MAC_ERROR_MSG8583.
			case MAC_ERROR_PHONE:// 手机端MAC校验失败
				tradeFailedProcess();
				tradeFailedStatus(getString(R.string.error_trade,
						getString(R.string.error_phone_mac)));
				break;
			case MAC_ERROR_MSG8583:// 手机端交易应答报文未取得mac，或MAC校验失败
				tradeFailedProcess();
				tradeFailedStatus(getString(R.string.error_trade,
						getString(R.string.error_msg_8583_mac)));
				break;
			default:
				break;
			}
		};
	};

	/**
	 * 组装并发送交易报文
	 */
	private void sendTradeData() {
		// Runs on the worker thread and never touches views. Card, amount, batch and location data
		// are read from AppContext.
		ExtendPayBean extendPayBean = new ExtendPayBean();
		UnionPayBean unionPayBean = new UnionPayBean();

		extendPayBean.setTransType(TransType.PURCHASE);
		unionPayBean.setProcessCode("000000");
		unionPayBean.setAmount(AppContext.amount);
		unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);

		// Entry mode depends on card type and PIN block. For a magnetic card, a PIN block equal to
		// the all-F string gives 022 with no PIN; otherwise it gives 021 with the PIN and security
		// info set. IC cards use 052 and 051 the same way, plus a PIN capture code. Any other
		// cardType sets none of these.
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				unionPayBean.setPosEntryModeCode("022");
			} else {
				unionPayBean.setPosEntryModeCode("021");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
		} else if ("IC_CARD".equals(AppContext.cardType)) {
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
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

		// These fields are set for every card type.
		unionPayBean.setPosConditionCode("00");
		unionPayBean.setTrack2(AppContext.track2Data);
		unionPayBean.setCardAcceptorTerminalId(AppContext.getLsyTerminalCode());
		unionPayBean.setCardAcceptorId(AppContext.getLsyStoreCode());
		unionPayBean.setCurrencyCode("156");
		unionPayBean.setMsgTypeCode("22");

		unionPayBean.setBatchNo(AppContext.batchNo);
		unionPayBean.setOperator("01 ");
		unionPayBean.setCustomField632(AppContext.getLocateData());
		extendPayBean.setUnionPayBean(unionPayBean);
		byte[] sendData = null;
		try {
			// The catches at the end cover encoding, sending and decoding together.
			sendData = PosMessageEncoder.encoding(extendPayBean, this);
			RequestTransBean requestTransBean = new RequestTransBean();
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();// 操作员编号
			BusinessInterface<ResponseTransBean, RequestTransBean> ishuaBiz = new LsyBusinessIshuaAPITransImpl();
			requestTransBean
					.setData(sendData, AppContext.extOrderNo, "B02|LSY");
			LefuLogger.info("AppContext.extOrderNo--------->"
					+ AppContext.extOrderNo);

			// 网络统计数据
			AppContext.timeTrace = System.currentTimeMillis();
			// Blocks until the reply arrives. timeTrace holds the start time before the call and
			// the elapsed milliseconds after it.
			ResponseTransBean responseTransBean = ishuaBiz.send(requestTransBean);
			AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace; // 记录网络接口调用的时间

			// Two codes are checked: the outer code from the platform response, then the code
			// inside the decoded 8583 reply. Only "00" at both levels counts as approval.
			if ("00".equals(responseTransBean.responseCode)) {
				UnionPayBean unionPayBean2;
				unionPayBean2 = PosMessageDecoder.decoding(responseTransBean.msg8583,this);
				responseCode = unionPayBean2.responseCode;
				ICSystemRelated = unionPayBean2.ICSystemRelated;
				if ("00".equals(responseCode)) {
					// The amount is cleared only on approval; a declined reply leaves it in place.
					AppContext.amount = "";// 清除支付总额
					AppContext.amountForShow = "";
					dateSettlement = unionPayBean2.getDateSettlement();
					// A missing settlement date or reference number is replaced with a fixed
					// value, so the extras built in beginSignProcess are never null.
					if (dateSettlement == null) {
						dateSettlement = "1111";
					}
					AppContext.externalId = unionPayBean2.getRetrievalReferenceNumber();
					if (null == AppContext.externalId) {
						AppContext.externalId = "203671381757";
					}
					retrievalReferenceNumber = AppContext.externalId;
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				} else {
					// Declined: the inner response code is turned into display text through the
					// message code map.
					String errorMsg = AppContext.msgCodeMap.getByCode(responseCode, CodeType.TRANS);
					LefuLogger.info("debug-98 errorMsg:" + errorMsg);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
				}
			} else if (!"01".equals(responseTransBean.responseCode)
					&& !"02".equals(responseTransBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,getString(R.string.error_other_code));
			} else {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,getString(R.string.error_phone_mac));
			}
		} catch (TimeOutException e) {
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException mce) {
			if (1 == mce.errorType) {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
					getString(R.string.error_other_code));
		}
	}

	/**
	 * 交易成功
	 */
	private void tradeSuccessProcess() {
		// IC cards must finish second authorization with the card before signing; every other card
		// type signs at once.
		if ("IC_CARD".equals(AppContext.cardType)) {
			startSecondPBOC();
		} else {
			beginSignProcess();
		}
	}

	/**
	 * IC card success path. The card's second authorization result is hex-encoded into TCvalue and
	 * becomes the field 55 data for signing. If second authorization reports an error, the trade
	 * still goes to signing after endPBOC, whatever endPBOC returns. Only an endPBOC error after a
	 * successful second authorization ends in TRADE_AFTER_FAILED; null IC data ends in TRADE_FAILED.
	 */
	private void startSecondPBOC() {
		// The decoded response code and IC data from the reply are sent to the card.
		AppContext.controller.secondPBOC(Tools.getBytes(responseCode),
				Tools.toByteArray(ICSystemRelated), new MPOSControllerCallback() {
					@Override
					public void onSecondPbocSuc(byte[] ICData) {
						if (ICData == null) {
							UIHelper.sendMsgToHandler(handler,
									TRADE_FAILED,
									getString(R.string.error_call_dev, ":F531")
											+ getString(R.string.error_conform_order));
						} else {
							TCvalue = ISO8583Utile.bytesToHexString(ICData);
							LefuLogger.info("PBOC二次授权结果："+TCvalue);
							// makeSignIC55 is called twice with the same TCvalue, so the field and
							// AppContext get equal strings.
							field55ForSign = makeSignIC55();
							AppContext.field55ForSign=makeSignIC55();
							AppContext.controller.endPBOC(0,
									new MPOSControllerCallback() {

										@Override
										public void onError(int errCode,
												String errMsg) {
											LefuLogger.info("二次授权结束err："+errCode+errMsg);
											// The device shows warning_04 when endPBOC fails and
											// warning_03 when it succeeds.
											Tools.c821Show(getString(R.string.pos_show_warning_04),
													getString(R.string.pos_show_warning_05), 3);
											UIHelper.sendMsgToHandler(handler,
													TRADE_AFTER_FAILED,
													getString(R.string.error_call_dev, ":F53")
															+ AppContext.msgCodeMap.getByCode(
																	Integer.valueOf(errCode), CodeType.ST));
										}

										@Override
										public void onEndPBOCSuc() {
											LefuLogger.info("emv end..");
											Tools.c821Show(getString(R.string.pos_show_warning_03),
													getString(R.string.pos_show_warning_05), 3);
											UIHelper.sendMsgToHandler(handler, START_SIGN);
										}
									});
						}
					}

					@Override
					public void onError(int errCode, String errMsg) {
						// TCvalue is set only in onSecondPbocSuc. If it was never set, this gives
						// an empty string, and beginSignProcess then sends AppContext.field55
						// instead.
						field55ForSign = makeSignIC55();
						LefuLogger.info("c821-----ic卡55域签名信息！-----error----"+field55ForSign);
						AppContext.controller.endPBOC(0, new MPOSControllerCallback() {
							@Override
							public void onError(int errCode,
									String errMsg) {
								LefuLogger.info("二次授权结束err："+errCode+errMsg);
								// Whether endPBOC fails or succeeds here, the device shows the
								// same text and signing starts.
								Tools.c821Show(getString(R.string.pos_show_warning_03),
										getString(R.string.pos_show_warning_05), 3);
							UIHelper.sendMsgToHandler(
								handler, START_SIGN);
							}

							@Override
							public void onEndPBOCSuc() {
								LefuLogger.info("emv end..");
								Tools.c821Show(getString(R.string.pos_show_warning_03),
										getString(R.string.pos_show_warning_05), 3);
								UIHelper.sendMsgToHandler(handler, START_SIGN);
							}
						});
					}
				});
	}

	/**
	 * 开始签名
	 */
	private void beginSignProcess() {
		// Flags the order list for refresh, as tradeFailedStatus also does, and builds the extras
		// for LsySTSign.
		AppContext.updateOrders = true;
		Intent intent = new Intent(LsySTTrading.this, LsySTSign.class);
		if ("IC_CARD".equals(AppContext.cardType)) {
			// An empty field55ForSign, such as makeSignIC55's empty result on error, falls back to
			// the field 55 data sent in the request.
			if (TextUtils.isEmpty(field55ForSign)) {
				intent.putExtra("field55ForSign", AppContext.field55);
			} else {
				intent.putExtra("field55ForSign", field55ForSign);
			}
		}
		// The settlement date is joined directly to the reference number: with the "1111" fallback
		// and a reference "R1", uniqueSrc is "1111R1".
		intent.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
		intent.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		// finish after startActivity leaves this screen out of the back stack.
		startActivity(intent);
		finish();
	}

	/**
	 * 交易失败
	 */
	private void tradeFailedProcess() {
		// Runs on its own thread and ends the session only for IC cards; for other card types it
		// does nothing. On success it only updates the device display, because the caller already
		// shows the failure screen.
		new Thread() {
			@Override
			public void run() {
				try {
					if ("IC_CARD".equals(AppContext.cardType)) {
						AppContext.controller.endPBOC(0,
								new MPOSControllerCallback() {

									@Override
									public void onError(int errCode,
											String errMsg) {
										UIHelper.sendMsgToHandler(handler,
												TRADE_AFTER_FAILED,
												getString(R.string.error_call_dev, ":F521")
														+ errCode);
									}

									@Override
									public void onEndPBOCSuc() {
										Tools.c821Show(
												getString(R.string.pos_show_warning_04),
												getString(R.string.pos_show_warning_05), 3);
									}
								});
					} 
				} catch (Exception e) {
					LefuLogger.error("onlineDataProcess error:", e);
					UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
							getString(R.string.error_call_dev, ":F51"));
				}
			}
		}.start();
	}

	/**
	 * 构造55域签名信息 55域格式 标签 标签 长度 值 标签 长度 值 标签 长度 值 ...... 转化字符 字节 字节 变长 字节 字节
	 * 变长 字节 字节 变长
	 */
	private String makeSignIC55() {
		// Builds the signing copy of field 55 from the card's second-authorization result in
		// TCvalue, parsed into a tag map. Tags are written in a fixed order: 9F26, 95, 4F, 5F34,
		// 9B, 9F36, 82, 9F37, 50. Most tags get a fixed length, whatever the value's actual
		// length. A missing tag is written with length 00. A null TCvalue or any exception gives
		// an empty string.
		String result = "";
		try {
			StringBuilder sb = new StringBuilder();
			if (TCvalue == null) {
				return result;
			}
			Map<String, TlvModel> tlvmap = TlvTools.builderTlvMap(TCvalue);
			TlvModel tlv9F26 = tlvmap.get("9F26");

			if (tlv9F26 != null) {// 9F2608 06212B46BBE3CAC2
				sb.append("9F2608");
				sb.append(tlv9F26.getValue());
			} else {
				// 没有标签，长度为字节。标签及长度直接拼0
				sb.append("9F2600");
			}

			TlvModel tlv95 = tlvmap.get("95");
			if (tlv95 != null) {// 95 05 00E0204800
				sb.append("9505");
				sb.append(tlv95.getValue());
			} else {
				// 没有标签，长度为字节。标签及长度直接拼0
				sb.append("9500");
			}

			TlvModel tlv4f = tlvmap.get("4F");
			if (tlv4f != null) {
				String lenStr;
				// The hex value is used as is, and the length is its byte count in hex, padded
				// to 2. Example: a value "A0" is 1 byte, so "01".
				String AID = tlv4f.getValue();
				int len = AID.length() / 2;
				lenStr = ISO8583Utile.StringFillLeftZero(
						Integer.toHexString(len).toUpperCase(), 2);
				sb.append("4F");
				sb.append(lenStr);
				sb.append(AID);
			} else {
				sb.append("4F00");
			}
			TlvModel tlv5F34 = tlvmap.get("5F34");
			// The sequence number is left-padded with zeros to 4 characters, matching the fixed
			// length 02: "1" becomes "0001".
			String panSn = tlv5F34 == null ? null : tlv5F34.getValue();
			if (panSn != null) {
				sb.append("5F3402");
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
			// The application name's length rounds up for an odd character count: 7 characters
			// give 4 bytes and "04", and 8 give "04" too. 4F above rounds down instead.
			TlvModel tlvAppName = tlvmap.get("50");
			if (tlvAppName != null) {
				String appName = tlvAppName.getValue();
				int len = appName.length();
				String lenStr = "";
				if (len % 2 == 0) {
					len = len / 2;
				} else {
					len = len / 2 + 1;
				}
				lenStr = ISO8583Utile.StringFillLeftZero(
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
			LefuLogger.error("TC value error data:" + TCvalue);
		}
		LefuLogger.info("field55 for sign:" + result);
		return result;
	}

	/**
	 * 判断是否需要进行基站信息的取得及发送
	 * 
	 * @return true - 当天第一次发送，或上次发送后已跨过12:00或18:00；
	 *         false - 其他情况
	 * */
	private boolean needSendBaseStationInfo() {
		// The saved time is split on a space into date and time parts; a date other than today, or
		// no saved time, means send. On the same day the rule is: sent after 18:00 means no send;
		// sent after 12:00 up to 18:00 means send only once now is past 18:00; sent after 06:00 up
		// to 12:00 means send only once now is past 12:00; sent at or before 06:00 means no send.
		// Every true result first stores the current time through setLastLocateTime.
		boolean needSend = true;
		String sendTime = AppContext.getLastLocateTime();
		LefuLogger.info("field63 sendTime:" + sendTime);
		if ("".equals(sendTime)) {
			AppContext.setLastLocateTime(this);
			LefuLogger.info("no send time saved! sending..");
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
					Locale.US);
			String nowDate = sdf.format(new Date());
			String sendDate = sendTime.split(" ")[0];
			if (!nowDate.equals(sendDate)) {
				AppContext.setLastLocateTime(this);
				LefuLogger.info("no current day! sending..");
			} else {
				SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss",
						Locale.US);
				Date sendTimed = null;
				Date nowTimed = null;
				Date timeCompare18 = null;
				Date timeCompare12 = null;
				Date timeCompare06 = null;
				try {
					// Only the HH:mm:ss parts are parsed, so all five Date values share one base
					// day and compare by time of day alone.
					sendTimed = sdf1.parse(sendTime.split(" ")[1]);
					nowTimed = sdf1.parse(sdf1.format(new Date()));
					timeCompare18 = sdf1.parse("18:00:00");
					timeCompare12 = sdf1.parse("12:00:00");
					timeCompare06 = sdf1.parse("06:00:00");
				} catch (ParseException e) {
					LefuLogger.error("Trading-6", e);
				}

				// Date.compareTo returns -1 when the receiver is earlier, so this tests whether
				// the send time is after 18:00. Example: sent at 14:30, now 19:05, gives true and
				// a new saved time; now 17:00 gives false.
				if (timeCompare18.compareTo(sendTimed) == -1) {
					LefuLogger.info("send time > 18:00!");
					needSend = false;
				} else if (timeCompare12.compareTo(sendTimed) == -1) {
					if (timeCompare18.compareTo(nowTimed) == -1) {
						AppContext.setLastLocateTime(this);
						LefuLogger
								.info("send time 12:00 - 18:00 and now time > 18:00 sending..");
					} else {
						LefuLogger
								.info("send time 12:00 - 18:00 and now time < 18:00");
						needSend = false;
					}
				} else if (timeCompare06.compareTo(sendTimed) == -1) {
					if (timeCompare12.compareTo(nowTimed) == -1) {
						AppContext.setLastLocateTime(this);
						LefuLogger
								.info("send time 06:00 - 12:00 and now time > 12:00  sending..");
					} else {
						LefuLogger
								.info("send time 06:00 - 12:00 and now time < 12:00");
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
	public String generateMacWithPos(String macXORSourceStr) {
		oldMac = null;
		mac = null;
		// macXORSourceStr mac异或的源数据，hex字符串
		byte[] maxSrc = StringUtil.hexStr2Bytes(macXORSourceStr);
		// Reset on each call so an error from an earlier call cannot end this wait.
		macFailed = false;
		AppContext.controller.calMac(0, maxSrc, new MPOSControllerCallback() {
			@Override
			public void onCalMACSuc(byte[] oldMac) {
				try {
					// The device's MAC bytes are read as ASCII text. The parameter shadows the
					// field, so the field is named through the outer instance.
					LsySTTrading.this.oldMac = new String(oldMac, "US-ASCII");
				} catch (UnsupportedEncodingException e) {
				}
				LefuLogger.info("get mac:" + LsySTTrading.this.oldMac);
			}

			@Override
			public void onError(int errId, String errMsg) {
				LefuLogger.info("计算mac失败:" + errId + "," + errMsg);
				macFailed = true;
			}
		});

		// 轮询等待设备回调返回新的mac
		int i = 0;
		// Polls every 200 ms for up to 101 rounds, about 20.2 s, so this call blocks its thread
		// and must stay off the main thread. Both values are cleared before the request, so it
		// returns once the device callback yields a value; otherwise it waits out the loop and
		// returns null. A device error ends the wait with an exception.
		while (i <= 100) {
			try {
				// An interrupt skips i++, so that round is retried and does not count toward the
				// limit.
				Thread.sleep(200);
				if (macFailed) {
					break;
				}
				LefuLogger.info("sleep oldMac" + oldMac + ",mac:" + mac);
				if (oldMac != null) {
					// Only the polling thread copies the callback's value into mac, the value
					// returned.
					mac = oldMac;
					break;
				}
				i++;
			} catch (InterruptedException e) {
			}
		}
		if (macFailed) {
			throw new IllegalStateException("calMac error");
		}
		LefuLogger.info("generate mac: " + mac);
		return mac;
	}

	/**
	 * 交易失败
	 */
	private void tradeFailedStatus(String reason) {
		// Must run on the main thread. Callers are the handler, MyCountDown.onFinish and the
		// checks in startBusiness. Hides the countdown and shows the error image, reason and
		// continue button.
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

		// Only these two views take clicks; onClick tells them apart by view id.
		contact.setOnClickListener(this);
		swipeContinue.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.contact:
			ContactDialog contactDialog = new ContactDialog(this,
					R.style.check_device_dialog);
			contactDialog.show();
			break;
		// Continue leaves this screen for UILeShouYin and finishes it, the same as back once
		// sending is false.
		case R.id.swipe_continue:
			Intent intent = new Intent(this, UILeShouYin.class);
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// true marks the key as consumed. Only keys other than the volume and back keys go to the
		// default handling.
		boolean b = true;
		// The volume keys are swallowed. The back key is blocked
		// while sending and otherwise returns to UILeShouYin.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
		} else {
			if (KeyEvent.KEYCODE_BACK == keyCode) {
				if (sending)
					Tools.showToast(this, getString(R.string.trading));
				else {
					Intent intent = new Intent(this, UILeShouYin.class);
					startActivity(intent);
					finish();
				}
			} else {
				b = super.onKeyDown(keyCode, event);
			}
		}
		return b;
	}

	/**
	 * The on-screen countdown for the trade; it runs on the main thread, since startBusiness is
	 * reached from onCreate.
	 */
	class MyCountDown extends CountDownTimer {

		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Whole seconds round down: 59,500 ms shows 59.
			long second = millisUntilFinished / 1000;
			LsySTTrading.this.second.setText("" + second);
		}

		@Override
		public void onFinish() {
			LsySTTrading.this.second.setText("0");
			if (countDownTimer != null) {
				countDownTimer.cancel();
			}
			// Expiry takes the same path as a TIME_OUT message: end the card session, then show
			// the timeout text.
			tradeFailedProcess();
			tradeFailedStatus(getString(R.string.error_operator_timeout,
					getString(R.string.error_net)));
		}
	}

	@Override
	protected void onDestroy() {
		// Drops the handler reference and cancels the countdown, so no further tick or onFinish
		// updates this screen's views.
		handler = null;
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		super.onDestroy();
	}
}
