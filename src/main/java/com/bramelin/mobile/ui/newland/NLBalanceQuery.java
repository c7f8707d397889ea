/*
 * Runs a card balance inquiry on screen. On creation it checks the network and the Bluetooth link
 * to the reader, starts a 60-second countdown, and on a background thread builds an 8583 balance
 * request from card data held in AppContext, sends it and decodes the reply. Each outcome reaches
 * the handler as a message code; the handler runs on the main thread, stops the timer and shows
 * either the success layout or the failure panel. For IC cards the reader's PBOC session is ended
 * after either outcome. The sending flag, cleared on every outcome, decides whether Back may leave
 * the screen.
 */
package com.bramelin.mobile.ui.newland;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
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
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.newland.controller.Listener.EndPBOCListener;
import com.newland.controller.Listener.GetMACListener;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NLBalanceQuery extends Activity implements InteractWithPos,
		View.OnClickListener {

	/**
	 * Holds the waiting panel with the countdown; tradeFailedStatus hides it and shows
	 * balanceResultLayout in its place.
	 */
	private RelativeLayout balancingLayout;

	private RelativeLayout balanceResultLayout;

	private TextView countDown; // 等待时间

	private TextView transactionResult; // 显示交易结果

	private Button resultBack; // 交易结果返回按钮

	/**
	 * Message codes that the worker threads post to handler as msg.what; TRADE_FAILED and
	 * TRADE_AFTER_FAILED carry the reason text in msg.obj.
	 */
	private static final int TRADE_FAILED = -1;
	private static final int TIME_OUT = -2;
	private static final int MAC_ERROR_PHONE = -6;
	private static final int MAC_ERROR_MSG8583 = -7;
	/**
	 * Posted when ending the IC session itself fails, so its handling only updates the screen and
	 * does not end the session again.
	 */
	private static final int TRADE_AFTER_FAILED = -101;
	private static final int TRADE_SUCCESS = 0;

	private MyCountDown mc;

	/**
	 * Set on the worker thread from the decoded reply and later only logged by processIcCard.
	 */
	private String responseCode;

	/**
	 * Volatile because the reader's MAC callback writes it while generateMacWithPos reads it in
	 * its polling loop on another thread.
	 */
	private volatile String oldMac = null;
	private String mac = null;
	/**
	 * True while a request is outstanding, and onKeyDown then refuses Back; every success, failure
	 * and timeout path clears it.
	 */
	private boolean sending = true;
	/**
	 * Created on the main thread, so handleMessage runs there and may touch views; it stops the
	 * countdown first so the timer cannot report a timeout over a result already shown.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			sending = false;
			if (mc != null) {
				mc.cancel();
			}
			switch (msg.what) {
			case TRADE_SUCCESS:
				tradeSuccessProcess();
				break;
			case TRADE_FAILED:
				tradeFailedProcess(msg.obj == null ? "" : (String)msg.obj);
				break;
			case TIME_OUT:
				tradeFailedProcess(getString(R.string.balance_out));
				break;
			case MAC_ERROR_PHONE:
				tradeFailedProcess(getString(R.string.error_trade,
						getString(R.string.error_phone_mac)));
				break;
			case MAC_ERROR_MSG8583:
				tradeFailedProcess(getString(R.string.error_trade,
						getString(R.string.error_msg_8583_mac)));
				break;
			case TRADE_AFTER_FAILED:
				// Goes straight to the failure screen instead of tradeFailedProcess, so a failed
				// endPBOC does not start another endPBOC.
				tradeFailedStatus(msg.obj == null ? "" : (String)msg.obj);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.balance_query);
		// setupView must run before startBusiness, which may call tradeFailedStatus or start a
		// timer that writes to countDown.
		setupView();
		startBusiness();
	}

	private void setupView() {
		balancingLayout = (RelativeLayout) this
				.findViewById(R.id.balance_ing_layout);

		balanceResultLayout = (RelativeLayout) this
				.findViewById(R.id.balance_result_layout);

		countDown = (TextView) this.findViewById(R.id.second_change);

		transactionResult = (TextView) this
				.findViewById(R.id.transaction_result);

		resultBack = (Button) this.findViewById(R.id.result_back);
		resultBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	// 数据请求
	private void startBusiness() {
		// Both prechecks fail fast on the main thread: no timer or thread starts, and the failure
		// panel appears at once with sending cleared.
		if (Tools.isNetAvail(this)) {
			if (Tools.checkBtLink(DevizeType.ME30)) {
				// 60 s in total with a tick each second; onTick shows whole seconds left, e.g.
				// 59999 ms remaining shows 59.
				mc = new MyCountDown(60 * 1000, 1 * 1000);
				mc.start();
				sending = true;
				// The network exchange runs off the main thread, and its results reach the UI only
				// through handler messages.
				new Thread() {
					@Override
					public void run() {
						try {
							requestTrxPurchase();
						} catch (Exception e) {

							// Reached only by an exception escaping requestTrxPurchase, whose send
							// section already catches Exception, so this covers failures while the
							// request bean is built.
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
									getString(R.string.error_call_dev, ":D28"));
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
	 * Builds the request, sends it and posts one outcome code to handler; it blocks while sending,
	 * so it runs on the worker thread started by startBusiness.
	 */
	public void requestTrxPurchase() {
		// 组装8583报文
		UnionPayBean unionPayBean = new UnionPayBean();
		// Entry mode depends on the card type and on whether the pin block equals the fixed
		// sixteen-F value; only when it differs are the PIN block and security info set. A card
		// type matching neither branch gets no entry mode.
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
			// Only IC cards carry PAN, expiry, sequence number and field 55 chip data; magnetic
			// cards send only the common fields below, including track 2.
			unionPayBean.setPan(AppContext.debitCardNoField2);
			unionPayBean.setDateExpiration(AppContext.validity);
			unionPayBean.setCardSequenceNumber(AppContext.panSerial);
			unionPayBean.setICSystemRelated(AppContext.field55);
			unionPayBean.setNetMngInfoCode("000");
			unionPayBean.setTerminalAbility("5");
			unionPayBean.setCardConditionCode("0");
		}

		// Fields common to every card type, set after the branch so the card-specific values above
		// are kept.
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
			// 组装8583结束
			byte[] data8583 = PosMessageEncoder.encoding(extendPayBean, this);
			RequestTransBean requestTransBean = new RequestTransBean();
			// The transport envelope carries the device ID, session keys and operator code from
			// AppContext alongside the encoded message.
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			requestTransBean.setData(data8583);
			BusinessBSImpl businessBSImpl = new BusinessBSImpl();
			ResponseTransBean responseTransBean = businessBSImpl
					.send(requestTransBean);
			// The outer code is the transport result; the inner responseCode comes from the
			// decoded 8583 reply. An outer code other than 00, 01, 02 or 10 is reported as
			// error_other_code.
			if ("00".equals(responseTransBean.responseCode)) {
				UnionPayBean resBean = PosMessageDecoder.decoding(
						responseTransBean.msg8583, this);
				responseCode = resBean.getResponseCode();
				if ("00".equals(responseCode)) {
					// cardBalance is written before TRADE_SUCCESS is posted, so tradeSuccessStatus
					// on the main thread reads the value from this reply.
					cardBalance = formatBalance(resBean.getAdditionalAmount());
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				} else {
					// A non-00 inner code is turned into text through the balance code table and
					// shown as the failure reason.
					String errorMsg = AppContext.msgCodeMap.getByCode(responseCode, CodeType.BALANCE);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
				}
			} else if ("01".equals(responseTransBean.responseCode)
					|| "02".equals(responseTransBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_phone_mac));
			} else if ("10".equals(responseTransBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_trade_time_out));
			} else {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_other_code));
			}
		} catch (TimeOutException e) {
			LefuLogger.error("Trading failed-2", e);
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
			LefuLogger.error("Trading failed-2", e);
			// errorType 1 maps to the phone MAC message, and any other value to the 8583 MAC
			// message.
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {
			LefuLogger.error("Trading failed-2", e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
					getString(R.string.error_other_code));
		}
	}

	// 交易成功处理
	private void tradeSuccessProcess() {
		// Starts ending the IC session in the background, then shows the result without waiting
		// for endPBOC to finish.
		sending = false;
		mc.cancel();
		if ("IC_CARD".equals(AppContext.cardType)) {
			processIcCard(true);
		}
		tradeSuccessStatus();
	}
	
	
	/**
	 * Calls endPBOC on its own thread because it talks to the reader; the listener ignores the
	 * event id, and a thrown exception is reported as TRADE_AFTER_FAILED with code D31.
	 */
	private void processIcCard(final boolean success){
		new Thread() {
			public void run() {
				try {
					LefuLogger.info("balance query, responseCode:"
							+ responseCode);
					AppContext.newLandPos
							.endPBOC(new EndPBOCListener() {

								@Override
								public void result(int eventId) {

								}
							});
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
							getString(R.string.error_call_dev, ":D31"));
					LefuLogger.error("onlineDataProcess error:", e);
				}
			}

		}.start();
	}

	private void tradeSuccessStatus() {
		// Replaces the whole layout, so views bound in setupView no longer belong to the screen;
		// Back and the return button then finish through onClick.
		setContentView(R.layout.balance_query_result);
		TextView balanceCardno;
		TextView balance;
		TextView balanceTime;
		((TextView) findViewById(R.id.main_head_title))
				.setText(getString(R.string.yecx_result_title));

		balance = (TextView) findViewById(R.id.balance);
		balance.setText(cardBalance);

		// The time shown is when the result screen is drawn, not a time taken from the reply.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		balanceTime = (TextView) findViewById(R.id.balance_time);
		balanceTime.setText(sdf.format(new Date()));

		balanceCardno = (TextView) findViewById(R.id.balance_cardno);
		balanceCardno.setText(AppContext.debitCardNoForShow);

		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.balance_return).setOnClickListener(this);
	}

	/**
	 * Written on the worker thread by formatBalance and read on the main thread by
	 * tradeSuccessStatus.
	 */
	private String cardBalance;

	/**
	 * Takes the last 12 characters as hundredths and adds a minus sign when the character just
	 * before them is D. Example: C000000012345 gives 000000012345, 12345 / 100 = 123.45, so
	 * ￥123.45; with D in place of C it gives ￥-123.45. Input shorter than 12 characters makes
	 * substring throw, which requestTrxPurchase reports as error_other_code.
	 */
	private String formatBalance(String balance) {
		String balance1 = balance.substring(balance.length() - 12,
				balance.length());
		LefuLogger.info("balance1=" + balance1);
		String cardBalance = String.format("%.2f",
				(Double.parseDouble(balance1)) / 100);
		// The length check keeps charAt in range when exactly 12 characters arrive.
		if (balance.length() > 12 && balance.charAt(balance.length() - 13) == 'D') {
			cardBalance = "-" + cardBalance;
		}
		return "￥" + cardBalance;
	}

	// 交易失败处理
	private void tradeFailedProcess(String reason) {
		// Reached from handler and from the timer's onFinish; both paths end any IC session before
		// showing the reason.
		sending = false;
		mc.cancel();
		if ("IC_CARD".equals(AppContext.cardType)) {
			processIcCard(false);
		}
		tradeFailedStatus(reason);
	}

	// 交易失败状态
	private void tradeFailedStatus(String reason) {
		// Re-sets the waiting layout and rebinds its views because another layout may be showing,
		// then swaps the waiting panel for the result panel. startBusiness also calls it directly
		// when a precheck fails.
		this.setContentView(R.layout.balance_query);
		setupView();

		balancingLayout.setVisibility(View.INVISIBLE);
		balanceResultLayout.setVisibility(View.VISIBLE);

		String string = this.getResources().getString(R.string.balance_failed,
				reason);
		transactionResult.setText(string);
		transactionResult.setTextColor(this.getResources().getColor(
				R.color.black));

	}

	/**
	 * Asks the reader for a MAC over the given source and blocks until the callback stores it in
	 * oldMac or the poll limit passes.
	 */
	@Override
	public String generateMacWithPos(String macXORSource) {
		oldMac = null;
		AppContext.newLandPos.getMAC(
				macXORSource, new GetMACListener() {

					@Override
					public void result(String result, int errCode) {
						if (errCode == 0) {
							oldMac = result;
							LefuLogger.info("get mac:" + oldMac);
						} else {
							// A failed MAC leaves oldMac null, so the loop runs to its limit and
							// returns null instead of stopping early.
							LefuLogger.info("计算mac失败:" + AppContext.msgCodeMap.getByCode(errCode, CodeType.NL));
						}
					}
				});
		// 轮询等待设备回调返回新的mac
		int total = 0;
		// Polls every 200 ms for up to about 101 rounds, roughly 20 s, and blocks the calling
		// thread meanwhile, so it must not run on the UI thread. oldMac is cleared before each
		// request, so any value set by the callback is new. If none arrives within the limit,
		// null is returned.
		while (true) {
			// An interrupt during sleep skips total++ for that round, and the loop goes on.
			try {
				Thread.sleep(200);
				LefuLogger.info("sleep oldMac" + oldMac + ",mac:" + mac);
				total++;
				if (oldMac != null) {
					mac = oldMac;
					break;
				} else if (total > 100) {
					mac = null;
					break;
				} else {
					continue;
				}
			} catch (InterruptedException e) {
			}
		}

		LefuLogger.info("generate mac: " + mac);
		return mac;
	}

	@Override
	public void onClick(View v) {
		// Both the header back arrow and the return button on the success layout close the screen.
		switch (v.getId()) {
		case R.id.main_head_back:
		case R.id.balance_return:
			finish();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed here and have no effect.
		if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode
				|| KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
			return true;
		}
		// Back: while a request is in progress it only shows a toast.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (sending) {
				Tools.showToast(this, getString(R.string.trading));
			} else {
				this.finish();
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	// 计时器
	class MyCountDown extends CountDownTimer {
		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates, so the display reads 0 only when onFinish sets it.
			long l = millisUntilFinished / 1000;
			countDown.setText("" + l);
		}

		@Override
		public void onFinish() {
			// After 60 s without a handler message, the query is treated as failed with a network
			// timeout reason, and any IC session is ended.
			countDown.setText("0");
			sending = false;
			if (mc != null) {
				mc.cancel();
			}
			tradeFailedProcess(getString(R.string.error_operator_timeout,
					getString(R.string.error_net)));
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the timer so onFinish cannot update a destroyed screen.
		if (mc != null) {
			mc.cancel();
		}
		handler = null;
		super.onDestroy();
	}

}
