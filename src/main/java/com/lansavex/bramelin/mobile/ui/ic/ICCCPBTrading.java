/*
 * Runs a credit card repayment screen: it builds an ISO 8583 payment message from card, PIN and
 * amount values held in AppContext, sends it on a worker thread, and shows success or a failure
 * reason. The flow is onCreate, then startBusiness, which starts a 60 s countdown and a thread
 * running sendTradeData. That thread reports each outcome to the main-thread handler through a
 * result code, except "A0" and "08", which open InitializationIC instead. The handler updates the
 * views and, for IC cards, starts a second thread that passes the response code back to the card
 * reader. generateMacWithPos serves the encoder and decoder by asking the device for a MAC and
 * polling shared volatile fields until the device callback fills them. The sending flag blocks the
 * back key until a result is shown.
 */
package com.lansavex.bramelin.mobile.ui.ic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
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
import com.lansavex.bramelin.mobile.iso8583.utils.ISO8583Utile;
import com.lansavex.bramelin.mobile.iso8583.utils.MacCheckException;
import com.lansavex.bramelin.mobile.iso8583.utils.TransType;
import com.lansavex.bramelin.mobile.ui.MeUINavi;
import com.lansavex.bramelin.mobile.ui.common.CCPBInputAmount;
import com.lansavex.bramelin.mobile.ui.common.CCPBMain;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.lansavex.bramelin.mobile.utils.vo.MeNaviPage;

import java.io.UnsupportedEncodingException;

public class ICCCPBTrading extends Activity implements View.OnClickListener, InteractWithPos{
	
	private TextView countDown, transactionResult;
	private MyCountDown mc;
	private RelativeLayout payBackingLayout, paybackResultLayout;
	/**
	 * Result codes posted as msg.what to the handler. TRADE_AFTER_FAILED is posted only from
	 * processIcCard, after the IC follow-up itself fails.
	 */
	private static final int TRADE_AFTER_FAILED = -101;
	private static final int MAC_ERROR_PHONE = -6;
	private static final int MAC_ERROR_MSG8583 = -7;
	private static final int TRADE_FAILED = -1;
	private static final int TRADE_SUCCESS = 0;
	private static final int TIME_OUT = -2;
	
