/*
 * Runs a card purchase void against the host and shows its outcome on one screen. onCreate binds
 * the views and calls undoTrading, which checks the network and reader link, starts a 60-second
 * countdown and hands sendUnTradingData to a worker thread. That thread builds the void request
 * from values in AppContext, encodes it, sends it through BusinessTransImpl and posts a result
 * code to handler, which runs on the main thread, stops the countdown and draws the success or
 * failure screen. MAC values come from the card reader: generateMacWithPos requests one and polls
 * the oldMac and macFailed fields that the listener callbacks set. The sending flag, cleared on
 * every outcome, decides whether the back key may close the screen.
 */
package com.bramelin.mobile.qpos;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dspread.xpos.QPOSService;
import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.request.RequestTransBean;
import com.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.bramelin.mobile.client.business.BusinessTransImpl;
import com.bramelin.mobile.client.core1.TimeOutException;
import com.bramelin.mobile.iso8583.ExtendPayBean;
import com.bramelin.mobile.iso8583.InteractWithPos;
import com.bramelin.mobile.iso8583.PosMessageDecoder;
import com.bramelin.mobile.iso8583.PosMessageEncoder;
import com.bramelin.mobile.iso8583.UnionPayBean;
import com.bramelin.mobile.iso8583.utils.MacCheckException;
import com.bramelin.mobile.iso8583.utils.TransType;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.bramelin.mobile.utils.vo.DevizeType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

/**
 * 撤销
 * @Description: 撤销流程
 */
public class QPUndoTrading extends Activity implements View.OnClickListener,InteractWithPos{
	/**
	 * 交易结果状态码
	 * */
	private static final int TIME_OUT = -200;
	/**
	 * Codes posted as Message.what by the worker thread and the reader callbacks; handler maps
	 * each to a screen, and TRADE_FAILED is the only failure that also resets an IC card reader
	 * and flags orders for update.
	 */
	private static final int DEVICE_ERROR = -102;
	private static final int TRADE_FAILED = -100;
	private static final int TRADE_SUCCESS = 100;
	private static final int TRADE_AFTER_FAILED = -101;
	private static final int MAC_ERROR_PHONE = -600;
	private static final int MAC_ERROR_MSG8583 = -700;

	/**
	 * Response code decoded from the host's 8583 reply; set on the worker thread only when the
	 * transport-level code is "00".
	 */
	private String responseCode;

	/**
	 * 倒计时控件
	 * */
	private TextView countDownLabel;// 倒计时标签
	private TextView second;// 秒数
	private TextView secondLabel;// 秒标签

	/******************************** 聲明控件 *********************/
	private RelativeLayout contentRL; // 主內容頁面唯一的一個RelativeLayout
	private Button backBtn;

	private ImageView transactionResult;
	private TextView tradeTitle;
	private TextView failLabel;
	private TextView failReason;
	
	private String field55ForSign;
	private String TCvalue;
	/**
	 * mac is the value generateMacWithPos returns; oldMac and macFailed are written by
	 * MyQPOSServiceListener callbacks and read by the polling loop on another thread, which is why
	 * those two are volatile.
	 */
	private String mac = null;
	private volatile String oldMac = null;
	private volatile boolean macFailed = false;
	/**
	 * 倒计时
	 * */
	private MyCountDown mc;
	/**
	 * 交易线程是否正在执行标识
	 * */
	private boolean sending = true;

