/*
 * Runs a purchase-void transaction for the card whose data earlier screens left in AppContext, and
 * shows the result. onCreate binds the views, then undoTrading checks the network and the
 * card-reader link, starts a 60-second countdown and sends the request on a worker thread.
 * sendUnTradingData builds the ISO 8583 request, encodes it, sends it and decodes the reply,
 * passing the activity in as the InteractWithPos whose generateMacWithPos gets a MAC from the
 * device. Outcomes go as message codes to handler on the UI thread, which stops the countdown,
 * clears sending, ends the IC card session where needed and draws the result screen.
 */
package com.bramelin.mobile.ui.newland;

import android.app.Activity;
import android.content.Intent;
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

import com.bramelin.mobile.AppLogger;
import com.bramelin.mobile.AppContext;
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
import com.bramelin.mobile.ui.common.OrderScreen;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.bramelin.mobile.widget.ContactDialog;
import com.newland.controller.Listener.EndPBOCListener;
import com.newland.controller.Listener.GetMACListener;

/**
 * 撤销交易
 */

public class NLUndoTrading extends Activity implements View.OnClickListener, InteractWithPos {

	/**
	 * Message codes posted to handler; TRADE_AFTER_FAILED only redraws the failure text and skips
	 * the IC card end step that the other failure codes run.
	 */
	private static final int TRADE_SUCCESS = 100;
	private static final int TRADE_FAILED = -100;
	private static final int TRADE_AFTER_FAILED = -101;
	private static final int TIME_OUT = -200;
	private static final int MAC_ERROR_MSG8583 = -700;
	private static final int MAC_ERROR_PHONE = -600;
	private RelativeLayout contentRL;
	private TextView tradeTitle;
	private ImageView transactionResult;
	private ImageView contact;

	/**
	 * One countdown per screen, cancelled by handler, by its own onFinish and by onDestroy.
	 */
	private MyCountDown mc;
	private String responseCode;
	private TextView countDownLabel;// 倒计时的文字显示控件
	private TextView second;// 倒计时的秒数
	private TextView secondLabel;
	private TextView failReason;
	private TextView failLabel;
	private Button backBtn;

