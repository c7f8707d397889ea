/*
 * Runs one credit card payback transaction and shows its outcome. onCreate shows the in-progress
 * layout, starts a 60-second countdown and starts a worker thread. That thread builds an ISO 8583
 * request from card, PIN and amount data held in AppContext, encodes it, sends it and decodes the
 * reply. The thread reports each outcome to the main thread as a Message code through handler,
 * which swaps to the result layout with success or failure text. The encoder and decoder receive
 * this activity as their InteractWithPos, whose generateMacWithPos blocks the worker thread until
 * the card device returns a MAC. The sending flag blocks the back key until a result is shown.
 */
package com.lansavex.bramelin.mobile.ui.dl;

import android.annotation.SuppressLint;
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

import com.zaldalia.p27.lib.lefu.CalcMacListener;
import com.zaldalia.p27.lib.lefu.OnlineDataProcessResult;
import com.zaldalia.p27.lib.lefu.PBOCOnlineData;
import com.zaldalia.p27.lib.lefu.PBOCOnlineDataProcessListener;
import com.zaldalia.p27.lib.util.DCCharUtils;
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
import com.lansavex.bramelin.mobile.ui.MeUINavi;
import com.lansavex.bramelin.mobile.ui.common.CCPBInputAmount;
import com.lansavex.bramelin.mobile.ui.common.CCPBMain;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.lansavex.bramelin.mobile.utils.vo.MeNaviPage;

public class DLCCPBTrading extends Activity implements View.OnClickListener,InteractWithPos {

	private RelativeLayout payBackingLayout = null;
	private RelativeLayout paybackResultLayout = null;
	private TextView countDown = null;
	private TextView transactionResult = null;
	private MyCountDown mc = null;
	/**
	 * Values of Message.what posted to handler, one switch branch each; only processIcCard's
	 * callbacks post TRADE_AFTER_FAILED.
	 */
	private static final int MAC_ERROR_MSG8583 = -7;
	private static final int MAC_ERROR_PHONE = -6;
	private static final int TIME_OUT = -2;
	private static final int TRADE_FAILED = -1;
	private static final int TRADE_SUCCESS = 0;
	private static final int TRADE_AFTER_FAILED = -101;
	/**
	 * These three are written from the device's MAC callbacks and polled by the loop in
	 * generateMacWithPos; volatile makes the callback writes visible to that loop.
	 */
	private String mac = null;
	private volatile String oldMac = null;
	private volatile boolean macFailed = false;
	/**
	 * Starts true, so the back key is refused from creation until a result or the no-network
	 * failure is shown.
	 */
	private boolean sending = true;

	/**
	 * Holds "99" until a response is decoded; processIcCard passes it to the device as the
	 * authorization response code.
	 */
	private String responseCode = "99";

