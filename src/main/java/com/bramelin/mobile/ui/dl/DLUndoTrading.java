/*
 * Runs a purchase-void transaction through a card reader. onCreate binds the views and calls
 * undoTrading, which checks the network and the reader link, starts a 60-second countdown and
 * hands sendUnTradingData to a worker thread. That method fills an ISO 8583 bean from AppContext
 * values, encodes it, sends it and decodes the reply; the encoder and decoder receive this
 * activity and can call generateMacWithPos, which waits for the reader's MAC. Every outcome
 * returns to the main thread as a message on handler, which clears sending, stops the countdown
 * and switches the screen to success or failure. For IC cards, the host response code is also
 * passed back to the reader.
 */
package com.bramelin.mobile.ui.dl;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldalia.p27.lib.lefu.CalcMacListener;
import com.zaldalia.p27.lib.lefu.OnlineDataProcessResult;
import com.zaldalia.p27.lib.lefu.PBOCOnlineData;
import com.zaldalia.p27.lib.lefu.PBOCOnlineDataProcessListener;
import com.zaldalia.p27.lib.util.DCCharUtils;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.request.RequestTransBean;
import com.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.bramelin.mobile.client.business.BusinessTransImpl;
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

/**
 * Implements InteractWithPos so that the encoder and decoder, which receive this activity, can ask
 * it for a MAC computed by the reader.
 */
public class DLUndoTrading extends Activity implements View.OnClickListener, InteractWithPos {

    private TextView secondLabel;
    private RelativeLayout contentRL;
    private TextView tradeTitle;
    private ImageView transactionResult;
    private TextView countDownLabel;
    private TextView second;
    private Button backBtn;
    /**
     * Sixty-second guard started in undoTrading. Its finish shows a timeout failure, and handler
     * cancels it when any result message arrives.
     */
    private MyCountDown countDownTimer;
    private TextView failLabel;
    private TextView failReason;
    
    /**
     * Message codes carried in Message.what from worker threads to handler. Each code selects a
     * different screen update in handleMessage.
     */
    private static final int TRADE_SUCCESS = 100;
	private static final int TRADE_FAILED = -100;
	/**
	 * Posted only by processIcCard. handleMessage shows it without tradeFailedProcess, so a reader
	 * error after the host reply does not start processIcCard again.
	 */
	private static final int TRADE_AFTER_FAILED = -101;
	private static final int TIME_OUT = -200;
	private static final int MAC_ERROR_PHONE = -600;
	private static final int MAC_ERROR_MSG8583 = -700;
	
	private static final int DEVICE_ERROR = -102;

	/**
	 * oldMac is written by the device MAC callback. mac holds the value handed to the encoder;
	 * generateMacWithPos clears both before each request.
	 */
	private String mac = null;//计算好的mac
	private volatile String oldMac = null;//上一次计算好的mac
	
	/**
	 * Host response code from the decoded reply, kept so that processIcCard can hand it to the
	 * reader as authRespCode. It is set only when the server's own status is "00".
	 */
	private String responseCode;
	
