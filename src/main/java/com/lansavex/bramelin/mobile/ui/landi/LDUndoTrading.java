/*
 * Runs a purchase-void (undo) of an earlier card payment and shows whether it succeeded. When the
 * network and the card reader link are both up, it starts a 60-second on-screen countdown. A
 * worker thread then builds an ISO 8583 void message from values held in AppContext, sends it and
 * decodes the reply. The worker posts one result code to a handler on the main thread, which
 * redraws the screen. For IC cards, the reader is then given the response code and field 55 data.
 * The shared sending flag controls whether the back key may close the screen.
 */
package com.lansavex.bramelin.mobile.ui.landi;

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

import com.landicorp.android.mpos.reader.PBOCOnlineDataProcessListener;
import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult;
import com.landicorp.android.mpos.reader.model.PBOCOnlineData;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.client.bean.request.RequestTransBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.lansavex.bramelin.mobile.client.business.BusinessTransImpl;
import com.lansavex.bramelin.mobile.client.core.TimeOutException;
import com.lansavex.bramelin.mobile.iso8583.ExtendPayBean;
import com.lansavex.bramelin.mobile.iso8583.InteractWithPos;
import com.lansavex.bramelin.mobile.iso8583.PosMessageDecoder;
import com.lansavex.bramelin.mobile.iso8583.PosMessageEncoder;
import com.lansavex.bramelin.mobile.iso8583.UnionPayBean;
import com.lansavex.bramelin.mobile.iso8583.utils.MacCheckException;
import com.lansavex.bramelin.mobile.iso8583.utils.TransType;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.lansavex.bramelin.mobile.widget.ContactDialog;

import java.io.UnsupportedEncodingException;

public class LDUndoTrading extends Activity implements View.OnClickListener, InteractWithPos{
	private RelativeLayout contentRL;
	private TextView tradeTitle;
	private ImageView transactionResult;
	private ImageView contact;  
	private TextView countDownLabel, secondLabel;
	private TextView second;
	private Button backBtn;
	
	private TextView failLabel,failReason;
	
	/**
	 * Result codes posted from worker threads to the handler. Every negative value is a failure
	 * that maps to its own message text.
	 */
	private static final int TRADE_SUCCESS = 100;
	private static final int TRADE_FAILED = -100;
	private static final int TRADE_AFTER_FAILED = -101;
	private static final int DEVICE_ERROR = -102;
	private static final int TIME_OUT = -200;
	private static final int MAC_ERROR_PHONE = -600; // 手机端Mac错误
	private static final int MAC_ERROR_MSG8583 = -700; // 8583报文计算的Mac不一致
	
	private MyCountDown countDownTimer;
	
	/**
	 * The MAC returned by the previous generateMacWithPos call. The polling loop compares against
	 * it to tell a fresh callback value from a stale one.
	 */
	private String mac = null;
	
	/**
	 * Written on the reader's callback thread and read by the polling loop, hence volatile.
	 */
	private volatile String oldMac = null;
	private volatile boolean macFailed = false;
	
	/**
	 * Set by the worker from the decoded 8583 reply and read later by processIcCard. It stays null
	 * if the exchange fails before a reply is decoded.
	 */
	private String responseCode;

	/**
	 * True while a request is outstanding. During that time the back key only shows a toast.
	 */
	private boolean sending = true;
	
	/**
	 * Built as a field of the activity, so it is bound to the main looper. For every result it
	 * first clears sending and cancels the countdown, so the timer's onFinish cannot overwrite the
	 * outcome shown. Only TRADE_SUCCESS and TRADE_FAILED go through the process methods, which
	 * finish IC-card handling and set updateOrders. The other codes only redraw the failure
	 * status.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			sending = false;
			if (null != countDownTimer) {
				countDownTimer.cancel();
			}
			switch (msg.what) {
				case TRADE_SUCCESS:
					tradeSuccessProcess();
					break;
				case TRADE_FAILED:
					tradeFailedProcess(null == msg.obj ? "" : (String) msg.obj);
					break;
				case TRADE_AFTER_FAILED:
					tradeFailedStatus(null == msg.obj ? "" : (String) msg.obj);
					break;
				case DEVICE_ERROR:
					String tips = getString(R.string.error_call_dev,"");
					tradeFailedStatus(tips + (null == msg.obj ? "" : (String) msg.obj));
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
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_transaction_layout);	
		// The views must be bound before undoTrading runs, because its early-failure branches draw
		// on them straight away.
		setupView();
        undoTrading();
	}
	
	/**
     * 撤销交易
     */
    private void undoTrading() {
    	// The network is checked before the reader link. If either check fails, the failure screen
    	// is shown at once and no worker thread starts.
    	if(MeTools.isNetAvail(this)){
    		if (MeTools.checkBtLink(MeDevizeType.M35)) {
    			// 60,000 ms with 1,000 ms ticks, started before the worker so the countdown runs
    			// alongside the network exchange.
    			countDownTimer = new MyCountDown(60000L, 1000L);
        		countDownTimer.start();
        		sending = true;
        		// The encoding, network send and MAC polling all block, so they run off the main
        		// thread.
        		new Thread(){
					@Override
					public void run() {
						try {
							sendUnTradingData();
						} catch (Exception e) {
							// Catches anything that escapes sendUnTradingData.
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E54");
						}	
					}
    			}.start();
    		}else{
    			sending = false;
    			tradeFailedStatus(getString(R.string.device_out));
    		}
    	}else{
    		sending = false;
    		tradeFailedStatus(getString(R.string.network_not_connected));
    	}
    }

