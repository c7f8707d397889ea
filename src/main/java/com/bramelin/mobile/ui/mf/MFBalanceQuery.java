/*
 * Runs a card balance query through a paired card reader and a payment server, showing a live
 * countdown while it waits. onCreate checks the network and the reader link, starts a 60-second
 * countdown and runs requestTrxPurchase on a worker thread. That method builds a UnionPayBean from
 * card data held in AppContext and encodes it as an 8583 message. It hands this activity to the
 * encoder as its InteractWithPos, whose generateMacWithPos asks the reader for a MAC and polls for
 * the answer. The reply is decoded and a result code is posted to the handler, which stops the
 * countdown and swaps in the result or failure layout. For IC cards the response is also passed
 * back to the reader, and the sending flag blocks the back key while the request is in flight.
 */
package com.bramelin.mobile.ui.mf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.request.RequestTransBean;
import com.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.bramelin.mobile.client.business.BusinessBSImpl;
import com.bramelin.mobile.client.core1.TimeOutException;
import com.bramelin.mobile.iso8583.ExtendPayBean;
import com.bramelin.mobile.iso8583.InteractWithPos;
import com.bramelin.mobile.iso8583.PosMessageDecoder;
import com.bramelin.mobile.iso8583.PosMessageEncoder;
import com.bramelin.mobile.iso8583.UnionPayBean;
import com.bramelin.mobile.iso8583.utils.MacCheckException;
import com.bramelin.mobile.iso8583.utils.TransType;
import com.bramelin.mobile.ui.UINavi;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.bramelin.mobile.utils.vo.NaviPage;
import com.mf.mpos.lefu.CalcMacListener;
import com.mf.mpos.lefu.OnlineDataProcessResult;
import com.mf.mpos.lefu.PBOCOnlineData;
import com.mf.mpos.lefu.PBOCOnlineDataProcessListener;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 余额查询
 */
public class MFBalanceQuery extends Activity implements InteractWithPos, OnClickListener {
	/**
	 * oldMac is written by the reader callback. mac is the value handed back; generateMacWithPos
	 * clears both before each request, so any value in oldMac is this request's result.
	 */
	private volatile String oldMac = null;
	private String mac = null;
	/**
	 * Set by the reader's error callback so the polling loop in generateMacWithPos stops early
	 * instead of waiting out its full time.
	 */
	private volatile boolean macError = false;

	/**
	 * Filled by formatBalance on the worker thread before TRADE_SUCCESS is posted, then read on
	 * the UI thread by tradeSuccessStatus.
	 */
	private String cardBalance; // 余额


	/**
	 * Created only when both checks in startBusiness pass; the handler and onFinish cancel it.
	 */
	private MyCountDown mc;

	private Button resultBack;

	private RelativeLayout balancingLayout;
	private RelativeLayout balanceResultLayout;

	private TextView countDown;
	private TextView transactionResult;

	/**
	 * Values for msg.what sent to the handler; every value except TRADE_SUCCESS leads to the
	 * failure layout.
	 */
	private static final int TRADE_SUCCESS = 0;
	private static final int TRADE_FAILED = -1;
	private static final int TIME_OUT = -2;

