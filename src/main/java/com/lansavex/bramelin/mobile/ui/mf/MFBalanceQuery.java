/*
 * Runs a bank-card balance inquiry as an Android screen. On creation it checks the network and the
 * card reader link, starts a 60-second countdown and builds an ISO 8583 balance request on a
 * worker thread from card data held in AppContext. The worker sends the packed bytes through
 * BusinessBSImpl, decodes the reply and reports the outcome to a main-thread Handler by message
 * code; the Handler stops the countdown and switches to either the result layout or the failure
 * panel. For IC cards, the reader also gets the host response code and field 55 after a success or
 * TRADE_FAILED result. MAC generation goes to the reader through a listener and a polling loop
 * over volatile fields, and the sending flag decides whether Back may leave.
 */
package com.lansavex.bramelin.mobile.ui.mf;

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

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.client.bean.request.RequestTransBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.lansavex.bramelin.mobile.client.business.BusinessBSImpl;
import com.lansavex.bramelin.mobile.client.core.TimeOutException;
import com.lansavex.bramelin.mobile.iso8583.ExtendPayBean;
import com.lansavex.bramelin.mobile.iso8583.InteractWithPos;
import com.lansavex.bramelin.mobile.iso8583.PosMessageDecoder;
import com.lansavex.bramelin.mobile.iso8583.PosMessageEncoder;
import com.lansavex.bramelin.mobile.iso8583.UnionPayBean;
import com.lansavex.bramelin.mobile.iso8583.utils.MacCheckException;
import com.lansavex.bramelin.mobile.iso8583.utils.TransType;
import com.lansavex.bramelin.mobile.ui.MeUINavi;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.lansavex.bramelin.mobile.utils.vo.MeNaviPage;
import com.mf.mpos.lefu.CalcMacListener;
import com.mf.mpos.lefu.OnlineDataProcessResult;
import com.mf.mpos.lefu.PBOCOnlineData;
import com.mf.mpos.lefu.PBOCOnlineDataProcessListener;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 类描述:余额查询
 */
public class MFBalanceQuery extends Activity implements InteractWithPos ,View.OnClickListener{

	/**
	 * Progress panel and result panel of me_balance_query; setupView binds them again each time
	 * that layout is re-inflated, because setContentView creates new view objects.
	 */
	private RelativeLayout balancingLayout;
	private RelativeLayout balanceResultLayout;
	private TextView countDown;
	private Button resultBack;
	private TextView transactionResult;

	/**
	 * Values of Message.what posted from worker threads; each one selects a single branch in
	 * handleMessage.
	 */
	private static final int TRADE_SUCCESS = 0;
	private static final int TRADE_FAILED = -1;// 交易失败提示
	private static final int TIME_OUT = -2;
	/**
	 * Posted only by the IC-card follow-up; it shows the failure text without running
	 * processIcCard again, unlike TRADE_FAILED.
	 */
	private static final int TRADE_AFTER_FAILED = -101;
	
	private static final int MAC_ERROR_PHONE=-6;//手机mac错误
	private static final int MAC_ERROR_MSG8583=-7;//8583mac错误
	/**
	 * mac密钥处理
	 */
	private volatile String oldMac=null,mac=null;
	/**
	 * Set by the reader's MAC listener and read by the polling loop in generateMacWithPos on
	 * another thread, hence volatile like oldMac and mac.
	 */
	private volatile boolean macError = false;
	