	/**
	 * Registered with the shared reader in onResume, so reader callbacks during this screen arrive
	 * here.
	 */
	private QPOSService.QPOSServiceListener initlistener = new MyQPOSServiceListener();
	/**
	 * Created during activity construction on the main thread, so messages posted from the worker
	 * and reader threads are handled on the UI thread, where the views may be touched. Every
	 * message first clears sending and cancels the countdown, so whichever outcome arrives first
	 * stops the timer; a later message still redraws the screen.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			sending = false;
			if (mc != null) { // 停止倒计时
				mc.cancel();
			}
			switch (msg.what) {
			case TIME_OUT:
				// Network timeout from the send, shown with the same text the countdown uses when
				// it expires.
				tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
				break;
			case DEVICE_ERROR:
				// Device errors append the message object, if any, to the generic device-call
				// text; a null obj adds nothing.
				String tips = getString(R.string.error_call_dev, "");
				tradeFailedStatus(tips + (msg.obj == null ? "" : (String) msg.obj) );
				break;
			case TRADE_FAILED:
				// Only this path goes through tradeFailedProcess, which also resets an IC reader
				// and sets AppContext.updateOrders; the other failure codes just redraw the
				// screen.
				tradeFailedProcess(msg.obj == null ? "" : (String) msg.obj);
				break;
			case TRADE_AFTER_FAILED:
				tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
				break;
			case MAC_ERROR_PHONE:
				tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
				break;
			case MAC_ERROR_MSG8583:
				tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
				break;
			case TRADE_SUCCESS:
				tradeSuccessProcess();
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transaction_layout);

		setupView();

		// The void starts as soon as the views are bound; there is no confirmation step on this
		// screen.
		undoTrading();
	}

	
	/**
	 * @Title: undoTrading
	 * @Description: 开始交易
	 * @return void
	 */
	private void undoTrading() {
		// Both prerequisite checks fail fast on the main thread: sending is cleared first so the
		// back key works on the failure screen, and neither the countdown nor the worker is
		// started.
		if (!Tools.isNetAvail(QPUndoTrading.this)) {
			sending = false;
			this.tradeFailedStatus(getString(R.string.network_not_connected));
			return;
		}
		if (!Tools.checkBtLink(DevizeType.Qpos)) {
			sending = false;
			this.tradeFailedStatus(getString(R.string.device_out));
			return;
		}
		// 60秒倒计时
		mc = new MyCountDown(60000, 1000);
		mc.start();
		sending = true;
		
		// Sending runs off the main thread because it does network I/O and, through the encoder,
		// may reach the blocking generateMacWithPos. Anything that escapes sendUnTradingData is
		// reported as TRADE_FAILED with the code :E54.
		new Thread() {
			@Override
			public void run() {
				try {
					sendUnTradingData();
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED,  ":E54");
				}
			}
		}.start();
	}

	/**
	 * Builds the void request, sends it and posts a result to handler on every path through the
	 * try block. The original purchase's amount, trace number, reference number and batch come
	 * from AppContext, as do the current card's track and PIN data.
	 */
	private void sendUnTradingData() {
		ExtendPayBean extendPayBean = new ExtendPayBean();
		UnionPayBean unionPayBean = new UnionPayBean();
		extendPayBean.setTransType(TransType.PURCHASE_VOID);
		unionPayBean.setProcessCode("200000");
		unionPayBean.setAmount(AppContext.purchaseVoidAmount);
		unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
		
		// Entry mode depends on card type and PIN: when pinBlock equals the all-F string, the mode
		// ends in 2 and no PIN or security control fields are set; otherwise it ends in 1 and the
		// PIN block is attached. For example, an IC card with a real PIN gets "051", capture code
		// "12" and the PIN. A cardType matching neither string leaves the entry mode unset.
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)){
				unionPayBean.setPosEntryModeCode("022");
			} else {
				unionPayBean.setPosEntryModeCode("021");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
		} else if ("IC_CARD".equals(AppContext.cardType)){
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)){
				unionPayBean.setPosEntryModeCode("052");
			} else {
				unionPayBean.setPosEntryModeCode("051");
				unionPayBean.setPosPinCaptureCode("12");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
			
			// Only IC cards carry the PAN, expiry, card sequence number and the extra network,
			// ability and condition fields; both card types get track 2, which is set below.
			unionPayBean.setPan(AppContext.debitCardNoField2);
			unionPayBean.setDateExpiration(AppContext.validity);
			unionPayBean.setCardSequenceNumber(AppContext.panSerial);
			unionPayBean.setNetMngInfoCode("000");
			unionPayBean.setTerminalAbility("5");
			unionPayBean.setCardConditionCode("0");
		}
		
		unionPayBean.setPosConditionCode("00");
		unionPayBean.setTrack2(AppContext.track2Data);
		// The reference number, source batch and source trace identify the purchase being voided,
		// while batchNo is the current batch.
		unionPayBean.setRetrievalReferenceNumber(AppContext.purchaseVoidOrderNo);
		unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
		unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
		unionPayBean.setCurrencyCode("156");
		unionPayBean.setMsgTypeCode("23");
		unionPayBean.setBatchNo(AppContext.batchNo);
		unionPayBean.setSourceBatchNo(AppContext.purchaseVoidbatchNo);
		unionPayBean.setSourcePosRequestId(AppContext.purchaseVoidTrackNo);
		
		extendPayBean.setUnionPayBean(unionPayBean);

		byte[] sendData;
		try {
			// The encoder receives this activity as its InteractWithPos, so any MAC it asks for is
			// produced by generateMacWithPos on this worker thread.
			sendData = PosMessageEncoder.encoding(
					extendPayBean, this);
			
			RequestTransBean requestTransBean = new RequestTransBean();
			
			// Session credentials from AppContext travel with the encoded bytes; send returns only
			// once it has a reply or throws, for example a TimeOutException.
			requestTransBean.field5= AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			LefuLogger.info("A19mackey-----");
			requestTransBean.operatorCode = AppContext.getOperatorCode();

			requestTransBean.setData(sendData);
			BusinessTransImpl businessTransImpl = new BusinessTransImpl();
			ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);
			// Two codes are checked in turn: the transport code in ResponseTransBean, then the
			// code decoded from msg8583. Only "00" at both levels is success; a non-"00" 8583 code
			// is turned into text through msgCodeMap, and transport codes "01" or "02" are shown
			// as a phone MAC error.
			if ("00".equals(responseTransBean.responseCode)) {
				UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583,
						this);
				responseCode = resBean.getResponseCode();
				if ("00".equals(responseCode)) {
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				} else {
					String errorMsg = AppContext.msgCodeMap.getByCode(responseCode, CodeType.TRANS);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
				}
			} else if ("01".equals(responseTransBean.responseCode)
					|| "02".equals(responseTransBean.responseCode)){
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_phone_mac));
			} else {
				LefuLogger.error("UndoTrading-641");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_other_code));
			}
		} catch (TimeOutException e) {
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
			// errorType 1 is reported as a phone-side MAC error; any other value as an 8583
			// message MAC error.
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {
			LefuLogger.error("UndoTrading-23", e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
					getString(R.string.error_other_code));
		}
	}
	
	@Override
	public String generateMacWithPos(String string) 
	{
		byte[] messageBlocks=Tools.hexString2ByteArray(string);
        byte[] maxByte=QPOSUtil.ecb(messageBlocks);
		mac = null;
		oldMac = null;
		macFailed = false;
		AppContext.qpos.calcMacSingleAll(QPOSUtil.byteArray2Hex(maxByte),5);
		int count=0;
		// 等待设备回调返回新的MAC，被中断时不计入次数
		while (count<=100) {
			try {
				Thread.sleep(200);
				if (macFailed) {
					throw new IllegalStateException("MAC calculation failed");
				}
				if(oldMac!=null)
				{
					mac=oldMac;
					break;
				}
				count++;
			} catch (InterruptedException e) {
			}
		}
		// If no new MAC arrives, this returns null.
		return mac;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.swipe_continue:
			finish();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			// 音量键不做处理
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (sending) {
				Tools.showToast(this, getString(R.string.trading));
			} else {
				finish();
			}
		} else {
			flag = super.onKeyDown(keyCode, event);
		}

		return flag;
	}

	/**
	 * @Title: tradeFailedProcess
	 * @Description: 處理撤销失敗流程，IC卡需重置设备状态
	 * @param reason
	 * @return void
	 */
	private void tradeFailedProcess(String reason) {
		// The IC reset runs on its own thread and is not awaited, so the failure text is drawn at
		// once; if the reset throws, a later TRADE_AFTER_FAILED message redraws the screen with
		// that error.
		if ("IC_CARD".equals(AppContext.cardType)) {
			processIcCard();
		}
		sending = false;
		AppContext.updateOrders = true;
		tradeFailedStatus(reason);
	}
	
	/**
	 * Turns the progress screen into the failure screen: the countdown views are hidden, and the
	 * back button, error icon and reason are shown. It only touches views, so it must run on the
	 * main thread.
	 */
	private void tradeFailedStatus(String reason) {
		contentRL.setBackgroundResource(R.drawable.check_blank_bg);
		countDownLabel.setVisibility(View.GONE);
		second.setVisibility(View.GONE);
		secondLabel.setVisibility(View.GONE);

		backBtn.setVisibility(View.VISIBLE);
		
		transactionResult.setVisibility(View.VISIBLE);
		tradeTitle.setText(getString(R.string.transaction_error));
		failLabel.setVisibility(View.VISIBLE);
		failReason.setVisibility(View.VISIBLE);
		transactionResult.setImageResource(R.drawable.wrong);
		failReason.setText(reason);
	}
	/**
	 * 
	 * @Title: tradeSuccessProcess
	 * @Description: 交易成功处理
	 * @return void
	 */
	private void tradeSuccessProcess() {
		// Mirrors tradeFailedProcess: the IC reader is reset in the background, sending is cleared
		// and updateOrders is set before the success screen is drawn.
		if ("IC_CARD".equals(AppContext.cardType)) {
			processIcCard();
		}
		sending = false;
		AppContext.updateOrders = true;
		tradeSuccessStatus();
	}

	private void tradeSuccessStatus() {
		// The failure label and reason are hidden here because a success can arrive after the
		// countdown has already drawn the timeout failure screen.
		contentRL.setBackgroundResource(R.drawable.traded_success_bg);
		tradeTitle.setText(getString(R.string.repeal_succecss));
		tradeTitle.setTextColor(Color.rgb(255, 108, 0));
		transactionResult.setVisibility(View.VISIBLE);
		transactionResult.setImageResource(R.drawable.success);
		countDownLabel.setVisibility(View.GONE);
		second.setVisibility(View.GONE);
		secondLabel.setVisibility(View.GONE);
		failLabel.setVisibility(View.GONE);
		failReason.setVisibility(View.GONE);
		backBtn.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Resets the reader state on a background thread; a failure is posted as TRADE_AFTER_FAILED
	 * with code :E59 and a prompt to confirm the order, which only redraws the failure screen.
	 */
	private void processIcCard(){
		new Thread(){
			@Override
			public void run(){
				try {
					AppContext.qpos.resetPosStatus();
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
							getString(R.string.error_call_dev,
									":E59")
									+ getString(R.string.error_conform_order));
				}
			}
		}.start();
	}
	
	/**
	 * @Title: setupView
	 * @Description: 获取界面上的各个控件
	 * @return void
	 */
	private void setupView() {
		// Must run after setContentView and before any status method, since those use these fields
		// without null checks.
		contentRL = (RelativeLayout) findViewById(R.id.content);
		tradeTitle = (TextView) findViewById(R.id.title);
		transactionResult = (ImageView) findViewById(R.id.transaction_result);
		countDownLabel = (TextView) findViewById(R.id.count_down);
		second = (TextView) findViewById(R.id.second);
		secondLabel = (TextView) findViewById(R.id.secondLabel);
		backBtn = (Button) findViewById(R.id.swipe_continue);
		failLabel = (TextView) findViewById(R.id.fail_label);
		failReason = (TextView) findViewById(R.id.fail_reason);
		backBtn.setOnClickListener(this);
	}

	class MyCountDown extends CountDownTimer {
		/**
		 * 倒计时类初始化
		 * 
		 * @param millisInFuture
		 * @param countDownInterval
		 */
		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Shows whole seconds left; integer division rounds down, so 59999 ms shows 59.
			long left = millisUntilFinished / 1000;
			second.setText("" + left);
		}

		@Override
		public void onFinish() {
			// The worker thread keeps running after the countdown ends; a result that arrives
			// afterwards still reaches handler and redraws the screen.
			if (mc != null) { // 停止倒计时
				mc.cancel();
			}
			sending = false;
			tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
		}
	}

	@Override
	protected void onDestroy() {
		// Cancels the timer so its ticks stop touching views after destruction, and drops the
		// handler reference.
		if (mc != null) { // 停止倒计时
			mc.cancel();
		}
		handler = null;
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered on every resume, so reader callbacks reach this screen while it is in front.
		AppContext.qpos.initListener(initlistener);
	}

	/**
	 * Most callbacks are left empty; those that act either answer the reader's prompts
	 * automatically or feed MAC and reversal results back to this activity.
	 */
	class MyQPOSServiceListener implements QPOSService.QPOSServiceListener {

		@Override
		public void onReturnGetPinResult(Hashtable<String, String> result) {

		}

		@Override
		public void onRequestSignatureResult(byte[] arg0) {

		}

		@Override
		public void onRequestSelectEmvApp(ArrayList<String> arg0) {
			// Always picks the first EMV application offered, without asking the user.
			AppContext.qpos.selectEmvApp(0);
		}

		@Override
		public void onRequestQposConnected() {
			
		}

		@Override
		public void onRequestQposDisconnected() {
			
		}

		@Override
		public void onError(QPOSService.Error errorState) {
			// Any reader error is treated as a MAC failure, which makes a waiting
			// generateMacWithPos throw on its next poll.
			macFailed = true;
		}

		@Override
		public void onReturnReversalData(String tlv) {
			// A TLV that cannot be converted posts TRADE_AFTER_FAILED with code :E531; otherwise
			// TCvalue takes AppContext.field55, not the returned TLV.
			byte[] ICData = QPOSUtil.HexStringToByteArray(tlv);
			if (ICData == null) {
				UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
						getString(R.string.error_call_dev,
								":E531")
								+ getString(R.string.error_conform_order));
			} else {
				TCvalue=AppContext.field55;
			}
		}

		@Override
		public void onRequestFinalConfirm() {
			// Confirms the reader's final prompt automatically.
			AppContext.qpos.finalConfirm(true);
		}

		@Override
		public void onGetInputAmountResult(boolean arg0, String arg1) {
			
		}

		@Override
		public void onRequestTransactionLog(String arg0) {
			
		}

		@Override
		public void onQposInfoResult(Hashtable<String, String> arg0) {
			
		}

		@Override
		public void onQposIdResult(Hashtable<String, String> arg0) {
			
		}

		@Override
		public void onRequestOnlineProcess(String arg0) {
			
		}

		@Override
		public void onRequestTime() {
			// Answers the reader's time request with the phone's local time as fourteen digits,
			// year through seconds.
			String terminalTime = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
			AppContext.qpos.sendTime(terminalTime);
		}

		@Override
		public void onRequestTransactionResult(QPOSService.TransactionResult arg0) {
			
		}

		@Override
		public void onRequestBatchData(String arg0) {
			
		}

		@Override
		public void onRequestCalculateMac(String calMac) {
			byte[] temp1=QPOSUtil.HexStringToByteArray(calMac);
            byte[] temp2 = QPOSUtil.bcd2asc(temp1);
            QPOSUtil.byteArray2Hex(temp2);
			// Only the first 8 characters of the reader's MAC string are kept; setting oldMac is
			// what ends the polling loop in generateMacWithPos.
			oldMac=calMac.substring(0, 8);
		}

		@Override
		public void onLcdShowCustomDisplay(boolean arg0) {
			
		}

		@Override
		public void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult arg0) {
			
		}

		@Override
		public void onRequestDisplay(QPOSService.Display arg0) {
			
		}

		@Override
		public void onGetPosComm(int arg0, String arg1, String arg2) {
			
		}

		@Override
		public void onPinKey_TDES_Result(String arg0) {
			
		}

		@Override
		public void onUpdateMasterKeyResult(boolean arg0,
				Hashtable<String, String> arg1) {
			
		}

		@Override
		public void onEmvICCExceptionData(String arg0) {

		}

		@Override
		public void onSetParamsResult(boolean arg0,
				Hashtable<String, Object> paramsValues) {

		}

		@Override
		public void onReadBusinessCardResult(boolean arg0, String arg1) {

		}

		@Override
		public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult arg0) {

		}

		@Override
		public void onWriteBusinessCardResult(boolean arg0) {

		}

		@Override
		public void onConfirmAmountResult(boolean arg0) {

		}

		@Override
		public void onRequestWaitingUser() {

		}

		@Override
		public void onRequestSetPin() {
			// Answers the reader's PIN prompt at once with a fixed value.
			AppContext.qpos.sendPin("000000");
		}

		@Override
		public void onReturnSetMasterKeyResult(boolean arg0) {

		}

		@Override
		public void onBluetoothBondFailed() {

		}

		@Override
		public void onBluetoothBondTimeout() {

		}

		@Override
		public void onBluetoothBonded() {

		}

		@Override
		public void onBluetoothBonding() {

		}

		@Override
		public void onDoTradeResult(QPOSService.DoTradeResult arg0,
				Hashtable<String, String> arg1) {

		}

		@Override
		public void onRequestNoQposDetected() {

		}

		@Override
		public void onRequestSetAmount() {
			
		}

		@Override
		public void onCbcMacResult(String arg0) {
			
		}

		@Override
		public void onReturnDownloadRsaPublicKey(HashMap<String, String> arg0) {
			
		}

		@Override
		public void onReturniccCashBack(Hashtable<String, String> arg0) {
			
		}

		@Override
		public void onRequestIsServerConnected() {
			// Reports the server as connected whenever the reader asks.
			AppContext.qpos.isServerConnected(true);
		}

		@Override
		public void onReturnApduResult(boolean arg0, String arg1, int arg2) {
			
		}

		@Override
		public void onGetCardNoResult(String cardNo) {
			
		}

		@Override
		public void onReturnPowerOffIccResult(boolean arg0) {
			
		}

		@Override
		public void onReturnPowerOnIccResult(boolean arg0, String arg1, String arg2,
				int arg3) {
			
		}

		@Override
		public void onReturnSetSleepTimeResult(boolean arg0) {
			
		}

		@Override
		public void onReturnPowerOffNFCResult(boolean result) {
			
		}

		@Override
		public void onReturnPowerOnNFCResult(boolean arg0, String arg1, String arg2,
				int arg3) {
			
		}

		@Override
		public void onReturnNFCApduResult(boolean arg0, String arg1, int arg2) {
			
		}

		@Override
		public void onReturnCustomConfigResult(boolean arg0, String arg1) {
			
		}

		@Override
		public void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> arg0) {
			
		}

	}
}
