/*
 * Voids an earlier card purchase. On creation it checks the network and the card-reader link, then
 * starts a 60-second on-screen countdown. A worker thread builds an 8583 void request from static
 * AppContext values, sends it, and posts the outcome to a main-thread Handler as one of the status
 * codes below. The activity also implements InteractWithPos: it asks the reader to compute a MAC
 * and polls volatile fields that the reader's callbacks fill. The Handler stops the countdown,
 * clears the flag that blocks the back key, ends an IC card session on the reader when one
 * applies, and switches the layout to a success or failure view.
 */
package com.bramelin.mobile.ui.dralero;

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

import com.dralero.lefumpos.MPOSControllerCallback;
import com.dralero.mpos.util.StringUtil;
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
import com.bramelin.mobile.ui.common.OrderScreen;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.bramelin.mobile.widget.ContactDialog;

import java.io.UnsupportedEncodingException;

public class STUndoTrading extends Activity implements View.OnClickListener, InteractWithPos {
	/**
	 * Status codes passed in Message.what from worker threads to the handler. TRADE_AFTER_FAILED
	 * only redraws the failure view and skips the IC card step, so the error posted from
	 * processIcCard cannot start processIcCard again.
	 */
	private static final int TRADE_SUCCESS = 100;
	private static final int TRADE_FAILED = -100;
	private static final int TRADE_AFTER_FAILED = -101;
	private static final int TIME_OUT = -200;
	private static final int MAC_ERROR_PHONE = -600;
	private static final int MAC_ERROR_MSG8583 = -700;
	private RelativeLayout contentRL;
	private TextView tradeTitle;
	private ImageView transactionResult;
	private ImageView contact;
	private TextView countDownLabel;
	private TextView second;
	private TextView secondLabel;
	private Button backBtn;
	private TextView failLabel;
	private TextView failReason;
	private MyCountDown mc;
	/**
	 * Set by generateMacWithPos only once a reader result has arrived, and returned from it.
	 */
	private String mac = null;
	/**
	 * Written by the reader callbacks on another thread and read by the polling loop. The volatile
	 * modifier makes those writes visible to the loop.
	 */
	private volatile String oldMac = null;
	private volatile boolean macFailed = false;
	/**
	 * Inner 8583 response code, kept so processIcCard can log it after the handler runs.
	 */
	private String responseCode;
	/**
	 * While true, the back key only shows a toast, so the screen cannot be left mid-request. The
	 * handler and both early-failure branches of undoTrading set it to false.
	 */
	private boolean sending = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transaction_layout);
		setupView();
		// Must run after setupView, because the failure branches of undoTrading update views
		// straight away on this thread.
		undoTrading();
	}

	private void undoTrading() {
		// The two early failures show the failure view directly, without starting the countdown or
		// a worker thread.
		if (Tools.isNetAvail(this)) {
			if (Tools.checkBtLink(DevizeType.C821)) {// 检查连接
				mc = new MyCountDown(60000, 1000);
				mc.start();
				sending = true;
				// 发送消息启动线程交易
				new Thread() {
					public void run() {
						try {
							sendUnTradingData();
						} catch (Exception e) {
							// Any exception that escapes sendUnTradingData still reaches the
							// handler, so the screen never stays in its sending state.
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E54");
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
	 * 发送消费撤销的8583报文
	 */
	private void sendUnTradingData() {
		// 封装8583文
		ExtendPayBean extendPayBean = new ExtendPayBean();
		// All request values are read from static AppContext fields. If cardType is neither
		// MAGNETIC_CARD nor IC_CARD, no entry mode, PIN or chip data is set.
		UnionPayBean unionPayBean = new UnionPayBean();
		// 设置交易类型
		extendPayBean.setTransType(TransType.PURCHASE_VOID);
		// 设置交易处理码
		unionPayBean.setProcessCode("200000");
		// 设置交易金额
		unionPayBean.setAmount(AppContext.purchaseVoidAmount);
		// 系统追踪号
		unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
		// 磁条卡
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				// 无pin，POS输入模式022
				unionPayBean.setPosEntryModeCode("022");
			} else {
				// 有pin，POS输入模式021
				unionPayBean.setPosEntryModeCode("021");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
		}
		// IC卡
		else if ("IC_CARD".equals(AppContext.cardType)) {
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				unionPayBean.setPosEntryModeCode("052");
			} else {
				unionPayBean.setPosEntryModeCode("051");
				unionPayBean.setPosPinCaptureCode("12");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
			// Only the IC branch adds PAN, expiry, card sequence number and the chip-related
			// codes. Track 2 below is set for every card type.
			unionPayBean.setPan(AppContext.debitCardNoField2);
			unionPayBean.setDateExpiration(AppContext.validity);
			unionPayBean.setCardSequenceNumber(AppContext.panSerial);
			unionPayBean.setNetMngInfoCode("000");
			unionPayBean.setTerminalAbility("5");
			unionPayBean.setCardConditionCode("0");
		}
		unionPayBean.setPosConditionCode("00");
		unionPayBean.setTrack2(AppContext.track2Data);
		// 检索参考号
		unionPayBean.setRetrievalReferenceNumber(AppContext.purchaseVoidOrderNo);
		unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
		unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
		unionPayBean.setCurrencyCode("156");
		unionPayBean.setMsgTypeCode("23");
		unionPayBean.setBatchNo(AppContext.batchNo);
		unionPayBean.setSourceBatchNo(AppContext.purchaseVoidbatchNo);
		unionPayBean.setSourcePosRequestId(AppContext.purchaseVoidTrackNo);
		extendPayBean.setUnionPayBean(unionPayBean);
		try {
			// This activity is passed as the InteractWithPos, so MAC generation can go through
			// generateMacWithPos on this worker thread.
			byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);
			// 封装请求体对象
			RequestTransBean requestTransBean = new RequestTransBean();
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			requestTransBean.setData(sendData);
			BusinessTransImpl businessTransImpl = new BusinessTransImpl();
			ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);
			// The outer code comes from the transport reply. Only when it is 00 is the embedded
			// 8583 message decoded and its own response code checked. For example, outer 00 with
			// inner 51 posts TRADE_FAILED with the text that msgCodeMap maps to 51.
			if ("00".equals(responseTransBean.responseCode)) {
				// 对返回的8583进行解析
				UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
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
				LefuLogger.e("UndoTrading-641");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
			}
		} catch (TimeOutException e) {
			// 超时了，更改状态，展示文案
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
			// errorType 1 is reported as a phone MAC error. Every other errorType is treated as an
			// 8583 MAC error.
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {
			LefuLogger.e("UndoTrading-23", e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
		}
	}

	/**
	 * 使用Pos机计算Mac
	 */
	@Override
	public String generateMacWithPos(String macXORSource) {
		// Runs on the caller's thread and blocks it while polling, so it must not be called on the
		// main thread.
		oldMac = null;
		mac = null;
		macFailed = false;
		byte[] maxSrc = StringUtil.hexStr2Bytes(macXORSource);
		// The reader answers asynchronously through this callback. The callbacks only set the
		// shared fields, and the loop below picks them up.
		AppContext.controller.calMac(0, maxSrc, new MPOSControllerCallback() {
			@Override
			public void onError(final int errId, final String errMsg) {
				macFailed = true;
				LefuLogger.i("计算mac失败:" + errId + "," + errMsg);
			}

			@Override
			public void onCalMACSuc(byte[] result) {
				try {
					// The reader's result bytes are read as ASCII text to form the MAC string.
					oldMac = new String(result, "US-ASCII");
				} catch (UnsupportedEncodingException e) {
				}
				LefuLogger.i("get mac:" + oldMac);
			}
		});
		// 轮询等待Pos机回调返回新的mac，被中断时不计次数
		int i = 0;
		// Polls every 200 ms for at most 101 counted rounds, about 20 s in all. Both values are
		// cleared before the request, so a stale result from an earlier call is not reused. If
		// none arrives in time, null is returned.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				if (macFailed) {
					// A reported failure ends the wait early. The exception is not caught here, so
					// it leaves this method to its caller.
					throw new IllegalStateException("MAC calculation failed");
				}
				LefuLogger.i("sleep oldMac" + oldMac + ",mac:" + mac);
				if (oldMac != null) {
					mac = oldMac;
					break;
				}
				i++;
			} catch (InterruptedException ie) {
			}
		}
		LefuLogger.i("generate mac: " + mac);
		return mac;
	}

	@Override
	public void onClick(View view) {
		// The continue button and the contact icon are only made visible by the result views, so
		// both are used after the request has ended.
		switch (view.getId()) {
		case R.id.swipe_continue:
			startActivity(new Intent(this, OrderScreen.class));
			finish();
			break;
		case R.id.contact:
			ContactDialog contactDialog = new ContactDialog(this, R.style.check_device_dialog);
			contactDialog.show();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rlt = true;
		// Volume keys are consumed and ignored. Because rlt stays true, the system does not act on
		// them either.
		if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode || KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (sending) {
				Tools.showToast(this, getString(R.string.trading));
			} else {
				startActivity(new Intent(this, OrderScreen.class));
				finish();
			}
		} else {
			rlt = super.onKeyDown(keyCode, event);
		}
		return rlt;
	}

	/**
	 * Created on the main thread with that thread's looper, so handleMessage may touch views.
	 * Every case first clears sending and stops the countdown.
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
				// Only TRADE_SUCCESS and TRADE_FAILED mark the order list for refresh. Timeout and
				// MAC errors do not.
				AppContext.updateOrders = true;
				tradeSuccessStatus();
				break;
			case MAC_ERROR_MSG8583:
				tradeFailedProcess();
				tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
				break;
			case MAC_ERROR_PHONE:
				tradeFailedProcess();
				tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
				break;
			case TIME_OUT:
				tradeFailedProcess();
				tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
				break;
			case TRADE_FAILED:
				tradeFailedProcess();
				AppContext.updateOrders = true;
				tradeFailedStatus(null == msg.obj ? "" : (String) msg.obj);
				break;
			case TRADE_AFTER_FAILED:
				tradeFailedStatus(null == msg.obj ? "" : (String) msg.obj);
				break;
			default:
				break;
			}
		}
	};

	private void tradeFailedProcess() {
		if ("IC_CARD".equals(AppContext.cardType)) {
			processIcCard(false);
		}
	}

	private void tradeSuccessProcess() {
		if ("IC_CARD".equals(AppContext.cardType)) {
			processIcCard(true);
		}
	}

	/**
	 * Ends the chip session on the reader from a background thread and shows a closing message on
	 * the reader. Warning 03 means success. Warning 04 is used on failure, on a reader error, or
	 * when endPBOC throws.
	 */
	private void processIcCard(final boolean isSuccess) {
		new Thread() {
			public void run() {
				try {
					LefuLogger.i("undo trading, responseCode:" + responseCode);
					AppContext.controller.endPBOC(0, new MPOSControllerCallback() {
						@Override
						public void onEndPBOCSuc() {
							if (isSuccess) {
								Tools.c821Show(getString(R.string.pos_show_warning_03), getString(R.string.pos_show_warning_05), 3);
							} else {
								Tools.c821Show(getString(R.string.pos_show_warning_04), getString(R.string.pos_show_warning_05), 3);
							}
						}

						@Override
						public void onError(final int errCode, final String errMsg) {
							Tools.c821Show(getString(R.string.pos_show_warning_04), getString(R.string.pos_show_warning_05), 3);
						}
					});
				} catch (Exception e) {
					Tools.c821Show(getString(R.string.pos_show_warning_04), getString(R.string.pos_show_warning_05), 3);
					// An exception from endPBOC itself is reported with E59. TRADE_AFTER_FAILED
					// keeps this report from calling processIcCard again.
					UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":E59"));
					LefuLogger.e("onlineDataProcess error:", e);
				}
			}
		}.start();
	}

	/**
	 * Does not reset the title colour, which only tradeSuccessStatus changes.
	 */
	private void tradeFailedStatus(String reasonMsg) {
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
		failReason.setText(reasonMsg);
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
		// INVISIBLE keeps the contact icon's layout space, whereas the failure view makes it
		// visible again.
		contact.setVisibility(View.INVISIBLE);
	}

	private void setupView() {
		this.contentRL = (RelativeLayout) findViewById(R.id.content);
		this.tradeTitle = (TextView) findViewById(R.id.title);
		this.transactionResult = (ImageView) findViewById(R.id.transaction_result);
		this.contact = (ImageView) findViewById(R.id.contact);
		this.countDownLabel = (TextView) findViewById(R.id.count_down);
		this.second = (TextView) findViewById(R.id.second);
		this.secondLabel = (TextView) findViewById(R.id.secondLabel);
		this.backBtn = (Button) findViewById(R.id.swipe_continue);
		this.failLabel = (TextView) findViewById(R.id.fail_label);
		this.failReason = (TextView) findViewById(R.id.fail_reason);
		this.contact.setOnClickListener(this);
		this.backBtn.setOnClickListener(this);

	}

	/**
	 * An inner class, so its ticks can write to the activity's second TextView and reuse
	 * tradeFailedStatus.
	 */
	class MyCountDown extends CountDownTimer {

		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division floors the remaining time. For example, 59,400 ms left shows 59.
			long time = millisUntilFinished / 1000;
			second.setText(time + "");
		}

		@Override
		public void onFinish() {
			if (mc != null) {
				mc.cancel();
			}
			// Shows the same timeout text as the TIME_OUT message when 60 s pass without any
			// result.
			tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
		}
	}

	@Override
	protected void onDestroy() {
		// Cancelling the timer stops onTick and onFinish from updating views after the activity is
		// destroyed.
		if (mc != null) {
			mc.cancel();
		}
		this.handler = null;
		super.onDestroy();
	}
}
