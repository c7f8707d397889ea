/*
 * Runs a bank-card balance query and shows the result. onCreate checks the network and the
 * MeDevizeType.ME30 link, starts a 60-second countdown and launches a worker thread. That thread
 * builds an ISO 8583 balance request from card data held in AppContext, sends it and decodes the
 * reply. Each outcome is posted as a message code to the handler, which runs on the main thread:
 * it clears the sending flag, stops the countdown, ends the PBOC flow for IC cards and swaps in a
 * result or failure view. The sending flag, shared by these paths, decides whether the back key
 * may close the screen.
 */
package com.lansavex.bramelin.mobile.ui.newland;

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

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.client.bean.request.RequestTransBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.lansavex.bramelin.mobile.client.business.BusinessBSImpl;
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
import com.newland.controller.Listener.EndPBOCListener;
import com.newland.controller.Listener.GetMACListener;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NLBalanceQuery extends Activity implements InteractWithPos, View.OnClickListener {

	private RelativeLayout balancingLayout, balanceResultLayout;
	private TextView countDown, transactionResult;
	private MyCountDown mc;
	private Button resultBack;
	private String responseCode;

	/**
	 * Volatile because the MAC listener stores it while generateMacWithPos reads it in its polling
	 * loop, and these may be different threads.
	 */
	private volatile String oldMac = null;
	/**
	 * Holds the value generateMacWithPos returns; it stays null unless the listener produced a MAC
	 * within the polling window.
	 */
	private String mac = null;
	/**
	 * True while a request is in flight; onKeyDown then blocks the back key and shows a toast
	 * instead of finishing.
	 */
	private boolean sending = true;

	/**
	 * Written by the worker thread before it posts TRADE_SUCCESS, so it is already set when
	 * tradeSuccessStatus reads it on the main thread.
	 */
	private String cardBalance;
	// 交易成功
	private static final int TRADE_SUCCESS = 0;
	// 交易失败
	private static final int TRADE_FAILED = -1;
	// 超时
	private static final int TIME_OUT = -2;
	// 前置Mac校验失败
	private static final int MAC_ERROR_PHONE = -6;
	// 8583的Mac校验失败
	private static final int MAC_ERROR_MSG8583 = -7;
	/**
	 * Posted only when ending the PBOC flow throws; the handler routes it to tradeFailedStatus so
	 * endPBOC is not called a second time.
	 */
	private static final int TRADE_AFTER_FAILED = -101;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_balance_query);
		setupView();
		// Views must be bound first, because MyCountDown.onTick writes to countDown as soon as the
		// timer starts.
		startBusiness();
	}

	private void setupView() {
		balancingLayout = (RelativeLayout) findViewById(R.id.balance_ing_layout);
		balanceResultLayout = (RelativeLayout) findViewById(R.id.balance_result_layout);
		countDown = (TextView) findViewById(R.id.second_change);
		transactionResult = (TextView) findViewById(R.id.transaction_result);
		resultBack = (Button) findViewById(R.id.result_back);
		resultBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void startBusiness() {
		// The network is checked before the device link, so a phone with no network reports that
		// even when the device is also absent.
		if (MeTools.isNetAvail(this)) {
			if (MeTools.checkBtLink(MeDevizeType.ME30)) {
				mc = new MyCountDown(60000, 1000);
				mc.start();
				sending = true;
				// 开启交易线程
				new Thread() {
					public void run() {
						try {
							requestTrxPurchase();
						} catch (Exception e) { //捕获掉落的异常
							// Reached only for exceptions that escape requestTrxPurchase's own
							// catch blocks.
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_call_dev,":D28"));
						}
					}
				}.start();
			} else {
				// The countdown is never created on this path, so tradeFailedStatus is used
				// directly; tradeFailedProcess would call cancel on a null mc.
				sending = false;
				tradeFailedStatus(getString(R.string.device_out));
			}
		} else {
			sending = false;
			tradeFailedStatus(getString(R.string.network_not_connected));
		}
	}

	public void requestTrxPurchase() {
		UnionPayBean unionPayBean = new UnionPayBean();

		// Any cardType other than these two leaves the entry mode, PIN and IC fields unset, and
		// only the common fields below are sent.
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
			// An all-F pin block is taken as no PIN entered, so no PIN or security control field
			// is set.
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				// 无pin
				unionPayBean.setPosEntryModeCode("022");
			} else {
				// 有pin
				unionPayBean.setPosEntryModeCode("021");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
		} else if ("IC_CARD".equals(AppContext.cardType)) {
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				// 无pin
				unionPayBean.setPosEntryModeCode("052");
			} else {
				// 有pin
				unionPayBean.setPosEntryModeCode("051");
				unionPayBean.setPosPinCaptureCode("12");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
			// PAN, expiry, sequence number and field 55 data are set only for IC cards; magnetic
			// cards rely on track 2 alone.
			unionPayBean.setPan(AppContext.debitCardNoField2);
			unionPayBean.setDateExpiration(AppContext.validity); //有效期
			unionPayBean.setCardSequenceNumber(AppContext.panSerial);  //23域  序列号
			unionPayBean.setICSystemRelated(AppContext.field55);
			unionPayBean.setNetMngInfoCode("000");
			unionPayBean.setTerminalAbility("5");
			unionPayBean.setCardConditionCode("0");
		}

		// These fields are set for every card type.
		unionPayBean.setProcessCode("310000");
		unionPayBean
				.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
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

		byte[] data8583 = null;
		try {
			// The activity itself is passed to the encoder and the decoder as the InteractWithPos.
			data8583 = PosMessageEncoder.encoding(extendPayBean, this);

			RequestTransBean requestTransBean = new RequestTransBean();
			// 交易请求参赛初始化设置
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			requestTransBean.setData(data8583);

			BusinessBSImpl businessBSImpl = new BusinessBSImpl();
			ResponseTransBean responseTransBean = businessBSImpl.send(requestTransBean);

			// Two layers of codes: the outer responseCode is the transport result, and only when
			// it is "00" is the inner 8583 response code decoded and checked.
			if ("00".equals(responseTransBean.responseCode)) {
				UnionPayBean resBean = PosMessageDecoder.decoding(
						responseTransBean.msg8583, this);
				responseCode = resBean.getResponseCode();

				if ("00".equals(responseCode)) {
					// A malformed amount makes formatBalance throw, which the generic catch below
					// turns into TRADE_FAILED.
					cardBalance = formatBalance(resBean.getAdditionalAmount());
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				} else {
					// A non-"00" reply code is turned into a message via the BALANCE code table.
					String errorMsg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.BALANCE);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
				}
			} else if ("01".equals(responseTransBean.responseCode)|| "02".equals(responseTransBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
			} else if ("10".equals(responseTransBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_trade_time_out));
			} else {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
			}
		} catch (TimeOutException e) {
			MeA.e("Trading failed-2", e);
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException macE) {
			MeA.e("Trading failed-2", macE);
			// An errorType of 1 maps to the phone-side MAC error; every other value maps to the
			// 8583 MAC error.
			if (1 == macE.errorType) {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {
			MeA.e("Trading failed-2", e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
		}
	}

	/**
	 * pos请求后台处理问题，前台安全处理代码
	 */
	private void tradeSuccessProcess() {
		// Clearing sending and cancelling the timer first stops onFinish from later reporting a
		// timeout over the success screen.
		sending = false;
		mc.cancel();
		// 判断卡片类型，如果是IC卡则结束PBOC流程
		if ("IC_CARD".equals(AppContext.cardType)) {
			// endPBOC runs on its own thread, so the success view below is shown without waiting
			// for the device.
			processIcCard(true);
		}
		tradeSuccessStatus();
	}

	private void processIcCard(final boolean success) {
		// 结束IC卡的PBOC流程
		new Thread() {
			@Override
			public void run() {
				try {
					MeA.i("balance query, responseCode:"+responseCode);
					// The listener ignores the event code; only an exception thrown by endPBOC
					// reports a failure.
					AppContext.newLandPos.endPBOC(new EndPBOCListener() {
						@Override
						public void result(int event) {
						}
					});
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
							getString(R.string.error_call_dev,":D31"));
					MeA.e("onlineDataProcess error:", e);
				}
			}
		}.start();
	}

	/**
	 * 交易成功
	 */
	private void tradeSuccessStatus() {
		// Replacing the content view detaches the query layout, so countDown and the other fields
		// from setupView no longer point at visible views.
		setContentView(R.layout.me_balance_query_result);
		((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.yecx_result_title));
		((TextView) findViewById(R.id.balance)).setText(cardBalance);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		((TextView) findViewById(R.id.balance_time)).setText(sdf
				.format(new Date()));
		((TextView) findViewById(R.id.balance_cardno)).setText(AppContext.debitCardNoForShow);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.balance_return).setOnClickListener(this);
	}

	private String formatBalance(String balance) {
		// The last 12 characters are read as minor units, e.g. "C000000012345" gives
		// "000000012345", 12345 / 100 = "123.45". Input shorter than 12 characters throws here.
		String balance1 = balance.substring(balance.length() - 12,
				balance.length());
		MeA.i("balance1=" + balance1);
		String cardBalance = String.format("%.2f",
				Double.parseDouble(balance1) / 100);
		// The character just before those 12 digits gives the sign: for "D000000012345", index 0
		// is 'D', so the result is "￥-123.45".
		if (balance.length() > 12 && balance.charAt(balance.length() - 13) == 'D') {
			cardBalance = "-" + cardBalance;
		}
		return "￥" + cardBalance;
	}

	private void tradeFailedProcess(String reason) {
		sending = false;
		// mc is non-null here, because every caller is reached only after startBusiness created
		// the timer.
		mc.cancel();

		if ("IC_CARD".equals(AppContext.cardType)) {
			processIcCard(false);
		}
		tradeFailedStatus(reason);
	}

	/**
	 * 交易失败
	 */
	private void tradeFailedStatus(String reason) {
		// 交易失败
		setContentView(R.layout.me_balance_query);
		// Re-inflating the layout replaces the old views, so setupView must run again to rebind
		// the fields before they are used.
		setupView();
		balancingLayout.setVisibility(View.INVISIBLE);
		balanceResultLayout.setVisibility(View.VISIBLE);
		String string = getResources().getString(R.string.balance_failed, reason);
		transactionResult.setText(string);
		transactionResult
				.setTextColor(getResources().getColor(R.color.black));
	}

	@Override
	public String generateMacWithPos(String macXORSource) {
		// Both values are cleared so that a MAC from an earlier call cannot end this call's
		// polling loop.
		mac = null;
		oldMac = null;
		AppContext.newLandPos.getMAC(macXORSource, new GetMACListener() {
			// 获取mac事件监听
			@Override
			public void result(String mac, int event) {
				// Event 0 means the device returned a MAC; any other event is only logged, so the
				// loop runs until it times out.
				if (0 == event) { //返回的响应码
					oldMac = mac;
					MeA.i("get mac:" + oldMac);
				} else {
					MeA.i("计算mac失败:"
							+ AppContext.mEMsgCodeMap.getByCode(event, CodeType.NL));
				}
			}
		});
		// Polls every 200 ms for up to 101 rounds, about 20 s, blocking the caller. Both values are
		// cleared before the request, so it stops as soon as the listener stores a MAC. Otherwise
		// it returns null.
		int i = 0;
		while (true) {
			if (i <= 100) {
				try {
					Thread.sleep(200);
					MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);
					if (oldMac != null) {
						mac = oldMac;
						break;
					}
					// The counter advances only after a full sleep; an interrupted sleep retries
					// without using up a round.
					i++;
				} catch (InterruptedException e1) {
				}
			} else {
				break;
			}
		}
		MeA.i("generate mac: " + mac);
		return mac;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.balance_return:
			finish();
			break;
		case R.id.main_head_back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Defaults to true, so volume keys are consumed and do nothing.
		boolean handler = true;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			// While the request is still in flight, the back key only shows a toast and the screen
			// stays open.
			if (sending) {
				// 尚在交易中，退出应用要有所提示
				MeTools.showToast(this, getString(R.string.trading));
			} else {
				finish();
			}
		} else {
			handler = super.onKeyDown(keyCode, event);
		}
		return handler;
	}

	@Override
	protected void onDestroy() {
		if (mc != null)
			mc.cancel();
		handler = null;
		super.onDestroy();
	}

	// 定义Handler对象
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Every message clears sending and stops the countdown before dispatch, so a late
			// onFinish cannot overwrite the result.
			sending = false;
			if (mc != null)
				mc.cancel();
			switch (msg.what) {
			case TRADE_SUCCESS:
				tradeSuccessProcess();
				break;
			case TRADE_FAILED:
				// A message without a text yields an empty reason rather than null in the failure
				// string.
				String message = (null == msg.obj) ? "" : (String) msg.obj;
				tradeFailedProcess(message);
				break;
			case TRADE_AFTER_FAILED:
				String message2 = (null == msg.obj) ? "" : (String) msg.obj;
				// Shows the failure view without tradeFailedProcess, which would start another
				// endPBOC attempt.
				tradeFailedStatus(message2);
				break;
			case TIME_OUT:
				tradeFailedProcess(getString(R.string.balance_out));
				break;
			case MAC_ERROR_PHONE:
				// MAC校验失败
				tradeFailedProcess(getString(R.string.error_trade,getString(R.string.error_phone_mac)));
				break;
			case MAC_ERROR_MSG8583:
				// MAC校验失败
				tradeFailedProcess(getString(R.string.error_trade,getString(R.string.error_msg_8583_mac)));
				break;
			}
		}
	};

	/**
	 * 倒计时类
	 */
	class MyCountDown extends CountDownTimer {
		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates, e.g. 59500 ms remaining shows "59".
			long second = millisUntilFinished / 1000;
			countDown.setText(second + "");
		}

		@Override
		public void onFinish() {
			countDown.setText("0");
			sending = false;
			if (mc != null)
				mc.cancel();
			// On expiry the query counts as failed, and tradeFailedProcess also ends the PBOC flow
			// for IC cards.
			tradeFailedProcess(getString(R.string.error_operator_timeout,getString(R.string.error_net)));
		}
	}
}
