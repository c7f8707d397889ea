/*
 * Runs a card balance inquiry through a paired card-reader device and shows the result. On
 * creation it checks the network and the device link, starts a 60-second countdown and builds and
 * sends an ISO 8583 balance request on a worker thread. The worker posts a result code to the
 * main-thread handler, which cancels the countdown and swaps the screen to a result or failure
 * layout; for IC cards it also passes the host response code back to the reader. The `sending`
 * flag is shared by the worker path, the handler, the countdown and the back key, so whichever of
 * the handler or the countdown ends the query first decides the outcome shown.
 */
package com.bramelin.mobile.ui.dl;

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

import com.zaldalia.p27.lib.lefu.CalcMacListener;
import com.zaldalia.p27.lib.lefu.OnlineDataProcessResult;
import com.zaldalia.p27.lib.lefu.PBOCOnlineData;
import com.zaldalia.p27.lib.lefu.PBOCOnlineDataProcessListener;
import com.zaldalia.p27.lib.util.DCCharUtils;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.LefuLogger;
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
import java.util.Date;

public class DLBalanceQuery extends Activity implements InteractWithPos, View.OnClickListener
{
	/**
	 * Handler message codes: zero is success and every negative value is a kind of failure.
	 */
	private static final int TRADE_SUCCESS = 0;
	
	private static final int TRADE_FAILED = -1;
	
	/**
	 * 通讯超时
	 */
	private static final int TIME_OUT = -2;
	
	/**
	 * 手机卡MAC校验失败
	 */
	private static final int MAC_ERROR_PHONE = -6;
	
	/**
	 * 8583消息MAC校验失败
	 */
	private static final int MAC_ERROR_MSG8583 = -7;

	/**
	 * The only code the handler accepts after `sending` has been cleared, so errors from IC-card
	 * post-processing still reach the screen.
	 */
	private static final int TRADE_AFTER_FAILED = -101;
	
	/**
	 * 交易中布局
	 */
    private RelativeLayout balancingLayout;
    
    /**
     * 交易结果布局
     */
    private RelativeLayout balanceResultLayout;
	
	private TextView countDown;
	
	private TextView transactionResult;
	
	/**
	 * Stays null when the network or device check fails, because the countdown is only created
	 * once both checks pass.
	 */
	private MyCountDown mc;
	
	private Button resultBack;
	
	/**
	 * Host response code, written on the worker thread and later handed to the reader as the
	 * authorization response code in processIcCard.
	 */
	private String responseCode;

	/**
	 * Written by the worker thread before it posts TRADE_SUCCESS, then read on the main thread by
	 * tradeSuccessStatus.
	 */
	private String cardBalance;
	
	/**
	 * Volatile because the reader's MAC callback sets these while the worker thread polls them in
	 * generateMacWithPos.
	 */
	private volatile String oldMac = null;
	private volatile String mac = null;
	private volatile boolean macFailed = false;
	
