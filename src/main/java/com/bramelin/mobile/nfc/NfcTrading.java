/*
 * Builds an encrypted JSON payload from card data held in AppContext, sends it to the server as an
 * NFC payment, and then either moves to the NFCSign screen or shows a failure screen. The flow
 * runs as a chain of handler messages: onCreate calls buidInfo, which posts BUID_DATE_SUCCESS;
 * that starts startBusiness, which runs sendTradeData on a worker thread; TRADE_SUCCESS then
 * triggers makeSignIC55, and its MAKE_SIGN_SUCC triggers beginSignProcess. The worker thread
 * stores the reference number, settlement date and TC value in fields before posting
 * TRADE_SUCCESS, so the main thread reads them afterwards. A 60-second countdown and the sending
 * flag run alongside the request; the flag decides whether the back key may leave the screen.
 */
package com.bramelin.mobile.nfc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.AppLog;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.request.RequestNfcBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseNfcTransBean;
import com.bramelin.mobile.client.business.BusinessNfcPayImpl;
import com.bramelin.mobile.client.core1.TimeOutException;
import com.bramelin.mobile.iso8583.utils.ISO8583Utile;
import com.bramelin.mobile.iso8583.utils.TlvModel;
import com.bramelin.mobile.iso8583.utils.TlvTools;
import com.bramelin.mobile.ui.common.NfcConsumeScreen;
import com.bramelin.mobile.utils.DES;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class NfcTrading extends Activity implements OnClickListener {

	private RelativeLayout contentRL;
	private TextView tradeTitle;
	private ImageView transactionResult;
	private TextView countDownLabel;
	private TextView second;
	private TextView secondLabel;
	private Button swipeContinue;
	private TextView failLabel;
	private TextView failReason;

	/* 发送数据 */
	private String sendDate = "";
	/**
	 * START_SIGN is handled the same way as MAKE_SIGN_SUCC and goes straight to beginSignProcess.
	 */
	private static final int START_SIGN = 300;

	private static final int TRADE_SUCCESS = 100;
	private static final int TRADE_FAILED = -100;
	private static final int TIME_OUT = -200;
	private static final int MAC_ERROR_PHONE = -600;

	private static final int MAKE_SIGN_SUCC = 4098;

	private static final int BUID_DATE_SUCCESS = 4097;

	/**
	 * Created anew in each startBusiness call and cancelled on each exit path, so its onFinish
	 * cannot later overwrite a result screen.
	 */
	private MyCountDown mc;
	/* nfc 支付交易的外部流水号 */
	private String retrievalReferenceNumber;
	/**
	 * Filled by makeSignIC55; while it is null or empty, beginSignProcess passes
	 * AppContext.field55 instead.
	 */
	private String field55ForSign;
	private String dateSettlement;
	private String transErrCode;
	/**
	 * Starts as true, so the back key is blocked until the first handler message clears it.
	 */
	private boolean sending = true;

	/**
	 * Raw TLV hex returned by the server, which makeSignIC55 parses into tags.
	 */
	private String TCvalue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transaction_layout);
		setupView();
		buidInfo();
	}

	/**
	 * Every message, whatever its code, clears sending first, so once any result has arrived the
	 * back key closes the screen.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			sending = false;
			switch (msg.what) {
			case BUID_DATE_SUCCESS:
				// buidInfo sets sendDate before posting this code, so the failure branch only runs
				// if the payload was empty.
				if (!TextUtils.isEmpty(sendDate))
					startBusiness(sendDate);
				else
					tradeFailedProcess(msg.obj == null ? "" : (String) msg.obj);
				break;
			case TRADE_SUCCESS:
				// AppContext.undoCount is incremented once for each trade the server accepts.
				AppContext.undoCount++;
				makeSignIC55();
				break;
			case MAKE_SIGN_SUCC:
				beginSignProcess();
				break;
			case TRADE_FAILED:
				tradeFailedProcess(msg.obj == null ? "" : (String) msg.obj);
				break;
			case START_SIGN:// 交易如果成功，那么进行签名
				beginSignProcess();
				break;
			case TIME_OUT:
				tradeFailedStatus(getString(R.string.error_operator_timeout,
						getString(R.string.error_net)));
				break;
			case MAC_ERROR_PHONE:
				tradeFailedStatus(getString(R.string.error_trade,
						getString(R.string.error_phone_mac)));
				break;
			}

		}
	};

	/**
	 * With no network it shows the failure screen directly and starts neither the timer nor the
	 * thread; otherwise the 60 s timer ticks every 1000 ms while the request runs.
	 */
	private void startBusiness(final String data) {
		if (Tools.isNetAvail(this)) {
			mc = new MyCountDown(60000, 1000);
			mc.start();
			sending = true;
			new Thread() {
				@Override
				public void run() {
					try {
						sendTradeData(data);
					} catch (Exception e) {
						// Catches anything that escapes sendTradeData and reports it with the code
						// ":N45".
						UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
								":N45");
					}
				}
			}.start();
		} else
			tradeFailedStatus(getString(R.string.network_not_connected));
	}

	/**
	 * Runs on the worker thread and talks to the UI only through handler messages. The data string
	 * goes into the request bean at index 0 together with the session device ID, login key, MAC
	 * key and operator code.
	 */
	private void sendTradeData(String data) {
		RequestNfcBean bean = new RequestNfcBean();
		bean.field5 = AppContext.getDevUniqueID();
		bean.loginKey = AppContext.getLoginKey();
		bean.macKey = AppContext.getMacKey();
		bean.operatorCode = AppContext.getOperatorCode();
		bean.errRes = "Y";
		bean.setData(data, 0);

		BusinessNfcPayImpl businessNfcPayImpl = new BusinessNfcPayImpl();
		try {
			ResponseNfcTransBean nfcTransBean = businessNfcPayImpl.send(bean);
			// Only response code "00" counts as success; any other code is reported as
			// "code:message", e.g. code "05" with message "x" becomes "05:x".
			if ("00".equals(nfcTransBean.responseCode)) {
				retrievalReferenceNumber = nfcTransBean.retrievalReferenceNumber;
				dateSettlement = nfcTransBean.dateSettlement;
				TCvalue = nfcTransBean.field55ForSign;
				UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
			} else
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						nfcTransBean.responseCode + ":"
								+ nfcTransBean.errorMsg);
		} catch (TimeOutException e) {
			// A TimeOutException gets its own message code, so the user sees the network-timeout
			// text and not a generic failure.
			UIHelper.sendMsgToHandler(handler, TIME_OUT);

		} catch (Exception e) {
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED, "交易失败N06");
		}
	}

	/**
	 * Runs on the main thread during onCreate. The merchant code, card serial, expiry, track 2,
	 * PAN and amount each pass through Tools.handleInfo and are then encrypted by entryInfo; the
	 * remaining fields go in as plain values.
	 */
	private void buidInfo() {
		try {
			JSONObject jsonObject = new JSONObject();

			jsonObject.put("merchantCode",
					entryInfo(Tools.handleInfo(AppContext.getCustomerNo())));
			jsonObject.put("field55", AppContext.field55);
			jsonObject.put("devId", AppContext.getDevUniqueID());
			jsonObject.put("pb", AppContext.pinBlock);
			jsonObject.put("csn",
					entryInfo(Tools.handleInfo(AppContext.panSerial)));
			jsonObject.put("dateEx",
					entryInfo(Tools.handleInfo(AppContext.validity)));
			jsonObject.put("loc", AppContext.getLocateData());
			jsonObject.put("track2",
					entryInfo(Tools.handleInfo(AppContext.track2Data)));
			jsonObject.put("pan", entryInfo(Tools.handleInfo(AppContext.debitCardNoField2)));
			jsonObject.put("amount",
					entryInfo(Tools.handleInfo(AppContext.amount)));
			jsonObject.put("shopNo", AppContext.getStoreCode());
			jsonObject.put("DF52", AppContext.getDevUniqueID());
			sendDate = jsonObject.toString();

			UIHelper.sendMsgToHandler(handler, BUID_DATE_SUCCESS);
		} catch (Exception e) {
			// If entryInfo fails it has already posted N07 before throwing, so this catch posts a
			// second TRADE_FAILED, and the last one handled decides the reason shown.
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED, "交易失败N01");
		}

	}

	private void beginSignProcess() {
		// make sign if ic trade succ.
		AppContext.updateOrders = true;
		Intent i = new Intent(this, NFCSign.class);
		if (!TextUtils.isEmpty(field55ForSign))
			i.putExtra("field55ForSign", field55ForSign);
		else
			i.putExtra("field55ForSign", AppContext.field55);
		// uniqueSrc is the settlement date followed directly by the retrieval reference number,
		// with no separator.
		i.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
		i.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
		i.putExtra("dateSettlement", dateSettlement);
		// The timer is cancelled before switching screens so that its timeout cannot fire after a
		// successful trade.
		if (mc != null)
			mc.cancel();
		startActivity(i);
		finish();
	}

	private void tradeFailedProcess(String errorMsg) {
		sending = false;
		tradeFailedStatus(errorMsg);
		if (mc != null)
			mc.cancel();
	}

	/**
	 * 拼接签名使用的IC55域数据：从TC值中取出 9F26、95、4F、5F34、9B、9F36、82、9F37、50
	 * 各标签，重新写入长度后拼接；缺少的标签以长度 00 填充。
	 **/
	private void makeSignIC55() {
		// Most tags are written with a fixed length byte whatever the real value length: 9F26 as
		// 08, 95 as 05, 5F34, 9B, 9F36 and 82 as 02, and 9F37 as 04. Only 4F and 50 have their
		// lengths computed.
		StringBuilder sb = null;
		String result = "";
		AppLog.info("pos return TCvalue:" + TCvalue);
		try {
			sb = new StringBuilder();
			Map<String, TlvModel> tlvmap = TlvTools.builderTlvMap(TCvalue);
			TlvModel tlv9F26 = tlvmap.get("9F26");
			if (tlv9F26 != null) {
				sb.append("9F2608");
				sb.append(tlv9F26.getValue());
			} else
				sb.append("9F2600");

			TlvModel tlv95 = tlvmap.get("95");
			if (tlv95 != null) {
				sb.append("9505");
				sb.append(tlv95.getValue());
			} else
				sb.append("9500");
			sb.append("4F");
			if (tlvmap.get("4F") != null) {
				String AID = tlvmap.get("4F").getValue();
				// The length is the number of hex characters divided by two, written as uppercase
				// hex and padded to two characters; e.g. an AID of 32 hex characters gives 16
				// bytes, written "10".
				int len = AID.length() / 2;
				String lenstr = ISO8583Utile.StringFillLeftZero(
						Integer.toHexString(len).toUpperCase(), 2);
				sb.append(lenstr);
				sb.append(AID);
			} else
				sb.append("00");
			TlvModel panSn = tlvmap.get("5F34");
			if (panSn != null) {
				String panid = panSn.getValue();
				sb.append("5F3402");
				// The card sequence number is padded on the left to four characters, matching the
				// fixed length 02.
				sb.append(ISO8583Utile.StringFillLeftZero(panid, 4));
			} else
				sb.append("5F3400");
			TlvModel TSI = tlvmap.get("9B");
			if (TSI != null) {
				String tsi = tlvmap.get("9B").getValue();
				sb.append("9B02");
				sb.append(tsi);
			} else
				sb.append("9B00");
			TlvModel tlv9F36 = tlvmap.get("9F36");
			if (tlv9F36 != null) {
				sb.append("9F3602");
				sb.append(tlv9F36.getValue());
			} else
				sb.append("9F3600");
			TlvModel tlv82 = tlvmap.get("82");
			if (tlv82 != null) {
				sb.append("8202");
				sb.append(tlv82.getValue());
			} else
				sb.append("8200");
			TlvModel tlv9F37 = tlvmap.get("9F37");
			if (tlv9F37 != null) {
				sb.append("9F3704");
				sb.append(tlv9F37.getValue());
			} else
				sb.append("9F3700");
			sb.append("50");
			if (tlvmap.get("50") != null) {
				String AppName = tlvmap.get("50").getValue();
				// Odd character counts are rounded up, so 11 characters give length 06 and 10
				// characters give 05.
				int len2 = AppName.length();
				if (len2 % 2 == 0)
					len2 = len2 / 2;
				else
					len2 = (len2 / 2) + 1;
				String lenstr2 = ISO8583Utile.StringFillLeftZero(
						Integer.toHexString(len2).toUpperCase(), 2);
				sb.append(lenstr2);
				sb.append(AppName);
			} else
				sb.append("00");
			result = sb.toString();

			field55ForSign = result;
			UIHelper.sendMsgToHandler(handler, MAKE_SIGN_SUCC);
		} catch (Exception e) {
			// A parse failure still posts MAKE_SIGN_SUCC but leaves field55ForSign unset, so
			// signing falls back to AppContext.field55.
			result = "";
			UIHelper.sendMsgToHandler(handler, MAKE_SIGN_SUCC);
			AppLog.error("TC value error data:" + TCvalue);
		}
		AppLog.info("field55 for sign:" + result);
	}

	/**
	 * Returns true, and records a new locate time, when no time is stored or the stored day is not
	 * today. Otherwise only the time of day is compared, taken from the part after the space in
	 * the stored "yyyy-MM-dd HH:mm:ss" value. For example, last 13:00 and now 19:00 gives true;
	 * last 08:00 and now 11:00 gives false; a last time of 05:00 or earlier matches no range and
	 * gives false.
	 */
	private boolean needSendBaseStationInfo() {
		/*
		 * a>上次定位时间与当前时间比较，如果是同一天，则继续比较，如果不是同一天，则发送定位信息
		 * 
		 * b>上次定位时间与当前时间比较 12:00-18:00 and 当前时间 18:00以后，则发送
		 * 
		 * c>上次定位时间与当前时间比较 6:00-12:00 and 当前时间 12:00以后，则发送
		 */

		String sendTime = AppContext.getLastLocateTime();
		AppLog.info("field63 sendTime:" + sendTime);
		if ("".equals(sendTime)) {
			AppContext.setLastLocateTime(this);
			AppLog.info("no send time saved! sending..");
			return true;
		}

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
				Locale.US);
		String nowDate = sdf.format(new Date());

		// This local sendDate shadows the field of the same name and holds only the stored day.
		String sendDate = sendTime.split(" ")[0];

		if (!nowDate.equals(sendDate)) {
			AppContext.setLastLocateTime(this);
			AppLog.info("no current day! sending..");
			return true;
		} else {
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
				AppLog.error("Trading-6", e);
			}

			// Date.compareTo returns -1 when the threshold is earlier than the stored time, so
			// this checks whether the last send was after 18:00.
			if (timeCompare18.compareTo(sendTimed) == -1) {
				AppLog.info("send time > 18:00!");
				return false;
			}

			if (timeCompare12.compareTo(sendTimed) == -1) {
				if (timeCompare18.compareTo(nowTimed) == -1) {
					AppContext.setLastLocateTime(this);
					AppLog
							.info("send time 12:00 - 18:00 and now time > 18:00 sending..");
					return true;
				} else {
					AppLog
							.info("send time 12:00 - 18:00 and now time < 18:00");
					return false;
				}

			}

			if (timeCompare06.compareTo(sendTimed) == -1) {
				if (timeCompare12.compareTo(nowTimed) == -1) {
					AppContext.setLastLocateTime(this);
					AppLog
							.info("send time 06:00 - 12:00 and now time > 12:00  sending..");
					return true;
				} else {
					AppLog
							.info("send time 06:00 - 12:00 and now time < 12:00");
					return false;
				}

			}
		}

		return false;

	}

	/**
	 * An empty reason is replaced by transErrCode, or by "server err" when that is empty too; the
	 * layout then hides the countdown and shows the error icon, the reason and the continue
	 * button.
	 */
	private void tradeFailedStatus(String reason) {
		if (TextUtils.isEmpty(reason)) {
			if (TextUtils.isEmpty(transErrCode))
				reason = "交易失败 ：" + "server err";
			else
				reason = "交易失败 ：" + transErrCode;
		}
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
		failReason.setText(reason);

	}

	private void setupView() {
		contentRL = (RelativeLayout) findViewById(R.id.content);
		tradeTitle = (TextView) findViewById(R.id.title);
		transactionResult = (ImageView) findViewById(R.id.transaction_result);
		countDownLabel = (TextView) findViewById(R.id.count_down);
		second = (TextView) findViewById(R.id.second);
		secondLabel = (TextView) findViewById(R.id.secondLabel);
		swipeContinue = (Button) findViewById(R.id.swipe_continue);
		failLabel = (TextView) findViewById(R.id.fail_label);
		failReason = (TextView) findViewById(R.id.fail_reason);

		swipeContinue.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent i;
		switch (v.getId()) {
		// Opens a fresh NfcConsumeScreen and closes this one, so the next card starts the whole
		// flow again.
		case R.id.swipe_continue:
			i = new Intent(this, NfcConsumeScreen.class);
			startActivity(i);
			finish();
			break;
		}

	}

	/**
	 * Encrypts the bytes of rev with DES under the session MAC key and returns the result as hex.
	 * On failure it posts N07 and then throws, which makes buidInfo's catch abandon the payload.
	 */
	private String entryInfo(String rev) {
		String pinrev = "";
		try {

			byte[] encrypted = DES.encrypt(rev.getBytes(), AppContext.getMacKey());
			pinrev = Tools.byteArrayToHexString(encrypted);
		} catch (Exception e) {

			UIHelper.sendMsgToHandler(handler, TRADE_FAILED, "N07交易失败");
			throw new RuntimeException(e);
		}
		return pinrev;
	}

	/**
	 * Shows the whole seconds left on each tick; e.g. 59999 ms remaining gives 59.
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
			second.setText("0");
			if (mc != null)
				mc.cancel();
			// When time runs out the screen shows the same text as a TIME_OUT message.
			tradeFailedStatus(getString(R.string.error_operator_timeout,
					getString(R.string.error_net)));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The volume keys are consumed and do nothing; back shows a "trading" toast while sending
		// is true and otherwise closes the screen.
		boolean isExit = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			break;

		case KeyEvent.KEYCODE_BACK:
			if (sending)
				Tools.showToast(this, getString(R.string.trading));
			else
				finish();
			break;

		default:
			isExit = super.onKeyDown(keyCode, event);
		}
		return isExit;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Card data is cleared and pending messages are dropped, so no handler step runs against a
	 * destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		if (mc != null)
			mc.cancel();
		clearInfo();
		handler.removeCallbacksAndMessages(null);
		handler = null;
		super.onDestroy();
	}

	private void clearInfo() {
		// Only the PAN, track 2 and PIN block are wiped; other card fields in AppContext, such as
		// field55, are left as they are.
		AppContext.debitCardNoField2 = "";
		AppContext.track2Data = "";
		AppContext.pinBlock = "";
	}
}
