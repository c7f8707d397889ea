/*
 * Runs a card balance query on one screen. After checking the network and the Bluetooth card
 * reader, it starts a 60-second countdown and, on a worker thread, builds an ISO 8583 balance
 * request from card data held in AppContext, then encodes it, sends it and decodes the reply.
 * Results reach the main thread only as Handler messages, whose what codes choose between the
 * success view and a failure view. The sending flag is shared by the handler, the countdown and
 * the back key, and whichever of the reply or the countdown ends first clears it. For IC cards,
 * both endings also tell the reader to end its chip session on a separate thread.
 */
package com.lansavex.bramelin.mobile.ui.dralero;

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

import com.dralero.lefumpos.MPOSControllerCallback;
import com.dralero.mpos.util.StringUtil;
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

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 余额查询, 使用C821设备
 *
 */
public class STBalanceQuery extends Activity implements InteractWithPos, View.OnClickListener {

	/**
	 * Message what codes posted to the handler below. TRADE_AFTER_FAILED is the only code still
	 * handled after sending has been cleared.
	 */
	private static final int TRADE_SUCCESS = 0;
	private static final int TRADE_FAILED = -1;
	private static final int TRADE_AFTER_FAILED = -101;
	private static final int TIME_OUT = -2;
	/** 手机端MAC校验失败 */
	private static final int MAC_ERROR_PHONE = -6;
	/** 8583报文mac校验失败 */
	private static final int MAC_ERROR_MSG8583 = -7;
	private String cardBalance;
	private RelativeLayout balancingLayout;
	private RelativeLayout balanceResultLayout;
	private TextView countDown;
	private TextView transactionResult;
	private MyCountDown mc;
	private Button resultBack;
	/**
	 * oldMac and macFailed are written by the reader's callback and read by the thread polling in
	 * generateMacWithPos, hence volatile.
	 */
	private volatile String oldMac = null;
	private volatile boolean macFailed = false;
	private String mac = null;
	/** 8583的返回码 */
	private String responseCode;
	/** 是否还在等待响应 */
	private boolean sending = true;
	private Handler handler = new Handler() { 
		@Override
		public void handleMessage(Message msg) {
			// Any result clears sending, so the back key can close the screen again. A result that
			// arrives after the countdown has already ended the query is dropped.
			if (!sending && msg.what != TRADE_AFTER_FAILED) {
				return;
			}
			sending = false;
			switch (msg.what) {
			case TRADE_SUCCESS:
				tradeSuccessProcess();
				break;
			case TRADE_FAILED:
				// A failure posted without text is shown with an empty reason.
				tradeFailedProcess((String) (msg.obj == null ? "" : msg.obj));
				break;
			case TIME_OUT:
				tradeFailedProcess(getString(R.string.balance_out));
				break;
			case MAC_ERROR_PHONE:
				tradeFailedProcess(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
				break;
			case MAC_ERROR_MSG8583:
				tradeFailedProcess(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
				break;
			case TRADE_AFTER_FAILED:
				tradeFailedStatus((String)(msg.obj == null ? "" : msg.obj));
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_balance_query);
		setupView();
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

	/**
	 * Only when both checks pass is sending set and a worker started. Otherwise sending is cleared
	 * straight away, so the back key can leave the failure view shown here.
	 */
	private void startBusiness() {
		if (MeTools.isNetAvail(STBalanceQuery.this)) {
			if (MeTools.checkBtLink(MeDevizeType.C821)) {
				// 60 s limit with 1 s ticks. If it runs out, MyCountDown.onFinish ends the query
				// itself.
				mc = new MyCountDown(60000, 1000);
				mc.start();
				sending = true;
				new Thread() {
					public void run() {
						try {
							requestTrxPurchase();
						} catch (Exception e) {
							// requestTrxPurchase catches its own exceptions once encoding starts,
							// so this handles only those raised while its request fields are being
							// filled.
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E27");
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
	 * Runs on the worker thread and reports every outcome as a handler message rather than
	 * touching views.
	 */
	public void requestTrxPurchase() {
		UnionPayBean unionPayBean = new UnionPayBean();

		// 刷卡方式
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
			// A pin block of all F characters leads to no PIN or security control field being set,
			// and a different entry mode code being used. The same test is repeated for IC cards.
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				// 刷卡类型为磁卡
				unionPayBean.setPosEntryModeCode("022");
			} else {
				unionPayBean.setPosEntryModeCode("021");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
		} else if ("IC_CARD".equals(AppContext.cardType)) {
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				// 刷卡类型为IC卡
				unionPayBean.setPosEntryModeCode("052");
			} else {
				unionPayBean.setPosEntryModeCode("051");
				unionPayBean.setPosPinCaptureCode("12");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
			unionPayBean.setPan(AppContext.debitCardNoField2);
			unionPayBean.setDateExpiration(AppContext.validity);
			unionPayBean.setCardSequenceNumber(AppContext.panSerial);
			unionPayBean.setICSystemRelated(AppContext.field55);
			unionPayBean.setNetMngInfoCode("000");
			unionPayBean.setTerminalAbility("5");
			unionPayBean.setCardConditionCode("0");
		}
		unionPayBean.setProcessCode("310000");
		unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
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
			// The activity itself is passed as the InteractWithPos implementation.
			byte[] data8583 = PosMessageEncoder.encoding(extendPayBean, this);
			RequestTransBean requestTransBean = new RequestTransBean();
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			requestTransBean.setData(data8583);
			BusinessBSImpl businessBSImpl = new BusinessBSImpl();
			ResponseTransBean responseTransBean = businessBSImpl.send(requestTransBean);

			// There are two levels of response code. The outer one comes from the send layer and
			// the inner one from the decoded 8583 reply. Only "00" at both levels counts as
			// success.
			if ("00".equals(responseTransBean.responseCode)) {
				UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
				responseCode = resBean.getResponseCode();

				if ("00".equals(responseCode)) {
					// Stored in a field before TRADE_SUCCESS is posted, so tradeSuccessStatus on
					// the main thread reads the formatted value.
					cardBalance = formatBalance(resBean.getAdditionalAmount());
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				} else {
					String errorMsg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.BALANCE);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
				}
			} else if ("01".equals(responseTransBean.responseCode)
					|| "02".equals(responseTransBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
			} else if ("10".equals(responseTransBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_trade_time_out));
			} else {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
			}
		} catch (TimeOutException e) {
			MeA.e("Trading failed-2", e);
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
			MeA.e("Trading failed-2", e);
			// An errorType of 1 maps to the phone-side MAC error. Every other value maps to the
			// 8583 MAC error.
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {
			MeA.e("Trading failed-2", e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
		}
	}

	/** 交易成功设置后续流程 */
	private void tradeSuccessProcess() {
		sending = false;
		// Cancelling the timer keeps onFinish from running a second, failed ending after this
		// success.
		mc.cancel();
		if ("IC_CARD".equals(AppContext.cardType)) {
			processIcCard(true);
		}
		tradeSuccessStatus();
	}

	/** 通知设备层交易成功或失败 */
	private void processIcCard(final boolean success) {
		// Runs on its own thread so the reader call does not block the main thread.
		new Thread() {
			public void run() {
				try {
					MeA.i("balance query, responseCode:" + responseCode);
					// Whatever the outcome, the reader display is given a result text. If the call
					// throws, TRADE_AFTER_FAILED is posted, which passes the handler's filter and
					// swaps the success view for a failure view.
					AppContext.controller.endPBOC(0, new MPOSControllerCallback() {
						public void onEndPBOCSuc() {
							if (success) {
								MeTools.c821Show(getString(R.string.pos_show_warning_03), getString(R.string.pos_show_warning_05),3);
							}else {
								MeTools.c821Show(getString(R.string.pos_show_warning_04), getString(R.string.pos_show_warning_05),3);
							}
						}

						@Override
						public void onError(int errCode, String errMsg) {
							MeTools.c821Show(getString(R.string.pos_show_warning_04), getString(R.string.pos_show_warning_05),3);
							
						}
						
					});
					
					
		
				} catch (Exception e) {
					MeTools.c821Show(getString(R.string.pos_show_warning_04), getString(R.string.pos_show_warning_05),3);
					UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev,":F60"));
					MeA.e("onlineDataProcess error:", e);
				}
			};

		}.start();
	}

	private void tradeSuccessStatus() {
		// Replaces the whole content view, which is why the failure path inflates the query layout
		// again before using its views.
		setContentView(R.layout.me_balance_query_result);
		TextView header = (TextView) findViewById(R.id.main_head_title);
		header.setText(getString(R.string.yecx_result_title));

		TextView balanceTextView = (TextView) findViewById(R.id.balance);
		balanceTextView.setText(cardBalance);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		TextView timeText = (TextView) findViewById(R.id.balance_time);
		timeText.setText(sdf.format(new Date()));
		TextView cardNoText = (TextView) findViewById(R.id.balance_cardno);
		cardNoText.setText(AppContext.debitCardNoForShow);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.balance_return).setOnClickListener(this);
	}

	private String formatBalance(String balance) {
		// Uses the last 12 characters as an amount in cents. For example, "C000000012345" gives
		// "000000012345" and 123.45, shown as "￥123.45". When the character just before those 12
		// is 'D', as in "D000000012345", the result is "￥-123.45".
		String balance1 = balance.substring(balance.length() - 12, balance.length());
		MeA.i("balance1=" + balance1);
		String cardBalance = String.format("%.2f", Double.parseDouble(balance1) / 100.00);
		if (balance.length() > 12 && balance.charAt(balance.length() - 13) == 'D') {
			cardBalance = "-" + cardBalance;
		}
		return "￥" + cardBalance;
	}

	private void tradeFailedProcess(String reason) {
		sending = false;
		mc.cancel();
		if ("IC_CARD".equals(AppContext.cardType)) {
			processIcCard(false);
		}
		// Like the success path, this cancels the timer and ends the IC chip session before the
		// view changes. Clearing sending here also makes the handler drop any reply that arrives
		// later.
		tradeFailedStatus(reason);
	}

	private void tradeFailedStatus(String reason) {
		// Inflates the query layout again and rebinds the views through setupView, because the
		// success path may already have replaced the content view. The progress part is then
		// hidden and the result part shown.
		setContentView(R.layout.me_balance_query);
		setupView();
		balancingLayout.setVisibility(View.INVISIBLE);
		balanceResultLayout.setVisibility(View.VISIBLE);
		String string = getResources().getString(R.string.balance_failed, reason);
		transactionResult.setText(string);
		transactionResult.setTextColor(getResources().getColor(R.color.black));
	}

	class MyCountDown extends CountDownTimer {

		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division rounds down, so 59,999 ms left shows as 59.
			long left = millisUntilFinished / 1000;
			countDown.setText("" + left);
		}

		@Override
		public void onFinish() {
			countDown.setText("0");
			if (mc != null)
				mc.cancel();
			// Called directly rather than through the handler. It clears sending, so a reply
			// arriving afterwards is dropped.
			tradeFailedProcess(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
		}
	}

	/**
	 * Blocks the calling thread until the reader returns a MAC or the polling ends. An error from
	 * the reader is thrown as IllegalStateException.
	 */
	public String generateMacWithPos(String macXORSource) {
		oldMac = null;
		mac = null;
		macFailed = false;
		// Polls every 200 ms, up to 101 counted rounds (about 20 s). Both values are cleared
		// first, so a result left over from an earlier call is not returned again, and null is
		// returned when none arrives.
		byte[] maxSrc = StringUtil.hexStr2Bytes(macXORSource);
		AppContext.controller.calMac(0, maxSrc, new MPOSControllerCallback() {

			@Override
			public void onCalMACSuc(byte[] lastmacVal) {
				try {

					// The MAC bytes are kept as an ASCII string. The polling loop below copies
					// this into mac.
					oldMac = new String(lastmacVal, "US-ASCII");

				} catch (UnsupportedEncodingException e) {
				}
				MeA.i("get mac:" + oldMac);
			}

			@Override
			public void onError(int errId, String errMsg) {
				macFailed = true;
				MeA.i("计算mac失败:" + errId + "," + errMsg);
			}

		});
		// 轮询等待设备回调返回新的MAC; 被中断时不计入次数
		int i = 0;
		// With i running from 0 to 100, at most 101 empty checks are made before mac is returned
		// as null.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				if (macFailed) {
					throw new IllegalStateException("MAC calculation failed");
				}
				MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);
				if (oldMac == null) {
					i++;
					continue;
				}
				mac = oldMac;
				break;
			} catch (InterruptedException e) {
			}
		}
		MeA.i("generate mac: " + mac);
		return mac;
	}

	@Override
	public void onClick(View v) {
		// Both buttons on the success view close the screen.
		switch (v.getId()) {
		case R.id.main_head_back:
		case R.id.balance_return:
			finish();
			break;
		default:
			break;
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed without effect. Back is refused with a toast while a reply is
		// awaited, and all other keys go to the default handling.
		if ((KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) || (KeyEvent.KEYCODE_VOLUME_UP == keyCode)) {
			// 音量键直接消费
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (sending) {
				MeTools.showToast(this, getString(R.string.trading));
			} else {
				finish();
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		// Cancelling the timer stops onFinish from changing views after the activity is gone.
		if (mc != null) {
			mc.cancel();
		}
		handler = null;
		super.onDestroy();
	}

}
