/*
 * Runs one credit card repayment from a magnetic or IC card and shows how it ended. On creation it
 * starts a 60-second countdown and a background thread. That thread fills an ISO 8583 request from
 * AppContext, encodes it and sends it through BusinessCCPBImpl, then maps the reply or exception
 * to a message code posted to the handler. The handler runs on the main thread and flags
 * AppContext to refresh payback data. For each known code it swaps the progress layout for the
 * result layout and, for IC cards, passes the host response code back to the card reader on
 * another thread. The activity also serves as the encoder's InteractWithPos, computing MACs on the
 * reader by polling a callback, and its sending flag decides whether the Back key may leave the
 * screen.
 */
package com.bramelin.mobile.ui.ic;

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

import com.elvotro.android.lib.Logger;
import com.dornenex.pos.OnlineDataProcessResult;
import com.dornenex.pos.PBOCOnlineData;
import com.dornenex.pos.listener.CalcMacListener;
import com.dornenex.pos.listener.PBOCOnlineDataProcessListener;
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
import com.bramelin.mobile.iso8583.utils.MacCheckException;
import com.bramelin.mobile.iso8583.utils.TransType;
import com.bramelin.mobile.ui.UINavi;
import com.bramelin.mobile.ui.common.CCPBInputAmount;
import com.bramelin.mobile.ui.common.CCPBMain;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.bramelin.mobile.utils.vo.NaviPage;

import java.io.UnsupportedEncodingException;

/**
 * 会员刷卡(信用卡还款)界面<交易 结果>
 */
