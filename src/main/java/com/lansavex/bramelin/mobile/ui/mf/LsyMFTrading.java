/*
 * Runs one card purchase against a card reader and a payment server, then hands off to signing or
 * shows why it failed. On create it checks network and reader link, starts a 60-second countdown
 * and, on a worker thread, builds an ISO 8583 purchase request from shared AppContext values,
 * sends it and decodes the reply. Worker threads never touch views; they post result codes to the
 * handler, whose cases finish IC cards on the reader, open signing, show a failure, or pause for
 * extra cardholder data. A pause starts this activity class again for result 144, and its answer
 * drives a follow-up request through sendVerifyData. The class also supplies MACs to the encoder
 * by asking the reader and polling for its callback.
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
import com.lansavex.bramelin.mobile.client.business.LsyBusinessIshuaAPITransImpl;
import com.lansavex.bramelin.mobile.client.core.TimeOutException;
import com.lansavex.bramelin.mobile.client.frame.BusinessInterface;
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
import com.lansavex.bramelin.mobile.ui.UILeShouYin;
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
 * The Class LsyMFTrading.
 */
public class LsyMFTrading extends Activity implements View.OnClickListener, InteractWithPos {

	/**
	 * Shown only on failure, with the wrong-mark image set by tradeFailedStatus.
	 */
	private ImageView transactionResult;

	/**
	 * Root layout whose background tradeFailedStatus switches to the blank failure background.
	 */
	private RelativeLayout contentRL;

	/** The count down label. */
	private TextView countDownLabel;

	/** The second. */
	private TextView second;

	/**
	 * Hidden together with the countdown label and seconds once a failure is shown.
	 */
	private TextView secondLabel;

	/**
	 * Hidden until a failure is shown; clicking it returns to UILeShouYin.
	 */
	private Button swipeContinue;

	private TextView failLabel;

	private TextView failReason;

	private TextView tradeTitle;

	/** The Constant TRADE_SUCCESS. */
	private static final int TRADE_SUCCESS = 0x00000064; // 100

	/** The Constant TRADE_CONTINUE. */
	private static final int TRADE_CONTINUE = 0x0000003C; // 60

	/** The Constant TRADE_PAUSE. */
	private static final int TRADE_PAUSE = 0x00000032; // 50

	/** The Constant TIME_OUT. */
	private static final int TIME_OUT = 0xFFFFFF38; // -200

	/** The Constant START_SIGN. */
	private static final int START_SIGN = 0x0000012C; // 300

	/** mac validate error for phone mac */
	private static final int MAC_ERROR_PHONE = 0xFFFFFDA8; // -600

	/** mac validate error for 8583 mac and key */
	private static final int MAC_ERROR_MSG8583 = 0xFFFFFD44; // -700

	/** The Constant TRADE_FAILED. */
	private static final int TRADE_FAILED = 0xFFFFFF9C; // -100

	/** The Constant TRADE_AFTER_FAILED. */
	private static final int TRADE_AFTER_FAILED = 0xFFFFFF9B; // -101

	/** The retrevleRefenNo. */
	private String retrievalReferenceNumber;

	/** filed for sign. */
	private String field55ForSign;

	/**
	 * Code shown when a failure arrives with no text; set from the ISO response code or from the
	 * decoded errMsg of the reply.
	 */
	private String transErrCode;

	/** The dateSettlement. */
	private String dateSettlement;

	/** The responseCode. */
	private String responseCode = "99";

	/** The sending. */
	private boolean sending = true;

	/** The IC system related data. */
	private String ICSystemRelated;

	/** The mc. */
	private MyCountDown mc;

	/**
	 * Hex form of the IC card data returned by the reader after online processing; makeSignIC55
	 * parses it as TLV.
	 */
	private String TCvalue;
	
	/**
	 * Result of the latest generateMacWithPos call, cleared at the start of each call.
	 */
	private String mac = null;

	/**
	 * Written by reader callbacks on another thread and polled by generateMacWithPos; volatile so
	 * the polling thread sees the writes.
	 */
	private volatile String oldMac = null;
	private volatile boolean macFailed = false;
	
	/**
	 * Holds the paused transaction's amount, batch, reference and trace numbers plus the extra
	 * cardholder data gathered across C1, C2 and C3 rounds, and is put into the intent for the
	 * input activity.
	 */
	private DataContainer dataContainer = new DataContainer();

