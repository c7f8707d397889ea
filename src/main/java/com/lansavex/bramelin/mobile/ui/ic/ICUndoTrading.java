/*
 * Voids an earlier card purchase. On creation it checks the network and the IC reader link, starts
 * a 60-second countdown and builds the void request on a worker thread from values held in
 * AppContext. The worker encodes the request as ISO 8583, sends it, decodes the reply and posts a
 * result code to the handler. On the main thread the handler stops the countdown, clears the
 * sending flag and draws the success or failure screen. For IC cards it also passes the host
 * response code back to the reader on another thread, and the sending flag blocks the back key
 * while a request is in flight.
 */
package com.lansavex.bramelin.mobile.ui.ic;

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

import com.dornenex.pos.OnlineDataProcessResult;
import com.dornenex.pos.PBOCOnlineData;
import com.dornenex.pos.listener.CalcMacListener;
import com.dornenex.pos.listener.PBOCOnlineDataProcessListener;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.client.bean.request.RequestTransBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.lansavex.bramelin.mobile.client.business.BusinessTransImpl;
import com.lansavex.bramelin.mobile.client.core.TimeOutException;
import com.lansavex.bramelin.mobile.iso8583.ExtendPayBean;
import com.lansavex.bramelin.mobile.iso8583.InteractWithPos;
import com.lansavex.bramelin.mobile.iso8583.PosMessageDecoder;
import com.lansavex.bramelin.mobile.iso8583.PosMessageEncoder;
import com.lansavex.bramelin.mobile.iso8583.UnionPayBean;
import com.lansavex.bramelin.mobile.iso8583.utils.MacCheckException;
import com.lansavex.bramelin.mobile.iso8583.utils.TransType;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;

import java.io.UnsupportedEncodingException;

public class ICUndoTrading extends Activity implements View.OnClickListener, InteractWithPos {