	/**
	 * oldMac is written by the device callback while another thread polls it, hence volatile; mac
	 * receives the value only once the polling sees it.
	 */
	private String mac = null;
	private volatile String oldMac = null;
	/**
	 * True while a request is pending, so onKeyDown refuses to close the screen; cleared on every
	 * early failure and on every handler message.
	 */
	private boolean sending = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transaction_layout);
		setupView();
		undoTrading();
	}

	private void undoTrading() {

		// Each failed precondition clears sending and shows its reason at once, without starting
		// the countdown.
		if (Tools.isNetAvail(this)) {
			if (Tools.checkBtLink(DevizeType.ME30)) {

				// 倒计时, 60 秒 ，只设置一次计时器
				mc = new MyCountDown(60000, 1000);
				mc.start();
				sending = true;

				// The send blocks, so it runs off the UI thread; any exception escaping
				// sendUnTradingData becomes TRADE_FAILED with the text ":D54".
				new Thread() {
					@Override
					public void run() {

						try {

							sendUnTradingData();

						} catch (Exception e) {
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":D54");
						}
					};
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
		ExtendPayBean extendPayBean = new ExtendPayBean();
		UnionPayBean unionPayBean = new UnionPayBean();
		extendPayBean.setTransType(TransType.PURCHASE_VOID);
		unionPayBean.setProcessCode("200000");
		unionPayBean.setAmount(AppContext.purchaseVoidAmount);
		unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
		// The entry mode depends on the card type and on whether the pin block equals the fixed
		// marker: a magnetic card with any other pin block gets "021" plus PIN and security info,
		// and one with the marker gets "022" and no PIN. IC cards also get PAN, expiry and
		// sequence number. Any other card type gets no entry mode.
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
			unionPayBean.setPan(AppContext.debitCardNoField2);
			unionPayBean.setDateExpiration(AppContext.validity); // 卡有效期
			unionPayBean.setCardSequenceNumber(AppContext.panSerial);
			unionPayBean.setNetMngInfoCode("000");// 网络管理信息码
			unionPayBean.setTerminalAbility("5");
			unionPayBean.setCardConditionCode("0");
		}
		// Fields below are set whatever the card type.
		unionPayBean.setPosConditionCode("00");
		unionPayBean.setTrack2(AppContext.track2Data);
		unionPayBean.setRetrievalReferenceNumber(AppContext.purchaseVoidOrderNo);
		unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
		unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
		unionPayBean.setCurrencyCode("156");// 交易货币代码
		unionPayBean.setMsgTypeCode("23");
		unionPayBean.setBatchNo(AppContext.batchNo); // 填批次码
		unionPayBean.setSourceBatchNo(AppContext.purchaseVoidbatchNo);
		unionPayBean.setSourcePosRequestId(AppContext.purchaseVoidTrackNo);
		extendPayBean.setUnionPayBean(unionPayBean);

		try {

			byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);

			RequestTransBean requestTransBean = new RequestTransBean();

			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			requestTransBean.setData(sendData);

			BusinessTransImpl businessTransImpl = new BusinessTransImpl();
			ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);

			// Checked at two levels: the transport code from BusinessTransImpl, then the response
			// code inside the decoded 8583 message. Only "00" at both levels is success. An inner
			// failure takes its text from msgCodeMap under CodeType.TRANS, outer "01" or "02" map
			// to the phone MAC error, and any other outer code gets the generic error.
			if ("00".equals(responseTransBean.responseCode)) {

				UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);

				// Stored in the field so processIcCard can log it later.
				responseCode = resBean.getResponseCode();
				if ("00".equals(responseCode)) {

					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				} else {
					String errorMsg = AppContext.msgCodeMap.getByCode(responseCode, CodeType.TRANS);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
				}
			} else if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
			} else {
				AppLogger.error("UndoTrading-641");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
			}

		} catch (TimeOutException e) {
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
			if (1 == e.errorType) {//从返回手机m8583mac校验出错
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else {//返回刷卡器M8583mac校验出错
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {
			AppLogger.error("UndoTrading-23", e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
		}
	}

	/**
	 * Every message first clears sending and cancels the countdown, so onFinish cannot overwrite
	 * the result shown here.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			sending = false;
			if (mc != null) {
				mc.cancel();
			}

			switch (msg.what) {
			case MAC_ERROR_PHONE:
				tradeFailedProcess();
				tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
				break;
			case MAC_ERROR_MSG8583:
				tradeFailedProcess();
				tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
				break;
			case TIME_OUT:
				tradeFailedProcess();
				tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
				break;
			// Only success and TRADE_FAILED set AppContext.updateOrders; the MAC and timeout cases
			// leave it unchanged.
			case TRADE_SUCCESS:
				tradeSuccessProcess();
				AppContext.updateOrders = true;
				tradeSuccessStatus();
				break;
			case TRADE_FAILED:
				tradeFailedProcess();
				AppContext.updateOrders = true;
				String failReasonStr = msg.obj == null ? "" : (String) msg.obj;
				tradeFailedStatus(failReasonStr);
				break;
			// Posted by processIcCard itself, so it must not call tradeFailedProcess again.
			case TRADE_AFTER_FAILED:
				String failReasonAutoStr = msg.obj == null ? "" : (String) msg.obj;
				tradeFailedStatus(failReasonAutoStr);
				break;
			}

		}
	};

	@Override
	public String generateMacWithPos(String macXORSource) {
		// Both values are cleared first, so a MAC left over from an earlier call cannot be
		// returned.
		mac = null;
		oldMac = null;
		// The callback stores the MAC only when eventId is 0. Otherwise it logs the text
		// msgCodeMap holds for that eventId under CodeType.NL, and the poll below times out.
		AppContext.newLandPos.getMAC(macXORSource, new GetMACListener() {
			@Override
			public void result(String mac, int eventId) {
				if (0 == eventId) {
					oldMac = mac;
					AppLogger.info("get mac:" + oldMac);
				} else {
					AppLogger.info("计算mac失败:" + AppContext.msgCodeMap.getByCode(Integer.valueOf(eventId), CodeType.NL));
				}
			}
		});
		// 轮询等待设备回调返回新的MAC，被中断时不计次数
		int i = 0;
		// Polls every 200 ms, at most 101 counted rounds (about 20 s), until the device callback
		// stores a MAC. An interrupted sleep skips i++, so interruptions lengthen the wait. Both
		// values are cleared before the request, so if no value arrives, null is returned.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				AppLogger.info("sleep oldMac" + oldMac + ",mac:" + mac);
				if (oldMac != null) {
					mac = oldMac;
					break;
				}
				i++;
			} catch (InterruptedException e) {
			}
		}

		AppLogger.info("generate mac: " + mac);
		return mac;
	}

	@Override
	public void onClick(View v) {
		// The continue button opens OrderScreen and finishes this screen; the contact icon opens a
		// ContactDialog.
		switch (v.getId()) {
		case R.id.swipe_continue:
			Intent intent = new Intent(this, OrderScreen.class);
			startActivity(intent);
			finish();
			break;
		case R.id.contact:
			ContactDialog contactDialog = new ContactDialog(this, R.style.check_device_dialog);
			contactDialog.show();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Volume keys are swallowed. Back closes the screen only when no request is pending, and
		// shows a toast otherwise.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		}
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (sending) {
				Tools.showToast(this, getString(R.string.trading));
			} else {
				finish();
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Magnetic cards need no closing step with the reader, so only IC cards go on to
	 * processIcCard.
	 */
	private void tradeFailedProcess() {

		if ("IC_CARD".equals(AppContext.cardType)) {
			// 调用IC卡交易失败处理方法
			processIcCard(false);
		}
	}

	/**
	 * Shared by handler, the countdown's onFinish and the early precondition failures; it hides
	 * the countdown and shows the reason, the wrong icon and the contact icon.
	 */
	private void tradeFailedStatus(String reason) {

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
		contact.setVisibility(View.VISIBLE);
		failReason.setText(reason);
	}

	private void tradeSuccessProcess() {
		if ("IC_CARD".equals(AppContext.cardType)) {
			// 调用IC卡交易成功处理方法
			processIcCard(true);
		}
	}

	/**
	 * The contact icon is made INVISIBLE rather than GONE, so it keeps its place in the layout.
	 */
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
		contact.setVisibility(View.INVISIBLE);

	}

	/**
	 * endPBOC is called on its own thread and its callback ignores the eventId. Only an exception
	 * from the call reaches the screen, as TRADE_AFTER_FAILED with ":D61" and the confirm-order
	 * text.
	 */
	private void processIcCard(boolean isSuccess) {
		new Thread() {
			@Override
			public void run() {
				try {
					AppLogger.info("undo trading, responseCode:" + responseCode);
					AppContext.newLandPos.endPBOC(new EndPBOCListener() {
						@Override
						public void result(int eventId) {

						}
					});
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":D61") + getString(R.string.error_conform_order));
					AppLogger.error("onlineDataProcess error:", e);
				}
			}
		}.start();
	}

	/**
	 * Must run before undoTrading, because its failure paths update these views at once.
	 */
	private void setupView() {
		contentRL = (RelativeLayout) findViewById(R.id.content);
		tradeTitle = (TextView) findViewById(R.id.title);
		transactionResult = (ImageView) findViewById(R.id.transaction_result);
		contact = (ImageView) findViewById(R.id.contact);

		countDownLabel = (TextView) findViewById(R.id.count_down);
		second = (TextView) findViewById(R.id.second);
		secondLabel = (TextView) findViewById(R.id.secondLabel);
		backBtn = (Button) findViewById(R.id.swipe_continue);
		failLabel = (TextView) findViewById(R.id.fail_label);
		failReason = (TextView) findViewById(R.id.fail_reason);
		contact.setOnClickListener(this);
		backBtn.setOnClickListener(this);
	}

	// 继承CountDownTimer
	class MyCountDown extends CountDownTimer {
		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {

			// onFinish shows the same timeout text as the TIME_OUT message.
			if (mc != null) {
				mc.cancel();
			}
			tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates, so a tick at 59 999 ms left shows 59.
			long seconds = millisUntilFinished / 1000;
			second.setText("" + seconds);
		}
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops further ticks from updating views after the activity is destroyed.
		if (mc != null) {
			mc.cancel();
		}
		handler = null;
		super.onDestroy();
	}
}