public class ICCCPBTrading extends Activity implements View.OnClickListener,
		InteractWithPos {

	/**
	 * Shown while the request is in flight; both result-state methods hide it and show
	 * paybackResultLayout in its place.
	 */
	private RelativeLayout payBackingLayout;
	private RelativeLayout paybackResultLayout;
	private TextView countDown;
	private TextView transactionResult;// 交易结果

	/**
	 * Values of Message.what posted by the worker threads to handler; each maps to one branch of
	 * handleMessage.
	 */
	private final static int TRADE_SUCCESS = 0; // 交易成功
	private final static int TRADE_FAILED = -1; // 交易失败
	private final static int TIME_OUT = -2; // 超时失败
	/**
	 * Posted only from processIcCard, after the card reader step failed.
	 */
	private final static int TRADE_AFTER_FAILED = -101; // 做完交易 后续操作失败

	/**
	 * Written by the reader's MAC callback thread and read by the polling thread in
	 * generateMacWithPos, hence volatile; oldMac receives the callback result and mac holds the
	 * value returned.
	 */
	private volatile String mac = null;
	private volatile String oldMac = null;
	private volatile boolean macError = false;

	private final static int MAC_ERROR_PHONE = -6; // mac错误(手机端)
	private final static int MAC_ERROR_MSG8583 = -7;// mac错误(8583)

	/**
	 * Starts true so Back is refused from the moment the screen opens; cleared when a message
	 * reaches the handler, when a result is drawn, or when no network is found.
	 */
	private boolean sending = true;

	private MyCountDown mc;

	/**
	 * Host response code from the decoded 8583 reply; stays "99" if no reply was decoded, e.g.
	 * after a timeout, and that value is what processIcCard then passes to the reader.
	 */
	private String responseCode = "99";

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread, so the status methods called below may update views.
			sending = false;
			// 交易后续需要更新撤消数据
			AppContext.needUpdatePayBackData = true;
			AppContext.whichCardNo = AppContext.creditCardNoField48;
			AppContext.needUpdatePayBackHistory = true;
			switch (msg.what) {
			// For success the IC step is started before the result is drawn, while the failure
			// branches draw first; either way the result layout ends up visible and IC cards get
			// one post-processing thread.
			case TRADE_SUCCESS:
				tradeAfterProcess();
				tradeSuccessStatus();
				break;
			case TRADE_FAILED:
				// A null obj, i.e. a failure posted without text, becomes an empty reason.
				tradeFailedStatus((String) (msg.obj == null ? "" : msg.obj));
				tradeAfterProcess();
				break;
			case TIME_OUT:
				tradeFailedStatus(getString(R.string.error_operator_timeout,
						getString(R.string.error_net)));
				tradeAfterProcess();
				break;
			// No tradeAfterProcess here: this code comes from processIcCard itself, and calling it
			// again would start another reader round that could fail and post this code again.
			case TRADE_AFTER_FAILED:
				String message = msg.obj == null ? "" : (String) msg.obj;
				tradeFailedStatus(message);
				break;
			case MAC_ERROR_MSG8583:
				tradeFailedStatus(getString(R.string.error_trade,
						getString(R.string.error_msg_8583_mac)));
				tradeAfterProcess();
				break;
			case MAC_ERROR_PHONE:
				tradeFailedStatus(getString(R.string.error_trade,
						getString(R.string.error_phone_mac)));
				tradeAfterProcess();
				break;
			default:
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views are bound before startBusiness because its no-network path writes to
		// transactionResult at once.
		setContentView(R.layout.ccpb_transaction_layout);

		Logger.getInstance(ICCCPBTrading.class).setDebug(true);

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
		// Without a network the result is shown immediately and neither timer nor thread starts,
		// so mc stays null; the status methods check for that.
		if (Tools.isNetAvail(this)) {
			// 60 ticks of one second. When they run out, the outcome is left to the network
			// thread, which always posts one or closes the screen.
			mc = new MyCountDown(60000, 1000);
			mc.start();
			new Thread() {
				@Override
				public void run() {
					sendTradeData();
				}
			}.start();

		} else {
			sending = false;
			tradeFailedStatus(getString(R.string.network_not_connected));
		}
	}

	/**
	 * Runs on a background thread, so blocking network and reader calls are made here; outcomes
	 * reach the UI only through handler, except A0 and 08 replies, which open InitializationIC and
	 * close this screen directly.
	 */
	private void sendTradeData() {
		try {
			// 填充iso8583所需字段
			// 8583参数赋值：

			UnionPayBean unionPayBean = new UnionPayBean();
			// A PIN block of sixteen F characters marks no PIN entered; then no PIN, capture code
			// or security control info is set and the entry mode code differs from the PIN case.
			if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
				if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) { // 无密码
					unionPayBean.setPosEntryModeCode("022"); // 终端读取磁道信息
				} else { // 有密码
					unionPayBean.setPosEntryModeCode("021"); // 终端读取磁道信息
					unionPayBean.setPin(AppContext.pinBlock);
					unionPayBean.setSecurityControlInfo("1000000000000000");
				}

			} else if ("IC_CARD".equals(AppContext.cardType)) {
				if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) { // 无密码
					unionPayBean.setPosEntryModeCode("052");
				} else {
					unionPayBean.setPosEntryModeCode("051");
					unionPayBean.setPosPinCaptureCode("12");
					unionPayBean.setPin(AppContext.pinBlock);
					unionPayBean.setSecurityControlInfo("1000000000000000");

				}
				// Only IC cards add expiry, card sequence number and field 55 chip data, plus the
				// fixed network, ability and condition codes.
				unionPayBean.setDateExpiration(AppContext.validity);
				unionPayBean.setCardSequenceNumber(AppContext.panSerial);
				unionPayBean.setICSystemRelated(AppContext.field55);
				unionPayBean.setNetMngInfoCode("000");
				unionPayBean.setTerminalAbility("5");
				unionPayBean.setCardConditionCode("0");
			}

			unionPayBean.setAmount(AppContext.amount);
			unionPayBean
					.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
			unionPayBean.setPosConditionCode("00");
			unionPayBean.setTrack2(AppContext.track2Data);
			unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
			unionPayBean.setAdditionalData48(AppContext.creditCardNoField48);
			// 设置货币代码
			unionPayBean.setCurrencyCode("156");
			// 设置ProcessingCode
			unionPayBean.setProcessCode("003000");
			// 设置msgTypeCode
			unionPayBean.setMsgTypeCode("22");
			unionPayBean.setBatchNo(AppContext.batchNo);
			// Source batch number is set only in the isBigBankCCPB flow, taken from idNoForCCPB.
			if (AppContext.isBigBankCCPB) {
				// 源交易批次号
				unionPayBean.setSourceBatchNo(AppContext.idNoForCCPB);
			}

			ExtendPayBean extendPayBean = new ExtendPayBean();
			extendPayBean.setUnionPayBean(unionPayBean);
			extendPayBean.setTransType(TransType.CREDIT_CARD_PAY);

			// The activity is handed to the encoder and decoder as their InteractWithPos.
			byte[] sendData = PosMessageEncoder
					.encoding(extendPayBean, this);
			LefuLogger.i("sendData length:" + sendData.length);

			RequestTransBean requestTransBean = new RequestTransBean();
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			requestTransBean.setData(sendData);

			LefuLogger.i("ccpb trading send..");

			BusinessCCPBImpl businessCCPBImpl = new BusinessCCPBImpl();
			ResponseTransBean responseTransBean = businessCCPBImpl
					.send(requestTransBean);
			// Two levels of codes: responseTransBean.responseCode is the front end's verdict, and
			// only when it is "00" is the 8583 reply decoded and its own response code checked.
			if ("00".equals(responseTransBean.responseCode)) { // 前置返回成功
				UnionPayBean resBean = PosMessageDecoder
						.decoding(responseTransBean.msg8583, this);
				// Stored before branching so processIcCard later passes the host's own code,
				// success or not, to the reader.
				responseCode = resBean.getResponseCode();
				// 接收返回数据做处理
				if ("00".equals(resBean.getResponseCode())) { // 交易成功
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				} else if ("A0".equals(resBean.getResponseCode())) { // mac出错
					Intent intent = new Intent(this, InitializationIC.class);
					startActivity(intent);
					finish();
				} else {
					// 获取交易错误信息
					String errorMsg = AppContext.msgCodeMap.getByCode(
							resBean.getResponseCode(), CodeType.CCPB);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
				}
			} else if ("01".equals(responseTransBean.responseCode)
					|| "02".equals(responseTransBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_phone_mac));
			} else if ("10".equals(responseTransBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_trade_time_out));
			} else if ("08".equals(responseTransBean.responseCode)) {
				Intent intent = new Intent(this, InitializationIC.class);
				startActivity(intent);
				finish();
			} else { // 其他错误
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_trade_time_out));
			}
		} catch (TimeOutException e) { // 超时
			LefuLogger.e("Trading failed-2", e);
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
			LefuLogger.e("Trading failed-2", e);
			// errorType 1 maps to the phone-side MAC message, any other value to the 8583-side
			// one.
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {
			LefuLogger.e("Trading failed-2", e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
					getString(R.string.error_other_code));
		}
	}

	/**
	 * Only IC cards need this step; a magnetic swipe is finished once the result is drawn.
	 */
	private void tradeAfterProcess() { // 交易后续处理函数
		if ("IC_CARD".equals(AppContext.cardType)) {
			processIcCard();
		}
	}

	/**
	 * Runs on its own thread because it is called from the handler on the main thread. A listener
	 * error (E58 plus the reader's code) or a thrown exception (E59) is posted as
	 * TRADE_AFTER_FAILED, replacing the shown result with failure text.
	 */
	private void processIcCard() {
		new Thread() {
			public void run() {
				try {
					PBOCOnlineData onlineData = new PBOCOnlineData(
							responseCode, null);
					LefuLogger.i("ccpbtrading, responseCode:" + responseCode);
					AppContext.AcApi.acI21bOnlineDataProcess(onlineData,
							new PBOCOnlineDataProcessListener() {
								@Override
								public void onPBOCOnlineDataProcess(
										OnlineDataProcessResult arg0) {
								}

								@Override
								public void onError(int errCode,
										String errMessage) {
									String status = getString(
											R.string.error_call_dev,
											":E58#")
											+ errCode
											+ getString(R.string.error_conform_order);
									UIHelper.sendMsgToHandler(handler,
											TRADE_AFTER_FAILED, status);

								}
							});
				} catch (Exception e) {
					String status = getString(R.string.error_call_dev, ":E59#")
							+ getString(R.string.error_conform_order);
					UIHelper.sendMsgToHandler(handler,
							TRADE_AFTER_FAILED, status);
					LefuLogger.e("onlineDataProcess error:", e);
				}
			};

		}.start();

	}

	// 交易成功状态更新
	private void tradeSuccessStatus() {
		// Cancelling the countdown stops onTick from writing to the label once the result is up.
		sending = false;
		if (mc != null) {
			mc.cancel();
		}
		payBackingLayout.setVisibility(View.INVISIBLE);
		paybackResultLayout.setVisibility(View.VISIBLE);
		transactionResult.setText(R.string.ccpb_pay_result_ok);
		transactionResult.setTextColor(getResources().getColor(
				R.color.login_orange));
		transactionResult.setBackgroundResource(R.drawable.traded_success_bg);
	}

	// 交易失败状态更新
	private void tradeFailedStatus(String reason) {
		sending = false;
		if (mc != null) {
			mc.cancel();
		}
		payBackingLayout.setVisibility(View.INVISIBLE);
		paybackResultLayout.setVisibility(View.VISIBLE);
		// A null or empty reason fills the failure template with an empty string, so the text
		// still reads as a failure.
		String reason1;
		if (TextUtils.isEmpty(reason)) {
			reason1 = "";
		} else {
			reason1 = reason;
		}
		reason1 = getString(R.string.ccpb_pay_result_failed, reason1);
		transactionResult.setText(reason1);
		transactionResult.setTextColor(getResources().getColor(R.color.black));
		transactionResult.setBackgroundResource(R.drawable.check_blank_bg);

	}

	/**
	 * Only updates the seconds label; it does not end the transaction, which stays open until the
	 * worker posts a result.
	 */
	class MyCountDown extends CountDownTimer {
		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates, so 59999 ms left shows 59.
			long second = millisUntilFinished / 1000;
			countDown.setText(second + "");
		}

		@Override
		public void onFinish() {
			// The last onTick comes before zero, so the label is set to 0 here.
			countDown.setText("0");
			if (mc != null) {
				mc.cancel();
			}
		}
	}

	@Override
	public void onClick(View v) {
		Intent i;
		switch (v.getId()) {
		case R.id.swipe_continue:
			// Reader reset runs on the pool so the next screen opens without waiting; the
			// back-to-main branch resets on the main thread instead.
			AppContext.mPool.execute(new Runnable() {
				@Override
				public void run() {
					Tools.resetDevice(DevizeType.IC);
				}
			});

			i = new Intent(this, CCPBInputAmount.class);
			startActivity(i);
			finish();
			break;
		case R.id.result_back:
			i = new Intent(this, CCPBMain.class);
			startActivity(i);
			Tools.resetDevice(DevizeType.IC);
			finish();
			break;

		default:
			break;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys fall through as consumed, so they have no effect on this screen.
		boolean consumed = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
			break;

		case KeyEvent.KEYCODE_BACK:
			Intent i;
			// While the request is open Back only shows a toast, so the screen cannot be left
			// before a result.
			if (sending) {
				Tools.showToast(this, getString(R.string.trading));
			} else {
				i = new Intent(this, UINavi.class);
				AppContext.whichPage = NaviPage.TOOL;
				startActivity(i);
				finish();
			}
			break;

		default:
			consumed = super.onKeyDown(keyCode, event);
		}
		return consumed;
	}

	@Override
	public String generateMacWithPos(String macXORSource) {
		// Reset first so a value or error left from an earlier call is not taken as this call's
		// result.
		mac = null;
		oldMac = null;
		macError = false;
		AppContext.AcApi.acI21bCalculateMac(Tools.hexString2ByteArray(macXORSource + "0000000000000000"), new CalcMacListener(){
			
			@Override
			public void onError(int errCode, String message) {
				LefuLogger.i("计算mac失败:" + errCode + "," + message);
				macError = true;
				
			}

			@Override
			public void onCalcMacSucc(byte[] mac) {
				try {
					// The reader's bytes become a String as ASCII characters, not as hex text.
					oldMac =  new String(mac, "US-ASCII"); 
				} catch (UnsupportedEncodingException e) {
				}
				LefuLogger.i("get mac:" + oldMac);
			}});
		
		// Poll until the device callback delivers a new MAC; an interrupted sleep does not count as a try
		int j = 0;
		// j runs 0 to 100, so at most 101 counted sleeps, about 20.2 s; if neither flag is set by
		// then, mac stays null and null is returned.
		while (j <= 100) {
			try {
				Thread.sleep(200);
				LefuLogger.i("sleep " + "oldMac" + oldMac + ",mac:" + mac);
				if (macError) {
					break;
				}
				if (oldMac != null) {
					mac = oldMac;
					break;
				}
				j++;

			} catch (InterruptedException e1) {
				sending = false;
			}
		}
		// A reader error reaches the caller as an unchecked exception instead of a null MAC.
		if (macError) {
			throw new IllegalStateException("calculate mac failed");
		}
		LefuLogger.i("generate mac: " + mac);
		return mac;

	}

	@Override
	protected void onDestroy() {
		// Stops the countdown so onTick does not write to views of a destroyed activity.
		if (mc != null) {
			mc.cancel();
		}
		handler = null;
		super.onDestroy();
	}

}