	/**
	 * True from the start of the request until the handler or the countdown ends it; while it is
	 * set, the back key only shows a toast.
	 */
	private boolean sending = false;
	
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// A result that arrives after the countdown has already ended the query is dropped.
			if (!sending && msg.what != TRADE_AFTER_FAILED)
				return;
			// Clearing the flag here makes any later result message, other than
			// TRADE_AFTER_FAILED, get dropped.
			sending = false;
			if (mc != null)
				mc.cancel();
			switch (msg.what)
			{
				case TRADE_SUCCESS: //交易成功
					tradeSuccessProcess();
					break;
				
				case TRADE_FAILED: //交易失败			
					// A missing message becomes an empty string so the failure text is formatted
					// without a null argument.
					tradeFailedProcess(msg.obj == null?"":(String)msg.obj);
					break;
				
				case TIME_OUT: //通讯超时
					tradeFailedProcess(getString(R.string.balance_out));
					break;
				
				case MAC_ERROR_PHONE: //手机卡MAC校验失败	
					tradeFailedProcess(getString(R.string.error_trade, 
							getString(R.string.error_phone_mac)));
					break;
					
				case MAC_ERROR_MSG8583: //8583消息MAC校验失败	
					tradeFailedProcess(getString(R.string.error_trade, 
							getString(R.string.error_msg_8583_mac)));
					break;
					
				case TRADE_AFTER_FAILED: //交易后处理失败
					tradeFailedStatus(msg.obj == null?"":(String)msg.obj);
					break;
					
				default:
					break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.balance_query);
		setupView();
		startBusiness();
	}
	
	private void setupView()
	{
		balancingLayout = (RelativeLayout) findViewById(R.id.balance_ing_layout);
		balanceResultLayout = (RelativeLayout) findViewById(R.id.balance_result_layout);
		countDown = (TextView) findViewById(R.id.second_change);
    	transactionResult = (TextView) findViewById(R.id.transaction_result);
    	resultBack = (Button) findViewById(R.id.result_back);
    	resultBack.setOnClickListener(new android.view.View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent(DLBalanceQuery.this, UINavi.class);
				AppContext.whichPage = NaviPage.TOOL;
				DLBalanceQuery.this.startActivity(i);
				DLBalanceQuery.this.finish();
			}
		});
	}
	
	private void startBusiness()
	{
		// A failed network or device check goes straight to the failure layout, without starting
		// the timer or the worker thread.
		if (Tools.isNetAvail(this))
		{
			if (Tools.checkBtLink(DevizeType.DL))
			{
				mc = new MyCountDown(60000,1000);
				mc.start();
				// Set before the worker starts so that the handler accepts the worker's first
				// message.
				sending = true;
				new Thread(){
					@Override
					public void run(){
						try {
							requestTrxPurchase();
						} catch (Exception e) {
							// Any exception that escapes requestTrxPurchase is reported as a
							// generic failure tagged ":E27".
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E27");
						}
					}
				}.start();
			}
			else
				tradeFailedStatus(getString(R.string.device_out));
		}
		else
			tradeFailedStatus(getString(R.string.network_not_connected));
	}
	
	/**
	 * 请求交易
	 */
	public void requestTrxPurchase()
    {
        // The POS entry mode depends on card type and on whether a PIN was entered, where an all-F
        // PIN block means no PIN; for example a magnetic card with no PIN gets "022", while one
        // with a PIN gets "021" plus the PIN and security control info. IC cards also carry PAN,
        // expiry, sequence number and field 55 data.
        UnionPayBean unionPayBean = new UnionPayBean();
		
		if ("MAGNETIC_CARD".equals(AppContext.cardType))
		{
		    if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) 
		    {
		        unionPayBean.setPosEntryModeCode("022");
		    }
		    else
		    {
		        unionPayBean.setPosEntryModeCode("021");
		        unionPayBean.setPin(AppContext.pinBlock);
		        unionPayBean.setSecurityControlInfo("2000000000000000");
		    }
		}
		else if ("IC_CARD".equals(AppContext.cardType)) 
		{
		    if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock))
		    {
		        unionPayBean.setPosEntryModeCode("052");
		    }
		    else
		    {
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
		
		// Fields shared by both card types; the processing code together with TransType.BALANCE
		// marks the message as a balance inquiry.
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
		
		try
        {
            byte[] data8583 = PosMessageEncoder.encoding(extendPayBean, this);
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey(); 
            requestTransBean.macKey = AppContext.getMacKey();   
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(data8583);
            BusinessBSImpl businessBSImpl = new BusinessBSImpl();
            ResponseTransBean responseTransBean = businessBSImpl.send(requestTransBean);
            // This outer code is the transport status from BusinessBSImpl; only "00" means an 8583
            // reply came back to decode, whose own response code is the host's approval result.
            if ("00".equals(responseTransBean.responseCode))
            {
                UnionPayBean responseBean_success = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
                responseCode = responseBean_success.getResponseCode();
                if ("00".equals(responseCode))
                {
                  //交易成功处理
                    cardBalance = formatBalance(responseBean_success.getAdditionalAmount());
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                }
                else
                {
                    //交易失败处理
                    String errorMsg = AppContext.msgCodeMap.getByCode(responseCode, CodeType.BALANCE);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
                }
            }
            else if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode))
            {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            }
            else if ("10".equals(responseTransBean.responseCode))
            {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_trade_time_out));
            }
            else
            {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
            }
        }
        catch (TimeOutException e)
        {
            LefuLogger.error("Trading failed-2", e);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        }
        catch (MacCheckException e)
        {
            LefuLogger.error("Trading failed-2", e);
            // An error type of 1 marks a phone-card MAC failure; any other type is treated as an
            // 8583 message MAC failure.
            if (1 == e.errorType)
            {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            }
            else
            {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        }
        catch (Exception e)
        {
            LefuLogger.error("Trading failed-2", e);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
        }
	}
	
	/**
	 * 交易成功处理
	 */
	private void tradeSuccessProcess()
	{
		sending = false;
		mc.cancel();
		
		// For IC cards the reader is told the host response on both the success and the failure
		// path.
		if ("IC_CARD".equals(AppContext.cardType))
		{
			processIcCard();
		}
		
		tradeSuccessStatus();
	}
	
	/**
	 * Runs the reader's online-data step on its own thread. Only errors produce a message, sent as
	 * TRADE_AFTER_FAILED so the failure screen replaces the result even though `sending` is
	 * already false; the success callback is ignored.
	 */
	private void processIcCard(){
	    new Thread(){
	        @Override
	        public void run ()
	        {
	            try
	            {
	                PBOCOnlineData onlineData = new PBOCOnlineData();
	                onlineData.authRespCode = responseCode;
	                AppContext.dlController.onlineDataProcess(onlineData, new PBOCOnlineDataProcessListener()
	                {
	                    @Override 
	                    public void onError(int errCode, String errMsg) {
	                        UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":E30#") + errCode);
                        }
                        @Override 
                        public void onPBOCOnlineDataProcess(OnlineDataProcessResult onlineDataProcessResult) {}
                    });
	            }
	            catch (Exception e)
	            {
	                UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":E31"));
	                LefuLogger.error("onlineDataProcess error:", e);
	            }
	        }
	    }.start();
	}
	
	/**
	 * 交易成功状态
	 */
	private void tradeSuccessStatus()
	{
	    // Replaces the whole content view, so views found by setupView from the query layout no
	    // longer belong to the screen.
	    setContentView(R.layout.balance_query_result);
	    ((TextView)findViewById(R.id.main_head_title)).setText(getString(R.string.yecx_result_title));
        ((TextView)findViewById(R.id.balance)).setText(cardBalance);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ((TextView)findViewById(R.id.balance_time)).setText(sdf.format(new Date()));
        ((TextView)findViewById(R.id.balance_cardno)).setText(AppContext.debitCardNoForShow);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        findViewById(R.id.balance_return).setOnClickListener(this);     
	}
	
	/**
	 * 交易成功格式化余额
	 */
	private String formatBalance(String balance)
	{
	    // The last 12 characters are the amount in cents, and a 'D' just before them makes it
	    // negative; for example "D000000012345" gives 12345 / 100 = "123.45", then "-123.45", then
	    // "￥-123.45". A null or shorter-than-12 value throws inside requestTrxPurchase's try block
	    // and ends as the generic failure.
	    String balance1 = balance.substring(balance.length() - 12, balance.length());
	    String cardBalance = String.format("%.2f", Double.parseDouble(balance1) / 100);
	    if (balance.length() > 12 && balance.charAt(balance.length() - 13) == 'D') {
	        cardBalance = "-" + cardBalance;
	    }
	    return "￥" + cardBalance;
	}
	
	/**
	 * 交易失败处理
	 */
	private void tradeFailedProcess(String failedMsg)
	{
		sending = false;
		mc.cancel();
		
		if ("IC_CARD".equals(AppContext.cardType))
        {
            processIcCard();
        }
		
		tradeFailedStatus(failedMsg);
	}
	
	/**
	 * 交易失败状态
	 */
	private void tradeFailedStatus(String failedMsg)
	{
		// The query layout is inflated again and setupView re-run because the success layout may
		// have replaced it, which refreshes every view field before the result panel is shown.
		setContentView(R.layout.balance_query);
		setupView();
		balancingLayout.setVisibility(View.INVISIBLE);
    	balanceResultLayout.setVisibility(View.VISIBLE);
    	String failedText = getResources().getString(R.string.balance_failed, failedMsg);
    	transactionResult.setText(failedText);
		transactionResult.setTextColor(getResources().getColor(R.color.black));
	}
	
	/**
	 * Drives the on-screen seconds display and treats reaching zero as a failed query.
	 */
	class MyCountDown extends CountDownTimer
	{
		/**
		 * @param millisInFuture
		 *            毫秒
		 * @param countDownInterval
		 *            间隔
		 */
		public MyCountDown(final long millisInFuture,final long countDownInterval)
		{
			super(millisInFuture,countDownInterval);
		}
		
		@Override
		public void onTick(long millisUntilFinished)
		{
			// Whole seconds remaining, rounded down; for example 59999 ms shows "59".
			long i = millisUntilFinished / 1000;
			countDown.setText("" + i);
		}
		
		@Override
		public void onFinish()
		{
			countDown.setText("0");
			// Cleared before reporting the failure so that a worker result arriving later is
			// dropped by the handler.
			sending = false;
			if(mc != null)
				mc.cancel();
			tradeFailedProcess(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
		}
	}
	
	/**
	 * Appends 16 hex zeros to the source, asks the reader for a MAC and blocks the calling thread
	 * while polling every 200 ms. It returns the MAC once the callback delivers it, throws
	 * IllegalStateException if the reader reports an error, and returns null after 101
	 * uninterrupted polls, about 20 seconds.
	 */
	@Override
	public String generateMacWithPos(String macXORSource)
	{
		oldMac = null;
		mac = null;
		macFailed = false;
		AppContext.dlController.calculateMac(Tools.hexString2ByteArray(macXORSource + "0000000000000000"), new CalcMacListener()
	   	{
			@Override
			public void onError(int errorCode, String errorMsg) {
				macFailed = true;
			}
			
			@Override
			public void onCalcMacSucc(byte[] mac) {
				oldMac = DCCharUtils.showResult16Str(mac);
			}
		});
		
		// 轮询等待设备返回新的MAC，被中断的等待不计入次数
		int i = 0;
		while(i <= 100)
   	    {
   	    	try {
   	    		Thread.sleep(200);
   	    		if (macFailed)
   	    			throw new IllegalStateException("MAC calculation failed");
				// Both values are cleared before the request, so any result is this call's MAC.
				// Otherwise polling continues, and the loop ends by returning null.
				if(oldMac != null)
				{
					mac = oldMac;
					return mac;
				}
				i++;
			} catch (InterruptedException e) {
			}
   	    }
		return mac;
	}
	
	@Override
	public void onClick(View v)
	{
		// Both the return button and the header back button go to the navigation screen on its
		// tool page and close this activity.
		switch (v.getId())
		{
			case R.id.balance_return:
			{
				Intent intent = new Intent(this, UINavi.class);
				AppContext.whichPage = NaviPage.TOOL;
				startActivity(intent);
				finish();
				break;
			}
			case R.id.main_head_back:
			{
				Intent intent = new Intent(this, UINavi.class);
				AppContext.whichPage = NaviPage.TOOL;
				startActivity(intent);
				finish();
				break;
			}
			default:
			{
				break;
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean ret = true;
		
		// Volume keys are consumed and ignored.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
				keyCode == KeyEvent.KEYCODE_VOLUME_UP) 
		{
				
		}
		else if (KeyEvent.KEYCODE_BACK == keyCode) 
		{
			// Leaving is blocked while a query is in flight; otherwise back returns to the
			// navigation tool page.
			if(sending)
				Tools.showToast(this, getString(R.string.trading));
			else
			{
				Intent i = new Intent(this, UINavi.class);
				AppContext.whichPage = NaviPage.TOOL;
				startActivity(i);
				finish();
			}
		}
		else
		{
			ret = super.onKeyDown (keyCode,event);
		}
		
		return ret;
	}
	
	@Override
	protected void onDestroy()
	{
		// Cancelling the timer keeps onFinish from running against a destroyed activity.
		if (mc != null)
			mc.cancel();
		handler = null;
		super.onDestroy();
	}
}
