/*
 * Runs one credit-card repayment transaction and shows its result. When the network is up,
 * onCreate starts a 60 s on-screen countdown and a background thread. That thread fills an 8583
 * message from card and amount values in AppContext, sends it, and turns the reply or exception
 * into one message code posted to the handler. The handler runs on the main thread: it swaps the
 * progress layout for the result layout and, for IC cards, starts another thread that ends the
 * card session on the device. The activity passes itself as the InteractWithPos to the encoder and
 * decoder, and its generateMacWithPos blocks while the device computes a MAC. The sending flag
 * holds the back key until an outcome is reached.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.client.bean.request.RequestTransBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.lansavex.bramelin.mobile.client.business.BusinessCCPBImpl;
import com.lansavex.bramelin.mobile.client.core.TimeOutException;
import com.lansavex.bramelin.mobile.iso8583.ExtendPayBean;
import com.lansavex.bramelin.mobile.iso8583.InteractWithPos;
import com.lansavex.bramelin.mobile.iso8583.PosMessageDecoder;
import com.lansavex.bramelin.mobile.iso8583.PosMessageEncoder;
import com.lansavex.bramelin.mobile.iso8583.UnionPayBean;
import com.lansavex.bramelin.mobile.iso8583.utils.MacCheckException;
import com.lansavex.bramelin.mobile.iso8583.utils.TransType;
import com.lansavex.bramelin.mobile.ui.common.CCPBInputAmount;
import com.lansavex.bramelin.mobile.ui.common.CCPBMain;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.newland.controller.Listener.EndPBOCListener;
import com.newland.controller.Listener.GetMACListener;

public class NLCCPBTrading extends Activity implements View.OnClickListener, InteractWithPos {
	/**
	 * Message codes that the sending and card-ending threads post to the handler; each code picks
	 * one branch of the result handling below.
	 */
	private static final int TRADE_FAILED = -1;
	private static final int TIME_OUT = -2;
	private RelativeLayout payBackingLayout;
	private RelativeLayout paybackResultLayout;
	private TextView countDown, transactionResult;
	private MyCountDown mc;
	
	private static final int TRADE_SUCCESS = 0;
	/**
	 * mac is what generateMacWithPos returns; oldMac is written by the device callback on another
	 * thread, so it is volatile for the polling loop to see the write.
	 */
	private String mac = null;
	private volatile String oldMac = null;
	private static final int MAC_ERROR_PHONE = -6, MAC_ERROR_MSG8583 = -7,
			TRADE_AFTER_FAILED = -101;
	/**
	 * Starts true so the back key is blocked from creation; it is cleared by every handler
	 * message, by both status methods and when the network is unavailable.
	 */
	private boolean sending = true;
	
	/**
	 * Created during activity construction on the main thread, so its messages run on the main
	 * thread and may touch views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs for every code, including TRADE_AFTER_FAILED, so the repayment screen and the
			// history are refreshed whatever the outcome.
			sending = false;
			AppContext.needUpdatePayBackData = true;// 交易后更新  收银台还款界面
			AppContext.whichCardNo = AppContext.creditCardNoField48;
			AppContext.needUpdatePayBackHistory = true;// 更新交易记录
			switch (msg.what) {
			case TRADE_SUCCESS:
				// On success the device session is ended before the UI is switched; in the failure
				// branches below the UI is switched first.
				tradeAfterProcess();
				tradeSuccessStatus();
				break;
			case TRADE_FAILED:
				String failMsg = msg.obj == null ? "" : (String)msg.obj;
				tradeFailedStatus(failMsg);
				tradeAfterProcess();
				break;
			// Posted only by processIcCard when ending the card session fails; it skips
			// tradeAfterProcess so that failure cannot start another endPBOC attempt.
			case TRADE_AFTER_FAILED:
				String afterFailMsg = msg.obj == null ? "" : (String)msg.obj;
				tradeFailedStatus(afterFailMsg);
				break;
			case TIME_OUT:
				tradeFailedStatus(getString(R.string.error_operator_timeout,
						getString(R.string.error_net)));
				tradeAfterProcess();
				break;
			case MAC_ERROR_PHONE:
				tradeFailedStatus(getString(R.string.error_trade,
						getString(R.string.error_phone_mac)));
				tradeAfterProcess();
				break;
			case MAC_ERROR_MSG8583:
				tradeFailedStatus(getString(R.string.error_trade,
						getString(R.string.error_msg_8583_mac)));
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
		setContentView(R.layout.me_ccpb_transaction_layout);
		setupView();
		startBusiness();
	}
	
	private void setupView() {
		this.payBackingLayout = (RelativeLayout) findViewById(R.id.payback_ing_layout);
		this.paybackResultLayout = (RelativeLayout) findViewById(R.id.payback_result_layout);
		this.countDown = (TextView) findViewById(R.id.second_change);
		this.transactionResult = (TextView) findViewById(R.id.transaction_result);
		findViewById(R.id.swipe_continue).setOnClickListener(this);
		findViewById(R.id.result_back).setOnClickListener(this);
	}
	
	private void startBusiness() {
		if (MeTools.isNetAvail(this) == true) {
			// 60000 ms in steps of 1000 ms; the timer only updates the display and never ends the
			// trade.
			this.mc = new MyCountDown(60000, 1000);
			this.mc.start();
			
			new Thread() {
				@Override
				public void run() {
					sendTradeData();
				}
			}.start();
		} else {
			// With no network no thread is started, so the failure screen is shown directly and
			// back is allowed at once.
			this.sending = false;
			tradeFailedStatus(getString(R.string.network_not_connected));
		}
	}
	
	/**
	 * Runs on the background thread and sends exactly one message to the handler: from the reply
	 * check or from one of the catch blocks.
	 */
	private void sendTradeData() {
		try {
			UnionPayBean unionPayBean = new UnionPayBean();
			if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
				// Comparing with this literal decides whether a PIN was entered; only the other
				// branch sets the PIN and security control info.
				if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
					unionPayBean.setPosEntryModeCode("022");
				} else {
					unionPayBean.setPosEntryModeCode("021");
					unionPayBean.setPin(AppContext.pinBlock);
					unionPayBean.setSecurityControlInfo("1000000000000000");
				}
			} else if ("IC_CARD".equals(AppContext.cardType)) {
				if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
					unionPayBean.setPosEntryModeCode("052");
				} else {
					unionPayBean.setPosEntryModeCode("051");
					unionPayBean.setPosPinCaptureCode("12");
					unionPayBean.setPin(AppContext.pinBlock);
					unionPayBean.setSecurityControlInfo("1000000000000000");
				}

				// Expiry, sequence number and field 55 are set only for IC cards; magnetic cards
				// rely on track 2 alone.
				unionPayBean.setDateExpiration(AppContext.validity);
				unionPayBean.setCardSequenceNumber(AppContext.panSerial);
				unionPayBean.setICSystemRelated(AppContext.field55);
				unionPayBean.setNetMngInfoCode("000");
				unionPayBean.setTerminalAbility("5");
				unionPayBean.setCardConditionCode("0");
			}
			unionPayBean.setAmount(AppContext.amount);// 金额
			unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);// 11域，流水号
			unionPayBean.setPosConditionCode("00");// 25域，固定00
			unionPayBean.setTrack2(AppContext.track2Data);// 35域二磁道信息
			unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());// 41域，终端号
			unionPayBean.setCardAcceptorId(AppContext.getStoreCode());// 42域，商户号
			unionPayBean.setAdditionalData48(AppContext.creditCardNoField48);// 48域，使用信用卡去还款的卡号
			unionPayBean.setCurrencyCode("156");// 49域，货币代码，固定 人民币156
			unionPayBean.setProcessCode("003000");// 3域，交易处理码
			unionPayBean.setMsgTypeCode("22");
			unionPayBean.setBatchNo(AppContext.batchNo);// 60域 ，批次号
			// The ID number is sent only for this bank flag; otherwise the source batch field
			// stays unset.
			if (AppContext.isBigBankCCPB) {
				unionPayBean.setSourceBatchNo(AppContext.idNoForCCPB);// 62或63域 ，身份证类型得时候
			}

			ExtendPayBean extendPayBean = new ExtendPayBean();
			extendPayBean.setUnionPayBean(unionPayBean);
			extendPayBean.setTransType(TransType.CREDIT_CARD_PAY);

			// Passing this gives the encoder access to generateMacWithPos, which can hold this
			// thread for up to about 20 s.
			byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);
			MeA.i("sendData length:"
					+ sendData.length);

			RequestTransBean requestTransBean = new RequestTransBean();
			
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			requestTransBean.setData(sendData);
			
			MeA.i("ccpb trading send..");
			BusinessCCPBImpl businessCCPBImpl = new BusinessCCPBImpl();
			// A TimeOutException from the send goes to the TIME_OUT branch, not to the generic
			// Exception catch.
			ResponseTransBean responseTransBean = businessCCPBImpl.send(requestTransBean);

			// The outer code reports the transport result. Only when it is "00" is the 8583 reply
			// decoded and its own response code checked. Outer codes other than 00, 01, 02 and 10
			// are reported as error_other_code.
			if ("00".equals(responseTransBean.responseCode)) {
				UnionPayBean resBean = PosMessageDecoder.decoding(
						responseTransBean.msg8583, this);
				// Example: outer code 00 with inner code 00 is success; outer 00 with inner 51
				// shows the CCPB text that mEMsgCodeMap maps to 51.
				if ("00".equals(resBean.getResponseCode())) {
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				} else {
					String errorMsg = AppContext.mEMsgCodeMap.getByCode(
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
			} else {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_other_code));
			}
			
		} catch (TimeOutException e) {
			MeA.e("Trading failed-2", e);
			UIHelper.sendMsgToHandler(handler,TIME_OUT);
		}catch (MacCheckException e) {
			MeA.e("Trading failed-2", e);
			// errorType 1 is reported as a phone MAC error; any other value as an 8583 MAC error.
			if(1 == e.errorType){
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			}else{
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {
			// Any other failure, including a failure while decoding, ends with the generic
			// other-code message.
			MeA.e("Trading failed-2", e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
					getString(R.string.error_other_code));
		}
	}
	
	/**
	 * 交易后处理
	 */
	private void tradeAfterProcess() {
		// Magnetic-card trades have no device session to close, so nothing is done for them.
		if ("IC_CARD".equals(AppContext.cardType)) {
			processIcCard();
		}
	}
	
	private void processIcCard() {
		new Thread() {
			@Override
			public void run() {
				try {
					// Runs on its own thread so the main-thread handler does not wait on the
					// device; the listener only logs the outcome.
					AppContext.newLandPos.endPBOC(new EndPBOCListener() {
						@Override
						public void result(int eventId) {
							if (eventId == 0) {
								MeA.i("ccpbtrading, endPBOC succ");
							} else {
								MeA.i("ccpbtrading, endPBOC fail");
							}
						}
					});
				} catch (Exception e) {
					// Only an exception from the call itself reaches the user; a nonzero eventId
					// in the listener is just logged.
					UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
							getString(R.string.error_call_dev, ":D61")
									+ getString(R.string.error_conform_order));
					MeA.e("onlineDataProcess error:", e);
					
				}

			}
		}.start();
	}
	
	/**
	 * 交易成功返回界面的UI
	 */
	private void tradeSuccessStatus() {
		// Cancelling the timer stops it from overwriting the countdown text after the result is
		// shown.
		sending = false;
		if (null != mc) {
			mc.cancel();
		}
		this.payBackingLayout.setVisibility(View.INVISIBLE);
		this.paybackResultLayout.setVisibility(View.VISIBLE);
		this.transactionResult.setText(R.string.ccpb_pay_result_ok);
		this.transactionResult.setTextColor(getResources().getColor(
				R.color.login_orange));
		this.transactionResult
				.setBackgroundResource(R.drawable.traded_success_bg);
	}
	
	/**
	 * 交易失败返回界面的UI
	 */
	private void tradeFailedStatus(String msg) {
		sending = false;
		if (null != mc) {
			mc.cancel();
		}
		this.payBackingLayout.setVisibility(View.INVISIBLE);
		this.paybackResultLayout.setVisibility(View.VISIBLE);
		// Turns null into an empty string, so the failure format always receives a value, e.g. the
		// generic failure text with no reason.
		if (TextUtils.isEmpty(msg)) {
			msg = "";
		}
		msg = getString(R.string.ccpb_pay_result_failed, msg);
		
		this.transactionResult.setText(msg);
		this.transactionResult.setTextColor(getResources().getColor(
				R.color.black));
		this.transactionResult.setBackgroundResource(R.drawable.check_blank_bg);
	}
	
	@Override
	public void onClick(View v) {
		// Both buttons reset the ME30 device and finish this screen; they differ only in the
		// screen opened next.
		switch (v.getId()) {
		case R.id.swipe_continue:
			Intent i = new Intent(this, CCPBInputAmount.class);
			startActivity(i);
			MeTools.resetDevice(MeDevizeType.ME30);
			finish();
			break;
		case R.id.result_back:
			Intent intent = new Intent(this, CCPBMain.class);
			startActivity(intent);
			MeTools.resetDevice(MeDevizeType.ME30);
			finish();
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys fall into the empty branch and are consumed, since flag stays true.
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			// Back only shows a toast until an outcome is reached; after that it finishes the
			// activity without opening another screen.
			if(sending){
				MeTools.showToast(this, getString(R.string.trading));
			}else{
				finish();
			}
		} else{
			flag = super.onKeyDown(keyCode, event);
		}
		
		return flag;
	}
	
	/**
	 * ***********************************************<br>
	 * 计时器<br>
	 * ***********************************************<br>
	 */
	class MyCountDown extends CountDownTimer {
		
		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		
		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates, so 59999 ms left shows as 59.
			String text = String.valueOf(millisUntilFinished / 1000);
			countDown.setText("" + text);
		}
		
		@Override
		public void onFinish() {
			// The outcome is left to the sending thread, which always posts one.
			countDown.setText("0");
			// Cancels the timer again when it finishes; sending is not changed, so back stays
			// blocked until the sending thread posts its result.
			if (null != mc) {
				mc.cancel();
			}
		}
	}
	
	@Override
	public String generateMacWithPos(String macXORSource) {
		// Both are cleared first, so a MAC from an earlier call cannot be returned for this
		// source.
		mac = null;
		oldMac = null;
		// Asynchronous: the listener fires later on another thread and fills oldMac only when
		// eventId is 0.
		AppContext.newLandPos.getMAC(macXORSource, new GetMACListener() {
			@Override
			public void result(String macTem, int eventId) {
				if (eventId == 0) {
					// On failure oldMac stays null, so the loop below runs to its limit and the
					// method returns null.
					oldMac = macTem;
					MeA.i("get mac:" + oldMac);
				} else {
					MeA.i("计算mac失败:" + AppContext.mEMsgCodeMap.getByCode(eventId, CodeType.NL));
				}
			}
		});
		
		// Poll until the device callback delivers a new MAC; an interrupted sleep does not count as an attempt
		int i = 0;
		// Counting i from 0 through 100 gives 101 waits of 200 ms, about 20.2 s. Both values are
		// cleared before the request, so if no MAC arrives in that time, null is returned.
		while (i <= 100) {
			// Thread.sleep holds the caller for up to about 20 s, so calling this on the main
			// thread would freeze the UI.
			try {
				Thread.sleep(200);
				MeA.i("sleep oldMac" + oldMac + ",mac:"
						+ mac);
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
	protected void onDestroy() {
		// Cleared so the activity is no longer reached through the handler after destruction; the
		// timer is cancelled so onTick stops writing to views that are gone.
		handler = null;
		if (mc != null) {
			mc.cancel();
		}
		super.onDestroy();
	}
}
