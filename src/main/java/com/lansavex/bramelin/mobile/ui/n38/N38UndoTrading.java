/*
 * Runs a purchase void (undo) of an earlier card transaction and shows its outcome on one screen.
 * onCreate checks the network and the reader, then undoTrading starts a 60-second countdown and a
 * worker thread that builds the void request from values held in AppContext, encodes it, sends it
 * and decodes the reply. The worker, the countdown and the reader's MAC callback all report by
 * posting TRADE_SUCCESS or TRADE_FAILED to handler. On the main thread, handler clears isSending,
 * stops the countdown and redraws the result views. generateMacWithPos blocks its caller while
 * polling for a MAC that the reader delivers through a callback.
 */
package com.lansavex.bramelin.mobile.ui.n38;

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

import cn.welvimex.tech.api.dao.EventListener;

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
import com.lansavex.bramelin.mobile.ui.common.MeOrderScreen;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.lansavex.bramelin.mobile.widget.ContactDialog;

/**
 * N38撤销页面
 */
public class N38UndoTrading extends Activity implements View.OnClickListener, InteractWithPos {

	/**
	 * Message codes for handler; a TRADE_FAILED message carries its reason text in msg.obj.
	 */
	private static final int TRADE_SUCCESS = 100;
	private static final int TRADE_FAILED = -100;

	private TextView tradeTitle;
	private ImageView transactionResult;
	private RelativeLayout contentRL;

	private ImageView contact;

	private TextView countDownLabel;
	private TextView second;
	private TextView secondLabel;
	private Button backBtn;
	private TextView failLabel;
	private TextView failReason;

