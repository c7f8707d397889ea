/*
 * Runs one mobile-recharge payment through the card reader and the server, then shows the result.
 * onCreate builds the view. If the network and the reader link are both up, it starts a 60-second
 * countdown and a worker thread. That thread fills a UnionPayBean from card data held in
 * AppContext, encodes it, sends it through BusinessMRImpl and decodes the reply. Outcomes reach
 * the UI thread only as messages to handler, whose codes choose the success or failure screen. The
 * sending flag blocks the back key until a result is shown.
 */
package com.lansavex.bramelin.mobile.qpos;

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

import com.dspread.xpos.QPOSService;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

/**
 * 移动版充值 充值Activity
 */
public class QPMRTrading extends Activity implements View.OnClickListener,InteractWithPos{
	private TextView countDown;
	/**
	 * Result codes used as msg.what for handler. TRADE_AFTER_FAILED comes from listener callbacks
	 * when reader data cannot be parsed; the others come from the worker thread.
	 */
	private static final int TRADE_SUCCESS = 0;
	private static final int TRADE_FAILED = -1;
	private static final int TIME_OUT = -2;// 超时
	private static final int MAC_ERROR_PHONE = -6;// mac校验失败
	private static final int MAC_ERROR_MSG8583 = -7;// 8583mac校验
	private static final int TRADE_AFTER_FAILED = -101;
	private TextView sjczResult;

	/** 切换层有关的总布局 */
	private RelativeLayout sjczSendingLayout, sjczResultLayout;
	/**
	 * Stays null when startBusiness fails a check before creating it, which is why every status
	 * method checks it for null before cancelling.
	 */
	private MyCountDown countDownTimer;
	private TextView tv_state;
	private ImageView imv_sjcz;
	private RelativeLayout rl_sjcz;
	
	
	//QPOS 
	private volatile String mac=null;
	private volatile String oldMac=null;
	/**
	 * Set to false by handler and by each status method. While it is true, the back key shows a
	 * toast instead of leaving the screen.
	 */
	private boolean sending = true;
	/**
	 * Registered on the shared AppContext.qpos in onResume. Most callbacks are empty; only the
	 * ones with bodies answer the reader's requests or report errors.
	 */
	private QPOSService.QPOSServiceListener listener=new MyQPOSServiceListener();	
	class MyQPOSServiceListener implements QPOSService.QPOSServiceListener{

		@Override
		public void onRequestDisplay(QPOSService.Display arg0) {
		}

		@Override
		public void onQposInfoResult(Hashtable<String, String> arg0) {
		
		}

		@Override
		public void onQposIdResult(Hashtable<String, String> posIdTable) {
			
		}

		@Override
		public void onRequestNoQposDetected() {
		
		}

		@Override
		public void onRequestQposConnected() {
			
		}

		@Override
		public void onRequestQposDisconnected() {
			
		}

		@Override
		public void onRequestSetAmount() {
			// Strips leading zeros from the stored amount before passing it to the reader, so
			// "000000001000" becomes "1000". An all-zero amount becomes an empty string.
			String replaceAll_amount = AppContext.amount.replaceAll("^(0+)", "");
			AppContext.qpos.setAmount(replaceAll_amount, "", "156",QPOSService.TransactionType.GOODS);
		}

		@Override
		public void onRequestTime() {
			// Answers the reader's time request with local time formatted as 14 digits, year
			// through seconds, with no separators.
			String terminalTime = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
			AppContext.qpos.sendTime(terminalTime);
		}

		@Override
		public void onRequestTransactionResult(QPOSService.TransactionResult transactionResult) {
			
		}

		@Override
		public void onRequestTransactionLog(String arg0) {
		}

		@Override
		public void onRequestBatchData(String tlv) {
			byte[] ICData = QPOSUtil.HexStringToByteArray(tlv);
			// A null conversion result is reported to handler as TRADE_AFTER_FAILED with the E531
			// error text. When the conversion succeeds, the bytes are not used here.
			if (null == ICData) {
				UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,getString(R.string.error_call_dev, ":E531")+getString(R.string.error_conform_order));
			}
		}

		@Override
		public void onRequestWaitingUser() {
		
			
		}

		@Override
		public void onRequestSelectEmvApp(ArrayList<String> arg0) {
			// Always picks the first EMV application offered, without asking the user.
			AppContext.qpos.selectEmvApp(0);
			
		}

