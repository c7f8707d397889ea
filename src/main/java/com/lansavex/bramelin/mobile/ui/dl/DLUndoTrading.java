/*
 * Runs the void of an earlier card purchase and shows its result on one screen. onCreate lays out
 * the views and calls undoTrading, which checks the network and the reader link, starts a 60
 * second countdown and builds, sends and decodes an ISO 8583 void request on a worker thread. The
 * worker posts a result code to the handler, which clears sending, cancels the countdown and shows
 * the success or failure screen. For IC cards, the host's response code is then passed back to the
 * reader. generateMacWithPos is the InteractWithPos hook that gets a MAC from the reader while a
 * message is built.
 */
package com.lansavex.bramelin.mobile.ui.dl;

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

public class DLUndoTrading extends Activity implements
		View.OnClickListener, InteractWithPos {
	private RelativeLayout contentRL;
	private TextView tradeTitle;
	private ImageView transactionResult;
	private TextView countDownLabel;
	private TextView second;
	private TextView secondLabel;
	private Button backBtn;
	private TextView failLabel;
	private TextView failReason;
	/**
	 * Holds the MAC that generateMacWithPos returns; it is copied from oldMac once the reader
	 * answers.
	 */
	private String mac=null;
	/**
	 * Volatile because the reader callback writes it on its own thread while generateMacWithPos
	 * polls it on the calling thread.
	 */
	private volatile String oldMac=null;
	/**
	 * The codes below are msg.what values posted to handler, one per kind of outcome.
	 */
	private static final int TRADE_SUCCESS = 100;
    private static final int TRADE_FAILED = -100;
	private static final int TRADE_AFTER_FAILED = -101;
	private static final int DEVICE_ERROR = -102;
	private static final int TIME_OUT = -200;
	private static final int MAC_ERROR_MSG8583 = -700;
	private static final int MAC_ERROR_PHONE = -600;
	private MyCountDown countDown;
	private String responseCode;
	/**
	 * True while a request is outstanding; while it is set, the back key only shows a toast
	 * instead of closing the screen.
	 */
	private boolean sending = true;
	/**
	 * Created at field init in the activity, so it runs on the main thread. Every message clears
	 * sending and cancels the countdown first, so the timer's onFinish cannot replace a result
	 * that has already been shown.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			sending = false;
			if (countDown != null) {
				countDown.cancel();
			}
			switch (msg.what) {
              case  TRADE_SUCCESS:
                tradeSuccessProcess();
                break;
              case  TRADE_FAILED:
				  tradeFailedProcess(msg.obj == null ? "" : (String) msg.obj);
                break;
              case  TRADE_AFTER_FAILED:
                  tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
                  break;
              case  DEVICE_ERROR:
                  // The device error text is formatted with an empty argument, and the detail
                  // passed in msg.obj is appended after it.
                  String errorMessage = getString(R.string.error_call_dev, "");
                  errorMessage = errorMessage + (msg.obj == null ? "" : (String) msg.obj);
                  tradeFailedStatus(errorMessage);
                  break;
			  case TIME_OUT:
				 tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
				  break;
			  case MAC_ERROR_PHONE:
				  tradeFailedStatus(getString(R.string.error_trade,getString(R.string.error_phone_mac)));
		    	  break;
			  case MAC_ERROR_MSG8583:
				  tradeFailedStatus(getString(R.string.error_trade,getString(R.string.error_msg_8583_mac)));
		    	  break;
            }
         }
     };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_transaction_layout);
		setupView();
		undoTrading();
	}

	/**
	 * Failure screens are shown synchronously here, so setupView must already have run.
	 */
	private void undoTrading() {
		if (MeTools.isNetAvail(this)) {
			if(MeTools.checkBtLink(MeDevizeType.DL)){
				// 60000 ms in total, ticking every 1000 ms; the countdown runs alongside the
				// network request and shows the timeout screen if no result arrives first.
				countDown = new MyCountDown(60000, 1000);
				countDown.start();
				sending = true;
				// The request runs off the main thread. Any exception that escapes
				// sendUnTradingData, such as one thrown while the beans are built before its try
				// block, becomes a TRADE_FAILED with ":E54".
				new Thread(){
					@Override
					public void run() {
						try{
							sendUnTradingData();
						}catch(Exception e){
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E54");
						}
					}
				}.start();
			}else{
				sending = false;
				tradeFailedStatus(getString(R.string.device_out));
			}
		} else {
			// Neither branch starts a request, so both clear sending.
			sending = false;
			tradeFailedStatus(getString(R.string.network_not_connected));
		}
	}

	/**
	 * Fills the void request from purchase data held in AppContext, sends it and posts exactly one
	 * handler message for the outcome.
	 */
	private void sendUnTradingData() {
		ExtendPayBean extendPayBean = new ExtendPayBean();
		UnionPayBean unionPayBean = new UnionPayBean();
		extendPayBean.setTransType(TransType.PURCHASE_VOID);
		unionPayBean.setProcessCode("200000");
		unionPayBean.setAmount(AppContext.purchaseVoidAmount);
		unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);

		// A PIN block of all F marks a card used without a PIN. Card types other than these two
		// get no entry mode or PIN fields at all.
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                unionPayBean.setPosEntryModeCode("022"); //用户未输入密码
            } else {
                unionPayBean.setPosEntryModeCode("021"); //用户输入密码
                unionPayBean.setPin(AppContext.pinBlock); //设置pin block
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
        } else if ("IC_CARD".equals(AppContext.cardType)) {
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                unionPayBean.setPosEntryModeCode("052"); //用户未输入密码
            } else {
                unionPayBean.setPosEntryModeCode("051"); //用户输入密码
                unionPayBean.setPosPinCaptureCode("12"); //设置捕获PIN的最大允许PIN长度
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
            // PAN, expiry, card sequence number and the IC capability fields are set only for IC
            // cards.
            unionPayBean.setPan(AppContext.debitCardNoField2);
            unionPayBean.setDateExpiration(AppContext.validity);
            unionPayBean.setCardSequenceNumber(AppContext.panSerial);
            unionPayBean.setNetMngInfoCode("000");
            unionPayBean.setTerminalAbility("5"); //5:设置处理IC卡和磁卡功能
            unionPayBean.setCardConditionCode("0"); //0：可终止 ICC 设备
        }
		// These fields are common to both card types. The void points back to the original sale
		// through its reference number, batch number and trace number.
		unionPayBean.setPosConditionCode("00");
		unionPayBean.setTrack2(AppContext.track2Data);
		unionPayBean.setRetrievalReferenceNumber(AppContext.purchaseVoidOrderNo);
		unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
		unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
		unionPayBean.setCurrencyCode("156");
		unionPayBean.setMsgTypeCode("23");
		unionPayBean.setBatchNo(AppContext.batchNo);
		unionPayBean.setSourceBatchNo(AppContext.purchaseVoidbatchNo);
		unionPayBean.setSourcePosRequestId(AppContext.purchaseVoidTrackNo);
		extendPayBean.setUnionPayBean(unionPayBean);
		try {
			// Passes this activity as the InteractWithPos so that the MAC can come from the
			// reader.
			byte[] sendData = PosMessageEncoder.encoding(extendPayBean, DLUndoTrading.this);
			RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			requestTransBean.setData(sendData);
			BusinessTransImpl businessTransImpl = new BusinessTransImpl();
			ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);
			// Two checks: the transport code must be "00", and then the decoded 8583 reply must
			// also carry "00". responseCode is kept in a field because processIcCard later hands
			// it to the reader.
			if ("00".equals(responseTransBean.responseCode)) {
				UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, DLUndoTrading.this);
				responseCode = resBean.getResponseCode();
				if ("00".equals(responseCode)) {
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				} else {
					// A host decline is turned into readable text through the code map for the
					// TRANS type.
					String errorMsg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
				}
			} else if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
			} else {
                MeA.e("UndoTrading-641");
				UIHelper.sendMsgToHandler(handler,TRADE_FAILED,getString(R.string.error_other_code));
			}
		} catch (TimeOutException e) {
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
			// errorType 1 is reported as a phone-side MAC error; every other value is reported as
			// an 8583 message MAC error.
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch(Exception e){
            MeA.e("UndoTrading-23", e);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
		}
	}

	@Override
	public String generateMacWithPos(String macXORSource) {
		oldMac = null;
		mac = null;
		// A one-element array lets the anonymous callback record an error that the polling loop
		// can read.
		final String[] macError = new String[1];
		AppContext.dlController.calculateMac(MeTools.hexString2ByteArray(macXORSource + "0000000000000000"),new CalcMacListener() {
			@Override
			public void onError(int errCode, String msg) {
				macError[0] = errCode + " " + msg;
			}
			@Override
			public void onCalcMacSucc(byte[] result) {
				oldMac = DCCharUtils.showResult16Str(result);
			}
		});
		// Polls every 200 ms for up to 101 rounds, about 20 seconds. Both values are cleared
		// first, so any MAC ends the wait. A device error ends the wait with an exception, and on
		// timeout null is returned.
		for (int i=0; i<=100; ) {
			try{
				Thread.sleep(200);
				if (macError[0] != null) {
					throw new IllegalStateException("calculateMac error: " + macError[0]);
				}
				//判断oldMac是否有值,如果有才返回,否则继续线程等待
				if(oldMac!=null){
					mac = oldMac;
					break;
				}
				++i;
			}catch(InterruptedException e){}
		}
		return mac;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.swipe_continue: //返回按钮(当交易完成时可点击)
			finish();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (sending) {
			    MeTools.showToast(this,getString(R.string.trading));
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Used for TRADE_FAILED, which covers host declines and local errors alike. IC cards still get
	 * the reader follow-up, and the order list is flagged for refresh.
	 */
	private void tradeFailedProcess(String result){
        if ("IC_CARD".equals(AppContext.cardType)) {
            processIcCard();
        }
        sending = false;
		AppContext.updateOrders = true; //交易列表更新标识
        tradeFailedStatus(result);
	}

    /**
     * Changes only the views; it does not touch updateOrders or the IC reader, so network, device
     * and timeout failures use it directly.
     */
    private void tradeFailedStatus(String result){
		contentRL.setBackgroundResource(R.drawable.check_blank_bg);
		countDownLabel.setVisibility(RelativeLayout.GONE);
		second.setVisibility(RelativeLayout.GONE);
		secondLabel.setVisibility(RelativeLayout.GONE);
		backBtn.setVisibility(RelativeLayout.VISIBLE);
		transactionResult.setVisibility(RelativeLayout.VISIBLE);
		tradeTitle.setText(getString(R.string.transaction_error));
		failLabel.setVisibility(RelativeLayout.VISIBLE);
		failReason.setVisibility(RelativeLayout.VISIBLE);
		transactionResult.setImageResource(R.drawable.wrong);
		failReason.setText(result);
	}

    /**
     * 交易成功流程
     */
	private void tradeSuccessProcess() {
        if ("IC_CARD".equals(AppContext.cardType)) {
			processIcCard();
		}
		sending = false;
		AppContext.updateOrders = true; //交易列表更新标识
		tradeSuccessStatus();
	}

	/**
	 * The success title is tinted orange (255, 108, 0), and the countdown and failure views are
	 * hidden.
	 */
	private void tradeSuccessStatus(){
		contentRL.setBackgroundResource(R.drawable.traded_success_bg);
		tradeTitle.setText(getString(R.string.repeal_succecss));
		tradeTitle.setTextColor(Color.rgb(255, 108, 0));
		transactionResult.setVisibility(RelativeLayout.VISIBLE);
		transactionResult.setImageResource(R.drawable.success);
		countDownLabel.setVisibility(RelativeLayout.GONE);
		second.setVisibility(RelativeLayout.GONE);
		secondLabel.setVisibility(RelativeLayout.GONE);
		failLabel.setVisibility(RelativeLayout.GONE);
		failReason.setVisibility(RelativeLayout.GONE);
		backBtn.setVisibility(RelativeLayout.VISIBLE);
	}

	/**
	 * Hands the host response code to the reader on a new thread. If no reply was decoded,
	 * responseCode is still null here. Reader errors post TRADE_AFTER_FAILED, which replaces the
	 * screen already shown with a failure that asks the user to check the order.
	 */
	private void processIcCard() {
		new Thread() {
			@Override
			public void run() {
				try{
					PBOCOnlineData onlineData = new PBOCOnlineData();
					onlineData.authRespCode = responseCode;
					AppContext.dlController.onlineDataProcess(onlineData, new PBOCOnlineDataProcessListener() {
						@Override
						public void onError(int errCode, String msg) {
							UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,getString(R.string.error_call_dev, ":E58#") + errCode
                                    + getString(R.string.error_conform_order));
						}
						@Override
						public void onPBOCOnlineDataProcess(OnlineDataProcessResult result) { }
					});
				}catch(Exception e){
                    UIHelper.sendMsgToHandler(handler,TRADE_AFTER_FAILED,getString(R.string.error_call_dev, ":E59") + getString(R.string.error_conform_order));
					MeA.e("onlineDataProcess error:", e);
				}
			}
		}.start();
	}

	/**
	 * Caches the views of me_transaction_layout; they are used both by the countdown ticks and by
	 * the result screens.
	 */
	private void setupView() {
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

	/**
	 * Counts down the seconds left for the request and shows the timeout screen when it runs out.
	 */
	class MyCountDown extends CountDownTimer{
        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        public void onTick(long millisUntilFinished) {
            // Integer division rounds down, so 59400 ms left is shown as 59.
            long time = millisUntilFinished / 1000;
            second.setText(""+time);
        }

        public void onFinish() {
        	// Shows the same timeout screen as TIME_OUT and clears sending, as the handler does.
        	if(countDown != null) {
        		countDown.cancel();
        	}
        	sending = false;
        	tradeFailedStatus(getString(R.string.error_operator_timeout,getString(R.string.error_net)));
        }
    }

	@Override
	protected void onDestroy() {
		// Cancelling here stops onTick and onFinish from updating views after the activity is
		// gone.
		if (countDown != null) {
			countDown.cancel();
		}
		handler = null;
		super.onDestroy();
	}

}