	/**
	 * Assigned only after a reply is decoded, so on transport-code or exception failures it is
	 * still null or holds an earlier value, and processIcCard passes that value to the reader.
	 */
	private String responseCode;
	/**
	 * Display text already built by formatBalance, read later by tradeSuccessStatus.
	 */
	private String cardBalance;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_balance_query);
		// Views must be bound before startBusiness, since its early failure paths write into them
		// at once.
		setupView();
		startBusiness();
	}

    private void setupView() {
		
		balancingLayout = (RelativeLayout) findViewById(R.id.balance_ing_layout);
		balanceResultLayout = (RelativeLayout) findViewById(R.id.balance_result_layout);
		countDown = (TextView) findViewById(R.id.second_change);
		transactionResult = (TextView) findViewById(R.id.transaction_result);
		resultBack = (Button) findViewById(R.id.result_back);
		// Exit button of the failure panel; it is also the way out when Back is blocked because
		// sending is still true.
		resultBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(MFBalanceQuery.this, MeUINavi.class);
				// Selects the tool page for MeUINavi before starting it; onClick and onKeyDown
				// exit the same way.
				AppContext.mEWhichPage = MeNaviPage.TOOL;
				MFBalanceQuery.this.startActivity(i);
				MFBalanceQuery.this.finish();
			}
		});
}

	/**
	 * Created only on the device-linked path and before the worker starts, so every handler
	 * message finds it set.
	 */
	private MyCountDown mc;
	private void startBusiness() {
		//判断网络连接
		if(!MeTools.isNetAvail(this)){
			tradeFailedStatus(getString(R.string.network_not_connected));
			return;
		}else{
			//判断硬件是否连接
			if(MeTools.checkBtLink(MeDevizeType.TY)){
			  // 60000 ms in total with a tick every 1000 ms, so the display counts down from about
			  // 60, and onFinish shows 0.
			  mc = new MyCountDown(60000, 1000L);
				mc.start();
				sending = true;
				// Sending and MAC polling block, so the request runs off the main thread; any
				// exception escaping requestTrxPurchase becomes TRADE_FAILED with ":E27".
				new Thread(){
					public void run() {
						try{
							requestTrxPurchase();
						}catch (Exception e) {
							UIHelper.sendMsgToHandler(handler,TRADE_FAILED,":E27");
						}
					}
				}.start();
			}else{
				tradeFailedStatus(getString(R.string.device_out));
				return;
			}
		}
	}
	
	class MyCountDown extends CountDownTimer {
		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			countDown.setText("0");
			// The worker thread is not stopped here, so a reply arriving after the deadline still
			// reaches the handler and redraws the screen.
			sending = false;
			if (null != mc) {
				mc.cancel();
			}
			
			tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates, e.g. 42700 ms left shows "42".
			long msf = (millisUntilFinished / 1000);
			countDown.setText("" + msf);
		}
	}
	
	
	/**
	 * Built during activity construction with no looper argument, so it is bound to the main
	 * thread and all UI changes below run there.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Each result code first ends the sending state and stops the countdown, so Back works
			// and onFinish cannot fire afterwards.
			sending = false;
			mc.cancel();
			switch (msg.what) {
			case TRADE_SUCCESS:
				tradeSuccessProcess();
				break;
			case TRADE_AFTER_FAILED:
				tradeFailedStatus(msg.obj == null? "" :(String) msg.obj);
				break;
			// Unlike the codes below, this path goes through tradeFailedProcess, which also
			// informs the reader for IC cards.
			case TRADE_FAILED:				
				tradeFailedProcess(msg.obj == null? "" :(String) msg.obj);
				break;
			case TIME_OUT:
				tradeFailedStatus(getString(R.string.balance_out));
				break;
				
			case MAC_ERROR_PHONE:
				tradeFailedStatus(getString(R.string.error_trade,getString(R.string.error_phone_mac)));
				break;
			case MAC_ERROR_MSG8583:
				tradeFailedStatus(getString(R.string.error_trade,getString(R.string.error_msg_8583_mac)));
				break;
			}

		};

	};

	// 和后台交付的动作
	public void requestTrxPurchase() {

		// 发往银联的数据包
		UnionPayBean unionPayBean = new UnionPayBean();

		// 设置卡的输入模式和其他相关的域
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
			// A pin block of sixteen F characters counts as no PIN: entry mode 022 for magnetic or
			// 052 for IC cards and no PIN fields; otherwise 021 or 051 with the PIN block and
			// security control info.
			if("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)){
				unionPayBean.setPosEntryModeCode("022");
			}else{
				unionPayBean.setPosEntryModeCode("021");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
		}else if ("IC_CARD".equals(AppContext.cardType)){
			if("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)){
				unionPayBean.setPosEntryModeCode("052");
			}else{
				// 设置安全控制信息
				unionPayBean.setPosEntryModeCode("051");
				unionPayBean.setPosPinCaptureCode("12");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
			// Only IC requests carry PAN, expiry, card sequence number and field 55 chip data.
			unionPayBean.setPan(AppContext.debitCardNoField2);// 主账号
			unionPayBean.setDateExpiration(AppContext.validity);// 设置此卡的有效期
			unionPayBean.setCardSequenceNumber(AppContext.panSerial);
			unionPayBean.setICSystemRelated(AppContext.field55);// IC卡相关数据的域
			unionPayBean.setNetMngInfoCode("000");
			unionPayBean.setTerminalAbility("5");
			unionPayBean.setCardConditionCode("0");
		}
		// Set for every card type; a cardType matching neither string gets no entry mode or PIN
		// fields.
		unionPayBean.setProcessCode("310000");// 交易类型码
		// 系统跟踪号
		unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
		unionPayBean.setPosConditionCode("00");// 服务点条件码
		unionPayBean.setTrack2(AppContext.track2Data);// 二磁道数据
		unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode()); // 交易终端代码

		unionPayBean.setCardAcceptorId(AppContext.getStoreCode()); // 商户代码
		unionPayBean.setCurrencyCode("156");
		unionPayBean.setMsgTypeCode("01"); // 消息类型代码
		unionPayBean.setBatchNo(AppContext.batchNo); // 批次号
		unionPayBean.setOperator("01 ");// 操作员编号
		ExtendPayBean extendPayBean = new ExtendPayBean();
		extendPayBean.setUnionPayBean(unionPayBean);
		extendPayBean.setTransType(TransType.BALANCE);
		
		// If generateMacWithPos runs inside this block and its IllegalStateException escapes, the
		// generic catch reports it as the other-code failure.
		try{
			/**
			 * 手机端根据业务进行ISO8583打包
			 */
			byte[] data8583 = PosMessageEncoder.encoding(extendPayBean, this);
		
			// Device ID, login key, MAC key and operator code from AppContext travel with the
			// packed bytes.
			RequestTransBean requestTransBean = new RequestTransBean();
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();				

			requestTransBean.setData(data8583);
			BusinessBSImpl businessBSImpl = new BusinessBSImpl();
			ResponseTransBean responseTransBean = businessBSImpl.send(requestTransBean);
			// Two levels of codes: the transport code decides whether msg8583 is decoded at all,
			// then the ISO 8583 response code inside it decides success.
			if("00".equals(responseTransBean.responseCode)){
				/**
				 * 返回的8583格式包进行解包
				 */
				UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);			

				responseCode = resBean.getResponseCode();
				if("00".equals(responseCode)){
					cardBalance = formatBalance(resBean.getAdditionalAmount());
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				}else{
					// Non-"00" host codes become text through the message code table for the
					// balance type.
					String errorMsg = AppContext.mEMsgCodeMap.getByCode(responseCode,CodeType.BALANCE);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
				}
			}else if("01".equals(responseTransBean.responseCode)|| "02".equals(responseTransBean.responseCode)){
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
			}else if("10".equals(responseTransBean.responseCode)){
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_trade_time_out));
			}else{
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
			}
		}catch (TimeOutException e) {
			// A timeout maps to TIME_OUT, which shows text only and runs no IC follow-up.
			MeA.e("Trading failed-2",e);
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
			MeA.e("Trading failed-2",e);
			// errorType 1 maps to the phone MAC message; any other value maps to the 8583 MAC
			// message.
			if(1==e.errorType){
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			}else{
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {
			// Covers every other failure, including formatBalance or decoding errors.
			MeA.e("Trading failed-2",e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
		}
	}

	/**
	 * 交易成功处理,用于显示成功以后的结果
	 * 
	 */
	private void tradeSuccessProcess() {
		sending = false;
		mc.cancel();
		// The follow-up runs on its own thread and the result screen is shown at once; a later
		// reader error posts TRADE_AFTER_FAILED, which replaces that screen with the failure
		// panel.
		if("IC_CARD".equals(AppContext.cardType)) {
			processIcCard();
		}
		
		tradeSuccessStatus();
	}
	/**
	 * IC卡交易的后续处理
	 */
	private void processIcCard(){
		new Thread(){
			public void run() {
				try{
					PBOCOnlineData onLineData = new PBOCOnlineData();
					// responseCode is read across threads without synchronization and may be null
					// on failure paths.
					onLineData.setAuthRespCode(responseCode);
					onLineData.setOnlineData(AppContext.field55);
					MeA.i("undo trading, responseCode:"+responseCode);
					AppContext.mfapi.MfonlineDataProcess(onLineData, new PBOCOnlineDataProcessListener() {
						
						@Override
						public void onPBOCOnlineDataProcess(OnlineDataProcessResult result) {
							MeA.i("cdsccsa");
						}
						
						@Override
						public void onError(int errCode, String errMsg) {
							MeA.i("arg1=========:"+errMsg);
							// The reader's error code is appended after ":E30#"; the success
							// callback only logs.
							UIHelper.sendMsgToHandler(handler,TRADE_AFTER_FAILED,
									getString(R.string.error_call_dev, ":E30#")+errCode);
						}

					});
				}catch (Exception e) {
					// Covers exceptions thrown by the call itself rather than reported through the
					// listener.
					UIHelper.sendMsgToHandler(handler,TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":E31"));
					MeA.e("onlineDataProcess error:", e);
				}
			};
		}.start();
	}
	private void tradeSuccessStatus() {
	
		// Replaces the whole content view, so views bound by setupView are no longer shown;
		// tradeFailedStatus re-inflates and binds again.
		setContentView(R.layout.me_balance_query_result);

		TextView head = (TextView) findViewById(R.id.main_head_title);
		head.setText(getString(R.string.yecx_result_title));
		TextView cardBalanceText = (TextView) findViewById(R.id.balance);
		cardBalanceText.setText(cardBalance);

		TextView timeTV = (TextView) findViewById(R.id.balance_time);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Uses the phone's clock when the screen is drawn, not a time from the reply.
		String time = sdf.format(new Date());
		timeTV.setText(time);
		
		TextView cardno = (TextView) findViewById(R.id.balance_cardno);
		cardno.setText(AppContext.debitCardNoForShow);
		
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		// Header back arrow and return button both go to onClick.
		findViewById(R.id.main_head_back).setOnClickListener(this);
		
		findViewById(R.id.balance_return).setOnClickListener(this);
	}
	
	/**
	 * 余额格式化:取末12位金额(单位分)转为元
	 * 
	 * @param balance 附加金额域
	 */
	private String formatBalance(String balance) {
		// Takes the last 12 characters as an amount in fen, e.g. "D000000012345" gives
		// "000000012345", 12345 / 100 = "123.45", and the 'D' before them yields "￥-123.45". Input
		// shorter than 12 characters makes substring throw, which requestTrxPurchase reports as
		// the other-code failure.
		String balance1 = balance.substring((balance.length()-12), balance.length());
		String cardBalance = String.format("%.2f", Double.valueOf(Double.parseDouble(balance1) / 100.0));
		// Any other character before the 12 digits, or no such character, leaves the value
		// positive.
		if (balance.length() > 12 && balance.charAt(balance.length() - 13) == 'D') {
			cardBalance = "-" + cardBalance;
		}
		return "￥" + cardBalance;
	}

	/**
	 * 交易失败处理
	 */
	private void tradeFailedProcess(String error) {
		sending = false;
		mc.cancel();
		// Reached only for TRADE_FAILED; timeout and MAC-error codes skip the reader follow-up.
		if("IC_CARD".equals(AppContext.cardType)) {
			processIcCard();
		}
		
		tradeFailedStatus(error);
	}

	/**
	 * 交易失败
	 */
	private void tradeFailedStatus(String error) {
		// Re-inflating and binding again makes this work after the result layout was shown;
		// sending is not changed here.
		setContentView(R.layout.me_balance_query);
		setupView();
		balancingLayout.setVisibility(View.INVISIBLE);
		balanceResultLayout.setVisibility(View.VISIBLE);

		// The error text is inserted into the balance_failed template; it is empty when the
		// message carried no object.
		String errText = getResources().getString(R.string.balance_failed,error);
		transactionResult.setText(errText);
		// 改变结果文字颜色
		transactionResult.setTextColor(getResources().getColor(R.color.black));
	}

	
	/**
	 * 和8583包中的mac校验 
	 */
	@Override
	public String generateMacWithPos(String macXORSource) {
		
		/**
		 * 以下代码为设备生成mac信息代码
		 */
		oldMac = null;
		mac = null;
		// Clearing all three before each request stops a MAC or error left from an earlier call
		// from ending this wait.
		macError = false;
		// Appending 16 hex zeros adds 8 zero bytes, e.g. a 16-character source becomes 16 bytes;
		// the listener may run on another thread and the loop below picks up its result.
		AppContext.mfapi.MfcalculateMac(MeTools.hexString2ByteArray(macXORSource+"0000000000000000"), new CalcMacListener() {
			
			@Override
			public void onError(int errCode, String errMsg) {
				macError = true;
			}
			
			@Override
			public void onCalcMacSucc(byte[] macBytes) {
				try {
					// US-ASCII must be supported by every Java platform, so the empty catch is not
					// reached; each returned byte becomes one character.
					oldMac = new String(macBytes,"US-ASCII");
				} catch (UnsupportedEncodingException e) {
				}
			}
		});		

		//得到设备传来的参数然后通过处理返回
		int i = 0;
		// Polls every 200 ms for up to 101 rounds, which is about 20 s, blocking the calling
		// thread, until the device writes a new MAC or reports an error. If no MAC arrives, the
		// request is aborted with an exception.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				// On a reported error the wait ends at once, mac stays null and the exception
				// below follows.
				if (macError) {
					break;
				}
				//表示设备给mac参数
				if(null != oldMac){
					// Copying into mac marks success; the check after the loop tests only mac.
					mac = oldMac;
					break;
				}
				i++;
			} catch (InterruptedException e) {
				// Interrupted rounds skip the i++, so interrupts do not shorten the wait.
				continue;
			}
		}
		if (mac == null) {
			throw new IllegalStateException("MAC calculation failed");
		}
		return mac;
	}

	/**
	 * 发送完成标识:用于返回键
	 */
	private boolean sending = true;
	@Override
	public void onClick(View v) {
		// Both ids leave to MeUINavi on the tool page, whatever the state of sending.
		switch(v.getId()){
		case R.id.balance_return:{
			Intent intent = new Intent(this,MeUINavi.class);
			AppContext.mEWhichPage = MeNaviPage.TOOL;
			startActivity(intent);
			finish();
		}break;
		
		case R.id.main_head_back:{
			Intent intent = new Intent(this,MeUINavi.class);
			AppContext.mEWhichPage = MeNaviPage.TOOL;
			startActivity(intent);
			finish();
		}break;
		}
	}
	/**
	 * 处理按键事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Volume keys are consumed with no action, Back leaves only once sending is false, and
		// other keys keep default handling.
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			if(sending){
				MeTools.showToast(this, getString(R.string.trading));
			}else{
				Intent i = new Intent(MFBalanceQuery.this, MeUINavi.class);
				AppContext.mEWhichPage = MeNaviPage.TOOL;
				startActivity(i);
				finish();
			}
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	@Override
	protected void onDestroy() {
		// Cancelling stops onFinish from touching views after destruction; the handler reference
		// is cleared next.
		if (mc != null) {
			mc.cancel();
		}
		handler = null;
		super.onDestroy();
	}
}