		@Override
		public void onRequestFinalConfirm() {
			// Confirms automatically, so the reader proceeds without user interaction.
			AppContext.qpos.finalConfirm(true);
		}

		@Override
		public void onRequestIsServerConnected() {
			AppContext.qpos.isServerConnected(true);
			
		}

		@Override
		public void onRequestOnlineProcess(String tlv) {
		}

		@Override
		public void onRequestCalculateMac(String calMac) {
			byte[] temp1 =QPOSUtil.HexStringToByteArray(calMac);
			byte[] temp2 = QPOSUtil.bcd2asc(temp1);
			QPOSUtil.byteArray2Hex(temp2);
			// Keeps only the first 8 characters of the reader's MAC string, so "1A2B3C4D5E6F"
			// gives "1A2B3C4D". generateMacWithPos polls this field to detect the reply.
			oldMac=calMac.substring(0,8);
			
		}

		@Override
		public void onReadBusinessCardResult(boolean arg0, String arg1) {
			
		}

		@Override
		public void onWriteBusinessCardResult(boolean arg0) {
			
		}

		@Override
		public void onConfirmAmountResult(boolean arg0) {	
			
		}

		@Override
		public void onBluetoothBonding() {
			
		}

		@Override
		public void onBluetoothBonded() {
			
		}

		@Override
		public void onBluetoothBondFailed() {
	
		}

		@Override
		public void onBluetoothBondTimeout() {
		
		}

		@Override
		public void onRequestSetPin() {
			AppContext.qpos.sendPin("000000");
			
		}

		
		@Override
		public void onRequestSignatureResult(byte[] arg0) {
		
		}

		@Override
		public void onReturnGetPinResult(Hashtable<String, String> result) {
			
		}

		@Override
		public void onReturnApduResult(boolean arg0, String arg1, int arg2) {
			
		}

		@Override
		public void onReturnPowerOnIccResult(boolean arg0, String arg1,
				String arg2, int arg3) {
			
		}

		@Override
		public void onReturnPowerOffIccResult(boolean arg0) {
			
		}

