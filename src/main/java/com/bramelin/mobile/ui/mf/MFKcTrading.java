/*
 * Runs one card purchase end to end: checks network and card-reader link, builds an ISO 8583
 * purchase request from values held in AppContext, sends it on a worker thread and reports the
 * outcome back through a main-thread Handler. A successful reply goes to the signature screen
 * (MFSign). For IC cards, the reply is first passed to the reader's online-data step, and a
 * reduced field 55 is rebuilt from the card data that step returns. Any failure, including the
 * 60-second countdown running out, ends on UIKcSuccessOrFail with a message. Worker and
 * reader-callback threads share state with the UI thread only through fields written before a
 * message is posted.
 */
package com.bramelin.mobile.ui.mf;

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
import com.bramelin.mobile.AppLog;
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
 * 交易过程
 */
public class MFKcTrading extends Activity implements View.OnClickListener, InteractWithPos
{
	/**
	 * Started in startBusiness with 60 s and 1 s ticks; cancelled on every exit path so onFinish
	 * cannot show a timeout after the screen has moved on.
	 */
	private MyCountDown mc;

	private TextView countDown;

	/**
	 * Bound in setupView, which onCreate calls before startBusiness, so the first onTick always
	 * finds it set.
	 */
	private TextView second;

	// 请求失败
	private static final int TRADE_FAILED = -100;

	/**
	 * Posted when the reader-side step after the host reply fails; the handler shows the failure
	 * screen directly without notifying the reader again.
	 */
	private static final int TRADE_AFTER_FAILED = -101;

	// 请求成功
	private static final int TRADE_SUCCESS = 100;

	/**
	 * Posted only after the reader has finished with the host reply, or failed at it; either way
	 * the flow continues to signing.
	 */
	private static final int START_SIGN = 300;

	private static final int TIME_OUT = -200;

	// 手机mac验证错误
	private static final int MAC_ERROR_PHONE = -600;

	private static final int MAC_ERROR_MSG8583 = -700;

	// 上层反馈码
	private String responseCode = "99";

	/**
	 * True while the request is in flight; onKeyDown reads it to block the back key. Cleared by
	 * the handler on any message and by the failure paths.
	 */
	private boolean sending = true;

	private String mac = null;
	/**
	 * Written by the reader's MAC callback thread and polled by the thread in generateMacWithPos,
	 * hence volatile.
	 */
	private volatile String oldMac = null;
	private volatile boolean macError = false;

	/**
	 * Set on the worker thread before TRADE_SUCCESS is posted; beginSignProcess concatenates it
	 * with retrievalReferenceNumber to form "uniqueSrc".
	 */
	private String dateSettlement;

	private String retrievalReferenceNumber;

	/**
	 * Raw field 55 from the host reply; passed to the reader as online data for IC cards.
	 */
	private String ICSystemRelated;

	/**
	 * Hex form of the IC data returned by the reader after online processing; makeSignIC55 parses
	 * it as TLV.
	 */
	private String TCvalue;

