/*
 * Runs one mobile-recharge card payment and shows its outcome. On creation it finds the views,
 * then checks that the network is up and the IC device is linked. If both hold, it starts a
 * 60-second countdown and a worker thread that builds an ISO 8583 request from values held in
 * AppContext, sends it, and turns the reply into a message code. The handler maps those codes to
 * the success or failure screen on the UI thread, and the sending flag, cleared whenever a result
 * is shown, decides whether Back is allowed. The encoder and decoder receive this activity as
 * their InteractWithPos, whose generateMacWithPos asks the card device for a MAC and waits for its
 * asynchronous answer.
 */
package com.bramelin.mobile.ui.ic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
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

import com.dornenex.pos.listener.CalcMacListener;
import com.bramelin.mobile.AppLogger;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.request.RequestTransBean;
import com.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.bramelin.mobile.client.business.BusinessMRImpl;
import com.bramelin.mobile.client.core1.TimeOutException;
import com.bramelin.mobile.iso8583.ExtendPayBean;
import com.bramelin.mobile.iso8583.InteractWithPos;
import com.bramelin.mobile.iso8583.PosMessageDecoder;
import com.bramelin.mobile.iso8583.PosMessageEncoder;
import com.bramelin.mobile.iso8583.UnionPayBean;
import com.bramelin.mobile.iso8583.utils.MacCheckException;
import com.bramelin.mobile.iso8583.utils.TransType;
import com.bramelin.mobile.ui.UINavi;
import com.bramelin.mobile.ui.common.MobileRechargeScreen;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.bramelin.mobile.utils.vo.NaviPage;

import java.io.UnsupportedEncodingException;

/**
 * 手机话费充值
 */
