/*
 * Runs one credit card repayment with the card data already held in AppContext, and shows a
 * 60-second countdown until a success or failure panel replaces it. startBusiness starts the timer
 * and a worker thread; sendTradeData on that thread builds the UnionPayBean, encodes it with this
 * activity as the InteractWithPos, whose generateMacWithPos asks the card device for a MAC, then
 * sends it and posts a result code. The handler runs those codes on the main thread and shows the
 * outcome; for IC cards a success also passes the reply code and field55 back to the device. The
 * sending flag decides whether Back may leave the screen.
 */
package com.bramelin.mobile.ui.ty;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bramelin.mobile.LefuLogger;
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
import com.whty.lfmposlib.listener.CalcMacListener;
import com.whty.lfmposlib.listener.PBOCOnlineDataProcessListener;
import com.whty.lfmposlib.util.OnlineDataProcessResult;
import com.whty.lfmposlib.util.PBOCOnlineData;

import java.io.UnsupportedEncodingException;

/*
 * @desc : 添加银行卡后交易界面
 * 成功调到结果页面
 * 失败调到灰色交易状态页面
 */
public class TYCCPBTrading extends Activity implements View.OnClickListener,
        InteractWithPos
{

    /**
     * In-progress panel, hidden once a result is shown; paybackResultLayout is the result panel
     * made visible at the same time.
     */
    private RelativeLayout payBackingLayout;
    private RelativeLayout paybackResultLayout;
    /**
     * Shows the whole seconds left, written by MyCountDown.
     */
    private TextView countDown;

    private TextView transactionResult;

    private MyCountDown countDownTimer;

    /**
     * True from creation until a result, a failure, or an interrupted MAC wait clears it; while
     * true, Back only shows a toast.
     */
    private boolean sending = true;

    /**
     * Result codes posted by worker threads and dispatched by handler; TRADE_AFTER_FAILED comes
     * only from the IC post-processing in processIcCard.
     */
    private static final int TRADE_FAILED = -1;

    private static final int TRADE_AFTER_FAILED = -101;

    /**
     * Posted when the send throws TimeOutException.
     */
    private static final int TIME_OUT = -2;

    /**
     * MAC_ERROR_PHONE is used when MacCheckException.errorType is 1, MAC_ERROR_MSG8583 for any
     * other errorType.
     */
    private static final int MAC_ERROR_PHONE = -6;

    private static final int MAC_ERROR_MSG8583 = -7;

    private static final int TRADE_SUCCESS = 0;
    /**
     * Front-end response code from the decoded reply, "99" until one is decoded; processIcCard
     * hands it to the device as the authorisation response code.
     */
    private String responseCode = "99";

    /**
     * Created during construction on the main thread, so messages run there and may touch the
     * views.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Runs for every message, the default case included: it clears sending and flags the
            // pay-back data and history for refresh, keyed by the field48 card number.
            sending = false;
            AppContext.needUpdatePayBackData = true;
            AppContext.whichCardNo = AppContext.creditCardNoField48;
            AppContext.needUpdatePayBackHistory = true;
            switch (msg.what)
            {
                case TRADE_FAILED:
                    String message = msg.obj == null ? "" : (String) msg.obj;
                    tradeFailedStatus(message);
                    break;
                case MAC_ERROR_PHONE:
                    // 手机mac验证失败
                    tradeFailedStatus(getString(R.string.error_trade,
                            getString(R.string.error_phone_mac)));
                    break;
                case MAC_ERROR_MSG8583:
                    // 前置机Mac验证失败
                    tradeFailedStatus(getString(R.string.error_trade,
                            getString(R.string.error_msg_8583_mac)));
                    break;
                // tradeAfterProcess only starts a thread, so the success panel shows at once; a
                // later device failure posts TRADE_AFTER_FAILED, which replaces it with failure
                // text.
                case TRADE_SUCCESS:
                    // 刷卡交易完成后的其他处理（IC卡将后台返回数据交给设备处理,磁条卡不调用）
                    tradeAfterProcess();

                    // 交易成功后的状态页跳转
                    tradeSuccessStatus();

                    break;
                case TRADE_AFTER_FAILED:
                    String message1 = msg.obj == null ? "" : (String) msg.obj;
                    tradeFailedStatus(message1);
                    break;
                case TIME_OUT:
                    // Same text the countdown shows when it runs out.
                    tradeFailedStatus(getString(R.string.error_operator_timeout,
                            getString(R.string.error_net)));
                    break;
                default:
                    break;
            }

        }
    };
    /**
     * mac is what generateMacWithPos returns; oldMac and macFailed are written by the device
     * callback and read by the polling thread, hence volatile.
     */
    private String mac = null;
    private volatile String oldMac = null;
    private volatile boolean macFailed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ccpb_transaction_layout);
        // Views must be bound before startBusiness, because its no-network path writes to them at
        // once.
        setupView();

        startBusiness();
    }

    /**
     * 
     * @desc : 初始化控件 
     */
    private void setupView() {
        payBackingLayout = (RelativeLayout) findViewById(R.id.payback_ing_layout);
        paybackResultLayout = (RelativeLayout) findViewById(R.id.payback_result_layout);
        countDown = (TextView) findViewById(R.id.second_change);
        transactionResult = (TextView) findViewById(R.id.transaction_result);
        findViewById(R.id.swipe_continue).setOnClickListener(this);
        findViewById(R.id.result_back).setOnClickListener(this);

    }


    /**
     * 
     * @desc : 开始交易
     */
    private void startBusiness()
    {
    	//判断网络
        if (Tools.isNetAvail(this))
        {
            // 60000 ms with 1000 ms ticks; at zero it shows a timeout failure even if the worker
            // thread is still waiting.
            countDownTimer = new MyCountDown(60000, 1000);
            countDownTimer.start();
            // The network call blocks, so it runs off the main thread; results come back only
            // through handler.
            new Thread(){
                @Override
                public void run()
                {
                    sendTradeData();
                };
            }.start();
        }
        else
        {
            // No network means no request: sending is cleared so Back works and the failure panel
            // shows at once.
            sending = false;
            tradeFailedStatus(getString(R.string.network_not_connected));
        }

    }

    /**
     * @desc : 发送报文到到网络
     */
    private void sendTradeData()
    {
        try
        {
        	//银联域报文
            UnionPayBean unionPayBean = new UnionPayBean();

            //银联域需要向前置发送的相应的参数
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
                    unionPayBean
                            .setSecurityControlInfo("1000000000000000");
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
                    unionPayBean
                            .setSecurityControlInfo("1000000000000000");
                }
                unionPayBean.setDateExpiration(AppContext.validity);
                unionPayBean.setCardSequenceNumber(AppContext.panSerial);
                unionPayBean.setICSystemRelated(AppContext.field55);
                unionPayBean.setNetMngInfoCode("000");
                unionPayBean.setTerminalAbility("5");
                unionPayBean.setCardConditionCode("0");
            }

            // Fields common to both card types; the currency, processing code and message type are
            // fixed values.
            unionPayBean.setAmount(AppContext.amount);
            unionPayBean
            		.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
            unionPayBean.setPosConditionCode("00");
            unionPayBean.setTrack2(AppContext.track2Data);
            unionPayBean.setCardAcceptorTerminalId(AppContext
                    .getTerminalCode());
            unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
            unionPayBean.setAdditionalData48(AppContext.creditCardNoField48);
            unionPayBean.setCurrencyCode("156");
            unionPayBean.setProcessCode("003000");
            unionPayBean.setMsgTypeCode("22");
            unionPayBean.setBatchNo(AppContext.batchNo);
            // The source batch number carries idNoForCCPB, and only when isBigBankCCPB is set.
            if(AppContext.isBigBankCCPB){
            	unionPayBean.setSourceBatchNo(AppContext.idNoForCCPB);
            }
            // 向8583服务器请求数据
            ExtendPayBean extendPayBean = new ExtendPayBean();

            extendPayBean.setUnionPayBean(unionPayBean);
            extendPayBean.setTransType(TransType.CREDIT_CARD_PAY);
            // The activity is passed in as the InteractWithPos, whose generateMacWithPos gets the
            // MAC from the device and blocks this thread until it arrives.
            byte[] sendData = PosMessageEncoder.encoding(extendPayBean,this);

            // Wraps the encoded message with the device id, login key, MAC key and operator code
            // for the phone server.
            RequestTransBean requestTransBean = new RequestTransBean();

            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(sendData);
            // Logged before sending, so a request whose send fails still leaves a trace.
            printLog(requestTransBean);
            BusinessCCPBImpl business = new BusinessCCPBImpl();
            // This call blocks on the worker thread. Phone-server codes other than 00, 01, 02 and
            // 10 are reported as TRADE_FAILED with error_other_code.
            ResponseTransBean responseTransBean = business
                    .send(requestTransBean);
            //如果phone服务器返回value为00代表成功
            if("00".equals(responseTransBean.responseCode)){
            	//解析phone服务器返回码
            	UnionPayBean resBean = PosMessageDecoder.decoding(
	                     responseTransBean
	                             .msg8583,this);
	             // Stored before dispatch so processIcCard can read it after TRADE_SUCCESS
	             // arrives.
	             this.responseCode = resBean.getResponseCode();
            	//value为00  说明交易成功
	             if("00".equals(resBean.getResponseCode())){
	                 // Success needs "00" at both layers: from the phone server and inside the
	                 // decoded reply.
	                 UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
	             }else{
	                //加载错误码码表中的内容
	                String errorMsg = AppContext.msgCodeMap.getByCode(resBean.getResponseCode(), CodeType.CCPB);
	                // The reply code's text comes from the CCPB section of the message code table.
	                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
	             }
           }else if("01".equals(responseTransBean.responseCode)
                   || "02".equals(responseTransBean.responseCode)){
        	   //应该是加验mac失败 手机不支持 需要告诉手机用户是手机不支持
              UIHelper.sendMsgToHandler(handler, TRADE_FAILED,getString(R.string.error_phone_mac));
           }else if("10".equals(responseTransBean.responseCode)){
        	   //交易超时
        	   UIHelper.sendMsgToHandler(handler, TRADE_FAILED,getString(R.string.error_trade_time_out));
           }else{
        	   UIHelper.sendMsgToHandler(handler, TRADE_FAILED,getString(R.string.error_other_code));
           }

        }
        catch (TimeOutException e)
        {
            // A network timeout gives the same text as the countdown running out.
            LefuLogger.error("Trading failed-2", e);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        }
        catch (MacCheckException e)
        {
            LefuLogger.error("Trading failed-2", e);
            // errorType 1 points at the phone-side MAC; any other value at the front-end MAC.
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
            // Any other exception, a decoding failure included, ends with the generic error text.
            LefuLogger.error("Trading failed-2", e);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                    getString(R.string.error_other_code));
        }
    }

    /**
     * @param requestTransBean
     * @desc : log日志记录（不记录密钥、磁道及密码数据）
     */
    private void printLog(RequestTransBean requestTransBean)
    {
        // idNoForCCPB, field48, field55 and validity are written as ***; keys, track 2 and the PIN
        // block are never appended.
        StringBuffer sb = new StringBuffer();
        sb.append(
                "requestTransBean.operatorCode:"
                        + requestTransBean.operatorCode)
                .append(" requestTransBean.field5 "
                        + requestTransBean.field5)
                .append(" .idNoForCCPB " + "***")
                .append(" .batchNo " + AppContext.batchNo)
                .append(" .creditCardNoField48 " + "***")
                .append(" .getStoreCode " + AppContext.getStoreCode())
                .append(" .getTerminalCode " + AppContext.getTerminalCode())
                .append(" .systemTrackingNumber " + AppContext.systemTrackingNumber)
                .append(" .amount " + AppContext.amount)
                .append(" .field55 "+ "***")
                .append(" .panSerial "+ AppContext.panSerial)
                .append(" .validity "+ "***");

        LefuLogger.info(sb.toString());
    }

    /**
     * 
     * @desc : 交易后数据处理
     */
    private void tradeAfterProcess()
    {
        //如果是IC卡，需要把后台返回的信息发给TY处理
        if ("IC_CARD".equals(AppContext.cardType))
        {
            // Magnetic stripe cards need no post-processing, so for them the success panel is
            // final.
            processIcCard();
        }
    }

    /**
     * @desc : 发IC卡
     */
    private void processIcCard()
    {
        // The device call runs on its own thread so the main thread is never blocked.
        new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    PBOCOnlineData onlineData = new PBOCOnlineData();
                    // The device gets the front-end response code together with
                    // AppContext.field55.
                    onlineData.setAuthRespCode(responseCode);
                    onlineData.setOnlineData(AppContext.field55);
                    AppContext.lfMposApi.TYMposOnlineDataProcess(onlineData,
                            new PBOCOnlineDataProcessListener()
                            {

                                @Override
                                public void onPBOCOnlineDataProcess(
                                        OnlineDataProcessResult result)
                                {
                                    // Device success only logs; the success panel is already
                                    // showing.
                                    Log.i("121212", "onPBOCOnlineDataProcess");
                                }

                                @Override
                                public void onError(int errCode, String message) {
                                    // The device error code goes into the text, e.g. errCode 3
                                    // gives the ":E58#" device error, then 3, then the
                                    // confirm-order hint.
                                    UIHelper.sendMsgToHandler(
                                            handler,
                                            TRADE_AFTER_FAILED,
                                            getString(R.string.error_call_dev, ":E58#")
                                                    + errCode
                                                    + getString(R.string.error_conform_order)
                                            );
                                }
                            });
                }
                catch (Exception e)
                {
                    // Exceptions raised while starting the device call give ":E59#" and carry no
                    // error code.
                    UIHelper.sendMsgToHandler(
                            handler,
                            TRADE_AFTER_FAILED,
                            getString(R.string.error_call_dev, ":E59#")
                                    + getString(R.string.error_conform_order)
                                    );
                    LefuLogger.error("onlineDataProcess error:",e);
                }
            }
        }.start();

    }

    /**
     * @desc : 交易成功跳页
     */
    private void tradeSuccessStatus()
    {
        // Stopping the timer keeps onFinish from overwriting the result with a timeout.
        sending = false;
        // 计数器停止倒计时
        if (countDownTimer != null)
        {
            countDownTimer.cancel();
        }
        payBackingLayout.setVisibility(View.INVISIBLE);
        paybackResultLayout.setVisibility(View.VISIBLE);
        transactionResult.setText(R.string.ccpb_pay_result_ok);
        transactionResult.setTextColor(getResources()
                .getColor(R.color.login_orange));
        transactionResult
                .setBackgroundResource(R.drawable.traded_success_bg);
    }

    /**
     * 
     * @desc : 交易失败跳页
     * @param : reason 失败原因
     */
    private void tradeFailedStatus(String reason)
    {
        sending = false;
        // 计数器停止倒计时
        if (countDownTimer != null)
        {
            countDownTimer.cancel();
        }
        payBackingLayout.setVisibility(View.INVISIBLE);
        paybackResultLayout.setVisibility(View.VISIBLE);

        // Covers null too, so the template never gets null as its argument.
        if (TextUtils.isEmpty(reason))
        {
            reason = "";
        }
        // The reason fills the failed-result template, shown in black on the blank background.
        reason = getString(R.string.ccpb_pay_result_failed, reason);
        transactionResult.setText(reason);
        transactionResult.setTextColor(getResources().getColor(
                R.color.black));
        transactionResult.setBackgroundResource(R.drawable.check_blank_bg);
    }

    @Override
    public void onClick(View v)
    {
        // Both buttons reset the TY device and finish; result_back opens CCPBMain, swipe_continue
        // opens amount entry for another payment.
        switch (v.getId())
        {
            case R.id.result_back:
                Intent intent = new Intent(this, CCPBMain.class);

                startActivity(intent);
                Tools.resetDevice(DevizeType.TY);
                
                finish();

                break;
            case R.id.swipe_continue:
                // 输入刷卡金额界面
                Intent i = new Intent(this, CCPBInputAmount.class);

                startActivity(i);
                Tools.resetDevice(DevizeType.TY);
                finish();

                break;

            default:
                break;
        }
    }

    /**
     * 
     * @desc : 计时器
     */
    class MyCountDown extends CountDownTimer
    {

        public MyCountDown(long millisInFuture, long countDownInterval)
        {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished)
        {
            // Integer division drops the fraction, e.g. 59400 ms shows 59.
            long second = millisUntilFinished / 1000;
            countDown.setText("" + second);
        }

        @Override
        public void onFinish()
        {
            // This runs only if no result has cancelled the timer first; the worker keeps running,
            // and a message it posts later replaces this text.
            countDown.setText("0");
            // 计数器停止倒计时
            if (countDownTimer != null)
            {
                countDownTimer.cancel();
            }
            // Shows the timeout text, which also clears sending so Back can leave.
            tradeFailedStatus(getString(R.string.error_operator_timeout,
                    getString(R.string.error_net)));
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Volume keys are consumed and do nothing; Back is blocked while sending; other keys get
        // the default handling.
        boolean isContinue = true;

        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || 
                keyCode == KeyEvent.KEYCODE_VOLUME_UP))
        {
            //点击了音量键，什么都不做
            
        }
        else if (KeyEvent.KEYCODE_BACK == keyCode)
        {
            if (sending)
            {
                Tools.showToast(this, getString(R.string.trading));
            }
            else
            {
                // Once the payment has settled, Back opens the navigation screen on its tool page.
                Intent i = new Intent(this, UINavi.class);
                AppContext.whichPage = NaviPage.TOOL;
                startActivity(i);
                finish();
            }

        }
    else
    {
        isContinue = super.onKeyDown(keyCode, event);
    }

    return isContinue;
    }

    /*
     * 交易报文  生成Mac
     * 
     * @see
     * com.bramelin.mobile.iso8583.InteractWithPos#generateMacWithPos(java
     * .lang.String)
     */
    @Override
    public String generateMacWithPos(String macXORSource)
    {
        // Reset before each device request, so a value from an earlier call can't be returned.
        macFailed = false;
        oldMac = null;
        mac = null;
        // Sixteen hex zeros (8 bytes) are appended before conversion, e.g. "AB" becomes
        // "AB0000000000000000", which is 9 bytes.
        AppContext.lfMposApi.TYMposCalculateMac(Tools.hexString2ByteArray(macXORSource
                + "0000000000000000"),
                new CalcMacListener()
                {

                    // Errors are flagged here, so the polling loop stops at its next check.
                    @Override
                    public void onError(int errorCode,
                            String message)
                    {
                        macFailed = true;
                    }

                    @Override
                    public void onCalcMacSucc(byte[] macData)
                    {
                        try {
                            // US-ASCII is a charset every Java runtime must support, so the catch
                            // is not expected to run.
                            oldMac = new String(macData, "US-ASCII");
                        } catch (UnsupportedEncodingException e) {
                            // Do nothing
                        }
                    }

                });
        // 轮询等待设备回调新的mac；被中断时不计入等待次数
        int i = 0;
        // Polls every 200 ms for up to 101 counted rounds (i runs 0 to 100), so about 20 s in all.
        // A round cut short by an interrupt does not raise i, so interrupts stretch the wait. If
        // no value arrives, null is returned.
        while (i <= 100)
        {
            try
            {
                Thread.sleep(200);

                if (macFailed)
                {
                    // Not caught inside the loop, so it leaves this method and reaches the caller.
                    throw new IllegalStateException("calc mac error");
                }

                // Both fields are cleared first, so only this call's result counts.
                if (null != oldMac)
                {
                    mac = oldMac;

                    break;
                }
                i++;
            }
            catch (InterruptedException e)
            {
                // An interrupt clears sending, so Back can leave while the wait goes on.
                sending = false;

            }
        }

        // Null when the device never answered within the counted rounds.
        return mac;
    }

    @Override
    protected void onDestroy()
    {
        if (countDownTimer != null)
        {
            // Cancelling here keeps onFinish from writing to views after the activity is gone.
            countDownTimer.cancel();
        }
        // Drops the reference to the handler; worker threads still running go on passing this
        // field to sendMsgToHandler.
        handler = null;
        super.onDestroy();
    }

}
