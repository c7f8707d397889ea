/*
 * Runs one phone top-up card payment on an Android screen. A worker thread builds an ISO 8583
 * request from the card, PIN and order values held in AppContext, sends it, decodes the reply and
 * posts a result code to the main-thread handler. The handler switches the screen from the sending
 * layout to a success, failure or pending result. A 60-second countdown runs alongside; if it
 * expires after the server has already returned a response code, it shows the pending state.
 * During encoding the activity serves as the InteractWithPos callback, computing MACs on the card
 * reader and blocking the worker until the reader answers.
 */
package com.bramelin.mobile.ui.landi;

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

import com.landicorp.android.mpos.reader.PBOCOnlineDataProcessListener;
import com.landicorp.android.mpos.reader.PBOCStopListener;
import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult;
import com.landicorp.android.mpos.reader.model.PBOCOnlineData;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.bramelin.mobile.LefuLogger;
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
import com.bramelin.mobile.ui.common.MobileRechargeScreen;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.bramelin.mobile.utils.vo.DevizeType;

import java.io.UnsupportedEncodingException;

/**
 * Result screen and worker for a single transaction; the sending flag, shared by the worker path,
 * handler and back key, keeps the screen open until a result is shown.
 */
public class LDMRTrading extends Activity implements View.OnClickListener, InteractWithPos {

	/**
	 * Message codes posted to the handler; the two MAC codes keep apart a reader-side check
	 * failure (errorType 1) from any other MAC check failure.
	 */
	private static final int TRADE_FAILED = -1;

	private static final int TRADE_SUCCESS = 0;

	private static final int TIME_OUT = -2;

	// 发送8583报文与刷卡器（机顶盒）之间报文有变化，导致mac认证失败
	private static final int MAC_ERROR_MSG8583 = -7;

	// 发送8583报文与未变，电话卡与刷卡器（机顶盒）之间报文认证失败
	private static final int MAC_ERROR_PHONE = -6;
	
	private static final int TRADE_AFTER_FAILED = -101;

	/**
	 * Written by the reader's MAC callback thread and polled by the worker in generateMacWithPos,
	 * hence volatile; null means no MAC yet.
	 */
	private volatile String oldMac = null;

	private TextView countDown;

	// 充值交易中, 交易结果视图
	private RelativeLayout sjczSendingLayout;
	private RelativeLayout sjczResultLayout;
	private RelativeLayout rl_sjcz;
	private TextView sjczResult;
	private TextView tv_state;
	private MyCountDown countDownTimer;
	private ImageView imv_sjcz;
	/**
	 * Starts true so the back key is blocked at once; cleared by the handler and by every
	 * result-state method.
	 */
	private boolean sending = true;