	/**
	 * Built in a field initializer, so it is bound to the main thread's looper; every view change
	 * triggered by a worker thread goes through here.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			// Cleared before any case runs, so after any result the back key leaves the screen
			// instead of showing the trading toast.
			sending = false;
			switch (msg.what) {
			case TRADE_SUCCESS:
				tradeSuccessProcess();
				break;
			// An arg1 of 1024 comes from the input activity's result 1024 and re-requests the
			// verification code; any other continue sends the collected data.
			case TRADE_CONTINUE:
				// 重新请求验证码
				if (msg.arg1 == 1024) {
					reReqVerifyCode();
				} else { // 继续交易
					continueTrade();
				}
				break;
			// The countdown is stopped first, then the reply fields are copied into dataContainer
			// before startInputData puts the container into the intent.
			case TRADE_PAUSE:
				tradePause();
				UnionPayBean bean = (UnionPayBean) msg.obj;
				remeberData(bean);
				startInputData(bean);
				break;
			case START_SIGN:
				beginSignProcess();
				break;
			case TRADE_FAILED:
				// A null text becomes "", which makes tradeFailedStatus fall back to transErrCode.
				tradeFailedProcess((msg.obj == null ? "" : (String) msg.obj));
				break;
			case TRADE_AFTER_FAILED:
				tradeFailedStatus((msg.obj == null ? "" : (String) msg.obj));
				break;
				// timeout
			case TIME_OUT:
				// The countdown is cancelled so its onFinish cannot replace this message with its
				// own timeout text.
				if (mc != null)
					mc.cancel();
				tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
				break;
			// MAC errors split by MacCheckException.errorType: type 1 lands here, any other type
			// in the next case.
			case MAC_ERROR_PHONE:
				if (mc != null)
					mc.cancel();
				tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
				break;
			case MAC_ERROR_MSG8583:
				if (mc != null)
					mc.cancel();
				tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
				break;
			}
		}
	};

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setupView must run before startBusiness, because a missing network or reader link makes
		// startBusiness call tradeFailedStatus at once, which uses the views.
		setContentView(R.layout.me_transaction_layout);

		setupView();
		startBusiness();
		
		dataContainer = new DataContainer();
	}

	/**
	 * A missing network or reader link shows the failure directly, with no countdown and no
	 * request sent.
	 */
	private void startBusiness() {
		// Check the network link
		if (MeTools.isNetAvail(this)) {
			// Check the connection status
			if (MeTools.checkBtLink(MeDevizeType.MF)) {
				// 60000 ms ticking every 1000 ms, so the seconds label counts down from 59 to 0
				// and onFinish shows the timeout failure.
				mc = new MyCountDown(60000, 1000);
				mc.start();
				sending = true;

				// The network call runs off the main thread; anything escaping sendTradeData is
				// reported as a failure with the text ":E45".
				new Thread() {
					@Override
					public void run() {
						try {
							sendTradeData();
						} catch (final Exception e) {
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E45");// call dev fail
						}
					}
				}.start();
			} else {
				// "设备未连接"
				tradeFailedStatus(getString(R.string.device_out));
			}
		} else {
			// "网络未连接"
			tradeFailedStatus(getString(R.string.network_not_connected));
		}
	}

	/**
	 * Send trade data.
	 */
	private void sendTradeData() {
		// Builds the purchase request from AppContext, encodes it, sends it and posts exactly one
		// handler message for every outcome, including each caught exception.
		final ExtendPayBean extendPayBean = new ExtendPayBean();
		final UnionPayBean unionPayBean = new UnionPayBean();
		extendPayBean.setTransType(TransType.PURCHASE);
		unionPayBean.setProcessCode("000000");
		unionPayBean.setAmount(AppContext.amount);
		unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);

		// Entry mode depends on card type and PIN block: magnetic with the all-F block gets "022"
		// and no PIN fields, otherwise "021" with PIN and security info; IC gets "052" or "051"
		// plus capture code "12", and always the PAN, expiry, sequence number, field 55 and
		// condition fields. Any other card type gets none of these.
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

		// The fields from here on are set for every card type.
		unionPayBean.setPosConditionCode("00");
		unionPayBean.setTrack2(AppContext.track2Data);
		unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
		unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
		unionPayBean.setCurrencyCode("156");
		unionPayBean.setMsgTypeCode("22");
		unionPayBean.setBatchNo(AppContext.batchNo);
		unionPayBean.setOperator("01 ");
		unionPayBean.setCustomField632(AppContext.getLocateData());
		extendPayBean.setUnionPayBean(unionPayBean);

		try {
			// The encoder receives this activity as its InteractWithPos, the interface that
			// generateMacWithPos implements by asking the reader for a MAC.
			final byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);
			final RequestTransBean requestTransBean = new RequestTransBean();
			// 交易sn
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();

