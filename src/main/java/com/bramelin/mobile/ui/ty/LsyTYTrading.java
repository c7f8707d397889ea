/*
 * Runs a card purchase on a Bluetooth-linked card reader and shows its outcome. A background
 * thread builds an ISO 8583 message from card and PIN data held in AppContext, sends it, decodes
 * the reply and posts a code to the main-thread handler. The handler dispatches to success,
 * failure, pause or signature steps; for chip cards, success and failure first report the server's
 * answer back to the reader. When the server asks for terminal verification, answers are gathered
 * into a DataContainer through a child screen and resent as an identity-check message, which can
 * repeat until a final answer arrives. A 60-second countdown runs during each send, and the
 * sending flag decides whether Back may leave.
 */
package com.bramelin.mobile.ui.ty;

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

import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.request.RequestTransBean;
import com.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.bramelin.mobile.client.business.BusinessTransImpl;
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
import com.bramelin.mobile.ui.common.ConsumeScreen;
import com.bramelin.mobile.ui.common.ConsumeScreenVip;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.bramelin.mobile.utils.vo.DataContainer;
import com.bramelin.mobile.utils.vo.DevizeType;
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
 * Besides being the screen, this instance is passed as the InteractWithPos argument of
 * PosMessageEncoder.encoding in both send paths, which is how generateMacWithPos becomes reachable
 * from message encoding.
 */
public class LsyTYTrading extends Activity implements View.OnClickListener,InteractWithPos {
	private RelativeLayout contentRL;
	
	private TextView secondLabel, second;
	private TextView tradeTitle;
	private ImageView transactionResult;
	private TextView countDownLabel, failLabel, failReason;
	private Button swipeContinue;
	
	/**
	 * Values for Message.what posted to the handler; each one selects exactly one branch of
	 * handleMessage.
	 */
	private static final int TRADE_FAILED = -100;
	private static final int TRADE_AFTER_FAILED = -101;
	private static final int TIME_OUT = -200;
	private static final int MAC_ERROR_PHONE = -600;
    private static final int MAC_ERROR_MSG8583 = -700;
	private static final int TRADE_SUCCESS = 100;
	
	private static final int START_SIGN =300;
	
	/**
	 * TRADE_PAUSE means the server answered with a verification request; TRADE_CONTINUE means the
	 * child input screen returned and the identity-check message should be sent.
	 */
	private static final int TRADE_PAUSE = 50;
	private static final int TRADE_CONTINUE = 60;
	
	/**
	 * Holds the decoded field 39 of the latest reply. It stays "99" until a reply is decoded, and
	 * tradeFailedProcess hands whatever it holds to the chip reader.
	 */
	private String responseCode = "99";
	
	/**
	 * Field 55 from the server reply; tradeSuccessProcess passes it to the reader as online data.
	 */
	private String ICSystemRelated;
	private String dateSettlement;
	private String retrievalReferenceNumber;
	/**
	 * Hex of the chip data the reader returns after online processing; makeSignIC55 parses it.
	 */
	private String TCvalue;
	/**
	 * Built by makeSignIC55; while null or empty, beginSignProcess sends AppContext.field55
	 * instead.
	 */
	private String field55ForSign;
	private MyCountDown mc;
	/**
	 * True while a request is in flight; onKeyDown refuses Back while it is set. Every handler
	 * message clears it, and startBusiness and continueTrade set it again.
	 */
	private boolean sending = true;
	
	private String mac = null;
	/**
	 * volatile because the reader's callback writes these from another thread while
	 * generateMacWithPos polls them.
	 */
	private volatile String oldMac = null;
	private volatile boolean macFailed = false;
	
	/**
	 * Carries amount, trace, batch, reference number, process code and field 51 data between
	 * verification rounds; onCreate and the field initializer each create one.
	 */
	private DataContainer dataContainer = new DataContainer();
	
	/**
	 * Last server error code, used by tradeFailedStatus to build a reason when none is given.
	 */
	private String transErrCode;
	