    /**
     * Runs on the worker thread. Every path, including each caught exception, posts exactly one
     * result code to the handler.
     */
    private void sendUnTradingData(){
    	ExtendPayBean extendPayBean = new ExtendPayBean();
    	UnionPayBean unionPayBean = new UnionPayBean();
    	extendPayBean.setTransType(TransType.PURCHASE_VOID); // 消费撤销
    	
		unionPayBean.setProcessCode("200000"); // 200000:消费撤销
		unionPayBean.setAmount(AppContext.purchaseVoidAmount); // 交易金额
		unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber); // 系统跟踪号
		// The entry mode depends on card type and on whether pinBlock is all F's, which means no
		// PIN. For example, an IC card with a real PIN block gives "051" plus the PIN, capture
		// code and security info. A card type other than these two sets no entry mode at all.
		if("MAGNETIC_CARD".equals(AppContext.cardType)){ // 刷卡
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				unionPayBean.setPosEntryModeCode("022"); // 022:磁条,无PIN
			}else{
				unionPayBean.setPosEntryModeCode("021"); // 021:磁条+PIN
				unionPayBean.setPin(AppContext.pinBlock); // PIN
				unionPayBean.setSecurityControlInfo("2000000000000000"); // 安全控制信息
			}
		}else if("IC_CARD".equals(AppContext.cardType)){ // 插卡
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				unionPayBean.setPosEntryModeCode("052"); // 052:IC卡,无PIN
			}else{
				unionPayBean.setPosEntryModeCode("051"); // 051:IC卡+PIN
				unionPayBean.setPosPinCaptureCode("12"); // 密码最大长度
				unionPayBean.setPin(AppContext.pinBlock);// PIN
				unionPayBean.setSecurityControlInfo("2000000000000000"); // 安全控制信息
			}
			// Account number, expiry and sequence number are sent only for IC cards.
			unionPayBean.setPan(AppContext.debitCardNoField2); // 主账号
			unionPayBean.setDateExpiration(AppContext.validity); // 卡有效期
			unionPayBean.setCardSequenceNumber(AppContext.panSerial); // 卡片序列号
			unionPayBean.setNetMngInfoCode("000"); // 固定填写000
			unionPayBean.setTerminalAbility("5"); // 终端输入能力
			unionPayBean.setCardConditionCode("0"); // 卡片条件代码
		}
		
		// These fields are set for every card type.
		unionPayBean.setPosConditionCode("00"); // 服务点条件代码
		unionPayBean.setTrack2(AppContext.track2Data); // 二磁道数据
		unionPayBean.setRetrievalReferenceNumber(AppContext.purchaseVoidOrderNo); // 检索参考号
		unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode()); // 服务点终端码
		unionPayBean.setCardAcceptorId(AppContext.getStoreCode()); // 服务点编码
		unionPayBean.setCurrencyCode("156"); // 人民币
		unionPayBean.setMsgTypeCode("23"); // 23:撤消类交易
		unionPayBean.setBatchNo(AppContext.batchNo); // 批次号
		// The batch number and trace number of the original purchase tie this void to it.
		unionPayBean.setSourceBatchNo(AppContext.purchaseVoidbatchNo);
		unionPayBean.setSourcePosRequestId(AppContext.purchaseVoidTrackNo);
		extendPayBean.setUnionPayBean(unionPayBean);
		
    	try {
			// The activity itself is passed as the InteractWithPos, whose generateMacWithPos
			// computes MACs on the card reader.
			byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);
			RequestTransBean requestTransBean = new RequestTransBean();
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			requestTransBean.setData(sendData);
			BusinessTransImpl businessTransImpl = new BusinessTransImpl();
			ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);
			// The code is checked at two levels. The transport code "00" means the exchange
			// completed, and only then is the 8583 reply decoded. Its own response code "00" means
			// the void was approved, and any other code is turned into text through mEMsgCodeMap.
			if("00".equals(responseTransBean.responseCode)){ // 无发送或接收错误类错误
				UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
				responseCode = resBean.getResponseCode();
				if("00".equals(responseCode)){
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				}else{
					String errorMsg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
				}
			}else if("01".equals(responseTransBean.responseCode)||// 手机端Mac校验失败
					"02".equals(responseTransBean.responseCode)){
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
			}else{
				MeA.e("UndoTrading-641");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
			}
		} catch (TimeOutException e) {
			// A network timeout shows a timeout message and does not run the IC-card completion.
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
			// An errorType of 1 is a phone-side MAC error. Any other value is reported as an 8583
			// MAC mismatch.
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			}else {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		}
    	 catch (Exception e) {
    		 // Any other exception, including a decoding failure, ends as a generic TRADE_FAILED.
    		 MeA.e("UndoTrading-23", e);
    		 UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
		}
    }
    
	@Override
	public String generateMacWithPos(String macXORSource) {
		// The flag is reset so that a reader error from an earlier call does not abort this one.
		// The method blocks its calling thread for up to about 20 s while the reader replies.
		macFailed = false;
		// Sixteen hex zeros (8 bytes) are appended before the hex-to-byte conversion. For example,
		// the source "1A2B" becomes "1A2B0000000000000000", which is 10 bytes.
		AppContext.landiMPOS.calculateMac(MeTools.hexString2ByteArray((macXORSource + "0000000000000000")),
				  new BasicReaderListeners.CalcMacListener() {
						@Override
						public void onError(int errorCode, String errorMsg) {
	    					MeA.i("\u8ba1\u7b97mac\u5931\u8d25:" + errorCode + "," + errorMsg);
	    					macFailed = true;
						}
						@Override
						public void onCalcMacSucc(byte[] mac) {
							try {
								// The reader's MAC bytes are treated as ASCII text. If the
								// decoding throws, oldMac keeps its earlier value.
								oldMac = new String(mac, "US-ASCII");
							} catch (UnsupportedEncodingException e) {
							}
							MeA.i("get mac:" + oldMac);
						}
				 });
		// 等待回调更新oldMac
		int count = 0;
		// Polls every 200 ms, up to 101 times (about 20 s), for the reader callback. It stops
		// early only when oldMac differs from the value returned last time, and a reader error ends
		// it with an exception, as does running out of polls.
		while (count <= 100) {
			try {
				Thread.sleep(200);
				MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);
				if (macFailed) {
					throw new IllegalStateException("calculate mac failed");
				}
				if (null != oldMac && !oldMac.equals(mac)) {
					// The value is saved so that the next call can recognise it as stale.
					mac = oldMac;
					break;
				}
			} catch (InterruptedException e) {
				// An interrupted sleep skips the increment, so it does not count toward the
				// 101-poll limit.
				continue;
			}
			count = count+1;
		}
		// Count reaches 101 only when the loop ran out without a break.
		if (count > 100) {
			throw new IllegalStateException("mac not returned by reader");
		}
		MeA.i("generate mac: " + mac);
		return mac;
	}
	
	@Override
	public void onClick(View view){
		// The contact icon opens a contact dialog. The result screen's back button
		// (swipe_continue) closes the activity.
		switch(view.getId()){
			case R.id.contact:
				ContactDialog contactDialog = new ContactDialog(this,R.style.check_device_dialog);
				contactDialog.show();
				break;
			case R.id.swipe_continue:
				finish();
				break;
		}		
	}
	
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The volume keys are consumed and do nothing. Back closes the screen only after a result
        // is known.
        boolean ret = true;
        switch (keyCode) {
	        case KeyEvent.KEYCODE_VOLUME_DOWN:
	        case KeyEvent.KEYCODE_VOLUME_UP:
	        	break;
	        case KeyEvent.KEYCODE_BACK:
	        	if(sending){
	        		MeTools.showToast(LDUndoTrading.this,getString(R.string.trading));
	        	}else{
	        		finish();
	        	}
	        	break;
	        default:
	            ret = super.onKeyDown(keyCode, event);
	            break;
        }
        return ret;
    }
	
	/**
	 * Reached both for a server decline and for errors where no reply was decoded. In both cases
	 * an IC card still gets the completion step on the reader.
	 */
	private void tradeFailedProcess(String msg) {
		if ("IC_CARD".equals(AppContext.cardType)) {
			processIcCard();
		}
		sending = false;
		AppContext.updateOrders = true;
		tradeFailedStatus(msg); // 显示失败状态
	}
	
	/**
	 * Hides the countdown and shows the failure icon, the reason, the contact icon and the back
	 * button.
	 */
	private void tradeFailedStatus(String reason){	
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
		contact.setVisibility(View.VISIBLE);
		failReason.setText(reason);
	}
	
	/**
	 * Mirrors tradeFailedProcess but draws the success layout.
	 */
	private void tradeSuccessProcess(){
		if ("IC_CARD".equals(AppContext.cardType)) {
			processIcCard();
		}
		sending = false;
		AppContext.updateOrders = true;
        tradeSuccessStatus(); // 显示成功状态
	}
	
	private void tradeSuccessStatus(){
		contentRL.setBackgroundResource(R.drawable.traded_success_bg);
		tradeTitle.setText(getString(R.string.repeal_succecss));
		// An orange title colour marks success.
		tradeTitle.setTextColor(Color.rgb(255, 108, 0));
		transactionResult.setVisibility(View.VISIBLE);
		transactionResult.setImageResource(R.drawable.success);
		countDownLabel.setVisibility(View.GONE);
		second.setVisibility(View.GONE);
		secondLabel.setVisibility(View.GONE);
		failLabel.setVisibility(View.GONE);
		failReason.setVisibility(View.GONE);
		backBtn.setVisibility(View.VISIBLE);
		contact.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Passes the host response code and AppContext.field55 to the reader on its own thread. Its
	 * errors are posted as TRADE_AFTER_FAILED, which only redraws the status, so processIcCard is
	 * not started a second time. The success callback does nothing.
	 */
	private void processIcCard() {
		new Thread() {
			@Override
			public void run() {
				try {
					PBOCOnlineData onlineData = new PBOCOnlineData();
					onlineData.setAuthRespCode(((MeTools.getBytes(responseCode))));
					onlineData.setOnlineData(MeTools.getBytes(AppContext.field55));

					MeA.i("undo trading, responseCode:" + responseCode);
					AppContext.landiMPOS.onlineDataProcess(onlineData, new PBOCOnlineDataProcessListener() {
						@Override
						public void onError(int errorCode, String errorMessage) {
							UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
									getString(R.string.error_call_dev,":E58#") + errorCode + getString(R.string.error_conform_order));
						}
						@Override
						public void onPBOCOnlineDataProcess(OnlineDataProcessResult arg0) {}
					});
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,getString(R.string.error_call_dev,":E59") + getString(R.string.error_conform_order));
					MeA.e("onlineDataProcess error:", e);
				}
			}
		}.start();
	}
	
	/**
	 * Must run after setContentView, or findViewById finds none of these views.
	 */
	private void setupView(){
		contentRL = (RelativeLayout) findViewById(R.id.content);
		tradeTitle = (TextView) findViewById(R.id.title);
		transactionResult = (ImageView) findViewById(R.id.transaction_result);
		contact = (ImageView) findViewById(R.id.contact);
		countDownLabel = (TextView) findViewById(R.id.count_down);
		second = (TextView) findViewById(R.id.second);
		secondLabel = (TextView) findViewById(R.id.secondLabel);
		backBtn = (Button) findViewById(R.id.swipe_continue);
		
		failLabel = (TextView) findViewById(R.id.fail_label);
		failReason = (TextView) findViewById(R.id.fail_reason);
		
		contact.setOnClickListener(this);
		backBtn.setOnClickListener(this);
	}
	
	@Override
	protected void onDestroy() {
		// Cancelling the timer stops any further tick or onFinish on a destroyed screen.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		handler = null;
		super.onDestroy();
	}

	class MyCountDown extends CountDownTimer {
		
        /**
         * @param millisInFuture    The number of millis in the future from the call
         *   to {@link #start()} until the countdown is done and {@link #onFinish()}
         *   is called.
         * @param countDownInterval The interval along the way to receive
         *   {@link #onTick(long)} callbacks.
         */
        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }
        
		@Override
        public void onTick(long millisUntilFinished) {
            // Whole seconds are shown rounded down. For example, 45,300 ms left shows "45".
            long time = millisUntilFinished / 1000;
            second.setText(time+"");
        }
		
		@Override
        public void onFinish() {
			// After 60 s with no result, a network timeout is shown. The worker thread is not
			// stopped, so a result that arrives later still goes through the handler and redraws
			// the screen.
			if (null != countDownTimer) {
				countDownTimer.cancel();
			}
			sending = false;
			tradeFailedStatus(getString(R.string.error_operator_timeout,getString(R.string.error_net)));
		}
	}
	
}
