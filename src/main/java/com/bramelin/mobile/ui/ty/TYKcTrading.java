/*
 * Runs one card purchase while a 60-second countdown is on screen. A background thread builds an
 * ISO 8583 purchase message from the card and terminal data held in AppContext, encodes it and
 * sends it. The result comes back to the UI thread as a Message code on the handler. For an IC
 * card, a successful reply is passed back to the card reader before the signature screen opens,
 * and the 55-field for signing is rebuilt from the data the reader returns. A failure opens
 * UIKcSuccessOrFail. The activity also serves as the InteractWithPos callback, so the encoder can
 * ask the reader for a MAC and wait for it.
 */
package com.bramelin.mobile.ui.ty;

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
import com.bramelin.mobile.LefuLogger;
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
 * 刷卡、插卡交易界面
 */
public class TYKcTrading extends Activity implements View.OnClickListener, InteractWithPos {

	/**
	 * Not assigned or read in the code here; the countdown text goes to second.
	 */
	private TextView countDown;
	/**
	 * The timer is created in startBusiness and cancelled on every exit path so that its onFinish
	 * cannot open a second failure screen.
	 */
	private MyCountDown mc;
	private TextView second;

	/**
	 * These are the Message.what codes that the worker threads and the reader callbacks post to
	 * handler; each one picks a branch in handleMessage.
	 */
	private static final int TRADE_SUCCESS = 100; // 交易成功
	private static final int TRADE_FAILED = -100; // 交易失败
	private static final int TRADE_AFTER_FAILED = -101; // TC上送失败
	private static final int TIME_OUT = -200; // 交易超时
	private static final int MAC_ERROR_PHONE = -600; // 客户端mac校验错误
	private static final int MAC_ERROR_MSG8583 = -700; // 交易报文Mac校验错误
	private static final int START_SIGN = 300; // 开始签名

	/**
	 * Keeps "99" until a host reply is decoded, so tradeFailedProcess can still pass an
	 * authorisation code to the reader when the request failed earlier.
	 */
	private String responseCode = "99";

	/**
	 * Hex form of the IC data the reader returns after online processing; makeSignIC55 parses it
	 * as TLV.
	 */
	private String TCvalue;
	/**
	 * Stays null unless the reader returned IC data; beginSignProcess then falls back to
	 * AppContext.field55.
	 */
	private String field55ForSign;
	private String dateSettlement;
	private String retrievalReferenceNumber;

	private String ICSystemRelated;

