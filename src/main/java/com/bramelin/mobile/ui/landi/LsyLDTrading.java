/*
 * Runs a card purchase on screen. It checks the network and the reader link, starts a 60-second
 * countdown, then builds an ISO 8583 purchase request from values held in AppContext and sends it
 * on a worker thread. Results come back to the UI thread as Handler messages whose codes pick the
 * next step. On approval, IC cards hand the host's response code and field 55 data back to the
 * reader before the sign screen opens; magnetic cards go straight to signing. The activity is
 * passed to the encoder and decoder as their InteractWithPos, and its generateMacWithPos blocks
 * the calling thread while the reader computes a MAC asynchronously.
 */
package com.bramelin.mobile.ui.landi;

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

import com.landicorp.android.mpos.reader.PBOCOnlineDataProcessListener;
import com.landicorp.android.mpos.reader.PBOCStopListener;
import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult;
import com.landicorp.android.mpos.reader.model.PBOCOnlineData;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.bramelin.mobile.LefuLogger;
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

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * 银联交易处理.
 * 
 * 银联处理流程：
 * 
 * 1 发送联机交易；
 *  1.1 交易成功  -> 成功处理
 *  1.2 交易失败  -> 失败处理
 *  
 * 2 失败处理
 *  2.1 提示用户失败原因. 
 * 
 * 3 成功处理
 *  3.1 IC卡. -> 联机数据处理 -> 签购单
 *  3.2 磁条. -> 签购单
 */
public class LsyLDTrading extends Activity implements View.OnClickListener, InteractWithPos {

	/**
	 * Message codes carried in Message.what to the handler. Negative codes end on the failure
	 * screen, and START_SIGN opens the sign screen.
	 */
	private static final int TRADE_FAILED = -100;
	private static final int TRADE_AFTER_FAILED = -101;
	private static final int TIME_OUT = -200;
	private static final int MAC_ERROR_PHONE = -600;
	private static final int MAC_ERROR_MSG8583 = -700;
	private static final int TRADE_SUCCESS = 100;

	private static final int START_SIGN = 300;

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

	/**
	 * Starts as "99" and is replaced only when a host reply is decoded. If sending fails earlier,
	 * the IC failure path passes "99" to the reader.
	 */
	private String responseCode = "99";
	/**
	 * Host's field 55 as hex, converted to bytes and given to the reader after an approval.
	 */
	private String ICSystemRelated;
	/**
	 * Hex of the card data the reader returns after online processing; makeSignIC55 parses it as
	 * TLV.
	 */
	private String TCvalue;

	private String dateSettlement;
	private String retrievalReferenceNumber;
	/**
	 * Rebuilt from TCvalue. When empty, beginSignProcess falls back to AppContext.field55.
	 */
	private String field55ForSign;

	// 60秒倒计时
	private MyCountDown mc;

	/**
	 * While true, onKeyDown refuses Back. The handler clears it on every message, and
	 * tradeFailedStatus clears it too.
	 */
	private boolean sending = true;