	/**
	 * Written by the device's MAC callback and read by the thread polling in generateMacWithPos,
	 * hence volatile. oldMac receives the callback value, and mac is copied from it once polling
	 * sees it.
	 */
	private volatile String mac = null, oldMac = null;
	private volatile boolean macError = false;
	/**
	 * True from start until a result is shown. While it is true, the back key shows a toast
	 * instead of leaving the screen.
	 */
	private boolean sending = true;
	/**
	 * Stays "99" unless a decoded 8583 response sets it. On a timeout or MAC error, processIcCard
	 * therefore passes "99" to the card.
	 */
	private String responseCode = "99";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.me_ccpb_transaction_layout);
		Logger.getInstance(ICCCPBTrading.class).setDebug(true);
		// Views must be bound before startBusiness, because its no-network branch writes the
		// failure text immediately.
		this.setupView();
		this.startBusiness();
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
		// Without a network, neither the timer nor the worker thread starts, so the failure screen
		// is final.
		boolean isNetAvail = MeTools.isNetAvail(this);
		if(isNetAvail) {
			// 60 s countdown with a 1 s tick. When it expires, the outcome is left to the trade
			// thread, which always posts one or closes the screen.
			mc = new MyCountDown(60 * 1000, 1000);
			mc.start();
			// The network call runs off the main thread, and every result returns through the
			// handler.
			new Thread() {
				
				@Override
				public void run() {
					ICCCPBTrading.this.sendTradeData();
				}
				
			}.start();
		} else {
			this.sending = false;
			this.tradeFailedStatus(this.getString(R.string.network_not_connected));
		}
	}
	
	/**
	 * When pinBlock equals the all-F value, no PIN fields are set and the entry mode ends in 2
	 * instead of 1. For example, an IC card with a real PIN gets "051", capture code "12" and the
	 * security info. A cardType matching neither branch sets no entry mode, and the message is
	 * still built.
	 */
	private void sendTradeData() {
		try {
			final UnionPayBean unionPayBean = new UnionPayBean();
			
			if("MAGNETIC_CARD".equals(AppContext.cardType)){
				if("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
					unionPayBean.setPosEntryModeCode("022");
				} else {
					unionPayBean.setPosEntryModeCode("021");
					unionPayBean.setPin(AppContext.pinBlock);
					unionPayBean.setSecurityControlInfo("1000000000000000");
				}
			} else if ("IC_CARD".equals(AppContext.cardType)) {
				if("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
					unionPayBean.setPosEntryModeCode("052");
				} else {
					unionPayBean.setPosEntryModeCode("051");
					unionPayBean.setPosPinCaptureCode("12");
					unionPayBean.setPin(AppContext.pinBlock);
					unionPayBean.setSecurityControlInfo("1000000000000000");
				}
				// Expiry, card sequence number and field 55 data are sent only for IC cards.
				unionPayBean.setDateExpiration(AppContext.validity);
				unionPayBean.setCardSequenceNumber(AppContext.panSerial);
				unionPayBean.setICSystemRelated(AppContext.field55);
				unionPayBean.setNetMngInfoCode("000");
				unionPayBean.setTerminalAbility("5");
				unionPayBean.setCardConditionCode("0");
			}
			
			// These fields are set for every card type.
			unionPayBean.setAmount(AppContext.amount);
			unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
			unionPayBean.setPosConditionCode("00");
			unionPayBean.setTrack2(AppContext.track2Data);
			unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
			unionPayBean.setAdditionalData48(AppContext.creditCardNoField48);
			unionPayBean.setCurrencyCode("156");
			unionPayBean.setProcessCode("003000");
			unionPayBean.setMsgTypeCode("22");
			unionPayBean.setBatchNo(AppContext.batchNo);

			if (AppContext.isBigBankCCPB) {// 传身份证号
				unionPayBean.setSourceBatchNo(AppContext.idNoForCCPB);
			}

			ExtendPayBean extendPayBean = new ExtendPayBean();
			extendPayBean.setUnionPayBean(unionPayBean);
			extendPayBean.setTransType(TransType.CREDIT_CARD_PAY);
			// Passing this activity gives the encoder access to generateMacWithPos. That method
			// sleeps while polling, so encoding runs here on the worker thread.
			byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);
			MeA.i("sendData length:" + (sendData == null ? 0 : sendData.length));
			
			RequestTransBean requestTransBean = new RequestTransBean();
			requestTransBean.field5 = AppContext.getDevUniqueID();// 设备唯一标识码
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			requestTransBean.setData(sendData);
			
			MeA.i("ccpb trading send..");
			BusinessCCPBImpl businessCCPBImpl = new BusinessCCPBImpl();
			// Blocks until the server answers. A TimeOutException is caught below and posted as
			// TIME_OUT.
			ResponseTransBean responseTransBean = businessCCPBImpl.send(requestTransBean);
			
			// The transport responseCode is checked first, then the decoded 8583 code. For
			// example, transport "00" with 8583 "51" looks "51" up in mEMsgCodeMap under
			// CodeType.CCPB and posts that text as TRADE_FAILED.
			if("00".equals(responseTransBean.responseCode)){
				UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
				this.responseCode = resBean.getResponseCode();
				// 交易成功
				if ("00".equals(resBean.getResponseCode())) {
					UIHelper.sendMsgToHandler(this.handler, TRADE_SUCCESS);
				} else if("A0".equals(resBean.getResponseCode())) {
					// This path posts nothing to the handler, so no result screen and no IC
					// follow-up happen before the screen closes.
					Intent intent = new Intent(this, InitializationIC.class);
					startActivity(intent);
					this.finish();
				} else {
					// 交易失败
					String errorMsg = AppContext.mEMsgCodeMap.getByCode(resBean.getResponseCode(), CodeType.CCPB);
					UIHelper.sendMsgToHandler(this.handler, TRADE_FAILED, errorMsg);
				}
			} else if("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)) {
				//手机端mac验证错误
				UIHelper.sendMsgToHandler(this.handler, TRADE_FAILED, this.getString(R.string.error_phone_mac));
			} else if ("10".equals(responseTransBean.responseCode)) {
				UIHelper.sendMsgToHandler(this.handler, TRADE_FAILED, this.getString(R.string.error_trade_time_out));
			} else if ("08".equals(responseTransBean.responseCode)) {
				Intent intent = new Intent(this, InitializationIC.class);
				startActivity(intent);
				this.finish();
			} else {
				UIHelper.sendMsgToHandler(this.handler, TRADE_FAILED, this.getString(R.string.error_trade_time_out));
			}
		} catch (TimeOutException e) {
			MeA.e("Trading failed-2", e);
			UIHelper.sendMsgToHandler(this.handler, TIME_OUT);
		} catch (MacCheckException e) {
			MeA.e("Trading failed-2", e);
			if(1 == e.errorType) {
				UIHelper.sendMsgToHandler(this.handler, MAC_ERROR_PHONE);
			} else {
				UIHelper.sendMsgToHandler(this.handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {
			MeA.e("Trading failed-2", e);
			// Any other exception thrown in the try block ends as TRADE_FAILED with the generic
			// error_other_code text.
			UIHelper.sendMsgToHandler(this.handler, TRADE_FAILED,getString(R.string.error_other_code));
		}
	}
	
	/**
	 * Created during activity construction, so messages run on the main thread. Every message,
	 * including TRADE_AFTER_FAILED, first clears sending and flags AppContext to refresh repayment
	 * data and history for the card in field 48.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			ICCCPBTrading.this.sending = false;
			AppContext.needUpdatePayBackData = true;
			AppContext.whichCardNo = AppContext.creditCardNoField48;
			AppContext.needUpdatePayBackHistory = true;
			switch (msg.what) {
			case TIME_OUT:   // 交易超时
				ICCCPBTrading.this.tradeFailedStatus(ICCCPBTrading.this.getString(R.string.error_operator_timeout, ICCCPBTrading.this.getString(R.string.error_net)));
				ICCCPBTrading.this.tradeAfterProcess();
				break;
			// 交易失败
			case TRADE_FAILED:
				String failedMsg = msg.obj == null?"":(String)msg.obj;
				ICCCPBTrading.this.tradeFailedStatus(failedMsg);
				ICCCPBTrading.this.tradeAfterProcess();
				break;
			// 交易成功
			case TRADE_SUCCESS:
				// The IC follow-up starts on its own thread, so the success screen appears without
				// waiting for the card.
				ICCCPBTrading.this.tradeAfterProcess();
				ICCCPBTrading.this.tradeSuccessStatus();
				break;
			case MAC_ERROR_PHONE:   // 交易失败,手机端mac错误
				ICCCPBTrading.this.tradeFailedStatus(ICCCPBTrading.this.getString(R.string.error_trade,ICCCPBTrading.this.getString(R.string.error_phone_mac)));
				ICCCPBTrading.this.tradeAfterProcess();
				break;
			case MAC_ERROR_MSG8583:   // 交易失败,8583返回mac错误
				ICCCPBTrading.this.tradeFailedStatus(ICCCPBTrading.this.getString(R.string.error_trade,ICCCPBTrading.this.getString(R.string.error_msg_8583_mac)));
				ICCCPBTrading.this.tradeAfterProcess();
				break;
			// This case only replaces the text and skips tradeAfterProcess, so a failing follow-up
			// does not start another.
			case TRADE_AFTER_FAILED:
				String msgStr = msg.obj == null?"":(String)msg.obj;
				ICCCPBTrading.this.tradeFailedStatus(msgStr);
				break;
			default:
				break;
			}
		}
	};
	
	private void tradeAfterProcess() {
		// Only IC cards get the follow-up. Magnetic-stripe results end with the screen update.
		if("IC_CARD".equals(AppContext.cardType)){
			this.processIcCard();
		}
	}
	
	private void processIcCard() {
		// 更改卡
		new Thread() {
			public void run() {
				try {
					// Only the response code is passed, with null as the second argument. A
					// successful callback does nothing, and only errors change the screen.
					PBOCOnlineData onlineData = new PBOCOnlineData(responseCode, null);
					MeA.i("ccpbtrading, responseCode:" + responseCode);
					AppContext.AcApi.acI21bOnlineDataProcess(onlineData, new PBOCOnlineDataProcessListener() {
						
						@Override
						public void onPBOCOnlineDataProcess(OnlineDataProcessResult arg0) {
						}
						
						@Override
						public void onError(int errCode, String arg1) {
							// For example, errCode 3 gives error_call_dev formatted with ":E58#",
							// then "3", then error_conform_order. tradeFailedStatus then wraps
							// that in ccpb_pay_result_failed.
							UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, ICCCPBTrading.this.getString(R.string.error_call_dev,":E58#") + errCode + ICCCPBTrading.this.getString(R.string.error_conform_order));
						}
					});
				} catch (Exception e) {
					// ":E59#" marks an exception thrown by the call itself, as opposed to ":E58#"
					// from the device's error callback.
					UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, ICCCPBTrading.this.getString(R.string.error_call_dev,":E59#") + ICCCPBTrading.this.getString(R.string.error_conform_order));
					MeA.e("onlineDataProcess error:", e);
				}
			};
		}.start();
	}
	
	/**
	 * 交易成功状态
	 */
	private void tradeSuccessStatus() {
		// Stops the countdown and swaps the progress layout for the result layout.
		this.sending = false;
		if(this.mc != null) {
			this.mc.cancel();
		}
		payBackingLayout.setVisibility(View.INVISIBLE);
		paybackResultLayout.setVisibility(View.VISIBLE);
		transactionResult.setText(R.string.ccpb_pay_result_ok);
		transactionResult.setTextColor(this.getResources().getColor(R.color.login_orange));
		transactionResult.setBackgroundResource(R.drawable.traded_success_bg);
	}
	
	/**
	 * 交易失败状态
	 * @param reason
	 */
	private void tradeFailedStatus(String reason) {
		this.sending = false;
		if(this.mc != null) {
			this.mc.cancel();
		}
		payBackingLayout.setVisibility(View.INVISIBLE);
		paybackResultLayout.setVisibility(View.VISIBLE);
		// TextUtils.isEmpty is true for null as well, so the template receives "" and never the
		// text "null".
		if(TextUtils.isEmpty(reason)) {
			reason = "";
		}
		reason = this.getString(R.string.ccpb_pay_result_failed, reason);
		transactionResult.setText(reason);
		transactionResult.setTextColor(getResources().getColor(R.color.black));
		transactionResult.setBackgroundResource(R.drawable.check_blank_bg);
	}
	
	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		// Here the IC device is reset on the main thread before finishing. swipe_continue instead
		// resets it on mPool, so the amount screen opens without waiting.
		case R.id.result_back:
			intent = new Intent(this, CCPBMain.class);
			startActivity(intent);
			MeTools.resetDevice(MeDevizeType.IC);
			this.finish();
			break;
		case R.id.swipe_continue:
			AppContext.mPool.execute(new Runnable() {
				public void run() {
					MeTools.resetDevice(MeDevizeType.IC);
				}
			});
			intent = new Intent(this, CCPBInputAmount.class);
			startActivity(intent);
			this.finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Only drives the seconds label, and never changes sending or posts a result.
	 */
	class MyCountDown extends CountDownTimer {

		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		
		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division drops the fraction, so 59 400 ms remaining shows 59.
			long sceond = millisUntilFinished / 1000;
			countDown.setText(sceond + "");
		}
		
		@Override
		public void onFinish() {
			countDown.setText("0");
			if(mc != null) {
				mc.cancel();
			}
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if(KeyEvent.KEYCODE_VOLUME_UP == keyCode || KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) {
			// 点音量键不进行操作
		} else if(KeyEvent.KEYCODE_BACK == keyCode) {
			if(this.sending) {
				MeTools.showToast(this, getString(R.string.trading));
			} else {
				Intent i = new Intent(this, MeUINavi.class);
				AppContext.mEWhichPage = MeNaviPage.TOOL;
				this.startActivity(i);
				this.finish();
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	};
	
	@Override
	public String generateMacWithPos(String macXORSource) {
		// Clearing the shared fields first keeps a previous call's MAC or error from ending this
		// poll at once.
		mac = null;
		oldMac = null;
		macError = false;
		// Sixteen hex zeros, eight bytes, are appended to the source before it is converted to
		// bytes for the device.
		AppContext.AcApi.acI21bCalculateMac(MeTools.hexString2ByteArray(macXORSource + "0000000000000000"), new CalcMacListener() {
			
			@Override
			public void onError(int errorCode, String errorMsg) {
				MeA.i("计算mac失败:" + errorCode + "," + errorMsg);
				macError = true;
			}
			
			@Override
			public void onCalcMacSucc(byte[] mac) {
				try {
					// US-ASCII is a charset every Java platform must support, so the empty catch
					// is not expected to run.
					oldMac = new String(mac, "US-ASCII");
				} catch (UnsupportedEncodingException e) {
				}
				MeA.i("get mac:" + oldMac);
			}
		});
		
		// Poll until the device callback delivers a new MAC (up to ~20s)
		int i = 0;
		while (true) {
			// The counter rises only after a sleep that ends with no result, so up to 101 sleeps
			// of 200 ms run, about 20.2 s.
			if(i > 100) {
				break;
			}
			try {
				Thread.sleep(200);
				MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);
				if (macError) {
					break;
				}
				
				if(oldMac != null) {
					mac = oldMac;
					break;
				}
				i++;
			} catch (InterruptedException e) {
				// An interrupted sleep does not advance the counter, so the wait limit still
				// counts only completed sleeps.
				sending = false;
				continue;
			}
		}
		// A device error throws, while running out of time without an error returns null because
		// mac was never set.
		if (macError) {
			throw new IllegalStateException("calculate mac failed");
		}
		
		MeA.i("generate mac: " + mac);
		return mac;
	}

	@Override
	protected void onDestroy() {
		// Cancelling the timer stops its ticks from writing to the label after the screen is
		// destroyed.
		if (mc != null) {
			mc.cancel();
		}
		this.handler = null;
		super.onDestroy();
	}
	
}