	/**
	 * True while the request is in flight, and onKeyDown uses it to block the back key; every
	 * handler message and every failure path clears it.
	 */
	private boolean sending = true;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transaction_layout);

		setupView();
		startBusiness();
	}

	/**
	 * Starts the work only when the network is available and the reader link is up; otherwise it
	 * goes straight to the failure screen with the matching message.
	 */
	private void startBusiness() {
		if (Tools.isNetAvail(this)) {
			if (Tools.checkBtLink(DevizeType.TY)) {
				// 打开计时器
				mc = new MyCountDown(60000, 1000);
				// The timer starts before the request thread, so the 60 seconds also cover the MAC
				// wait and the network round trip.
				mc.start();
				sending = true;
				// The network call blocks, so it runs off the UI thread; any exception that
				// escapes sendTradeData becomes a failure with the tag ":E45".
				new Thread(){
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
	 * 发送交易数据
	 */
	private void sendTradeData() {

		// 组8583
		ExtendPayBean extendPayBean = new ExtendPayBean();
		// Each field is taken from AppContext globals that earlier screens filled in, so this
		// method depends on those screens having run first.
		UnionPayBean unionPayBean = new UnionPayBean();
		extendPayBean.setTransType(TransType.PURCHASE);

		// *基本信息
		unionPayBean.setProcessCode("000000");
		unionPayBean.setAmount(AppContext.amount);
		unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) { // 磁条卡
			// An all-F PIN block is treated as no PIN: the message then carries entry mode "022"
			// and no PIN or security control field.
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				unionPayBean.setPosEntryModeCode("022");
			} else {
				unionPayBean.setPosEntryModeCode("021");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
		} else if ("IC_CARD".equals(AppContext.cardType)) { // 插入IC卡
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				unionPayBean.setPosEntryModeCode("052");
			} else {
				unionPayBean.setPosEntryModeCode("051");
				unionPayBean.setPosPinCaptureCode("12");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
			// Only IC cards add the PAN, expiry, card sequence number and the card's 55-field
			// data; a magnetic card relies on the track 2 data set below.
			unionPayBean.setPan(AppContext.debitCardNoField2);
			unionPayBean.setDateExpiration(AppContext.validity);
			unionPayBean.setCardSequenceNumber(AppContext.panSerial);
			unionPayBean.setICSystemRelated(AppContext.field55);
			unionPayBean.setNetMngInfoCode("000");
			unionPayBean.setTerminalAbility("5");
			unionPayBean.setCardConditionCode("0");
		}
		unionPayBean.setPosConditionCode("00"); // 交易状态与条件码
		unionPayBean.setTrack2(AppContext.track2Data); // 二磁道信息
		unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
		unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
		unionPayBean.setCurrencyCode("156");
		unionPayBean.setMsgTypeCode("22");

		unionPayBean.setBatchNo(AppContext.batchNo);

		unionPayBean.setOperator("01 ");
		unionPayBean.setCustomField632(AppContext.getLocateData());

		extendPayBean.setUnionPayBean(unionPayBean);

		// Every outcome, including an exception, ends in exactly one handler message, so the UI
		// always leaves the in-flight state.
		try {
			// *8583编码
			byte data8583[] = PosMessageEncoder.encoding(extendPayBean, this);

			// 组建消息
			RequestTransBean transRequest = new RequestTransBean();
			// The transport envelope carries the device ID, the session keys and the operator
			// code, with the encoded 8583 bytes as its payload.
			transRequest.field5 = AppContext.getDevUniqueID();
			transRequest.loginKey = AppContext.getLoginKey();
			transRequest.macKey = AppContext.getMacKey();
			transRequest.operatorCode = AppContext.getOperatorCode();
			transRequest.setData(data8583);

			BusinessKcAccountImol transImp = new BusinessKcAccountImol();
			// timeTrace first holds the start time and then the elapsed milliseconds of the send.
			AppContext.timeTrace = System.currentTimeMillis();
			ResponseTransBean response = transImp.send(transRequest);
			AppContext.timeTrace = System.currentTimeMillis()
					- AppContext.timeTrace;

			// There are two levels of response code: the outer one from the transport layer and
			// the inner one in the decoded 8583 reply; only an inner "00" counts as success.
			if ("00".equals(response.responseCode)) {
				UnionPayBean unionPayBean1 = PosMessageDecoder.decoding(
						response.msg8583, this);
				// Both values are kept in fields because tradeSuccessProcess and
				// tradeFailedProcess pass them to the reader later on another thread.
				responseCode = unionPayBean1.responseCode;
				ICSystemRelated = unionPayBean1.ICSystemRelated;
				if ("00".equals(responseCode)) {
					dateSettlement = unionPayBean1.getDateSettlement();
					// If the reply has no settlement date or reference number, fixed defaults are
					// used, so beginSignProcess never joins a null into uniqueSrc.
					dateSettlement = dateSettlement == null ? "1111"
							: dateSettlement;
					retrievalReferenceNumber = unionPayBean1.getRetrievalReferenceNumber();
					retrievalReferenceNumber = retrievalReferenceNumber == null ? "203671381757"
							: retrievalReferenceNumber;

					// 当响应码为00时,交易成功
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				} else {
					// A host refusal is turned into readable text through the shared code map
					// before it is shown.
					String msg = AppContext.msgCodeMap.getByCode(responseCode,
							CodeType.TRANS);
					LefuLogger.info("debug-98 errorMsg:" + msg);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, msg);
				}
			} else if ("01".equals(response.responseCode)
					|| "02".equals(response.responseCode)) {
				// Transport codes "01" and "02" are both reported as the phone-side MAC error
				// text.
				LefuLogger.error("Trading-0");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_phone_mac));
			} else {
				LefuLogger.error("Trading-1");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_other_code));
			}

		} catch (TimeOutException e) {
			// The catch order matters: the specific exceptions must come before the general
			// Exception catch, or they would never be reached.
			LefuLogger.error("Trading-2", e);
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
			LefuLogger.error("Trading-3", e);
			// errorType 1 means the client-side MAC check failed; any other value is reported as a
			// MAC error in the 8583 message itself.
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {
			// This includes an IllegalStateException thrown by generateMacWithPos when the reader
			// reports a MAC error.
			LefuLogger.error("Trading-4", e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
					getString(R.string.error_other_code));
		}

	}

	/**
	 * 从线程中抛到Handler中
	 */
	private Handler handler = new Handler() {
		// The Handler is built in a field initializer while the activity is created, so it uses
		// the main looper and each branch can safely start activities.
		public void handleMessage(Message msg) {
			// Any message ends the in-flight state, including START_SIGN, which comes after the
			// reader callbacks.
			sending = false;
			switch (msg.what) {
			case TRADE_SUCCESS: // 交易成功
				tradeSuccessProcess();
				break;

			case TRADE_FAILED: // 交易失败
			{
				// A message sent without obj becomes an empty error text rather than null.
				String error = msg.obj == null ? "" : (String) msg.obj;
				tradeFailedProcess(error);
				break;
			}
			case TRADE_AFTER_FAILED:
			{
				String error = msg.obj == null ? "" : (String) msg.obj;
				tradeFailedStatus(error);
				break;
			}

			case TIME_OUT: // 交易超时
				tradeFailedStatus(getString(R.string.error_operator_timeout,
						getString(R.string.error_net)));
				break;

			case MAC_ERROR_PHONE: // 客户端mac校验错误
				tradeFailedStatus(getString(R.string.error_trade,
						getString(R.string.error_phone_mac)));
				break;

			case MAC_ERROR_MSG8583: // 交易报文Mac校验错误
				tradeFailedStatus(getString(R.string.error_trade,
						getString(R.string.error_msg_8583_mac)));
				break;
			case START_SIGN:
				//开始签名
				beginSignProcess();
				break;
			default:
				break;
			}
		}
	};
    /**
     * These fields connect generateMacWithPos to its reader callback. They are volatile because
     * the callback writes them while the calling thread polls.
     */
    private String mac = null;
    private volatile String oldMac = null;
    private volatile boolean macFailed = false;
	/**
	 * Final step of a successful trade; it closes this screen so the trade cannot be sent again.
	 */
	private void beginSignProcess() {
		AppContext.updateOrders = true;
		Intent intent = new Intent(TYKcTrading.this, TYSign.class);
		/*设置数据，把返回的数据传给签名界面*/
		/*如果是插入IC卡，则传55域*/
		if ("IC_CARD".equals(AppContext.cardType)) {
			// Prefers the 55-field rebuilt from the reader's result, and falls back to the data
			// sent in the request.
			if (TextUtils.isEmpty(field55ForSign))
				intent.putExtra("field55ForSign", AppContext.field55);
			else
				intent.putExtra("field55ForSign", field55ForSign);
		}

		// uniqueSrc joins settlement date and reference number, for example "0315" +
		// "123456789012" gives "0315123456789012".
		String uniqueSrc = dateSettlement + retrievalReferenceNumber;
		intent.putExtra("uniqueSrc", uniqueSrc);
		intent.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);

        // The timer is cancelled before finish() so that it cannot open the failure screen after
        // the signature screen has opened.
        if(mc!=null){
            mc.cancel();
        }

		intent.putExtra("activity_flag", "kc");

		startActivity(intent);
		finish();
	}

	/**
	 * For an IC card, the host reply must go back to the reader before signing. A magnetic card
	 * goes directly to signing.
	 */
	private void tradeSuccessProcess() // 交易成功后的处理
	{
		// The reader call runs on its own thread. If it throws, the result is a failure screen
		// with ":E48" rather than the signature screen.
		if ("IC_CARD".equals(AppContext.cardType)) {
			new Thread() {
				public void run() {
					try {
						PBOCOnlineData onlineData = new PBOCOnlineData();
						onlineData.setAuthRespCode(responseCode);
						onlineData.setOnlineData(ICSystemRelated);
						LefuLogger.info("responseCode:" + responseCode
								+ "ICSystemRelated:" + ICSystemRelated);
						onlineProcessSucc(onlineData);
					} catch (Exception e) {
						UIHelper.sendMsgToHandler(handler,
								TRADE_AFTER_FAILED,
								getString(R.string.error_call_dev, ":E48")
										+ getString(R.string.error_conform_order));
					}
				}
			}.start();
		} else {
			// 处理完成之后开始调到签名界面
			beginSignProcess();
		}
	}

	/**
	 * The failure screen opens at once. For an IC card, the reader is also told the refusal code
	 * on a side thread, and only its errors are reported, as TRADE_AFTER_FAILED.
	 */
	private void tradeFailedProcess(final String err) // 交易失败后的处理
	{
		if ("IC_CARD".equals(AppContext.cardType)) {
			new Thread() {
				public void run() {
					try {
						PBOCOnlineData onlineData = new PBOCOnlineData();
						LefuLogger.error("-=-=-=-=-=-=error:" + responseCode);
						// responseCode may still be the default "99" if no reply was decoded.
						onlineData.setAuthRespCode(responseCode);

						AppContext.lfMposApi
								.TYMposOnlineDataProcess(
										onlineData,
										new PBOCOnlineDataProcessListener() {

											@Override
											public void onError(int errCode,
													String errMsg) {
												LefuLogger.info("arg1++++++=="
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

											@Override
											public void onPBOCOnlineDataProcess(
													OnlineDataProcessResult result) {
											}
										});
					} catch (Exception e) {
						LefuLogger.error("onlineDataProcess error:", e);
						UIHelper.sendMsgToHandler(handler,
								TRADE_AFTER_FAILED,
								getString(R.string.error_call_dev, ":E51")
										+ getString(R.string.error_conform_order));
					}
				}
			}.start();
		}
		// tradeFailedStatus does not wait for the reader thread started above.
		sending = false;
		tradeFailedStatus(err);
        if(mc!=null){
            mc.cancel();
        }
	}

	/**
	 * Every callback path ends in START_SIGN, so signing goes ahead even when the reader reports
	 * an error or returns no data.
	 */
	private void onlineProcessSucc(final PBOCOnlineData respData) {
		AppContext.lfMposApi.TYMposOnlineDataProcess(respData,
				new PBOCOnlineDataProcessListener() {

					@Override
					public void onError(int errCode, String errMsg) {
						// 抛到Handler中进行跳转
						UIHelper.sendMsgToHandler(handler, START_SIGN);
					}

					@Override
					public void onPBOCOnlineDataProcess(
							OnlineDataProcessResult res) {

						// A null result means there is no TC to parse, so signing uses the
						// request's 55-field instead.
						byte[] ICCardData = res.getICCardData();
						if (ICCardData == null) {
							// 抛到Handler中进行跳转
							UIHelper.sendMsgToHandler(handler,
									START_SIGN);
						} else {

							// TCvalue must be set before makeSignIC55, which parses it.
							TCvalue = ISO8583Utile.bytesToHexString(ICCardData);
							field55ForSign = makeSignIC55();

							// The reader's card session is stopped before signing; success and
							// error both lead to the same START_SIGN.
							AppContext.lfMposApi
									.TYMposPBOCStop(new PBOCStopListener() {

										@Override
										public void onError(int errCode,
												String errMsg) {
											// 抛到Handler中进行跳转
											UIHelper.sendMsgToHandler(
													handler,
													START_SIGN);

										}

										@Override
										public void onPBOCStopSuccess() {
											// 抛到Handler中进行跳转
											UIHelper.sendMsgToHandler(
													handler,
													START_SIGN);
										}
									});
						}
					}
				});

	}

	/**
	 * 组建签名需要的55域
	 *
	 * @return
	 */
	private String makeSignIC55() {
		// Stays empty when TLV parsing or any step below throws, so the caller then falls back to
		// AppContext.field55.
		String signIC55Base = "";
		try {
			StringBuilder sb = new StringBuilder();
			// The output is rebuilt in a fixed tag order, not copied from the map. A missing tag
			// is written with length "00", for example "9500".
			Map<String, TlvModel> tlvmap = TlvTools.builderTlvMap(TCvalue);

			// 9F26 ：默认长度
			TlvModel model = tlvmap.get("9F26");
			if (null != model) {
				// Tags with a fixed length write that length as a literal and append the value
				// unchanged, for example "9F26" + "08" + 16 hex digits.
				sb.append("9F26").append("08").append(model.getValue());
			} else {
				sb.append("9F2600");
			}

			// 95 ：默认长度
			model = tlvmap.get("95");
			if (null != model) {
				sb.append("9505").append(model.getValue());
			} else {
				sb.append("9500");
			}

			// 4F ：按AID计算长度
			model = tlvmap.get("4F");
			if (null != model) {
				// The value is already hex; the length written counts its bytes.
				String AID = model.getValue();
				// The length is the number of hex characters divided by two, in two upper-case hex
				// digits: "A0000001" is 4 bytes, so the output is "4F04A0000001".
				int len = AID.length() / 2;
				String lenStr = ISO8583Utile.StringFillLeftZero(
						Integer.toHexString(len).toUpperCase(), 2);
				sb.append("4F").append(lenStr).append(AID);
			} else {
				sb.append("4F00");
			}

			// 5F34
			model = tlvmap.get("5F34");
			String panSn = null == model ? null : model.getValue();
			if (null != panSn) {
				// The sequence number is left-padded to four characters, so "1" becomes
				// "5F34020001".
				sb.append("5F3402").append(
						ISO8583Utile.StringFillLeftZero(panSn, 4));
			} else {
				sb.append("5F3400");
			}

			// 9B ：默认长度
			model = tlvmap.get("9B");
			String tsi = null == model ? null : model.getValue();
			if (null != tsi) {
				sb.append("9B02").append(tsi);
			} else {
				sb.append("9B00");
			}

			// 9F36 ：默认长度
			model = tlvmap.get("9F36");
			if (null != model) {
				sb.append("9F3602").append(model.getValue());
			} else {
				sb.append("9F3600");
			}

			// 82 ：默认长度
			model = tlvmap.get("82");
			if (null != model) {
				sb.append("8202").append(model.getValue());
			} else {
				sb.append("8200");
			}

			// 9F37 ：默认长度
			model = tlvmap.get("9F37");
			if (null != model) {
				sb.append("9F3704").append(model.getValue());
			} else {
				sb.append("9F3700");
			}

			// 50 ：按值计算长度
			model = tlvmap.get("50");
			if (null != model) {
				String value = model.getValue();
				// The length is rounded up to whole bytes: 10 hex characters give 5 ("05"), and 5
				// characters give 3 ("03").
				int len = value.length();
				if (len % (2 * 1) == 0) {
					len = len / (2 * 1);
				} else {
					len = len / (2 * 1) + 1;
				}
				String lenStr = ISO8583Utile.StringFillLeftZero(
						Integer.toHexString(len).toUpperCase(), 2);
				sb.append("50").append(lenStr).append(value);
			} else {
				sb.append("5000");
			}

			signIC55Base = sb.toString();
		} catch (Exception e) {
			LefuLogger.error("TC value error data:" + TCvalue);
		}
		LefuLogger.info("field55 for sign:" + signIC55Base);
		return signIC55Base;
	}

	/**
	 * Decides whether location data is due and records the current time when it returns true. At
	 * most one send falls in each 06:00–12:00, 12:00–18:00 and after-18:00 window of a day.
	 */
	private boolean needSendBaseStationInfo() // 需要发送基站定位信息
	{
		boolean flag = true;
		String sendTime = AppContext.getLastLocateTime();
		LefuLogger.info("field63 sendTime:" + sendTime);
		// If no time is stored, or the stored date is not today, the method always returns true.
		if ("".equals(sendTime)) {
			AppContext.setLastLocateTime(TYKcTrading.this);
			LefuLogger.info("no send time saved! sending..");
		} else {
			// 比较日期
			SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd",
					Locale.US);
			String nowdate = sdfDate.format(new Date());
			// The stored time is expected as "yyyy-MM-dd HH:mm:ss": the part before the space is
			// compared with today, and the part after it is parsed as the time.
			String senddate = sendTime.split(" ")[0];
			if (!nowdate.equals(senddate)) {
				AppContext.setLastLocateTime(TYKcTrading.this);
				LefuLogger.info("no current day! sending..");
			} else {
				// 比较时间段

				SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss",
						Locale.US);
				Date sendtimed = null;
				Date nowtimed = null;
				Date time2 = null;
				Date time3 = null;
				Date time4 = null;
				try {
					sendtimed = df.parse(sendTime.split(" ")[1]);
					nowtimed = df.parse(df.format(new Date()));
					time2 = df.parse("18:00:00");
					time3 = df.parse("12:00:00");
					time4 = df.parse("06:00:00");
				} catch (ParseException e) {
					LefuLogger.error("Trading-6", e);
				}

				// Date.compareTo returns -1 when the boundary is earlier, so this means the last
				// send was after 18:00. A send at exactly 18:00:00 falls into the next branch
				// instead.
				if (time2.compareTo(sendtimed) == -1) {
					flag = false;
					LefuLogger.info("send time > 18:00!");
				} else if (time3.compareTo(sendtimed) == -1) {
					if (time2.compareTo(nowtimed) == -1) {
						AppContext.setLastLocateTime(TYKcTrading.this);
						LefuLogger
								.info("send time 12:00 - 18:00 and now time > 18:00 sending..");
					} else {
						flag = false;
						LefuLogger
								.info("send time 12:00 - 18:00 and now time < 18:00");
					}
				} else if (time4.compareTo(sendtimed) == -1) {
					// Example: sent at 09:30 and it is now 12:05, so the result is true; at 11:59
					// it would be false.
					if (time3.compareTo(nowtimed) == -1) {
						AppContext.setLastLocateTime(TYKcTrading.this);
						LefuLogger
								.info("send time 06:00 - 12:00 and now time > 12:00  sending..");
					} else {
						flag = false;
						LefuLogger
								.info("send time 06:00 - 12:00 and now time < 12:00");
					}
				} else // sendtime <= 06:00
				{
					flag = false;
				}
			}

		}
		return flag;
	}

	/**
	 * Called synchronously, outside the UI thread in the shown flow. It blocks while the reader
	 * computes the MAC and returns it as ASCII text, or null.
	 */
	@Override
	public String generateMacWithPos(String mac1){
		// The listener only sets fields; the loop below turns its asynchronous reply into a return
		// value.
		CalcMacListener calcMacListener=new CalcMacListener() {

            @Override
            public void onError(int errCode, String errMsg) {
                macFailed = true;
            }

            @Override
            public void onCalcMacSucc(byte[] data) {

                try {
                    // The reader's bytes are read as US-ASCII text.
                    oldMac = new String(data, "US-ASCII");
                } catch (UnsupportedEncodingException e) {
                }
            }
        };

		// These resets must come before the reader call, so that a reply can only set them after
		// it.
		macFailed = false;
		oldMac = null;
		mac = null;
		// Eight zero bytes (16 hex zeros) are added to the hex input before it is converted to
		// bytes and sent.
		AppContext.lfMposApi.TYMposCalculateMac(Tools.hexString2ByteArray(mac1+ "0000000000000000"), calcMacListener);

		// 轮询等待设备返回新的MAC
		int times=0;
        // The loop waits at most 101 polls of 200 ms each, about 20 seconds.
        while (true && times<=100){
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                continue;
            }
            if (macFailed) {
                throw new IllegalStateException("MAC calculation failed");
            }
            // Both fields are cleared first, so only this call's reply counts. If nothing arrives,
            // the loop runs out and null is returned.
            if (oldMac != null){
                mac = oldMac;
                break;
            }
            times++;
        }



		return mac;
	}

	/**
	 * This is the common failure exit: it marks orders for refresh, shows the error text and
	 * finishes this screen.
	 */
	private void tradeFailedStatus(String errMsg) // 交易失败跳到UIKcSuccessOrFail界面进行界面处理
	{
		AppContext.updateOrders = true;
		sending = false;
		// 显示交易失败原因
		Intent intent = new Intent(this, UIKcSuccessOrFail.class);
		intent.putExtra("state", "fail");
		intent.putExtra("errMsg", errMsg);
		startActivity(intent);
		finish();
	}

	/**
	 * A 60 000 ms timer that ticks each second. When it runs out, the trade is treated as a
	 * network timeout.
	 */
	class MyCountDown extends CountDownTimer {

		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		public void onFinish() {
			// **交易超时
			second.setText("0");
            if(mc!=null){
                mc.cancel();
            }

			tradeFailedStatus(getString(R.string.error_operator_timeout,
					getString(R.string.error_net)));
		}

		public void onTick(long millisUntilFinished) {
			// The remaining time is shown in whole seconds rounded down, for example 59 999 ms
			// shows as "59".
			long sec = millisUntilFinished / 1000;
			second.setText(sec + "");
		}
	}

	/**
	 * Only the countdown view is bound here.
	 */
	private void setupView() {
		second = (TextView) findViewById(R.id.second);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.swipe_continue:
			// A VIP flag of "S" or "Y" sends the user to the VIP consume screen with the VIP
			// content; any other value goes to the plain consume screen.
			if (TextUtils.equals("S", AppContext.getVipFlag())
					|| TextUtils.equals("Y", AppContext.getVipFlag())) {
				Intent intent = new Intent(this, ConsumeScreenVip.class);
				intent.putExtra("content", AppContext.getVipContent());
				startActivity(intent);
			} else {
				startActivity(new Intent(TYKcTrading.this,
						ConsumeScreen.class));
			}

			finish();
			break;

		case R.id.contact:
			ContactDialog dialog = new ContactDialog(this,
					R.style.check_device_dialog);
			dialog.show();
			break;

		default:
			break;
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The volume keys are swallowed here. Back is blocked with a toast while a trade is in
		// flight.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			// Once the trade has ended, back returns to the same consume screen as the continue
			// button.
			if (sending) {
				Tools.showToast(this, getString(R.string.trading));
			} else {
				if (TextUtils.equals("S", AppContext.getVipFlag())
						|| TextUtils.equals("Y", AppContext.getVipFlag())) {
					Intent intent = new Intent(this, ConsumeScreenVip.class);
					intent.putExtra("content", AppContext.getVipContent());
					startActivity(intent);
				} else {
					startActivity(new Intent(TYKcTrading.this,
							ConsumeScreen.class));
				}
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Cancelling the timer stops onFinish from running on a destroyed activity.
		if (mc != null) {
			mc.cancel();
		}
		// After this, worker threads that are still running post to a null handler.
		handler = null;
		super.onDestroy();
	}
}