	/**
	 * True while a request is in flight, and onKeyDown then refuses the back key. It is cleared by
	 * every handler message, by the countdown finish and when a precheck fails.
	 */
	private boolean sending = true;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transaction_layout);
		setupView();
		undoTrading();
	}
	

	private void undoTrading() {

		// The network is checked before the reader link. Either failure shows an error at once,
		// without starting the timer or the thread.
		if (Tools.isNetAvail(DLUndoTrading.this)) {

			if (Tools.checkBtLink(DevizeType.DL)) {

				countDownTimer = new MyCountDown(60000, 1000);
				countDownTimer.start();

				sending = true;

				// The send blocks on the network and on the MAC wait, so it runs off the main
				// thread and reports only through handler messages.
				new Thread() {
					@Override
					public void run() {

						try {
							sendUnTradingData();
						} catch (Exception e) {
							// Reached only by exceptions that escape sendUnTradingData's own catch
							// blocks, such as ones raised while the bean is filled before its try
							// block.
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
									":E54");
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

	private void sendUnTradingData() {
		ExtendPayBean epbin = new ExtendPayBean();

		UnionPayBean unionPayBean = new UnionPayBean();

		// Every request value is read from static AppContext fields, so this screen depends on
		// those fields having been set before it opens.
		epbin.setTransType(TransType.PURCHASE_VOID);

		unionPayBean.setProcessCode("200000");

		unionPayBean.setAmount(AppContext.purchaseVoidAmount);

		unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);

		// The entry mode depends on the card type and on whether the PIN block equals the all-F
		// value. Only the other branch sends the PIN and the security info, and any other card
		// type sets no entry mode at all.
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

			// Only IC cards carry the PAN, expiry and card sequence number here. Magnetic cards
			// get just the track 2 data, which is set below for both types.
			unionPayBean.setPan(AppContext.debitCardNoField2);
			unionPayBean.setDateExpiration(AppContext.validity);
			unionPayBean.setCardSequenceNumber(AppContext.panSerial);

			unionPayBean.setNetMngInfoCode("000");
			unionPayBean.setTerminalAbility("5");
			unionPayBean.setCardConditionCode("0");

		}

		unionPayBean.setPosConditionCode("00");

		unionPayBean.setTrack2(AppContext.track2Data);

		unionPayBean.setRetrievalReferenceNumber(AppContext.purchaseVoidOrderNo);

		unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
		unionPayBean.setCardAcceptorId(AppContext.getStoreCode());

		unionPayBean.setCurrencyCode("156");
		unionPayBean.setMsgTypeCode("23");

		unionPayBean.setBatchNo(AppContext.batchNo);

		// 原消费交易批次号
		unionPayBean.setSourceBatchNo(AppContext.purchaseVoidbatchNo);

		// 原消费交易流水号
		unionPayBean.setSourcePosRequestId(AppContext.purchaseVoidTrackNo);

		epbin.setUnionPayBean(unionPayBean);

		try {
			// Passing this lets the encoder call generateMacWithPos on this worker thread, which
			// can block for about 20 seconds.
			byte[] data = PosMessageEncoder.encoding(epbin, this);

			RequestTransBean input = new RequestTransBean();
			input.field5 = AppContext.getDevUniqueID();
			input.loginKey = AppContext.getLoginKey();
			input.macKey = AppContext.getMacKey();
			input.operatorCode = AppContext.getOperatorCode();

			input.setData(data);

			BusinessTransImpl businessTrans = new BusinessTransImpl();

			ResponseTransBean resul = businessTrans.send(input);

			// Two codes are checked in turn: resul.responseCode is the server's own status, and
			// only when it is "00" is the ISO 8583 reply decoded for the host's code. For example,
			// server "00" with host "51" posts TRADE_FAILED with the text mapped for "51".
			if ("00".equals(resul.responseCode)) {
				UnionPayBean out = PosMessageDecoder.decoding(resul.msg8583, this);

				responseCode = out.getResponseCode();

				if ("00".equals(responseCode)) {
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				} else {
					String errorMsg = AppContext.msgCodeMap.getByCode(
							responseCode, CodeType.TRANS);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
				}

			} else if ("01".equals(resul.responseCode)
					|| "02".equals(resul.responseCode)) {// mac校验失败

				// Server codes "01" and "02" both show the phone MAC error text.
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_phone_mac));

			} else {
				LefuLogger.e("UndoTrading-641");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_other_code));
			}

		} catch (TimeOutException e) {
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
			// errorType 1 maps to the phone-side MAC message, and every other type maps to the
			// 8583 MAC message.
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
		} catch (Exception e) {
			LefuLogger.e("UndoTrading-23", e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
					getString(R.string.error_other_code));
		}
	}

	/**
	 * Called synchronously during encoding. It turns the reader's asynchronous callback into a
	 * return value by polling the volatile field.
	 */
	@Override
	public String generateMacWithPos(String macXORSource) {//XOR异或 生产与pos关联的mac
		oldMac = null;
		mac = null;
		final String[] macError = new String[1];
		// Sixteen '0' hex digits, which are eight zero bytes, are appended to macXORSource before
		// the hex conversion, so the reader receives the source followed by a zero block.
		AppContext.dlController.calculateMac(Tools.hexString2ByteArray(macXORSource + "0000000000000000"), new CalcMacListener() {
			@Override
			public void onError(int errorCode, String errorMsg) {
				// Only recorded here; the polling loop on the calling thread checks it and raises
				// the exception.
				macError[0] = errorCode + " " + errorMsg;
			}

			@Override
			public void onCalcMacSucc(byte[] mac) {
				oldMac = DCCharUtils.showResult16Str(mac);
			}

		});

		// 轮询等待设备回调返回新的mac
		int i = 0;
		// Polls every 200 ms for up to 101 rounds, about 20 s, for the device callback. A device
		// error ends the wait with an exception. Both values are cleared first, so if no value
		// arrives in that time, null is returned.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				if (macError[0] != null) {
					// Unless the encoder catches it, this exception ends in sendUnTradingData's
					// generic catch, which shows the other-error text.
					throw new IllegalStateException("calculateMac error: " + macError[0]);
				}
				if (oldMac != null) {
					mac = oldMac;
					break;
				}
			} catch (InterruptedException e) {
				// An interrupt skips the counter increment, so interrupted rounds do not use up
				// the wait budget.
				continue;
			}
			i++;
		}
		return mac;
	}

	/**
	 * An inner class, so its callbacks can update the activity's views and sending directly.
	 * CountDownTimer delivers them on the thread that created it, which here is the main thread.
	 */
	class MyCountDown extends CountDownTimer {

		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {

			// Integer division truncates, so 59400 ms left shows 59.
			long s = millisUntilFinished / 1000;
			second.setText(s+"");
		}

		@Override
		public void onFinish() {

			// The worker thread keeps running after the timeout. A later handler message replaces
			// this failure screen with the real result.
			if (countDownTimer != null) {
				countDownTimer.cancel();
			}

			sending = false;
			tradeFailedStatus(getString(R.string.error_operator_timeout,
					getString(R.string.error_net)));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The result screen's button, made visible only once a success or failure is shown.
		case R.id.swipe_continue:
			finish();
			break;
		default:
			break;
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean result = true;

		// Volume keys are consumed and do nothing. Back finishes only when no request is in flight
		// and otherwise shows a toast; all other keys get the default handling.
		if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode
				|| KeyEvent.KEYCODE_VOLUME_UP == keyCode) {

		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (sending) {
				Tools.showToast(DLUndoTrading.this, getString(R.string.trading));
			} else {
				finish();
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
		
		return result;
	}
	
	/**
	 * After a host failure, IC cards still have the response code passed to the reader.
	 * AppContext.updateOrders is set on this path just as on success.
	 */
	private void tradeFailedProcess(String msg) {
		if ("IC_CARD".equals(AppContext.cardType)) {

			processIcCard();
		}

		sending = false;
		AppContext.updateOrders = true;
		
		tradeFailedStatus(msg);
	}
	
	/**
	 * Only swaps the views to the failure layout and does not touch the reader or AppContext.
	 * Precheck failures, timeouts and MAC errors therefore use it directly.
	 */
	private void tradeFailedStatus(String msg) {
		contentRL.setBackgroundResource(R.drawable.check_blank_bg);

		countDownLabel.setVisibility(View.GONE);
		second.setVisibility(View.GONE);
		secondLabel.setVisibility(View.GONE);
		backBtn.setVisibility(View.VISIBLE);

		transactionResult.setVisibility(View.VISIBLE);

		tradeTitle.setText(getString(R.string.transaction_error));

		failLabel.setVisibility(View.VISIBLE);
		failReason.setVisibility(View.VISIBLE);
		transactionResult.setImageResource(R.drawable.wrong);
		failReason.setText(msg);
	}
	
	/**
	 * Same steps as tradeFailedProcess, ending in the success layout instead.
	 */
	private void tradeSuccessProcess() {
		if ("IC_CARD".equals(AppContext.cardType)) {

			processIcCard();
		}

		sending = false;
		AppContext.updateOrders = true;

		tradeSuccessStatus();
	}
	
	private void tradeSuccessStatus() {
		
		contentRL.setBackgroundResource(R.drawable.traded_success_bg);

		tradeTitle.setText(getString(R.string.repeal_succecss));
		tradeTitle.setTextColor(Color.rgb(255, 108, 0));

		transactionResult.setVisibility(View.VISIBLE);
		transactionResult.setImageResource(R.drawable.success);

		countDownLabel.setVisibility(View.GONE);
		second.setVisibility(View.GONE);
		secondLabel.setVisibility(View.GONE);

		failLabel.setVisibility(View.GONE);
		failReason.setVisibility(View.GONE);

		backBtn.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Runs on its own thread. Only a reader error or an exception posts a message
	 * (TRADE_AFTER_FAILED); a successful online-data result is ignored, so the screen already
	 * shown stays unless the reader fails.
	 */
	private void processIcCard() {

		new Thread() {
			public void run() {

				try {
					PBOCOnlineData dataFromHost = new PBOCOnlineData();
					// Reads the field set by sendUnTradingData on the request thread.
					dataFromHost.authRespCode = responseCode;

					AppContext.dlController.onlineDataProcess(dataFromHost,
							new PBOCOnlineDataProcessListener() {

								@Override
								public void onError(int errorCode, String arg1) {
									UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":E58#") + errorCode + getString(R.string.error_conform_order));
								}

								@Override
								public void onPBOCOnlineDataProcess(
										OnlineDataProcessResult arg0) {

								}
							});

				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":E59") + getString(R.string.error_conform_order));
					LefuLogger.e("onlineDataProcess error:", e);
				}
			}
		}.start();
	}

	private void setupView() {
		contentRL = (RelativeLayout) findViewById(R.id.content);
		tradeTitle = (TextView) findViewById(R.id.title);
		transactionResult = (ImageView) findViewById(R.id.transaction_result);
		countDownLabel = (TextView) findViewById(R.id.count_down);
		second = (TextView) findViewById(R.id.second);
		secondLabel = (TextView) findViewById(R.id.secondLabel);
		backBtn = (Button) findViewById(R.id.swipe_continue);
		failLabel = (TextView) findViewById(R.id.fail_label);
		failReason = (TextView) findViewById(R.id.fail_reason);
		backBtn.setOnClickListener(this);
	}

	/**
	 * Created on the main thread together with the activity, so handleMessage runs there and can
	 * touch views. Every message first ends the in-flight state and stops the countdown.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			sending = false;
			if (DLUndoTrading.this.countDownTimer != null) {
				DLUndoTrading.this.countDownTimer.cancel();
			}
			
			switch (msg.what) {
			case TRADE_SUCCESS:
				tradeSuccessProcess();
				break;

			case TRADE_FAILED:

				// A null obj becomes an empty reason instead of being cast.
				tradeFailedProcess(msg.obj == null ? "" : (String)msg.obj);
				break;
			case TRADE_AFTER_FAILED:
				tradeFailedStatus(msg.obj == null ? "" : (String)msg.obj);
				break;

			case TIME_OUT:
				tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
				break;

			case MAC_ERROR_PHONE:
				tradeFailedStatus(getString(R.string.error_trade,
						getString(R.string.error_phone_mac)));
				break;
			case MAC_ERROR_MSG8583:
				tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
				break;
			case DEVICE_ERROR:
				// The device error text is built with an empty argument and the reason from obj
				// appended after it.
				String str = getString(R.string.error_call_dev, "") + (msg.obj == null ? "" : (String)msg.obj);
				tradeFailedStatus(str);
				break;
			default:
				break;
			}

		};

	};

	@Override
	protected void onDestroy() {

		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		// Worker threads read this field at the moment they post, so any post made after destroy
		// sees null.
		handler = null;
		super.onDestroy();
	}

}
