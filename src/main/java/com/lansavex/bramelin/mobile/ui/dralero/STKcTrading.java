/*
 * Runs one card purchase and routes its result to the sign screen or the result screen. onCreate
 * checks the network and the card-reader link, starts a 60 s countdown and a worker thread that
 * builds an ISO 8583 purchase from values held in AppContext, encodes and sends it, and decodes
 * the reply. The worker never touches views: it posts message codes to the handler, which clears
 * the sending flag, stops the countdown and picks the success or failure path on the main thread.
 * On success, IC-card purchases first run the second authorization and endPBOC on the reader and
 * build a field 55 for signing before the sign screen opens. The activity is also handed to the
 * encoder and decoder, and its generateMacWithPos blocks its caller while the reader computes a
 * MAC.
 */
package com.lansavex.bramelin.mobile.ui.dralero;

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
import android.widget.TextView;

import com.dralero.lefumpos.MPOSControllerCallback;
import com.dralero.mpos.util.StringUtil;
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

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class STKcTrading extends Activity implements View.OnClickListener, InteractWithPos {

	/* 交易响应码 */
	private String responseCode = "99";
	/* 是否处于发送中  */
	private boolean sending = true;
	/* MAC */
	private String mac = null;
	/**
	 * Both MAC fields are volatile because the reader callback writes them on another thread while
	 * generateMacWithPos polls them.
	 */
	private volatile String oldMac = null;
	private volatile boolean macFailed = false;
	/* 结算日期 用做唯一标示*/
	private String dateSettlement;
	/* 受卡方系统检索号  用做唯一标示*/
	private String retrievalReferenceNumber;
	/* 导入IC卡数据域 */
	private String ICSystemRelated;
	/* TC数据 */
	private String TCvalue;
	/**
	 * Filled only after a second authorization that returned TC bytes. When it is empty,
	 * beginSignProcess falls back to AppContext.field55.
	 */
	private String field55ForSign;
	/* 倒计数 */
	private TextView second;
	private TextView countDown;
	/**
	 * Posted when the send throws TimeOutException. The handler gives it the same reason text that
	 * the countdown's onFinish uses.
	 */
	private static final int TIME_OUT = -200;
	/* 交易失败同时做处理 */
	private static final int TRADE_FAILED = -100;
	/* 交易失败 */
	private static final int TRADE_AFTER_FAILED = -101;
	/* 8583报文MAC校验错误 */
	private static final int MAC_ERROR_MSG8583 = -700;
	/* 手机端MAC校验错误 */
	private static final int MAC_ERROR_PHONE = -600;
	private static final int TRADE_SUCCESS = 100;
	/* 交易成功后 开始签名 */
	private static final int START_SIGN = 300;
	/**
	 * Null until startBusiness passes both checks, so every use is null-checked.
	 */
	private MyCountDown mc;
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every result first clears sending and cancels the countdown, so onFinish cannot
			// raise a second failure after a result has been handled.
			sending = false;
			if (mc != null) {
				mc.cancel();
			}
			switch (msg.what) {
				case TIME_OUT:
					tradeFailedProcess();
					tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
					break;
				case TRADE_SUCCESS:
					tradeSuccessProcess();
					break;
				case TRADE_FAILED:
					tradeFailedProcess();
					// A failure posted without text shows an empty reason.
					tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
					break;
				// Unlike the other failure cases, this one skips tradeFailedProcess, because it is
				// posted from inside that method's own thread when ending the reader flow throws.
				case TRADE_AFTER_FAILED:
					tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
					break;
				case START_SIGN:
					beginSignProcess();
					break;
				case MAC_ERROR_MSG8583:
					tradeFailedProcess();
					tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
					break;
				case MAC_ERROR_PHONE:
					tradeFailedProcess();
					tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
					break;
				default:
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_transaction_layout);
		setupView();
		startBusiness();
	}

	private void startBusiness() {
		if (MeTools.isNetAvail(STKcTrading.this)) {
			if (MeTools.checkBtLink(MeDevizeType.C821)) {

                // 60000 ms in 1000 ms steps, so the label counts 59, 58 and so on; reaching zero
                // counts as a timeout.
                mc = new MyCountDown(60000L, 1000L);
                mc.start();
                sending = true;

                // The network call and the MAC polling block, so they run off the main thread and
                // report back only through the handler.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            sendTradeData();
                        } catch (Exception e) {
                            // sendTradeData catches Exception only around encoding and sending, so
                            // this catches failures while the request beans are being filled.
                            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E45");
                        }
                    }
                }.start();
			} else {
				// Neither failure branch starts the countdown or the thread, so mc stays null
				// here.
				tradeFailedStatus(getString(R.string.device_out));
			}

		} else {
			tradeFailedStatus(getString(R.string.network_not_connected));
		}
	}

	private void sendTradeData(){
		ExtendPayBean extendPayBean = new ExtendPayBean();


		UnionPayBean unionPayBean = new UnionPayBean();

		extendPayBean.setTransType(TransType.PURCHASE);
		unionPayBean.setProcessCode("000000");
		unionPayBean.setAmount(AppContext.amount);
		unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);


		// Card types other than these two skip both branches: no entry mode, PIN or PAN is set,
		// only the common fields below.
		if("MAGNETIC_CARD".equals(AppContext.cardType)){//磁条卡
			// When the PIN block equals the all-F value, a different entry mode code is used and
			// no PIN or security info is set.
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {//free
				unionPayBean.setPosEntryModeCode("022");

			} else {
				unionPayBean.setPosEntryModeCode("021");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}

		}else if ("IC_CARD".equals(AppContext.cardType)){ //IC卡
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {//free
				unionPayBean.setPosEntryModeCode("052");

			} else {
				unionPayBean.setPosEntryModeCode("051");
				unionPayBean.setPosPinCaptureCode("12");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}

			// PAN, expiry, card sequence number and the IC field 55 data are sent only for IC
			// cards.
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
		//发送8583定位数据
		unionPayBean.setCustomField632(AppContext.getLocateData());

		extendPayBean.setUnionPayBean(unionPayBean);

		try {
			byte[] sendData = PosMessageEncoder.encoding(extendPayBean, STKcTrading.this);

			RequestTransBean requestTransBean = new RequestTransBean();
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();

			requestTransBean.setData(sendData);

			@SuppressWarnings("resource")
			BusinessKcAccountImol businessTransImpl = new BusinessKcAccountImol();
			// timeTrace first holds the start time, then the elapsed time; for example, a start at
			// 1000 ms and an end at 1850 ms leave 850.
			AppContext.timeTrace = System.currentTimeMillis();
			ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);
			AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;

			// Two response codes are checked: the transport one from BusinessKcAccountImol, then,
			// after decoding, the ISO 8583 one inside the reply.
			if("00".equals(responseTransBean.responseCode)){
				UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, STKcTrading.this);

				responseCode = resBean.responseCode;
				// Kept even on a declined reply, because the second authorization passes it to the
				// reader.
				ICSystemRelated = resBean.ICSystemRelated;
				if ("00".equals(responseCode)) {
					dateSettlement = resBean.getDateSettlement();
					// The fallbacks keep uniqueSrc and the retrieval reference extra non-null when
					// the reply lacks these fields.
					dateSettlement = dateSettlement == null ? "1111" : dateSettlement;
					retrievalReferenceNumber = resBean.getRetrievalReferenceNumber();
					retrievalReferenceNumber = retrievalReferenceNumber == null ? "203671381757" : retrievalReferenceNumber;
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				} else {
					// A declined code is turned into display text through the code map and shown
					// through the common failure path.
					String errorMsg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
					MeA.i("debug-98 errorMsg:" + errorMsg);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
				}

			} else if("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)){

				MeA.e("Trading-0");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));

			} else {

				MeA.e("Trading-1");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));

			}

		} catch (TimeOutException e) {
			MeA.e("Trading-2", e);

			UIHelper.sendMsgToHandler(handler, TIME_OUT);

		} catch (MacCheckException e) {
			MeA.e("Trading-3", e);
			// errorType 1 selects the phone MAC message and any other value selects the 8583
			// message MAC message.
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {
			MeA.e("Trading-4", e);

			UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
		}
	}

	/**
	 * Runs on the main thread from the handler. Only IC cards go through the reader's second
	 * authorization before signing.
	 */
	private void tradeSuccessProcess() {
		if ("IC_CARD".equals(AppContext.cardType)) {
			startSecondPBOC();
		} else {
			beginSignProcess();
		}
	}
	/**
	 * 二次授权
	 */
	private void startSecondPBOC() {
		/*
		 * 签名 - field 55 只在IC的时候需要
		 */
        AppContext.controller.secondPBOC(MeTools.getBytes(responseCode), MeTools.toByteArray(ICSystemRelated), new MPOSControllerCallback() {
            @Override
            public void onSecondPbocSuc(byte[] bytes) {
                // With no TC bytes, field55ForSign stays unset and signing uses
                // AppContext.field55.
                if (bytes == null) {

                    UIHelper.sendMsgToHandler(handler, START_SIGN);
                } else {

                    TCvalue = ISO8583Utile.bytesToHexString(bytes);
                    MeA.i("PBOC二次授权结果：" + TCvalue);
                    field55ForSign = makeSignIC55();

                    // Both endPBOC outcomes show the same reader message and go on to signing, so
                    // a reader error here does not fail the purchase.
                    AppContext.controller.endPBOC(0, new MPOSControllerCallback() {
                        @Override
                        public void onEndPBOCSuc() {
                            MeA.i("emv end..");
                            MeTools.c821Show(getString(R.string.pos_show_warning_03), getString(R.string.pos_show_warning_05), 3);
                            UIHelper.sendMsgToHandler(handler, START_SIGN);
                        }

                        @Override
                        public void onError(int i, String s) {
                            MeA.i("二次授权结束err：" + i + s);
                            MeTools.c821Show(getString(R.string.pos_show_warning_03), getString(R.string.pos_show_warning_05), 3);
                            UIHelper.sendMsgToHandler(handler, START_SIGN);
                        }
                    });
                }
            }

            @Override
            public void onError(int i, String s) {
                // A failed second authorization still goes on to signing after an approved online
                // reply.
                UIHelper.sendMsgToHandler(handler, START_SIGN);
            }
        });

	}

	/**
	 * Reached through START_SIGN or directly for non-IC cards; mc is cancelled here as well
	 * because the direct path runs outside the handler's START_SIGN case.
	 */
	private void beginSignProcess() {
		//更新订单列表
		AppContext.updateOrders = true;

		Intent intent = new Intent(STKcTrading.this, STSign.class);
		if ("IC_CARD".equals(AppContext.cardType)) {
			if (TextUtils.isEmpty(field55ForSign)) {
				intent.putExtra("field55ForSign", AppContext.field55);
			} else {
				intent.putExtra("field55ForSign", field55ForSign);
			}
		}
		// The key joins settlement date and retrieval reference, e.g. the fallbacks give
		// "1111203671381757".
		intent.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
		intent.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
		if (mc != null) {
			mc.cancel();
		}
		intent.putExtra("activity_flag", "kc");
		startActivity(intent);
		finish();
	}

	/**
	 * 交易失败后结束IC卡的PBOC流程
	 */
	private void tradeFailedProcess() {
        // Runs on a new thread and does nothing for non-IC cards; the failure screen is opened by
        // the caller without waiting for it.
        new Thread() {
            @Override
            public void run() {
                try {
					if ("IC_CARD".equals(AppContext.cardType)) {

                        AppContext.controller.endPBOC(0, new MPOSControllerCallback() {
                            @Override
                            public void onError(int i, String s) {
                                // Only logged, because the failure screen has already been shown.
                                MeA.e("endPBOC error:" + i + "," + s);
                            }

                            @Override
                            public void onEndPBOCSuc() {
                                MeTools.c821Show(getString(R.string.pos_show_warning_04), getString(R.string.pos_show_warning_05), 3);
                            }
                        });

                    }
                } catch (Exception e) {
                    MeA.e("onlineDataProcess error:", e);
                    // If calling the reader throws, only the failure screen is requested again,
                    // not another end call.
                    UIHelper.sendMsgToHandler(handler,
                            TRADE_AFTER_FAILED,
                            getString(R.string.error_call_dev, ":F51"));
                }

            }
        }.start();
	}

	/**
	 * 由TC数据组装签名用的55域
	 */
	private String makeSignIC55(){
		// Builds a fixed-order TLV hex string from the TC data. Each tag is written as tag, length
		// and value, or as the tag followed by "00" when the TC lacks it. Most lengths are fixed
		// in the code; only 4F and 50 are computed from their values.
		String result = "";
		try {
			StringBuilder sb = new StringBuilder();
			// With no TC the result is "", which makes beginSignProcess use AppContext.field55.
			if (TCvalue == null)
				return result;
			Map<String, TlvModel> tlvmap = TlvTools.builderTlvMap(TCvalue);
			/*
			 * tlv 9F26
			 */
			TlvModel tlv9F26 = tlvmap.get("9F26");
			if (tlv9F26 != null) {
				sb.append("9F2608");
				sb.append(tlv9F26.getValue());
			} else {
				sb.append("9F2600");
			}
			/*
			 * tlv 95
			 */
			TlvModel tlv95 = tlvmap.get("95");
			if (tlv95 != null) {
				sb.append("9505");
				sb.append(tlv95.getValue());
			} else {
				sb.append("9500");
			}
			/*
			 * tlv 4F
			 */

			TlvModel tlv4f = tlvmap.get("4F");
			if (tlv4f != null) {
				// The value is already hex, and the length written is its byte count. For
				// example, a 14-character value gives the length "07".
				String AID = tlv4f.getValue();
				int len = AID.length() / 2;
				String lenStr = ISO8583Utile.StringFillLeftZero(Integer.toHexString(len).toUpperCase(), 2);
				sb.append("4F");
				sb.append(lenStr);
				sb.append(AID);
			} else {
				sb.append("4F00");
			}
			/*
			 * tlv 5F34
			 */

			String panSn = tlvmap.get("5F34") == null ? null : tlvmap.get("5F34").getValue();
			if (panSn != null) {
				sb.append("5F3402");
				// Left-padded to four hex characters to match the fixed two-byte length; for
				// example, "1" becomes "0001".
				sb.append(ISO8583Utile.StringFillLeftZero(panSn, 4));
			} else {
				sb.append("5F3400");
			}
			/*
			 * tlv 9B
			 */

			String tsi = tlvmap.get("9B") == null ? null : tlvmap.get("9B").getValue();
			if (tsi != null) {
				sb.append("9B02");
				sb.append(tsi);
			} else {
				sb.append("9B00");
			}
			/*
			 * tlv 9F36
			 */

			TlvModel tlv9F36 = tlvmap.get("9F36");
			if (tlv9F36 != null) {
				sb.append("9F3602");
				sb.append(tlv9F36.getValue());
			} else {
				sb.append("9F3600");
			}
			/*
			 * tlv 82
			 */

			TlvModel tlv82 = tlvmap.get("82");
			if (tlv82 != null) {
				sb.append("8202");
				sb.append(tlv82.getValue());
			} else {
				sb.append("8200");
			}
			/*
			 * tlv 9F37
			 */

			TlvModel tlv9F37 = tlvmap.get("9F37");
			if (tlv9F37 != null) {
				sb.append("9F3704");
				sb.append(tlv9F37.getValue());
			} else {
				sb.append("9F3700");
			}
			/*
			 * tlv 50
			 */
			TlvModel tlvAppName = tlvmap.get("50");
			if (tlvAppName != null) {
				String appName = tlvAppName.getValue();
				// The length is in bytes, rounded up for an odd number of hex characters; for
				// example, 9 characters give 5, written "05".
				int len = appName.length();
				if(len % 2 == 0)
					len /= 2;
				else
					len = len /2 + 1;
				// Hex and upper case, padded to two characters; for example, 16 bytes give "10".
				String len2str = ISO8583Utile.StringFillLeftZero(Integer.toHexString(len).toUpperCase(), 2);
				sb.append("50");
				sb.append(len2str);
				sb.append(appName);
			} else {
				sb.append("5000");
			}
			result = sb.toString();
		} catch (Exception e) {
			// Any parse failure also yields "", so signing falls back to AppContext.field55.
			result = "";
			MeA.e("TC value error data:" + TCvalue);
		}
		MeA.i("field55 for sign:" + result);
		return result;
	}

	/**
	 * Decides whether location data is due. It returns true, and records the current time as the
	 * last send, when no time is saved, when the saved date is not today, or when a later
	 * time-of-day boundary has passed since the saved time. The saved value is split on a space
	 * into a date part and a time part.
	 */
	private boolean needSendBaseStationInfo(){
		boolean needSend = true;
		String sendTime = AppContext.getLastLocateTime();
		MeA.i("field63 sendTime:" + sendTime);
		// not set time
		if("".equals(sendTime)){
			AppContext.setLastLocateTime(STKcTrading.this);
			MeA.i("no send time saved! sending..");
		}else{
			//有保存的时间
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			String nowDate = sdf.format(new Date());
			String sendDate = sendTime.split(" ")[0];
			if(!nowDate.equals(sendDate)){
				AppContext.setLastLocateTime(STKcTrading.this);
				MeA.i("no current day! sending..");
			}else{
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
					MeA.e("Trading-6", e);
				}

				// compareTo returns -1 when the boundary is earlier than the saved time, so a
				// saved time of exactly 18:00:00 falls into the next branch.
				if(timeCompare18.compareTo(sendTimed) == -1){
					//时间 > 18:00
					MeA.i("send time > 18:00!");
					needSend = false;
				}else if(timeCompare12.compareTo(sendTimed) == -1){
					// < 18:00 time > 12:00
					if(timeCompare18.compareTo(nowTimed) == -1){
						//time now  > 18:00
						AppContext.setLastLocateTime(STKcTrading.this);
						MeA.i("send time 12:00 - 18:00 and now time > 18:00 sending..");
					}else{
						//time now < 18:00
						MeA.i("send time 12:00 - 18:00 and now time < 18:00");
						needSend = false;
					}
				}else if(timeCompare06.compareTo(sendTimed) == -1){
					// < 12:00 time > 06:00
					if(timeCompare12.compareTo(nowTimed) == -1){
						//now time > 12:00
						AppContext.setLastLocateTime(STKcTrading.this);
						MeA.i("send time 06:00 - 12:00 and now time > 12:00 " + " sending..");
					}else{
						//now < 12
						MeA.i("send time 06:00 - 12:00 and now time < 12:00");
						needSend = false;
					}
				}else{
					// < 06:00
					needSend = false;
				}

			}
		}

		return needSend;
	}
	@Override
	public String generateMacWithPos(String macXORSource) {
		// Cleared first so that a MAC or failure left over from an earlier call cannot end this
		// wait.
		oldMac = null;
		mac = null;
		macFailed = false;
		// calculate the MAC on the POS and wait for the result
		final byte[] maxSrc = StringUtil.hexStr2Bytes(macXORSource);


        AppContext.controller.calMac(0,maxSrc, new MPOSControllerCallback() {
            @Override
            public void onCalMACSuc(byte[] bytes) {
                try {
                    // The reader's result bytes are read as US-ASCII text and returned as the MAC
                    // string.
                    oldMac = new String(bytes, "US-ASCII");
                } catch (UnsupportedEncodingException ignored) {
                }
                MeA.i("get mac:"+oldMac);
            }

            @Override
            public void onError(int i, String s) {
                macFailed = true;
                MeA.i("计算mac失败:"+i + "," + s);
            }
        });
		// Polls every 200 ms, at most 101 times (about 20.2 s in all), for the MAC callback to
		// fill oldMac. The wait ends early only when oldMac holds a value; both are cleared above.
		// This method blocks its calling thread, so it must not run on the main thread.
		for (int i = 0; i <= 100; ) {
			// An interrupted sleep skips i++, so that round does not count toward the 101 polls.
			try {
				Thread.sleep(200);
				if (macFailed) {
					// A reader error leaves the loop through this exception, which the
					// InterruptedException catch does not stop, so it reaches the caller.
					throw new IllegalStateException("MAC calculation failed");
				}
				MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);
				if (oldMac != null) {
					mac = oldMac;
					break;
				} else {
					i++;
					continue;
				}
			} catch (InterruptedException ignored) {
			}
		}
		MeA.i("generate mac: " + mac);
		// Null when all polls pass without a callback value.
		return mac;
	}
	/**
	 * Marks the order list for refresh, then replaces this screen with the result screen carrying
	 * "fail" and the reason.
	 */
	private void tradeFailedStatus(String reason) {
		AppContext.updateOrders = true;
		sending = false;
		Intent intent = new Intent(STKcTrading.this, UIKcSuccessOrFail.class);
		intent.putExtra("state", "fail");
		intent.putExtra("errMsg", reason);
		startActivity(intent);
		finish();
	}
	/**
	 * Drives the on-screen countdown; onFinish runs only if no handler message cancelled it within
	 * 60 s.
	 */
	class MyCountDown extends CountDownTimer {

		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		//计时过程
		@Override
		public void onTick(long millisUntilFinished) {
			// Whole seconds, truncated; for example, 59999 ms shows 59.
			long left = millisUntilFinished / 1000;
			second.setText("" + left);
		}

		//计时完毕时触发
		@Override
		public void onFinish() {
			second.setText("0");
			//从定时任务开始，时间达到60s，取消定时任务，并触发交易超时任务
			if (mc != null) {
				mc.cancel();
			}
			// Ends the reader flow and shows the same timeout text as a TIME_OUT message.
			tradeFailedProcess();
			tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
		}

	}
	private void setupView() {
		second = (TextView) findViewById(R.id.second);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.swipe_continue:
				// A VIP flag of "S" or "Y" opens the VIP payment screen with its content; any
				// other value opens the plain one.
				if (TextUtils.equals("S", AppContext.getVipFlag())
						|| TextUtils.equals("Y", AppContext.getVipFlag())) {
					Intent intent = new Intent(this, ConsumeScreenVip.class);
					intent.putExtra("content", AppContext.getVipContent());
					startActivity(intent);
				} else {
					startActivity(new Intent(this, ConsumeScreen.class));
				}
				finish();
				break;
			case R.id.contact:
				ContactDialog contactDialog = new ContactDialog(this, R.style.check_device_dialog);
				contactDialog.show();
				break;
			default:
				break;
		}
	}

	/**
	 * 屏蔽系统音量键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are always consumed. Back is blocked while sending, and otherwise returns to
		// the payment screen chosen by the VIP flag.
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			ret = true;
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (sending) {
				MeTools.showToast(this, getString(R.string.trading));
			} else {
				if (
						TextUtils.equals("S", AppContext.getVipFlag())
								|| TextUtils.equals("Y", AppContext.getVipFlag())
						) {
					Intent intent = new Intent(this, ConsumeScreenVip.class);
					intent.putExtra("content", AppContext.getVipContent());
					startActivity(intent);
				} else {
					startActivity(new Intent(this, ConsumeScreen.class));
				}
				finish();
			}
		} else {
			// All other keys keep their default handling.
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	protected void onDestroy() {
		if (mc != null) {
			mc.cancel();
		}
		// Clears the handler reference after the countdown is stopped, as the activity is
		// destroyed.
		handler = null;
		super.onDestroy();
	}
}
