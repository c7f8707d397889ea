/*
 * Runs a bank-card balance inquiry on a TY card reader, using card data that AppContext already
 * holds. startBusiness checks the network and the Bluetooth link, then starts a 60-second
 * countdown and a worker thread. requestTrxPurchase builds, encodes and sends the request, then
 * posts a result code to handler on the UI thread. handler then shows the success layout or the
 * failure view. For IC cards, processIcCard returns the response code to the device after either
 * outcome. generateMacWithPos is the InteractWithPos callback that asks the device for a MAC and
 * waits for its asynchronous answer.
 */
package com.bramelin.mobile.ui.ty;

import android.app.Activity;
import android.content.Intent;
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
import com.bramelin.mobile.AppLog;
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
import com.whty.lfmposlib.listener.CalcMacListener;
import com.whty.lfmposlib.listener.PBOCOnlineDataProcessListener;
import com.whty.lfmposlib.util.OnlineDataProcessResult;
import com.whty.lfmposlib.util.PBOCOnlineData;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Description:TY设备余额查询
 * 
 */
public class TYBalanceQuery extends Activity implements InteractWithPos,
		View.OnClickListener {

	/**
	 * Progress panel shown while the query runs; tradeFailedStatus hides it and shows
	 * balanceResultLayout instead.
	 */
	private RelativeLayout balancingLayout;
	private RelativeLayout balanceResultLayout;
	private TextView countDown;
	private TextView transactionResult;
	private Button resultBack;
	/**
	 * Created only in startBusiness, just before the worker thread starts, so it is non-null
	 * whenever handler receives a result.
	 */
	private MyCountDown mc;
	/**
	 * POS mac生成和校验用到的参数
	 */
	private volatile String oldMac = null;
	/**
	 * Written by the device's MAC callbacks and read by the polling loop in generateMacWithPos,
	 * which run on different threads; volatile makes each write visible to the loop.
	 */
	private volatile boolean macFailed = false;
	private String mac = null;

	/**
	 * Values carried in Message.what from worker threads to handler.
	 */
	private static final int MAC_ERROR_PHONE = -6;
	private static final int MAC_ERROR_MSG8583 = -7;
	/** 超时 */
	private static final int TIME_OUT = -2;
	private static final int TRADE_FAILED = -1;
	private static final int TRADE_SUCCESS = 0;
	private static final int TRADE_AFTER_FAILED = -101;

	/**
	 * 后台余额查询结果
	 */
	private String responseCode;
	/**
	 * Both are set on the worker thread before the result message is posted, so handler reads the
	 * finished values; responseCode stays null if the request fails before decoding.
	 */
	private String cardBalance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.balance_query);
		setupView();
		startBusiness();
	}

	/**
	 * 初始化界面
	 */
	private void setupView() {
		balancingLayout = (RelativeLayout) findViewById(R.id.balance_ing_layout);
		balanceResultLayout = (RelativeLayout) findViewById(R.id.balance_result_layout);
		countDown = (TextView) findViewById(R.id.second_change);
		transactionResult = (TextView) findViewById(R.id.transaction_result);
		resultBack = (Button) findViewById(R.id.result_back);
		resultBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(TYBalanceQuery.this, UINavi.class);
				AppContext.whichPage = NaviPage.TOOL;
				startActivity(i);
				finish();
			}
		});
	}

	/** 启动线程，执行业务逻辑 */
	private void startBusiness() {
		if (Tools.isNetAvail(this)) {
			if (Tools.checkBtLink(DevizeType.TY)) {
				// 60000 ms total with a 1000 ms tick, so the countdown label goes 59, 58 … 0.
				mc = new MyCountDown(60000, 1000);
				mc.start();
				// Set before the thread starts so a Back press during the query shows a toast
				// instead of leaving.
				sending = true;
				new Thread() {
					@Override
					public void run() {
						try {
							requestTrxPurchase();
						} catch (Exception e) {
							// Catches failures from the request-building code, which runs outside
							// requestTrxPurchase's own try block.
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
									":E27");
						}
					}
				}.start();
			} else {
				// Failure paths here show the failure view directly: no timer exists yet and no IC
				// follow-up is needed.
				tradeFailedStatus(getString(R.string.device_out));
			}
		} else {
			tradeFailedStatus(getString(R.string.network_not_connected));
		}

	}

	/** 发起余额查询交易并处理结果 */
	public void requestTrxPurchase() {
		UnionPayBean unionPayBean = new UnionPayBean();
		// The entry mode depends on card type and on whether a PIN was entered; the all-F pinBlock
		// means no PIN, so no PIN or security info is set. Any other card type gets only the
		// common fields below.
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
			// IC cards also send the PAN, expiry, sequence number and chip data (field55), which
			// processIcCard later returns to the device.
			unionPayBean.setPan(AppContext.debitCardNoField2);
			unionPayBean.setDateExpiration(AppContext.validity);
			unionPayBean.setCardSequenceNumber(AppContext.panSerial);
			unionPayBean.setICSystemRelated(AppContext.field55);
			unionPayBean.setNetMngInfoCode("000");
			unionPayBean.setTerminalAbility("5");
			unionPayBean.setCardConditionCode("0");
		}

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

		try {
			byte[] data8583 = PosMessageEncoder.encoding(extendPayBean, this);

			RequestTransBean requestTransBean = new RequestTransBean();
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			requestTransBean.setData(data8583);
			BusinessBSImpl businessBSImpl = new BusinessBSImpl();
			ResponseTransBean responseTransBean = businessBSImpl
					.send(requestTransBean);
			// The outer responseCode reports the transport exchange with the server; only on "00"
			// is the returned message decoded. Its own response code then decides success.
			if ("00".equals(responseTransBean.responseCode)) {
				UnionPayBean resBean = PosMessageDecoder.decoding(
						responseTransBean.msg8583, this);
				responseCode = resBean.getResponseCode();
				if ("00".equals(responseCode)) {
					// The balance is formatted here, on the worker thread, so a malformed amount
					// throws into the generic catch below and fails the trade.
					cardBalance = formatBalance(resBean.getAdditionalAmount());
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				} else {
					String errorMsg = AppContext.msgCodeMap.getByCode(
							responseCode, CodeType.BALANCE);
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
			AppLog.e("Trading failed-2", e);
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
			AppLog.e("Trading failed-2", e);
			// errorType 1 is reported as a phone-side MAC error; every other type is reported as a
			// message MAC error.
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {
			AppLog.e("Trading failed-2", e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
					getString(R.string.error_other_code));
		}
	}

	/** 交易成功的处理 */
	private void tradeSuccessProcess() {
		// Clears the send flag and stops the countdown before changing layouts, so onFinish cannot
		// overwrite the result.
		sending = false;
		mc.cancel();
		if ("IC_CARD".equals(AppContext.cardType)) {
			processIcCard();
		}
		tradeSuccessStatus();
	}

	/** IC卡业务处理结束时提交给pos */
	private void processIcCard() {
		// Runs on its own thread so the device call does not block the UI; errors come back to
		// handler as TRADE_AFTER_FAILED.
		new Thread() {
			@Override
			public void run() {
				try {
					PBOCOnlineData onlineData = new PBOCOnlineData();
					// On the failure path this may be null or a non-"00" code; it is still passed
					// so the device learns the outcome.
					onlineData.setAuthRespCode(responseCode);
					onlineData.setOnlineData(AppContext.field55);
					AppLog.i("undo trading, responseCode:"
							+ responseCode);
					AppContext.lfMposApi.TYMposOnlineDataProcess(onlineData,
							new PBOCOnlineDataProcessListener() {
								@Override
								public void onError(int errCode, String errMsg) {
									AppLog.i("arg1=========:" + errMsg);
									// The device error code is appended to the message, e.g. the
									// formatted E30 text followed by 5.
									UIHelper.sendMsgToHandler(handler,
											TRADE_AFTER_FAILED,
											getString(R.string.error_call_dev,
													":E30#") + errCode);
								}

								@Override
								public void onPBOCOnlineDataProcess(
										OnlineDataProcessResult arg0) {
									AppLog.i("cdsccsa");
								}
							});
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
							getString(R.string.error_call_dev, ":E31"));
					AppLog.e("onlineDataProcess error:", e);
				}
			}
		}.start();
	}

	/** 成功界面 */
	private void tradeSuccessStatus() {
		// Uses a different layout from the failure view, so its buttons go through onClick rather
		// than the resultBack listener.
		setContentView(R.layout.balance_query_result);
		((TextView) findViewById(R.id.main_head_title))
				.setText(getString(R.string.yecx_result_title));
		((TextView) findViewById(R.id.balance)).setText(cardBalance);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		((TextView) findViewById(R.id.balance_time)).setText(sdf
				.format(new Date()));
		((TextView) findViewById(R.id.balance_cardno))
				.setText(AppContext.debitCardNoForShow);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.balance_return).setOnClickListener(this);
	}

	/**
	 * 余额的处理
	 * 
	 * @param balance
	 *            余额,原始值
	 * @return 格式化后的余额
	 */
	private String formatBalance(String balance) {
		// Only the last 12 characters are the amount in cents. For example "D000000012345" becomes
		// 12345 / 100 = "123.45", and the 'D' before those 12 characters adds a minus sign, giving
		// "￥-123.45". Input shorter than 12 characters makes substring throw.
		String balance1 = balance.substring(balance.length() - 12,
				balance.length());
		String cardBalance = String.format("%.2f",
				Double.parseDouble(balance1) / 100);
		if (balance.length() > 12 && balance.charAt(balance.length() - 13) == 'D') {
			cardBalance = "-" + cardBalance;
		}
		return "￥" + cardBalance;
	}

	/** 交易失败的处理 */
	private void tradeFailedProcess(String reason) {
		// Same order as tradeSuccessProcess: stop sending and the timer, start the IC follow-up,
		// then show the view.
		sending = false;
		mc.cancel();
		if ("IC_CARD".equals(AppContext.cardType)) {
			processIcCard();
		}
		tradeFailedStatus(reason);
	}

	/** 失败界面 */
	private void tradeFailedStatus(String reason) {
		// Inflating the layout again replaces every view, so setupView must run again to rebind
		// the fields before they are used.
		setContentView(R.layout.balance_query);
		setupView();
		balancingLayout.setVisibility(View.INVISIBLE);
		balanceResultLayout.setVisibility(View.VISIBLE);
		String string = getResources()
				.getString(R.string.balance_failed, reason);
		transactionResult.setText(string);
		transactionResult.setTextColor(getResources().getColor(R.color.black));
	}

	/** 倒计时 统计超时现象 */
	class MyCountDown extends CountDownTimer {

		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		public void onTick(long millisUntilFinished) {
			// Integer division drops the fraction, so 59999 ms shows as 59.
			long second = millisUntilFinished / 1000;
			countDown.setText("" + second);
		}

		public void onFinish() {
			countDown.setText("0");
			if (mc != null) {
				mc.cancel();
			}
			// This shows the failure view only; the worker thread keeps running, and a later
			// handler message can still replace the view.
			tradeFailedStatus(getString(R.string.error_operator_timeout,
					getString(R.string.error_net)));
		}

	}

	/**
	 * 生成mac回调函数
	 */
	@Override
	public String generateMacWithPos(String macXORSource) {
		// Clearing all three first means a value left over from an earlier MAC call cannot end
		// this call's wait.
		macFailed = false;
		oldMac = null;
		mac = null;
		AppContext.lfMposApi.TYMposCalculateMac(
				Tools.hexString2ByteArray(macXORSource + "0000000000000000"),
				new CalcMacListener() {
					@Override
					public void onError(int arg0, String arg1) {
						macFailed = true;
					}

					@Override
					public void onCalcMacSucc(byte[] mac) {
						try {
							// The device's MAC bytes are taken as ASCII text; if that conversion
							// throws, oldMac stays null and the wait runs to its limit.
							oldMac = new String(mac, "US-ASCII");
						} catch (UnsupportedEncodingException e) {
						}
					}
				});
		// Polls every 200 ms for up to 101 rounds, about 20 seconds. Both fields are cleared first,
		// so only this call's MAC ends the wait; if none arrives, null is returned.
		int i = 0;
		while (i <= 100) {
			try {
				Thread.sleep(200);
				if (macFailed) {
					// This exception is not caught by the loop, so it goes to whoever called this
					// callback instead of returning a MAC.
					throw new IllegalStateException("MAC calculation failed");
				}
				if (oldMac != null) {
					mac = oldMac;
					break;
				}
				// An interrupted sleep skips this increment, so interruptions do not count toward
				// the limit.
				++i;
			} catch (InterruptedException e) {
			}
		}

		return mac;
	}

	/**
	 * 是否正在发送
	 */
	private boolean sending = false;

	/**
	 * Created in a field initializer on the UI thread, so every message is handled there and can
	 * safely change views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Cleared for every result, so Back works again once any outcome arrives.
			sending = false;
			switch (msg.what) {
			// Timeout and MAC errors go through the same failure handling as other failures.
			case TIME_OUT:
				// 处理超时
				tradeFailedProcess(getString(R.string.balance_out));
				break;
			case TRADE_FAILED:
				// 跳转到失败页面
				tradeFailedProcess(msg.obj == null ? "" : (String) msg.obj);
				break;
			case TRADE_SUCCESS:
				// 跳转到成功页面
				tradeSuccessProcess();
				break;
			case TRADE_AFTER_FAILED:
				// 跳转到交易的后处理失败页面
				tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
				break;
			case MAC_ERROR_PHONE:
				tradeFailedProcess(getString(R.string.error_trade,
						getString(R.string.error_phone_mac)));
				break;
			case MAC_ERROR_MSG8583:
				tradeFailedProcess(getString(R.string.error_trade,
						getString(R.string.error_msg_8583_mac)));
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Both the result screen's return button and its header back arrow go back to the tool
		// page of UINavi.
		case R.id.balance_return:
			// 返回工具栏页面
			Intent returnIntent = new Intent(this, UINavi.class);
			AppContext.whichPage = NaviPage.TOOL;
			startActivity(returnIntent);
			finish();
			break;
		case R.id.main_head_back:
			// 返回工具栏页面
			Intent backIntent = new Intent(this, UINavi.class);
			AppContext.whichPage = NaviPage.TOOL;
			startActivity(backIntent);
			finish();
			break;
		}
	}

	/** 禁用某些功能键 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isValid = true;
		// Volume keys are swallowed: the empty branch leaves isValid true, so the event counts as
		// handled.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) { // 音量键 屏蔽该键
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (sending) {
				Tools.showToast(this, getString(R.string.trading));
			} else {
				Intent intent = new Intent(this, UINavi.class);
				AppContext.whichPage = NaviPage.TOOL;
				startActivity(intent);
				finish();
			}
		} else {
			isValid = super.onKeyDown(keyCode, event);
		}
		return isValid;
	}

	@Override
	protected void onDestroy() {
		// Cancelling the timer stops onTick and onFinish from updating views after the activity is
		// destroyed.
		handler = null;
		if (mc != null) {
			mc.cancel();
		}
		super.onDestroy();
	}
}
