/*
 * Runs a card balance inquiry over a TY card reader. It checks the network and the reader link,
 * builds an ISO 8583 balance request from card data held in AppContext, and sends it on a worker
 * thread. It then shows the balance or an error. The worker never touches views: it posts one of
 * the status codes to the handler, which runs on the main thread and chooses the success or
 * failure screen. A 60-second countdown runs beside the request and shows a failure screen when it
 * ends. As InteractWithPos, the activity gets a MAC from the reader and blocks its calling thread
 * until the reader's callback answers; for IC cards, the response code and chip data go back to
 * the reader after the reply is handled.
 */
package com.lansavex.bramelin.mobile.ui.ty;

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
import com.whty.lfmposlib.listener.CalcMacListener;
import com.whty.lfmposlib.listener.PBOCOnlineDataProcessListener;
import com.whty.lfmposlib.util.OnlineDataProcessResult;
import com.whty.lfmposlib.util.PBOCOnlineData;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TYBalanceQuery extends Activity implements View.OnClickListener,InteractWithPos{

    /**
     * Bound by setupView to the me_balance_query layout; they are rebound each time that layout is
     * set again, because setContentView replaces the whole view tree.
     */
    private RelativeLayout balancingLayout;
    private RelativeLayout balanceResultLayout;
    private TextView countDown;
    private TextView transactionResult;
    private Button resultBack;
    
    /**
     * Written by the request thread before it posts TRADE_SUCCESS, and read on the main thread by
     * tradeSuccessStatus.
     */
    private String cardBalance;
    /**
     * Kept in a field rather than a local because processIcCard later passes it to the reader as
     * the authorisation response code on its own thread.
     */
    private String responseCode;
    
    /**
     * Written by the reader's MAC callback and read by the polling loop in generateMacWithPos on a
     * different thread, which is why both flags are volatile.
     */
    private volatile String oldMac = null;
    private volatile boolean macFailed = false;
    /**
     * Value returned by generateMacWithPos; it stays null when no MAC arrives within the polling
     * window.
     */
    private String mac = null;
    private MyCountDown mc;
    
    /**
     * Codes posted to handler as msg.what; the switch in handleMessage maps each one to a screen.
     */
    private final static int TRADE_SUCCESS = 0;
    private final static int TIME_OUT = -2;
    private final static int MAC_ERROR_PHONE = -6;
    private final static int MAC_ERROR_MSG8583 = -7;
    private final static int TRADE_FAILED = -1;
    /**
     * Posted only when the reader rejects the chip data after the reply; the handler shows it
     * without running processIcCard again.
     */
    private final static int TRADE_AFTER_FAILED = -101;
    
    /**
     * True while a request is outstanding, and blocks the back key meanwhile; cleared by the
     * handler, the timer and the trade*Process methods.
     */
    private boolean sending = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_balance_query);
        // setupView must run before startBusiness, because the early failure paths in
        // startBusiness write to the views it binds.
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
        resultBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				Intent i = new Intent(TYBalanceQuery.this, MeUINavi.class);
				AppContext.mEWhichPage = MeNaviPage.TOOL;
				startActivity(i);
				finish();
            }
        });
    }
    
    /**
     * Starts the inquiry only when both the network and the TY reader link are available.
     * Otherwise it shows the failure screen at once, without starting the timer or setting
     * sending.
     */
    private void startBusiness() {
        if(MeTools.isNetAvail(this))
        {
            if(MeTools.checkBtLink(MeDevizeType.TY))
            {
                // 60 000 ms in total with 1 000 ms ticks, so the on-screen countdown falls from
                // about 60 to 0.
                mc = new MyCountDown(60000, 1000);
                mc.start();
                sending = true;
                // The network exchange runs off the main thread; an exception that escapes
                // requestTrxPurchase is reported as TRADE_FAILED carrying the ":E27" text.
                new Thread(){
                    @Override
                    public void run() {
                        try {
                            requestTrxPurchase();
                        } catch (Exception e) {
                            UIHelper.sendMsgToHandler(handler,TRADE_FAILED,":E27");
                        }
                    }
                }.start();
            }
            else
            {
                tradeFailedStatus(getString(R.string.device_out));
            }
        }
        else
        {
            tradeFailedStatus(getString(R.string.network_not_connected));
        }
    }
    /**
     * Fills the request bean from AppContext, encodes it, sends it and decodes the reply. Every
     * outcome, including each exception type, ends in exactly one handler message, which the main
     * thread turns into a screen.
     */
    public void requestTrxPurchase() 
    {
        UnionPayBean unionPayBean = new UnionPayBean();
        if("MAGNETIC_CARD".equals(AppContext.cardType))
        {
            // The all-F PIN block marks that no PIN was entered; a PIN and security control info
            // are sent only in the other branch.
            if("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock))
            { 
              //磁条卡、无需输入密码则8583报文域22为022
                unionPayBean.setPosEntryModeCode("022");
            }
            else
            { 
                //磁条卡、需要输入密码则8583报文域22为021
                unionPayBean.setPosEntryModeCode("021");
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
        }
        else if("IC_CARD".equals(AppContext.cardType))
        {
            //插IC卡并且不需要输入密码则8583报文域22为052
            if("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock))
            { 
                unionPayBean.setPosEntryModeCode("052");
            }
            else 
            {
                //插IC卡并且需要输入密码则8583报文域22为051
                unionPayBean.setPosEntryModeCode("051");
                unionPayBean.setPosPinCaptureCode("12");
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
            
            // PAN, expiry, card sequence number and chip data are set only for IC cards; both card
            // types get track 2 among the common fields below.
            unionPayBean.setPan(AppContext.debitCardNoField2);
            unionPayBean.setDateExpiration(AppContext.validity);
            unionPayBean.setCardSequenceNumber(AppContext.panSerial);
            unionPayBean.setICSystemRelated(AppContext.field55);
            unionPayBean.setNetMngInfoCode("000");
            unionPayBean.setTerminalAbility("5");
            unionPayBean.setCardConditionCode("0");
        }
        // Common to every card type; a card type other than the two checked above still gets these
        // fields but no entry mode.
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
        // Wraps the bean together with the BALANCE transaction type before it is passed to the
        // encoder.
        ExtendPayBean extendPayBean = new ExtendPayBean();
        extendPayBean.setUnionPayBean(unionPayBean);
        extendPayBean.setTransType(TransType.BALANCE);
        
        
        try {
            //1.组装pos 8583报文
            byte[] data8583 = PosMessageEncoder.encoding(extendPayBean, this);
            //2.发送交易请求
            RequestTransBean requestTransBean = new RequestTransBean();
            // Device ID, session keys and operator code from AppContext travel alongside the
            // encoded message.
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(data8583);
            BusinessBSImpl businessBSImpl = new BusinessBSImpl();
            ResponseTransBean responseTransBean = businessBSImpl.send(requestTransBean);
            // This is the platform-level response code, checked before the 8583 message is
            // decoded. Only "00" carries a message to decode. Codes other than 00, 01, 02 and 10
            // fail with the other-code message.
            if("00".equals(responseTransBean.responseCode))
            {
                //3.请求成功则解析返回的pos8583报文
                UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
                responseCode = resBean.getResponseCode();
                if("00".equals(responseCode))
                {
                    // An additional-amount value that cannot be parsed throws here, inside the
                    // try, and ends in the generic Exception catch with the other-code message.
                    cardBalance = formatBalance(resBean.getAdditionalAmount());
                    //交易成功执行上送金融芯片55域操作
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                }
                else
                {
                    // Turns the host's response code into display text using the balance code
                    // table.
                    String errorMsg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.BALANCE);
                    //交易失败执行上送金融芯片55域操作
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED,errorMsg);
                }
            }
            else if("01".equals(responseTransBean.responseCode)||"02".equals(responseTransBean.responseCode))
            {
                UIHelper.sendMsgToHandler(handler,TRADE_FAILED, getString(R.string.error_phone_mac));
            }
            else if("10".equals(responseTransBean.responseCode))
            {
                UIHelper.sendMsgToHandler(handler,TRADE_FAILED, getString(R.string.error_trade_time_out));
            }
            else
            {
                UIHelper.sendMsgToHandler(handler,TRADE_FAILED, getString(R.string.error_other_code));
            }
        } catch (TimeOutException e) {
            MeA.e("Trading failed-2", e);
            UIHelper.sendMsgToHandler(handler,TIME_OUT);
        } catch (MacCheckException e) {
            MeA.e("Trading failed-2", e);
            // An errorType of 1 selects the phone-side MAC message; any other value selects the
            // 8583 MAC message.
            if(1 == e.errorType)
            {
                UIHelper.sendMsgToHandler(handler,MAC_ERROR_PHONE);
            }
            else
            {
                UIHelper.sendMsgToHandler(handler,MAC_ERROR_MSG8583);
            }
        } catch (Exception e) {
            MeA.e("Trading failed-2", e);
            UIHelper.sendMsgToHandler(handler,TRADE_FAILED, getString(R.string.error_other_code));
        }
    }
    
    /**
     * Runs on the main thread from the handler. Cancelling the timer first keeps onFinish from
     * replacing the result screen later.
     */
    private void tradeSuccessProcess(){
        sending = false;
        mc.cancel();
        if("IC_CARD".equals(AppContext.cardType))
        {
            processIcCard();
        }
        tradeSuccessStatus();
    }
    /**
     * 处理IC卡的联机数据
     */
    private void processIcCard(){
        // The reader call runs on its own thread, so the result screen appears without waiting for
        // it. The success callback only logs, while a reader error posts TRADE_AFTER_FAILED, which
        // swaps in a failure screen.
        new Thread(){
            @Override
            public void run() {
                try {
                    PBOCOnlineData onlineData = new PBOCOnlineData();
                    onlineData.setAuthRespCode(responseCode);
                    onlineData.setOnlineData(AppContext.field55);
                    MeA.i("undo trading, responseCode:" + responseCode);
                    AppContext.lfMposApi.TYMposOnlineDataProcess(onlineData, new PBOCOnlineDataProcessListener() {
                        @Override
                        public void onPBOCOnlineDataProcess(OnlineDataProcessResult onlineDataProcessResult) {
                            MeA.i("cdsccsa");
                        }
                        @Override
                        public void onError(int errCode, String errMsg) {
                            MeA.i("arg1=========:"+errMsg);
                            UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev,":E30#")+errCode);
                        }
                    });
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev,":E31"));
                    MeA.e("onlineDataProcess error:", e);
                }
            }
        }.start();
    }
    
    private void tradeSuccessStatus(){
    	// Replaces the view tree, so the views bound by setupView are detached from this point on.
    	setContentView(R.layout.me_balance_query_result);
        ((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.yecx_result_title));
        ((TextView) findViewById(R.id.balance)).setText(cardBalance);
        // Stamps the result with the phone's current time, not with a time taken from the reply.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ((TextView) findViewById(R.id.balance_time)).setText(sdf.format(new Date()));
        ((TextView) findViewById(R.id.balance_cardno)).setText(AppContext.debitCardNoForShow);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        findViewById(R.id.balance_return).setOnClickListener(this);
    }
    /**
     * @param balance 000000000150
     */
    private String formatBalance(String balance){

        String balance1 = balance.substring(balance.length()-12, balance.length());
        String cardBalance = String.format("%.2f", Double.parseDouble(balance1)/100);
        // The length check keeps charAt in range when the input is exactly 12 characters long.
        if (balance.length() > 12 && balance.charAt(balance.length() - 13) == 'D') {
            cardBalance = "-" + cardBalance;
        }
        return "￥"+cardBalance;
    }
    /**
     * Mirrors tradeSuccessProcess: it clears sending, stops the timer and, for IC cards, still
     * hands the response code back to the reader before showing the error.
     */
    private void tradeFailedProcess(String errorMsg){
        sending = false;
        mc.cancel();
        if("IC_CARD".equals(AppContext.cardType))
        {
            processIcCard();
        }
        tradeFailedStatus(errorMsg);
    }
    /**
     * Also used before any request is sent and when the timer ends. It re-inflates the query
     * layout and rebinds the views, which is needed after the success layout or an earlier failure
     * replaced them.
     */
    private void tradeFailedStatus(String errorMsg){
    	setContentView(R.layout.me_balance_query);
        setupView();
        balancingLayout.setVisibility(View.INVISIBLE);
        balanceResultLayout.setVisibility(View.VISIBLE);
        // errorMsg fills the placeholder in the balance_failed format string; an empty string is
        // passed when a message carried no text.
        String string = getResources().getString(R.string.balance_failed,errorMsg);
        transactionResult.setText(string);
        transactionResult.setTextColor(getResources().getColor(R.color.black));
    }
    @Override
    public String generateMacWithPos(final String oldMacSrc) {
        macFailed = false;
        oldMac = null;
        mac = null;
        // Sixteen hex zeros, that is eight zero bytes, are appended to the source before it is
        // converted to bytes for the reader.
        AppContext.lfMposApi.TYMposCalculateMac(MeTools.hexString2ByteArray(oldMacSrc + "0000000000000000"), new CalcMacListener() {
            @Override
            public void onError(int errCode, String errMessage) {
                macFailed = true;
            }
            @Override
            public void onCalcMacSucc(byte[] mac) {
                try {
                    // The reader's MAC bytes are read as US-ASCII text; every Java platform
                    // supports that charset, so the empty catch is not expected to run.
                    oldMac = new String(mac,"US-ASCII");
                } catch (UnsupportedEncodingException e) {
                }
            }
        });
        // wait for the device callback to deliver a new MAC
        int i = 0;
        // Polls up to 101 times at 200 ms, about 20 seconds. Both fields are cleared first, so only
        // this call's value is accepted. If none arrives, null is returned.
        while (i <= 100) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // An interrupted sleep skips the increment, so interruptions do not use up the
                // polling budget.
                continue;
            }
            if (macFailed) {
                // The failure leaves this method as an unchecked exception, and the caller
                // receives no MAC.
                throw new IllegalStateException("MAC calculation failed");
            }
            if (oldMac != null) {
                mac = oldMac;
                break;
            }
            i++;
        }
        return mac;
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns true for keys it consumes. Back is refused with a toast while a request is
        // outstanding and otherwise leads to the tool page; volume keys do nothing.
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // volume keys are consumed
        }else if (KeyEvent.KEYCODE_BACK == keyCode) {
            if(sending){
                MeTools.showToast(this, getString(R.string.trading));
            }
            else
            {
            	Intent i = new Intent(TYBalanceQuery.this, MeUINavi.class);
            	AppContext.mEWhichPage = MeNaviPage.TOOL;
            	startActivity(i);
            	finish();
            }
        } else {
            // Keys other than back and volume keep their default handling.
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
    
    /**
     * Created with the no-argument Handler constructor during field initialisation, so it runs on
     * the thread that creates the activity, the main thread. All view changes from worker threads
     * go through it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Cleared for every message, including TRADE_AFTER_FAILED, which arrives after the
            // trade has already ended.
            sending = false;
            String errorMsg = "";
            switch (msg.what) {
               case MAC_ERROR_PHONE:
                   tradeFailedProcess(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                   break;
               case MAC_ERROR_MSG8583:
                   tradeFailedProcess(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                   break;
               case TIME_OUT:
                   tradeFailedProcess(getString(R.string.balance_out));
                   break;
               case TRADE_SUCCESS:
                   tradeSuccessProcess();
                   break ;
               case TRADE_AFTER_FAILED:
                   errorMsg = null == msg.obj ? "" : (String) msg.obj;
                   // Calls tradeFailedStatus directly so that processIcCard, whose failure sent
                   // this message, is not run a second time.
                   tradeFailedStatus(errorMsg);
                   break ;
               case TRADE_FAILED:
                   errorMsg = null == msg.obj ? "" : (String) msg.obj;
                   tradeFailedProcess(errorMsg);
                   break ;
            }
        }
    };
    /**
     * Shows the remaining seconds of the request window and shows the timeout failure screen when
     * it runs out.
     */
    class MyCountDown extends CountDownTimer
    {
        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }
        @Override
        public void onTick(long millisUntilFinished) {
            // Whole seconds, rounded down: 59 999 ms remaining shows 59.
            long change = millisUntilFinished/1000;
            countDown.setText(""+change);
        }
        @Override
        public void onFinish() {
            countDown.setText("0");
            sending = false;
            if(mc != null)
            {
                mc.cancel();
            }
            // Shows the failure screen but leaves the request thread running; a message it posts
            // later is still handled.
            tradeFailedStatus(getString(R.string.error_operator_timeout,getString(R.string.error_net)));
        }
    }
    @Override
    protected void onDestroy() {
        handler = null;
        if (mc != null) {
            // Cancelling the timer keeps onTick and onFinish from touching views after the
            // activity is destroyed.
            mc.cancel();
        }
        super.onDestroy();
    }
    @Override
    public void onClick(View v) {
        // The header back arrow and the return button on the result screen both lead back to the
        // tool page of MeUINavi.
        switch (v.getId()) {
        case R.id.main_head_back:
        case R.id.balance_return:
        	Intent i = new Intent(TYBalanceQuery.this, MeUINavi.class);
        	AppContext.mEWhichPage = MeNaviPage.TOOL;
        	startActivity(i);
        	finish();
            break;
        default:
            break;
        }
    }
}
