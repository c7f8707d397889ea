/*
 * Runs a card purchase on a Bluetooth card reader, from sending the request through to the
 * signature or failure screen. startBusiness checks the network and the reader link, starts a
 * 60-second countdown and calls sendTradeData on a worker thread. sendTradeData builds the request
 * from AppContext values and encodes it, passing this activity so the device can compute the MAC.
 * It sends the request and decodes the reply into responseCode, ICSystemRelated and the settlement
 * fields, then posts a result code to the main-thread handler. The handler routes each code either
 * to the signature step, which includes an IC card completion step with the device, or to the
 * failure screen.
 */
package com.lansavex.bramelin.mobile.ui.ty;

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

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.client.bean.request.RequestTransBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.lansavex.bramelin.mobile.client.business.BusinessKcAccountImol;
import com.lansavex.bramelin.mobile.client.core.TimeOutException;
import com.lansavex.bramelin.mobile.iso8583.ExtendPayBean;
import com.lansavex.bramelin.mobile.iso8583.InteractWithPos;
import com.lansavex.bramelin.mobile.iso8583.PosMessageDecoder;
import com.lansavex.bramelin.mobile.iso8583.PosMessageEncoder;
import com.lansavex.bramelin.mobile.iso8583.UnionPayBean;
import com.lansavex.bramelin.mobile.iso8583.utils.ISO8583Utile;
import com.lansavex.bramelin.mobile.iso8583.utils.MacCheckException;
import com.lansavex.bramelin.mobile.iso8583.utils.TlvModel;
import com.lansavex.bramelin.mobile.iso8583.utils.TlvTools;
import com.lansavex.bramelin.mobile.iso8583.utils.TransType;
import com.lansavex.bramelin.mobile.ui.UIKcSuccessOrFail;
import com.lansavex.bramelin.mobile.ui.common.ConsumeScreen;
import com.lansavex.bramelin.mobile.ui.common.ConsumeScreenVip;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.lansavex.bramelin.mobile.widget.ContactDialog;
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
 * 刷卡消费交易
 */
public class TYKcTrading extends Activity implements View.OnClickListener, InteractWithPos {

	// 显示倒计时控件
	private TextView countDown;
	/**
	 * Started only after the network and reader checks pass, so it can be null; every cancel is
	 * guarded for that.
	 */
	private MyCountDown countDownTimer;
	private TextView second; // 秒
	/**
	 * Hex string of the IC data the device returns after online processing, read by makeSignIC55.
	 */
	private String TCvalue;

	/**
	 * Stays null when the device returns no IC data, or empty when parsing fails; beginSignProcess
	 * then falls back to AppContext.field55.
	 */
	private String field55ForSign;

	private String dateSettlement;

	private String retrievalReferenceNumber;

	/**
	 * Starts at "99" and is only replaced once a reply is decoded, so a failure before that passes
	 * "99" to the device in tradeFailedProcess.
	 */
	private String responseCode = "99";
	private String ICSystemRelated;

	/**
	 * True while a trade may still be in progress; the back key is refused while it is set, and
	 * every handler message clears it.
	 */
	private boolean sending = true;

	/**
	 * Codes posted from worker threads to the handler; each selects one branch in handleMessage.
	 */
	private static final int TRADE_SUCCESS = 100;
	private static final int TRADE_FAILED = -100;
	private static final int START_SIGN = 300;
	private static final int TIME_OUT = -200;
	private static final int MAC_ERROR_PHONE = -600;
	private static final int MAC_ERROR_MSG8583 = -700;
	private static final int TRADE_AFTER_FAILED = -101;