	private static final int MAC_ERROR_PHONE = -6;
	private static final int MAC_ERROR_MSG8583 = -7;
	/**
	 * The inner 8583 response code, kept so processIcCard can pass it back to the reader.
	 */
	private String responseCode;
	private static final int TRADE_AFTER_FAILED = -101;
	/**
	 * While true, the back key shows a toast instead of leaving; the handler and the countdown's
	 * onFinish clear it.
	 */
	private boolean sending = true;
	// 调交易耗时操作时，UI不会等待，需异步通知UI操作结果
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// Any result ends the in-flight state and stops the countdown before the layout
			// changes.
			sending = false;
			mc.cancel();
			switch (msg.what) {
			case TRADE_SUCCESS:
				tradeSuccessProcess();

				break;
			case TRADE_FAILED:
				// A null message object becomes an empty string so the balance_failed format still
				// gets an argument.
				tradeFailedProcess((String) (msg.obj == null ? "" : msg.obj));
				break;

			// Goes straight to the failure layout without processIcCard, so a reader error during
			// IC completion does not start another completion.
			case TRADE_AFTER_FAILED:
				tradeFailedStatus((String) (msg.obj == null ? "" : msg.obj));
				break;

			// Timeouts and MAC errors also skip processIcCard and only show the failure layout.
			case TIME_OUT:
				tradeFailedStatus(getString(R.string.balance_out));
				break;

			case MAC_ERROR_PHONE:
				tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
				break;
			case MAC_ERROR_MSG8583:
				tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.balance_query);
		// setupView must come first because the countdown's onTick writes into the countDown view
		// it looks up.
		setupView();
		startBusiness();
	}

	/**
	 * Looks up views in the current layout; tradeFailedStatus calls it again after re-inflating,
	 * since setContentView replaces every view reference.
	 */
	private void setupView() {

		balancingLayout = (RelativeLayout) findViewById(R.id.balance_ing_layout);
		balanceResultLayout = (RelativeLayout) findViewById(R.id.balance_result_layout);

		countDown = (TextView) findViewById(R.id.second_change);
		transactionResult = (TextView) findViewById(R.id.transaction_result);
		resultBack = (Button) findViewById(R.id.result_back);
		resultBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MFBalanceQuery.this, UINavi.class);
				AppContext.whichPage = NaviPage.TOOL;

				startActivity(i);
				finish();
			}
		});
	}

	/**
	 * 网络检测及设备检测 启动交易
	 */
	private void startBusiness() {
		// If either check fails, the failure layout is shown without starting the countdown or the
		// worker thread, so mc stays null.
		if (Tools.isNetAvail(this)) {
			if (Tools.checkBtLink(DevizeType.MF)) {
				// 60000 ms with 1000 ms ticks; onTick shows whole seconds left, so 59500 ms
				// remaining displays 59.
				mc = new MyCountDown(60000, 1000);
				mc.start();

				sending = true;
				// The network exchange runs off the UI thread, and its results come back only
				// through handler messages.
				new Thread() {
					@Override
					public void run() {
						try {
							requestTrxPurchase();
						} catch (Exception e) {
							// Any exception that escapes requestTrxPurchase is shown as a failure
							// tagged ":E27".
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E27");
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
	 * 余额查询请求
	 */
	public void requestTrxPurchase() {
		UnionPayBean unionPayBean = new UnionPayBean();

		// The entry mode and PIN fields depend on the card type and on whether pinBlock is the
		// sixteen-F string; only when it differs are the PIN block and security control info set.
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
			// Only IC cards get PAN, expiry, sequence number and field55 set here; a magnetic
			// card's only card field is the track 2 data set below.
			unionPayBean.setPan(AppContext.debitCardNoField2);
			unionPayBean.setDateExpiration(AppContext.validity);
			unionPayBean.setCardSequenceNumber(AppContext.panSerial);
			unionPayBean.setICSystemRelated(AppContext.field55);
			unionPayBean.setNetMngInfoCode("000");
			unionPayBean.setTerminalAbility("5");
			unionPayBean.setCardConditionCode("0");

		}

		// Fields set for every card type, including types matching neither branch above.
		unionPayBean.setProcessCode("310000");
		unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
		unionPayBean.setPosConditionCode("00");
		unionPayBean.setTrack2(AppContext.track2Data);
		unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
		unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
		unionPayBean.setCurrencyCode("156");
		unionPayBean.setMsgTypeCode("01");
		unionPayBean.setBatchNo(AppContext.batchNo);
		unionPayBean.setOperator("01 ");

		ExtendPayBean extendPayBean = new ExtendPayBean();
		extendPayBean.setUnionPayBean(unionPayBean);
		extendPayBean.setTransType(TransType.BALANCE);

		try {
			// If generateMacWithPos is called during encoding, its IllegalStateException lands in
			// the last catch and shows error_other_code.
			byte[] data8583 = PosMessageEncoder.encoding(extendPayBean, this);

			// 报文
			RequestTransBean requestTransBean = new RequestTransBean();

			// The transport wrapper carries the device ID, the login and MAC keys and the operator
			// code from AppContext along with the encoded bytes.
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			requestTransBean.setData(data8583);

			BusinessBSImpl businessBSImpl = new BusinessBSImpl();
			ResponseTransBean responseTransBean = businessBSImpl.send(requestTransBean);

			// This outer code reports the transport exchange. The bank's answer is the inner
			// response code in the decoded 8583 message. Outer codes other than 00, 01, 02 and 10
			// show the generic error text.
			if ("00".equals(responseTransBean.responseCode)) { // 访问成功
				UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);

				this.responseCode = resBean.getResponseCode();
				if ("00".equals(responseCode)) {// 交易成功

					// Formatting happens before the message is posted so the UI thread finds the
					// balance ready.
					this.cardBalance = formatBalance(resBean.getAdditionalAmount());
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);

				} else {
					// A non-00 inner code is turned into display text through msgCodeMap under the
					// BALANCE code type.
					String errorMsg = AppContext.msgCodeMap.getByCode(responseCode, CodeType.BALANCE);

					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
				}

			} else if ("01".equals(responseTransBean.responseCode)
					|| "02".equals(responseTransBean.responseCode)) { // mac校验失败
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));

			} else if ("10".equals(responseTransBean.responseCode)) { // 网络失败
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_trade_time_out)); // 交易超时
			} else {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
			}

		} catch (TimeOutException e) {
			LefuLogger.error("Trading failed-2", e);
			UIHelper.sendMsgToHandler(handler, TIME_OUT);

		} catch (MacCheckException e) {
			LefuLogger.error("Trading failed-2", e);
			// errorType 1 maps to the phone-side MAC message; any other value maps to the 8583 MAC
			// message.
			if (1 == e.errorType) {

				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);

			} else {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);

			}

		} catch (Exception e) {
			LefuLogger.error("Trading failed-2", e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code)); // 其它异常情况

		}

	}

	/**
	 * For IC cards the completion on the reader starts in parallel, and the result screen is shown
	 * without waiting for it.
	 */
	private void tradeSuccessProcess() {
		sending = false;
		mc.cancel();
		if ("IC_CARD".equals(AppContext.cardType)) {
			processIcCard();
		}
		tradeSuccessStatus();

	}

	/**
	 * Passes the inner response code and field55 to the reader on a new thread; only reader errors
	 * post a message, and TRADE_AFTER_FAILED replaces whatever screen is showing with the failure
	 * layout.
	 */
	private void processIcCard() {

		new Thread() {
			public void run() {
				try {
					PBOCOnlineData onlineData = new PBOCOnlineData();
					onlineData.setAuthRespCode(responseCode);
					onlineData.setOnlineData(AppContext.field55);

					LefuLogger.info("undo trading, responseCode:" + responseCode);
					AppContext.mfapi.MfonlineDataProcess(onlineData, new PBOCOnlineDataProcessListener() {
						@Override
						public void onError(int errCode, String errorMsg) {
							LefuLogger.info("arg1=========:" + errorMsg);

							UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":E30#") + errCode);
						}

						public void onPBOCOnlineDataProcess(OnlineDataProcessResult arg0) {
							LefuLogger.info("cdsccsa");
						}
					});
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":E31"));
					LefuLogger.error("onlineDataProcess error:", e);
				}

			}
		}.start();
	}

	/**
	 * 交易成功，显示查询结果
	 */
	private void tradeSuccessStatus() {

		// A different layout replaces the one from setupView, and its back and return controls go
		// to this activity's onClick.
		setContentView(R.layout.balance_query_result);
		TextView title = (TextView) findViewById(R.id.main_head_title);
		title.setText(getString(R.string.yecx_result_title));
		((TextView) findViewById(R.id.balance)).setText(cardBalance);

		// The time shown is the phone's local time when the screen is drawn, not a value from the
		// reply.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String datetime = sdf.format(new Date());
		((TextView) findViewById(R.id.balance_time)).setText(datetime);
		((TextView) findViewById(R.id.balance_cardno)).setText(AppContext.debitCardNoForShow);

		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.balance_return).setOnClickListener(this);
	}

	/**
	 * 格式化余额字段
	 */
	private String formatBalance(String balance) {
		// The character 13 places from the end marks the sign and the last 12 digits are divided
		// by 100; "D000000012345" gives "￥-123.45" and "C000000012345" gives "￥123.45".
		String sign = balance.length() > 12 && balance.charAt(balance.length() - 13) == 'D' ? "-" : "";
		balance = balance.substring(balance.length() - 12, balance.length());
		Double convertBalanceDouble = Double.parseDouble(balance) / 100;
		balance = String.format("%.2f", convertBalanceDouble);

		return "￥" + sign + balance;
	}


	/**
	 * Mirrors tradeSuccessProcess: IC completion first, then the failure layout.
	 */
	private void tradeFailedProcess(String msg) {
		sending = false;
		mc.cancel();
		if ("IC_CARD".equals(AppContext.cardType)) {
			processIcCard();
		}
		tradeFailedStatus(msg);

	}

	/**
	 * Re-inflates balance_query and re-runs setupView because the success layout may have replaced
	 * it, which also rebinds the result_back button.
	 */
	private void tradeFailedStatus(String msg) {
		setContentView(R.layout.balance_query);
		setupView();

		this.balancingLayout.setVisibility(View.INVISIBLE);
		this.balanceResultLayout.setVisibility(View.VISIBLE);

		// Wraps the specific reason in the balance_failed format string.
		msg = getResources().getString(R.string.balance_failed, msg);
		this.transactionResult.setText(msg);

		this.transactionResult.setTextColor(getResources().getColor(R.color.black));

	}

	/**
	 * Clears the previous state, then sends the hex string with sixteen '0' characters appended to
	 * the reader for MAC calculation.
	 */
	@Override
	public String generateMacWithPos(String s) {
		oldMac = null;
		mac = null;
		macError = false;
		// 丢给mpos 算mac
		AppContext.mfapi.MfcalculateMac(Tools.hexString2ByteArray(s + "0000000000000000"), new CalcMacListener() {
			@Override
			public void onError(int arg0, String arg1) {
				macError = true;
			}

			@Override
			public void onCalcMacSucc(byte[] arg) {
				try {
					// Runs on the reader's callback thread, which is why oldMac is volatile; the
					// polling loop picks up the value.
					oldMac = new String(arg, "US-ASCII");
				} catch (UnsupportedEncodingException e) {
				}
			}
		});
		// mac结果有延迟，轮询等待新的结果
		int i = 0;
		// Polls every 200 ms, up to 101 times (about 20 s), until the device callback writes a new
		// MAC or reports an error. If no MAC arrives, the request is aborted with an exception.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				// An error ends the wait at once and leaves mac null, which leads to the exception
				// below.
				if (macError) {
					break;
				}
				if (oldMac != null) {
					mac = oldMac;
					break;
				}
				i++;
			} catch (InterruptedException e) {
			}
		}

		if (mac == null) {
			throw new IllegalStateException("MAC calculation failed");
		}
		return mac;
	}

	/**
	 * Both the header back arrow and the return button open UINavi on the TOOL page and close this
	 * activity.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.main_head_back:
		case R.id.balance_return:
			Intent intent = new Intent(this, UINavi.class);
			AppContext.whichPage = NaviPage.TOOL;

			startActivity(intent);
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Volume keys are consumed with no action, back is blocked while sending, and other keys get
	 * default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {

		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

		} else if (KeyEvent.KEYCODE_BACK == keyCode) {

			if (sending) {
				Tools.showToast(MFBalanceQuery.this, getString(R.string.trading));
			} else {
				Intent i = new Intent(MFBalanceQuery.this, UINavi.class);
				AppContext.whichPage = NaviPage.TOOL;

				startActivity(i);
				finish();
			}
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	// 定义一个倒计时的内部类
	class MyCountDown extends CountDownTimer {

		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division drops the fraction, so 1999 ms remaining shows 1.
			long sec = millisUntilFinished / 1000;
			countDown.setText("" + sec);

		}

		/**
		 * After 60 s without a handler message this shows a failure and re-enables back; a message
		 * that arrives later still runs through the handler and replaces this screen.
		 */
		@Override
		public void onFinish() {
			countDown.setText("0");
			sending = false;
			if (null != mc) {
				mc.cancel();
			}
			tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
		}

	}

	/**
	 * Cancels the countdown so its callbacks stop updating views once the activity is destroyed,
	 * and drops the handler reference.
	 */
	@Override
	protected void onDestroy() {
		if (mc != null) {
			mc.cancel();
		}
		handler = null;
		super.onDestroy();
	}
}