public class ICMRTrading extends Activity implements View.OnClickListener,
		InteractWithPos {
	/**
	 * Visible while the trade is in progress; either status method hides it and shows the result
	 * layout.
	 */
	private RelativeLayout sjczSendingLayout;
	private RelativeLayout sjczResultLayout;
	private TextView sjczResult;
	private TextView countDown;
	private ImageView imv_sjcz;

	private MyCountDown mc;
	/**
	 * Written by the device callback in generateMacWithPos and read by its polling loop on the
	 * worker thread, hence volatile; oldMac takes the callback's raw result and mac the value
	 * returned.
	 */
	private volatile String mac = null;
	private volatile String oldMac = null;
	private volatile boolean macError = false;
	private Drawable resultIcon;
	/**
	 * Codes passed in msg.what from the worker thread to handler; TRADE_AFTER_FAILED is shown the
	 * same way as TRADE_FAILED.
	 */
	private static final int TRADE_SUCCESS = 0;
	private static final int TRADE_FAILED = -1;

	private static final int TRADE_AFTER_FAILED = -101;
	private static final int TIME_OUT = -2;

	/**
	 * Starts true so Back is refused before startBusiness has decided; it stays true only while a
	 * trade is pending.
	 */
	private boolean sending = true;
	private static final int MAC_ERROR_PHONE = -6;
	private static final int MAC_ERROR_MSG8583 = -7;
	/**
	 * Created in a field initializer, so it binds to the UI thread's looper and handleMessage can
	 * update views for results posted by the worker thread. Each message clears sending first, a
	 * null obj becomes an empty reason, and unknown codes are ignored.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			sending = false;
			switch (msg.what) {
			case TRADE_AFTER_FAILED:
				String reason = (null == msg.obj) ? "" : (String) msg.obj;	
				tradeFailedStatus(reason);
				break;
			case TRADE_SUCCESS:
				tradeSuccessStatus();
				break;
			case TRADE_FAILED:
				tradeFailedStatus((null == msg.obj) ? "" : (String) msg.obj);
				break;			
			// Same text as the one shown when MyCountDown expires.
			case TIME_OUT:
				tradeFailedStatus(getString(R.string.error_operator_timeout,
						getString(R.string.error_net)));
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
		setContentView(R.layout.sjcz_sending_layout);
		com.elvotro.android.lib.Logger.getInstance(ICMRTrading.class).setDebug(true);

		// setupView must run first, because the immediate failure paths in startBusiness call
		// tradeFailedStatus, which uses the views it finds.
		setupView();

		startBusiness();
	}

	private void setupView() {
		sjczSendingLayout = (RelativeLayout) findViewById(R.id.sjcz_ing_layout);
		sjczResultLayout = (RelativeLayout) findViewById(R.id.sjcz_result_layout);
		countDown = (TextView) findViewById(R.id.second_change);
		sjczResult = (TextView) findViewById(R.id.sjcz_result_001);
		
		imv_sjcz = (ImageView) findViewById(R.id.imv_sjcz);
		resultIcon = imv_sjcz.getDrawable();

		findViewById(R.id.swipe_continue).setOnClickListener(this);
		findViewById(R.id.result_back).setOnClickListener(this);
	}

	private void startBusiness() {

		// If offline or unlinked, no timer or thread starts; the failure screen appears at once
		// with the matching reason.
		if (Tools.isNetAvail(this)) {// 网络可用
			if (Tools.checkBtLink(DevizeType.IC)) {// 蓝牙连接
				// start the timer
				mc = new MyCountDown(60 * 1000, 1000);
				mc.start();
				sending = true;
				// Network and device work stays off the UI thread; sendTradeData catches its own
				// exceptions, so ":E45" only covers anything escaping it.
				new Thread() {
					public void run() {
						try {
							sendTradeData();

						}
						catch (Exception e) {
							UIHelper.sendMsgToHandler(handler,
									ICMRTrading.TRADE_FAILED, ":E45");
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
	 * Builds the request, sends it synchronously and reports through handler. For example,
	 * transport code "00" with a decoded code "A0" opens InitializationIC and closes this screen
	 * without any handler message.
	 */
	private void sendTradeData() {
		try {
			// -----------------组织交易对象-----------------
			UnionPayBean unionPayBean = new UnionPayBean();

			// 无密码时用022，有密码时用021并带上PIN
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				unionPayBean.setPosEntryModeCode("022");
			} else {
				unionPayBean.setPosEntryModeCode("021");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2600000000000000");
			}

			// Amount, trace number, track 2, recharge id, phone number and batch number are read
			// from AppContext as they stand, so they must be set before this screen starts.
			unionPayBean.setAmount(AppContext.amount);
			unionPayBean
					.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
			unionPayBean.setPosConditionCode("00");

			unionPayBean.setTrack2(AppContext.track2Data);

			unionPayBean.setRetrievalReferenceNumber(AppContext.rechargeId);
			unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
			// The phone number to recharge travels as additional data 48.
			unionPayBean.setAdditionalData48(AppContext.phonenumber);

			unionPayBean.setCurrencyCode("156");
			unionPayBean.setProcessCode("003000");
			unionPayBean.setMsgTypeCode("22");
			unionPayBean.setBatchNo(AppContext.batchNo);

			ExtendPayBean extendPayBean = new ExtendPayBean();
			extendPayBean.setUnionPayBean(unionPayBean);
			extendPayBean.setTransType(TransType.MOBILE_CHARGE);

			byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);
			// 报文含磁道和PIN数据，只记录长度
			AppLogger.info("sendData length:" + sendData.length);

			RequestTransBean requestTransBean = new RequestTransBean();

			// Device id, login key, MAC key and operator code go alongside the encoded message in
			// the request bean.
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();

			requestTransBean.setData(sendData);
			AppLogger.info("ccpb trading send..");
			BusinessMRImpl businessMRImpl = new BusinessMRImpl();
			ResponseTransBean responseTransBean = businessMRImpl
					.send(requestTransBean);

			AppLogger
					.info("mobile recharge trading receive,responseTransBean.responseCode:"
							+ responseTransBean.responseCode);
			// The outer code is the transport result; only on "00" is the 8583 reply decoded and
			// its own response code checked.
			if ("00".equals(responseTransBean.responseCode))// 成功
			{
				UnionPayBean resUnionBean = PosMessageDecoder.decoding(
						responseTransBean.msg8583, this);
				if ("00".equals(resUnionBean.responseCode))// 成功
				{		
					handler.sendEmptyMessage(TRADE_SUCCESS);
				} else if ("A0".equals(resUnionBean
						.getResponseCode())) {
					Intent intent = new Intent(this, InitializationIC.class);
					startActivity(intent);
					finish();
				} else {
					// Any other decoded code is turned into text through msgCodeMap in the RCG
					// category.
					String errorMsg = AppContext.msgCodeMap.getByCode(
							resUnionBean.getResponseCode(), CodeType.RCG);
					UIHelper.sendMsgToHandler(handler,
							ICMRTrading.TRADE_FAILED, errorMsg);
				}

			} else if ("01".equals(responseTransBean.responseCode)
					|| "02".equals(responseTransBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_phone_mac));
			} else if ("10".equals(responseTransBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_trade_time_out));
			} else if ("08".equals(responseTransBean.responseCode)) {
				// Handled like the decoded "A0" case: device initialisation replaces this screen.
				Intent intent = new Intent(this, InitializationIC.class);
				startActivity(intent);
				finish();
			} else {
				// Any unlisted transport code is shown as a trade timeout, like "10".
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_trade_time_out));
			}

		} catch (TimeOutException e) {
			AppLogger.error("Trading failed-2", e);
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
			AppLogger.error("Trading failed-2", e);
			// errorType 1 reports the phone MAC error; any other value reports the 8583 message
			// MAC error.
			if (1 == e.errorType)
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			else
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
		} catch (Exception e) {
			AppLogger.error("Trading failed-2", e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
					getString(R.string.error_other_code));
		}
	}

	/**
	 * Cancelling the countdown keeps its onFinish from later replacing the success screen; the
	 * icon captured in setupView is restored because a failure swaps it out.
	 */
	private void tradeSuccessStatus() {
		sending = false;
		if (mc != null)
			mc.cancel();
		sjczSendingLayout.setVisibility(View.INVISIBLE);
		sjczResultLayout.setVisibility(View.VISIBLE);
		
		imv_sjcz.setImageDrawable(resultIcon);
		sjczResult.setText(R.string.sjcz_pay_result_ok);
		sjczResult.setTextColor(getResources().getColor(R.color.login_orange));
		sjczResult.setBackgroundResource(R.drawable.traded_success_bg);
	}

	/**
	 * A null or empty reason becomes "" before it is formatted into the failure template.
	 */
	private void tradeFailedStatus(String reason) {
		sending = false;
		if (mc != null)
			mc.cancel();
		sjczSendingLayout.setVisibility(View.INVISIBLE);
		sjczResultLayout.setVisibility(View.VISIBLE);
			if (TextUtils.isEmpty(reason))
			reason = "";
		reason = getString(R.string.cz_result_failed, reason);

		sjczResult.setText(reason);
		sjczResult.setTextColor(getResources().getColor(R.color.black));

		// This replacement is why the success path restores resultIcon.
		imv_sjcz.setImageResource(R.drawable.wrong);

		sjczResult.setBackgroundResource(R.drawable.check_blank_bg);
	}

	/**
	 * Both buttons leave this screen: continue also resets the IC device and reopens recharge
	 * entry, while back sets whichPage to TOOL before opening UINavi.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.swipe_continue:
			Intent i = new Intent(this, MobileRechargeScreen.class);
			startActivity(i);
			Tools.resetDevice(DevizeType.IC);
			finish();
			break;
		case R.id.result_back:
			Intent intent = new Intent(this, UINavi.class);
			AppContext.whichPage = NaviPage.TOOL;
			startActivity(intent);
			finish();
			break;
		}
	}

	/**
	 * Volume keys are swallowed. Back shows a toast while sending is true, otherwise it opens
	 * UINavi on the TOOL page like the back button.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)|| (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
			return true;
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (sending) {
				Tools.showToast(this, getString(R.string.trading));
			} else {// 已交易成功或已交易失败,此时按返回键只是跳到常用功能页面
				Intent i = new Intent(this, UINavi.class);
				AppContext.whichPage = NaviPage.TOOL;
				startActivity(i);
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	class MyCountDown extends CountDownTimer {

		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates, so 59,400 ms left shows 59.
			long second = millisUntilFinished / 1000;
			countDown.setText("" + second);
		}

		@Override
		public void onFinish() {
			countDown.setText("0");
			if (mc != null)
				mc.cancel();
			// Shows the network timeout failure once 60 s pass without a result.
			tradeFailedStatus(getString(R.string.error_operator_timeout,
					getString(R.string.error_net)));
		}

	}

	@Override
	public String generateMacWithPos(String macXORSource) {
		// Cleared before the request so the loop only sees this call's answer or error.
		mac = null;
		oldMac = null;
		macError = false;
		AppContext.AcApi.acI21bCalculateMac(Tools
				.hexString2ByteArray(macXORSource + "0000000000000000"),
				new CalcMacListener() {

					@Override
					public void onError(int errorCode, String errorMsg) {
						AppLogger.info("计算mac失败:" + errorCode + "," + errorMsg);
						macError = true;
					}

					@Override
					public void onCalcMacSucc(byte[] mac) {
						try {
							// The device's MAC bytes are kept as US-ASCII text.
							oldMac = new String(mac, "US-ASCII");
						} catch (UnsupportedEncodingException e) {
						}
						AppLogger.info("get mac:" + oldMac);
					}

				});

		// 轮询等待设备返回新的MAC，被中断时不计次数
		int i = 0;
		// Polls every 200 ms for up to 101 rounds, about 20 s, until the device callback stores
		// this call's MAC. An interrupted sleep does not advance the count but clears sending. If
		// no value arrives, or the device reports an error, null is returned.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				AppLogger.info("sleep oldMac" + oldMac + ",mac:" + mac);
				if (macError) {
					return null;
				}
				if (oldMac != null) {
					// Copies the callback's value into mac, which is returned.
					mac = oldMac;
					break;
				}
				i++;
			} catch (InterruptedException e) {
				sending = false;
			}
		}
		AppLogger.info("generate mac: " + mac);
		return mac;

	}

	@Override
	protected void onDestroy() {
		// Cancelling the countdown keeps onFinish from updating views of a destroyed activity.
		this.handler = null;
		if (mc != null)
			mc.cancel();
		super.onDestroy();
	}
}