	/**
	 * Empty when makeSignIC55 failed or never ran; beginSignProcess then falls back to
	 * AppContext.field55.
	 */
	private String field55ForSign;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transaction_layout);
		setupView();
		startBusiness();
	}

	/**
	 * Checks the network first, then the MF reader link, and shows the failure screen for
	 * whichever is missing. Only when both pass does it start the countdown and hand the blocking
	 * send to a background thread.
	 */
	private void startBusiness()
	{
		if (Tools.isNetAvail(this))
		{
			if (Tools.checkBtLink(DevizeType.MF))
			{
				mc = new MyCountDown(60000, 1000);
				mc.start();
				sending = true;
				new Thread()
				{
					@Override
					public void run()
					{
						try
						{
							// Encoding, the network send and decoding all block, so they run here
							// and report only through handler messages.
							sendTradeData();
						} catch (Exception e)
						{
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E45");
						}
					}
				}.start();
			} else
			{
				tradeFailedStatus(getString(R.string.device_out));
			}
		} else
		{
			tradeFailedStatus(getString(R.string.network_not_connected));
		}
	}

	/**
	 * Fills the 8583 beans from AppContext, encodes them, sends them and maps every outcome to one
	 * handler message. Business-layer code "00" leads to decoding the 8583 reply, and its own
	 * response code "00" posts TRADE_SUCCESS. Other inner codes are looked up in msgCodeMap.
	 * Business codes "01"/"02" map to the phone-MAC message, and any other business code maps to a
	 * generic error.
	 */
	private void sendTradeData()
	{
		// 使用8583
		ExtendPayBean extendPayBean = new ExtendPayBean();
		UnionPayBean unionPayBean = new UnionPayBean();

		extendPayBean.setTransType(TransType.PURCHASE);
		unionPayBean.setProcessCode("000000");
		unionPayBean.setAmount(AppContext.amount);
		unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);

		if ("MAGNETIC_CARD".equals(AppContext.cardType))// 磁卡交易
		{
			// Comparing the PIN block to the sixteen-F constant chooses the entry-mode code. Only
			// the other branch sets the PIN and the security control field.
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock))
			{
				unionPayBean.setPosEntryModeCode("022");
			} else
			{
				unionPayBean.setPosEntryModeCode("021");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}

		} else if ("IC_CARD".equals(AppContext.cardType))
		{
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock))
			{
				unionPayBean.setPosEntryModeCode("052");
			} else
			{
				unionPayBean.setPosEntryModeCode("051");
				unionPayBean.setPosPinCaptureCode("12");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}

			// Only IC-card requests carry PAN, expiry, card sequence number and field 55. Magnetic
			// requests rely on track 2 set below.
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
		unionPayBean.setMsgTypeCode("22");
		unionPayBean.setBatchNo(AppContext.batchNo);
		unionPayBean.setOperator("01 ");
		unionPayBean.setCustomField632(AppContext.getLocateData());
		extendPayBean.setUnionPayBean(unionPayBean);

		try
		{
			// This activity is passed as the InteractWithPos implementation, so generateMacWithPos
			// runs on this worker thread during encoding or decoding.
			byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);
			RequestTransBean requestTransBean = new RequestTransBean();
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			requestTransBean.setData(sendData);
			BusinessKcAccountImol businessTransImpl = new BusinessKcAccountImol();
			// timeTrace first holds the start time and is then overwritten with the elapsed
			// milliseconds of the send.
			AppContext.timeTrace = System.currentTimeMillis();
			ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);
			AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;
			if ("00".equals(responseTransBean.responseCode))
			{
				UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
				responseCode = resBean.responseCode;
				ICSystemRelated = resBean.ICSystemRelated;

				if ("00".equals(responseCode))
				{
					dateSettlement = resBean.getDateSettlement();
					// A null settlement date or reference number is replaced with a fixed value,
					// so "uniqueSrc" never contains the text "null".
					dateSettlement = dateSettlement == null ? "1111" : dateSettlement;

					retrievalReferenceNumber = resBean.getRetrievalReferenceNumber();
					retrievalReferenceNumber = retrievalReferenceNumber == null ? "203671381757" : retrievalReferenceNumber;

					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				} else
				{
					String errorMsg = AppContext.msgCodeMap.getByCode(responseCode, CodeType.TRANS);
					AppLog.i("debug-98 errorMsg:" + errorMsg);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
				}
			} else if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode))
			{
				AppLog.e("Trading-0");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
			} else
			{
				AppLog.e("Trading-1");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
			}
		} catch (TimeOutException e)
		{
			AppLog.e("Trading-2", e);
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e)
		{
			AppLog.e("Trading-3", e);
			if (1 == e.errorType)
			{
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else
			{
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e)
		{
			AppLog.e("Trading-4", e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
		}
	}

	/**
	 * Passes field 55 for IC cards only, preferring the reduced field built by makeSignIC55.
	 * Cancels the countdown before finishing so the timeout cannot fire from the next screen.
	 */
	private void beginSignProcess()
	{
		AppContext.updateOrders = true;
		Intent i = new Intent(this, MFSign.class);
		if ("IC_CARD".equals(AppContext.cardType))
		{
			if (TextUtils.isEmpty(field55ForSign))
			{
				i.putExtra("field55ForSign", AppContext.field55);
			} else
			{
				i.putExtra("field55ForSign", field55ForSign);
			}
		}
		i.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
		i.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
		if (mc != null)
		{
			mc.cancel();
		}
		i.putExtra("activity_flag", "kc");
		this.startActivity(i);
		this.finish();
	}

	/**
	 * For magnetic cards it goes straight to signing. For IC cards it first hands the host
	 * response code and field 55 to the reader on a new thread, and onlineProcessSucc posts
	 * START_SIGN afterwards.
	 */
	private void tradeSuccessProcess()
	{
		if ("IC_CARD".equals(AppContext.cardType))
		{
			new Thread()
			{
				@Override
				public void run()
				{
					try
					{
						PBOCOnlineData onlineData = new PBOCOnlineData();
						onlineData.setAuthRespCode(responseCode);
						onlineData.setOnlineData(ICSystemRelated);
						AppLog.i("responseCode:" + responseCode + "ICSystemRelated:" + ICSystemRelated);
						onlineProcessSucc(onlineData);
					} catch (Exception e)
					{
						UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":E48") + getString(R.string.error_conform_order));
					}
				}
			}.start();
		} else
		{
			beginSignProcess();
		}

	}

	/**
	 * For IC cards the reader is told about the decline on a separate thread, without waiting for
	 * it; the failure screen opens right away.
	 */
	private void tradeFailedProcess(String errorMsg)
	{
		if ("IC_CARD".equals(AppContext.cardType))
		{
			new Thread()
			{
				@Override
				public void run()
				{
					try
					{
						PBOCOnlineData onlineData = new PBOCOnlineData();
						AppLog.e("-=-=-=-=-=-=error:" + responseCode);
						onlineData.setAuthRespCode(responseCode);
						AppContext.mfapi.MfonlineDataProcess(onlineData, new PBOCOnlineDataProcessListener()
						{

							@Override
							public void onError(int errorCode, String errorMsg)
							{
								AppLog.i("arg1++++++==" + errorMsg);
								UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":E50#") + errorCode + getString(R.string.error_conform_order));
							}

							@Override
							public void onPBOCOnlineDataProcess(OnlineDataProcessResult arg0)
							{
							}
						});
					} catch (Exception e)
					{
						AppLog.e("onlineDataProcess error:", e);
						UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":E51") + getString(R.string.error_conform_order));
					}
				}
			}.start();
		}
		sending = false;
		tradeFailedStatus(errorMsg);
		if (mc != null)
		{
			mc.cancel();
		}
	}

	/**
	 * All three outcomes post START_SIGN: no IC data, reader error, or IC data followed by
	 * MfPBOCStop. So signing is never blocked by the reader. Only when IC data arrives are TCvalue
	 * and field55ForSign filled before stopping.
	 */
	private void onlineProcessSucc(PBOCOnlineData onlineData)
	{
		AppContext.mfapi.MfonlineDataProcess(onlineData, new PBOCOnlineDataProcessListener()
		{

			@Override
			public void onPBOCOnlineDataProcess(OnlineDataProcessResult result)
			{
				byte[] ICData = result.getICCardData();
				if (ICData == null)
				{
					UIHelper.sendMsgToHandler(handler, START_SIGN);
				} else
				{
					TCvalue = ISO8583Utile.bytesToHexString(ICData);
					field55ForSign = makeSignIC55();
					AppContext.mfapi.MfPBOCStop(new PBOCStopListener()
					{
						@Override
						public void onPBOCStopSuccess()
						{
							UIHelper.sendMsgToHandler(handler, START_SIGN);
						}

						@Override
						public void onError(int arg0, String arg1)
						{
							UIHelper.sendMsgToHandler(handler, START_SIGN);
						}
					});
				}
			}

			@Override
			public void onError(int arg0, String arg1)
			{
				UIHelper.sendMsgToHandler(handler, START_SIGN);
			}

		});
	}

	/**
	 * Runs on the main thread and is the single place where worker and reader-callback results
	 * turn into screen changes.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			sending = false;
			switch (msg.what)
			{
				case TRADE_SUCCESS:
					tradeSuccessProcess();
					break;
				case START_SIGN:
					beginSignProcess();
					break;
				case TRADE_FAILED:
					// A null message object becomes an empty reason rather than a null extra.
					tradeFailedProcess(msg.obj == null ? "" : (String) msg.obj);
					break;
				case TRADE_AFTER_FAILED:
					tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
					break;
				case MAC_ERROR_PHONE:// 手机MAC校验错误
					tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
					break;
				case MAC_ERROR_MSG8583:// 8583消息MAC校验错误
					tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
					break;
				case TIME_OUT:// 超时
					tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
					break;
			}
		}

	};

	/**
	 * Rebuilds a shorter field 55 from TCvalue as tag, length and value hex, with fixed lengths
	 * for most tags. The "4F" length is half the hex length: a 14-character AID gives 7, "7", then
	 * "07". For "50", an odd hex length rounds up: 9 characters give 4 + 1 = 5, written "05". A
	 * missing tag throws, is caught, and yields "".
	 */
	private String makeSignIC55()
	{
		String result = "";
		try
		{
			StringBuilder sb = new StringBuilder();
			Map<String, TlvModel> tlvmap = TlvTools.builderTlvMap(TCvalue);
			// 应用密文cryptogram
			TlvModel tlv9F26 = tlvmap.get("9F26");
			sb.append("9F2608");
			sb.append(tlv9F26.getValue());
			// 终端验证结果
			TlvModel tlv95 = tlvmap.get("95");
			sb.append("9505");
			sb.append(tlv95.getValue());
			// 应用ID号
			sb.append("4F");
			String AID = tlvmap.get("4F").getValue();
			int len = AID.length() / 2;
			String lenStr = ISO8583Utile.StringFillLeftZero(Integer.toHexString(len).toUpperCase(), 2);
			sb.append(lenStr);
			sb.append(AID);
			// IC卡序列号
			String panSn = tlvmap.get("5F34").getValue();
			sb.append("5F3402");
			// The card sequence value is zero-filled to four hex characters to match the fixed
			// length 02.
			sb.append(ISO8583Utile.StringFillLeftZero(panSn, 4));
			// 交易状态信息
			String tsi = tlvmap.get("9B").getValue();
			sb.append("9B02");
			sb.append(tsi);
			// 交易次数
			TlvModel tlv9F36 = tlvmap.get("9F36");
			sb.append("9F3602");
			sb.append(tlv9F36.getValue());
			// 应用交互描述
			TlvModel tlv82 = tlvmap.get("82");
			sb.append("8202");
			sb.append(tlv82.getValue());
			// 不可预知数
			TlvModel tlv9F37 = tlvmap.get("9F37");
			sb.append("9F3704");
			sb.append(tlv9F37.getValue());
			// 应用标签
			sb.append("50");
			String appName = tlvmap.get("50").getValue();
			int len2 = appName.length();
			if (len2 % 2 == 0)
				len2 /= 2;
			else
			{
				len2 /= 2;
				len2 += 1;
			}
			String len2Str = ISO8583Utile.StringFillLeftZero(Integer.toHexString(len2).toUpperCase(), 2);
			sb.append(len2Str);
			sb.append(appName);
			result = sb.toString();
		} catch (Exception e)
		{
			AppLog.e("TC value error data:" + TCvalue);
		}
		AppLog.i("field55 for sign:" + result);
		return result;
	}

	/**
	 * Decides whether location data should be uploaded, and records the current time whenever it
	 * answers yes. An empty saved time or a different day always sends. On the same day, the day
	 * is split at 06:00, 12:00 and 18:00, and a send happens once the current time passes the end
	 * of the slot of the last send. Example: last send 13:00, now 19:00 gives true.
	 */
	private boolean needSendBaseStationInfo()
	{

		String sendTime = AppContext.getLastLocateTime();
		boolean needSend = true;

		AppLog.i("field63 sendTime:" + sendTime);

		// 1.没有发送过基站
		if ("".equals(sendTime))
		{
			needSend = true;
			AppContext.setLastLocateTime(this);
			AppLog.i("no send time saved! sending..");
		} else
		{
			// 2.同一天
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			String nowDate = sdf.format(new Date());
			// The saved time is expected as "yyyy-MM-dd HH:mm:ss"; the part before the space is
			// the date and the part after it the time.
			String sendDate = sendTime.split(" ")[0];

			if (!nowDate.equals(sendDate))
			{
				needSend = true;
				AppContext.setLastLocateTime(this);
				AppLog.i("no current day! sending..");
			} else
			{
				// 3.时间段
				needSend = false;
				SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss", Locale.US);
				Date sendTimed = null;
				Date nowTimed = null;
				Date timeCompare18 = null;
				Date timeCompare12 = null;
				Date timeCompare06 = null;
				try
				{
					sendTimed = sdf1.parse(sendTime.split(" ")[1]);
					nowTimed = sdf1.parse(sdf1.format(new Date()));
					timeCompare18 = sdf1.parse("18:00:00");
					timeCompare12 = sdf1.parse("12:00:00");
					timeCompare06 = sdf1.parse("06:00:00");
				} catch (ParseException e)
				{
					AppLog.e("Trading-6", e);
				}

				// last send after 18:00:00 (18:00:00<sendTime)
				if (timeCompare18.compareTo(sendTimed) == -1)
				{
					AppLog.i("send time > 18:00!");// 不需要发送
				}
				// 12:00 - 18:00
				else if (timeCompare12.compareTo(sendTimed) == -1)
				{
					if (timeCompare18.compareTo(nowTimed) == -1)
					{
						AppContext.setLastLocateTime(this);
						needSend = true;// 当前时间大于18:00，上次的上传时间在12:00-18:00的范围，需要上传
						AppLog.i("send time 12:00 - 18:00 and now time > 18:00 sending..");
					} else
					{
						// 当前时间小于18:00，上次上传时间在12:00-18:00范围，不需要上传
						AppLog.i("send time 12:00 - 18:00 and now time < 18:00");
					}
				}
				// 06:00 - 12:00
				else if (timeCompare06.compareTo(sendTimed) == -1)
				{
					if (timeCompare12.compareTo(nowTimed) == -1)
					{
						AppContext.setLastLocateTime(this);
						needSend = true;// 当前时间大于12:00，上次的上传时间在06:00-12:00的范围，需要上传
						AppLog.i("send time 06:00 - 12:00 and now time > 12:00  sending..");
					} else
					{
						// 当前时间小于12:00，上次上传时间在06:00-12:00范围，不需要上传
						AppLog.i("send time 06:00 - 12:00 and now time < 12:00");
					}
				} else
				{
					// A same-day send at or before 06:00:00 lands here; needSend stays false.
					needSend = false;// 上次上传时间在00:00-06:00，不需要上传
				}
			}
		}

		return needSend;
	}

	@Override
	public String generateMacWithPos(String macXORSource)
	{
		// Clearing the shared results first keeps a MAC or error from an earlier call from being
		// returned by this one.
		oldMac = null;
		mac = null;
		macError = false;
		// Sixteen zero hex characters, which are eight zero bytes, are appended to the source
		// before it goes to the reader. The callback bytes are read as ASCII text.
		AppContext.mfapi.MfcalculateMac(Tools.hexString2ByteArray(macXORSource + "0000000000000000"), new CalcMacListener()
		{
			@Override
			public void onError(int errorCode, String errorMsg)
			{
				AppLog.e("calculate mac error:" + errorCode + " " + errorMsg);
				macError = true;
			}

			@Override
			public void onCalcMacSucc(byte[] mac)
			{
				try
				{
					oldMac = new String(mac, "US-ASCII");
				} catch (UnsupportedEncodingException e)
				{
				}
			}

		});

		// poll for the MAC delivered by the device callback; an interrupted sleep does not count as an attempt
		int i = 0;
		// Up to 101 polls of 200 ms, about 20 s in all. The loop stops at the first non-null
		// oldMac. If none arrives, null is returned.
		while (i <= 100)
		{
			try
			{
				Thread.sleep(200);
				if (macError)
				{
					break;
				}
				if (oldMac == null)
				{
					i++;
					continue;
				}
				mac = oldMac;
			} catch (InterruptedException e)
			{
				continue;
			}
			break;
		}

		if (macError)
		{
			// A reader error turns into an exception, so the encoder sees a failure instead of a
			// null MAC.
			throw new IllegalStateException("MAC calculation failed");
		}
		return mac;
	}

	/**
	 * Common exit for every failure: it flags orders for refresh, stops the countdown and replaces
	 * this screen with the failure screen carrying the reason.
	 */
	private void tradeFailedStatus(String reason)
	{
		AppContext.updateOrders = true;
		sending = false;
		if (mc != null)
		{
			mc.cancel();
		}
		/** 跳转到失败界面 */
		Intent intent = new Intent(MFKcTrading.this, UIKcSuccessOrFail.class);
		intent.putExtra("state", "fail");
		intent.putExtra("errMsg", reason);
		this.startActivity(intent);
		this.finish();
	}

	private void setupView()
	{
		second = (TextView) this.findViewById(R.id.second);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.swipe_continue:
				// Vip flags "S" and "Y" route to the VIP consume screen with its content; any
				// other value goes to the normal one.
				if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag()))
				{
					Intent vipIntent = new Intent(this, ConsumeScreenVip.class);
					vipIntent.putExtra("content", AppContext.getVipContent());
					startActivity(vipIntent);
				} else
				{
					startActivity(new Intent(this, ConsumeScreen.class));
				}
				this.finish();
				break;
			case R.id.contact:
				ContactDialog contactDialog = new ContactDialog(this, R.style.check_device_dialog);
				contactDialog.show();
				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
		{
			// volume keys are consumed
		} else if (KeyEvent.KEYCODE_BACK == keyCode)
		{
			// Back is refused with a toast while a request is in flight. Otherwise it returns to
			// the same consume screen chosen as in onClick.
			if (sending)
			{
				Tools.showToast(MFKcTrading.this, getString(R.string.trading));
			} else
			{
				if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag()))
				{
					Intent vipIntent = new Intent(this, ConsumeScreenVip.class);
					vipIntent.putExtra("content", AppContext.getVipContent());
					startActivity(vipIntent);
				} else
				{
					startActivity(new Intent(this, ConsumeScreen.class));
				}
				MFKcTrading.this.finish();
			}
		} else
		{
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	class MyCountDown extends CountDownTimer
	{
		public MyCountDown(long millisInFuture, long countDownInterval)
		{
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished)
		{
			// 秒钟刷新
			long left = millisUntilFinished / 1000;
			second.setText(left + "");

		}

		@Override
		public void onFinish()
		{
			second.setText("0");
			if (mc != null)
			{
				mc.cancel();
			}
			// 时间结束
			tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
		}
	}

	@Override
	protected void onDestroy()
	{
		if (mc != null)
		{
			mc.cancel();
		}
		// Dropping the handler releases the activity reference held by this anonymous Handler once
		// the screen is gone.
		handler = null;
		super.onDestroy();
	}

}
