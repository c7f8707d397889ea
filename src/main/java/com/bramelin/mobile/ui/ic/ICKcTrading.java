/*
 * Runs one card purchase from request to result screen. onCreate checks the network and the
 * Bluetooth card device, starts a 60-second countdown, and sends an ISO 8583 purchase message
 * built from AppContext on a worker thread. Worker and device-callback threads report back by
 * posting message codes to the handler, which runs on the UI thread and picks the next step. An
 * approved IC-card sale gives the response's field 55 to the card device, builds a signature field
 * 55 from the returned TLV data, then opens ICSign. Every failure, and the countdown running out,
 * opens UIKcSuccessOrFail instead.
 */
package com.bramelin.mobile.ui.ic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.dralero.lefumpos.MPOSControllerCallback;
import com.dornenex.pos.OnlineDataProcessResult;
import com.dornenex.pos.PBOCOnlineData;
import com.dornenex.pos.listener.CalcMacListener;
import com.dornenex.pos.listener.PBOCOnlineDataProcessListener;
import com.dornenex.pos.listener.PBOCStopListener;
import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.request.RequestTransBean;
import com.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.bramelin.mobile.client.business.BusinessKcAccountImol;
import com.bramelin.mobile.client.core1.TimeOutException;
import com.bramelin.mobile.iso8583.ExtendPayBean;
import com.bramelin.mobile.iso8583.InteractWithPos;
import com.bramelin.mobile.iso8583.PosMessageDecoder;
import com.bramelin.mobile.iso8583.PosMessageEncoder;
import com.bramelin.mobile.iso8583.UnionPayBean;
import com.bramelin.mobile.iso8583.utils.ISO8583Utile;
import com.bramelin.mobile.iso8583.utils.MacCheckException;
import com.bramelin.mobile.iso8583.utils.TlvModel;
import com.bramelin.mobile.iso8583.utils.TlvTools;
import com.bramelin.mobile.iso8583.utils.TransType;
import com.bramelin.mobile.ui.UIKcSuccessOrFail;
import com.bramelin.mobile.ui.common.ConsumeScreen;
import com.bramelin.mobile.ui.common.ConsumeScreenVip;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.bramelin.mobile.widget.ContactDialog;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class ICKcTrading extends Activity implements View.OnClickListener,InteractWithPos {
	/**
	 * Message codes carried in msg.what from the background threads to the handler below; each one
	 * selects a branch in handleMessage.
	 */
	private static final int TRADE_FAILED = -100;
	private static final int MAC_ERROR_PHONE = -600;
	private static final int MAC_ERROR_MSG8583 = -700;
	private static final int TIME_OUT = -200;
	private static final int TRADE_SUCCESS = 100;
    private static final int TRADE_AFTER_FAILED = -101;
	private static final int START_SIGN =300;

	private String dateSettlement;
	private String retrievalReferenceNumber;
	private String ICSystemRelated;
	private String TCvalue;
	/**
	 * Holds "99" until a decoded response replaces it; tradeSuccessProcess passes it to the card
	 * device as the authorisation response code.
	 */
	private String responseCode = "99";

	private TextView second;
	private TextView countDown;
	private MyCountDown mc;

	/**
	 * While true, the back key only shows a "trading" toast. The handler, tradeFailedStatus and an
	 * interrupted MAC wait set it to false.
	 */
	private boolean sending = true;
	private String field55ForSign;

	/**
	 * The device's MAC callback writes oldMac and macFailed on another thread while
	 * generateMacWithPos polls them, so those two are volatile; mac is only set by the polling
	 * thread.
	 */
	private String mac = null;
	private volatile String oldMac = null;
	private volatile boolean macFailed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transaction_layout);
		setupView();
		startBusiness();
	}

	/**
	 * The countdown and worker thread start only when both checks pass; otherwise the failure
	 * screen opens at once with the matching reason.
	 */
	private void startBusiness(){
		if (Tools.isNetAvail(this)) {
				if(Tools.checkBtLink(DevizeType.IC)){
					mc = new MyCountDown(60 * 1000, 1000);
					mc.start();
					sending = true;
					new Thread(){
						@Override
						public void run() {
							try {
								sendTradeData();
							} catch (Exception e) {
								// Catches anything thrown outside sendTradeData's own handling, so
								// the user still reaches a failure screen.
								UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E45");
							}
						}
					}.start();
				}else{
					tradeFailedStatus(getString(R.string.device_out));
				}
		} else {
			tradeFailedStatus(getString(R.string.network_not_connected));
		}
	}

	/**
	 * Runs on the worker thread and blocks on the network send. Each outcome ends in exactly one
	 * handler message, including every caught exception.
	 */
	private void sendTradeData(){
		ExtendPayBean extendPayBean = new ExtendPayBean();
		UnionPayBean unionPayBean = new UnionPayBean();
		extendPayBean.setTransType(TransType.PURCHASE);
		unionPayBean.setProcessCode("000000");
		unionPayBean.setAmount(AppContext.amount);
		unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
		// An all-F pin block means no PIN was entered: only the entry mode code is set, and no PIN
		// or security control fields.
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
			// Only the IC branch adds PAN, expiry, card sequence number and field 55; a magnetic
			// card is identified by track 2 alone.
			unionPayBean.setPan(AppContext.debitCardNoField2);
			unionPayBean.setDateExpiration(AppContext.validity);
			unionPayBean.setCardSequenceNumber(AppContext.panSerial);
			unionPayBean.setICSystemRelated(AppContext.field55);
			unionPayBean.setNetMngInfoCode("000");
			unionPayBean.setTerminalAbility("5");
			unionPayBean.setCardConditionCode("0");
		}
		unionPayBean.setPosConditionCode("00");
		unionPayBean.setTrack2(AppContext.track2Data);
		unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
		unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
		unionPayBean.setCurrencyCode("156");
		unionPayBean.setMsgTypeCode("22");
		unionPayBean.setBatchNo(AppContext.batchNo);
		unionPayBean.setOperator("01 ");
		unionPayBean.setCustomField632(AppContext.getLocateData());
		extendPayBean.setUnionPayBean(unionPayBean);

		try {
			// The encoder calls back into generateMacWithPos on this activity, so encoding blocks
			// until the device has produced the MAC.
			byte[] sendData = PosMessageEncoder.encoding(extendPayBean,this);
			RequestTransBean requestTransBean = new RequestTransBean();
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			requestTransBean.setData(sendData);
			BusinessKcAccountImol businessTransImpl = new BusinessKcAccountImol();
			// timeTrace first holds the start time, then is overwritten with the round-trip
			// duration in milliseconds.
			AppContext.timeTrace = System.currentTimeMillis();
			ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);
			AppContext.timeTrace = System.currentTimeMillis()-AppContext.timeTrace;
			// The outer code comes from the transport layer; only when it is "00" is the ISO 8583
			// payload decoded and its own response code checked.
			if("00".equals(responseTransBean.responseCode)){
				UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583,ICKcTrading.this);
				responseCode = resBean.responseCode;
				ICSystemRelated = resBean.ICSystemRelated;
				if("00".equals(responseCode)){
					dateSettlement = resBean.getDateSettlement();
					// Fixed fallbacks replace a missing settlement date or reference number, so
					// the uniqueSrc value built in beginSignProcess never contains "null".
					dateSettlement = dateSettlement==null?"1111":dateSettlement;
					retrievalReferenceNumber = resBean.getRetrievalReferenceNumber();
					retrievalReferenceNumber = retrievalReferenceNumber==null?"203671381757":retrievalReferenceNumber;
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				}else{
					// Rejected trades show the text mapped to the host response code in the TRANS
					// code table.
					String errorMsg = AppContext.msgCodeMap.getByCode(responseCode,CodeType.TRANS);
					A.i("debug-98 errorMsg:"+errorMsg);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
				}
			}else if("01".equals(responseTransBean.responseCode)||"02".equals(responseTransBean.responseCode)){
				A.e("Trading-0");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            }else{
				A.e("Trading-1");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,getString(R.string.error_other_code));
			}
		} catch (TimeOutException e1) {
			A.e("Trading-2", e1);
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e1) {
			A.e("Trading-3", e1);
			// errorType 1 is reported as a phone-side MAC error; any other type as an ISO 8583 MAC
			// error.
			if(1 == e1.errorType)
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			else
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
		} catch (Exception e2) {
			A.e("Trading-4", e2);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
		}
	}

	@Override
	protected void onDestroy() {
		if (mc!=null) {mc.cancel();}
		// Worker threads read this field at the moment they post, so after destroy they pass null
		// rather than this activity's handler.
		handler = null;
		super.onDestroy();
	}

	/**
	 * Created while the activity is being built on the main thread, so handleMessage runs on the
	 * UI thread. Every message first clears sending and cancels the countdown, so the timer cannot
	 * open a second failure screen after a result.
	 */
	private Handler handler = new Handler() {
		@Override public void handleMessage(Message msg) {
			sending = false;
			if (mc!=null) {mc.cancel();}
			switch (msg.what) {
				case TRADE_SUCCESS:
					tradeSuccessProcess();
					break;
				case TRADE_FAILED:
					// Also ends the PBOC session on an IC card before the failure screen opens.
					// TRADE_AFTER_FAILED skips that and is posted by steps that already talk to
					// the device after the trade.
					tradeFailedProcess();
					tradeFailedStatus(msg.obj==null?"":(String)msg.obj);
					break;
				case TRADE_AFTER_FAILED:
					tradeFailedStatus(msg.obj==null?"":(String)msg.obj);
					break;
				case START_SIGN:
					beginSignProcess();
					break;
				case TIME_OUT:
					tradeFailedStatus(getString(R.string.error_operator_timeout,getString(R.string.error_net)));
					break;
				case MAC_ERROR_PHONE:
					tradeFailedStatus(getString(R.string.error_trade,getString(R.string.error_phone_mac)));
					break;
				case MAC_ERROR_MSG8583:
					tradeFailedStatus(getString(R.string.error_trade,getString(R.string.error_msg_8583_mac)));
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Magnetic cards go straight to signing. IC cards first run device processing on a new thread,
	 * because that path ends in device calls whose results come back through listeners.
	 */
	private void tradeSuccessProcess(){
		if("IC_CARD".equals(AppContext.cardType)){
			new Thread(){
				@Override
				public void run() {
					try {
						// The response's field 55 is passed to the device twice in the constructor
						// and again through setOnlineData.
						PBOCOnlineData onlineData = new PBOCOnlineData(ICSystemRelated,ICSystemRelated);
						onlineData.setAuthRespCode(responseCode);
						onlineData.setOnlineData(ICSystemRelated);
						A.i("responseCode:"+responseCode+"ICSystemRelated:"+ICSystemRelated);
						onlineProcessSucc(onlineData);
					} catch (Exception e) {
						UIHelper.sendMsgToHandler(handler,TRADE_AFTER_FAILED, getString(R.string.error_call_dev,":E48")+getString(R.string.error_conform_order));
					}
				}
			}.start();

		}else{
			beginSignProcess();
		}
	}

	/**
	 * IC55域签名处理
	 * @param onlineData
	 */
	private void onlineProcessSucc(final PBOCOnlineData onlineData){
		// Every listener path, success or error, ends by posting START_SIGN, so signing always
		// follows. When device processing fails, field55ForSign stays empty and beginSignProcess
		// falls back to AppContext.field55.
		AppContext.AcApi.acI21bOnlineDataProcess(onlineData,new PBOCOnlineDataProcessListener(){
			@Override
			public void onError(int errCode, String errMsg) {
				UIHelper.sendMsgToHandler(handler, START_SIGN);
			}
			@Override
			public void onPBOCOnlineDataProcess(OnlineDataProcessResult lefuOnlineDataProcessResult) {
				byte[] ICData = lefuOnlineDataProcessResult.getiCCardData();
				if (ICData == null) {
					UIHelper.sendMsgToHandler(handler, START_SIGN);
					return;
				}
				// The device's returned IC data becomes a hex string; makeSignIC55 reads the TLV
				// tags from it.
				TCvalue = ISO8583Utile.bytesToHexString(ICData);
				A.i("onPBOCOnlineDataProcess,TCvalue length："+TCvalue.length());
				field55ForSign = makeSignIC55();//获取IC公共数据
				// The PBOC session is stopped only after field55ForSign has been built, and both
				// stop outcomes continue to signing.
				AppContext.AcApi.acI21bPBOCStop(new PBOCStopListener(){
					@Override
					public void onError(int errCode, String errMsg) {
						A.i("交易失败2："+errCode+errMsg);
						UIHelper.sendMsgToHandler(handler, START_SIGN);
					}

					@Override
					public void onPBOCStopSuccess() {
						A.i("emv end..");
						UIHelper.sendMsgToHandler(handler, START_SIGN);
					}
				});
			}
		});
	}

	/**
	 * Sets updateOrders, passes the signature field 55 (IC only), the reference number and a
	 * uniqueSrc key to ICSign, then closes this screen. For example, settlement date "0412" and
	 * reference "123456789012" give uniqueSrc "0412123456789012".
	 */
	private void beginSignProcess(){
		AppContext.updateOrders = true;
		Intent i = new Intent(this, ICSign.class);
		if("IC_CARD".equals(AppContext.cardType)){
			if(TextUtils.isEmpty(field55ForSign)){
				i.putExtra("field55ForSign", AppContext.field55);
			}else{
				i.putExtra("field55ForSign", field55ForSign);
			}
		}
		i.putExtra("uniqueSrc", dateSettlement+retrievalReferenceNumber);
		i.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
		if (mc!=null)
			mc.cancel();
		i.putExtra("activity_flag", "kc");
		startActivity(i);
		finish();
	}

	/**
	 * Suffixes inserted into the error_call_dev text so the screen shows which device step failed.
	 */
	private static final String END_PBOC_ERROR = ":F521";
	private static final String EMV_ENC_ERROR = ":F51";
	/**
	 * Only an IC card needs the device's PBOC session ended; for other cards the thread does
	 * nothing. After a successful end, the device display shows two warning lines for 3 seconds.
	 */
	private void tradeFailedProcess(){
		new Thread(){
			@Override
			public void run() {
				try{
					if("IC_CARD".equals(AppContext.cardType)){
						AppContext.controller.endPBOC(0,new MPOSControllerCallback() {
							@Override
							public void onError(int errorCode, String errorMsg) {
								UIHelper.sendMsgToHandler(handler,TRADE_AFTER_FAILED, getString(R.string.error_call_dev,END_PBOC_ERROR)+errorCode);
							}

							@Override
							public void onEndPBOCSuc() {
								Tools.c821Show(getString(R.string.pos_show_warning_04),getString(R.string.pos_show_warning_05), 3);
							}
						});
					}
				}catch(Exception e){
					A.e("onlineDataProcess error:", e);
					UIHelper.sendMsgToHandler(handler,TRADE_AFTER_FAILED, getString(R.string.error_call_dev,EMV_ENC_ERROR));
				}
			}
		}.start();
	}

	/**
	 * Rebuilds a fixed set of tags from TCvalue as hex TLV, always in the same order. A missing
	 * tag is still written, as the tag followed by length "00". It returns "" when TCvalue is null
	 * or parsing throws.
	 */
	private String makeSignIC55(){
		String result;
		try{
			result = "";
			StringBuilder sb = new StringBuilder();
			if(TCvalue==null) return result;
			Map<String,TlvModel> tlvmap=TlvTools.builderTlvMap(TCvalue);

			final String TAG_9F26 = "9F26";
			TlvModel tlv9F26 = tlvmap.get(TAG_9F26);
			if(tlv9F26!=null){
				// The lengths for 9F26, 95, 9B, 9F36, 82 and 9F37 are fixed strings, and the value
				// is appended as read, without checking its size.
				sb.append("9F2608");
				sb.append(tlv9F26.getValue());
			}else{
				sb.append("9F2600");
			}
			TlvModel tlv95 = tlvmap.get("95");
			if(tlv95!=null){
				sb.append("9505");
				sb.append(tlv95.getValue());
			}else{
				sb.append("9500");
			}
			TlvModel tlv4f = tlvmap.get("4F");
			if(tlv4f!=null){
				String AID = tlv4f.getValue();
				// AID length is counted in bytes from the hex string: "A000000333010101" has 16
				// characters, so 8 bytes, giving "4F08A000000333010101".
				int len = AID.length()/2;
				String lenStr = ISO8583Utile.StringFillLeftZero(Integer.toHexString(len).toUpperCase(), 2);
				sb.append("4F");
				sb.append(lenStr);
				sb.append(AID);
			}else{
				sb.append("4F00");
			}
			TlvModel tlv5F34 = tlvmap.get("5F34");
			String panSn = tlv5F34==null?null:tlv5F34.getValue();
			if(panSn!=null){
				sb.append("5F3402");
				// The card sequence number is left-padded to 4 hex characters to fit the fixed
				// length 02; for example "1" becomes "5F34020001".
				sb.append(ISO8583Utile.StringFillLeftZero(panSn, 4));
			}else{
				sb.append("5F3400");
			}
			TlvModel tlv9B = tlvmap.get("9B");
			String tsi = tlv9B==null?null:tlv9B.getValue();
			if(tsi!=null){
				sb.append("9B02");
				sb.append(tsi);
			}else{
				sb.append("9B00");
			}
			TlvModel tlv9F36 = tlvmap.get("9F36");
			if(tlv9F36!=null){
				sb.append("9F3602");
				sb.append(tlv9F36.getValue());
			}else{
				sb.append("9F3600");
			}

			final String TAG_82 = "82";
			TlvModel tlv82 = tlvmap.get(TAG_82);
			if(tlv82!=null){
				sb.append("8202");
				sb.append(tlv82.getValue());
			}else{
				sb.append("8200");
			}

			final String TAG_9F37 = "9F37";
			TlvModel tlv9F37 = tlvmap.get(TAG_9F37);
			if(tlv9F37!=null){
				sb.append("9F3704");
				sb.append(tlv9F37.getValue());
			}else{
				sb.append("9F3700");
			}

			final String TAG_50 = "50";
			TlvModel tlvAppName = tlvmap.get(TAG_50);
			if(tlvAppName!=null){
				String appName = tlvAppName.getValue();
				int len = appName.length();
				// An odd hex length rounds up to whole bytes: 21 characters become 11 bytes,
				// written as "0B".
				if(len%2 == 0){
					len = len/2;
				}else{
					len = len/2+1;
				}
				String len2Str = ISO8583Utile.StringFillLeftZero(Integer.toHexString(len).toUpperCase(), 2);
				sb.append(TAG_50);
				sb.append(len2Str);
				sb.append(appName);
			}else{
				sb.append("5000");
			}
			result = sb.toString();
		}catch (Exception e) {
			result = "";
			A.e("TC value error data");
		}
		A.i("field55 for sign length:"+result.length());
		return result;
	}

	@Override
	public String generateMacWithPos(String macXORSource) {
		mac = null;
		oldMac = null;
		macFailed = false;
		AppContext.AcApi.acI21bCalculateMac(Tools.hexString2ByteArray(macXORSource + "0000000000000000"), new CalcMacListener() {
			@Override public void onError(int error, String message) {
				A.i("计算mac失败:"+error+","+message);
				macFailed = true;
			}
			@Override public void onCalcMacSucc(byte[] mac) {
				try {
					// US-ASCII is a charset every Java platform must support, so this catch is not
					// reached in practice; if it were, oldMac would stay null and the loop would
					// wait out its limit.
					oldMac = new String(mac,"US-ASCII");
				} catch (UnsupportedEncodingException e) {
				}
				A.i("get mac:"+oldMac);
			}});
		// wait for the asynchronous MAC result; an interrupted sleep does not count as an attempt
		int i = 0;
		// Polls every 200 ms for at most 101 completed sleeps, about 20 seconds, and stops early
		// if the device reports an error. If no mac arrives, null is returned.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				A.i("sleep oldMac"+oldMac+",mac:"+mac);
				if(oldMac!=null){
					mac = oldMac;
					break;
				}
				if(macFailed){
					break;
				}
				i++;
			} catch (InterruptedException e) {
				sending = false;
			}
		}
		A.i("generate mac: " + mac);
		return mac;
	}

	/**
	 * Shared exit for every failure: marks orders for refresh, opens the result screen in the
	 * "fail" state with the reason text, and closes this activity.
	 */
	private void tradeFailedStatus(String reason) {
		AppContext.updateOrders = true;
		sending = false;
		Intent intent = new Intent(this, UIKcSuccessOrFail.class);
		intent.putExtra("state", "fail");
		intent.putExtra("errMsg", reason);
		startActivity(intent);
		finish();
	}



	/**
	 * Counts down on the UI thread. When it finishes, the trade is treated as a network timeout
	 * unless the handler has already cancelled it.
	 */
	class MyCountDown extends CountDownTimer {
		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Whole seconds are truncated: 59,500 ms left shows "59".
			long left = millisUntilFinished / 1000;
			second.setText(left + "");
		}

		@Override
		public void onFinish() {
			second.setText("0");
			if (mc!=null)
				mc.cancel();
			tradeFailedStatus(getString(R.string.error_operator_timeout,getString(R.string.error_net)));
		}
	}

	private void setupView() {
		second = (TextView) findViewById(R.id.second);
	}

	@Override public void onClick(View v) {
		switch (v.getId()) {
			case R.id.contact:
				ContactDialog contactDialog =  new ContactDialog(this,R.style.check_device_dialog);
				contactDialog.show();
				break;
			case R.id.swipe_continue:
				// A VIP flag of "S" or "Y" returns to the VIP consume screen with its content. Any
				// other flag returns to the standard consume screen.
				if(TextUtils.equals("S", AppContext.getVipFlag())|| TextUtils.equals("Y", AppContext.getVipFlag())){
					Intent vipIntent = new Intent(this, ConsumeScreenVip.class);
					vipIntent.putExtra("content", AppContext.getVipContent());
					startActivity(vipIntent);
				}else{
					startActivity(new Intent(this, ConsumeScreen.class));
				}
				finish();
				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the key, so volume keys and back do nothing beyond what is
		// written here.
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN||keyCode==KeyEvent.KEYCODE_VOLUME_UP) {
			// volume keys are consumed
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			// Back is blocked while the trade is in flight; afterwards it returns to the consume
			// screen the same way swipe_continue does.
			if (sending) {
				Tools.showToast(ICKcTrading.this, getString(R.string.trading));
			} else {
				if(TextUtils.equals("S", AppContext.getVipFlag())||TextUtils.equals("Y", AppContext.getVipFlag())){
					Intent vipIntent = new Intent(this, ConsumeScreenVip.class);
					vipIntent.putExtra("content", AppContext.getVipContent());
					startActivity(vipIntent);
				}else{
					startActivity(new Intent(this, ConsumeScreen.class));
				}
				finish();
			}
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	// decides whether the location data should be sent again, based on the last send time
	private boolean needSendBaseStationInfo(){
		// The stored time is read as "yyyy-MM-dd HH:mm:ss", split on the space. No stored time, or
		// a different day, means send now and save the current time as the new send time.
		boolean isSend = true;
		String sendTime = AppContext.getLastLocateTime();
		A.i("field63 sendTime:"+sendTime);
		if("".equals(sendTime)){
			isSend = true;
			AppContext.setLastLocateTime(this);
			A.i("no send time saved! sending..");
		}else{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.US);
			String nowDate = sdf.format(new Date());
			String sendDate = sendTime.split(" ")[0];
			if(!nowDate.equals(sendDate)){
				AppContext.setLastLocateTime(this);
				isSend = true;
				A.i("no current day! sending..");
			}else{
				// On the same day, only the clock times are compared. Dates parsed from "HH:mm:ss"
				// share one base day, and Date.compareTo returns exactly -1 when the second time
				// is later.
				sdf = new SimpleDateFormat("HH:mm:ss",Locale.US);
				Date sendTimed= null;
				Date nowTimed = null;
				Date timeCompare18 = null;
				Date timeCompare12 = null;
				Date timeCompare06 = null;
				try {
					sendTimed = sdf.parse(sendTime.split(" ")[1]);
					nowTimed = sdf.parse(sdf.format(new Date()));
					timeCompare18 = sdf.parse("18:00:00");
					timeCompare12 = sdf.parse("12:00:00");
					timeCompare06 = sdf.parse("06:00:00");
				} catch (ParseException e) {
					A.e("Trading-6", e);
				}

				// Boundaries are exclusive. A send at exactly 18:00:00 falls into the 12:00–18:00
				// branch, and a send at or before 06:00:00 never resends that day.
				if(timeCompare18.compareTo(sendTimed)==-1){//send time > 18:00
					isSend = false;
					A.i("send time > 18:00!");
				}else if(timeCompare12.compareTo(sendTimed)==-1){// 18:00 >  send time > 12:00
					// Sent at 13:05: now 18:30 gives true and saves the new time; now 17:00 gives
					// false.
					if(timeCompare18.compareTo(nowTimed)==-1){// now time  > 18:00
						isSend = true;
						AppContext.setLastLocateTime(this);
						A.i("send time 12:00 - 18:00 and now time > 18:00 sending..");
					}else{
						isSend =false;
						A.i("send time 12:00 - 18:00 and now time < 18:00");
					}
				}else if(timeCompare06.compareTo(sendTimed)==-1){// 12- 6
					if(timeCompare12.compareTo(nowTimed)==-1){// now time > 12:00
						isSend = true;
						AppContext.setLastLocateTime(this);
						A.i("send time 06:00 - 12:00 and now time > 12:00  sending..");
					}else{// < 12
						isSend =false;
						A.i("send time 06:00 - 12:00 and now time < 12:00");
					}
				}else{// 6 >
					isSend = false;
				}
			}
		}
		return isSend;
	}
}
