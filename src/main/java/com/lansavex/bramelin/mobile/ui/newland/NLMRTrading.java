/*
 * Runs one mobile recharge payment with a card reader and shows the result. Card data already held
 * in AppContext is packed into an ISO 8583 request on a background thread and sent. Each outcome
 * is posted as a message code to the main-thread handler, which swaps the sending layout for the
 * result layout. A 60-second countdown runs alongside the request, and the sending flag blocks the
 * back key until an outcome is shown. Through InteractWithPos, the encoder and decoder get this
 * activity, whose MAC method blocks while it polls the device.
 */
package com.lansavex.bramelin.mobile.ui.newland;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.client.bean.request.RequestTransBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.lansavex.bramelin.mobile.client.business.BusinessMRImpl;
import com.lansavex.bramelin.mobile.client.core.TimeOutException;
import com.lansavex.bramelin.mobile.iso8583.ExtendPayBean;
import com.lansavex.bramelin.mobile.iso8583.InteractWithPos;
import com.lansavex.bramelin.mobile.iso8583.PosMessageDecoder;
import com.lansavex.bramelin.mobile.iso8583.PosMessageEncoder;
import com.lansavex.bramelin.mobile.iso8583.UnionPayBean;
import com.lansavex.bramelin.mobile.iso8583.utils.MacCheckException;
import com.lansavex.bramelin.mobile.iso8583.utils.TransType;
import com.lansavex.bramelin.mobile.ui.common.MobileRechargeScreen;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.newland.controller.Listener.GetMACListener;

/**
 * 新大陆 手机充值 刷卡界面
 *
 */
public class NLMRTrading extends Activity implements View.OnClickListener,InteractWithPos{

	/**
	 * Message codes for the handler: zero means success and every negative value is a failure with
	 * its own text.
	 */
	private static final int DEVICE_ERROR = -102;
	private static final int TRADE_AFTER_FAILED = -101;
	private static final int TRADE_FAILED = -1;
	private static final int TRADE_SUCCESS = 0;

	private static final int TIME_OUT = -2;
	private static final int MAC_ERROR_PHONE = -6;
	private static final int MAC_ERROR_MSG8583 = -7;
	/**
	 * The device callback writes oldMac on another thread, so it is volatile and the polling loop
	 * sees the value; mac holds the value returned.
	 */
	private String mac = null;
	private volatile String oldMac = null;
	private TextView countDown;
	private RelativeLayout sjczSendingLayout;
	private RelativeLayout sjczResultLayout;
	private TextView sjczResult;
	private TextView tv_state;
	private RelativeLayout rl_sjcz;
	private ImageView imv_sjcz;

	private MyCountDown mc;
	private ResponseTransBean responseTransBean;