	/**
	 * A no-argument Handler binds to the looper of the thread that builds the activity, so
	 * messages from the worker thread run where views may be updated.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			// Every outcome, success or failure, flags payback data and history for refresh and
			// records the card number from field 48.
			sending = false;
			AppContext.needUpdatePayBackData = true;
			AppContext.whichCardNo = AppContext.creditCardNoField48;
			AppContext.needUpdatePayBackHistory = true;

			switch (msg.what) {
			case TRADE_SUCCESS:
				// For IC cards the device processes the online result first; if it reports an
				// error, a later TRADE_AFTER_FAILED message replaces the success text shown next.
				tradeAfterProcess();
				tradeSuccessStatus();
				break;
			case TRADE_FAILED:
				// A null reason becomes empty, and tradeFailedStatus still wraps it in the generic
				// failure text.
				String failedReason = msg.obj == null ? "" : (String) msg.obj;
				tradeFailedStatus(failedReason);
				break;
			case TIME_OUT:
				failedReason = getString(R.string.error_operator_timeout, getString(R.string.error_net));
				tradeFailedStatus(failedReason);
				break;
			case MAC_ERROR_PHONE:
				failedReason = getString(R.string.error_trade, getString(R.string.error_phone_mac));
				tradeFailedStatus(failedReason);
				break;
			case MAC_ERROR_MSG8583:
				failedReason = getString(R.string.error_trade, getString(R.string.error_msg_8583_mac));
				tradeFailedStatus(failedReason);
				break;
			case TRADE_AFTER_FAILED:
				failedReason = msg.obj == null ? "" : (String) msg.obj;
				tradeFailedStatus(failedReason);
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_ccpb_transaction_layout);
		// Views must be looked up before startBusiness, because its no-network branch writes to
		// them at once.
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
		if (MeTools.isNetAvail(this)) {
			// The 60 s timer only drives the countdown text; its finish does not stop the request
			// or post a result.
			mc = new MyCountDown(60000, 1000);
			mc.start();
			// The network call blocks, so it runs off the main thread.
			new Thread() {
				@Override
				public void run() {
					// 请求网络，走8583
					sendTradeData();
				}
			}.start();
		} else {
			sending = false;
			tradeFailedStatus(getString(R.string.network_not_connected));
		}
	}

	/**
	 * Builds, encodes, sends and interprets one request. It ends by posting exactly one handler
	 * message, except when the inner code is "A0" or the outer code is "08": then it opens
	 * InitializationDL and finishes without posting anything.
	 */
	private void sendTradeData() {
		try {
			UnionPayBean unionPayBean = new UnionPayBean();
			// Example: a magnetic card whose pinBlock equals the sixteen-F string gets entry mode
			// "022" and no PIN fields; any other pinBlock gets "021" plus the PIN and security
			// info. IC cards follow the same split with "052"/"051", and also get expiry, sequence
			// number and field 55 data. Other card types set no entry mode.
			if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
				if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock))
					unionPayBean.setPosEntryModeCode("022");
				else {
					unionPayBean.setPosEntryModeCode("021");
					unionPayBean.setPin(AppContext.pinBlock);
					unionPayBean.setSecurityControlInfo("1000000000000000");
				}
			} else if ("IC_CARD".equals(AppContext.cardType)) {
				if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock))
					unionPayBean.setPosEntryModeCode("052");
				else {
					unionPayBean.setPosEntryModeCode("051");
					unionPayBean.setPosPinCaptureCode("12");
					unionPayBean.setPin(AppContext.pinBlock);
					unionPayBean.setSecurityControlInfo("1000000000000000");
				}
				unionPayBean.setDateExpiration(AppContext.validity);
				unionPayBean.setCardSequenceNumber(AppContext.panSerial);
				unionPayBean.setICSystemRelated(AppContext.field55);
				unionPayBean.setNetMngInfoCode("000");
				unionPayBean.setTerminalAbility("5");
				unionPayBean.setCardConditionCode("0");
			}
			// The fields from here on are set for every card type.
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
			// The source batch field is filled only for the big-bank variant, and it carries
			// idNoForCCPB.
			if (AppContext.isBigBankCCPB) {
				unionPayBean.setSourceBatchNo(AppContext.idNoForCCPB);
			}
			ExtendPayBean extendPayBean = new ExtendPayBean();
			extendPayBean.setUnionPayBean(unionPayBean);
			extendPayBean.setTransType(TransType.CREDIT_CARD_PAY);
			// Passing this lets the encoder call generateMacWithPos during encoding.
			byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);

			// 把请求的数据封装到RequestTransBean中
			RequestTransBean requestTransBean = new RequestTransBean();
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			// The hex result is discarded; the call only logs the request length.
			bytesToHexString(sendData, 1);
			requestTransBean.setData(sendData);
			printLog(requestTransBean);

			// 请求网络业务接收响应.
			BusinessCCPBImpl businessCCPBImpl = new BusinessCCPBImpl();
			ResponseTransBean responseTransBean = businessCCPBImpl.send(requestTransBean);
			// 处理请求结果.
			if ("00".equals(responseTransBean.responseCode)) {
				bytesToHexString(responseTransBean.msg8583, 2);
				MeA.i("++++++++++++++++++ MFCCPBTrading  ------->   PosMessageDecoder.decoding ");
				UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
				responseCode = resBean.getResponseCode();
				if ("00".equals(resBean.getResponseCode())) {
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				} else if ("A0".equals(resBean.getResponseCode())) {
					Intent intent = new Intent(this, InitializationDL.class);
					startActivity(intent);
					finish();
				} else {
					String errorMsg = AppContext.mEMsgCodeMap.getByCode(resBean.getResponseCode(), CodeType.CCPB);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
				}
			} else if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
			} else if ("10".equals(responseTransBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_trade_time_out));
			} else if ("08".equals(responseTransBean.responseCode)) {
				Intent intent = new Intent(this, InitializationDL.class);
				startActivity(intent);
				finish();
			} else {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_trade_time_out));
			}
		} catch (TimeOutException e) {
			MeA.e("Trading failed-2", e);
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
			MeA.e("Trading failed-2", e);
			// errorType 1 is reported as a phone-side MAC error; any other type is reported as a
			// message MAC error.
			if (e != null && 1 == e.errorType) {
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
	 * Logs the request's identifiers, batch, trace number and amount; it does not log the message
	 * bytes.
	 */
	private void printLog(RequestTransBean requestTransBean) {
		StringBuffer sb = new StringBuffer();
		sb.append("requestTransBean.operatorCode:" + requestTransBean.operatorCode)
				.append(" requestTransBean.field5 " + requestTransBean.field5).append(" .idNoForCCPB " + AppContext.idNoForCCPB).append(" .batchNo " + AppContext.batchNo)
				.append(" .getStoreCode " + AppContext.getStoreCode())
				.append(" .getTerminalCode " + AppContext.getTerminalCode())
				.append(" .systemTrackingNumber " + AppContext.systemTrackingNumber).append(" .amount " + AppContext.amount);
		MeA.i("====================  transaction data -------> " + sb.toString());
	}

	@SuppressLint("DefaultLocale")
	public String bytesToHexString(byte[] bytes, int type) {
		String result = "";
		for (int i = 0; i < bytes.length; i++) {
			String hexString = Integer.toHexString(bytes[i] & 0xFF);
			if (hexString.length() == 1) {
				hexString = '0' + hexString;
			}
			result += hexString.toUpperCase();
		}
		if (type == 1)
			MeA.i("====================  request 8583  data length : " + bytes.length);
		else
			MeA.i("====================   response 8583  data length : " + bytes.length);
		return result;
	}

	private void tradeAfterProcess() {
		//IC 卡
		if ("IC_CARD".equals(AppContext.cardType))
			processIcCard();
	}

	/**
	 * Runs on the main thread from handler. The success callback does nothing; a device error
	 * reported through onError, or an exception thrown by the call, both post TRADE_AFTER_FAILED
	 * tagged E58 or E59.
	 */
	private void processIcCard() {
		try {
			PBOCOnlineData onlineData = new PBOCOnlineData();
			onlineData.authRespCode = responseCode;
			AppContext.dlController.onlineDataProcess(onlineData, new PBOCOnlineDataProcessListener() {
				@Override
				public void onPBOCOnlineDataProcess(OnlineDataProcessResult result) {

				}

				@Override
				public void onError(int errCode, String errMsg) {
					UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":E58#") + errCode + getString(R.string.error_conform_order));
				}
			});
		} catch (Exception e) {
			UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":E59#") + getString(R.string.error_conform_order));
			MeA.e("onlineDataProcess error:", e);
		}
	}

	private void tradeSuccessStatus() {
		sending = false;
		if (mc != null) {
			mc.cancel();
		}
		payBackingLayout.setVisibility(View.INVISIBLE);
		paybackResultLayout.setVisibility(View.VISIBLE);
		transactionResult.setText(R.string.ccpb_pay_result_ok);
		transactionResult.setTextColor(getResources().getColor(R.color.login_orange));
		transactionResult.setBackgroundResource(R.drawable.traded_success_bg);
	}

	/**
	 * Like tradeSuccessStatus, it cancels the timer and shows the result layout; here the reason
	 * is formatted into the failure string, and null becomes "".
	 */
	private void tradeFailedStatus(String reason) {
		sending = false;
		if (mc != null) {
			mc.cancel();
		}
		payBackingLayout.setVisibility(View.INVISIBLE);
		paybackResultLayout.setVisibility(View.VISIBLE);
		if (TextUtils.isEmpty(reason))
			reason = "";
		reason = getString(R.string.ccpb_pay_result_failed, reason);
		transactionResult.setText(reason);
		transactionResult.setTextColor(getResources().getColor(R.color.black));
		transactionResult.setBackgroundResource(R.drawable.check_blank_bg);
	}

	@Override
	public void onClick(View v) {
		// Both buttons reset the DL device and finish this screen; they differ only in the screen
		// they open.
		switch (v.getId()) {
		case R.id.result_back:
			Intent intent = new Intent(this, CCPBMain.class);
			startActivity(intent);
			MeTools.resetDevice(MeDevizeType.DL);
			finish();
			break;

		case R.id.swipe_continue:
			intent = new Intent(this, CCPBInputAmount.class);
			startActivity(intent);
			MeTools.resetDevice(MeDevizeType.DL);
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Shows whole seconds left; integer division turns 59999 ms into 59.
	 */
	class MyCountDown extends CountDownTimer {

		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			long left = millisUntilFinished / 1000;
			countDown.setText("" + left);
		}

		@Override
		public void onFinish() {
			// Only sets the text to zero; the transaction keeps running and the layout is
			// unchanged.
			countDown.setText("0");
			if (mc != null) {
				mc.cancel();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys stay consumed with no action. Back is refused with a toast while sending;
		// otherwise it opens the navigation screen on the TOOL page.
		boolean consume = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
			break;
		case KeyEvent.KEYCODE_BACK:
			if (sending)
				MeTools.showToast(this, getString(R.string.trading));
			else {
				Intent intent = new Intent(this, MeUINavi.class);
				AppContext.mEWhichPage = MeNaviPage.TOOL;
				startActivity(intent);
				finish();
			}
			break;
		default:
			consume = super.onKeyDown(keyCode, event);
		}
		return consume;
	}

	@Override
	public String generateMacWithPos(String macXORSource) {
		macFailed = false;
		// Sixteen zero hex digits, eight zero bytes, are appended to the source before conversion.
		byte[] bs = MeTools.hexString2ByteArray(macXORSource + "0000000000000000");
		// Clearing both results before the request means only this call's callback can end the
		// wait.
		oldMac = null;
		mac = null;
		AppContext.dlController.calculateMac(bs, new CalcMacListener() {
			@Override
			public void onError(int errCode, String errMsg) {
				macFailed = true;
				MeTools.showToast(DLCCPBTrading.this, getString(R.string.mac_err));
			}
			@Override
			public void onCalcMacSucc(byte[] macBytes) {
				oldMac = DCCharUtils.showResult16Str(macBytes);
			}
		});
		// Logs oldMac, which is still null here unless the device callback ran synchronously.
		MeA.i("++++++++++++++++++ macXORSource  MFCCPBTrading  ------->  " + macXORSource + "  oldMac -----> " + oldMac);
		// Poll until the device reports a new MAC, at most 101 tries
		int i = 0;
		// Polls every 200 ms, about 20 s at most. If no result arrives, mac stays null and null is
		// returned. A device error throws out of this method. An interrupt skips the increment, so
		// it does not use up a try.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				if (macFailed) {
					throw new IllegalStateException("MAC calculation failed");
				}
				// Both values are cleared before the request, so any device result ends the wait.
				if (oldMac != null) {
					mac = oldMac;
					break;
				}
				i++;
			} catch (InterruptedException e) {
			}
		}
		return mac;
	}

	@Override
	protected void onDestroy() {
		// Stops onTick from writing to views after the activity is destroyed.
		if (mc != null) {
			mc.cancel();
		}
		handler = null;
		super.onDestroy();
	}
}