	/**
	 * setupView must run before startBusiness, because startBusiness can call tradeFailedStatus
	 * synchronously, which needs the looked-up views.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sjcz_sending_layout);
		setupView();
		startBusiness();

	}

	private void setupView() {
		sjczSendingLayout = (RelativeLayout) findViewById(R.id.sjcz_ing_layout);
		sjczResultLayout = (RelativeLayout) findViewById(R.id.sjcz_result_layout);
		rl_sjcz = (RelativeLayout) findViewById(R.id.rl_sjcz);

		countDown = (TextView) findViewById(R.id.second_change);
		sjczResult = (TextView) findViewById(R.id.sjcz_result_001);
		tv_state = (TextView) findViewById(R.id.tv_state);
		imv_sjcz = (ImageView) findViewById(R.id.imv_sjcz);
		findViewById(R.id.swipe_continue).setOnClickListener(this);
		findViewById(R.id.result_back).setOnClickListener(this);

	}

	/**
	 * Fails immediately, without starting the timer, when there is no network or neither reader
	 * type has a Bluetooth link; otherwise starts the countdown and the worker.
	 */
	private void startBusiness() {
		if (Tools.isNetAvail(this)) {
			if (!Tools.checkBtLink(DevizeType.M35)
					&& !Tools.checkBtLink(DevizeType.LD18)) {
				sending = false;
				tradeFailedStatus(getString(R.string.device_out));
			} else {

				// 60000 ms total with a 1000 ms tick, so the on-screen counter runs from 59 down
				// to 0.
				countDownTimer = new MyCountDown(60000, 1000);
				countDownTimer.start();
				sending = true;
				// The request blocks on the network and on the MAC polling loop, so it runs off
				// the main thread; anything that escapes sendTradeData is reported as a failure
				// with the text ":E45".
				new Thread(){
					@Override
					public void run() {
						try {
							sendTradeData();
						} catch (Exception e) {
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                                ":E45");
						}
					}
				}.start();
			}
		} else {
			sending = false;
			tradeFailedStatus(getString(R.string.network_not_connected));
		}
	}

	/**
	 * Runs on the worker thread and never touches views; every outcome, including each exception
	 * type, ends in one message to the handler.
	 */
	private void sendTradeData() {
		try {
			UnionPayBean unionPayBean = new UnionPayBean();
			unionPayBean.setAmount(AppContext.amount);
			unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
			
			// For both card types, the pin block compared against the fixed all-F value chooses
			// the entry-mode code; only the other branch attaches the PIN and security control
			// info.
			if("MAGNETIC_CARD".equals(AppContext.cardType)){
				if("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)){
					unionPayBean.setPosEntryModeCode("022");
				}else{
					unionPayBean.setPosEntryModeCode("021");
					unionPayBean.setPin(AppContext.pinBlock);
					unionPayBean.setSecurityControlInfo("2000000000000000");
				}
			}else if("IC_CARD".equals(AppContext.cardType)){
				if("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)){
					unionPayBean.setPosEntryModeCode("052");
				}else{
					unionPayBean.setPosEntryModeCode("051");
					unionPayBean.setPosPinCaptureCode("12");
					unionPayBean.setPin(AppContext.pinBlock);
					unionPayBean.setSecurityControlInfo("2000000000000000");
				}
				// IC cards also carry PAN, expiry, card sequence number and field 55 chip data,
				// which magnetic cards do not set here.
				unionPayBean.setPan(AppContext.debitCardNoField2);
				unionPayBean.setDateExpiration(AppContext.validity);
				unionPayBean.setCardSequenceNumber(AppContext.panSerial);
				unionPayBean.setICSystemRelated(AppContext.field55);
				unionPayBean.setNetMngInfoCode("000");
				unionPayBean.setTerminalAbility("5");
				unionPayBean.setCardConditionCode("0");
				LefuLogger.info("23--- panSerial received");
			}
			unionPayBean.setPosConditionCode("00");
			unionPayBean.setTrack2(AppContext.track2Data);
			unionPayBean.setRetrievalReferenceNumber(AppContext.rechargeId);
			unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
			unionPayBean.setAdditionalData48(AppContext.phonenumber);
			unionPayBean.setCurrencyCode("156");
			unionPayBean.setProcessCode("002000");
			unionPayBean.setMsgTypeCode("22");
			unionPayBean.setBatchNo(AppContext.batchNo);
			
			ExtendPayBean extendPayBean = new ExtendPayBean();
			extendPayBean.setUnionPayBean(unionPayBean);
			extendPayBean.setTransType(TransType.MOBILE_CHARGE);
			
			// The encoder receives this activity as its InteractWithPos, the interface whose
			// generateMacWithPos is implemented below; a MAC that never arrives surfaces as an
			// IllegalStateException caught by the generic handler.
			byte[] sendData =  PosMessageEncoder.encoding(extendPayBean, this);

			// 报文含磁道与PIN数据, 只记录长度
			LefuLogger.info("sendData-LDdddddddd--:" + sendData.length);
			// The encoded bytes are wrapped with the device ID, login key, MAC key and operator
			// code from AppContext before sending.
			RequestTransBean requestBean = new RequestTransBean();
			requestBean.field5 = AppContext.getDevUniqueID();
			requestBean.loginKey = AppContext.getLoginKey();
			requestBean.macKey = AppContext.getMacKey();
			requestBean.operatorCode = AppContext.getOperatorCode();
			requestBean.setData(sendData);
			LefuLogger.info("ccpb trading send..");
			BusinessMRImpl business = new BusinessMRImpl();
			// Kept in a field so the countdown's onFinish can tell whether the server answered at
			// all.
			responseTransBean = business.send(requestBean);
			LefuLogger.info("联迪手机充值返回值-----:" + responseTransBean.responseCode);
			LefuLogger.info("联迪手机充值返回值-2----:" + requestBean.operatorCode);
			// 如果返回码为00
			if ("00".equals(responseTransBean.responseCode)){
				// Two levels of codes: the outer "00" means the transport reply is usable, then
				// the decoded message has its own code; a non-"00" inner code is translated
				// through msgCodeMap.
				UnionPayBean bean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
				if ("00".equals(bean.responseCode)) {
					// Stored before posting success because tradeSuccessProcess reads both values
					// on the main thread.
					icSystemRelated=bean.ICSystemRelated;
					responseCode=bean.responseCode;
					handler.sendEmptyMessage(TRADE_SUCCESS);
				} else {
					String msg=AppContext.msgCodeMap.getByCode(bean.getResponseCode(), CodeType.RCG);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, msg);
				}
			} else if ("01".equals(responseTransBean.responseCode)
					|| "02".equals(responseTransBean.responseCode)) {
				// Outer code "01" or "02" is shown as the phone-MAC error, "10" as a timeout and
				// any other code as a generic error.
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_phone_mac));
			} else if ("10".equals(responseTransBean.responseCode)) {
				UIHelper.sendMsgToHandler(
						handler,
						TRADE_FAILED,
						getString(R.string.error_trade_time_out));
			} else {
				UIHelper.sendMsgToHandler(
                    handler, TRADE_FAILED, getString(R.string.error_other_code));
			}
		} catch (TimeOutException e) {
			LefuLogger.error("Trading failed-2", e);
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
			LefuLogger.error("Trading failed-2", e);
			// errorType 1 maps to MAC_ERROR_PHONE; any other value maps to MAC_ERROR_MSG8583.
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {
			LefuLogger.error("Trading failed-2", e);
			UIHelper.sendMsgToHandler(
                handler, TRADE_FAILED, getString(R.string.error_other_code));
		}
	}

	/**
	 * Created during activity construction, so it handles messages on the main thread, where view
	 * updates are allowed.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Cleared before dispatch so the back key works once any result arrives, including
			// unrecognised codes.
			sending = false;
			switch (msg.what) {
			case TRADE_SUCCESS:
				tradeSuccessStatus();
				break;
			case TIME_OUT:
				tradeFailedStatus(getString(
						R.string.error_operator_timeout, getString(R.string.error_net)));
				break;
			case TRADE_FAILED:
				// A null message object becomes an empty string, which tradeFailedStatus formats
				// into the failure text.
				String msgStr = msg.obj == null ? "" : (String) msg.obj;
			tradeFailedStatus(msgStr);
				break;
			case TRADE_AFTER_FAILED:
			{
				String msgStr2 = msg.obj == null ? "" : (String) msg.obj;
				tradeFailedStatus(msgStr2);
				break;
			}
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
	private String icSystemRelated;
	private String responseCode;
	private ResponseTransBean responseTransBean;

	/**
	 * Updates the counter each second and decides, at zero, whether to show the pending state.
	 */
	class MyCountDown extends CountDownTimer {
		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			countDown.setText("0");
			if (countDownTimer != null) {
				countDownTimer.cancel();
			}
			// Only when the server returned a non-empty response code is the pending "call
			// customer service" state shown; otherwise the screen is left as it is.
			if(responseTransBean != null && !TextUtils.isEmpty(responseTransBean.responseCode)){
				tradeFailedStatusCZZ("请致电客服查询最终状态");
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates, e.g. 59500 ms left shows 59.
			long second = millisUntilFinished / 1000;
			countDown.setText(second + "");
		}
	}

	// 交易成功后界面,显示的内容
	private void tradeSuccessStatus() {
		// Starts the IC follow-up on its own thread, so the view changes below are not delayed by
		// the reader.
		tradeSuccessProcess();
		AppContext.DisplayDev("交易成功");
		sending = false;
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		sjczSendingLayout.setVisibility(View.INVISIBLE);
		sjczResultLayout.setVisibility(View.VISIBLE);
		sjczResult.setText(R.string.sjcz_pay_result_ok);
		tv_state.setText("预计10分钟到帐，充值高峰可能会有延迟");
		imv_sjcz.setBackgroundResource(R.drawable.suc);
		sjczResult.setTextColor(getResources().getColor(R.color.login_orange));
		rl_sjcz.setBackgroundResource(R.drawable.traded_success_bg);

	}

	
	// 交易失败后界面, 显示的提示信息
	private void tradeFailedStatus(String msgStr) {
		// Each result method cancels the countdown, so onFinish cannot later overwrite a shown
		// result.
		AppContext.DisplayDev("交易失败");
		sending = false;
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		sjczSendingLayout.setVisibility(View.INVISIBLE);
		sjczResultLayout.setVisibility(View.VISIBLE);
		if (TextUtils.isEmpty(msgStr)) {
			msgStr = "";
		}
		// An empty or null message is passed as "", so the formatted text always appears even
		// without a reason.
		msgStr = getString(R.string.cz_result_failed, msgStr);
		imv_sjcz.setBackgroundResource(R.drawable.wrong);
		sjczResult.setText(msgStr);
		tv_state.setVisibility(View.INVISIBLE);
		sjczResult.setTextColor(getResources().getColor(R.color.black));
		rl_sjcz.setBackgroundResource(R.drawable.check_blank_bg);

	}
	// 结果未确定时的界面, 显示充值中及提示信息
	private void tradeFailedStatusCZZ(String msgStr) {
		AppContext.DisplayDev("充值中...");
		sending = false;
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		sjczSendingLayout.setVisibility(View.INVISIBLE);
		sjczResultLayout.setVisibility(View.VISIBLE);
		if (TextUtils.isEmpty(msgStr)) {
			msgStr = "";
		}
		// Shows the success wording and colours with the supplied message in tv_state and no icon,
		// because the outcome is not yet known.
		sjczResult.setText(R.string.sjcz_pay_result_ok);
		tv_state.setText(msgStr);
		imv_sjcz.setVisibility(View.GONE);
		sjczResult.setTextColor(getResources().getColor(R.color.login_orange));
		rl_sjcz.setBackgroundResource(R.drawable.traded_success_bg);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.result_back:
			finish();
			break;
		case R.id.swipe_continue:
			// 继续刷卡
			Intent intent = new Intent(this, MobileRechargeScreen.class);
			startActivity(intent);
			// The M35 reader is reset before leaving, so the next recharge screen starts with it
			// in a fresh state.
			Tools.resetDevice(DevizeType.M35);
			finish();
			break;
		default:
			break;
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Volume keys are consumed and do nothing, since result stays true.
		if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode
				|| KeyEvent.KEYCODE_VOLUME_UP == keyCode) {

		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			// Back is ignored with a toast while the transaction is in flight.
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

	@Override
	public String generateMacWithPos(String macXORSource) {
		// Cleared so the poll below only sees a MAC produced by this request.
		oldMac = null;
		String mac = null;
		// The source is padded with 16 hex zeros (8 bytes) before conversion; the reader answers
		// asynchronously through the listener.
		AppContext.landiMPOS.calculateMac(Tools.hexString2ByteArray(macXORSource+"0000000000000000"),
				new BasicReaderListeners.CalcMacListener() {

			@Override
			public void onError(int errCode, String message) {
				LefuLogger.info("计算mac失败:" + errCode + "," + message);
			}

			@Override
			public void onCalcMacSucc(byte[] macData) {
				try {
					oldMac = new String(macData, "US-ASCII");
				} catch (UnsupportedEncodingException e) {

				}
				LefuLogger.info("get mac:" + oldMac);
			}
		});

		// 轮询等待刷卡器返回新的mac
		int i = 0;
		// Up to 101 checks of 200 ms each, about 20 seconds; a reader error leaves oldMac null, so
		// the loop runs to the end.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				LefuLogger.info("sleep oldMac"+oldMac+",mac:"+mac);

				// Both values are cleared before the request, so any result from the reader ends
				// the wait early.
				if (oldMac != null) {
					mac = oldMac;
					break;
				}
				i++;

			} catch (InterruptedException e) {
				sending = false;
			}
		}
		LefuLogger.info("generate mac: "+ mac);
		// With no MAC the encoder call fails, and sendTradeData reports the generic error.
		if (mac == null) {
			throw new IllegalStateException("mac not available");
		}
		return mac;
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops further ticks and onFinish, so they cannot touch this activity's views
		// after it is destroyed.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		handler = null;
		super.onDestroy();
	}
	
	private void tradeSuccessProcess() {
		// IC卡时将联机响应数据交给刷卡器处理
			if ("IC_CARD".equals(AppContext.cardType)) {
				// Builds the online response from the stored response code and field 55 data; any
				// exception ends only this thread, as the success screen is already shown.
				new Thread(){
					public void run() {
						try {
							PBOCOnlineData onlineData = new PBOCOnlineData();
							//录入联机响应吗
							onlineData.setAuthRespCode(Tools.getBytes(responseCode));
							onlineData.setOnlineData(Tools.toByteArray(icSystemRelated));
							LefuLogger.info("responseCode:"+responseCode);
							onlineProcessSucc(onlineData);
						} catch (Exception e) {

						}
					}
				}.start();
			}
	}
	/**
	 * 联机处理成功之后，响应的方法
	 * 
	 * @param onlineData
	 */
	private void onlineProcessSucc(PBOCOnlineData onlineData) {
		// Passes the online response to the reader, which completes chip processing and calls back
		// with the result.
		AppContext.landiMPOS.onlineDataProcess(onlineData,new PBOCOnlineDataProcessListener() {
			@Override
			public void onPBOCOnlineDataProcess(OnlineDataProcessResult result) {
				byte[] dd = result.getICCardData();
				// Only when the reader returns IC card data is the PBOC session stopped; errors
				// from either reader call are ignored.
				if (dd != null) {
					AppContext.landiMPOS.PBOCStop(new PBOCStopListener() {
						@Override
						public void onPBOCStopSuccess() {
							LefuLogger.info("emv end..");
						}

						@Override
						public void onError(int paramInt, String paramString) {
						}
					});
				}

			}

			@Override
			public void onError(int errCode, String message) {
			}
		});
	}

}