	/**
	 * mac holds the last MAC returned. oldMac and macFailed are written on the reader's callback
	 * thread and read by the polling loop, hence volatile.
	 */
	private String mac = null;
	private volatile String oldMac = null;
	private volatile boolean macFailed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transaction_layout);
		setupView();

		startBusiness();
	}

	/**
	 * With no network or no M35 link, the failure screen shows at once, with no countdown and no
	 * worker thread. The catch here only sees exceptions that escape sendTradeData's own try, such
	 * as those raised while the request bean is being filled.
	 */
	private void startBusiness() {

		final boolean netAvail = Tools.isNetAvail(this);
		if (netAvail) {

			final boolean btLink = Tools.checkBtLink(DevizeType.M35);
			if (btLink) {
				// 60秒倒计时
				mc = new MyCountDown(60 * 1000, 1 * 1000);
				mc.start();

				// 交易中
				sending = true;

				new Thread() {
					public void run() {
						try {
							// 1.联机交易
							sendTradeData();
						} catch (Exception e) {
							// 失败处理
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E45");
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
	 * 交易处理.
	 * 
	 * 此方法将在新线程上执行.
	 */
	private void sendTradeData() {
		// Runs on the worker thread and reports back only through handler messages. The request
		// fields come from AppContext, which the reading screens are expected to have filled
		// before this activity starts.
		ExtendPayBean pb = new ExtendPayBean();
		UnionPayBean union = new UnionPayBean();

		pb.setTransType(TransType.PURCHASE);
		union.setProcessCode("000000");

		union.setAmount(AppContext.amount);
		
		LefuLogger.error("上送金额------------------->" + AppContext.amount);
		
		union.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
		// A pin block of all F characters counts as no PIN: the entry mode then ends in 2 and no
		// PIN or security info is set. Card types other than the two strings checked get no entry
		// mode at all.
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
			// 刷磁卡
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				union.setPosEntryModeCode("022");
			} else {
				union.setPosEntryModeCode("021");
				union.setPin(AppContext.pinBlock);
				union.setSecurityControlInfo("2000000000000000");
			}
		} else if ("IC_CARD".equals(AppContext.cardType)) {
			// Only IC cards send PAN, expiry, sequence number and field 55 taken from the reader.
			union.setPan(AppContext.debitCardNoField2);
			union.setDateExpiration(AppContext.validity);
			union.setCardSequenceNumber(AppContext.panSerial);
			union.setICSystemRelated(AppContext.field55);
			union.setNetMngInfoCode("000");
			union.setTerminalAbility("5");
			// 作为接触式IC终端使用
			union.setCardConditionCode("0");

			// 刷IC卡
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				union.setPosEntryModeCode("052");
			} else {
				union.setPosEntryModeCode("051");
				union.setPosPinCaptureCode("12");
				union.setPin(AppContext.pinBlock);
				union.setSecurityControlInfo("2000000000000000");
			}
		}
		
		// These fields are set for every card type.
		union.setPosConditionCode("00");
		union.setTrack2(AppContext.track2Data);
		union.setCardAcceptorTerminalId(AppContext.getLsyTerminalCode());
		union.setCardAcceptorId(AppContext.getLsyStoreCode());
		union.setCurrencyCode("156");
		union.setMsgTypeCode("22");
		union.setBatchNo(AppContext.batchNo);
		union.setOperator("01 ");
		// POS定位信息
		union.setCustomField632(AppContext.getLocateData());
		pb.setUnionPayBean(union);
		
		
		try {
			// 编码
			byte[] sendData = PosMessageEncoder.encoding(pb, this);

			RequestTransBean requestTransBean = new RequestTransBean();

			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();

			BusinessInterface<ResponseTransBean, RequestTransBean> ishuaBiz = new LsyBusinessIshuaAPITransImpl();

			LefuLogger.error("AppContext.extOrderNo------------->" + AppContext.extOrderNo);
			
			requestTransBean.setData(sendData, AppContext.extOrderNo, "B02|LSY");

			// timeTrace holds the start time, then becomes the elapsed time: a start of 1000 and
			// an end of 3500 leaves 2500 ms.
			AppContext.timeTrace = System.currentTimeMillis();
			// 打印日志
			printLog(requestTransBean);
			// 发送数据
			ResponseTransBean responseTransBean = ishuaBiz.send(requestTransBean);
			AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;

			// There are two levels of result: the wrapper's responseCode, then field 39 inside the
			// decoded 8583 reply. The 8583 message is decoded only when the wrapper says "00".
			if ("00".equals(responseTransBean.responseCode)) {
				// 解码
				UnionPayBean unionPayBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
				responseCode = unionPayBean.responseCode;
				ICSystemRelated = unionPayBean.ICSystemRelated;

				// On approval, the amount kept in AppContext is cleared. The settlement date and
				// reference number are kept for the sign screen's uniqueSrc, so settlement "1111"
				// plus a 12-digit reference gives a 16-character key.
				if ("00".equals(responseCode)) {
					AppContext.amount = "";
					AppContext.amountForShow = "";

					dateSettlement = unionPayBean.getDateSettlement();
					// 如果获取不到dateSettlement 填写默认值1111防止报空指针
					dateSettlement = dateSettlement == null ? "1111" : dateSettlement;
					AppContext.externalId = (unionPayBean.getRetrievalReferenceNumber());
					// 如果获取不到retrievalReferenceNumber 填写默认值203671381757
					// 防止报空指针
					AppContext.externalId = AppContext.externalId == null ? "203671381757" : AppContext.externalId;
					retrievalReferenceNumber = AppContext.externalId;
					// 1 交易成功
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				} else {
					// 2 交易失败
					// 2.1 根据返回码映射文字描述
					String errorMsg = AppContext.msgCodeMap.getByCode(responseCode, CodeType.TRANS);
					LefuLogger.info("debug-98 errorMsg:" + errorMsg);
					// 失败处理
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
				}
			} else if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)) {
				LefuLogger.error("Trading-0");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
			} else {
				LefuLogger.error("Trading-1");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
			}
		} catch (TimeOutException e) {
			// 超时处理
			LefuLogger.error("Trading-2", e);
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
			// 验证MAC错误
			LefuLogger.error("Trading-3", e);
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {
			// 交易处理中出错
			LefuLogger.error("Trading-4", e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
		}
	}

	/**
	 * Runs on the UI thread after START_SIGN, or directly for magnetic cards. Field 55 is passed
	 * only for IC cards. The countdown is cancelled before the new activity starts so that
	 * onFinish cannot paint a timeout on a finished screen.
	 */
	private void beginSignProcess() {

		AppContext.updateOrders = true;
		// 成功后的处理: 进入签购单
		Intent i = new Intent(LsyLDTrading.this, LsyLDSign.class);
		if ("IC_CARD".equals(AppContext.cardType)) {
			if (TextUtils.isEmpty(field55ForSign)) {
				i.putExtra("field55ForSign", AppContext.field55);
			} else {
				i.putExtra("field55ForSign", field55ForSign);
			}
		}

		// 用于签名时，获取交易信息
		i.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
		i.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
		// 关闭计时器
		if (mc != null) {
			mc.cancel();
		}
		startActivity(i);
		// 关闭当前交易界面
		finish();
	};

	/**
	 * 交易成功后的处理.
	 * 
	 * IC卡先将联机结果交给读卡器处理, 磁条卡直接进入签购单.
	 */
	private void tradeSuccessProcess() {
		// Called from the handler on the UI thread, so reader work for IC cards moves to a new
		// thread. If building the reader data throws, the trade stays approved and only the
		// after-trade error (E48) is shown.
		if ("IC_CARD".equals(AppContext.cardType)) {
			new Thread() {
				@Override
				public void run() {
					try {
						PBOCOnlineData data = new PBOCOnlineData();
						data.setAuthRespCode(Tools.getBytes(responseCode));
						data.setOnlineData(Tools.toByteArray(ICSystemRelated));
						LefuLogger.info("responseCode:" + responseCode);
						onlineProcessSucc(data);
					} catch (Exception e) {
						UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
								getString(R.string.error_call_dev, ":E48") + getString(R.string.error_conform_order));
					}
				}
			}.start();
		} else {
			beginSignProcess();
		}
	};

	/**
	 * 交易失败后的处理.
	 */
	private void tradeFailedProcess(final String errorMsg) {
		// IC卡: 将失败的应答码交给读卡器处理
		if ("IC_CARD".equals(AppContext.cardType)) {
			new Thread() {
				@Override
				public void run() {
					try {
						PBOCOnlineData data = new PBOCOnlineData();
						LefuLogger.error("-=-=-=-=-=-=error:" + responseCode);
						data.setAuthRespCode(Tools.getBytes(responseCode));
						AppContext.landiMPOS.onlineDataProcess(data, new PBOCOnlineDataProcessListener() {
							@Override
							public void onPBOCOnlineDataProcess(OnlineDataProcessResult arg0) {

							}

							@Override
							public void onError(int errorCode, String errorMsg) {
								UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
										getString(R.string.error_call_dev, ":E50#") + errorCode
												+ getString(R.string.error_conform_order));
							}
						});
					} catch (Exception e) {
						LefuLogger.error("onlineDataProcess error:", e);
						UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
								getString(R.string.error_call_dev, ":E51") + getString(R.string.error_conform_order));
					}
				}
			}.start();
		}

		sending = false;
		tradeFailedStatus(errorMsg);

		// 如果交易失败关闭计时器
		if (mc != null) {
			mc.cancel();
		}
	};

	/**
	 * Every outcome ends in START_SIGN: a reader error, no card data, or a PBOCStop success or
	 * error. Only when card data comes back are TCvalue and field55ForSign set and the card
	 * session stopped before signing.
	 */
	private void onlineProcessSucc(PBOCOnlineData data) {

		AppContext.landiMPOS.onlineDataProcess(data, new PBOCOnlineDataProcessListener() {

			@Override
			public void onPBOCOnlineDataProcess(OnlineDataProcessResult result) {
				byte[] bs = result.getICCardData();
				if (null == bs) {
					UIHelper.sendMsgToHandler(handler, START_SIGN);
				} else {
					TCvalue = ISO8583Utile.bytesToHexString(bs);
					LefuLogger.info("onPBOCOnlineDataProcess");

					field55ForSign = makeSignIC55();

					AppContext.landiMPOS.PBOCStop(new PBOCStopListener() {

						@Override
						public void onPBOCStopSuccess() {
							LefuLogger.info("emv end..");
							UIHelper.sendMsgToHandler(handler, START_SIGN);
						}

						@Override
						public void onError(int errCode, String errMsg) {
							LefuLogger.info("交易失败2：" + errCode + errMsg);
							UIHelper.sendMsgToHandler(handler, START_SIGN);
						}

					});

				}
			}

			@Override
			public void onError(int errCode, String errMsg) {
				UIHelper.sendMsgToHandler(handler, START_SIGN);
			}
		});
	};

	/**
	 * Writes tag, length and value as hex in a fixed order: 9F26, 95, 4F, 5F34, 9B, 9F36, 82,
	 * 9F37, 50. A missing tag is written with length 00. Lengths are fixed except for 4F and 50.
	 * Any exception, for example a TCvalue that cannot be parsed, returns "".
	 */
	private String makeSignIC55() {
		String field55ForSign = "";
		try {
			StringBuilder sb = new StringBuilder();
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
				// The length written is the byte count of the hex value. A value "A0" is 1 byte,
				// so the length written is "01".
				String AID = tlv4f.getValue();
				int len = AID.length() / 2;
				// For example, a 32-character AID is 16 bytes, written as hex "10".
				String lenStr = ISO8583Utile.StringFillLeftZero(Integer.toHexString(len).toUpperCase(), 2);
				sb.append("4F");
				sb.append(lenStr);
				sb.append(AID);
			} else {
				sb.append("4F00");
			}

			TlvModel tlv5F34 = tlvmap.get("5F34");
			String panSn = tlv5F34 == null ? null : tlv5F34.getValue();
			if (panSn != null) {
				sb.append("5F3402");
				// StringFillLeftZero brings the value to four characters, which matches the
				// declared length 02.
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

			TlvModel tlvAppName = tlvmap.get("50");
			if (tlvAppName != null) {
				String appName = tlvAppName.getValue();
				// An odd number of hex characters is rounded up to whole bytes: 7 characters gives
				// 4 bytes, written "04", and 8 characters also gives "04".
				int len = appName.length();
				int len1 = -1;
				if (len % 2 == 0) {
					len1 = len / 2;
				} else {
					len1 = len / 2 + 1;
				}
				String len2 = ISO8583Utile.StringFillLeftZero(Integer.toHexString(len1).toUpperCase(), 2);
				sb.append("50");
				sb.append(len2);
				sb.append(appName);
			} else {
				sb.append("5000");
			}
			field55ForSign = sb.toString();
		} catch (Exception e) {
			field55ForSign = "";
			LefuLogger.error("TC value error data");
		}
		LefuLogger.info("field55 for sign length:" + field55ForSign.length());
		return field55ForSign;
	}

	/**
	 * 判断是否需要上送63域基站定位信息：当天未发送过时发送；06:00-12:00 发送过的，12:00 后再发送；
	 * 12:00-18:00 发送过的，18:00 后再发送；18:00 后或 06:00 前发送过的，当天不再发送.
	 */
	private boolean needSendBaseStationInfo() {
	    // The stored time is a "date time" string split on its space. Every branch that returns
	    // true also records the current time through setLastLocateTime.
	    boolean needSend = true;
		String sendTime = AppContext.getLastLocateTime();
		LefuLogger.info("field63 sendTime:"+sendTime);
		if("".equals(sendTime)){
			//没有发送过，发送
			needSend = true;
			AppContext.setLastLocateTime(LsyLDTrading.this);
			LefuLogger.info("no send time saved! sending..");
		}else{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);  
		String nowDate = sdf.format(new Date());
		String sendDate = sendTime.split(" ")[0];
		if(!nowDate.equals(sendDate)){
			needSend = true;
			AppContext.setLastLocateTime(LsyLDTrading.this);
			LefuLogger.info("no current day! sending..");
		}else{
			SimpleDateFormat sdf1= new SimpleDateFormat("HH:mm:ss", Locale.US);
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
			
			// Date.compareTo returns -1 when the threshold is earlier, so each test means
			// "strictly after". A send at exactly 12:00:00 therefore falls into the 06:00–12:00
			// bucket. Example: sent at 13:05 with the time now 18:30 takes the second branch and
			// returns true.
			if(timeCompare18.compareTo(sendTimed) == -1){
			    LefuLogger.info("send time > 18:00!");
			    needSend = false; 
			}else if(timeCompare12.compareTo(sendTimed) == -1){
			    if(timeCompare18.compareTo(nowTimed)== -1){
			        needSend = true;
			        AppContext.setLastLocateTime(LsyLDTrading.this);
			        LefuLogger.info("send time 12:00 - 18:00 and now time > 18:00 sending..");
			    }else{
			        LefuLogger.info("send time 12:00 - 18:00 and now time < 18:00");
			        needSend = false;
			    }
			}else if(timeCompare06.compareTo(sendTimed) == -1){
			    if(timeCompare12.compareTo(nowTimed)== -1){
			        needSend = true;
			        AppContext.setLastLocateTime(LsyLDTrading.this);
			        LefuLogger.info("send time 06:00 - 12:00 and now time > 12:00  sending..");
			    }else{
			        LefuLogger.info("send time 06:00 - 12:00 and now time < 12:00");
			        needSend = false;
			    }
			}else{
			    needSend = false;
			}
		}
		}
		return needSend;
			
	}

	@Override
	public String generateMacWithPos(String macSource) {

		// macFailed is reset before each request. Sixteen zero hex characters, or eight zero
		// bytes, are appended to the source before it goes to the reader. The reader's MAC bytes
		// are read as ASCII into oldMac.
		macFailed = false;
		AppContext.landiMPOS.calculateMac(Tools.hexString2ByteArray(macSource + "0000000000000000"),
				new BasicReaderListeners.CalcMacListener() {

					@Override
					public void onError(int errCode, String errMsg) {
						LefuLogger.info("计算mac失败:" + errCode + "," + errMsg);
						macFailed = true;
					}

					@Override
					public void onCalcMacSucc(byte[] mac) {
						try {
							oldMac = new String(mac, "US-ASCII");
						} catch (UnsupportedEncodingException e) {
						}
						LefuLogger.info("get mac:" + oldMac);
					}
				});
		// 等待读卡器异步返回新的MAC, 最多约100次
		int i = 0;
		// Polls every 200 ms for at most 101 rounds, so the calling thread blocks for about 20 s
		// at most. A new MAC is recognised only when it differs from the one kept from the
		// previous call. If none arrives in time, an exception is thrown.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				LefuLogger.info("sleep oldMac" + oldMac + ",mac:" + mac);
				if (macFailed) {
					throw new IllegalStateException("calculate mac failed");
				}
				if (oldMac == null || oldMac.equals(mac)) {
					i++;
				} else {
					mac = oldMac;
					break;
				}
			} catch (InterruptedException e1) {
			}
		}
		if (i > 100) {
			throw new IllegalStateException("mac not returned by reader");
		}
		LefuLogger.info("generate mac: " + mac);
		return mac;
	}

	/**
	 * Created during construction on the main thread, so messages are handled there. Every message
	 * first clears sending and cancels the countdown, before the switch picks the next step.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			sending = false;
			if (mc != null) {
				mc.cancel();
			}

			switch (msg.what) {
			case TRADE_SUCCESS:
				// 1 交易成功
				tradeSuccessProcess();
				break;
			case TRADE_FAILED:
				// A null message object becomes an empty string before it is shown.
				String msg2 = null == msg.obj ? "" : (String) msg.obj;
				// 2 交易失败
				tradeFailedProcess(msg2);
				tradeFailedStatus(msg2);
				break;
			case TRADE_AFTER_FAILED:
				// 3 交易OK,但交易结束后失败
				String msg3 = null == msg.obj ? "" : (String) msg.obj;
				tradeFailedStatus(msg3);
				break;
			case TIME_OUT:
				// 4 超时处理
				tradeFailedStatus(
						getString(R.string.error_operator_timeout, getString(R.string.error_net)));
				break;
			case MAC_ERROR_PHONE:
				// 5 MAC校验出错. 手机端
				tradeFailedStatus(
						getString(R.string.error_trade, getString(R.string.error_phone_mac)));
				break;
			case MAC_ERROR_MSG8583:
				// 6 MAC校验出错. 接口（8583）.
				tradeFailedStatus(
						getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
				break;
			case START_SIGN:
				beginSignProcess();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * 失败状态UI处理.
	 * 
	 * @param errorMsg
	 */
	private void tradeFailedStatus(String errorMsg) {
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
		failReason.setText(errorMsg);
	}

	// view init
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

	@Override
	public void onClick(View v) {
		// Continue returns to UILeShouYin and closes this screen; the contact icon opens
		// ContactDialog.
		switch (v.getId()) {
		case R.id.swipe_continue:
			startActivity(new Intent(LsyLDTrading.this, UILeShouYin.class));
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed and do nothing. Back during a trade only shows a toast;
		// otherwise it returns to UILeShouYin.
		boolean isConsume = true;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return isConsume;
		}
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// 交易中不允许返回
			if (sending) {
				Tools.showToast(this, getString(R.string.trading));
			} else {
				startActivity(new Intent(LsyLDTrading.this, UILeShouYin.class));
				finish();
			}
		} else {
			isConsume = super.onKeyDown(keyCode, event);
		}
		return isConsume;
	}

	// 时钟控制
	class MyCountDown extends CountDownTimer {
		// millisInFuture为总时间，countDownInterval为间隔时间
		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		// 倒计时工作间隔
		@Override
		public void onTick(long millisUntilFinished) {
			// 剩余秒数
			long s = millisUntilFinished / 1000;
			second.setText("" + s);
		}

		@Override
		public void onFinish() {
			// Shows the timeout failure without stopping the worker thread. A reply that arrives
			// later still reaches the handler.
			second.setText("0");
			// 取消倒计时计时器
			if (mc != null) {
				mc.cancel();
			}
			// 显示超时失败
			tradeFailedStatus(
					getString(R.string.error_operator_timeout, getString(R.string.error_net)));
		}

	}

	@Override
	protected void onDestroy() {
		// Cancels the countdown, then drops the handler reference before the activity is
		// destroyed.
		if (mc != null) {
			mc.cancel();
		}
		this.handler = null;
		super.onDestroy();
	}

	/**
	 * 打印通信传输日志
	 * 
	 * @param requestTransBean
	 */
	private void printLog(RequestTransBean requestTransBean) {
		// Card-related fields are written as "***" so their values never reach the log.
		StringBuffer sb = new StringBuffer();
		sb.append("requestTransBean.operatorCode:" + requestTransBean.operatorCode)
				.append(" requestTransBean.field5 " + requestTransBean.field5)
				.append(" .idNoForCCPB ***")
				.append(" .batchNo " + AppContext.batchNo)
				.append(" .creditCardNoField48 ***")
				.append(" .getStoreCode " + AppContext.getLsyStoreCode())
				.append(" .getTerminalCode " + AppContext.getLsyTerminalCode())
				.append(" .systemTrackingNumber " + AppContext.systemTrackingNumber)
				.append(" .amount " + AppContext.amount)
				.append(" .field55 ***")
				.append(" .panSerial ***")
				.append(" .validity ***");
		LefuLogger.info(sb.toString());
	}
}
