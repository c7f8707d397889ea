/*
 * Runs a card balance query on a background thread and shows the result on screen. The query first
 * checks the network and the device link, then starts a 60-second countdown. It builds a balance
 * request from the card data held in AppContext, encodes it with PosMessageEncoder (this activity
 * is passed in as its InteractWithPos), sends it through BusinessBSImpl and decodes the reply. The
 * worker thread reports only through handler message codes; the handler runs on the main thread,
 * stops the timer and shows either the result layout or the failure layout. MAC values come back
 * asynchronously: generateMacWithPos asks the device and then polls the oldMac field, which the
 * listener's onRequestCalculateMac writes.
 */
package com.bramelin.mobile.qpos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dspread.xpos.QPOSService;
import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.request.RequestTransBean;
import com.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.bramelin.mobile.client.business.BusinessBSImpl;
import com.bramelin.mobile.client.core1.TimeOutException;
import com.bramelin.mobile.iso8583.ExtendPayBean;
import com.bramelin.mobile.iso8583.InteractWithPos;
import com.bramelin.mobile.iso8583.PosMessageDecoder;
import com.bramelin.mobile.iso8583.PosMessageEncoder;
import com.bramelin.mobile.iso8583.UnionPayBean;
import com.bramelin.mobile.iso8583.utils.MacCheckException;
import com.bramelin.mobile.iso8583.utils.TransType;
import com.bramelin.mobile.ui.UINavi;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.bramelin.mobile.utils.vo.NaviPage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

public class QPBalanceQuery  extends Activity implements InteractWithPos ,View.OnClickListener{

	/**
	 * Message codes posted to handler. TRADE_FAILED and TRADE_AFTER_FAILED carry a reason string
	 * in msg.obj; the others carry none.
	 */
	private static final int TRADE_FAILED = -1;

	private static final int TRADE_SUCCESS = 0;
	/**
	 * Used for errors raised by the device reset or by reversal data. The handler only redraws the
	 * failure screen for it, without cancelling the timer or resetting the device again.
	 */
	private static final int TRADE_AFTER_FAILED = -101;

	/**
	 * 请求超时
	 */
	private static final int TIME_OUT = -2;
	/**
	 * 加密验证失败
	 */
	private static final int MAC_ERROR_PHONE = -6;
	/**
	 * 报文密钥与手机不一致
	 */
	private static final int MAC_ERROR_MSG8583 = -7;
	private Button resultBack;
	private MyCountDown mc;
	/**
	 * oldMac is written by the device callback and mac holds the value last returned by
	 * generateMacWithPos. A new MAC counts as arrived only when the two differ. Both are volatile
	 * so the polling worker thread sees the callback's write.
	 */
	private volatile String oldMac = null;
    private volatile String mac = null;
	/**
	 * True while a request is in flight, and onKeyDown blocks Back while it is set. It is cleared
	 * by every handler message and by the precondition failures in startBusiness.
	 */
	private boolean sending = true;

