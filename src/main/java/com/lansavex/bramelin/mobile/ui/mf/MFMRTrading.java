/*
 * Runs one mobile recharge transaction on the card device and shows its outcome. onCreate wires
 * the views and calls startBusiness, which checks the network and Bluetooth link, starts a
 * 60-second countdown and hands sendTradeData to a worker thread. That thread builds an ISO 8583
 * request, encodes it through PosMessageEncoder with this activity as the InteractWithPos whose
 * generateMacWithPos gets a MAC from the device, sends it, and posts the outcome to handler. The
 * sending flag is shared between the result paths and the back key, and the MAC fields are shared
 * between the device callback and the polling worker thread.
 */
package com.lansavex.bramelin.mobile.ui.mf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.lansavex.bramelin.mobile.ui.MeUINavi;
import com.lansavex.bramelin.mobile.ui.common.MobileRechargeScreen;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.lansavex.bramelin.mobile.utils.vo.MeNaviPage;
import com.mf.mpos.lefu.CalcMacListener;

import java.io.UnsupportedEncodingException;

/*
 *  描述:		话费充值交易过程界面
 */
public class MFMRTrading extends Activity implements OnClickListener, InteractWithPos {
	/**
	 * Values for Message.what posted from the worker thread. TRADE_FAILED and TRADE_AFTER_FAILED
	 * carry their text in msg.obj; the others pick a fixed string resource.
	 */
	private static final int TRADE_SUCCESS = 0;
	private static final int TRADE_FAILED = -1;
	private static final int TIME_OUT = -2;
	private static final int MAC_ERROR_PHONE = -6;
	private static final int MAC_ERROR_MSG8583 = -7;
	private static final int TRADE_AFTER_FAILED = -101;

	private TextView countDown;
	private TextView sjczResult;
	private RelativeLayout sjczSendingLayout;
	private RelativeLayout sjczResultLayout;


	/**
	 * mac is what generateMacWithPos returns. oldMac and macFailed are written by the device
	 * callback and read by the polling thread, which is why they are volatile.
	 */
	private String mac = null;
	private volatile String oldMac = null;
	private volatile boolean macFailed = false;
	private MyCountDown mc;
	/**
	 * Stays true while a transaction is in flight; onKeyDown refuses the back key while it is
	 * true.
	 */
	private boolean sending = true;