	/**
	 * Result codes posted as msg.what by the worker threads. Only their distinctness matters,
	 * since each one selects a single case in the handler.
	 */
	private static final int TRADE_SUCCESS = 100;
	private static final int TRADE_FAILED = -100;
	private static final int TRADE_AFTER_FAILED = -101;
	private static final int TIME_OUT = -200;
	private static final int MAC_ERROR_PHONE = -600;
	private static final int MAC_ERROR_MSG8583 = -700;
	private static final int DEVICE_ERROR = -102;
	private String mac = null;
	/**
	 * Written by the reader's MAC callback thread and read by the polling loop in
	 * generateMacWithPos, hence volatile.
	 */
	private volatile String oldMac = null;
	private Button backBtn;
	private TextView failReason;
	private TextView tradeTitle;
	private TextView countDownLabel;
	private TextView second;
	private TextView secondLabel;
	private ImageView transactionResult;
	private TextView failLabel;
	private MyCountDown countDown;
	/**
	 * Starts true, so the back key is blocked from the moment the activity exists until a result
	 * or failure is shown.
	 */
	private boolean sending = true;
	private RelativeLayout contentRL;
	/**
	 * Set only after a decoded host reply, then read by processIcCard. After a timeout or a
	 * server-side error it is still null, and null is what the reader receives.
	 */
	private String responseCode;
	/**
	 * Created with the activity, so it runs on the main thread, and the worker threads can change
	 * views only by posting here.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each message ends the in-flight state and cancels the timer first, so onFinish
			// cannot later cover the result with a timeout screen.
			sending = false;
			if (countDown != null) {
				countDown.cancel();
			}
			switch (msg.what) {
			case TRADE_SUCCESS:
				tradeSuccessProcess();
				break;
			// Only this case goes through tradeFailedProcess, which also notifies the IC reader
			// and flags orders for refresh. The other failure cases only redraw.
			case TRADE_FAILED:
				String reason = msg.obj == null ? "" : (String) msg.obj;
				tradeFailedProcess(reason);
				break;
			case TIME_OUT:
				tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
				break;
			case TRADE_AFTER_FAILED:
				// Posted by processIcCard's error paths. It only redraws, so a reader error does
				// not start another reader call.
				String failReason = msg.obj == null ? "" : (String) msg.obj;
				tradeFailedStatus(failReason);
				break;
			case DEVICE_ERROR:
				String tips_dev = getString(R.string.error_call_dev, "");
				tradeFailedStatus(tips_dev + (msg.obj == null ? ""
						: (String) msg.obj));
				break;
			case MAC_ERROR_PHONE:
				tradeFailedStatus(getString(R.string.error_trade,
						getString(R.string.error_phone_mac)));
				break;
			case MAC_ERROR_MSG8583:
				tradeFailedStatus(getString(R.string.error_trade,
						getString(R.string.error_msg_8583_mac)));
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
		// Views must be bound before this call, because its early-failure branches call
		// tradeFailedStatus directly on the main thread.
		undoTrading();
	}

	/**
	 * 交易撤销
	 */
	private void undoTrading() {
		if (MeTools.isNetAvail(this)) {
			if (MeTools.checkBtLink(MeDevizeType.IC)) {
				// Total 60 000 ms with a tick each 1000 ms. onTick shows the seconds left and
				// onFinish shows a timeout failure.
				countDown = new MyCountDown(1000 * 60, 1000);
				countDown.start();
				sending = true;
				new Thread() {
					@Override
					public void run() {
						try {
							sendUnTradingData();
						} catch (Exception e) {
							// Catches failures thrown while the request beans are built, which
							// happens before sendUnTradingData's own try block.
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED, String.format(":E%s",
									"54"));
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
	 * 发送交易数据
	 */
	private void sendUnTradingData() {
		ExtendPayBean extendPayBean = new ExtendPayBean();
		UnionPayBean unionPayBean = new UnionPayBean();
		extendPayBean.setTransType(TransType.PURCHASE_VOID);
		unionPayBean.setProcessCode("200000");
		unionPayBean.setAmount(AppContext.purchaseVoidAmount);
		unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
		// Entry mode depends on card type and on whether pinBlock equals the all-F string. For
		// example, an IC card with any other PIN block gets "051", capture code "12", the PIN and
		// the security info. If cardType is neither value, no entry mode or PIN is set.
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				unionPayBean
						.setPosEntryModeCode("022");
			} else {
				unionPayBean
						.setPosEntryModeCode("021");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
		} else if ("IC_CARD".equals(AppContext.cardType)) {
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				unionPayBean
						.setPosEntryModeCode("052");
			} else {
				unionPayBean
						.setPosEntryModeCode("051");
				unionPayBean
						.setPosPinCaptureCode("12");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
			// Card number, expiry, sequence number and the IC-only codes are set only for IC
			// cards.
			unionPayBean.setPan(AppContext.debitCardNoField2);
			unionPayBean.setDateExpiration(AppContext.validity);
			unionPayBean.setCardSequenceNumber(AppContext.panSerial);
			unionPayBean.setNetMngInfoCode("000");
			unionPayBean.setTerminalAbility("5");
			unionPayBean.setCardConditionCode("0");
		}
		// The fields from here on are set for every card type.
		unionPayBean.setPosConditionCode("00");
		unionPayBean.setTrack2(AppContext.track2Data);
		unionPayBean.setRetrievalReferenceNumber(AppContext.purchaseVoidOrderNo);
		unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
		unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
		unionPayBean.setCurrencyCode("156");
		unionPayBean.setMsgTypeCode("23");//设置请求类型编码-消费撤销
		//消费撤销交易相关属性
		unionPayBean.setBatchNo(AppContext.batchNo);
		unionPayBean.setSourceBatchNo(AppContext.purchaseVoidbatchNo);
		unionPayBean.setSourcePosRequestId(AppContext.purchaseVoidTrackNo);
		extendPayBean.setUnionPayBean(unionPayBean);
		try {
			// The encoder is handed this activity as its InteractWithPos, so a MAC request through
			// generateMacWithPos can block this thread for about 20 seconds.
			byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);
			RequestTransBean requestTransBean = new RequestTransBean();
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			requestTransBean.setData(sendData);
			BusinessTransImpl businessTransImpl = new BusinessTransImpl();
			ResponseTransBean responseTransBean = businessTransImpl
					.send(requestTransBean);
			// Success needs two codes: the server wrapper's code and the decoded message's code
			// must both be "00". For example, wrapper "00" with host code "51" posts TRADE_FAILED
			// carrying the text looked up for "51".
			String mCode = responseTransBean.responseCode;
			if ("00".equals(mCode)) { // 服务端处理成功
				UnionPayBean resBean = PosMessageDecoder.decoding(
						responseTransBean.msg8583, this);
				responseCode = resBean.getResponseCode();
				if ("00".equals(responseCode)) {
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				} else {
					String errorMsg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
				}
			} else if ("01".equals(mCode)
					|| "02".equals(mCode)) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_phone_mac));
			} else {
				MeA.e("UndoTrading-641");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
			}
		} catch (TimeOutException e) {// 响应超时
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
			// errorType 1 means the phone side. Any other value is shown as a message MAC error.
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {
			MeA.e("UndoTrading-23", e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
		}
	}

	/**
	 * 调用设备计算mac
	 */
	@Override
	public String generateMacWithPos(String macXORSource) {
		// Both are cleared before the request, so a MAC left over from a previous call cannot be
		// returned.
		oldMac = null;
		mac = null;
		// Sixteen zero hex digits are appended before conversion. For example, source "AB" becomes
		// "AB0000000000000000", which is 9 bytes.
		AppContext.AcApi.acI21bCalculateMac(
				MeTools.hexString2ByteArray(macXORSource + "0000000000000000"),
				new CalcMacListener() {

					@Override
					public void onCalcMacSucc(byte[] mac) {
						
						try {
							// The device bytes are kept as ASCII text, and that text is what the
							// method returns as the MAC.
							oldMac = new String(mac, "US-ASCII");
						} catch (UnsupportedEncodingException e) {
						}
						MeA.i("get mac:" + oldMac);
					}

					@Override
					public void onError(int errorCode, String errorMsg) {
						// The error is only logged. oldMac stays null, so the loop waits out its
						// full time and the method returns null.
						MeA.i("计算mac失败:" + errorCode + ","
								+ errorMsg);
					}
				});
		// 轮询等待设备返回新的mac
		int i = 0;
		// Polls up to 101 times at 200 ms, about 20 seconds. Earlier results are cleared before
		// the request, so only a MAC for this message counts. If none arrives, null is returned.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);
				if (oldMac != null) {
					mac = oldMac;
					break;
				}
				i++;
			} catch (InterruptedException e) {
			}
		}
		MeA.i("generate mac: " + mac);
		return mac;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The button is hidden until a result is drawn, so it can only leave the screen after the
		// outcome is known.
		case R.id.swipe_continue:
			finish();
			break;
		default:

			break;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed so they have no effect on this screen.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			// While a request is in flight the back key shows a toast and stays on the screen, and
			// it is consumed either way.
			if (sending) {
				MeTools.showToast(this, getString(R.string.trading));
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);

	}

