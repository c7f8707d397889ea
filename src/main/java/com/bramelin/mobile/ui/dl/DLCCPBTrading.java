/*
 * Runs one credit-card repayment on a card-reader device and shows its result. On create it checks
 * the network, starts a 60-second on-screen countdown, and on a worker thread builds an ISO 8583
 * request from the card data held in AppContext, encodes it, sends it and decodes the reply. The
 * worker reports the outcome through handler as a result code, and the main thread swaps the
 * progress layout for the result layout. The activity itself is passed to the encoder and decoder
 * as their InteractWithPos, whose generateMacWithPos asks the device for a MAC and waits for its
 * callback. The sending flag keeps the back key from leaving while a request is in flight.
 */
package com.bramelin.mobile.ui.dl;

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
import com.bramelin.mobile.A;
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

public class DLCCPBTrading extends Activity implements View.OnClickListener, InteractWithPos {

	/**
	 * Result codes carried in Message.what from the worker thread to handler; TRADE_AFTER_FAILED
	 * comes from IC card post-processing, not from the network exchange.
	 */
	private final static int TRADE_SUCCESS = 0;
	private final static int TRADE_FAILED = -1;
	private final static int TIME_OUT = -2;
	private final static int MAC_ERROR_PHONE = -6;
	private final static int MAC_ERROR_MSG8583 = -7;
	private final static int TRADE_AFTER_FAILED = -101;

	
	/**
	 * Shows the whole seconds left, updated by MyCountDown.onTick.
	 */
	private TextView countDown;
	
	private MyCountDown countDownTimer;
	private RelativeLayout payBackingLayout;// 交易中
	private RelativeLayout paybackResultLayout;// 交易结果
	private TextView transactionResult;// 交易结果显示

	/**
	 * mac is what generateMacWithPos returns; oldMac and macFailed are written by the device
	 * callback and read by the polling loop on another thread, which is why those two are
	 * volatile.
	 */
	private String mac = null;
	private volatile String oldMac = null;
	private volatile boolean macFailed = false;
	
	/**
	 * Stays true until a result is shown or the network check fails; while true, the back key only
	 * shows a toast.
	 */
	private boolean sending = true;
	
	/**
	 * Response code of the decoded reply, later passed to the IC card as authRespCode; "99"
	 * remains if no reply was decoded.
	 */
	private String responseCode = "99";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before setupView looks up its views, or findViewById returns
		// null.
		this.setContentView(R.layout.ccpb_transaction_layout);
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
	
	/**
	 * Without a network no worker or countdown is started; the failure shows at once and sending
	 * is cleared so the back key works.
	 */
	private void startBusiness() {
		if(Tools.isNetAvail(this)){
			// 60 second countdown with one-second ticks. When it finishes, the outcome is left to
			// the worker thread, which always posts one or closes the screen.
			countDownTimer = new MyCountDown(60 * 1000, 1000);
			countDownTimer.start();
			new Thread(){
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
	 * 交易过程
	 */
	private void sendTradeData() {
		// Runs on the worker thread and blocks on the send. Each response or exception is turned
		// into a single handler message, except the re-initialisation codes, which open
		// InitializationDL and close this screen directly.
		try {
			UnionPayBean unionPayBean = new UnionPayBean();

			if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
				// Per the existing comments, an all-F PIN block means signature rather than PIN,
				// so the signature entry mode is used and no PIN or security control info is set.
				if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
					unionPayBean.setPosEntryModeCode("022");// 磁条卡-签字
				} else {
					unionPayBean.setPosEntryModeCode("021");// 磁条卡-密码, 输入密码
					unionPayBean.setPin(AppContext.pinBlock);// pin
					unionPayBean.setSecurityControlInfo("1000000000000000");// 密码控制信息
				}
			} else if ("IC_CARD".equals(AppContext.cardType)) {
				if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
					unionPayBean.setPosEntryModeCode("052");// ic卡-签字
				} else {
					unionPayBean.setPosEntryModeCode("051");// ic卡-密码, 输入密码
					unionPayBean.setPosPinCaptureCode("12");
					unionPayBean.setPin(AppContext.pinBlock);// pin
					unionPayBean.setSecurityControlInfo("1000000000000000");// 密码控制信息
				}

				 // Only IC card requests carry expiry, card sequence number and the IC data field;
				 // a card type matching neither branch gets no entry mode at all.
				 unionPayBean.setDateExpiration(AppContext.validity);// 卡有效期
				 unionPayBean.setCardSequenceNumber(AppContext.panSerial);// 卡序列号
				 unionPayBean.setICSystemRelated(AppContext.field55);// IC系统相关数据
				 unionPayBean.setNetMngInfoCode("000");// 网络管理信息码
				 unionPayBean.setTerminalAbility("5");// 终端性能
				 unionPayBean.setCardConditionCode("0");// 卡片状态
			}
			
			unionPayBean.setAmount(AppContext.amount);
			unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);// 系统跟踪号
			unionPayBean.setPosConditionCode("00");// pos条件码
			unionPayBean.setTrack2(AppContext.track2Data);// 磁条卡2磁道数据
			unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());// pos编码
			unionPayBean.setCardAcceptorId(AppContext.getStoreCode());// 商户编码

