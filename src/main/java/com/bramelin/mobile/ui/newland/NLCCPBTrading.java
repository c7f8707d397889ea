/*
 * Runs one credit card repayment on a card reader and shows whether it succeeded. onCreate builds
 * the views, then starts a 60-second on-screen countdown and a worker thread that builds an ISO
 * 8583 request from values held in AppContext, sends it, and decodes the reply. The worker reports
 * the outcome as a code posted to handler, which switches the layout to the result panel and, for
 * IC cards, ends the reader's PBOC session on another thread. The sending flag links these parts:
 * it blocks the back key until some outcome has been shown. The encoder and decoder get this
 * activity as the InteractWithPos collaborator, through which generateMacWithPos asks the reader
 * for a MAC.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.request.RequestTransBean;
import com.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.bramelin.mobile.client.business.BusinessCCPBImpl;
import com.bramelin.mobile.client.core1.TimeOutException;
import com.bramelin.mobile.iso8583.ExtendPayBean;
import com.bramelin.mobile.iso8583.InteractWithPos;
import com.bramelin.mobile.iso8583.PosMessageDecoder;
import com.bramelin.mobile.iso8583.PosMessageEncoder;
import com.bramelin.mobile.iso8583.UnionPayBean;
import com.bramelin.mobile.iso8583.utils.ISO8583Utile;
import com.bramelin.mobile.iso8583.utils.MacCheckException;
import com.bramelin.mobile.iso8583.utils.TransType;
import com.bramelin.mobile.ui.common.CCPBInputAmount;
import com.bramelin.mobile.ui.common.CCPBMain;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.newland.controller.Listener.EndPBOCListener;
import com.newland.controller.Listener.GetMACListener;

public class NLCCPBTrading extends Activity implements View.OnClickListener,
		InteractWithPos {

	/**
	 * Codes that sendTradeData and processIcCard post to handler; each one picks a result branch
	 * in handleMessage.
	 */
	private static final int TRADE_FAILED = -1;
	private static final int TIME_OUT = -2;
	private static final int MAC_ERROR_MSG8583 = -7;
	private static final int MAC_ERROR_PHONE = -6;
	private static final int TRADE_AFTER_FAILED = -101;
	private static final int TRADE_SUCCESS = 0;

	// 倒数计时
	private MyCountDown countDownTimer;
	// 正在支付
	private RelativeLayout payBackingLayout;
	// 支付结果
	private RelativeLayout paybackResultLayout;
	// 计时器
	private TextView countDown;
	// 交易结果
	private TextView transactionResult;

	/**
	 * Written by the reader's GetMACListener callback and read by the thread polling in
	 * generateMacWithPos, so they are volatile.
	 */
	private volatile String mac = null;
	private volatile String oldMac = null;

	/**
	 * Starts true so that the back key is blocked from the moment the screen opens; set to false
	 * once an outcome is shown or the network check fails.
	 */
	private boolean sending = true;

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// Every outcome, including a failed endPBOC, first clears sending and raises the
			// AppContext refresh flags for the repayment data and history of the card in
			// creditCardNoField48.
			sending = false;
			AppContext.needUpdatePayBackData = true;
			AppContext.whichCardNo = AppContext.creditCardNoField48;
			AppContext.needUpdatePayBackHistory = true;

			switch (msg.what) {
			case TIME_OUT:// 超时

				tradeFailedStatus(getString(R.string.error_operator_timeout,
						getString(R.string.error_net)));
				tradeAfterProcess();
				break;

			case TRADE_SUCCESS:// 成功

				tradeAfterProcess();
				tradeSuccessStatus();
				break;
			case TRADE_FAILED:// 失败

				tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
				tradeAfterProcess();
				break;

			// Posted only by processIcCard, so it shows the error without calling
			// tradeAfterProcess, which would start endPBOC again.
			case TRADE_AFTER_FAILED:

				String result = (msg.obj == null ? "" : (String) msg.obj);
				tradeFailedStatus(result);
				break;

			case MAC_ERROR_PHONE:

				tradeFailedStatus(getString(R.string.error_trade,
						getString(R.string.error_phone_mac)));
				tradeAfterProcess();

				break;
			case MAC_ERROR_MSG8583:

				tradeFailedStatus(getString(R.string.error_trade,
						getString(R.string.error_msg_8583_mac)));
				tradeAfterProcess();

				break;

			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.ccpb_transaction_layout);

		setupView();
		startBusiness();
	}

	private void setupView() {
		payBackingLayout = (RelativeLayout) findViewById(R.id.payback_ing_layout);
		paybackResultLayout = (RelativeLayout) findViewById(R.id.payback_result_layout);
		countDown = (TextView) findViewById(R.id.second_change);
		transactionResult = (TextView) findViewById(R.id.transaction_result);

		findViewById(R.id.swipe_continue).setOnClickListener(this);
		findViewById(R.id.result_back).setOnClickListener(this);

	}

	private void startBusiness() {

		if (Tools.isNetAvail(NLCCPBTrading.this)) {

			// Counts down 60 seconds in one-second ticks; the timer only updates the display and
			// never ends the trade.
			countDownTimer = new MyCountDown(60 * 1000, 1000);
			countDownTimer.start();

			// The network call blocks, so it runs off the UI thread; results come back through
			// handler.
			new Thread(){
				public void run() {
					sendTradeData();
				};
			}.start();

		} else {
			// With no network no request is sent, so the back key is released at once.
			sending = false;
			tradeFailedStatus(getString(R.string.network_not_connected));
		}

	}

	/**
	 * Builds the request fields, encodes and sends them, and turns every path, including
	 * exceptions, into exactly one handler message.
	 */
	private void sendTradeData() {
		try {

			UnionPayBean unionPayBean = new UnionPayBean();

			if ("MAGNETIC_CARD".equals(AppContext.cardType)) {// 磁条卡

				// An all-F PIN block is read as no PIN, so only the PIN branch sets the PIN and
				// the security control info.
				if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {// 未输入密码

					unionPayBean.setPosEntryModeCode("022");
				} else {
					unionPayBean.setPosEntryModeCode("021");// pos输入模式码
					unionPayBean.setPin(AppContext.pinBlock);
					unionPayBean.setSecurityControlInfo("1000000000000000");

				}

			} else if ("IC_CARD".equals(AppContext.cardType)) {// IC卡

				if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {

					unionPayBean.setPosEntryModeCode("052");
				} else {

					unionPayBean.setPosEntryModeCode("051");

					unionPayBean.setPosPinCaptureCode("12");
					unionPayBean.setPin(AppContext.pinBlock);
					unionPayBean.setSecurityControlInfo("1000000000000000");
				}

				unionPayBean.setDateExpiration(AppContext.validity);
				unionPayBean
						.setCardSequenceNumber(AppContext.panSerial);
				unionPayBean
						.setICSystemRelated(AppContext.field55);
				unionPayBean.setNetMngInfoCode("000");
				unionPayBean.setTerminalAbility("5");
				unionPayBean.setCardConditionCode("0");
			}

			unionPayBean.setAmount(AppContext.amount);
			unionPayBean
					.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
			unionPayBean.setPosConditionCode("00");
			unionPayBean.setTrack2(AppContext.track2Data);

			unionPayBean.setCardAcceptorTerminalId(AppContext
					.getTerminalCode());
			unionPayBean.setCardAcceptorId(AppContext.getStoreCode());

			// 信用卡卡号
			unionPayBean
					.setAdditionalData48(AppContext.creditCardNoField48);

			unionPayBean.setCurrencyCode("156");

			unionPayBean.setProcessCode("003000");

			unionPayBean.setMsgTypeCode("22");// 消息类型码

			unionPayBean.setBatchNo(AppContext.batchNo);

			// Only large-amount repayments carry AppContext.idNoForCCPB as the source batch
			// number.
			if (AppContext.isBigBankCCPB) {// 如果是大额银行卡还款，需要填充原批次号字段

				unionPayBean.setSourceBatchNo(AppContext.idNoForCCPB);
			}

			ExtendPayBean extendPayBean = new ExtendPayBean();

			extendPayBean.setUnionPayBean(unionPayBean);

			extendPayBean.setTransType(TransType.CREDIT_CARD_PAY);

			// Passing this activity lets the encoder reach generateMacWithPos.
			byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);

			LefuLogger.info("sendData length:" + sendData.length);

			RequestTransBean requestTransBean = new RequestTransBean();
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			requestTransBean.setData(sendData);

			LefuLogger.info("ccpb trading send..");

			BusinessCCPBImpl businessCCPBImpl = new BusinessCCPBImpl();
			ResponseTransBean responseTransBean = businessCCPBImpl
					.send(requestTransBean);

			String responseCode = responseTransBean.responseCode;

			// The transport response code is checked first; only "00" means msg8583 holds a reply
			// worth decoding. "01" and "02" are shown as a phone MAC failure, "10" as a timeout,
			// and anything else as a generic error.
			if ("00".equals(responseCode)) {// 通信成功

				byte[] read8583 = responseTransBean.msg8583;

				UnionPayBean resBean = PosMessageDecoder.decoding(read8583,
						this);

				String backResponseCode = resBean.getResponseCode();

				if ("00".equals(backResponseCode)) {// 交易成功
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);

				} else {// 交易失败

					// Host response codes other than "00" are turned into readable text through
					// msgCodeMap under CodeType.CCPB.
					String errorMsg = AppContext.msgCodeMap
							.getByCode(backResponseCode, CodeType.CCPB);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
				}

			} else if ("02".equals(responseCode)
					|| "01".equals(responseCode)) {// 手机端验mac未成功

				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_phone_mac));
			} else if("10".equals(responseCode)){ //中心超时
				
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_trade_time_out));
			} else {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_other_code));
			}

		} catch (TimeOutException e) {

			LefuLogger.error("Trading failed-2", e);
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {

			LefuLogger.error("Trading failed-2", e);

			// errorType 1 is reported as a phone-side MAC failure; any other value as a failure of
			// the 8583 message MAC.
			if (1 == e.errorType) {// 手机验证未成功
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else {// 8583验证未成功

				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}

		} catch (Exception e) {
			LefuLogger.error("Trading failed-2", e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
					getString(R.string.error_other_code));
		}

	}

	/**
	 * Only IC cards need the reader's PBOC session closed after the trade; magnetic card trades
	 * need nothing more.
	 */
	private void tradeAfterProcess() {

		if ("IC_CARD".equals(AppContext.cardType)) // IC卡

			processIcCard();

	}

	/**
	 * endPBOC runs on its own thread; its listener only logs the result. Only an exception thrown
	 * by the call itself is shown to the user, as TRADE_AFTER_FAILED.
	 */
	private void processIcCard() {

		new Thread() {
			public void run() {
				try {
					AppContext.newLandPos.endPBOC(new EndPBOCListener() {

						@Override
						public void result(int eventId) {
							if (eventId == 0) {
								LefuLogger.info("ccpbtrading, endPBOC succ");
							} else {
								LefuLogger.info("ccpbtrading, endPBOC fail");
							}

						}
					});

				} catch (Exception e) {

					UIHelper.sendMsgToHandler(
							handler,
							TRADE_AFTER_FAILED,
							getString(R.string.error_call_dev, ":D61")
									+ getString(R.string.error_conform_order));

					LefuLogger.error("onlineDataProcess error:", e);
				}
			};
		}.start();

	}

	private void tradeSuccessStatus() {

		sending = false;

		if (countDownTimer != null) {
			countDownTimer.cancel();
		}

		payBackingLayout.setVisibility(View.INVISIBLE);
		paybackResultLayout.setVisibility(View.VISIBLE);

		transactionResult.setText(R.string.ccpb_pay_result_ok);
		transactionResult
				.setTextColor(getResources().getColor(R.color.login_orange));
		transactionResult.setBackgroundResource(R.drawable.traded_success_bg);
	}

	/**
	 * A null or empty reason is formatted into the failure text as an empty string, so the base
	 * message still shows.
	 */
	private void tradeFailedStatus(String reason) {

		sending = false;

		if (countDownTimer != null) {
			countDownTimer.cancel();
		}

		payBackingLayout.setVisibility(View.INVISIBLE);
		paybackResultLayout.setVisibility(View.VISIBLE);

		if (TextUtils.isEmpty(reason))
			reason = "";
		reason = getString(R.string.ccpb_pay_result_failed, reason);

		transactionResult.setText(reason);
		transactionResult.setTextColor(getResources().getColor(R.color.black));
		transactionResult.setBackgroundResource(R.drawable.check_blank_bg);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.result_back:

			Intent intent = new Intent(this, CCPBMain.class);
			startActivity(intent);

			Tools.resetDevice(DevizeType.ME30);

			finish();
			break;

		case R.id.swipe_continue:
			Intent i = new Intent(this, CCPBInputAmount.class);
			startActivity(i);

			Tools.resetDevice(DevizeType.ME30);
			finish();
			break;

		default:
			break;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Volume keys skip both branches and return true, which consumes them; other keys except
		// back go to the default handling.
		boolean bool = true;
		if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN
				&& keyCode != KeyEvent.KEYCODE_VOLUME_UP) {

			if (KeyEvent.KEYCODE_BACK == keyCode) {

				// While sending, back only shows a toast and is consumed, so the user cannot leave
				// in the middle of a trade.
				if (sending) {
					Tools.showToast(NLCCPBTrading.this, getString(R.string.trading));

				} else {
					this.finish();
				}
			} else {
				bool = super.onKeyDown(keyCode, event);
			}
		}

		return bool;
	}

	@Override
	public String generateMacWithPos(String macXORSource) {

		mac = null;
		oldMac = null;
		AppContext.newLandPos.getMAC(macXORSource,
				new GetMACListener() {

					@Override
					public void result(String str, int eventId) {

						if (eventId == 0) {

							oldMac = str;
							LefuLogger.info("get mac:" + oldMac);

						} else {
							LefuLogger.info("计算mac失败:"
									+ AppContext.msgCodeMap.getByCode(
											eventId, CodeType.NL));
						}

					}
				});

		int i = 0;
		while (i <= 100) {
			try {

				Thread.sleep(200);

				LefuLogger.info("sleep " + "oldMac" + oldMac + ",mac:" + mac);

				if (oldMac != null) {

					// Copying oldMac into mac only after a non-null callback value keeps a stale
					// MAC from an earlier call from being returned.
					mac = oldMac;

					break;
				}

				i++;

			} catch (InterruptedException e) {
				// an interrupted wait is retried without counting
			}
		}

		LefuLogger.info("generate mac: " + mac);

		return mac;

	}

	@Override
	protected void onDestroy() {

		handler = null;
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		super.onDestroy();
	}

	class MyCountDown extends CountDownTimer {

		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates, so 59,999 ms left is shown as 59.
			long time = millisUntilFinished / 1000;

			countDown.setText(time + "");
		}

		/**
		 * The outcome is left to the worker thread, which always posts one.
		 */
		@Override
		public void onFinish() {
			// Ending the countdown does not clear sending or show a result.
			countDown.setText("0");

			if (countDownTimer != null) {
				countDownTimer.cancel();
			}
		}
	}

}