	/**
	 * Runs for a host or worker failure. Like the success path, it tells the reader the outcome
	 * and marks orders for refresh.
	 */
	private void tradeFailedProcess(String reason) {
		if ("IC_CARD".equals(AppContext.cardType)) {
			processIcCard();
		}
		sending = false;
		AppContext.updateOrders = true;
		tradeFailedStatus(reason);
	}

	// 处理交易失败的业务逻辑
	private void tradeFailedStatus(String reason) {
		// Hides the countdown views and shows the result icon, the reason and the back button.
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
		failReason.setText(reason);
	}

	/**
	 * Success path: it notifies the IC reader if needed, then marks orders for refresh before
	 * drawing.
	 */
	private void tradeSuccessProcess() {
		if ("IC_CARD".equals(AppContext.cardType)) {
			processIcCard();
		}
		sending = false;
		AppContext.updateOrders = true;
		tradeSuccessStatus();
	}

	// 处理交易成功的业务逻辑
	private void tradeSuccessStatus() {
		contentRL.setBackgroundResource(R.drawable.traded_success_bg);
		tradeTitle.setText(getString(R.string.repeal_succecss));
		tradeTitle.setTextColor(Color.rgb(255, 108, 0));// #ff6c00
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
	 * The reader call runs off the main thread. Its success result is ignored, and only its errors
	 * reach the handler, as TRADE_AFTER_FAILED.
	 */
	private void processIcCard() {
		new Thread() {
			@Override
			public void run() {
				try {
					PBOCOnlineData data = new PBOCOnlineData(responseCode, null);
					AppContext.AcApi.acI21bOnlineDataProcess(data,
							new PBOCOnlineDataProcessListener() {

								@Override
								public void onPBOCOnlineDataProcess(
										OnlineDataProcessResult result) {
								}

								@Override
								public void onError(int errorCode, String arg1) {
									UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
											getString(R.string.error_call_dev, String.format(":E%s",
													"58#")) + errorCode + getString(R.string.error_conform_order));
								}
							});
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
							getString(R.string.error_call_dev, ":E59") + getString(R.string.error_conform_order));

					MeA
							.e("onlineDataProcess error:", e);

				}
			}

		}.start();
	}

	/**
	 * Looks up every view that the result screens change and wires the back button to onClick.
	 */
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

	@Override
	protected void onDestroy() {
		if (countDown != null) {
			countDown.cancel();
		}
		// Cleared after the timer is cancelled, so nothing in this class holds the handler once
		// the activity is gone.
		handler = null;
		super.onDestroy();
	}

	/**
	 * Inner, non-static class, so it reads and changes the activity's views and its sending flag
	 * directly.
	 */
	class MyCountDown extends CountDownTimer {
		/**
		 * @param millisInFuture
		 *            总计时长
		 * @param countDownInterval
		 *            间隔时间
		 */
		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates, so 59 999 ms left shows as 59.
			long s = millisUntilFinished / 1000;
			second.setText("" + s);
		}

		@Override
		public void onFinish() {
			// Shows the timeout failure and unblocks the back key. A later result from the worker
			// still reaches the handler and replaces this screen.
			if (countDown != null) {
				countDown.cancel();
			}
			sending = false;
			tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
		}
	}
}
