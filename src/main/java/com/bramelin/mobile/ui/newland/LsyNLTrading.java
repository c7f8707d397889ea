/*
 * Runs one purchase: onCreate starts a 60 s countdown and, on a worker thread, builds a purchase
 * message from values held in AppContext, encodes it, sends it and decodes the ISO 8583 reply.
 * Each outcome is posted as a message code to handler, which stops the countdown, clears the
 * sending flag and then either continues or shows the failure layout. For IC cards a success first
 * runs the terminal's second authorization and ends the EMV flow, then opens LsyNLSign with a
 * rebuilt field 55. Failures also end the EMV flow. generateMacWithPos is the InteractWithPos
 * method; it blocks its caller while the terminal computes a MAC.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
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
import com.newland.controller.Listener.EndPBOCListener;
import com.newland.controller.Listener.GetMACListener;
import com.newland.controller.Listener.SecondPBOCListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * 消费交易页面：上送交易数据，成功后(IC卡先做二次授权)进入签购页面，失败时显示失败原因。
 */
public class LsyNLTrading extends Activity implements View.OnClickListener,
		InteractWithPos {

    /**
     * Bound once in setupView. They start in the in-progress layout, and tradeFailedStatus
     * switches them to the failure layout.
     */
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

	// 操作员超时
	private final static int TIME_OUT = -200;
	/**
	 * Message codes posted to handler. TRADE_AFTER_FAILED is used after the online step, so its
	 * handler case shows the failure without ending the EMV flow again.
	 */
	private final static int TRADE_SUCCESS = 100;
	private final static int TRADE_FAILED = -100;
	private final static int START_SIGN = 300;
	private final static int TRADE_AFTER_FAILED = -101;
	private final static int MAC_ERROR_PHONE = -600;
	private final static int MAC_ERROR_MSG8583 = -700;

	/**
	 * Starts as "99" and is overwritten only when a reply is decoded. startSecondPBOC passes it to
	 * the terminal together with ICSystemRelated.
	 */
	private String responseCode = "99";
	private String ICSystemRelated;

	private MyCountDown mc;
	/**
	 * True while a request is in flight. onKeyDown reads it to block the back key. It is set false
	 * by every handler message and on each early failure in startBusiness.
	 */
	private boolean sending = true;

	private String retrievalReferenceNumber;
	// 清算日期
	private String dateSettlement;
	// TC 值
	private String TCvalue;
	// 用于签名的field55
	private String field55ForSign;

    /** 操作mac初值 */
    private String mac = null;
    /**
     * POS计算返回的mac值，每次请求前清空，非空即已拿到新的mac
     */
    private volatile String oldMac = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transaction_layout);
		setupView();
		startBusiness();
	}

	/**
	 * 开始交易业务
	 */
	private void startBusiness() {
		// The network and the Bluetooth link to the ME30 reader are checked before anything is
		// sent. If either check fails, the failure layout is shown at once on the main thread and
		// no countdown runs.
		if (Tools.isNetAvail(this)) {
			if (Tools.checkBtLink(DevizeType.ME30)) {
				// 60 000 ms counted in 1 000 ms ticks. If no handler message cancels it first,
				// onFinish treats the trade as an operator timeout.
				mc = new MyCountDown(60000, 1000);
				mc.start();
				sending = true;
				// sendTradeData blocks on the network and, through MAC generation, on the
				// terminal, so it runs off the main thread. Anything it throws becomes a
				// TRADE_FAILED message carrying ":D46".
				new Thread() {
					public void run() {
						try {
							sendTradeData();
						} catch (Exception e) {
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
									":D46");
						}
					}
				}.start();
			} else {
				sending = false;
				tradeFailedStatus(getString(R.string.device_out));
			}
		} else {
			sending = false;
			tradeFailedStatus(getString(R.string.network_not_connected));
		}
	}

	/**
	 * 发送交易数据
	 */
	private void sendTradeData() {
		ExtendPayBean extendPayBean = new ExtendPayBean();
		UnionPayBean unionPayBean = new UnionPayBean();

		// 消费
		extendPayBean.setTransType(TransType.PURCHASE);

		// Fields shared by both card types are set after the card-type branch. IC cards also get
		// PAN, expiry, sequence number and field 55 from AppContext. Magnetic cards get only the
		// entry mode and PIN data here.
		unionPayBean.setProcessCode("000000");
		unionPayBean.setAmount(AppContext.amount);
		// 系统跟踪号 field 11
		unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);

		// 刷卡
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
			// When pinBlock equals the all-F value, no PIN or security control info is set and
			// only the entry mode code changes. Any other value is sent as the PIN.
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				unionPayBean.setPosEntryModeCode("022");
			} else {
				unionPayBean.setPosEntryModeCode("021");
				unionPayBean.setPin(AppContext.pinBlock);
				// pin 安全控制信息
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
		} else if ("IC_CARD".equals(AppContext.cardType)) {
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				unionPayBean.setPosEntryModeCode("052");
			} else {
				unionPayBean.setPosEntryModeCode("051");
				unionPayBean.setPosPinCaptureCode("12");
				unionPayBean.setPin(AppContext.pinBlock);
				// pin 安全控制信息
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
			// 银行卡号
			unionPayBean.setPan(AppContext.debitCardNoField2);
			// 卡片有效期
			unionPayBean.setDateExpiration(AppContext.validity);
			// 卡片序列号
			unionPayBean.setCardSequenceNumber(AppContext.panSerial);
			// IC相关域
			unionPayBean.setICSystemRelated(AppContext.field55);
			// 网络管理信息码
			unionPayBean.setNetMngInfoCode("000");
			// 终端读取能力
			unionPayBean.setTerminalAbility("5");
			// 卡状况
			unionPayBean.setCardConditionCode("0");
		}
		// 服务点条件码
		unionPayBean.setPosConditionCode("00");
		// 磁道2信息
		unionPayBean.setTrack2(AppContext.track2Data);
		// 终端号
		unionPayBean.setCardAcceptorTerminalId(AppContext
				.getLsyTerminalCode());
		// 商户号
		unionPayBean.setCardAcceptorId(AppContext.getLsyStoreCode());
		// 国内-人民币
		unionPayBean.setCurrencyCode("156");
		// 消息类型
		unionPayBean.setMsgTypeCode("22");
		// 批次号
		unionPayBean.setBatchNo(AppContext.batchNo);
		// 操作员号
		unionPayBean.setOperator("01 ");
		extendPayBean.setUnionPayBean(unionPayBean);
		try {
			// This activity is passed to the encoder and the decoder as the InteractWithPos
			// implementation.
			byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);

			RequestTransBean requestTransBean = new RequestTransBean();
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			BusinessInterface<ResponseTransBean, RequestTransBean> ishuaBiz = new LsyBusinessIshuaAPITransImpl();
			requestTransBean.setData(sendData, AppContext.extOrderNo,
					"B02|LSY");
			// timeTrace first holds the start time and, after send returns, the elapsed
			// milliseconds. For example, 1 000 and then 3 500 leave 2 500.
			AppContext.timeTrace = System.currentTimeMillis();
			ResponseTransBean responseTransBean = ishuaBiz
					.send(requestTransBean);
			AppContext.timeTrace = System.currentTimeMillis()
					- AppContext.timeTrace;
			// Two response codes are checked. The transport response code must be "00" before
			// msg8583 is decoded. Then the ISO reply code must also be "00" for success, and any
			// other value is turned into text through msgCodeMap.
			if ("00".equals(responseTransBean.responseCode)) {
				UnionPayBean resBean = PosMessageDecoder.decoding(
						responseTransBean.msg8583, this);
				responseCode = resBean.responseCode;
				// IC卡二次授权需要用到的域
				ICSystemRelated = resBean.ICSystemRelated;
				if ("00".equals(responseCode)) {
					// After an approved reply the amount fields are cleared before the success
					// message is posted.
					AppContext.amount = "";
					AppContext.amountForShow = "";
					// 清算日期
					dateSettlement = resBean.getDateSettlement();
					// A null settlement date or reference number is replaced with a fixed default,
					// so the uniqueSrc extra built in beginSignProcess never contains "null".
					dateSettlement = dateSettlement == null ? "1111"
							: dateSettlement;
					AppContext.externalId = resBean.getRetrievalReferenceNumber();
					AppContext.externalId = AppContext.externalId == null ? "203671381757"
							: AppContext.externalId;
					retrievalReferenceNumber = AppContext.externalId;
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				} else {
					String errorMsg = AppContext.msgCodeMap.getByCode(
							responseCode, CodeType.TRANS);
					A.i("debug-98 errorMsg:" + errorMsg);// 转换为错误码返回
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
				}
			} else if ("01".equals(responseTransBean.responseCode)
					|| "02".equals(responseTransBean.responseCode)) {
				// Transport codes "01" and "02" are reported with the phone MAC error text. Any
				// other non-"00" transport code gets the generic error text.
				A.e("Trading-0");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_phone_mac));
			} else {
				A.e("Trading-1");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_other_code));
			}
		} catch (TimeOutException e) {
			A.e("Trading-2", e);
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
			A.e("Trading-3", e);
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {
			A.e("Trading-4", e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
					getString(R.string.error_other_code));
		}
	}

	/**
	 * 交易成功后处理：IC卡先做二次授权，否则直接进入签购
	 */
	private void tradeSuccessProcess() {
		// Runs on a worker thread because the terminal calls go over the device link. Magnetic
		// cards skip the second authorization and go straight to beginSignProcess on this thread.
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
	 * IC卡，启动二次授权
	 */
	private void startSecondPBOC() {
		// The terminal answers through the listener. Success always ends in a START_SIGN message,
		// so beginSignProcess then runs on the main thread.
		AppContext.newLandPos.secondPBOC(responseCode, ICSystemRelated,
				new SecondPBOCListener() {

					@Override
					public void result(byte[] ICData, final int eventId) {
						if (eventId == 0) {
							// eventId 0 with no IC data skips building field55ForSign and ending
							// the EMV flow. beginSignProcess then falls back to
							// AppContext.field55.
							if (ICData == null) {
								UIHelper.sendMsgToHandler(handler, START_SIGN);
							} else {
								TCvalue = ISO8583Utile.bytesToHexString(ICData);
								A.i("PBOC二次授权结果：" + TCvalue);
								// Must run before endPBOC is called, so that field55ForSign is
								// already set when START_SIGN arrives.
								field55ForSign = makeSignIC55();
								// 结束emv流程
								AppContext.newLandPos
										.endPBOC(new EndPBOCListener() {
											@Override
											public void result(int eventId) {
												// Both branches post START_SIGN, so a failed EMV end
												// never stops the signing step.
												if (eventId == 0) {// emv结束成功，进入签购界面
													A.i("emv end..");
													UIHelper.sendMsgToHandler(
															handler, START_SIGN);
												} else {
													// emv结束失败，同样进入签购界面
													UIHelper.sendMsgToHandler(
															handler, START_SIGN);
												}

											}
										});
							}
						} else if (eventId == 4007) {
							// 强制取卡
							UIHelper.sendMsgToHandler(handler,
									TRADE_AFTER_FAILED,
									getString(R.string.error_forced_out_card));
						} else {
							// Builds the message from three parts: the device-call error with
							// ":D51", the terminal error text looked up by eventId, and a prompt
							// to check the order.
							UIHelper.sendMsgToHandler(handler,
									TRADE_AFTER_FAILED, getString(
											R.string.error_call_dev, ":D51")
											+ AppContext.msgCodeMap
													.getByCode(eventId,
															CodeType.NL)
											+ getString(R.string.error_conform_order));
						}
					}

				});
	}

	/**
	 * 进入签购页面
	 */
	private void beginSignProcess() {
		// 更新最新的订单状态 关闭之后马上进行订单状态的更新
		AppContext.updateOrders = true;
		// Called from the handler on the main thread. It can also be called on the worker thread
		// in tradeSuccessProcess for non-IC cards.
		Intent i = new Intent(this, LsyNLSign.class);
		if ("IC_CARD".equals(AppContext.cardType)) {
			// 没做二次授权的pos上送boc返回的55,做过二次授权上送产生的
			if (TextUtils.isEmpty(field55ForSign)) {
				i.putExtra("field55ForSign", AppContext.field55);
			} else {
				i.putExtra("field55ForSign", field55ForSign);
			}
		}
		// 清算日期和检索参考号拼接，做唯一id
		i.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
		i.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
		// The countdown is cancelled before leaving, so its onFinish cannot show a timeout on this
		// finishing activity.
		if (mc != null) {
			mc.cancel();
		}
		startActivity(i);
		finish();
	}

	/**
	 * 交易失败处理，IC卡时结束EMV流程
	 */
	private void tradeFailedProcess() {
		new Thread() {
			@Override
			public void run() {
				try {
					// 结束EMV流程
					if ("IC_CARD".equals(AppContext.cardType)) {
						// The listener ignores the result. Only an exception thrown by the call
						// itself is reported, as TRADE_AFTER_FAILED with ":D54".
						AppContext.newLandPos
								.endPBOC(new EndPBOCListener() {
									@Override
									public void result(int eventId) {

									}
								});
					}
				} catch (Exception e) {
					A.e("onlineDataProcess error:", e);
					UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
							getString(R.string.error_call_dev, ":D54")
									+ getString(R.string.error_conform_order));
				}
			}
		}.start();
	}

	/**
	 * 产生用于签名的55域IC数据
	 * 
	 * @return
	 */
	private String makeSignIC55() {
		// Rebuilds field 55 as a hex TLV string from the tags returned by the second
		// authorization. Each tag is written with a fixed length byte, or with length 00 and no
		// value when the tag is missing. Only 4F and 50 get their length from the value.
		String result;
		try {
			StringBuilder sb = new StringBuilder();
			// TCvalue is the hex string made from the second-authorization IC data. A parse error
			// falls through to the catch block, which returns "".
			Map<String, TlvModel> tlvmap = TlvTools.builderTlvMap(TCvalue);
			// 9F26
			TlvModel tlv9F26 = tlvmap.get("9F26");
			if (tlv9F26 != null) {
				sb.append("9F2608");
				sb.append(tlv9F26.getValue());
			} else {
				sb.append("9F2600");
			}
			// 95
			TlvModel tlv95 = tlvmap.get("95");
			if (tlv95 != null) {
				sb.append("9505");
				sb.append(tlv95.getValue());
			} else {
				sb.append("9500");
			}
			// 4F
			TlvModel tlv4f = tlvmap.get("4F");
			if (tlv4f != null) {
				String AID = tlv4f.getValue();
				// The length written is the byte count of the hex value, padded to two hex
				// digits. For example, 14 value characters give the length "07".
				int len = AID.length() / 2;
				String lenStr = ISO8583Utile.StringFillLeftZero(Integer
						.toHexString(len).toUpperCase(), 2);
				sb.append("4F");
				sb.append(lenStr);
				sb.append(AID);
			} else {
				sb.append("4F00");
			}
			// 5F34
			String panSn = tlvmap.get("5F34") == null ? null : tlvmap.get("5F34").getValue();
			if (panSn != null) {
				sb.append("5F3402");
				// The card sequence number is left-padded to four hex digits, so "01" becomes
				// "0001" to match the length 02.
				sb.append(ISO8583Utile.StringFillLeftZero(panSn, 4));
			} else {
				sb.append("5F3400");
			}
			// 9B
			String tsi = tlvmap.get("9B") == null ? null : tlvmap.get("9B").getValue();
			if (tsi != null) {
				sb.append("9B02");
				sb.append(tsi);
			} else {
				sb.append("9B00");
			}
			// 9F36
			TlvModel tlv9F36 = tlvmap.get("9F36");
			if (tlv9F36 != null) {
				sb.append("9F3602");
				sb.append(tlv9F36.getValue());
			} else {
				sb.append("9F3600");
			}
			// 82
			TlvModel tlv82 = tlvmap.get("82");
			if (tlv82 != null) {
				sb.append("8202");
				sb.append(tlv82.getValue());
			} else {
				sb.append("8200");
			}
			// 9F37
			TlvModel tlv9F37 = tlvmap.get("9F37");
			if (tlv9F37 != null) {
				sb.append("9F3704");
				sb.append(tlv9F37.getValue());
			} else {
				sb.append("9F3700");
			}
			// application label,application name
			TlvModel tlvAppName = tlvmap.get("50");
			if (tlvAppName != null) {
				String appName = tlvAppName.getValue();
				// The length is rounded up to whole bytes. For example, 15 hex characters give 8,
				// written as "08".
				int len = appName.length();
				if (len % 2 == 0) {
					len = len / 2;
				} else {
					len = len / 2 + 1;
				}
				String len2Str = ISO8583Utile.StringFillLeftZero(Integer
						.toHexString(len).toUpperCase(), 2);
				sb.append("50");
				sb.append(len2Str);
				sb.append(appName);
			} else {
				sb.append("5000");
			}
			result = sb.toString();
		} catch (Exception e) {
			result = "";
			A.e("TC value error data:" + TCvalue);
		}
		A.i("field55 for sign:" + result);
		return result;
	}

	/**
	 * 上送基站数据判断. return true 允许上送 false 不允许上送
	 */
	private boolean needSendBaseStationInfo() {
		// Allows at most one upload in each of three windows per day: before 12:00, 12:00 to
		// 18:00, and after 18:00. Every time it returns true, it first stores the current time as
		// the last upload time.
		boolean needSend = false;
		String sendTime = AppContext.getLastLocateTime();
		A.i("field63 sendTime:" + sendTime);
		if ("".equals(sendTime)) {// 没有拿到最后的发送时间,记录此次发送时间.可以上送
			AppContext.setLastLocateTime(this);
			needSend = true;
			A.i("no send time saved! sending..");
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
					Locale.US);
			String nowDate = sdf.format(new Date());
			// The stored time is expected as a date and a time separated by one space. The date
			// part is compared as text with today in yyyy-MM-dd.
			String sendDate = sendTime.split(" ")[0];
			if (!nowDate.equals(sendDate)) {// 发送的日期非当天,不继续其它判断
				AppContext.setLastLocateTime(this);
				needSend = true;
				A.i("no current day! sending..");
			} else {// same day
				// Only the time of day is parsed, so all the Date values fall on the same base day
				// and compare by clock time alone.
				SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss",
						Locale.US);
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
					A.e("Trading-6", e);
				}
				// Date.compareTo returns -1 when the receiver is earlier. So this test means the
				// last upload was after 18:00.
				if (timeCompare18.compareTo(sendTimed) == -1) {// last send time > 18:00, no send
					needSend = false;
					A.i("last send time > 18:00!, no send!");
				} else if (timeCompare12.compareTo(sendTimed) == -1) {// last send time > 12:00
					// For example, a last upload at 13:05 and a current time of 19:10 allow an
					// upload. At 17:40 the upload is refused.
					if (timeCompare18.compareTo(nowTimed) == -1) {// now > 18:00, send
						AppContext.setLastLocateTime(this);
						needSend = true;
						A.i("last send time 12:00 - 18:00 and now time > 18:00 sending..");
					} else {
						needSend = false;
						A.i("last send time 12:00 - 18:00 and now time < 18:00, no send!");
					}
				} else if (timeCompare06.compareTo(sendTimed) == -1) {// last send time > 6:00
					if (timeCompare12.compareTo(nowTimed) == -1) {// now > 12:00, send
						AppContext.setLastLocateTime(this);
						needSend = true;
						A.i("last send time 06:00 - 12:00 and now time > 12:00  sending..");
					} else {
						needSend = false;
						A.i("last send time 06:00 - 12:00 and now time < 12:00, no send!");
					}
				} else {// last send time < 6:00, no send!
					needSend = false;
				}
			}
		}
		return needSend;
	}

    @Override
    public String generateMacWithPos(String macXORSource) {

        // Both values are reset before the request. A non-null oldMac then means that this request
        // has answered.
        mac = null;
        oldMac = null;
        AppContext.newLandPos.getMAC(macXORSource, new GetMACListener() {

            @Override
            public void result(String mac, int eventId) {
                // The listener's mac parameter hides the field. Only oldMac is written here, and
                // it is declared volatile because it is read by the polling loop.
                if (eventId == 0) {
                    oldMac = mac;
                    A.i("get mac:" + oldMac);
                } else {
                    A.i("计算mac失败:" + AppContext.msgCodeMap.getByCode(eventId, CodeType.NL));
                }
            }
        });

        // 轮询等待POS返回新的mac
        int i = 0;
        // Polls up to 101 times at 200 ms, about 20.2 s in all, until the listener stores a value
        // in oldMac. Both are cleared before the request; if none arrives in time, null is
        // returned.
        while (i <= 100) {
            try {
                Thread.sleep(200);
                A.i("sleep oldMac" + oldMac + ",mac:" + mac);
                if (oldMac != null) {
                    mac = oldMac;
                    break;
                }
                i++;
            } catch (InterruptedException e) {
                // An interrupted sleep retries without increasing the count.
                continue;
            }
        }

        A.i("generate mac: " + mac);
        return mac;
    }

	/**
	 * 交易失败状态
	 * 
	 * @param reason
	 */
	private void tradeFailedStatus(String reason) {
		// 更新最新的订单状态 关闭之后马上进行订单状态的更新
		AppContext.updateOrders = true;
		// Must run on the main thread because it changes views. It is called from the handler,
		// from startBusiness during onCreate, and from the countdown's onFinish.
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
	}

	/**
	 * Shows the seconds left in the label. For example, 59 500 ms left shows "59".
	 */
	class MyCountDown extends CountDownTimer {

		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			long left = millisUntilFinished / 1000;
			second.setText("" + left);
		}

		@Override
		public void onFinish() {
			// When time runs out, the EMV flow is ended and the timeout text is shown. sending is
			// set false inside tradeFailedStatus, which lets the back key leave.
			second.setText("0");
			if (mc != null) {
				mc.cancel();
			}

			tradeFailedProcess();
			tradeFailedStatus(getString(R.string.error_operator_timeout,
					getString(R.string.error_net)));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.swipe_continue:
			// Both the continue button and the back key, once sending is false, reopen UILeShouYin
			// and close this screen.
			startActivity(new Intent(this, UILeShouYin.class));
			finish();
			break;
		case R.id.contact: {
			ContactDialog contactDialog = new ContactDialog(this,
					R.style.check_device_dialog);
			contactDialog.show();
		}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Volume keys are consumed by returning true, so they do nothing on this screen.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return result;
		}
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// While a request is in flight, the back key only shows a toast. It cannot leave until
			// a handler message or a failure clears sending.
			if (sending) {
				Tools.showToast(LsyNLTrading.this, getString(R.string.trading));
			} else {
				startActivity(new Intent(this, UILeShouYin.class));
				finish();
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		// The countdown is cancelled so its onFinish cannot run after the activity is destroyed.
		if (mc != null) {
			mc.cancel();
		}
		handler = null;
		super.onDestroy();
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Every message ends the in-flight state and stops the countdown. So the first result,
			// success or failure, also prevents a later timeout.
			sending = false;
			if (mc != null) {
				mc.cancel();
			}
			switch (msg.what) {
			case TRADE_SUCCESS:
				tradeSuccessProcess();
				break;
			case START_SIGN:
				beginSignProcess();
				break;
			case TIME_OUT:
				tradeFailedProcess();
				tradeFailedStatus(getString(R.string.error_operator_timeout,
						getString(R.string.error_net)));
				break;
			case TRADE_FAILED:
				tradeFailedProcess();
				// TRADE_FAILED may carry a null obj. The failure layout then shows an empty
				// reason.
				tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
				break;
			case MAC_ERROR_PHONE:
				tradeFailedProcess();
				tradeFailedStatus(getString(R.string.error_trade,
						getString(R.string.error_phone_mac)));
				break;
			case MAC_ERROR_MSG8583:
				tradeFailedProcess();
				tradeFailedStatus(getString(R.string.error_trade,
						getString(R.string.error_msg_8583_mac)));
				break;
			case TRADE_AFTER_FAILED:
				// Unlike the other failure cases, this one does not call tradeFailedProcess. The
				// EMV end is either already attempted or was the call that failed.
				tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
				break;
			default:
				break;
			}
		}
	};
}
