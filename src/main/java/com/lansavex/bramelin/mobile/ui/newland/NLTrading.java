/*
 * Runs a card purchase online. It builds an ISO 8583 purchase request from the card data held in
 * AppContext, sends it on a worker thread, and turns the result into UI state or the next screen.
 * Worker threads and card-reader callbacks report back only by posting message codes to the
 * handler, which stops the 60-second countdown and then chooses signing or one of the failure
 * displays. On approval an IC card first runs second authorization on the reader and gets a
 * signing field 55 built from the returned TC data, while a magnetic card goes straight to
 * signing. The request encoder and response decoder receive this activity as their InteractWithPos
 * callback, and generateMacWithPos gets MACs for them from the reader.
 */
package com.lansavex.bramelin.mobile.ui.newland;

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
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.lansavex.bramelin.mobile.widget.ContactDialog;
import com.newland.controller.Listener.EndPBOCListener;
import com.newland.controller.Listener.GetMACListener;
import com.newland.controller.Listener.SecondPBOCListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * 交易中的进度界面<br>
 * 执行IC卡二次授权<br>
 */
public class NLTrading extends Activity implements View.OnClickListener,
		InteractWithPos {

	/**
	 * Message codes carried in msg.what. TRADE_AFTER_FAILED is -101 and, unlike TRADE_FAILED, only
	 * shows the error without calling tradeFailedProcess again.
	 */
	private static final int TRADE_FAILED = -100;
	private static final int TRADE_AFTER_FAILED = TRADE_FAILED - 1;
	private static final int TRADE_SUCCESS = 100;
	private static final int START_SIGN = 300;
	private static final int MAC_ERROR_PHONE = -600;
	private static final int MAC_ERROR_MSG8583 = -700;
	private static final int TIME_OUT = -200;

	/** 刷卡类型 **/
	private String ICFlag = "";
	/** 响应码 **/
	private String responseCode = "99";
	/** 二次授权用的 IC 数据域 **/
	private String ICSystemRelated;
	/** 交易线程状态 **/
	private boolean sending = true;
	/** populate field55 for sign */
	private String field55ForSign;
	/** the business type of current */
	private int currentBusinessType;
	/** 内容区域容器 */
	private RelativeLayout contentRL;
	/** 交易标题 */
	private TextView tradeTitle;
	/** 交易状态图片 **/
	private ImageView transactionResult;
	/** 联系我们的图标 */
	private ImageView contact;
	/** 倒计时标签 */
	private TextView countDownLabel;
	/** 倒计时**/
	private TextView second;
	/**
	 * Hidden together with second and countDownLabel when a failure is shown.
	 */
	private TextView secondLabel;
	/** 继续刷卡 **/
	private Button swipeContinue;
	/** 错误 **/
	private TextView failLabel;
	/** 错误原因 **/
	private TextView failReason;
	/** 倒计时定时器 **/
	private MyCountDown mc;
	/**
	 * Set only from an approved response. Together with retrievalReferenceNumber it forms the
	 * uniqueSrc extra for the signing screen.
	 */
	private String dateSettlement;
	private String retrievalReferenceNumber;
	/**
	 * Hex form of the IC data returned by second authorization, and the only input to
	 * makeSignIC55.
	 */
	private String TCvalue;

	/**
	 * 处理交易结果和执行下一步逻辑的句柄<br>
	 */
	private Handler handler = new Handler() {
		// Every message first clears sending and cancels the countdown. This lets the back key
		// work again and stops onFinish from showing a second timeout after a result has arrived.
		public void handleMessage(Message msg) {
			sending = false;
			if (mc != null) {
				mc.cancel();
			}
			switch (msg.what) {
			case TRADE_AFTER_FAILED:
				// A null obj is shown as an empty failure reason.
				tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
				break;
			case TRADE_FAILED:
				// 失败后的流程处理
				tradeFailedProcess();
				tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
				break;
			case TRADE_SUCCESS:
				tradeSuccessProcess();
				break;
			case START_SIGN:
				beginSignProcess();
				break;
			// These three cases build their reason from string resources here, because the sender
			// posts only the code.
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
			case TIME_OUT:
				tradeFailedProcess();
				tradeFailedStatus(getString(R.string.error_operator_timeout,
						getString(R.string.error_net)));
				break;
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_transaction_layout);
		// setupView must run before startBusiness, because startBusiness can call
		// tradeFailedStatus right away, and that method uses the views.
		setupView();
		startBusiness();
	}

	private void startBusiness() {
		if (MeTools.isNetAvail(this)) {
			if (MeTools.checkBtLink(MeDevizeType.ME30)) {
				// The timer runs 60000 ms with 1000 ms ticks. If no handler message cancels it
				// first, onFinish shows the timeout.
				mc = new MyCountDown(60000, 1000);
				mc.start();
				// Set before the worker starts, so the back key is blocked for the whole request.
				sending = true;
				new Thread() {
					public void run() {
						try {
							sendTradeData();
						} catch (Exception e) {
							// Only exceptions that escape sendTradeData's own catches reach this
							// point. They end as TRADE_FAILED with a fixed code text.
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
									":D46");
						}
					}
				}.start();
			} else {
				// No timer or thread is started on this path, and sending is cleared so the user
				// can go back at once.
				sending = false;
				tradeFailedStatus(getString(R.string.device_out));
			}
		} else {
			sending = false;
			tradeFailedStatus(getString(R.string.network_not_connected));
		}
	}

	/**
	 * 第一次向服务器发送数据，根据响应码处理后续逻辑
	 */
	private void sendTradeData() {

		ExtendPayBean extendPayBean = new ExtendPayBean();
		UnionPayBean unionPayBean = new UnionPayBean();
		extendPayBean.setTransType(TransType.PURCHASE);
		unionPayBean.setProcessCode("000000");
		unionPayBean.setAmount(AppContext.amount);
		unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
		// The entry mode depends on card type and on whether pinBlock equals the all-F literal:
		// 022 or 021 for magnetic, 052 or 051 for IC. Only the 021 and 051 branches attach the PIN
		// and security control info, and only IC with PIN also sets PIN capture code 12.
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {// 1.刷卡,上送pinBlock
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				unionPayBean.setPosEntryModeCode("022");
			} else {
				unionPayBean.setPosEntryModeCode("021");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
		} else if ("IC_CARD".equals(AppContext.cardType)) {// 2.刷IC，上送pinBlock
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				unionPayBean.setPosEntryModeCode("052");
			} else {
				unionPayBean.setPosEntryModeCode("051");
				unionPayBean.setPosPinCaptureCode("12");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
			// IC-only card data read at card entry. A magnetic card sends only track 2, which is
			// set below for both types.
			unionPayBean.setPan(AppContext.debitCardNoField2);
			unionPayBean.setDateExpiration(AppContext.validity);
			unionPayBean.setCardSequenceNumber(AppContext.panSerial);
			unionPayBean.setICSystemRelated(AppContext.field55);
			unionPayBean.setNetMngInfoCode("000");
			unionPayBean.setTerminalAbility("5");
			unionPayBean.setCardConditionCode("0");
		}
		// Common fields for both card types. If cardType is neither value, no entry mode, PIN or
		// IC fields were set above.
		unionPayBean.setPosConditionCode("00");
		unionPayBean.setTrack2(AppContext.track2Data);
		unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
		unionPayBean.setCardAcceptorId(AppContext.getStoreCode());

		unionPayBean.setCurrencyCode("156");

		MeA.i("VIP标识----" + AppContext.getVipFlag());

		// VIP卡标识以TLV格式(DF42)放入51域
		if (TextUtils.equals("S", AppContext.getVipFlag())) {
			BerTlvObject tlv[] = new BerTlvObject[1];
			tlv[0] = new BerTlvObject("DF42", "S".getBytes());
			BerTlvEncoder encoder = new BerTlvEncoder();
			byte[] field51bs = encoder.encode(tlv);
			// 将二进制数据转换成16进制字符串
			String field51 = ISO8583Utile.bytesToHexString(field51bs);
			unionPayBean.setCardholderIDCheck(field51);
		} else if (TextUtils.equals("Y", AppContext.getVipFlag())) {
			BerTlvObject tlv[] = new BerTlvObject[1];
			tlv[0] = new BerTlvObject("DF42", "Y".getBytes());
			BerTlvEncoder encoder = new BerTlvEncoder();
			byte[] field51bs = encoder.encode(tlv);
			// 将二进制数据转换成16进制字符串
			String field51 = ISO8583Utile.bytesToHexString(field51bs);
			unionPayBean.setCardholderIDCheck(field51);
		}
		unionPayBean.setMsgTypeCode("22");// 请求消息类型
		unionPayBean.setBatchNo(AppContext.batchNo);
		unionPayBean.setOperator("01 ");

		unionPayBean.setCustomField632(AppContext.getLocateData());

		extendPayBean.setUnionPayBean(unionPayBean);

		try {
			// 组包 8583
			byte data[] = PosMessageEncoder.encoding(extendPayBean,
					NLTrading.this);
			// 构造发送信息包
			RequestTransBean reqeustTransBean = new RequestTransBean();
			// The request envelope carries the device id and session keys from AppContext along
			// with the encoded message.
			reqeustTransBean.field5 = AppContext.getDevUniqueID();
			reqeustTransBean.loginKey = AppContext.getLoginKey();
			reqeustTransBean.macKey = AppContext.getMacKey();
			reqeustTransBean.operatorCode = AppContext.getOperatorCode();
			reqeustTransBean.setData(data);

			// 1、发送请求并接收响应报文
			BusinessTransImpl impl = new BusinessTransImpl();
			// 获取响应码
			AppContext.timeTrace = System.currentTimeMillis();
			// Blocks this worker thread. Timeout and MAC failures come out as the exceptions
			// caught below.
			ResponseTransBean resultTransBean = impl.send(reqeustTransBean);
			AppContext.timeTrace = System.currentTimeMillis()
					- AppContext.timeTrace;
			// There are two levels of response code: the transport code in ResponseTransBean and
			// the ISO code in the decoded message. The sale is approved only when both are "00".
			if ("00".equals(resultTransBean.responseCode)) {
				// 2、解析响应报文
				UnionPayBean bean = PosMessageDecoder.decoding(
						resultTransBean.msg8583, NLTrading.this);
				responseCode = bean.responseCode;// 响应码
				// responseCode and ICSystemRelated are kept for startSecondPBOC, which passes them
				// to the reader.
				ICSystemRelated = bean.ICSystemRelated;// 返回返回给POS签名的必要信息

				if ("00".equals(responseCode)) {
					dateSettlement = bean.getDateSettlement();
					// A null is replaced by a fixed literal so the concatenated uniqueSrc never
					// contains the text "null".
					dateSettlement = dateSettlement == null ? "1111"
							: dateSettlement;
					retrievalReferenceNumber = bean
							.getRetrievalReferenceNumber();
					retrievalReferenceNumber = retrievalReferenceNumber == null ? "203671381757"
							: retrievalReferenceNumber;
					// 3、响应码成功
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				} else {
					// 3、响应码失败，提示错误信息
					String errorMsgError = AppContext.mEMsgCodeMap.getByCode(
							responseCode, CodeType.TRANS);

					// The rejection text is looked up in the message code map by the ISO response
					// code, and that text becomes the failure reason.
					MeA.i("debug-98 errorMsg:"
							+ errorMsgError);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
							errorMsgError);
				}
			} else if ("01".equals(resultTransBean.responseCode)
					|| "02".equals(resultTransBean.responseCode)) {
				// Transport codes 01 and 02 are reported with the phone MAC error text. Any other
				// non-00 code gets the generic error text.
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
			// 超时
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
			MeA.e("Trading-3", e);
			// errorType 1 maps to MAC_ERROR_PHONE and any other value to MAC_ERROR_MSG8583. Each
			// handler case formats its own text.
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
	 * 交易成功后的处理
	 */
	private void tradeSuccessProcess() {
		// Reader calls run on a new thread. For magnetic cards, beginSignProcess is also called
		// from this thread.
		new Thread() {
			public void run() {
				try {
					// IC卡先执行二次授权，磁条卡直接进入签名
					if ("IC_CARD".equals(AppContext.cardType)) {
						startSecondPBOC();
					} else {
						beginSignProcess();
					}
				} catch (Exception e) {
					// The server has already approved, so this uses TRADE_AFTER_FAILED, which only
					// shows the device error code text.
					UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
							getString(R.string.error_call_dev, ":D49"));
				}
			}
		}.start();
	}

	/**
	 * 执行二次授权
	 */
	private void startSecondPBOC() {
		// The server's ISO response code and IC data go to the reader, and results come back only
		// as handler messages.
		AppContext.newLandPos.secondPBOC(responseCode, ICSystemRelated,
				new SecondPBOCListener() {

					@Override
					public void result(byte[] ICData, int eventId) {
						// eventId 0 with null data signs at once, skipping endPBOC and leaving
						// field55ForSign empty, so beginSignProcess falls back to
						// AppContext.field55. eventId 0 with data builds field 55, ends PBOC and
						// then signs. 4007 and other codes fail with mapped error text.
						if (eventId == 0) {// 授权成功
							if (ICData == null) {
								UIHelper.sendMsgToHandler(handler, START_SIGN);
							} else {
								TCvalue = ISO8583Utile.bytesToHexString(ICData);
								MeA.i("PBOC二次授权结果："
										+ TCvalue);
								// Built before endPBOC is requested, so field55ForSign is ready
								// before either START_SIGN post.
								field55ForSign = makeSignIC55();
								AppContext.newLandPos
										.endPBOC(new EndPBOCListener() {

											@Override
											public void result(int eventId) {
												if (eventId == 0) {
													MeA.i("emv end..");
													UIHelper.sendMsgToHandler(
															handler, START_SIGN);
												} else {
													// 错误码转行为码
													MeA.i("二次授权结束err："
															+ AppContext.mEMsgCodeMap
																	.getByCode(
																			eventId,
																			CodeType.NL));
													// An end-PBOC error is only logged. Signing
													// continues either way, since the sale was approved
													// online.
													UIHelper.sendMsgToHandler(
															handler, START_SIGN);
												}
											}
										});
							}
						} else if (eventId == 4007) {
							// 强制拔卡
							UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
									getString(R.string.error_forced_out_card));
						} else {
							// 错误码转行为码
							UIHelper.sendMsgToHandler(
									handler,
									TRADE_AFTER_FAILED,
									getString(R.string.error_call_dev, ":D51")
											+ AppContext.mEMsgCodeMap
													.getByCode(eventId,
															CodeType.NL)
											+ getString(R.string.error_conform_order));
						}
					}
				});
	}

	/*
	 * POS计算得到的mac
	 */
	private volatile String mac = null;
	/**
	 * oldMac is written by the getMAC callback. mac is the value generateMacWithPos returns. Both
	 * are volatile, so the polling thread sees the callback's write.
	 */
	private volatile String oldMac = null;

	/**
	 * 处理签名界面
	 */
	private void beginSignProcess() {
		// updateOrders is raised on this success path and also in tradeFailedStatus.
		AppContext.updateOrders = true;
		Intent signIntent = new Intent(NLTrading.this, NLSign.class);
		// Only IC cards carry field55ForSign to the signing screen.
		if ("IC_CARD".equals(AppContext.cardType)) {
			// 若签名用的55域为空，则将读卡时的field55传给NLSign
			if (TextUtils.isEmpty(field55ForSign)) {
				signIntent.putExtra("field55ForSign", AppContext.field55);
			} else {
				signIntent.putExtra("field55ForSign", field55ForSign);
			}
		}
		// uniqueSrc is the settlement date followed by the reference number. For example, "1111"
		// plus a 12-digit number gives a 16-character string.
		signIntent.putExtra("uniqueSrc", dateSettlement
				+ retrievalReferenceNumber);
		signIntent.putExtra("retrievalReferenceNumber",
				retrievalReferenceNumber);
		signIntent.putExtra("ICFlag", ICFlag);
		signIntent.putExtra("currentBusinessType", currentBusinessType);
		// Cancelled here too, because for magnetic cards this method can run directly from the
		// worker thread instead of through the handler.
		if (mc != null) {
			mc.cancel();
		}
		startActivity(signIntent);
		// Finishing means the back key on the signing screen cannot return to this screen.
		finish();
	}

	/**
	 * For IC cards only, the reader is told to end PBOC on a new thread, and its result is
	 * ignored.
	 */
	private void tradeFailedProcess() {
		new Thread() {
			public void run() {
				try {
					if ("IC_CARD".equals(AppContext.cardType)) {
						AppContext.newLandPos.endPBOC(new EndPBOCListener() {

							@Override
							public void result(int eventId) {
								// 交易失败，结束PBOC，不处理结果
							}
						});
					}
				} catch (Exception e) {
					MeA.e("onlineDataProcess error:", e);
					// Reported as TRADE_AFTER_FAILED so the handler does not call
					// tradeFailedProcess again and repeat this same call.
					UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
							getString(R.string.error_call_dev, ":D54")
									+ getString(R.string.error_conform_order));
				}
			}
		}.start();
	}

	/**
	 * 根据二次授权结果TC值组装签名用的55域<br>
	 * 依次为9F26、95、4F、5F34、9B、9F36、82、9F37、50，缺失时长度为00
	 */
	private String makeSignIC55() {
		// Stays "" if TCvalue cannot be parsed. beginSignProcess then sends AppContext.field55
		// instead, because it tests for an empty string.
		String strField55 = "";

		try {
			StringBuilder sb = new StringBuilder();
			Map<String, TlvModel> tlvmap = TlvTools.builderTlvMap(TCvalue);
			// Tags 9F26, 95, 5F34, 9B, 9F36, 82 and 9F37 are written with fixed length bytes (08,
			// 05, 02, 02, 02, 02, 04) followed by the value as parsed. Only 4F and 50 compute
			// their length from the value.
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
				String AID = tlv4f.getValue();
				// The length written is the byte count of the hex value. For example, a
				// 14-character value gives the prefix "4F07".
				int len = AID.length() / 2;
				String lenStr = ISO8583Utile.StringFillLeftZero(
						Integer.toHexString(len).toUpperCase(), 2);
				sb.append("4F");
				sb.append(lenStr);
				sb.append(AID);
			} else {
				sb.append("4F00");
			}
			// An absent 5F34 or 9B is written with length 00, like the other tags.
			String panSn = tlvmap.get("5F34") == null ? null : tlvmap.get("5F34").getValue();
			if (panSn != null) {
				sb.append("5F3402");
				// The value is left-padded to 4 hex characters to match length 02. For example,
				// "1" becomes "5F34020001".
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
				// An odd hex length rounds up: 15 characters give 7 + 1 = 8, written "08", and 16
				// characters also give "08". The hex is upper-cased, so 10 bytes are written "0A".
				int len = appName.length();
				if (len % 2 == 0) {
					len /= 2;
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

			strField55 = sb.toString();
		} catch (Exception e) {
			// On any exception the partly built string is dropped, and "" is returned.
			MeA.e("TC value error data:" + TCvalue);
		}
		MeA.i("field55 for sign:" + strField55);
		return strField55;
	}

	/**
	 * 是否需要发送基站数据<br>
	 * 具体逻辑如下：<br>
	 * 1、判断上次发送基站数据的时间是否为空<br>
	 * 2、为空，发送<br>
	 * 3、不为空<br>
	 * 4、判断是否是当天<br>
	 * 5、不是当天，发送<br>
	 * 6、是当天<br>
	 * 7、上次发送基站数据的时间晚于1800，不发送<br>
	 * 8、上次发送基站数据的时间为1200-1800之间，判断当前时间是否大于1800<br>
	 * 9、大于1800，发送；小于1800，不发送<br>
	 * 10、上次发送基站数据的时间不为1200-1800之间<br>
	 * 11、是否为600-1200之间<br>
	 * 12、是，判断当前时间是否大于1200<br>
	 * 13、大于1200发送小于1200，不发送<br>
	 * 14、不是600-1200之间<br>
	 * 15、不发送基站数据<br>
	 * 
	 * @return
	 *         true,[发送];false,[不发送];
	 */
	private boolean needSendBaseStationInfo() {
		// Starts as true, and only the branches that set it to false suppress sending. Each branch
		// that sends also records the current time through setLastLocateTime.
		boolean needSend = true;
		// 基站数据
		String sendTime = AppContext.getLastLocateTime();
		MeA.i("field63 sendTime:" + sendTime);
		// An empty stored time means nothing has been sent yet.
		if ("".equals(sendTime)) {
			// 没有值，说明第一次发送
			// 保存发送基站的时间
			AppContext.setLastLocateTime(NLTrading.this);
			MeA.i("no send time saved! sending..");
		} else {
			SimpleDateFormat d0 = new SimpleDateFormat("yyyy-MM-dd",
					Locale.US);
			String nowDate = d0.format(new Date());
			// The stored time is split on a space into a date and a time. The yyyy-MM-dd date is
			// compared as text with today's date.
			String sendDate = sendTime.split(" ")[0];
			if (nowDate.equals(sendDate)) {
				// 当前天数
				SimpleDateFormat d1 = new SimpleDateFormat("HH:mm:ss",
						Locale.US);
				Date sendTimed = null;
				Date nowTimed = null;
				Date timeCompare18 = null;
				Date timeCompre12 = null;
				Date timeCompre6 = null;
				try {
					// Both times are parsed with the same HH:mm:ss pattern onto the same base
					// date, so the comparisons use only the time of day.
					sendTimed = d1.parse(sendTime.split(" ")[1]);
					nowTimed = d1.parse(d1.format(new Date()));
					timeCompare18 = d1.parse("18:00:00");
					timeCompre12 = d1.parse("12:00:00");
					timeCompre6 = d1.parse("06:00:00");

				} catch (ParseException e) {
					MeA.e("Trading-6", e);
				}

				// Date.compareTo returns -1 when the receiver is earlier, so this branch means the
				// last send was strictly after 18:00, and exactly 18:00:00 falls to the next
				// branch. Example: a last send at 13:30 and a current time of 19:05 take the
				// second branch and send. A last send at 05:00 reaches the final else and does not
				// send.
				if (timeCompare18.compareTo(sendTimed) == -1) {
					// 上次发送时间大于18:00
					needSend = false;
					MeA.i("last send time > 18:00!, no send!");
				} else if (timeCompre12.compareTo(sendTimed) == -1) {
					// 上次发送时间在12点和18点之间
					if (timeCompare18.compareTo(nowTimed) == -1) {
						// 发送，保存发送时间
						AppContext.setLastLocateTime(NLTrading.this);
						MeA.i("last send time 12:00 - 18:00 and now time > 18:00 sending..");
					} else {
						needSend = false;
						MeA.i("last send time 12:00 - 18:00 and now time < 18:00, no send!");
					}
				} else if (timeCompre6.compareTo(sendTimed) == -1) {
					// 上次发送时间在6点和12点之间
					if (timeCompre12.compareTo(nowTimed) == -1) {
						// 发送，保存发送时间
						AppContext.setLastLocateTime(NLTrading.this);
						MeA.i("last send time 06:00 - 12:00 and now time > 12:00  sending..");
					} else {
						needSend = false;
						MeA.i("last send time 06:00 - 12:00 and now time < 12:00, no send!");
					}
				} else {
					needSend = false;
				}
			} else {
				// A last send on a different day always sends and records the new time.
				AppContext.setLastLocateTime(NLTrading.this);
				MeA.i("no current day! sending..");
			}
		}
		return needSend;
	}

	/**
	 * Blocks whichever thread calls it. The encoder and decoder get this activity from
	 * sendTradeData, so here that is the worker thread, not the UI thread.
	 */
	@Override
	public String generateMacWithPos(String strMacSource) {
		// The device reports the MAC through a callback, so this call blocks its thread and polls
		// instead. The loop runs i from 0 to 100, so up to 101 sleeps of 200 ms, about 20.2 s. Both
		// values are cleared before the request, so any MAC ends the wait. If none arrives in
		// time, null is returned.
		mac = null;
		oldMac = null;
		AppContext.newLandPos.getMAC(strMacSource, new GetMACListener() {

			@Override
			public void result(final String strMac, final int eventId) {
				// A non-zero eventId leaves oldMac null, so the loop below runs to its limit and
				// null is returned.
				if (eventId == 0) {
					oldMac = strMac;
					MeA.i("get mac:" + oldMac);
				} else {
					MeA.i("计算mac失败:"
							+ AppContext.mEMsgCodeMap.getByCode(
									eventId,
									CodeType.NL));
				}
			}
		});
		// 每次休眠200ms，最多等待约20s
		int sleepTime = 100;
		int i = 0;
		while (i <= sleepTime) {
			// An InterruptedException skips i++, so each interrupt lengthens the wait.
			try {
				Thread.sleep(200);
				MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);
				// oldMac is written by the device callback and read here.
				if (oldMac != null) {
					mac = oldMac;
					break;
				}
				i++;
			} catch (InterruptedException e) {
			}
		}
		MeA.i("generate mac: " + mac);
		return mac;
	}

	/**
	 * 交易失败状态
	 * */
	private void tradeFailedStatus(String error_reason) {
		// Called on the main thread from the handler, from onFinish and directly from
		// startBusiness. It swaps the countdown views for the error views.
		AppContext.updateOrders = true;
		sending = false;
		contentRL.setBackgroundResource(R.drawable.check_blank_bg);
		countDownLabel.setVisibility(View.GONE);
		second.setVisibility(View.GONE);
		secondLabel.setVisibility(View.GONE);
		swipeContinue.setVisibility(View.VISIBLE);
		transactionResult.setVisibility(View.VISIBLE);
		tradeTitle.setText(getString(R.string.transaction_error));
		// The retry button leads back to card entry through onClick.
		swipeContinue.setText(R.string.btn_continue_swipe);
		failLabel.setVisibility(View.VISIBLE);
		failReason.setVisibility(View.VISIBLE);
		transactionResult.setImageResource(R.drawable.wrong);
		contact.setVisibility(View.VISIBLE);
		failReason.setText(error_reason);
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

		// Both values are forwarded unchanged to the signing screen. currentBusinessType defaults
		// to 21 when the extra is missing, and 92 picks a different retry screen.
		ICFlag = getIntent().getStringExtra("ICFlag");
		currentBusinessType = getIntent().getIntExtra("currentBusinessType", 21);
	}

	/**
	 * Cancelled in the handler, in beginSignProcess and in onDestroy. onTick and onFinish touch
	 * the activity's views directly.
	 */
	class MyCountDown extends CountDownTimer {

		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			second.setText("0");
			if (mc != null) {
				mc.cancel();
			}
			// Shows the same result as the TIME_OUT handler case, but is called directly. sending
			// is cleared inside tradeFailedStatus.
			tradeFailedProcess();
			tradeFailedStatus(getString(R.string.error_operator_timeout,
					getString(R.string.error_net)));

		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division rounds down, so 45500 ms shows 45.
			long second = millisUntilFinished / 1000;
			NLTrading.this.second.setText("" + second);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.swipe_continue:
			// Business type 92 retries through UIRzSwipCardOne with posType "SMALL". VIP flag "S"
			// or "Y" goes to the VIP screen with the VIP content. Everything else goes to
			// ConsumeScreen, and this screen is finished.
			if (currentBusinessType == 92) {
				Intent rzIntent2 = new Intent(this, UIRzSwipCardOne.class);
				rzIntent2.putExtra("posType", "SMALL");
				startActivity(rzIntent2);
			} else if (TextUtils.equals("S", AppContext.getVipFlag())
					|| TextUtils.equals("Y", AppContext.getVipFlag())) {
				Intent vipIntent = new Intent(this, ConsumeScreenVip.class);
				vipIntent.putExtra("content", AppContext.getVipContent());
				startActivity(vipIntent);
			} else {
				startActivity(new Intent(this, ConsumeScreen.class));
			}
			finish();
			break;
		case R.id.contact:
			ContactDialog contactDialog = new ContactDialog(this,
					R.style.check_device_dialog);
			contactDialog.show();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed so they do nothing on this screen.
		if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode
				|| KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
			return true;
		}
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// While a request is in flight, back only shows a toast. Otherwise it goes to the same
			// screens as retry, but without the posType extra.
			if (sending) {
				MeTools.showToast(this, getString(R.string.trading));
			} else {
				if (currentBusinessType == 92) {
					Intent rzIntent = new Intent(this, UIRzSwipCardOne.class);
					startActivity(rzIntent);
				} else if (TextUtils.equals("S", AppContext.getVipFlag())
						|| TextUtils.equals("Y", AppContext.getVipFlag())) {
					Intent vipIntent = new Intent(this, ConsumeScreenVip.class);
					vipIntent.putExtra("content", AppContext.getVipContent());
					startActivity(vipIntent);
				} else {
					startActivity(new Intent(this, ConsumeScreen.class));
				}
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// The timer is cancelled so onFinish cannot update views after destruction, and then the
		// handler reference is dropped.
		if (mc != null) {
			mc.cancel();
		}
		handler = null;
		super.onDestroy();
	}

}