	@SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			sending = false;
			switch (msg.what) {
				case TRADE_CONTINUE:
					// An arg1 of 1024 marks a request for a fresh verify code, which resends with
					// process code 170809 instead of continuing normally.
					if (msg.arg1 == 1024) {
						reReqVerifyCode();
					} else {
						continueTrade();
					}
					break;
				case TRADE_PAUSE:
					// The timer is stopped before the reply is copied into the container, so a
					// slow input screen does not trip the 60-second timeout.
					tradePause();
					UnionPayBean resBean = (UnionPayBean)msg.obj;
					remeberData(resBean);
					startInputData( resBean);
					break;
				case START_SIGN:
					beginSignProcess();
					break;
				case TRADE_FAILED:
					tradeFailedProcess(msg.obj == null ? "" : (String)msg.obj);
					break;
				case MAC_ERROR_PHONE:
					tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
					break;
				case MAC_ERROR_MSG8583:
					tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
					break;
				case TIME_OUT:
					tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
					break;
				case TRADE_SUCCESS:
					tradeSuccessProcess();
					break;
				case TRADE_AFTER_FAILED:
					tradeFailedStatus(msg.obj == null ? "" : (String)msg.obj);
					break;
				default:
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transaction_layout);
		setupView();
		// The purchase thread starts here, before the container below is replaced; sendTradeData
		// never reads dataContainer, so the order does not matter for it.
		startBusiness();
		dataContainer = new DataContainer();
	}
	
	private void startBusiness() {
		// Without network or a reader link, no timer or thread starts and the failure screen
		// appears at once.
		if (Tools.isNetAvail(this)) {
			if (Tools.checkBtLink(DevizeType.TY)) {
				// 60000 ms with a tick each 1000 ms, matching the seconds shown by
				// MyCountDown.onTick.
				mc = new MyCountDown(60000, 1000);
				mc.start();
				sending = true;
				// The request blocks on network and on the reader's MAC callback, so it runs off
				// the main thread. Anything escaping sendTradeData becomes a failure tagged :E45.
				new Thread() {
					public void run() {
						try {
							 sendTradeData();
						} catch(Exception e) {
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
	
	private void sendTradeData() {
		ExtendPayBean extendPayBean = new ExtendPayBean();
		UnionPayBean unionPayBean = new UnionPayBean();

		extendPayBean.setTransType(TransType.PURCHASE);//交易类型
		unionPayBean.setProcessCode("000000");//交易处理码
		unionPayBean.setAmount(AppContext.amount);//交易金额
		unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);//POS流水号

		// A pinBlock of all F digits is treated as no PIN; the code pairs 022 or 052 with no PIN,
		// and 021 or 051 with a PIN, which also adds the PIN block and security control info.
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {//磁条卡交易
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {// 无PIN
				unionPayBean.setPosEntryModeCode("022");
			} else {// 有PIN
				unionPayBean.setPosEntryModeCode("021");
				unionPayBean.setPin(AppContext.pinBlock);// PIN
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
		} else if ("IC_CARD".equals(AppContext.cardType)) {
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {//no pin
				unionPayBean.setPosEntryModeCode("052");
			} else {
				unionPayBean.setPosEntryModeCode("051");
				unionPayBean.setPosPinCaptureCode("12");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
			unionPayBean.setPan(AppContext.debitCardNoField2);//卡号
			unionPayBean.setDateExpiration(AppContext.validity);//卡有效期
			unionPayBean.setCardSequenceNumber(AppContext.panSerial);
			unionPayBean.setICSystemRelated(AppContext.field55);
			unionPayBean.setNetMngInfoCode("000");
			unionPayBean.setTerminalAbility("5");
			unionPayBean.setCardConditionCode("0");
		}

		unionPayBean.setPosConditionCode("00");//终端条件码
		unionPayBean.setTrack2(AppContext.track2Data);//二磁道数据
		unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());//受卡方终端信息
		unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
		// 156 is the ISO 4217 numeric code for the Chinese yuan.
		unionPayBean.setCurrencyCode("156");
		unionPayBean.setMsgTypeCode("22");//消息类型码
		unionPayBean.setBatchNo(AppContext.batchNo);
		unionPayBean.setOperator("01 ");// 操作员
		unionPayBean.setCustomField632(AppContext.getLocateData());//定位信息

		extendPayBean.setUnionPayBean(unionPayBean);
		byte[] sendData = null;
		try {
			// Encoding is given this activity as its InteractWithPos, so it may block in
			// generateMacWithPos until the reader replies.
			sendData = PosMessageEncoder.encoding(extendPayBean, this);
			RequestTransBean requestTransBean = new RequestTransBean();
			requestTransBean.field5 = AppContext.getDevUniqueID();//设备唯一标识
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();//mac密钥
			requestTransBean.operatorCode = AppContext.getOperatorCode();

            BusinessInterface<ResponseTransBean, RequestTransBean> ishuaBiz = new LsyBusinessIshuaAPITransImpl();

			// This path sends through LsyBusinessIshuaAPITransImpl with the external order number
			// and a fixed tag, while sendVerifyData sends bare data through BusinessTransImpl.
			requestTransBean.setData(sendData, AppContext.extOrderNo, "B02|LSY");
			AppContext.timeTrace = System.currentTimeMillis();


			printLog(requestTransBean);

			ResponseTransBean responseTransBean = ishuaBiz.send(requestTransBean);
			// timeTrace first holds the start time and ends up holding the round trip in
			// milliseconds.
			AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;
			LefuLogger.info("返回码-responseTransBean.responseCode----" + responseTransBean.responseCode);

			// There are two levels of codes. The transport code must be "00" before field 39
			// inside the decoded 8583 reply is checked.
			if ("00".equals(responseTransBean.responseCode)) {
				UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
				responseCode = resBean.responseCode;
				LefuLogger.info("返回码-resBean.responseCode----" + responseCode);
				ICSystemRelated = resBean.ICSystemRelated;//ic资料
				if ("00".equals(responseCode)) {
					AppContext.TXisNeedrf = true;
					// A successful purchase clears the amount fields so they cannot be charged
					// again.
					AppContext.amount = "";
					AppContext.amountForShow = "";

					dateSettlement = resBean.getDateSettlement();//后台业务时间
					// When the reply lacks a settlement date or reference number, fixed
					// placeholders are stored so later concatenations never see null.
					dateSettlement = (dateSettlement == null) ?
							"1111" : dateSettlement;

					AppContext.externalId =  resBean.getRetrievalReferenceNumber();//后台流水号
					AppContext.externalId = (AppContext.externalId == null) ?
							"203671381757" : AppContext.externalId;
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				} else if ("C1".equals(responseCode)||"C2".equals(responseCode)) {//终端验证
					UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, resBean);
				} else {
					// Without an errMsg, field 39 is looked up in msgCodeMap. With one, its hex is
					// decoded and looked up in transErrMsgMap, falling back to the field 39 text
					// when that map has no entry.
					if (TextUtils.isEmpty(resBean.errMsg)) {
						transErrCode = responseCode;
						String errorMsg = AppContext.msgCodeMap.getByCode(responseCode, CodeType.TRANS);
						UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
					} else {
						transErrCode = Tools.convertHexToString(resBean.errMsg);
						String errorMsg = AppContext.transErrMsgMap.get(transErrCode);
						if (TextUtils.isEmpty(errorMsg)) {
							errorMsg = AppContext.msgCodeMap.getByCode(responseCode, CodeType.TRANS);
						}
						LefuLogger.error("transErrCode---" + transErrCode);
						UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
					}
				}
			} else if ("01".equals(responseTransBean.responseCode) ||
					"02".equals(responseTransBean.responseCode)) {
				LefuLogger.error("Trading-0");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
			} else {
				LefuLogger.error("Trading-1");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
			}
		} catch (TimeOutException e) {
			LefuLogger.error("Trading-2", e);
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
			LefuLogger.error("Trading-3", e);
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {
			LefuLogger.error("Trading-4", e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
		}
	}

	private void printLog(RequestTransBean requestTransBean) {
		// Logs identifying request context for tracing; only these fields go to the log, not the
		// encoded message bytes.
		StringBuffer sb = new StringBuffer();
		// keys, track data, PIN block, ID and card numbers, field 55 and validity are masked
		sb.append(("requestTransBean.operatorCode:" + requestTransBean.operatorCode)).
				append("  requestTransBean.macKey : " + "***").
				append(" requestTransBean.loginKey " + "***").
				append(" requestTransBean.field5 " + requestTransBean.field5).
				append(" .idNoForCCPB " + "***").

				append(" .batchNo " + AppContext.batchNo).

				append(" .creditCardNoField48 " + "***").
				append(" .getStoreCode " + AppContext.getStoreCode()).
				append(" .getTerminalCode " + AppContext.getTerminalCode()).
				append(" .track2Data " + "***").
				append(" .systemTrackingNumber " + AppContext.systemTrackingNumber).
				append(" .amount " + AppContext.amount).

				append(" .field55 " + "***").
				append(" .panSerial " + AppContext.panSerial).
				append(" .validity " + "***").

				append(" .pinBlock " + "***");
		LefuLogger.info(sb.toString());
	}
	
	private void beginSignProcess() {
		// Set on success, failure and pause alike, so the order list is refreshed after any
		// outcome.
		AppContext.updateOrders = true;
		Intent i = new Intent(this, LsyTYSign.class);
        // For chip cards, the signature screen gets the rebuilt field 55, or the originally read
        // one when rebuilding produced nothing.
        if ("IC_CARD".equals(AppContext.cardType)) {
            if (TextUtils.isEmpty(field55ForSign)) {
                i.putExtra("field55ForSign", AppContext.field55);
            } else {
                i.putExtra("field55ForSign", field55ForSign);
            }
        }
		// Java concatenation writes the text null for either field left unset.
		i.putExtra("uniqueSrc", dateSettlement+retrievalReferenceNumber);
        i.putExtra("retrievalReferenceNumber",retrievalReferenceNumber);

		// The timer is cancelled before finishing so its onFinish cannot redraw a closed screen.
		if (mc != null) mc.cancel();
		startActivity(i);
		finish();
	}
	
	private void tradeSuccessProcess() {
        // Chip cards must hand the server's answer back to the reader before signing; magnetic
        // cards go straight to signing.
        if ("IC_CARD".equals(AppContext.cardType)) {
            new Thread() {
                public void run() {
                    try {
                        PBOCOnlineData onlineData = new PBOCOnlineData();
                        onlineData.setAuthRespCode(responseCode);
                        onlineData.setOnlineData(ICSystemRelated);
                        onlineProcessSucc(onlineData);
                    } catch(Exception e) {
                        // A failure here leaves the order unconfirmed, so the message tags it :E48
                        // and asks the user to check the order.
                        UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
                                getString(R.string.error_call_dev, ":E48")+getString(R.string.error_conform_order));
                    }
                }
            }.start();
        }  else {
            beginSignProcess();
        }
	}
	
	/**
	 * 当交易正常处理不成功，或者超时后，调用此方法通知刷表。
	 * @param errorMsg 错误信息
	 */	
	private void tradeFailedProcess(String errorMsg) {
        // For chip cards, the reader is told the failing response code on a separate thread; only
        // its onError posts, and that post redraws the failure screen with an :E50# reason naming
        // the device error code.
        if ("IC_CARD".equals(AppContext.cardType)) {
            new Thread() {
                public void run() {
                    try {
                        PBOCOnlineData onlineData = new PBOCOnlineData();
                        LefuLogger.error("-=-=-=-=-=-=error:"+responseCode);
                        onlineData.setAuthRespCode(responseCode);
                        AppContext.lfMposApi.TYMposOnlineDataProcess(onlineData, new PBOCOnlineDataProcessListener() {
                            @Override
                            public void onError(int errCode, String errMsg) {
                                LefuLogger.info("arg1++++++=="+errMsg);
                                UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
                                        getString(R.string.error_call_dev, ":E50#")+errCode+getString(R.string.error_conform_order));
                            }

                            @Override
                            public void onPBOCOnlineDataProcess(OnlineDataProcessResult result) {
                            }
                        });
                    }catch (Exception e) {
                        LefuLogger.error("onlineDataProcess error:", e);
                        UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
                                getString(R.string.error_call_dev, ":E51")+getString(R.string.error_conform_order));
                    }
                }
            }.start();
        }
        // The failure screen and timer stop happen at once, without waiting for the reader thread
        // above.
        sending = false;
        tradeFailedStatus(errorMsg);
        if (mc!= null) mc.cancel();
	}
	
	private void onlineProcessSucc(PBOCOnlineData onlineData) {
		// Every outcome ends in START_SIGN: reader error, empty chip data, and both results of
		// PBOC stop. So signing always follows a server approval, with or without rebuilt field
		// 55.
		AppContext.lfMposApi.TYMposOnlineDataProcess(onlineData, new PBOCOnlineDataProcessListener() {
			@Override
			public void onError(int errCode, String errMsg) {
				UIHelper.sendMsgToHandler(handler, START_SIGN);
			}
			@Override
			public void onPBOCOnlineDataProcess(OnlineDataProcessResult result) {
				byte[] ICData = result.getICCardData();
				if (ICData == null) {
					UIHelper.sendMsgToHandler(handler, START_SIGN);
				} else {
					// The raw chip bytes become hex so makeSignIC55 can parse them as TLV.
					TCvalue = ISO8583Utile.bytesToHexString(ICData);
					
					field55ForSign = makeSignIC55();
					// The card session is closed before signing; its result does not change what
					// happens next.
					AppContext.lfMposApi.TYMposPBOCStop(new PBOCStopListener() {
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
	 * Rebuilds a field 55 TLV hex string for the signature screen from the chip's TC data. Missing
	 * tags are written with length 00. If TCvalue cannot be parsed, the result stays "".
	 * beginSignProcess then falls back to AppContext.field55.
	 */
	private String makeSignIC55() {
		String result = "";
		try {
			StringBuilder sb = new StringBuilder();
			// A parse failure jumps to the catch, so a partly built string is never returned.
			Map<String, TlvModel> tlvmap = TlvTools.builderTlvMap(TCvalue);
			TlvModel tlv9F26= tlvmap.get("9F26");
			if (tlv9F26 != null) {
				// Tags are written in a fixed order, 9F26, 95, 4F, 5F34, 9B, 9F36, 82, 9F37 and
				// 50, with fixed lengths written as given; the parsed values are appended without
				// checking their length.
				sb.append("9F2608");
				sb.append(tlv9F26.getValue());
			} else {
				sb.append("9F2600");
			}

			TlvModel tlv95= tlvmap.get("95");
			if (tlv95!= null) {
				sb.append("9505");
				sb.append(tlv95.getValue());
			} else {
				sb.append("9500");
			}

			TlvModel tlv4f= tlvmap.get("4F");
			if (tlv4f != null) {
				// The value is already hex; the length written counts its bytes.
				String AID = tlv4f.getValue();
				// The AID length comes from the value: for example 14 hex digits give 7 bytes,
				// toHexString gives 7, and StringFillLeftZero is asked to bring it to two
				// characters before 4F and the value.
				int len = AID.length() / 2;
				String lenStr = ISO8583Utile.StringFillLeftZero(Integer.toHexString(len).toUpperCase(),2);

				sb.append("4F");
				sb.append(lenStr);
				sb.append(AID);
			} else {
				sb.append("4F00");
			}

			String panSn = tlvmap.get("5F34") == null ? null : tlvmap.get("5F34").getValue();
			if (panSn != null) {
				sb.append("5F3402");
				// The card sequence number is asked to fill four hex digits, matching the two-byte
				// length written before it.
				sb.append(ISO8583Utile.StringFillLeftZero(panSn,4));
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
			TlvModel tlvAppName= tlvmap.get("50");
			if (tlvAppName != null) {
				String appName = tlvAppName.getValue();
				// An odd number of characters rounds up, so for example 11 characters give 5 + 1 =
				// 6.
				int len2 = appName.length();
				if (len2%2 == 0) {
					len2 = len2/2;
				} else {
					len2 = len2/2 + 1;
				}
				String len2Str = ISO8583Utile.StringFillLeftZero(Integer.toHexString(len2).toUpperCase(),2);
				sb.append("50");
				sb.append(len2Str);
				sb.append(appName);
			} else {
				sb.append("5000");
			}
			result = sb.toString();
		} catch (Exception e) {
			LefuLogger.error("TC value error data");
		}
		
		// Only the length is logged, not the chip data itself.
		LefuLogger.info("field55 for sign length:" + result.length());
		
		return result;
	}
	
	/**
	 * Decides whether location data should be sent again, based on the last send time stored in
	 * AppContext, and records the current time whenever it answers true. The stored text is split
	 * on a space into a date part and a time part.
	 */
	private boolean needSendBaseStationInfo() {
		boolean result = true;
		String sendTime = AppContext.getLastLocateTime();
        // No previous send means a send is due; the time is recorded and true is returned.
        if ("".equals(sendTime)) {
            AppContext.setLastLocateTime(this);
        } else {
	        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	        String nowDate = sdf.format(new Date());
	        
	        String sendDate = sendTime.split(" ")[0];
	        // A send on an earlier day always makes a new send due.
	        if (!nowDate.equals(sendDate)) {
	        	AppContext.setLastLocateTime(this);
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
					LefuLogger.error("Trading-6", e);
				}
	        	// compareTo returns -1 when the bracket time is earlier, so each test means
	        	// strictly after. A send after 18:00 blocks the rest of the day; one in the
	        	// afternoon allows another after 18:00; one in the morning allows another after
	        	// 12:00; one at or before 06:00 answers false. For example, sent at 13:05 and now
	        	// 18:30 gives true, while now 17:00 gives false. A send at exactly 18:00:00 falls
	        	// into the afternoon bracket.
	        	if (timeCompare18.compareTo(sendTimed)==-1) {
	        		result = false;
	        	}
	        	else if (timeCompare12.compareTo(sendTimed)==-1) {
	        		if (timeCompare18.compareTo(nowTimed)==-1) {
	        			AppContext.setLastLocateTime(this);
	        		}
	        		else {
	        			result = false;
	        		}
	        	}
	        	else if (timeCompare06.compareTo(sendTimed)==-1) {
	        		if (timeCompare12.compareTo(nowTimed)==-1) {
	        			AppContext.setLastLocateTime(this);
	        		}
	        		else {
	        			result = false;
	        		}
	        	}
	        	else {
	        		result = false;
	        	}
	        }
        }
		
		return result;
	}
	
	@Override
	public String generateMacWithPos(String macXORSource) {
		// The source is hex and gets 16 zero hex digits (8 zero bytes) appended before conversion.
		// The device answers asynchronously, so oldMac is filled by the callback and polled below.
		// An onError callback sets macFailed, which ends the wait below.
		macFailed = false;
		oldMac = null;
		mac = null;
		// The reader computes the MAC; its listener runs on another thread while this thread waits
		// below.
		AppContext.lfMposApi.TYMposCalculateMac(Tools.hexString2ByteArray(macXORSource + "0000000000000000"), new CalcMacListener() {

			@Override
			public void onError(int errCode, String errMsg) {
				macFailed = true;
			}

			@Override
			public void onCalcMacSucc(byte[] macBytes) {
				try {
					// The reader returns the MAC as ASCII text bytes.
					oldMac = new String(macBytes, "US-ASCII");
				} catch (UnsupportedEncodingException e) {
				}
			}});
		// wait for the device callback; an interrupted sleep does not count as a try
		int i = 0;
		// Polls every 200 ms for at most 101 counted tries, roughly 20 s. Both fields are cleared
		// first, so only this call's MAC counts. If the device never answers, null is returned.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				if (macFailed) {
					// Only InterruptedException is caught, so this exception leaves the loop and
					// the method, reaching the caller of encoding.
					throw new IllegalStateException("MAC calculation failed");
				}
				if (oldMac != null) {
					mac = oldMac;
					break;
				}
				i++;
			} catch (InterruptedException e) {
			}
		}
		// Returns null when the reader neither answered nor reported an error in time.
		return mac;
	}
	
	private void tradeFailedStatus(String reason){
        // An empty reason becomes a text with the stored server code, for example with
        // transErrCode "51" it reads 交易失败 ：51, or server err when no code is stored.
        if (TextUtils.isEmpty(reason)) {
            if (TextUtils.isEmpty(transErrCode)) {
                reason = "交易失败 ：server err";
            } else {
                reason = "交易失败 ："+transErrCode;
            }
        }
		AppContext.updateOrders = true;
		sending = false;
		if (mc != null) {
			mc.cancel();
		}
		// Switches the layout to failure: hides the countdown, shows the error icon, the reason
		// and a button to swipe again.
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
	 * Shows 0 seconds and stops the timer while the user enters verification data.
	 */
	private void tradePause(){
		AppContext.updateOrders = true;
		sending = false;
		second.setText("0");
		if (mc != null) mc.cancel();
	}
	
	private void setupView() {
		contentRL = (RelativeLayout) findViewById(R.id.content);
		tradeTitle = (TextView) findViewById(R.id.title);
		transactionResult = (ImageView) this.findViewById(R.id.transaction_result);
		countDownLabel = (TextView) this.findViewById(R.id.count_down);
		second = (TextView) this.findViewById(R.id.second);
		secondLabel = (TextView) this.findViewById(R.id.secondLabel);
		swipeContinue = (Button) this.findViewById(R.id.swipe_continue);
	
		failLabel = (TextView) this.findViewById(R.id.fail_label);
		failReason = (TextView) this.findViewById(R.id.fail_reason);
		swipeContinue.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Returns to the swipe screen and closes this one.
			case R.id.swipe_continue:
				startActivity(new Intent(this, UILeShouYin.class));
				finish();
				break;
			default:
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns true for the volume keys so they are consumed without effect here.
        boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                break;
            case KeyEvent.KEYCODE_BACK:
                // While a request is in flight, Back only shows a toast so the trade is not
                // abandoned mid-send.
                if (sending) {
                    Tools.showToast(this, getString(R.string.trading));
                } else {
					// A VIP flag of S or Y opens the VIP consume screen with its content; any
					// other flag opens the plain one.
					if (TextUtils.equals("S", AppContext.getVipFlag())||
                            TextUtils.equals("Y", AppContext.getVipFlag())) {
                        Intent vipIntent = new Intent(this, ConsumeScreenVip.class);
						vipIntent.putExtra("content", AppContext.getVipContent());
                        startActivity(vipIntent);
                    } else {
                        startActivity(new Intent(this, ConsumeScreen.class));
                    }
                    finish();
                }
                break;
            default:
                // Keys not handled above keep the default Activity behaviour.
                result = super.onKeyDown(keyCode, event);
        }
        return result;
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 刷卡後接着继续交易
		if (144 == requestCode) {
			if (256 == resultCode) {
				// Page 2 returns only a check code; other pages return CVV2, expiry, ID number and
				// phone number.
				if (dataContainer.pageNo == 2){
					dataContainer.setCheckCode(data.getStringExtra("checkCode"));
				}
				else{
					dataContainer.setCvv2(data.getStringExtra("cvv2"));
					dataContainer.setValidDate(data.getStringExtra("validDate"));
					dataContainer.setIDCardNo(data.getStringExtra("IDCardNo"));
					dataContainer.setPhoneNo(data.getStringExtra("phoneNo"));
				}
				UIHelper.sendMsgToHandler(handler, TRADE_CONTINUE);
			} else if (1280 == resultCode) {
				// 1280 fails the trade with the cv_input_t6 text.
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.cv_input_t6));
			} else if (1024 == resultCode) {
				// 1024 asks for the verify code again. Any other result code posts nothing, so the
				// screen stays paused.
				UIHelper.sendMsgToHandler(handler, TRADE_CONTINUE, 1024);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	};

	private void remeberData(UnionPayBean resBean) {
		// Keeps amount, batch, reference and trace numbers from the reply so the identity-check
		// message repeats them.
		dataContainer.amount = resBean.amount;
		dataContainer.batchNo = resBean.batchNo;
		dataContainer.retrievalReferenceNumber = resBean.retrievalReferenceNumber;
		dataContainer.systemsTraceAuditNumber = resBean.systemsTraceAuditNumber;
		// Default process code for a round; startInputData may replace it with 000809, and it is
		// written again on every pause.
		dataContainer.processCode = "000909";
		
		if (!TextUtils.isEmpty(AppContext.validity)) {
			dataContainer.setValidDate(AppContext.validity);
		}
	}
	
	/**
	 * 终端核实、 终端重置采集相关数据
	 * @param resBean 返回的交易数据
	 */
	private void startInputData(UnionPayBean resBean) {
		// C1 clears field 51 data; as a separate if, it then skips the chain below and keeps
		// 000909.
		if ("C1".equals(responseCode)) {
			dataContainer.reset51Data();
		}
		
		if ("C2".equals(responseCode)) {
			String field51Hex = resBean.getCardholderIDCheck();
			
			// C2 and C3 load the keys requested in field 51; if parsing fails, the trade fails
			// with :E67 and no input screen opens.
			boolean parseResult = dataContainer.pushInResetKey(field51Hex);
			if (!parseResult) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E67");
				return;
			}
			dataContainer.processCode = "000809";
			dataContainer.setCheckCode("");
		}
		else if ("C3".equals(responseCode)) {
			String field51Hex = resBean.getCardholderIDCheck();
			
			boolean parseResult = dataContainer.pushInResetKey(field51Hex);
			if (!parseResult) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E67");
				return;
			}
		}
		else if ("00".equals(responseCode)) {
			// A "00" here comes after a 170809 resend, so the process code returns to 000809 and
			// the check code is cleared for a fresh entry.
			dataContainer.processCode = "000809";
			dataContainer.setCheckCode("");
		}
		// Opens a new instance of this activity with the container under request code 144, and
		// answers come back through onActivityResult.
		Intent intent = new Intent(this, LsyTYTrading.class);
		intent.putExtra("dataContainer", dataContainer);
		startActivityForResult(intent, 144);
	}
	
	private void reReqVerifyCode() {
		// Process code 170809 asks the server for a new verify code; on "00", sendVerifyData
		// pauses again rather than completing.
		dataContainer.processCode = "170809";
		continueTrade();
	}

    private void continueTrade() {
    	if (Tools.isNetAvail(this)) {
			if (Tools.checkBtLink(DevizeType.TY)) {
				// Same guards and 60-second timer as startBusiness, but the thread sends the
				// identity-check message and its error tag is :E68.
				mc = new MyCountDown(60000, 1000);
				mc.start();
				sending = true;
				new Thread() {
					public void run() {
						try {
							sendVerifyData();
						} catch(Exception e) {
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

    private void sendVerifyData() {
    	ExtendPayBean extendPayBean = new ExtendPayBean();
        UnionPayBean unionPayBean = new UnionPayBean();

        // The identity-check message reuses the stored amount, trace, batch and reference number
        // and carries field 51 from the container.
        extendPayBean.setTransType(TransType.ID_RECOGNIZE);//交易类型
        unionPayBean.setPan(AppContext.debitCardNoField2);//卡号
        unionPayBean.setProcessCode(dataContainer.processCode);//交易处理码
        unionPayBean.setAmount(dataContainer.amount);//交易金额
        unionPayBean.setSystemsTraceAuditNumber(dataContainer.systemsTraceAuditNumber);//POS流水号
        unionPayBean.setDateExpiration(AppContext.validity);
        unionPayBean.setPosConditionCode("00");//终端条件码
        unionPayBean.setRetrievalReferenceNumber(dataContainer.retrievalReferenceNumber);
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
        unionPayBean.setCardholderIDCheck(dataContainer.getTLV51Array());
        unionPayBean.setMsgTypeCode("22");
        unionPayBean.setBatchNo(dataContainer.batchNo);
        unionPayBean.setTerminalAbility("6");
        unionPayBean.setCardConditionCode("0");
        unionPayBean.setOperator("01 ");//操作员
        unionPayBean.setCustomField632(AppContext.getLocateData());

        extendPayBean.setUnionPayBean(unionPayBean);
        byte[] sendData = null;

        try {
            sendData = PosMessageEncoder.encoding(extendPayBean, this);
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();

            requestTransBean.setData(sendData);

            BusinessTransImpl businessTransImpl= new BusinessTransImpl();
            AppContext.timeTrace = System.currentTimeMillis();
            ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);
            AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;
            if ("00".equals(responseTransBean.responseCode)) {
                UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
                responseCode = resBean.responseCode;
                ICSystemRelated = resBean.ICSystemRelated;//ic资料
                if ("00".equals(responseCode)) {
                    // After a verify code request, a "00" reply means a code was issued, so input
                    // is collected again rather than treated as success.
                    if ("170809".equals(dataContainer.processCode)) {
                        UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, resBean);
                    }
                    else{
                        AppContext.TXisNeedrf = true;
                        dateSettlement = resBean.getDateSettlement();//后台业务时间
                        dateSettlement = (dateSettlement == null) ? "1111":dateSettlement;

                        // This path stores the reference number in the field, which
                        // beginSignProcess sends to the signing screen.
                        retrievalReferenceNumber = resBean.getRetrievalReferenceNumber();//后台流水号
                        retrievalReferenceNumber = (retrievalReferenceNumber == null) ? "203671381757":retrievalReferenceNumber;

                        UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                    }
                } else if ("C2".equals(responseCode)|| "C3".equals(responseCode)) {//终端验证
                    UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, resBean);
                } else {
					String errorMsg = AppContext.msgCodeMap.getByCode(responseCode, CodeType.TRANS);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
                }
            } else if ("01".equals(responseTransBean.responseCode) ||
                    "02".equals(responseTransBean.responseCode)) {
                LefuLogger.error("Trading-0");
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else {
                LefuLogger.error("Trading-1");
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
            }
        } catch (TimeOutException e) {
            LefuLogger.error("Trading-2", e);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            LefuLogger.error("Trading-3", e);
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception e) {
            LefuLogger.error("Trading-4", e);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
        }
    }

@Override
protected void onDestroy() {
	// Stops the timer so its callbacks cannot touch a destroyed screen.
	if (mc != null) mc.cancel();
	handler = null;
	super.onDestroy();
}

/**
 * An inner class, so its callbacks run on the main thread and update this activity's views
 * directly.
 */
class MyCountDown extends CountDownTimer {

	public MyCountDown(long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
	}

	public void onTick(long millisUntilFinished) {
		// Integer division shows whole seconds, for example 59500 ms left shows 59.
		long left = millisUntilFinished/1000;
		second.setText(""+left);
	}
	
	public void onFinish() {
		second.setText("0");
		if (mc != null) mc.cancel();
		// Reaching zero counts as a network timeout and shows the failure screen.
		tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
	}
}


}