	/**
	 * Built during field initialisation on the main thread, so handleMessage runs on the UI thread
	 * and may touch views the worker thread must not. Every message clears sending before the
	 * result is shown.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			sending = false;
			switch (msg.what) {
				case TIME_OUT:
					tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
					break;
				case MAC_ERROR_PHONE:
					tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
					break;
				case MAC_ERROR_MSG8583:
					tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
					break;
				case TRADE_FAILED:
					// A null obj becomes an empty string, so tradeFailedStatus shows only the
					// generic failure wording.
					String errorString = (null == msg.obj) ? "" : (String) msg.obj;
					tradeFailedStatus(errorString);
					break;
				case TRADE_SUCCESS:
					tradeSuccessStatus();
					break;
				case TRADE_AFTER_FAILED:
					errorString = (null == msg.obj) ? "" : (String) msg.obj;
					tradeFailedStatus(errorString);
					break;
				default:
					break;
			}
		}

	};

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_sjcz_sending_layout);
		setupView();
		// No user action is needed: the transaction starts as soon as the screen is created.
		startBusiness();
	}

	private void setupView() {
		sjczSendingLayout = (RelativeLayout) findViewById(R.id.sjcz_ing_layout);
		sjczResultLayout = (RelativeLayout) findViewById(R.id.sjcz_result_layout);
		countDown = (TextView) findViewById(R.id.second_change);
		sjczResult = (TextView) findViewById(R.id.sjcz_result_001);
		findViewById(R.id.swipe_continue).setOnClickListener(this);
		findViewById(R.id.result_back).setOnClickListener(this);

	}

	private void startBusiness() {
		// The network is checked before the device link. Either failure shows the result at once,
		// with no timer or thread started.
		if (MeTools.isNetAvail(this)) {
			if (MeTools.checkBtLink(MeDevizeType.MF)) {
				// 如果蓝牙没有断开，60秒后交易仍未完成，就提示超时
				mc = new MyCountDown(60000, 1000);
				mc.start();
				sending = true;

				// The send blocks, so it runs off the UI thread and reports back only through
				// handler.
				new Thread() {
					public void run() {
						try {
							sendTradeData();
						} catch (Exception e) {
							// Catches anything that escapes sendTradeData's own handlers and posts
							// the literal ":E45" as the failure text.
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E45");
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

	private void sendTradeData() {
		try {
			// 交易数据
			UnionPayBean unionPayBean = new UnionPayBean();
			// Compares against the literal all-F value. When it matches, entry mode "022" is set
			// and no PIN or security control info is added; otherwise "021" is used with the PIN
			// block.
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				unionPayBean.setPosEntryModeCode("022");
			} else {
				unionPayBean.setPosEntryModeCode("021");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2600000000000000");
			}
			// The remaining fields come from static AppContext state or fixed literals, so the
			// literals are identical on every request.
			unionPayBean.setAmount(AppContext.amount);
			unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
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
			// 将交易报文按照8583编码
			byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);
			// 将数据发送至服务器
			// 组装RequestTransBean
			RequestTransBean requestTransBean = new RequestTransBean();
			// The encoded 8583 bytes travel inside a wrapper that also carries device and session
			// credentials read from AppContext.
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			requestTransBean.setData(sendData);

			// send blocks until a reply arrives or throws. TimeOutException and MacCheckException
			// are handled by their own catch blocks below.
			BusinessMRImpl businessMRImpl = new BusinessMRImpl();
			ResponseTransBean responseTransBean = businessMRImpl.send(requestTransBean);
			// The outer code "00" means the 8583 reply is decoded, and the inner code decides
			// success. "01" and "02" show the MAC error text, and "10" shows the timeout text. Any
			// other code shows the generic error text.
			if ("00".equals(responseTransBean.responseCode)) {
				//蓝牙设备解8583
				UnionPayBean resUnionBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
				// Only an inner code of "00" counts as success. Any other code is turned into text
				// through mEMsgCodeMap under CodeType.RCG.
				if ("00".equals(resUnionBean.responseCode)) {
					handler.sendEmptyMessage(TRADE_SUCCESS);
				} else {
					String errorMsg = AppContext.mEMsgCodeMap.getByCode(resUnionBean.getResponseCode(), CodeType.RCG);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
				}
			} else if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
			} else if ("10".equals(responseTransBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_trade_time_out));
			} else {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
			}
		} catch (TimeOutException e1) {
			// These catches come before the generic Exception catch, so timeouts and MAC failures
			// get their own messages instead of the generic error text.
			MeA.e("Trading failed-2", e1);
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
			MeA.e("Trading failed-2", e);
			// An errorType of 1 selects the phone MAC message; any other value selects the 8583
			// MAC message.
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

	// 如果交易成功
	private void tradeSuccessStatus() {
		// Cancelling the timer stops onFinish from later overwriting the success screen with the
		// timeout text.
		sending = false;
		if (mc != null) {
			mc.cancel();
		}
		sjczSendingLayout.setVisibility(View.INVISIBLE);
		sjczResultLayout.setVisibility(View.VISIBLE);
		sjczResult.setText(R.string.sjcz_pay_result_ok);
		sjczResult.setTextColor(getResources().getColor(R.color.login_orange));
		sjczResult.setBackgroundResource(R.drawable.traded_success_bg);
	}

	// 如果交易失败
	private void tradeFailedStatus( String errorString ) {
		sending = false;
		if (mc != null) {
			mc.cancel();
		}
		sjczSendingLayout.setVisibility(View.INVISIBLE);
		sjczResultLayout.setVisibility(View.VISIBLE);
		// A null or empty errorString leaves an empty insert in the cz_result_failed format.
		String result = "";
		if (!TextUtils.isEmpty(errorString)) {
			result = errorString;
		}
		result = getString(R.string.cz_result_failed, result);
		sjczResult.setText(result);
		sjczResult.setTextColor(getResources().getColor(R.color.black));
		sjczResult.setBackgroundResource(R.drawable.check_blank_bg);
	}

	@Override
	public void onClick( View v ) {
		Intent i;
		switch (v.getId()) {
			// Sets the static mEWhichPage before starting MeUINavi, so the navigation screen opens
			// on the TOOL page.
			case R.id.result_back:
				i = new Intent(this, MeUINavi.class);
				AppContext.mEWhichPage = MeNaviPage.TOOL;
				startActivity(i);
				this.finish();
				break;
			case R.id.swipe_continue:
				i = new Intent(this, MobileRechargeScreen.class);
				startActivity(i);
				// Opens a new recharge screen and resets the MF device, so the next swipe begins
				// from a reset device.
				MeTools.resetDevice(MeDevizeType.MF);
				this.finish();
				break;
			default:
				break;
		}

	}

	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		boolean flag = true;
		// Volume keys fall through with flag still true, so they are consumed and have no effect
		// on this screen.
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			// While the transaction runs, back only shows a toast. Afterwards it behaves like the
			// result_back button.
			if (sending) {
				MeTools.showToast(this, getString(R.string.trading));
			} else {
				Intent i = new Intent(this, MeUINavi.class);
				AppContext.mEWhichPage = MeNaviPage.TOOL;
				startActivity(i);
				this.finish();
			}
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	class MyCountDown extends CountDownTimer {
		public MyCountDown( long millisInFuture, long countDownInterval ) {
			super(millisInFuture, countDownInterval);
		}

		// 每隔1秒刷新剩余秒数
		@Override
		public void onTick( long millisUntilFinished ) {
			// 显示倒计时
			long time = millisUntilFinished / 1000;
			// Whole seconds truncate; for example, 30999 ms remaining shows 30.
			countDown.setText("" + time);
		}

		// 倒计时结束，提示超时
		@Override
		public void onFinish() {
			// Reports the timeout even if the worker thread is still running. A handler message
			// that arrives later replaces this result.
			countDown.setText("0");
			if (mc != null) {
				mc.cancel();
			}
			tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
		}
	}

	@Override
	public String generateMacWithPos( String macXORSource ) {
		// Reset on each call so that a value or failure left over from an earlier call is not
		// taken as this call's answer.
		mac = null;
		oldMac = null;
		macFailed = false;
		// Asks the device to compute the MAC asynchronously. The result only lands in oldMac
		// through the callback, and errors set macFailed, so the poll below is the only way this
		// method sees an answer.
		AppContext.mfapi.MfcalculateMac(MeTools.hexString2ByteArray(macXORSource + "0000000000000000"), new CalcMacListener() {

			@Override
			public void onError( int errorCode, String errorMessage ) {
				// Only the flag is set; the error code and message are not kept, so the caller
				// just receives null.
				macFailed = true;
			}

			// 创建Mac成功
			@Override
			public void onCalcMacSucc( byte[] data ) {
				try {
					// The device bytes are decoded as US-ASCII text. If decoding throws, oldMac
					// stays null and the poll below eventually gives up.
					MFMRTrading.this.oldMac = new String(data, "US-ASCII");
				} catch (UnsupportedEncodingException e) {
				}

			}
		});

		// 轮询等待设备返回新的mac，被中断的等待不计入次数
		int i = 0;
		// Polls every 200 ms for up to 101 counted waits, about 20.2 s, for the MAC of this call.
		// If none arrives, null is returned.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				// After each 200 ms sleep, failure is checked before success, so a reported error
				// wins over a value arriving in the same interval.
				if (macFailed) {
					return null;
				}
				if (oldMac != null) {
					// Copies the answer and leaves the loop. If the loop ends without one, mac is
					// still null from the reset at the top.
					mac = oldMac;
					break;
				}
				i++;
			} catch (InterruptedException e) {
				sending = false;
			}
		}
		return mac;
	}

	@Override
	protected void onDestroy() {
		// Cancelling here keeps onFinish from updating the views of a destroyed activity.
		if (mc != null) {
			mc.cancel();
		}
		handler = null;
		super.onDestroy();
	}

}