	/**
	 * Stays true from creation until an outcome is shown; while it is true, the back key shows a
	 * toast instead of closing.
	 */
	private boolean sending = true;
	/**
	 * Created on the thread that builds the activity, so it updates views on the UI thread; for
	 * failures, msg.obj is an optional String detail and null becomes an empty string.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			sending = false;
			switch (msg.what) {
			// Shown the same way as TRADE_FAILED.
			case TRADE_AFTER_FAILED:
				String remark = msg.obj == null ? "" : (String) msg.obj;
				tradeFailedStatus(remark);
				break;
			case TRADE_SUCCESS:
				tradeSuccessStatus();
				break;
			case TRADE_FAILED:
				tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
				break;
			case DEVICE_ERROR:
				// The format argument is empty and the detail is appended after the formatted
				// text.
				String deviceErrorMsg = getString(R.string.error_call_dev,"");
				tradeFailedStatus(deviceErrorMsg + (msg.obj == null? "" : (String) msg.obj));
				break;
			case TIME_OUT:
				tradeFailedStatus(getString(R.string.error_operator_timeout,getString(R.string.error_net)));
				break;
			case MAC_ERROR_PHONE:
				tradeFailedStatus(getString(R.string.error_trade,
						getString(R.string.error_phone_mac)));

				break;
			case MAC_ERROR_MSG8583:
				tradeFailedStatus(getString(R.string.error_trade,
						getString(R.string.error_msg_8583_mac)));
				break;
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_sjcz_sending_layout);
		setupView();
		// Runs after setupView because the failure paths update views at once.
		startBusiness();
	}

	private void setupView() {

		sjczSendingLayout = (RelativeLayout) findViewById(R.id.sjcz_ing_layout);
		sjczResultLayout = (RelativeLayout) findViewById(R.id.sjcz_result_layout);
		countDown = (TextView) findViewById(R.id.second_change);
		sjczResult = (TextView) findViewById(R.id.sjcz_result_001);
		tv_state = (TextView) findViewById(R.id.tv_state);
		rl_sjcz = (RelativeLayout) findViewById(R.id.rl_sjcz);
		imv_sjcz = (ImageView) findViewById(R.id.imv_sjcz);

		findViewById(R.id.swipe_continue).setOnClickListener(this);
		findViewById(R.id.result_back).setOnClickListener(this);
	}

	/**
	 * With no network or no device link, the failure shows at once and no timer or thread starts;
	 * otherwise a 60 s countdown ticks each second while the blocking send runs off the UI thread.
	 */
	private void startBusiness() {
		if (MeTools.isNetAvail(this)) {
			if (MeTools.checkBtLink(MeDevizeType.ME30)) {
				mc = new MyCountDown(60000, 1000);
				mc.start();
				new Thread() {
					public void run() {
						sendTradeData();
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
	 * 联网交易
	 */
	private void sendTradeData() {
		// Every field comes from values AppContext already holds; nothing is read from the screen.
		try {
			UnionPayBean unionPayBean = new UnionPayBean();
			unionPayBean.setAmount(AppContext.amount);
			unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
			// A pinBlock equal to the all-F value leaves the PIN fields unset and picks the entry
			// code ending in 2; any other value sets the PIN and security info with the code
			// ending in 1. Other card types get no entry mode.
			if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
				if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
					unionPayBean.setPosEntryModeCode("022");
				} else {
					unionPayBean.setPosEntryModeCode("021");
					unionPayBean.setPin(AppContext.pinBlock);
					unionPayBean.setSecurityControlInfo("2000000000000000");
				}
			}else if ("IC_CARD".equals(AppContext.cardType)) {
				if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
					unionPayBean.setPosEntryModeCode("052");
				} else {
					unionPayBean.setPosEntryModeCode("051");
					unionPayBean.setPosPinCaptureCode("12");
					unionPayBean.setPin(AppContext.pinBlock);
					unionPayBean.setSecurityControlInfo("2000000000000000");
				}

				// These card fields are set only for IC cards; magnetic cards rely on track 2,
				// which is set for both types below.
				unionPayBean.setPan(AppContext.debitCardNoField2);
				unionPayBean.setDateExpiration(AppContext.validity);
				unionPayBean.setCardSequenceNumber(AppContext.panSerial);
				unionPayBean.setICSystemRelated(AppContext.field55);
				unionPayBean.setNetMngInfoCode("000");
				unionPayBean.setTerminalAbility("5");
				unionPayBean.setCardConditionCode("0");
				MeA.i("23---"+AppContext.panSerial+"-----------------55=="+AppContext .field55);
			}
			// Fields shared by all card types, including the phone number in field 48 and the
			// recharge id as the retrieval reference.
			unionPayBean.setPosConditionCode("00");
			unionPayBean.setTrack2(AppContext.track2Data);
			unionPayBean.setRetrievalReferenceNumber(AppContext.rechargeId);
			unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
			unionPayBean.setAdditionalData48(AppContext.phonenumber);
			unionPayBean.setCurrencyCode("156");

			unionPayBean.setProcessCode("003000");
			unionPayBean.setMsgTypeCode("22");
			unionPayBean.setBatchNo(AppContext.batchNo);

			ExtendPayBean extendPayBean = new ExtendPayBean();
			extendPayBean.setUnionPayBean(unionPayBean);
			extendPayBean.setTransType(TransType.MOBILE_CHARGE);
			// Passes this activity as the InteractWithPos for the encoding.
			byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);
			// 报文含磁道和密码数据，只记录长度
			MeA.i("sendData length:" + (sendData == null ? 0 : sendData.length));

			// Wraps the encoded bytes with the device id and session keys from AppContext.
			RequestTransBean requestTransBean = new RequestTransBean();
			requestTransBean.field5=AppContext.getDevUniqueID();
			requestTransBean.loginKey=AppContext.getLoginKey();
			requestTransBean.macKey=AppContext.getMacKey();
			requestTransBean.operatorCode=AppContext.getOperatorCode();
			requestTransBean.setData(sendData);

			BusinessMRImpl businessMRImpl = new BusinessMRImpl();
			// Blocks until the platform replies; exceptions from sending or decoding go to the
			// catch blocks below.
			responseTransBean = businessMRImpl.send(requestTransBean);

			MeA.i("新大陆ME30手机充值返回值---:"+responseTransBean.responseCode+"-------ME30-------"+responseTransBean);

			// The outer code is the platform's reply. Only "00" carries an 8583 message, whose own
			// response code decides success. "01"/"02" mean a phone-side MAC failure and "10" a
			// timeout. Any other outer code is shown as a failure at once.
			if ("00".equals(responseTransBean.responseCode)) {
				// Decodes with this activity as well; the inner code "00" is the only success.
				UnionPayBean resUnionBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
				if ("00".equals(resUnionBean.responseCode)) {
					handler.sendEmptyMessage(TRADE_SUCCESS);
				} else {
					// Maps the inner response code to recharge error text through the code map.
					String errorMsg = AppContext.mEMsgCodeMap.getByCode(resUnionBean.getResponseCode(),CodeType.RCG);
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
			MeA.e("Trading failed-2", e);
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		}catch (MacCheckException e) {
			MeA.e("Trading failed-2", e);
			if (1==e.errorType) {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			}else {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		}catch (Exception e) {
			MeA.e("Trading failed-2", e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
					getString(R.string.error_other_code));
		}
	}

	/**
	 * 交易成功
	 */
	private void tradeSuccessStatus() {
		// Cancelling the timer stops its onFinish from later replacing this result.
		sending = false;
		if (null != mc)
			mc.cancel();

		sjczSendingLayout.setVisibility(View.INVISIBLE);
		sjczResultLayout.setVisibility(View.VISIBLE);
		// Tells the user the credit is expected within 10 minutes and may be delayed at peak
		// times.
		tv_state.setText("预计10分钟到帐，充值高峰可能会有延迟");
		imv_sjcz.setBackgroundResource(R.drawable.suc);
		sjczResult.setText(R.string.sjcz_pay_result_ok);
		sjczResult.setTextColor(getResources().getColor(R.color.login_orange));
		rl_sjcz.setBackgroundResource(R.drawable.traded_success_bg);
	}

	/**
	 * 交易失败
	 */
	private void tradeFailedStatus(String remark) {
		sending = false;
		if (mc != null)
			mc.cancel();

		sjczSendingLayout.setVisibility(View.INVISIBLE);
		sjczResultLayout.setVisibility(View.VISIBLE);
		// An empty or null remark becomes "", so the failure text is formatted with an empty
		// detail.
		String tail = TextUtils.isEmpty(remark) ? "" : remark;
		tail = getString(R.string.cz_result_failed,tail);
		sjczResult.setText(tail);
		// Hides the state line, which the success screen uses.
		tv_state.setVisibility(View.INVISIBLE);
		imv_sjcz.setBackgroundResource(R.drawable.wrong);
		rl_sjcz.setBackgroundResource(R.drawable.check_blank_bg);
	}

	/**
	 * 倒计时结束：显示充值处理中及提示
	 */
	private void tradeFailedStatusCZZ(String remark) {
		// Reached only from the countdown's onFinish; it writes "recharging" to the device display
		// and shows the success text with the remark on the state line.
		AppContext.DisplayDev("充值中...");
		sending = false;
		if (mc != null)
			mc.cancel();

		sjczSendingLayout.setVisibility(View.INVISIBLE);
		sjczResultLayout.setVisibility(View.VISIBLE);
		String tail = TextUtils.isEmpty(remark) ? "" : remark;
		sjczResult.setText(R.string.sjcz_pay_result_ok);
		tv_state.setText(tail);
		// The icon is removed rather than set, since the final status is unknown.
		imv_sjcz.setVisibility(View.GONE);
		sjczResult.setTextColor(getResources().getColor(R.color.login_orange));
		rl_sjcz.setBackgroundResource(R.drawable.traded_success_bg);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Opens a new recharge screen, resets the device, and closes this one.
		case R.id.swipe_continue:
			Intent i = new Intent(this, MobileRechargeScreen.class);
			startActivity(i);
			// 重置设备
			MeTools.resetDevice(MeDevizeType.ME30);
			finish();
			break;
		case R.id.result_back:
			finish();
			break;
		}

	}

	/**
	 * Volume keys return true without reaching super, so they are consumed; back closes only once
	 * sending is false.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isHandle = true;
		if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN
				&& keyCode != KeyEvent.KEYCODE_VOLUME_UP) {
			if (KeyEvent.KEYCODE_BACK == keyCode) {
				if (sending) {
					MeTools.showToast(this, getString(R.string.trading));
				} else
					finish();
			} else {
				isHandle = super.onKeyDown(keyCode, event);
			}
		}
		return isHandle;
	}


	@Override
	public String generateMacWithPos(String macXORSource) {
		// The listener only records a MAC when the result is 0. On any other result, oldMac stays
		// null and the loop below runs to its limit.
		mac = null;
		oldMac = null;
		// The request returns before the device answers; the result arrives through the listener.
		AppContext.newLandPos.getMAC(macXORSource, new GetMACListener() {
			@Override
			public void result(String mac, int result) {
				if (result == 0) {
					oldMac = mac;
					MeA.i("get mac:"+oldMac);
				} else {
					MeA.i("计算mac失败:"+AppContext.mEMsgCodeMap.getByCode(result, CodeType.NL));
				}

			}
		});

		// 轮询等待设备返回新的MAC，被中断的等待不计次数
		int i = 0;
		// Polls every 200 ms for at most 101 counted rounds (about 20 s) until the device callback
		// stores a MAC. An interrupted sleep does not advance the count. Both values are cleared
		// before the request, so if the device fails, null is returned. The sleep blocks the caller, so this must not
		// run on the UI thread.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				MeA.i("sleep oldMac"+oldMac+",mac:"+mac);
				// Copies the callback value into mac before leaving the loop, since mac is the
				// value returned.
				if (oldMac != null) {
					mac = oldMac;
					break;
				}
				i++;
			} catch (InterruptedException e) {
			}
		}
		MeA.i("generate mac: "+mac);
		// Null when no MAC arrived within the polling limit.
		return mac;
	}

	@Override
	protected void onDestroy() {
		// Stops the timer so no tick touches views after destruction.
		if (mc != null) {
			mc.cancel();
		}
		handler = null;
		super.onDestroy();
	}

	/**
	 * Inner class, so its callbacks use the activity's views, mc and responseTransBean.
	 */
	class MyCountDown extends CountDownTimer {

		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Whole seconds left, rounded down: 59500 ms shows 59.
			long s = millisUntilFinished / 1000;
			countDown.setText("" + s);
		}

		@Override
		public void onFinish() {
			countDown.setText("0");
			if (null != mc)
				mc.cancel();
			// Shows the processing screen only when a reply with a non-empty code has been stored;
			// otherwise the sending layout stays with 0 shown.
			if (responseTransBean != null && !TextUtils.isEmpty(responseTransBean.responseCode))
					tradeFailedStatusCZZ("请致电客服查询最终状态");
		}

	}
}