	/**
	 * oldMac is written by the reader's MAC callback, and mac is copied from it by the polling
	 * loop in generateMacWithPos.
	 */
	private String mac = null;
	private String oldMac = null;
	/**
	 * Set from the reader's callback thread and read by the worker thread, so later failures are
	 * not reported a second time.
	 */
	private volatile boolean macTimeout;//读卡器获取mac超时
	/**
	 * True from the start of a send until handler takes any message; while set, a second send and
	 * the back key are refused.
	 */
	private boolean isSending;
	private MyCountDown mc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_transaction_layout);
		setupView();

		startUndoTrading();
	}

	/**
	 * A missing network or reader fails at once through handler, so the screen shows the reason
	 * without starting the countdown.
	 */
	private void startUndoTrading() {
		if (MeTools.isNetAvail(this)) {
			if (AppContext.posExist) {
				undoTrading();
			} else {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.device_out));
			}
		} else {
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.network_not_connected));
		}
	}

	private void undoTrading() {
		if (!isSending) {
			// Counts down 60000 ms in 1000 ms steps; if no result arrives first, onFinish reports
			// a network error.
			mc = new MyCountDown(60000, 1000);
			mc.start();
			isSending = true;
			new Thread() {
				@Override
				public void run() {
					try {
						sendUnTradingData();
					} catch (Exception e) {
						// Any exception escaping sendUnTradingData ends as a failure with this
						// fixed reason, so the screen never stays waiting.
						UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":N31");
					}
				}
			}.start();
		}
	}

	/**
	 * Created on the main thread while the activity is built, so its messages are handled on the
	 * UI thread. Several failures can arrive for one attempt (countdown, reader and worker), and
	 * each one redraws the screen, so the last message decides what is shown.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			isSending = false;
			if (mc != null) {
				mc.cancel();
			}
			switch (msg.what) {
			case TRADE_SUCCESS:
				tradeSuccessStatus();
				break;
			case TRADE_FAILED:
				// A message without obj shows an empty reason rather than failing on a null cast.
				tradeFailedStatus(null == msg.obj ? "" : (String) msg.obj);
				break;
			}
		}
	};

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

	private void tradeSuccessStatus() {
		// Flags the order list to be refreshed after a successful void.
		AppContext.updateOrders = true;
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
		// INVISIBLE rather than GONE keeps the contact icon's space in the layout.
		contact.setVisibility(View.INVISIBLE);
	}

	class MyCountDown extends CountDownTimer {

		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division drops the fraction, e.g. 59500 ms left shows as 59.
			long millis = millisUntilFinished;
			long seconds = millis / 1000;
			second.setText("" + seconds);

			// Only for an N38 reader, a reader that has gone away is reported on every tick until
			// handler cancels the countdown.
			if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
				if (!AppContext.posExist) {
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.device_out));
				}
			}
		}

		@Override
		public void onFinish() {
			second.setText("0");
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_net));
		}
	}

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

	public void onClick(View v) {
		switch (v.getId()) {
		// Goes to the order screen and closes this one, so back does not return here.
		case R.id.swipe_continue:
			this.startActivity(new Intent(this, MeOrderScreen.class));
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
		// Volume keys are consumed. Back is blocked with a toast while a send is running and
		// otherwise closes the screen.
		if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode || KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
			return true;
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (isSending) {
				MeTools.showToast(this, getString(R.string.trading));
				return true;
			} else {
				finish();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private void sendUnTradingData() {
		/**
		 * 数据准备
		 */
		ExtendPayBean extendPayBean = new ExtendPayBean();
		UnionPayBean unionPayBean = new UnionPayBean();
		/** 设置发送数据 */
		extendPayBean.setTransType(TransType.PURCHASE_VOID);
		// The PIN block decides the entry mode. When it equals the fixed filler value, entry mode
		// 022 is sent with no PIN. Any other value is sent as the PIN, with entry mode 021 and
		// security control info.
		unionPayBean.setProcessCode("200000");
		unionPayBean.setAmount(AppContext.purchaseVoidAmount);
		unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
		/** 根据PIN块设置输入方式 */
		if ("2020202020202020".equals(AppContext.pinBlock)) {
			unionPayBean.setPosEntryModeCode("022");
		} else {
			unionPayBean.setPosEntryModeCode("021");
			unionPayBean.setPin(AppContext.pinBlock);
			unionPayBean.setSecurityControlInfo("2000000000000000");
		}
		unionPayBean.setPosConditionCode("00");
		unionPayBean.setTrack2(AppContext.track2Data);
		unionPayBean.setRetrievalReferenceNumber(AppContext.purchaseVoidOrderNo);
		unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
		unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
		unionPayBean.setCurrencyCode("156");
		unionPayBean.setMsgTypeCode("23");
		unionPayBean.setBatchNo(AppContext.batchNo);
		// The source batch, trace and reference numbers identify the original purchase being
		// voided.
		unionPayBean.setSourceBatchNo(AppContext.purchaseVoidbatchNo);
		unionPayBean.setSourcePosRequestId(AppContext.purchaseVoidTrackNo);
		extendPayBean.setUnionPayBean(unionPayBean);
		try {
			// This activity is handed to the encoder as its InteractWithPos, whose
			// generateMacWithPos gets a MAC from the reader.
			byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);
			/**
			 * 发送报文
			 */
			RequestTransBean requestTransBean = new RequestTransBean();
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			requestTransBean.setData(sendData);
			BusinessTransImpl businessTransImpl = new BusinessTransImpl();
			ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);
			// There are two levels of result. The transport code must be 00 before the 8583 reply
			// is decoded, and then its own response code must also be 00. Any other 8583 code is
			// turned into text through mEMsgCodeMap.
			if ("00".equals(responseTransBean.responseCode)) {
				UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
				if ("00".equals(resUnionPayBean.getResponseCode())) {
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				} else {
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
							AppContext.mEMsgCodeMap.getByCode(resUnionPayBean.getResponseCode(), CodeType.TRANS));
				}
			} else if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
			}
		} catch (TimeOutException e) {
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_net));
		} catch (MacCheckException e) {
			// After a reader MAC timeout its failure is already shown.
			if (macTimeout) {
				return;
			}
			// errorType 1 is reported as a phone MAC error and every other type as an 8583 MAC
			// error.
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_msg_8583_mac));
			}
		} catch (Exception e) {
			MeA.e("fatal err:", e);
			// The exception is always logged, but the failure is posted only if no reader MAC
			// timeout was already reported.
			if (!macTimeout) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":N32");
			}
		}
	}

	@Override
	public String generateMacWithPos(String key) {
		// The worker thread is blocked here until the reader answers, reports a timeout or the
		// polling limit runs out.
		mac = null;
		oldMac = null;
		// The callback runs asynchronously, so the loop below polls oldMac instead of taking a
		// return value.
		AppContext.deviceDao.getMACValue(key, 3, new EventListener.MacListener() {

			@Override
			public void isTimeout(boolean result) {
				// On a device timeout the failure is reported to the screen.
				if (result) {
					macTimeout = true;
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_device_out));
				}
			}

			@Override
			public void getMacValue(String MacStr) {
				oldMac = MacStr;
				MeA.i("call back oldMac" + oldMac);
			}
		});

		int i = 0;
		// The loop runs at most 101 passes of 200 ms, about 20 seconds. It ends early when the
		// callback sets oldMac or a reader timeout sets macTimeout; in the timeout case, or if the
		// limit runs out, null is returned.
		while (i <= 100 && !macTimeout) {
			try {
				Thread.sleep(200);
				MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);
				// Both fields are cleared before the request, so only a callback for this call
				// counts and a result left over from an earlier call does not end the wait.
				if (oldMac != null) {
					mac = oldMac;
					break;
				}
			} catch (InterruptedException e) {
				// An interrupted sleep skips the increment, so it does not count toward the limit.
				continue;
			}
			i++;
		}
		MeA.i("generate mac: " + mac);
		return mac;
	}

	@Override
	protected void onDestroy() {
		if (mc != null) {
			mc.cancel();
		}
		// The countdown is cancelled and the handler dropped as the screen goes away.
		handler = null;
		super.onDestroy();
	}

}