			final BusinessInterface<ResponseTransBean, RequestTransBean> ishuaBiz = new LsyBusinessIshuaAPITransImpl();
			// Unlike the verify path, this request carries the external order number and a fixed
			// business tag.
			requestTransBean.setData(sendData, AppContext.extOrderNo, "B02" + "|LSY");
			// Holds the start time until the reply arrives, then the elapsed milliseconds: a start
			// of 1000 and an end of 1350 leave 350.
			AppContext.timeTrace = System.currentTimeMillis();

			printLog(requestTransBean);

			final ResponseTransBean responseTransBean = ishuaBiz.send(requestTransBean);
			AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;

			// Two levels of code are checked: the transport code on the response bean first, then
			// the ISO response code inside the decoded message.
			MeA.i("返回码-responseTransBean.responseCode----" + responseTransBean.responseCode);
			// 通信成功
			if ("00".equals(responseTransBean.responseCode)) {

				final UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
				// Stored in the field because the handler cases and startInputData read it later
				// on the main thread.
				responseCode = resBean.responseCode;
				MeA.i("返回码-resBean.responseCode----" + responseCode);
				ICSystemRelated = resBean.ICSystemRelated;

				if ("00".equals(responseCode)) {
					// An approved purchase clears the shared amount fields.
					AppContext.TXisNeedrf = true;
					AppContext.amount = "";
					AppContext.amountForShow = "";
					dateSettlement = resBean.getDateSettlement();

					// A missing settlement date becomes a fixed four-digit default, so uniqueSrc
					// in beginSignProcess never contains the text "null".
					dateSettlement = (dateSettlement == null ? "1111" : dateSettlement);

					AppContext.externalId = resBean.getRetrievalReferenceNumber();
					// The same fallback applies to the reference number, which is also written
					// back to AppContext.externalId.
					AppContext.externalId = (AppContext.externalId == null ? "203671381757" : AppContext.externalId);
					retrievalReferenceNumber = AppContext.externalId;

					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				} else if ("C1".equals(responseCode) || "C2".equals(responseCode)) {
					// C1 and C2 pause the trade for extra cardholder data; the decoded reply
					// travels as the message object.
					UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, resBean);
				} else {
					// Without errMsg the text comes from mEMsgCodeMap by response code; with
					// errMsg its hex is turned into a string, looked up in transErrMsgMap, and the
					// code map is used only when that lookup yields nothing.
					if (TextUtils.isEmpty(resBean.errMsg)) {
						transErrCode = responseCode;
						final String errorMsg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
						UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
					} else {
						transErrCode = MeTools.convertHexToString(resBean.errMsg);

						// 根据服务器返回的转义 错误码，提示用户友好提示信息
						String errorMsg = AppContext.transErrMsgMap.get(transErrCode);

						// 缺省错误信息
						if (TextUtils.isEmpty(errorMsg)) {
							errorMsg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
						}
						
						MeA.e("transErrCode---" + transErrCode);
						UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
					}
				}
			} else if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)) {
				// Transport codes 01 and 02 are reported as the phone MAC error; every other
				// transport code gets the generic error text.
				MeA.e("Trading-0");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
			} else {
				MeA.e("Trading-1");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
			}
		} catch (final TimeOutException e) {
			MeA.e("Trading-2", e);
			// Timeouts get their own case so the handler cancels the countdown before showing the
			// network timeout text.
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (final MacCheckException e) {
			MeA.e("Trading-3", e);
			// err 1 手机端MAC校验错误
			if (1 == e.errorType)
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			else
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
		} catch (final Exception e) {
			MeA.e("Trading-4", e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
		}
	}

	/**
	 * Logs the fields of the trade request; keys, PIN block and track data are masked.
	 * 
	 * @param requestTransBean
	 *            the request
	 */
	private void printLog(final RequestTransBean requestTransBean) {
		final StringBuffer sb = new StringBuffer();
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

		// Only operator code, device id, batch, store, terminal, trace number, amount and card
		// sequence number are printed as values.
		MeA.i(sb.toString());
	}

	/**
	 * to begin sign
	 */
	private void beginSignProcess() {
		// Leaves for LsyMFSign and finishes this activity; uniqueSrc and the reference number come
		// from the approved reply or their defaults.
		AppContext.updateOrders = true;

		final Intent i = new Intent(this, LsyMFSign.class);

		// IC cards only: the field 55 built by makeSignIC55 is preferred, and the raw
		// AppContext.field55 is sent when that is empty, for example when the reader returned no
		// IC data or the TC value could not be parsed.
		if ("IC_CARD".equals(AppContext.cardType)) {
			if (TextUtils.isEmpty(field55ForSign))
				i.putExtra("field55ForSign", AppContext.field55);
			else
				i.putExtra("field55ForSign", field55ForSign);
		}
		// Settlement date and reference number are concatenated, so "0612" and "123456789012" give
		// "0612123456789012".
		i.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
		i.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);

		// Cancelled before leaving so onFinish cannot show a timeout on a finished activity.
		if (mc != null)
			mc.cancel();

		startActivity(i);
		finish();
	}

	/**
	 * 交易总流程成功，进行设备层状态返回. 进行对设备的状态返回
	 */
	private void tradeSuccessProcess() {
		// IC cards must first hand the approval back to the reader on a worker thread; magnetic
		// cards go straight to signing.
		if ("IC_CARD".equals(AppContext.cardType)) {
			new Thread() {
				@Override
				public void run() {
					// 调用设备代码
					try {
						final PBOCOnlineData onlineData = new PBOCOnlineData();
						onlineData.setAuthRespCode(responseCode);
						onlineData.setOnlineData(ICSystemRelated);
						// Only exceptions thrown before or during the device call land in the
						// catch; callback results reach the handler through onlineProcessSucc.
						onlineProcessSucc(onlineData);
					} catch (final Exception e) {
						UIHelper.sendMsgToHandler(
								handler,
								TRADE_AFTER_FAILED,
								getString(R.string.error_call_dev, ":E48")
								+ getString(R.string.error_conform_order));
									
					}
				}
			}.start();
		} else {
			beginSignProcess();
		}
	}

	/**
	 * IC cards also pass the decline code to the reader on a worker thread, but the failure screen
	 * is shown at once without waiting for the device.
	 */
	private void tradeFailedProcess(final String errorMsg) {
		if ("IC_CARD".equals(AppContext.cardType)) {
			new Thread() {
				@Override
				public void run() {
					try {
						final PBOCOnlineData onlineData = new PBOCOnlineData();
						MeA.e("-=-=-=-=-=-=error:" + responseCode);
						onlineData.setAuthRespCode(responseCode);
						// A reader error is reported as a second failure with its error code
						// appended; a successful callback does nothing because the screen already
						// shows the failure.
						AppContext.mfapi.MfonlineDataProcess(onlineData, new PBOCOnlineDataProcessListener() {
							@Override
							public void onError(int errCode, String errorMsg) {
								MeA.i("arg1++++++==" + errorMsg);
								UIHelper.sendMsgToHandler(
										handler,
										TRADE_AFTER_FAILED,
										getString(R.string.error_call_dev, ":E50#") + errCode
										+ getString(R.string.error_conform_order));
							}

							@Override
							public void onPBOCOnlineDataProcess(OnlineDataProcessResult arg0) {

							}
						});
					} catch (final Exception e) {
						MeA.e("onlineDataProcess error:", e);
						UIHelper.sendMsgToHandler(
								handler,
								TRADE_AFTER_FAILED,
								getString(R.string.error_call_dev, ":E51")
								+ getString(R.string.error_conform_order));
					}
				}
			}.start();
		}
		// Cleared here as well because this method is not only reached through the handler.
		sending = false;
		tradeFailedStatus(errorMsg);
		// 取消倒计时
		if (mc != null)
			mc.cancel();
	}

	/**
	 * Every path ends in START_SIGN: a reader error, no IC data, and a stop error or success after
	 * IC data was read.
	 */
	private void onlineProcessSucc(final PBOCOnlineData onlineData) {
		//确认交易
		AppContext.mfapi.MfonlineDataProcess(onlineData, new PBOCOnlineDataProcessListener() {
			@Override
			public void onError(int errCode, String arg1) {
				UIHelper.sendMsgToHandler(handler, START_SIGN);
			}

			@Override
			public void onPBOCOnlineDataProcess(OnlineDataProcessResult result) {
				final byte[] ICData = result.getICCardData();
				if (ICData == null) {
					UIHelper.sendMsgToHandler(handler, START_SIGN);
				} else {
					// Only when IC data comes back is the TC value kept and field 55 for signing
					// built, and PBOC is stopped before signing starts.
					TCvalue = ISO8583Utile.bytesToHexString(ICData);
					//记录55域信息
					field55ForSign = makeSignIC55();
					//关闭pboc
					AppContext.mfapi.MfPBOCStop(new PBOCStopListener() {
						@Override
						public void onError(int errCode, String arg1) {
							UIHelper.sendMsgToHandler(handler, START_SIGN);
						}

						@Override
						public void onPBOCStopSuccess() {
							UIHelper.sendMsgToHandler(handler, START_SIGN);
						}
					});
				}
			}
		});
	}

	/**
	 * 方法描述：ic卡获取55域下传信息 .
	 * 
	 * @return the field 55 data for signing, or "" if the TC value can not be parsed
	 */
	@SuppressWarnings("PMD.ConsecutiveLiteralAppends")
	private String makeSignIC55() {
		// Rebuilds a fixed-order TLV string from the parsed TC value: 9F26, 95, 4F, 5F34, 9B,
		// 9F36, 82, 9F37 and 50. Most lengths are literal; those of 4F and 50 are computed. A
		// missing tag throws inside the try and yields "".
		String result;
		try {
			final StringBuilder sb = new StringBuilder();

			// 9F2608(固定)
			final String TVR = "9F2608";
			final Map<String, TlvModel> tlvmap = TlvTools.builderTlvMap(TCvalue);
			// tag9F26
			final TlvModel tlv9F26 = tlvmap.get("9F26");
			sb.append(TVR).append(tlv9F26.getValue());

			// 9505(固定)
			final String TSI = "9505";
			// tag95
			final TlvModel tlv95 = tlvmap.get("95");
			sb.append(TSI).append(tlv95.getValue());

			// 字符串叠加组装（IC卡编号国际组织通用）
			sb.append("4F");

			final String AID = tlvmap.get("4F").getValue();

			final int len = AID.length() / 2;
			// The length written after "4F" is the byte count of the hex string, as two hex
			// digits. A 16-character tag value gives 8 bytes, so "08" is written.
			final String lenStr = ISO8583Utile.StringFillLeftZero(Integer.toHexString(len).toUpperCase(), 2);
			sb.append(lenStr).append(AID);

			// 后面1-2为固定元素
			// 一个元素“5F34”
			String panSn = tlvmap.get("5F34").getValue();
			// Left-padded to four hex digits to match the literal length 02, so "01" becomes
			// "0001".
			panSn = ISO8583Utile.StringFillLeftZero(panSn, 4);
			sb.append("5F3402").append(panSn);

			// 二个元素“9B”
			final String tsi = tlvmap.get("9B").getValue();
			sb.append("9B02").append(tsi);

			// 以下目测为共同元素
			// 9F36 ATC
			final TlvModel tlv9F36 = tlvmap.get("9F36");
			sb.append("9F3602").append(tlv9F36.getValue());

			// 82 AIP
			final TlvModel tlv82 = tlvmap.get("82");
			sb.append("8202").append(tlv82.getValue());

			// 9F37 不定随机数 4
			final TlvModel tlv9F37 = tlvmap.get("9F37");
			sb.append("9F3704").append(tlv9F37.getValue());

			// 50
			sb.append("50");
			final String appName = tlvmap.get("50").getValue();
			int len2 = appName.length();
			// Odd hex lengths round up to whole bytes: nine characters give 5, written as "05".
			if (len2 % 2 == 0) {
				len2 = len2 / 2;
			} else {
				len2 = len2 / 2 + 1;
			}
			final String len2Str = ISO8583Utile.StringFillLeftZero(Integer.toHexString(len2).toUpperCase(), 2);

			sb.append(len2Str).append(appName);

			result = sb.toString();
		} catch (Exception e) {
			result = "";
			MeA.e("TC value error data:" + TCvalue);
		}

		return result;
	}

	/**
	 * Decides whether location data should be sent and, when the answer is true, records now as
	 * the last send time. The stored time is split on one space into a yyyy-MM-dd date and an
	 * HH:mm:ss time.
	 */
	private boolean needSendBaseStationInfo() {
		final String sendTime = AppContext.getLastLocateTime();

		// 初次发送
		if ("".equals(sendTime)) {
			// update send time
			AppContext.setLastLocateTime(this);

			// First send ever, since no time is stored.
			return true;
		}

		// 强制每个自然日上传一次
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		final String nowDate = sdf.format(new Date());
		final String sendDate = sendTime.split(" ")[0];
		// A new calendar day always allows one send.
		if (!nowDate.equals(sendDate)) {
			AppContext.setLastLocateTime(this);
			return true;
		}

		// 同一天内：上次在6--12点之间发送，12点后再上传；
		// 上次在12--18点之间发送，18点后再上传；其他情况不上传
		sdf = new SimpleDateFormat("HH:mm:ss", Locale.US);

		Date sendTimed = null, nowTimed = null, timeCompare18 = null, timeCompare12 = null, timeCompare06 = null;

		try {
			sendTimed = sdf.parse(sendTime.split(" ")[1]);
			// The current time is formatted and parsed back so both values sit on the same base
			// day and compare by time of day alone.
			nowTimed = sdf.parse(sdf.format(new Date()));

			timeCompare18 = sdf.parse("18:00:00");
			timeCompare12 = sdf.parse("12:00:00");
			timeCompare06 = sdf.parse("06:00:00");
		} catch (final ParseException e) {
			MeA.e("Trading-6", e);
		}

		// sendTime > 18:00:00
		if (timeCompare18.compareTo(sendTimed) == -1) {
			return false;
		}

		// sendTimed > 12:00:00
		if (timeCompare12.compareTo(sendTimed) == -1) {
			// 当前时间大于18点
			if (timeCompare18.compareTo(nowTimed) == -1) {
				AppContext.setLastLocateTime(this);
				return true;
			}
			return false;
		}

		// sendTimed > 06:00:00
		if (timeCompare06.compareTo(sendTimed) == -1) {
			// 当前时间大于12点
			if (timeCompare12.compareTo(nowTimed) == -1) {
				AppContext.setLastLocateTime(this);
				return true;
			}
			return false;
		}

		// A last send at or before 06:00 blocks further sends until the next day.
		return false;
	}

	@Override
	public String generateMacWithPos(String macXORSource) {
		// Reset first so a result or error left by an earlier call is not mistaken for this one.
		oldMac = null;
		mac = null;
		macFailed = false;
		// Sixteen zero hex digits, eight bytes, are appended to the source before it is converted
		// to bytes for the reader.
		AppContext.mfapi.MfcalculateMac(MeTools.hexString2ByteArray(macXORSource + "0000000000000000"),
				new CalcMacListener() {
			@Override
			public void onError(int arg0, String arg1) {
				//密钥超时或其他错误状态
				macFailed = true;
			}

			@Override
			public void onCalcMacSucc(byte[] mac) {
				try {
					// The returned bytes are read as ASCII text, not turned into hex.
					oldMac = new String(mac, "US-ASCII");
				} catch (UnsupportedEncodingException e) {
				}
			}
		});
		// wait for the device callback; an interrupted sleep does not count as a try
		int i = 0;
		// Polls every 200 ms for at most 101 rounds, about 20 seconds, for the MAC of this call.
		// A device error ends the wait with an exception; when none arrives, null is returned.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				if (oldMac != null) {
					mac = oldMac;
					break;
				}
				if (macFailed) {
					// Thrown inside a try that catches only InterruptedException, so it leaves the
					// method and reaches the caller.
					throw new IllegalStateException("MAC calculation error");
				}
				i++;
			} catch (InterruptedException e) {
			}
		}
		return mac;
	}

	/**
	 * Touches views, so it runs on the main thread. An empty reason falls back to a prefix with
	 * "server err", or with transErrCode when that is set.
	 */
	private void tradeFailedStatus(final String reason) {
		String failedReason = reason;
		if (TextUtils.isEmpty(failedReason)) {
			if (TextUtils.isEmpty(transErrCode))
				failedReason = "交易失败 ：server err";
			else
				failedReason = "交易失败 ：" + transErrCode;
		}
		// Sets updateOrders and clears sending before the view changes, as tradePause does.
		AppContext.updateOrders = true;
		sending = false;

		// The countdown views are hidden and the failure label, reason, result image and continue
		// button shown.
		contentRL.setBackgroundResource(R.drawable.check_blank_bg);

		countDownLabel.setVisibility(View.GONE);
		second.setVisibility(View.GONE);
		secondLabel.setVisibility(View.GONE);

		//刷卡按钮显示
		swipeContinue.setVisibility(View.VISIBLE);
		transactionResult.setVisibility(View.VISIBLE);
		tradeTitle.setText(getString(R.string.transaction_error));
		swipeContinue.setText(R.string.btn_continue_swipe);
		failLabel.setVisibility(View.VISIBLE);
		failReason.setVisibility(View.VISIBLE);
		transactionResult.setImageResource(R.drawable.wrong);
		failReason.setText(failedReason);
	}

	/**
	 * Stops the countdown and shows 0 while the input activity collects extra data.
	 */
	private void tradePause() {
		AppContext.updateOrders = true;
		sending = false;
		second.setText("0");
		if (mc != null)
			mc.cancel();
	}

	/**
	 * Setup the views.
	 */
	private void setupView() {
		// Must run before anything that shows a failure, since every view field starts null.
		contentRL = (RelativeLayout) findViewById(R.id.content);
		tradeTitle = (TextView) findViewById(R.id.title);

		transactionResult = (ImageView) findViewById(R.id.transaction_result);
		countDownLabel = (TextView) findViewById(R.id.count_down);
		second = (TextView) findViewById(R.id.second);
		secondLabel = (TextView) findViewById(R.id.secondLabel);

		swipeContinue = (Button) findViewById(R.id.swipe_continue);
		failLabel = (TextView) findViewById(R.id.fail_label);
		failReason = (TextView) findViewById(R.id.fail_reason);

		// This activity is the only click listener, and onClick handles only this button.
		swipeContinue.setOnClickListener(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(final View v) {
		Intent intent;

		switch (v.getId()) {
		case R.id.swipe_continue:
			// Returns to UILeShouYin and finishes this screen.
			intent = new Intent(LsyMFTrading.this, UILeShouYin.class);
			startActivity(intent);
			finish();
			break;
		}
	}

	//重写返回键
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean flag = true;
		// Volume keys skip all handling and return true, so they count as handled; keys other than
		// back go to the default handling.
		if ((keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) && (keyCode != KeyEvent.KEYCODE_VOLUME_UP)) {
			if (KeyEvent.KEYCODE_BACK == keyCode) {
				// While a request is in flight the back key only shows a toast.
				if (sending) {
					MeTools.showToast(this, getString(R.string.trading));
				} else {
					// VIP flag "S" or "Y" opens ConsumeScreenVip with the VIP content; any other
					// flag opens ConsumeScreen.
					if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
						final Intent vipIntent = new Intent(this, ConsumeScreenVip.class);
						vipIntent.putExtra("content", AppContext.getVipContent());
						startActivity(vipIntent);
					} else {
						startActivity(new Intent(this, ConsumeScreen.class));
					}

					finish();
				}
			} else {
				flag = super.onKeyDown(keyCode, event);
			}
		}
		return flag;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 144 is the request code used by startInputData. Result 256 carries the entered data,
		// 1280 ends the trade with the cv_input_t6 text, 1024 re-requests the code; any other
		// result posts nothing and leaves the screen paused.
		if (144 == requestCode) {
			if (256 == resultCode) {
				// Page 2 returns only a check code; any other page returns CVV2, expiry, ID number
				// and phone number.
				if (dataContainer.pageNo == 2)
				{
					dataContainer.setCheckCode(data.getStringExtra("checkCode"));
				}
				else
				{
					dataContainer.setCvv2(data.getStringExtra("cvv2"));
					dataContainer.setValidDate(data.getStringExtra("validDate"));
					dataContainer.setIDCardNo(data.getStringExtra("IDCardNo"));
					dataContainer.setPhoneNo(data.getStringExtra("phoneNo"));
				}
				UIHelper.sendMsgToHandler(handler, TRADE_CONTINUE);
			}
			else if (1280 == resultCode) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.cv_input_t6));
			}
			// 重新请求验证码
			else if (1024 == resultCode) {
				UIHelper.sendMsgToHandler(handler, TRADE_CONTINUE, 1024);
			}
		}
		// Passed on for every request code, handled or not.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * to remember data.
	 */
	private void remeberData(final UnionPayBean resBean) {
		// Keeps the reply's identifying numbers for the follow-up request; processCode starts as
		// "000909" and startInputData may overwrite it.
		dataContainer.amount = resBean.amount;
		dataContainer.batchNo = resBean.batchNo;
		dataContainer.retrievalReferenceNumber = resBean.retrievalReferenceNumber;
		dataContainer.systemsTraceAuditNumber = resBean.systemsTraceAuditNumber;
		dataContainer.processCode = "000909";
		// The expiry is copied only when one was read from the card.
		if (!TextUtils.isEmpty(AppContext.validity))
			dataContainer.setValidDate(AppContext.validity);
	}

	private void startInputData(final UnionPayBean resBean)
	{
		// Reads the responseCode the worker stored before posting. C1 only clears field 51 data
		// and keeps "000909".
		if ("C1".equals(responseCode)) {
			dataContainer.reset51Data();
		}

		// C2 parses the reply's field 51 into the container, switches processCode to "000809" and
		// clears the check code; a parse failure ends the trade with ":E67".
		if ("C2".equals(responseCode)) {
			final String field51Hex = resBean.getCardholderIDCheck();
			final boolean parseResult = dataContainer.pushInResetKey(field51Hex);
			if (!parseResult) {//其他错误，关闭业务
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E67");
				return;
			}
			dataContainer.processCode = "000809";
			dataContainer.setCheckCode("");
		} else if ("C3".equals(responseCode)) {
			final String field51Hex = resBean.getCardholderIDCheck();
			final boolean parseResult = dataContainer.pushInResetKey(field51Hex);
			if (!parseResult) {//其他错误，关闭业务
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E67");
				return;
			}
		} else if ("00".equals(responseCode)) {
			dataContainer.processCode = "000809";
			dataContainer.setCheckCode("");
		}

		// The input step is another instance of this activity class started for result 144, with
		// the container as an extra.
		final Intent intent = new Intent(this, LsyMFTrading.class);
		intent.putExtra("dataContainer", dataContainer);
		startActivityForResult(intent, 144);
	}

	private void reReqVerifyCode() {
		// "170809" tells sendVerifyData to pause again on an "00" reply instead of completing the
		// trade.
		dataContainer.processCode = "170809";
		continueTrade();
	}

	/**
	 * Same checks and countdown as startBusiness, but the worker sends the verify request and
	 * reports escaping errors as ":E68".
	 */
	private void continueTrade() {
		// Check the network link
		if (MeTools.isNetAvail(this)) {
			// Check the connection status
			if (MeTools.checkBtLink(MeDevizeType.MF)) {
				mc = new MyCountDown(60000, 1000);
				mc.start();
				sending = true;

				new Thread() {
					@Override
					public void run() {
						try {
							sendVerifyData();
						} catch (final Exception e) {
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E68");// call dev fail
						}
					}
				}.start();
			} else {
				// "设备未连接"
				tradeFailedStatus(getString(R.string.device_out));
			}
		} else {
			// "网络未连接"
			tradeFailedStatus(getString(R.string.network_not_connected));
		}
	}

	/**
	 * Sends an ID_RECOGNIZE request built from dataContainer and the card data, through
	 * BusinessTransImpl without an order number, and posts one handler message per outcome.
	 */
	private void sendVerifyData() {
		final ExtendPayBean extendPayBean = new ExtendPayBean();
		final UnionPayBean unionPayBean = new UnionPayBean();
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
		// Field 51 carries the TLV data gathered in the container.
		unionPayBean.setCardholderIDCheck(dataContainer.getTLV51Array());
		unionPayBean.setMsgTypeCode("22");
		unionPayBean.setBatchNo(dataContainer.batchNo);

		unionPayBean.setTerminalAbility("6");

		unionPayBean.setCardConditionCode("0");

		unionPayBean.setOperator("01 ");
		unionPayBean.setCustomField632(AppContext.getLocateData());
		extendPayBean.setUnionPayBean(unionPayBean);

		try {
			final byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);
			final RequestTransBean requestTransBean = new RequestTransBean();
			// 交易sn
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			requestTransBean.setData(sendData);
			final BusinessTransImpl businessTransImpl = new BusinessTransImpl();
			AppContext.timeTrace = System.currentTimeMillis();
			final ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);
			AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;
			// 通信成功
			if ("00".equals(responseTransBean.responseCode)) {
				final UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
				responseCode = resBean.responseCode;
				ICSystemRelated = resBean.ICSystemRelated;

				if ("00".equals(responseCode)) {
					// After a re-request the "00" reply pauses again, so startInputData runs with
					// "00" and sets processCode back to "000809".
					if ("170809".equals(dataContainer.processCode)) {
						UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, resBean);
					} else {
						AppContext.TXisNeedrf = true;
						// Approval here fills only the local settlement date and reference number,
						// with the same defaults as the purchase path.
						dateSettlement = resBean.getDateSettlement();
						dateSettlement = (dateSettlement == null ? "1111" : dateSettlement);

						retrievalReferenceNumber = resBean.getRetrievalReferenceNumber();
						retrievalReferenceNumber = (retrievalReferenceNumber == null ? "203671381757" : retrievalReferenceNumber);

						UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
					}
				} else if ("C2".equals(responseCode) || "C3".equals(responseCode)) {
					UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, resBean);
				} else {
					// Failures here use only the code map; errMsg is not read on this path.
					final String errorMsg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
				}
			} else if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)) {
				MeA.e("Trading-0");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
			} else {
				MeA.e("Trading-1");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
			}
		} catch (final TimeOutException e) {
			MeA.e("Trading-2", e);
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (final MacCheckException e) {
			MeA.e("Trading-3", e);
			// err 1 手机端MAC校验错误
			if (1 == e.errorType)
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			else
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
		} catch (final Exception e) {
			MeA.e("Trading-4", e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// Cancelled so onFinish cannot run against a destroyed activity.
		if (mc != null)
			mc.cancel();
		if (handler != null) {
			// Dropped so the activity is no longer referenced through the handler field.
			handler = null;
		}
		super.onDestroy();
	}

	/**
	 * The Class MyCountDown.
	 */
	class MyCountDown extends CountDownTimer {

		/**
		 * Sets the my count down.
		 * 
		 * @param millisInFuture
		 *            the millis in future
		 * @param countDownInterval
		 *            the count down interval
		 */
		public MyCountDown(final long millisInFuture, final long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.CountDownTimer#onTick(long)
		 */
		@Override
		public void onTick(final long millisUntilFinished) {
			// Integer division drops the fraction, so 59400 ms left shows 59.
			final long left = millisUntilFinished / 1000;
			second.setText(left + "");
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.CountDownTimer#onFinish()
		 */
		@Override
		public void onFinish() {
			// Reaching zero shows the network timeout failure; the request thread keeps running,
			// and a reply that arrives later is still handled.
			second.setText("0");

			// 取消倒计时
			if (mc != null)
				mc.cancel();

			// Called directly because the timer callbacks already run on the main thread, where
			// the timer was started.
			tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
		}
	}
}
