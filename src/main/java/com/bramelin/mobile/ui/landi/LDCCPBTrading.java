/*
 * Runs one credit-card repayment transaction on screen. onCreate builds the views and, when the
 * network is up, starts a 60-second countdown and a worker thread. That thread packs the card data
 * held in AppContext into an ISO 8583 request, sends it and decodes the reply. The worker reports
 * its outcome as a message to the main-thread handler, which updates shared AppContext flags,
 * shows the success or failure panel and, for IC cards, starts a second worker that returns the
 * host response code to the card reader. The sending flag blocks the back key until a result is
 * shown, and generateMacWithPos gets MACs from the reader by polling fields that its callbacks
 * set.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landicorp.android.mpos.reader.PBOCOnlineDataProcessListener;
import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult;
import com.landicorp.android.mpos.reader.model.PBOCOnlineData;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.AppContext;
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

import java.io.UnsupportedEncodingException;

public class LDCCPBTrading extends Activity implements View.OnClickListener,
		InteractWithPos {
	/**
	 * Values of Message.what posted to handler; each selects one branch of handleMessage.
	 */
	private final static int TRADE_SUCCESS = 0;
	private final static int TRADE_FAILED = -1;
	private final static int TRADE_AFTER_FAILED = -101;
	private final static int MAC_ERROR_PHONE = -6;
	private final static int MAC_ERROR_MSG8583 = -7;

	private final static int TIME_OUT = -2;

	private RelativeLayout payBackingLayout;
	private RelativeLayout paybackResultLayout;
	private TextView countDown;
	private TextView transactionResult;
	private MyCountDown mc;

	/**
	 * Written by the reader's MAC callbacks on another thread and read by the polling loop in
	 * generateMacWithPos, hence volatile; mac holds the value last returned, oldMac the value last
	 * delivered.
	 */
	private volatile String mac = null;
	private volatile String oldMac = null;
	private volatile boolean macFailed = false;
	/**
	 * True from creation until a result is shown; while set, the back key only shows a toast.
	 */
	private boolean sending = true;
	/**
	 * Host response code from the decoded reply; keeps its initial value when no reply was
	 * decoded, and is what processIcCard hands to the reader.
	 */
	private String responseCode="99";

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
		if (Tools.isNetAvail(this)) {
			// 60 000 ms in total with 1 000 ms ticks, so the label counts down from about 59 to 0.
			mc = new MyCountDown(60 * 1000, 1000);
			mc.start();
			// Network I/O runs off the main thread; results come back only through handler
			// messages.
			new Thread() {
				public void run() {
					sendTradeData();
				}
			}.start();
		} else {
			// Nothing was sent, so the back key may close the screen at once.
			sending = false;
			tradeFailedStatus(getString(R.string.network_not_connected));
		}
	}

	private void sendTradeData() {

		
		try {
			UnionPayBean unionPayBean = new UnionPayBean();
			// Entry mode depends on card type and on whether the PIN block equals the fixed all-F
			// value: a match sets only the entry mode (022 or 052), and any other block also sets
			// the PIN and security info (021 or 051). A card type matching neither string gets no
			// entry mode.
			if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
				if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
					unionPayBean.setPosEntryModeCode("022");
				} else {
					unionPayBean.setPosEntryModeCode("021");
					unionPayBean.setPin(AppContext.pinBlock);
					unionPayBean.setSecurityControlInfo("1000000000000000");
				}
			} else if ("IC_CARD".equals(AppContext.cardType)) {
				if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
					unionPayBean.setPosEntryModeCode("052");
				} else {
					unionPayBean.setPosEntryModeCode("051");
					unionPayBean.setPosPinCaptureCode("12");
					unionPayBean.setPin(AppContext.pinBlock);
					unionPayBean.setSecurityControlInfo("1000000000000000");
				}
				// Only IC cards carry expiry, sequence number and the field-55 data read from the
				// chip.
				unionPayBean.setDateExpiration(AppContext.validity);
				unionPayBean.setCardSequenceNumber(AppContext.panSerial);
				unionPayBean.setICSystemRelated(AppContext.field55);
				unionPayBean.setNetMngInfoCode("000");
				unionPayBean.setTerminalAbility("5");
				unionPayBean.setCardConditionCode("0");
			}
			unionPayBean.setAmount(AppContext.amount);
			unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
			unionPayBean.setPosConditionCode("00");
			unionPayBean.setTrack2(AppContext.track2Data);
			unionPayBean.setCardAcceptorTerminalId(AppContext
					.getTerminalCode());
			unionPayBean.setCardAcceptorId(AppContext.getStoreCode());

			unionPayBean.setAdditionalData48(AppContext.creditCardNoField48);
			unionPayBean.setCurrencyCode("156");
			unionPayBean.setProcessCode("003000");
			unionPayBean.setMsgTypeCode("22");
			unionPayBean.setBatchNo(AppContext.batchNo);
			// Source batch number is sent only in the isBigBankCCPB case.
			if (AppContext.isBigBankCCPB) {
				unionPayBean.setSourceBatchNo(AppContext.idNoForCCPB);
			}
			ExtendPayBean extendPayBean = new ExtendPayBean();
			extendPayBean.setUnionPayBean(unionPayBean);
			extendPayBean.setTransType(TransType.CREDIT_CARD_PAY);

			// The activity itself is passed as the InteractWithPos to the encoder, and to the
			// decoder below.
			byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);

			LefuLogger.info("sendData length:" + sendData.length);
			RequestTransBean requestTransBean = new RequestTransBean();
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			requestTransBean.setData(sendData);

			ResponseTransBean responseTransBean = null;

			LefuLogger.info("ccpb trading send..");

			BusinessCCPBImpl businessCCPBImpl = new BusinessCCPBImpl();
			responseTransBean = businessCCPBImpl.send(requestTransBean);

			// There are two layers of codes: the outer one from the business layer and the inner
			// one from the decoded 8583 reply, and only both being "00" counts as success. Outer
			// 01 or 02 maps to the phone MAC error text, 10 to the timeout text, anything else to
			// the generic error.
			if ("00".equals(responseTransBean.responseCode)) {
				UnionPayBean resBean = PosMessageDecoder.decoding(
						responseTransBean.msg8583, this);
				// Stored before the check, so the IC-card follow-up reports the host's code even
				// on a decline.
				responseCode = resBean.getResponseCode();
				if ("00".equals(resBean.getResponseCode())) {
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				} else {
					// Decline text is looked up from the inner code under the CCPB code type.
					String errorMsg = AppContext.msgCodeMap.getByCode(
							resBean.getResponseCode(), CodeType.CCPB);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
				}
			} else if ("01".equals(responseTransBean.responseCode)
					|| "02".equals(responseTransBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_phone_mac));
			}else if("10".equals(responseTransBean.responseCode)) {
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
			if(1==e.errorType) {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			}else {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {
			LefuLogger.error("Trading failed-2", e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
					getString(R.string.error_other_code));
		}

	}

	/**
	 * Drives the seconds label only; it never decides the trade outcome.
	 */
	class MyCountDown extends CountDownTimer {
		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates, so 59 500 ms left shows 59.
			long left = millisUntilFinished / 1000;
			countDown.setText("" + left);
		}

		@Override
		public void onFinish() {
			countDown.setText("0");
			if (mc != null) {
				mc.cancel();
			}
			// The outcome is left to the worker thread, which always posts one.
		}

	}



	/**
	 * Only IC cards get the reader follow-up; magnetic-stripe results end at the status panel.
	 */
	private void tradeAfterProcess() {
		
		if("IC_CARD".equals(AppContext.cardType)) {
			processIcCard();
		}
	}

	private void processIcCard() {
		new Thread() {
			@Override
			public void run() {

				try {
					PBOCOnlineData onlineData = new PBOCOnlineData();
					// Returns the host's response code to the reader as the authorisation response
					// code.
					onlineData.setAuthRespCode(Tools.getBytes(responseCode));
					LefuLogger.info("ccpbtrading, responseCode:"+responseCode);
					AppContext.landiMPOS.onlineDataProcess(onlineData,
							new PBOCOnlineDataProcessListener() {
								@Override
								public void onPBOCOnlineDataProcess(
										OnlineDataProcessResult result) {

								}

								@Override
								public void onError(int errCode, String errMsg) {
									// A reader-side error posts TRADE_AFTER_FAILED with a device
									// error text that includes errCode, replacing the result text
									// already shown.
									UIHelper.sendMsgToHandler(
											handler,
											TRADE_AFTER_FAILED,
											getString(R.string.error_call_dev,
													":E58#")
													+ errCode
													+ getString(R.string.error_conform_order));
								}
							});
				} catch (Exception e) {
					// Any exception while calling the reader ends the same way as a listener
					// error, with its own error tag in the text.
					UIHelper.sendMsgToHandler(
							handler,
							TRADE_AFTER_FAILED,
							getString(R.string.error_call_dev, ":E59#")
									+ getString(R.string.error_conform_order));
					LefuLogger.error("onlineDataProcess error:", e);
				}

			}
		}.start();
	}

	/**
	 * Created on the main thread together with the activity, so messages from both worker threads
	 * are handled where views may be touched.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			sending = false;
			// Every message, including TRADE_AFTER_FAILED, marks the repayment data and history
			// for refresh and records which card number was used.
			AppContext.needUpdatePayBackData = true;
			AppContext.whichCardNo = AppContext.creditCardNoField48;
			AppContext.needUpdatePayBackHistory = true;
			switch (msg.what) {
			case TRADE_SUCCESS:
				// On success the follow-up starts before the panel is drawn, while the failure
				// branches draw the panel first; either way the follow-up itself runs on its own
				// thread.
				tradeAfterProcess();
				tradeSuccessStatus();
				break;
			case TRADE_FAILED:
				String errInfo1 = msg.obj == null ? "" : (String) msg.obj;
				tradeFailedStatus(errInfo1);
				tradeAfterProcess();
				break;
			case MAC_ERROR_PHONE:
				tradeFailedStatus(getString(R.string.error_trade,getString(R.string.error_phone_mac)));
				tradeAfterProcess();
				break;
			case MAC_ERROR_MSG8583:
				tradeFailedStatus(getString(R.string.error_trade,getString(R.string.error_msg_8583_mac)));
				tradeAfterProcess();
				break;
			case TIME_OUT:
				tradeFailedStatus(getString(R.string.error_operator_timeout,
						getString(R.string.error_net)));
				tradeAfterProcess();
				break;
			// Follow-up failures skip tradeAfterProcess, so a reader error cannot start another
			// follow-up.
			case TRADE_AFTER_FAILED:
				String errInfo2 = msg.obj == null ? "" : (String) msg.obj;
				tradeFailedStatus(errInfo2);
				break;
			}

		}
	};

	/**
	 * Stops the countdown and swaps the in-progress layout for the result layout.
	 */
	private void tradeSuccessStatus() {
		sending=false;
		if (mc != null) {
			mc.cancel();
		}
		payBackingLayout.setVisibility(View.INVISIBLE);
		paybackResultLayout.setVisibility(View.VISIBLE);
		transactionResult.setText(R.string.ccpb_pay_result_ok);
		transactionResult.setTextColor(getResources()
				.getColor(R.color.login_orange));
		transactionResult.setBackgroundResource(R.drawable.traded_success_bg);
	}

	private void tradeFailedStatus(String errInfo) {
		sending=false;
		if (mc != null) {
			mc.cancel();
		}
		payBackingLayout.setVisibility(View.INVISIBLE);
		paybackResultLayout.setVisibility(View.VISIBLE);
		// Null or empty text becomes "" so the format string still receives an argument.
		if (TextUtils.isEmpty(errInfo)) {
			errInfo = "";
		}
		errInfo = getString(R.string.ccpb_pay_result_failed, errInfo);
		transactionResult.setText(errInfo);
		transactionResult.setTextColor(getResources().getColor(R.color.black));
		transactionResult.setBackgroundResource(R.drawable.check_blank_bg);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.swipe_continue:
			// Both buttons reset the M35 device and finish this screen after opening the next one,
			// so it is not left on the back stack.
			Intent i = new Intent(LDCCPBTrading.this, CCPBInputAmount.class);
			startActivity(i);
			Tools.resetDevice(DevizeType.M35);
			finish();
			break;
		case R.id.result_back:
			Intent intent = new Intent(LDCCPBTrading.this, CCPBMain.class);
			startActivity(intent);
			Tools.resetDevice(DevizeType.M35);
			finish();
			break;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys return true at once without reaching super.onKeyDown.
		boolean letDefaultDo = true;
		if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode
				|| KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
			return letDefaultDo;
		}
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// While a request is in flight the back key is swallowed and only a toast is shown.
			if(sending) {
				Tools.showToast(this, getString(R.string.trading));
			}else {
				finish();
			}
			break;
		default:
			letDefaultDo = super.onKeyDown(keyCode, event);
			break;
		}
		return letDefaultDo;
	}

	@Override
	public String generateMacWithPos(String macStr) {

		// Reset before each request so an earlier failure does not abort this one.
		macFailed = false;
		// Appends 16 hex zeros, that is 8 bytes, to the hex input before conversion.
		AppContext.landiMPOS.calculateMac(Tools.hexString2ByteArray(macStr + "0000000000000000"), new BasicReaderListeners.CalcMacListener() {
			@Override
			public void onError(int errCode, String errMsg) {
				LefuLogger.info("计算mac失败:"+errCode+","+errMsg);
				macFailed = true;
			}

			@Override
			public void onCalcMacSucc(byte[] macBytes) {
				try {
					// The reader's bytes are read as ASCII text.
					oldMac = new String(macBytes, "US-ASCII");
				} catch (UnsupportedEncodingException e) {
				}
				LefuLogger.info("get mac:"+oldMac);
			}

		});

		// Poll until the reader delivers a new MAC asynchronously
		int i = 0;
		// Polls every 200 ms; each poll without a new value increments i, so after 101 empty
		// polls, about 20 seconds, i reaches 101 and the method throws. A value counts as new only
		// when it differs from the mac returned last time.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				LefuLogger.info("sleep oldMac"+oldMac+",mac:"+mac);
				if (macFailed) {
					// The reader's error callback set the flag; this exception is not an
					// InterruptedException, so it leaves the loop and the method.
					throw new IllegalStateException("calculate mac failed");
				}
				if (oldMac == null || oldMac.equals(mac)) {
					i++;
				}else {
					mac=oldMac;
					break;
				}
			} catch (InterruptedException ignored) {
				// An interrupted sleep does not increment i, so it does not count toward the poll
				// limit.
				sending = false;
			}
		}

		if (i > 100) {
			throw new IllegalStateException("mac not returned by reader");
		}
		LefuLogger.info("generate mac: " + mac);
		return mac;
	}

	@Override
	protected void onDestroy() {
		// Cancelling the timer stops ticks from touching views after the activity is destroyed.
		if (mc != null) {
			mc.cancel();
		}
		this.handler = null;
		super.onDestroy();
	}

}