		@Override
		public void onDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> decodeData) {
			
		}

		@Override
		public void onGetCardNoResult(String cardNo) {
			
		}

		@Override
		public void onError(QPOSService.Error arg0) {
			
		}

		@Override
		public void onReturnNFCApduResult(boolean arg0, String arg1, int arg2) {
		
		}

		@Override
		public void onReturnPowerOffNFCResult(boolean arg0) {
		
		}

		@Override
		public void onReturnPowerOnNFCResult(boolean arg0, String arg1,
				String arg2, int arg3) {
			
		}

		@Override
		public void onCbcMacResult(String result) {
		
		}

		@Override
		public void onReturnSetMasterKeyResult(boolean arg0) {
		
		}

		@Override
		public void onLcdShowCustomDisplay(boolean arg0) {
			
		}

		@Override
		public void onReturnDownloadRsaPublicKey(HashMap<String, String> arg0) {
			
		}

		@Override
		public void onGetInputAmountResult(boolean arg0, String arg1) {
			
		}

		@Override
		public void onReturnCustomConfigResult(boolean arg0, String arg1) {
		
		}

		@Override
		public void onReturnSetSleepTimeResult(boolean arg0) {
			
		}

		@Override
		public void onGetPosComm(int arg0, String arg1, String arg2) {
			
		}

		@Override
		public void onPinKey_TDES_Result(String pinBlock) {
			
		}

		@Override
		public void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult arg0) {
		
		}

		@Override
		public void onUpdateMasterKeyResult(boolean arg0, Hashtable<String, String> arg1) {
			
		}

		@Override
		public void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> arg0) {
			
		}

		@Override
		public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult arg0) {
			
		}

		@Override
		public void onReturniccCashBack(Hashtable<String, String> arg0) {
			
		}

		@Override
		public void onEmvICCExceptionData(String arg0) {
			
		}

		@Override
		public void onSetParamsResult(boolean arg0,
				Hashtable<String, Object> arg1) {
			
		}

		@Override
		public void onReturnReversalData(String tlv) {
			// Handles reversal data the same way as batch data: only a hex conversion that returns
			// null produces a failure message.
			byte[] ICData = QPOSUtil.HexStringToByteArray(tlv);
			if (null == ICData) {
				UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,getString(R.string.error_call_dev, ":E531")+getString(R.string.error_conform_order));
			}
		}
		
	}
	
	/**
	 * Created during activity construction, so messages are handled on the UI thread. Every
	 * message first clears sending, which releases the back key whatever the outcome. Unknown
	 * codes fall through and leave the screen unchanged.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			
			sending = false;
			switch (msg.what) {
			case TRADE_SUCCESS:
				tradeSuccessStatus();
				break;
			case TRADE_FAILED:
				// Only this branch resets the reader. Timeout and MAC failures show an error but
				// leave the reader's state as it is.
				AppContext.qpos.resetPosStatus();
				// A null obj is shown as an empty reason inside the failure template.
				String errorMsg = msg.obj == null ? "" : (String) msg.obj;
				tradeFailedStatus(errorMsg);
				break;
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
			case TRADE_AFTER_FAILED:
				String obj2 = msg.obj == null ? "" : (String) msg.obj;
				tradeFailedStatus(obj2);
				break;

			default:
				break;
			}
		}
	};
	/**
	 * Written by the worker thread after the server replies. MyCountDown.onFinish reads it to
	 * decide whether to show the in-progress screen.
	 */
	private ResponseTransBean responseTransBean;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_sjcz_sending_layout);
		setupView();

		// startBusiness runs here, before onResume registers the listener on the reader.
		startBusiness();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers again on every resume, so the shared reader reports to this activity's
		// listener.
		AppContext.qpos.initListener(listener);
		
	}

	/**
	 * 初始化控件
	 */
	private void setupView() {
		sjczSendingLayout = (RelativeLayout) findViewById(R.id.sjcz_ing_layout);
		sjczResultLayout = (RelativeLayout) findViewById(R.id.sjcz_result_layout);
		
		countDown = (TextView) findViewById(R.id.second_change);
		sjczResult = (TextView) findViewById(R.id.sjcz_result_001);
		tv_state = (TextView) findViewById(R.id.tv_state);
		imv_sjcz = (ImageView) findViewById(R.id.imv_sjcz);
		rl_sjcz = (RelativeLayout) findViewById(R.id.rl_sjcz);
		
		/* 继续缴费,返回 */
		findViewById(R.id.swipe_continue).setOnClickListener(this);
		
		findViewById(R.id.result_back).setOnClickListener(this);
	}

	/** 开始进行交易 */
	private void startBusiness() {
		// Checks the network first and then the reader's link. If either fails, the failure screen
		// is shown at once, with no timer and no worker thread.
		if (MeTools.isNetAvail(QPMRTrading.this)) {
			if (MeTools.checkBtLink(MeDevizeType.Qpos)) {
				/* 设置倒计时 */
				countDownTimer = new MyCountDown(60000, 1000);
				countDownTimer.start();
				sending = true;
				// Sending and waiting for the device both block, so the exchange runs off the UI
				// thread. Any exception escaping sendTradeData is reported as TRADE_FAILED with
				// ":E45".
				new Thread() {
					@Override
					public void run() {
						try {
							sendTradeData();
						} catch (Exception e) {
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED,":E45");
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
	 * 
	 * 执行交易过程
	 * 
	 */
	private void sendTradeData() {
		try {
			UnionPayBean unionPayBean=new UnionPayBean();
			// 金额
			unionPayBean.setAmount(AppContext.amount);
			// pos流水号
			unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
			
			// The entry mode depends on card type and on whether pinBlock equals the all-F value.
			// If it does, only the mode is set: 022 for magnetic cards, 052 for IC cards.
			// Otherwise mode 021 or 051 is set, together with the PIN and security control info;
			// IC cards also get a capture code.
			if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
				
				if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
					unionPayBean.setPosEntryModeCode("022");
				} else {   
					unionPayBean.setPosEntryModeCode("021");
					unionPayBean.setPin(AppContext.pinBlock);
					unionPayBean.setSecurityControlInfo("2000000000000000");
				}
			} else if ("IC_CARD".equals(AppContext.cardType)) {
				if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
					unionPayBean.setPosEntryModeCode("052");
				} else {
					unionPayBean.setPosEntryModeCode("051");
					unionPayBean.setPosPinCaptureCode("12");
					unionPayBean.setPin(AppContext.pinBlock);
					unionPayBean.setSecurityControlInfo("2000000000000000");
				}
				// Only IC cards set PAN, expiry, sequence number, field 55 data and the related
				// condition fields. Magnetic cards rely on track 2. Any other cardType sets
				// neither branch.
				unionPayBean.setPan(AppContext.debitCardNoField2);
				unionPayBean.setDateExpiration(AppContext.validity);
				unionPayBean.setCardSequenceNumber(AppContext.panSerial);
				//55
				unionPayBean.setICSystemRelated(AppContext.field55);
				unionPayBean.setNetMngInfoCode("000");
			
				unionPayBean.setTerminalAbility("5");
				unionPayBean.setCardConditionCode("0");	
				MeA.i("23---IC card data set");
			}

			// Fields shared by all card types, including the phone number carried in field 48.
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
			
			ExtendPayBean extendPayBean=new ExtendPayBean();
			extendPayBean.setUnionPayBean(unionPayBean);
			extendPayBean.setTransType(TransType.MOBILE_CHARGE);
			
			// The encoder receives this activity as its InteractWithPos. MAC work during encoding
			// can therefore call generateMacWithPos, which blocks this worker thread until the
			// reader answers.
			byte[] sendData = PosMessageEncoder.encoding(extendPayBean,this);
			
			RequestTransBean requestTransBean = new RequestTransBean();
			requestTransBean.field5=AppContext.getDevUniqueID();
			requestTransBean.loginKey=AppContext.getLoginKey();
			requestTransBean.macKey=AppContext.getMacKey();
			requestTransBean.operatorCode=AppContext.getOperatorCode();
			
			requestTransBean.setData(sendData);
			
			BusinessMRImpl businessMRImpl = new BusinessMRImpl();
			responseTransBean = businessMRImpl.send(requestTransBean);
			// The reply is checked at two levels. First the server's transport code: "00" means
			// the 8583 reply is decoded, "01" or "02" means a MAC error, "10" means a timeout, and
			// anything else is a generic error. Then the decoded 8583 response code: "00" means
			// success; any other code is turned into text through mEMsgCodeMap using CodeType.RCG.
			if ("00".equals(responseTransBean.responseCode)) {
			
				// The decoder also receives this activity as its InteractWithPos.
				UnionPayBean resUnionBean = PosMessageDecoder.decoding(
						responseTransBean.msg8583,this);
				if("00".equals(resUnionBean.responseCode)){
					handler.sendEmptyMessage(TRADE_SUCCESS);
				}else{
					String errorMsg = AppContext.mEMsgCodeMap.getByCode(resUnionBean.getResponseCode(),CodeType.RCG);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED,errorMsg);
				}
				
				
			} else if ("01".equals(responseTransBean.responseCode)
					|| "02".equals(responseTransBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,getString(R.string.error_phone_mac));
			}else if ("10".equals(responseTransBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,getString(R.string.error_trade_time_out));
			}else{
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,getString(R.string.error_other_code));
			}
		} catch (TimeOutException e) {
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
			// errorType 1 is reported as a phone MAC failure; any other type is reported as an
			// 8583 MAC failure.
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			}else{
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {
			// Also catches the IllegalStateException that generateMacWithPos throws when the
			// reader sends no new MAC in time.
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED,getString(R.string.error_other_code));
		}

	}

	/**
	 * 交易成功的UI 变更
	 */
	private void tradeSuccessStatus() {
		sending = false;
		
		// Cancelling stops onFinish from later replacing this result with the in-progress screen.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		
		sjczSendingLayout.setVisibility(View.INVISIBLE);
		sjczResultLayout.setVisibility(View.VISIBLE);
		
		tv_state.setText("预计10分钟到帐，充值高峰可能会有延迟");
		
		imv_sjcz.setBackgroundResource(R.drawable.suc);
		
		sjczResult.setText(R.string.sjcz_pay_result_ok);
		
		
		
		sjczResult.setTextColor(getResources().getColor(R.color.login_orange));

		rl_sjcz.setBackgroundResource(R.drawable.traded_success_bg);
	}

	/**
	 * 交易失败的UI 变更
	 */
	private void tradeFailedStatus(String result) {
		sending = false;
		
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		sjczSendingLayout.setVisibility(View.INVISIBLE);
		sjczResultLayout.setVisibility(View.VISIBLE);
		
		// A null or empty reason becomes an empty string before it is formatted into the failure
		// template.
		if (TextUtils.isEmpty(result)) {
			result = "";
		}
		result = getString(R.string.cz_result_failed,result);
		sjczResult.setText(result);

		// The state line is hidden on failure; the success screen fills it instead.
		tv_state.setVisibility(View.INVISIBLE);
		
		
		imv_sjcz.setBackgroundResource(R.drawable.wrong);
		sjczResult.setTextColor(getResources().getColor(R.color.black));

		rl_sjcz.setBackgroundResource(R.drawable.check_blank_bg);
	}

	/**
	 * 充值中（结果未确定）的UI 变更
	 */
	private void tradeFailedStatusCZZ(String result) {
		// In-progress screen, called only from onFinish. It reuses the success text and colours,
		// puts the reason in tv_state and hides the icon altogether rather than showing success or
		// failure.
		AppContext.DisplayDev("充值中...");
		sending = false;
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		sjczSendingLayout.setVisibility(View.INVISIBLE);
		sjczResultLayout.setVisibility(View.VISIBLE);
		
		String s = result;
		if (TextUtils.isEmpty(result)) {
			s = "";
		}
		sjczResult.setText(R.string.sjcz_pay_result_ok);
		tv_state.setText(s);
		
		imv_sjcz.setVisibility(View.GONE);
		sjczResult.setTextColor(getResources().getColor(R.color.login_orange));
		rl_sjcz.setBackgroundResource(R.drawable.traded_success_bg);
	}

	class MyCountDown extends CountDownTimer {

		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division drops the fraction: 59999 ms left shows 59.
			long left = millisUntilFinished / 1000;// 剩余的秒数
			countDown.setText(left + "");
		}

		@Override
		public void onFinish() {
			countDown.setText("0");
			if (countDownTimer!=null) {
				countDownTimer.cancel();
			}
			
			// The in-progress screen appears only when the server has answered with a non-empty
			// code and no status method has cancelled the timer. With no response yet, the sending
			// screen stays and sending stays true.
			if (responseTransBean != null && !TextUtils.isEmpty(responseTransBean.responseCode)) {
				tradeFailedStatusCZZ("请致电客服查询最终状态");
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Back returns to the navigation screen on the TOOL page. Continue opens the recharge
		// screen again and resets the reader.
		switch (v.getId()) {
		case R.id.result_back:
			Intent intent = new Intent(this, MeUINavi.class);
			AppContext.mEWhichPage = MeNaviPage.TOOL;
			startActivity(intent);
			finish();
			break;

		case R.id.swipe_continue:
			Intent i = new Intent(this, MobileRechargeScreen.class);
			startActivity(i);
			MeTools.resetDevice(MeDevizeType.Qpos);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		// Volume keys are consumed with no action because flag stays true. Back is also consumed,
		// and while sending is true it only shows a toast. Other keys get default handling.
		if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode || KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
			
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (sending) {
				MeTools.showToast(this, getString(R.string.trading));
			} else {
				Intent i = new Intent(this, MeUINavi.class);
				AppContext.mEWhichPage = MeNaviPage.TOOL;
				startActivity(i);
		        finish();
			}
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	public String generateMacWithPos(String macXORSource) {
	
		// Converts the hex MAC source to bytes, passes them through QPOSUtil.ecb and sends the
		// result to the reader as hex with mode 5. The MAC arrives later, asynchronously, through
		// onRequestCalculateMac.
		byte[] bs = MeTools.hexString2ByteArray(macXORSource);
		byte[] ecb = QPOSUtil.ecb(bs);
		AppContext.qpos.calcMacSingleAll(QPOSUtil.byteArray2Hex(ecb), 5);
		int i=0;
	
		// 等待设备回调给出与上次不同的新MAC
		while(i<=100){
			try {
				Thread.sleep(200);
				if(oldMac!=null&&!oldMac.equals(mac)){
					mac=oldMac;
					break;
				}
				i++;
			} catch (InterruptedException e) {
				sending=false;
			}
		}
			
		if (i > 100) {
			throw new IllegalStateException("no MAC from device");
		}
		return mac;
	}

	@Override
	protected void onDestroy() {
		// Cancelling here stops the timer from touching views after the activity is destroyed.
		if (countDownTimer != null)
			countDownTimer.cancel();
		handler=null;
		super.onDestroy();
	}
	
}