	private RelativeLayout balancingLayout;
	private  RelativeLayout balanceResultLayout;
	private TextView countDown;
	private TextView transactionResult;
	/**
	 * Registered with AppContext.qpos in onResume, so device callbacks reach this activity while
	 * it is in front.
	 */
	private QPOSService.QPOSServiceListener initlistener = new MyQPOSServiceListener();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.balance_query);
		// setupView must bind countDown before startBusiness starts the timer whose ticks write to
		// it.
		setupView();
		startBusiness();
	}
    
	/**
	 * Also called by tradeFailedStatus after it re-inflates balance_query, because the old view
	 * references would point at the replaced layout.
	 */
	private void setupView(){
		balancingLayout = (RelativeLayout) findViewById(R.id.balance_ing_layout);
		balanceResultLayout = (RelativeLayout) findViewById(R.id.balance_result_layout);
		countDown = (TextView) findViewById(R.id.second_change);
		transactionResult = (TextView) findViewById(R.id.transaction_result);

		resultBack = (Button) findViewById(R.id.result_back);
		// result_back is part of the failure section and returns to the tool page of UINavi.
		resultBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(QPBalanceQuery.this, UINavi.class);
				AppContext.whichPage = NaviPage.TOOL;
				QPBalanceQuery.this.startActivity(i);
				QPBalanceQuery.this.finish();
			}
		});
	}

	/**
	 * The timer and worker thread start only when both the network and the device link checks
	 * pass. Otherwise the failure screen is shown at once, and mc stays null.
	 */
	private void startBusiness() {
		if (Tools.isNetAvail(this)) {
			if (Tools.checkBtLink(DevizeType.Qpos)) {
				mc = new MyCountDown(60 * 1000, 1000);
				mc.start();

				sending = true;
				// Any exception escaping requestTrxPurchase becomes a TRADE_FAILED message with
				// the reason ":E27".
				new Thread() {
					@Override
					public void run() {

							try {
								requestTrxPurchase();
							} catch (Exception e) {
								UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E27");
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
	 * The entry mode depends on the card type and on whether the PIN block is sixteen F
	 * characters. For example, a magnetic card with any other PIN block gets "021" plus the PIN
	 * and security info. A cardType other than these two values gets no entry mode, PIN or IC
	 * fields, only the common fields below.
	 */
	public void requestTrxPurchase() {

		UnionPayBean unionPayBean = new UnionPayBean();
		//刷卡
		if("MAGNETIC_CARD".equals(AppContext.cardType)){
			//免密
			if("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)){
				unionPayBean.setPosEntryModeCode("022");
			//输入密码
			}else{
				unionPayBean.setPosEntryModeCode("021");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");

			}
		//插卡
		}else if("IC_CARD".equals(AppContext.cardType)){
			//免密
			if("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)){
				unionPayBean.setPosEntryModeCode("052");
				//输入密码
			}else{
				unionPayBean.setPosEntryModeCode("051");
				unionPayBean.setPosPinCaptureCode("12");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");

			}

			unionPayBean.setPan(AppContext.debitCardNoField2);
			unionPayBean.setDateExpiration(AppContext.validity);

			unionPayBean.setCardSequenceNumber(AppContext.panSerial);
			unionPayBean.setICSystemRelated(AppContext.field55);
			unionPayBean.setNetMngInfoCode("000");
			unionPayBean.setTerminalAbility("5");
			unionPayBean.setCardConditionCode("0");
		}
		// Fields set for every card type.
		unionPayBean.setProcessCode("310000");
		unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
		unionPayBean.setPosConditionCode("00");

		unionPayBean.setTrack2(AppContext.track2Data);
		unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
		unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
		unionPayBean.setCurrencyCode("156");
		unionPayBean.setMsgTypeCode("01");
		unionPayBean.setBatchNo(AppContext.batchNo);
		unionPayBean.setOperator("01 ");

		ExtendPayBean extendPayBean = new ExtendPayBean();
		extendPayBean.setUnionPayBean(unionPayBean);
		extendPayBean.setTransType(TransType.BALANCE);

		try{

			// Encoding receives this activity as InteractWithPos; MAC problems arrive as
			// MacCheckException, handled below.
			byte[] data8583 = PosMessageEncoder.encoding(extendPayBean, this);

			// Wraps the 8583 bytes with the device id and the session keys from AppContext.
			RequestTransBean requestTransBean = new RequestTransBean();
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode =AppContext.getOperatorCode();
			requestTransBean.setData(data8583);
			BusinessBSImpl businessBSImpl = new BusinessBSImpl();

			// Blocks this worker thread until a reply arrives; a TimeOutException becomes the
			// TIME_OUT message.
			ResponseTransBean responseTransBean = businessBSImpl.send(requestTransBean);


			// This responseCode belongs to the transport. "00" means an 8583 reply is present and
			// is decoded; "01" or "02" map to the phone MAC error, "10" to the timeout text, and
			// anything else to the generic error.
			if("00".equals(responseTransBean.responseCode)){

				UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);

				// The decoded message's own code: "00" is success; any other code is turned into
				// text through msgCodeMap for CodeType.BALANCE. responseCode and cardBalance are
				// written here on the worker thread and read after the handler message arrives.
				responseCode = resBean.getResponseCode();
				if("00".equals(responseCode)){
					// A balance shorter than 12 characters makes formatBalance throw, which ends
					// in the generic failure catch below.
					cardBalance = formatBalance(resBean.getAdditionalAmount());

					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				}else{
					String errorMsg = AppContext.msgCodeMap.getByCode(responseCode, CodeType.BALANCE);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
				}

			}else if("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)){

				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,getString(R.string.error_phone_mac));

			}else if("10".equals(responseTransBean.responseCode)){

				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_trade_time_out));
			}else{
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
			}

		}catch (TimeOutException e) {
			A.e("Trading failed-2",e);
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		}catch (MacCheckException e) {
			A.e("Trading failed-2",e);
			// errorType 1 maps to MAC_ERROR_PHONE; any other value maps to MAC_ERROR_MSG8583.
			if(1 == e.errorType){
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			}else{
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {
			A.e("Trading failed-2",e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
		}
	}



	/**
	 * Cancelling mc keeps its onFinish from later replacing the result with a timeout failure.
	 */
	private void tradeSuccessProcess(){
		sending = false;
		mc.cancel();

		if("IC_CARD".equals(AppContext.cardType)){
			processIcCard();
		}
		tradeSuccessStatus();
	}
	/**
	 * resetPosStatus runs on its own thread. A failure there posts TRADE_AFTER_FAILED, which shows
	 * the failure layout even after a success screen.
	 */
	private void processIcCard(){
		new Thread() {
			@Override
			public void run() {

				try{
					AppContext.qpos.resetPosStatus();
				}catch(Exception e){
					UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev,":E31"));
				}
			}

		}.start();

	}

	/**
	 * Swaps in a different layout entirely; both of its back controls route through onClick.
	 */
	private void tradeSuccessStatus(){
		setContentView(R.layout.balance_query_result);

		((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.yecx_result_title));
		((TextView) findViewById(R.id.balance)).setText(cardBalance);
		// The time shown is the phone's local time at display, not a value from the reply.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		((TextView) findViewById(R.id.balance_time)).setText(sdf.format(new Date()));
		((TextView) findViewById(R.id.balance_cardno)).setText(AppContext.debitCardNoForShow);

		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		findViewById(R.id.balance_return).setOnClickListener(this);

	}

	private String cardBalance;
	private String responseCode;
	/**
	 * Takes the last 12 characters as an amount in cents, divides by 100 and formats two decimals
	 * in the default locale. A 'D' just before them marks a negative balance. Example:
	 * "D000000012345" gives "000000012345", then 123.45, then "-123.45", then "￥-123.45".
	 */
	private String formatBalance(String balance){
		String balance1 = balance.substring(balance.length()-12, balance.length());
		String cardBalance = String.format("%.2f",(Double.parseDouble(balance1)/100));
		if (balance.length() > 12 && balance.charAt(balance.length() - 13) == 'D') {
			cardBalance = "-" + cardBalance;
		}
		return "￥" + cardBalance;
	}
	/**
	 * Mirrors tradeSuccessProcess, ending on the failure screen instead.
	 */
	private void tradeFailedProcess(String reason){
		sending = false;
		mc.cancel();

		if("IC_CARD".equals(AppContext.cardType)){
			processIcCard();
		}
		tradeFailedStatus(reason);
	}

	/**
	 * Re-inflates the query layout, hides the progress section and shows the result section with
	 * the reason inserted into balance_failed.
	 */
	private void tradeFailedStatus(String reason){
		setContentView(R.layout.balance_query);
		setupView();
		balancingLayout.setVisibility(View.INVISIBLE);
		balanceResultLayout.setVisibility(View.VISIBLE);

		String string = getResources().getString(R.string.balance_failed, reason);
		transactionResult.setText(string);
		transactionResult.setTextColor(getResources().getColor(R.color.black));
	}


	/**
	 * Converts the hex source to bytes, runs QPOSUtil.ecb on them and sends the result to the
	 * device with calcMacSingleAll. It then checks every 200 ms, up to 101 counted tries (about 20
	 * seconds), for a new oldMac. Example: mac is null, the callback sets oldMac to "1A2B3C4D",
	 * they differ, so that value is stored in mac and returned. The next call then waits for a
	 * different value.
	 */
	@Override
	public String generateMacWithPos(String macXORSource) {
		byte[] bs= Tools.hexString2ByteArray(macXORSource);
		byte[] ecb=  QPOSUtil.ecb(bs);

		AppContext.qpos.calcMacSingleAll(QPOSUtil.byteArray2Hex(ecb), 5);
		// 轮询等待设备回调返回新的MAC
		int i = 0;
		while(i<=100){
			try {
				Thread.sleep(200);
				// Still waiting while no MAC has arrived or the arrived one equals the previous
				// result.
				if(null==oldMac || oldMac.equals(mac)){
					i++;
					continue;
				}
				mac = oldMac;
				return mac;
			} catch (InterruptedException e) {
				// 被中断的等待不计入次数
			}

		}

		// On timeout no MAC is returned; the encoding of the message fails instead.
		throw new IllegalStateException("MAC not received from device");
	}

	/**
	 * Both ids lead to the same place: the tool page of UINavi, closing this screen.
	 */
	@Override
	public void onClick(View view) {
		switch(view.getId()){
			case R.id.balance_return:
				Intent intent = new Intent(this, UINavi.class);
				AppContext.whichPage = NaviPage.TOOL;
				startActivity(intent);
				finish();
				break;
			case R.id.main_head_back:
				Intent ingent = new Intent(this, UINavi.class);
				AppContext.whichPage = NaviPage.TOOL;
				startActivity(ingent);
				finish();
				break;

		}
	}


	class MyQPOSServiceListener  implements QPOSService.QPOSServiceListener{

		@Override
		public void onReturnNFCApduResult(boolean arg0, String arg1, int arg2) {

		}

		@Override
		public void onReturnReversalData(String tlv) {
			// Only a null conversion result is acted on; it posts TRADE_AFTER_FAILED with the E531
			// text plus the confirm-order text.
			byte[] ICData = QPOSUtil.HexStringToByteArray(tlv);
			if(ICData == null){
				UIHelper.sendMsgToHandler(handler,TRADE_AFTER_FAILED,getString(R.string.error_call_dev,":E531")+getString(R.string.error_conform_order));

			}

		}

		@Override
		public void onReturnPowerOffNFCResult(boolean arg0) {

		}

		@Override
		public void onError(QPOSService.Error errorState) {
			A.i("onError: " +errorState);
		}

		@Override
		public void onReturnPowerOffIccResult(boolean arg0) {

		}

		@Override
		public void onReturnCustomConfigResult(boolean isSuccess, String result) {

		}

		@Override
		public void onRequestTransactionLog(String arg0) {

		}

		@Override
		public void onBluetoothBonded() {

		}

		@Override
		public void onPinKey_TDES_Result(String arg0) {

		}

		@Override
		public void onGetInputAmountResult(boolean isSuccess, String result) {
		}

		@Override
		public void onBluetoothBonding() {

		}

		@Override
		public void onQposInfoResult(Hashtable<String, String> posInfoData) {

		}

		@Override
		public void onReturnDownloadRsaPublicKey(HashMap<String, String> map) {

		}

		@Override
		public void onReturnGetPinResult(Hashtable<String, String> arg0) {
		}

		@Override
		public void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr,
											 int atrLen) {
		}

		@Override
		public void onRequestTime() {
			// Answers the device's time request with the phone clock as yyyyMMddHHmmss.
			String terminalTime = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
			AppContext.qpos.sendTime(terminalTime);
		}

		@Override
		public void onRequestWaitingUser() {
		}

		@Override
		public void onRequestSelectEmvApp(ArrayList<String> appList) {
			// Always picks the first application in the list.
			AppContext.qpos.selectEmvApp(0);
		}


		@Override
		public void onSetParamsResult(boolean isSuccess, Hashtable<String, Object> arg1) {

		}

		@Override
		public void onQposIdResult(Hashtable<String, String> posIdTable) {

		}

		@Override
		public void onLcdShowCustomDisplay(boolean arg0) {

		}

		@Override
		public void onRequestOnlineProcess(String tlv) {

		}

		@Override
		public void onDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> decodeData) {

		}

		@Override
		public void onConfirmAmountResult(boolean arg0) {

		}

		@Override
		public void onRequestTransactionResult(QPOSService.TransactionResult transactionResult) {
			A.i("------arg0-------" + transactionResult);
		}


		@Override
		public void onRequestFinalConfirm() {
			// Confirms automatically without asking the user.
			AppContext.qpos.finalConfirm(true);

		}

		@Override
		public void onRequestSetAmount() {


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
		public void onRequestCalculateMac(String calMac) {
			byte[] temp1=QPOSUtil.HexStringToByteArray(calMac);
			byte[] temp2=QPOSUtil.bcd2asc(temp1);
			QPOSUtil.byteArray2Hex(temp2);

			// Keeps the first 8 characters of the device MAC, which the polling loop in
			// generateMacWithPos picks up. A calMac shorter than 8 characters throws here.
			oldMac =calMac.substring(0, 8);

		}

		@Override
		public void onReadBusinessCardResult(boolean arg0, String CardInfo) {
			
		}

		@Override
		public void onWriteBusinessCardResult(boolean arg0) {
			
		}

		@Override
		public void onRequestIsServerConnected() {
			// Always reports the server as connected.
			AppContext.qpos.isServerConnected(true);
		}

		@Override
		public void onRequestQposConnected() {
		}

		@Override
		public void onRequestQposDisconnected() {
			
		}

		@Override
		public void onRequestNoQposDetected() {
			
		}

		@Override
		public void onRequestSignatureResult(byte[] arg0) {
			
		}

		@Override
		public void onGetCardNoResult(String cardNo) {

		}

		@Override
		public void onRequestUpdateWorkKeyResult(
				QPOSService.UpdateInformationResult arg0) {
			
		}

		@Override
		public void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> batchAPDUResult) {
			
		}

		@Override
		public void onCbcMacResult(String cbcMac) {
			
		}

		@Override
		public void onReturnPowerOnNFCResult(boolean arg0, String arg1,
											 String arg2, int arg3) {
			
		}

		@Override
		public void onReturniccCashBack(Hashtable<String, String> arg0) {
			
		}

		@Override
		public void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult resultData) {
			
		}

		@Override
		public void onReturnSetSleepTimeResult(boolean arg0) {

		}

		@Override
		public void onGetPosComm(int mod, String amount, String posid) {
			
		}

		@Override
		public void onUpdateMasterKeyResult(boolean arg0, Hashtable<String, String> arg1) {
			
		}

		@Override
		public void onReturnApduResult(boolean arg0, String arg1, int arg2) {
			
		}

		@Override
		public void onEmvICCExceptionData(String arg0) {
			
		}

        @Override
		public void onRequestDisplay(QPOSService.Display displayMsg) {
			A.i("onRequestDisplay: " +displayMsg);

		}

		@Override
		public void onRequestBatchData(String arg0) {

		}
		@Override
		public void onRequestSetPin() {

			// Answers every PIN request from the device with the fixed string "000000".
			AppContext.qpos.sendPin("000000");
		}
	}

	/**
	 * Volume keys are consumed. Back shows a toast while sending is set and otherwise returns to
	 * the tool page; all other keys take the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean ret = true;
		if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode
				|| KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
			ret = true;
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (sending == true) {
				Tools.showToast(this, getString(R.string.trading));
			} else {
				Intent i = new Intent(this, UINavi.class);
				AppContext.whichPage = NaviPage.TOOL;
				startActivity(i);
				this.finish();
			}
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	protected void onDestroy() {
		handler = null;
		// mc is null when startBusiness failed its checks, so the guard is required; cancelling
		// stops onFinish from running after destroy.
		if (mc != null) {
			mc.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers the listener on every resume so device callbacks come back to this activity.
		AppContext.qpos.initListener(initlistener);
	}


	class MyCountDown extends CountDownTimer {

		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division rounds down, so 59500 ms shows as 59.
			long left = millisUntilFinished / 1000;
			countDown.setText("" + left);
		}

		@Override
		public void onFinish() {
			countDown.setText("0");
			// Timer expiry is handled as a failure through tradeFailedProcess, which also resets
			// the device for IC cards.
			tradeFailedProcess(getString(R.string.error_operator_timeout,
					getString(R.string.error_net)));
		}
	}


	/**
	 * Created on the main thread with the activity, so handleMessage runs there and may touch
	 * views. sending is cleared for every message so Back works once any result is shown.
	 * TRADE_AFTER_FAILED skips tradeFailedProcess to avoid a second device reset.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			sending = false;

			switch (msg.what){
				case TRADE_SUCCESS:
					tradeSuccessProcess();

					break;
				case TRADE_FAILED:
					// A missing reason becomes an empty string in balance_failed.
					String result =(msg.obj == null?"":(String)msg.obj);
					tradeFailedProcess(result);

					break;
				case TRADE_AFTER_FAILED:
					String reason =(msg.obj == null?"":(String)msg.obj);
					tradeFailedStatus(reason);

					break;
				case TIME_OUT:
					tradeFailedProcess(getString(R.string.balance_out));

					break;
				case MAC_ERROR_PHONE:
					tradeFailedProcess(getString(R.string.error_trade,getString(R.string.error_phone_mac)));

					break;
				case MAC_ERROR_MSG8583:
					tradeFailedProcess(getString(R.string.error_trade,getString(R.string.error_msg_8583_mac)));

					break;
			}
		}
	};



}