			unionPayBean.setAdditionalData48(AppContext.creditCardNoField48);

			unionPayBean.setCurrencyCode("156");// 货币代码
			unionPayBean.setProcessCode("003000");// 处理码
			unionPayBean.setMsgTypeCode("22");// 消息类型码
			unionPayBean.setBatchNo(AppContext.batchNo);
			
			// The source batch number field is filled with idNoForCCPB only when isBigBankCCPB is
			// set.
			if (AppContext.isBigBankCCPB) {
				unionPayBean.setSourceBatchNo(AppContext.idNoForCCPB);
			}

			ExtendPayBean extendPayBean = new ExtendPayBean();
			extendPayBean.setUnionPayBean(unionPayBean);
			extendPayBean.setTransType(TransType.CREDIT_CARD_PAY);


			// This call runs on the worker thread, so any wait inside generateMacWithPos blocks
			// only the worker, not the UI.
			byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);

			RequestTransBean requestTransBean = new RequestTransBean();
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			bytesToHexString(sendData, 1);

			requestTransBean.setData(sendData);
			
			printLog(requestTransBean);

			BusinessCCPBImpl businessCCPBImpl = new BusinessCCPBImpl();
			ResponseTransBean responseTransBean = businessCCPBImpl
					.send(requestTransBean);

			// The outer code comes from the transport layer and only "00" means there is a message
			// to decode; "01"/"02" map to the phone MAC text, "08" to re-initialisation, and "10"
			// or any other code to the timeout text.
			if ("00".equals(responseTransBean.responseCode)) {
				bytesToHexString(responseTransBean.msg8583, 2);

				A.i("++++++++++++++++++ MFCCPBTrading  ------->   PosMessageDecoder.decoding ");
				UnionPayBean resBean = PosMessageDecoder.decoding(
						responseTransBean.msg8583, DLCCPBTrading.this);
				// Stored before branching so processIcCard can hand it back to the card after
				// success.
				responseCode = resBean.getResponseCode();

				if ("00".equals(resBean.getResponseCode())) {
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				} else if ("A0".equals(resBean.getResponseCode())) {
					Intent intent = new Intent(DLCCPBTrading.this, InitializationDL.class);
					startActivity(intent);
					this.finish();
				} else {
					// Any code other than "00" and "A0" is looked up in msgCodeMap under
					// CodeType.CCPB for the text shown.
					String errorMsg = AppContext.msgCodeMap.getByCode(resBean.getResponseCode(),
							CodeType.CCPB);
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
				Intent i = new Intent(DLCCPBTrading.this, InitializationDL.class);
				startActivity(i);
				this.finish();
			} else {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_trade_time_out));
			}
		} catch (TimeOutException e) {
			A.e("Trading failed-2", e);
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
			A.e("Trading failed-2", e);
			if(e != null && 1==e.errorType){
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {
			A.e("Trading failed-2", e);
			// Any other failure during encoding, sending or decoding falls back to the generic
			// error text.
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
					getString(R.string.error_other_code));
		}
	}

	private void printLog(RequestTransBean requestTransBean) {
		StringBuffer sb = new StringBuffer();

		// 密钥、磁道和密码数据不写入日志
		sb.append("requestTransBean.operatorCode:"
				+ requestTransBean.operatorCode)
				.append("  requestTransBean.macKey : "
						+ "***")
				.append(" requestTransBean.loginKey "
						+ "***")
				.append(" requestTransBean.field5 "
						+ requestTransBean.field5)
				.append(" .idNoForCCPB "
						+ AppContext.idNoForCCPB)
				.append(" .batchNo "
						+ AppContext.batchNo)
				.append(" .creditCardNoField48 "
						+ "***")
				.append(" .getStoreCode "
						+ AppContext.getStoreCode())
				.append(" .getTerminalCode "
						+ AppContext.getTerminalCode())
				.append(" .track2Data "
						+ "***")
				.append(" .systemTrackingNumber "
						+ AppContext.systemTrackingNumber)
				.append(" .amount "
						+ AppContext.amount)
				.append(" .field55 "
						+ "***")
				.append(" .panSerial "
						+ "***")
				.append(" .validity "
						+ "***")
				.append(" .pinBlock "
						+ "***");


		A.i("====================  transaction data -------> "+ sb.toString());
	}

	@SuppressLint("DefaultLocale")
	public String bytesToHexString(byte[] bytes, int type) {
		String str = "";
		for (int i = 0; i < bytes.length; i++) {
			String s = Integer.toHexString(bytes[i] & 0xFF);
			if (s.length() == 1) {
				s = "0" + s;
			}
			str += (s.toUpperCase());
		}
		if (type == 1) {
			A.i("====================  request 8583  data length : " + bytes.length);
		} else {
			A.i("====================   response 8583  data length : " + bytes.length);
		}
		return str;
	}
	
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may change views. Every outcome first clears sending and raises the AppContext update
	 * flags for the card number in field 48.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			sending = false;
			AppContext.needUpdatePayBackData = true;
			AppContext.whichCardNo = AppContext.creditCardNoField48;// 多卡传参,查信用卡还款历史：AppContext.whichCardNo
			AppContext.needUpdatePayBackHistory = true;
			switch (msg.what) {
			case TRADE_SUCCESS:// 交易成功
				// IC post-processing starts before the success screen shows; if it reports an
				// error later, TRADE_AFTER_FAILED replaces the success text with a failure.
				tradeAfterProcess();
				tradeSuccessStatus();
				break;
			case TRADE_FAILED:// 交易失败
				// A message posted without text gives an empty reason.
				String errorCode = msg.obj == null?"":(String)msg.obj;
				tradeFailedStatus(errorCode);
				break;
			case TIME_OUT:
				tradeFailedStatus(getString(R.string.error_operator_timeout,getString(R.string.error_net)));
				break;
			case MAC_ERROR_PHONE:
				tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
				break;
			case MAC_ERROR_MSG8583:
				tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
				break;
			case TRADE_AFTER_FAILED:
				String errMsg = msg.obj == null ? "" : (String)msg.obj;
				tradeFailedStatus(errMsg);
				break;
			}
		};
	};
	
	/***
	 * 交易后续处理
	 */
	private void tradeAfterProcess() {
		// ic卡处理
		if ("IC_CARD".equals(AppContext.cardType)) {
			// Only IC cards need the host reply passed back through the device; a magnetic stripe
			// success needs nothing more.
			processIcCard();
		}
	}
	
	/**
	 * 调用安卓设备接口处理卡
	 */
	private void processIcCard() {
		try {
			PBOCOnlineData onlineData = new PBOCOnlineData();
			onlineData.authRespCode = responseCode;
			
			// The listener may be called on another thread, so errors go through handler; E58
			// marks an error reported by the device with its errCode appended, E59 an exception
			// thrown while starting the call.
			AppContext.dlController.onlineDataProcess(onlineData, new PBOCOnlineDataProcessListener() {
						@Override
						public void onPBOCOnlineDataProcess(OnlineDataProcessResult arg0) {// 联机处理完毕
						}

						@Override
						public void onError(int errCode, String arg1) {
							UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, 
									getString(R.string.error_call_dev, ":E58#")+errCode+getString(R.string.error_conform_order));
						}
					});
		} catch (Exception e) {
			UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, 
					getString(R.string.error_call_dev, ":E59#")+getString(R.string.error_conform_order));
			A.e("onlineDataProcess error:", e);
		}
	}
	
	/**
	 * 交易成功，显示交易成功界面
	 */
	private void tradeSuccessStatus() {
		// Both result methods cancel the countdown so the number stops changing once a result is
		// on screen.
		sending = false;
		if(null != countDownTimer){
			countDownTimer.cancel();
		}

		payBackingLayout.setVisibility(View.INVISIBLE);
		paybackResultLayout.setVisibility(View.VISIBLE);
		transactionResult.setText(R.string.ccpb_pay_result_ok);
		transactionResult.setTextColor(getResources().getColor(R.color.login_orange));
		transactionResult.setBackgroundResource(R.drawable.traded_success_bg);
	}
	
	/**
	 * 交易不成功，显示交易失败界面
	 */
	private void tradeFailedStatus(String reason) {
		sending = false;
		if(null != countDownTimer){
			countDownTimer.cancel();
		}
		
		payBackingLayout.setVisibility(View.INVISIBLE);
		paybackResultLayout.setVisibility(View.VISIBLE);
		// A null reason becomes empty so the format string doesn't show the text null.
		if(TextUtils.isEmpty(reason)){
			reason = "";
		}
		reason = getString(R.string.ccpb_pay_result_failed, reason);
		transactionResult.setText(reason);
		transactionResult.setTextColor(getResources().getColor(R.color.black));
		transactionResult.setBackgroundResource(R.drawable.check_blank_bg);
	}

	@Override
	public void onClick(View v) {
		// Both buttons call Tools.resetDevice(DevizeType.DL) before finishing; they differ only in
		// the screen opened next, the main screen or amount input.
		switch (v.getId()) {
		case R.id.result_back:// 返回主界面
			Intent intent = new Intent(this,
					CCPBMain.class);
			startActivity(intent);
			Tools.resetDevice(DevizeType.DL);
			finish();
			break;
		case R.id.swipe_continue:// 点击 继续刷卡
			Intent i = new Intent(this, 
					CCPBInputAmount.class);
			startActivity(i);
			Tools.resetDevice(DevizeType.DL);
			finish();
			break;
		}
	}

	class MyCountDown extends CountDownTimer {
		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates, so 59,800 ms remaining shows 59.
			long second = millisUntilFinished / 1000;
			countDown.setText(second + "");
		}

		@Override
		public void onFinish() {
			countDown.setText("0");
			if (null != countDownTimer) {
				countDownTimer.cancel();
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed without action; back is refused while sending and otherwise
		// opens UINavi on the tool page instead of the previous screen; other keys go to the
		// default handling.
		boolean b = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN: 
		case KeyEvent.KEYCODE_VOLUME_UP: 
			break;
		case KeyEvent.KEYCODE_BACK:
			if(sending){
				Tools.showToast(this, getString(R.string.trading));
			} else {
				Intent i = new Intent(this, 
						UINavi.class);
				AppContext.whichPage = NaviPage.TOOL;
				startActivity(i);
				finish();
			}
			break;	
		default:
			b = super.onKeyDown(keyCode, event);
			break;
		}
		return b;
	}
	
	
	/**
	 * 银联mac接口
	 */
	@Override
	public String generateMacWithPos(String macXORSource) {
		// State is reset before each request so a value or failure left from an earlier call can't
		// be returned. The source gets sixteen zero hex digits appended before conversion, so
		// "ABCD" becomes 10 bytes.
		macFailed = false;
		byte[] bs = Tools.hexString2ByteArray(macXORSource+ "0000000000000000");

		oldMac = null;
		mac = null;
		// The callbacks only set the volatile fields; the waiting happens below on the calling
		// thread.
		AppContext.dlController.calculateMac(bs, new CalcMacListener() {
			@Override
			public void onError(int code, String msg) {
				macFailed = true;
				Tools.showToast(DLCCPBTrading.this, getString(R.string.mac_err));
			}

			@Override
			public void onCalcMacSucc(byte[] macRet) {
				String macStr = DCCharUtils.showResult16Str(macRet);
				oldMac = macStr;
			}
		});
		A.i("++++++++++++++++++ macXORSource  MFCCPBTrading  ------->  "
				+ macXORSource + "  oldMac -----> " + oldMac);

		// Polls every 200 ms for at most 101 rounds (about 20 seconds), blocking the calling
		// thread. It returns the MAC delivered by the device for this call. If none
		// arrives, it returns null.
		int i = 0;
		while (i <= 100) {
			try {
				Thread.sleep(200);
				// A device error ends the wait by throwing IllegalStateException to the caller
				// instead of returning null. An interrupted sleep skips the increment of i, so
				// that round is repeated.
				if (macFailed) {
					throw new IllegalStateException("MAC calculation failed");
				}
				// 等待设备回调给出新的mac后返回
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
		// Cancelling here stops onTick from writing to the views of a destroyed activity.
		if (null != countDownTimer) {
			countDownTimer.cancel();
		}
		handler = null;
		super.onDestroy();
	} 
}