	private String mac = null;
	/**
	 * Written by the device's MAC callback thread and read by the polling loop in
	 * generateMacWithPos, hence volatile.
	 */
	private volatile String oldMac = null;
	private volatile boolean macFailed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_transaction_layout);
		setupView();
		startBusiness();

	}

	/**
	 * 开始进入交易状态，采用子线程
	 */
	private void startBusiness() {
		// Either check failing sends the user straight to the failure screen without starting the
		// countdown or the worker thread.
		if (MeTools.isNetAvail(this)) {
			if (MeTools.checkBtLink(MeDevizeType.TY)) {
				countDownTimer = new MyCountDown(60 * 1000, 1 * 1000);
				countDownTimer.start();
				sending = true;
				// The exchange blocks on the network and the device, so it runs off the main
				// thread and reports back only through handler messages.
				new Thread() {

					public void run() {
						try {
							sendTradeData();
						} catch (Exception e) {
							// Catches anything sendTradeData lets escape and turns it into a plain
							// failure carrying the ":E45" code.
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
									":E45");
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
	 * 发送交易信息
	 */
	private void sendTradeData() {
		// Card type and PIN presence choose the entry mode: magnetic cards use 022 without a PIN
		// and 021 with one. IC cards use 052 and 051 and also carry PAN, expiry, sequence number
		// and field 55. A PIN, when present, also sets the security control info.
		ExtendPayBean bean = new ExtendPayBean();
		UnionPayBean upBean = new UnionPayBean();

		bean.setTransType(TransType.PURCHASE);

		String processCode = "000000";
		upBean.setProcessCode(processCode);
		upBean.setAmount(AppContext.amount);
		upBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {

			// 判断是否需要输入密码
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				// An all-F pinBlock marks a card entered without a PIN, so no PIN or security
				// control info is set.
				String posEntryModeCode = "022";
				upBean.setPosEntryModeCode(posEntryModeCode);
			} else {
				String posEntryModeCode = "021";
				upBean.setPosEntryModeCode(posEntryModeCode);
				upBean.setPin(AppContext.pinBlock);
				String securityControlInfo = "2000000000000000";
				upBean.setSecurityControlInfo(securityControlInfo);
			}
		} else if ("IC_CARD".equals(AppContext.cardType)) {
			// 判断是否需要输入密码
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				String posEntryModeCode = "052";
				upBean.setPosEntryModeCode(posEntryModeCode);
			} else {
				String posEntryModeCode = "051";
				upBean.setPosEntryModeCode(posEntryModeCode);
				String posPinCaptureCode = "12";
				upBean.setPosPinCaptureCode(posPinCaptureCode);
				upBean.setPin(AppContext.pinBlock);
				String securityControlInfo = "2000000000000000";
				upBean.setSecurityControlInfo(securityControlInfo);
			}
			// Only IC cards fill these chip fields; for magnetic cards they are left unset.
			upBean.setPan(AppContext.debitCardNoField2);

			upBean.setDateExpiration(AppContext.validity);
			upBean.setCardSequenceNumber(AppContext.panSerial);
			upBean.setICSystemRelated(AppContext.field55);
			upBean.setNetMngInfoCode("000");
			upBean.setTerminalAbility("5");
			upBean.setCardConditionCode("0");
		}
		String posConditionCode = "00";
		upBean.setPosConditionCode(posConditionCode);

		upBean.setTrack2(AppContext.track2Data);
		upBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
		upBean.setCardAcceptorId(AppContext.getStoreCode());
		String currencyCode = "156";
		upBean.setCurrencyCode(currencyCode);
		upBean.setMsgTypeCode("22");
		upBean.setBatchNo(AppContext.batchNo);
		String operator = "01 ";
		upBean.setOperator(operator);

		upBean.setCustomField632(AppContext.getLocateData());
		bean.setUnionPayBean(upBean);
		try {

			// Encoding may call back into generateMacWithPos on this worker thread, which blocks
			// until the device returns a MAC.
			byte[] sendData = PosMessageEncoder.encoding(bean, this);

			RequestTransBean requestVo = new RequestTransBean();
			requestVo.field5 = AppContext.getDevUniqueID();
			requestVo.loginKey = AppContext.getLoginKey();
			requestVo.macKey = AppContext.getMacKey();
			requestVo.operatorCode = AppContext.getOperatorCode();
			requestVo.setData(sendData);

			BusinessKcAccountImol businessTransImpl = new BusinessKcAccountImol();
			// After the send, timeTrace holds the elapsed round-trip time in milliseconds instead
			// of a start time.
			AppContext.timeTrace = System.currentTimeMillis();
			ResponseTransBean response = businessTransImpl.send(requestVo);
			AppContext.timeTrace = System.currentTimeMillis()
					- AppContext.timeTrace;
			// This is the transport-level result; only on "00" is the ISO 8583 message decoded and
			// its own response code checked.
			if ("00".equals(response.responseCode)) {

				// 根据8583规范解包
				UnionPayBean resBean = PosMessageDecoder.decoding(
						response.msg8583, this);
				// Kept in fields so the IC completion steps on other threads can pass them to the
				// device later.
				responseCode = resBean.responseCode;

				ICSystemRelated = resBean.ICSystemRelated;

				if ("00".equals(responseCode)) {

					dateSettlement = resBean.getDateSettlement();

					// Both values fall back to fixed constants when the reply omits them, so the
					// signature screen always receives non-null strings.
					dateSettlement = dateSettlement == null ? "1111"
							: dateSettlement;
					retrievalReferenceNumber = resBean
							.getRetrievalReferenceNumber();

					retrievalReferenceNumber = retrievalReferenceNumber == null ? "203671381757"
							: retrievalReferenceNumber;

					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				} else {

					String errorMsg = AppContext.mEMsgCodeMap.getByCode(
							responseCode, CodeType.TRANS);

					MeA.i("debug-98 errorMsg:" + errorMsg);

					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
				}
			} else if ("01".equals(response.responseCode)
					|| "02".equals(response.responseCode)) {
				// Transport codes "01" and "02" are both shown as the phone MAC error; any other
				// code gets the generic message.
				MeA.e("Trading-0");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_phone_mac));
			} else {
				MeA.e("Trading-1");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_other_code));
			}

		} catch (TimeOutException e) {
			MeA.e("Trading-2", e);
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
			MeA.e("Trading-3", e);
			// errorType 1 selects the phone-side MAC message; any other type selects the ISO 8583
			// MAC message.
			if (1 == e.errorType) {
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
	 * Created on the main thread with the activity, so every branch may safely touch views and
	 * start activities.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			sending = false;

			switch (msg.what) {

			case MAC_ERROR_PHONE: {
				tradeFailedStatus(getString(R.string.error_trade,
						getString(R.string.error_phone_mac)));
			}
				break;
			case MAC_ERROR_MSG8583: {
				tradeFailedStatus(getString(R.string.error_trade,
						getString(R.string.error_msg_8583_mac)));
			}
				break;
			case TIME_OUT: {
				tradeFailedStatus(getString(R.string.error_operator_timeout,
						getString(R.string.error_net)));
			}
				break;
			case TRADE_FAILED: {

				String errorMsg = "";
				// A TRADE_FAILED message without text still reaches the failure path, with an
				// empty message.
				if (msg.obj == null) {
					errorMsg = "";
				} else {
					errorMsg = (String) msg.obj;
				}
				tradeFailedProcess(errorMsg);
			}
				break;
			case TRADE_AFTER_FAILED: {

				String errorMsg = "";
				if (msg.obj == null) {
					errorMsg = "";
				} else {
					errorMsg = (String) msg.obj;
				}
				tradeFailedStatus(errorMsg);
			}
				break;
			case TRADE_SUCCESS: {
				tradeSuccessProcess();
			}
				break;
			case START_SIGN: {
				beginSignProcess();
			}
				break;
			default:
				break;
			}

		}
	};

	/**
	 * 跳转到签名界面
	 */
	private void beginSignProcess() {
		// Sets the shared flag that tradeFailedStatus also sets, so both the signature and failure
		// paths mark orders for update.
		AppContext.updateOrders = true;

		Intent signIntent = new Intent(TYKcTrading.this, TYSign.class);

		// 磁条卡不需要赋值
		if ("IC_CARD".equals(AppContext.cardType)) {

			// Magnetic cards skip field 55; IC cards send the rebuilt field if it was made,
			// otherwise the request's own field 55.
			if (TextUtils.isEmpty(field55ForSign)) {
				signIntent.putExtra("field55ForSign", AppContext.field55);
			} else {
				signIntent.putExtra("field55ForSign", field55ForSign);
			}
		}
		// uniqueSrc joins settlement date and reference number, e.g. "1111" plus a 12-digit
		// reference gives a 16-character key.
		signIntent.putExtra("uniqueSrc", dateSettlement
				+ retrievalReferenceNumber);
		signIntent.putExtra("retrievalReferenceNumber",
				retrievalReferenceNumber);

		if (countDownTimer != null) {
			countDownTimer.cancel();
		}

		signIntent.putExtra("activity_flag", "kc");

		startActivity(signIntent);
		TYKcTrading.this.finish();
	}

	/**
	 * 处理交易成功
	 */
	private void tradeSuccessProcess() {
		// IC cards must first hand the issuer's reply to the device before signing; magnetic
		// cards, and any other card type, go straight to the signature screen.
		if ("IC_CARD".equals(AppContext.cardType)) {

			new Thread() {

				public void run() {
					try {
						PBOCOnlineData pBOCOnlineData = new PBOCOnlineData();
						pBOCOnlineData.setAuthRespCode(responseCode);
						pBOCOnlineData.setOnlineData(ICSystemRelated);// 交易返回的55域数据
						MeA.i("responseCode:" + responseCode
								+ "ICSystemRelated:" + ICSystemRelated);
						onlineProcessSucc(pBOCOnlineData);
					} catch (Exception e) {
						UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
								getString(R.string.error_call_dev, ":E48")
										+ getString(R.string.error_conform_order));
					}
				};
			}.start();
		} else {
			beginSignProcess();
		}
	}
	
	/**
	 * 处理交易失败，IC卡需将应答码通知设备
	 */
	private void tradeFailedProcess(String errorMsg) {
		// For IC cards the device is told the decline code on a separate thread while the failure
		// screen opens at once; only a device error posts TRADE_AFTER_FAILED.
		if ("IC_CARD".equals(AppContext.cardType)) {

			new Thread() {
				public void run() {

					try {
						PBOCOnlineData pBOCOnlineData = new PBOCOnlineData();
						MeA.e("-=-=-=-=-=-=error:"
								+ responseCode);
						pBOCOnlineData.setAuthRespCode(responseCode);

						AppContext.lfMposApi.TYMposOnlineDataProcess(
								pBOCOnlineData,
								new PBOCOnlineDataProcessListener() {

									@Override
									public void onError(int errCode,
											String errMsg) {
										MeA.i("arg1++++++==" + errMsg);
										UIHelper.sendMsgToHandler(handler,
												TRADE_AFTER_FAILED,
												getString(R.string.error_call_dev,
														":E50#")
														+ errCode
														+ getString(R.string.error_conform_order));
									}

									@Override
									public void onPBOCOnlineDataProcess(
											OnlineDataProcessResult arg0) {

									}
								});
					} catch (Exception e) {
						MeA.e("onlineDataProcess error:", e);
						UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
								getString(R.string.error_call_dev, ":E51")
										+ getString(R.string.error_conform_order));
					}

				};
			}.start();

		}

		// Runs on the main thread for every card type, so the activity finishes without waiting
		// for the device thread.
		sending = false;
		tradeFailedStatus(errorMsg);

		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
	}

	/**
	 * 和卡片进行TLV数据交换
	 */
	private void onlineProcessSucc(PBOCOnlineData onlineData) {
		// Each outcome, whether no IC data, stop success, stop error or a processing error, ends
		// by posting START_SIGN, so the trade always reaches the signature screen.
		AppContext.lfMposApi.TYMposOnlineDataProcess(onlineData,
				new PBOCOnlineDataProcessListener() {

					public void onPBOCOnlineDataProcess(
							OnlineDataProcessResult result) {

						byte[] ICData = result.getICCardData();

						// 没有返回IC卡数据时直接进入签名
						if (ICData == null) {
							UIHelper.sendMsgToHandler(handler, START_SIGN);
						} else {
							// The field is built before the stop call, so it is set by the time
							// START_SIGN is handled.
							TCvalue = ISO8583Utile.bytesToHexString(ICData);
							// 生成签名算法需要的55域数据
							field55ForSign = makeSignIC55();
							AppContext.lfMposApi
									.TYMposPBOCStop(new PBOCStopListener() {
										public void onError(int arg0,
												String arg1) {
											UIHelper.sendMsgToHandler(
													handler, START_SIGN);
										}

										public void onPBOCStopSuccess() {
											UIHelper.sendMsgToHandler(
													handler, START_SIGN);
										}
									});

						}
					}

					public void onError(int arg0, String arg1) {
						UIHelper.sendMsgToHandler(handler, START_SIGN);
					}
				});

	}

	/**
	 * 生成签名算法需要的55域数据
	 */
	private String makeSignIC55() {
		// Emits nine tags in a fixed order as hex TLV; a missing tag is written with length 00 and
		// no value. On any exception the result stays "" rather than partial.
		String field55ForSign = "";
		try {

			StringBuilder sb = new StringBuilder();

			// A TCvalue that cannot be parsed throws here and drops into the catch.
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
				// The value is already hex; the length written counts its bytes.
				String AID = tlv4f.getValue();
				// Example: a 16-character value gives 8 bytes, written as "08", producing "4F08"
				// followed by the value.
				int len = AID.length() / 2;
				String lenStr = ISO8583Utile.StringFillLeftZero(
						Integer.toHexString(len).toUpperCase(), 2);
				sb.append("4F");
				sb.append(lenStr);
				sb.append(AID);
			} else {
				sb.append("4F00");
			}

			// The sequence number is left-padded to 4 characters, e.g. "01" becomes "0001", to
			// match the fixed length 02.
			String panSn = tlvmap.get("5F34") == null ? null : tlvmap.get("5F34").getValue();
			if (panSn != null) {

				sb.append("5F3402");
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

				int len = appName.length();

				// Odd hex lengths round up, e.g. 7 characters give 4 bytes and the length "04".
				if (len % 2 == 0) {
					len = len / 2;
				} else {
					len = len / 2 + 1;
				}
				String lenStr = ISO8583Utile.StringFillLeftZero(
						Integer.toHexString(len).toUpperCase(), 2);
				sb.append("50");// 应用标签
				sb.append(lenStr);
				sb.append(appName);
			} else {
				sb.append("5000");
			}

			field55ForSign = sb.toString();
		} catch (Exception e) {
			MeA.e("TC value error data:" + TCvalue);

		}
		MeA.i("field55 for sign:" + field55ForSign);
		return field55ForSign;
	}

	/**
	 * 定位前判断是否需要上送坐标判断当前时间
	 */
	@SuppressWarnings("unused")
	private boolean needSendBaseStationInfo() {
		// Returns true and records the current time when no time is stored, the stored day is not
		// today, or the last send fell in 06:00–12:00 and it is now past 12:00. It also does so
		// when the last send fell in 12:00–18:00 and it is now past 18:00.
		boolean result = false;

		/*
		 * 获取最近一次发送时间
		 */
		String sendTime = AppContext.getLastLocateTime();

		MeA.i("field63 sendTime:" + sendTime);
		if ("".equals(sendTime)) {
			result = true;
			AppContext.setLastLocateTime(this);
			MeA.i("no send time saved! sending..");
			return true;
		}

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

		String nowDate = sdf.format(new Date());
		// The stored time is split on a space into a date part and a time part compared
		// separately.
		String sendDate = sendTime.split(" ")[0];
		if (!nowDate.equals(sendDate)) {
			AppContext.setLastLocateTime(this);
			result = true;
			MeA.i("no current day! sending..");
		} else {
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

			// Example: last send at 13:00 and now 19:00 falls in the second branch and returns
			// true; now 15:00 returns false.
			if (timeCompare18.compareTo(sendTimed) == -1) {
				result = false;
				MeA.i("send time > 18:00!");
			} else if (timeCompare12.compareTo(sendTimed) == -1) {
				if (timeCompare18.compareTo(nowTimed) == -1) {
					result = true;
					AppContext.setLastLocateTime(this);
					MeA.i("send time 12:00 - 18:00 and now time > 18:00 sending..");
				} else {
					result = false;
					MeA.i("send time 12:00 - 18:00 and now time < 18:00");
				}
			} else if (timeCompare06.compareTo(sendTimed) == -1) {
				if (timeCompare12.compareTo(nowTimed) == -1) {
					result = true;
					AppContext.setLastLocateTime(this);
					MeA.i("send time 06:00 - 12:00 and now time > 12:00  sending..");
				} else {
					result = false;
					MeA.i("send time 06:00 - 12:00 and now time < 12:00");
				}
			} else {
				result = false;
			}

		}
		return result;
	}

	/**
	 * 由设备计算MAC，轮询等待结果
	 */
	@Override
	public String generateMacWithPos(String macXORSource) {
		// All three fields are reset so a result or failure left from an earlier call cannot be
		// taken as this one's.
		macFailed = false;
		oldMac = null;
		mac = null;
		// Eight zero bytes are appended to the source before it is passed to the device.
		AppContext.lfMposApi.TYMposCalculateMac(MeTools
				.hexString2ByteArray(macXORSource + "0000000000000000"),
				new CalcMacListener() {
					public void onError(int arg0, String arg1) {
						macFailed = true;
					}

					@Override
					public void onCalcMacSucc(byte[] mac) {

						try {
							oldMac = new String(mac, "US-ASCII");
						} catch (UnsupportedEncodingException e) {

						}

					}
				});

		// Polls every 200 ms for up to 101 rounds, about 20 s. Both fields are cleared first, so
		// only this call's result is taken. If none arrives in time, null is returned.
		int i = 0;
		while (i <= 100) {
			try {
				Thread.sleep(200);
				// A device error aborts the encoding with an exception instead of waiting out the
				// full poll.
				if (macFailed) {
					throw new IllegalStateException("MAC calculation failed");
				}
				if (oldMac != null) {
					mac = oldMac;
					break;
				}
				i++;
			} catch (InterruptedException e1) {

			}

		}

		return mac;
	}

	/**
	 * 交易失败进入失败状态
	 */
	private void tradeFailedStatus(String reason) {
		// Every failure path funnels here; the countdown is not cancelled here but in onDestroy
		// when the activity finishes.
		AppContext.updateOrders = true;
		sending = false;

		Intent successOrFailIntent = new Intent(
				TYKcTrading.this,
				UIKcSuccessOrFail.class);
		// The result screen reads "state" and "errMsg" to show the failure reason.
		successOrFailIntent.putExtra("state", "fail");
		successOrFailIntent.putExtra("errMsg", reason);
		startActivity(successOrFailIntent);
		TYKcTrading.this.finish();
	}

	/**
	 * 初始化组件
	 */
	private void setupView() {
		second = (TextView) findViewById(R.id.second);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 继续消费
		case R.id.swipe_continue:
			// Vip flags "S" and "Y" both lead to the VIP purchase screen with its content; any
			// other value gives the normal screen.
			if (TextUtils.equals("S", AppContext.getVipFlag())
					||TextUtils.equals("Y", AppContext.getVipFlag())) {
				Intent consumeScreenVipIntent = new Intent(
						TYKcTrading.this, ConsumeScreenVip.class);
				consumeScreenVipIntent.putExtra("content",
						AppContext.getVipContent());
				startActivity(consumeScreenVipIntent);
			} else {
				startActivity(new Intent(TYKcTrading.this,
						ConsumeScreen.class));
			}
			finish();
			break;

		// 联系商户
		case R.id.contact:
			ContactDialog dialog = new ContactDialog(TYKcTrading.this,
					R.style.check_device_dialog);// 一定要指定样式dialog的样式
			dialog.show();
			break;

		default:
			break;
		}
	}

	/**
	 * 按键事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys fall into the empty branch and are consumed because ret stays true.
		boolean ret = true;
		// 禁用音量键
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
				|| (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {

		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			// Back is refused while the trade may still be running; once it ends, it returns to
			// the purchase screen.
			if (sending) {
				MeTools.showToast(this, getString(R.string.trading));
			} else {
				if (TextUtils.equals("S", AppContext.getVipFlag())
						||TextUtils.equals("Y", AppContext.getVipFlag())) {
					Intent consumeScreenVipIntent = new Intent(
							TYKcTrading.this, ConsumeScreenVip.class);
					consumeScreenVipIntent.putExtra("content",
							AppContext.getVipContent());
					startActivity(consumeScreenVipIntent);
				} else {
					startActivity(new Intent(TYKcTrading.this,
							ConsumeScreen.class));
				}
				finish();

			}
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	protected void onDestroy() {
		// Cancelling here stops a finished activity from still running onFinish and launching the
		// failure screen.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		handler = null;
		super.onDestroy();
	}

	/**
	 * Counts 60 seconds down on screen; when it reaches zero the trade is treated as timed out.
	 */
	class MyCountDown extends CountDownTimer {

		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Whole seconds left, rounded down, e.g. 59500 ms shows "59".
			long second = millisUntilFinished / 1000;
			TYKcTrading.this.second.setText("" + second);
		}

		@Override
		public void onFinish() {
			TYKcTrading.this.second.setText("0");
			if (countDownTimer != null) {
				countDownTimer.cancel();
			}
			// Reaching zero shows the same timeout message as a network TimeOutException.
			tradeFailedStatus(getString(R.string.error_operator_timeout,
					getString(R.string.error_net)));
		}
	}

}
