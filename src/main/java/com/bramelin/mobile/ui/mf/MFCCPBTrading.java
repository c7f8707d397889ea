/*
 * Runs one credit card repayment and shows its outcome. On create, if the network is up, it starts
 * a 60 s countdown and a background thread that builds the ISO 8583 request fields from
 * AppContext, encodes them, sends them through BusinessCCPBImpl and decodes the reply. The thread
 * reports each outcome as a message code to the handler, which swaps the waiting layout for the
 * result layout; an IC card success also starts a second thread that hands the response code and
 * field55 data to the card device. Passing this as InteractWithPos to the encoder and decoder
 * gives them generateMacWithPos, which asks the device for a MAC and polls for the answer. The
 * sending flag gates the back key until an outcome is shown.
 */
package com.bramelin.mobile.ui.mf;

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
import com.mf.mpos.lefu.CalcMacListener;
import com.mf.mpos.lefu.OnlineDataProcessResult;
import com.mf.mpos.lefu.PBOCOnlineData;
import com.mf.mpos.lefu.PBOCOnlineDataProcessListener;

import java.io.UnsupportedEncodingException;

/**
 * 信用卡还款 -- 交易流程
 * 
 * @see UnionPayBean
 * @see BusinessCCPBImpl#send(RequestTransBean)
 */
public class MFCCPBTrading extends Activity implements View.OnClickListener, InteractWithPos {

    private RelativeLayout payBackingLayout; // 交易等待时的提示信息
    private RelativeLayout paybackResultLayout; // 交易结果
    private TextView countDown; // 交易倒计时
    private TextView transactionResult; // 转账的结果信息

    /**
     * Cancelled by both status methods and by onDestroy, so the countdown text stops changing once
     * a result is on screen.
     */
    private MyCountDown countDownTimer; // 交易倒计时，60秒

    /**
     * Value returned by generateMacWithPos; copied from oldMac only after the device callback has
     * filled it.
     */
    private String mac = null; // mac值

    /**
     * Volatile because the device callback writes it while the polling loop in generateMacWithPos
     * reads it on another thread.
     */
    private volatile String oldMac = null;

    /**
     * Set from the device error callback and read by the polling loop, which then throws instead
     * of waiting out the full timeout.
     */
    private volatile boolean macFailed = false; // 设备计算mac出错

    /**
     * These codes travel as Message.what from the worker threads to the handler; each picks one
     * result text.
     */
    private static final int TRADE_FAILED = -1; // 转账失败

    private static final int TIME_OUT = -2; // 超时

    /**
     * MAC_ERROR_PHONE is posted when a MacCheckException has errorType 1; MAC_ERROR_MSG8583 is
     * posted for any other errorType.
     */
    private static final int MAC_ERROR_PHONE = -6;
    private static final int MAC_ERROR_MSG8583 = -7;

    /**
     * Posted only from processIcCard, after the success screen may already be showing.
     */
    private static final int TRADE_AFTER_FAILED = -101; // 转账后处理结果 失败

    private static final int TRADE_SUCCESS = 0; // 转账成功

    /**
     * Starts true so the back key is blocked from the moment the screen opens; cleared by the
     * handler and by both status methods.
     */
    private boolean sending = true; // 数据是否发送中
    /**
     * Overwritten with the decoded reply code; processIcCard runs only after a TRADE_SUCCESS, so
     * by then it holds "00".
     */
    private String responseCode = "99";

    /**
     * 交易结果事件处理器
     */
    private Handler handler = new Handler() {

        // Runs on the main thread, so the view changes in the status methods are done here rather
        // than in the worker threads.
        @Override
        public void handleMessage(Message msg) {
            // These flags are set for every outcome, failures included, so the payback data and
            // history for this card number get refreshed either way.
            sending = false;
            AppContext.needUpdatePayBackData = true;
            AppContext.whichCardNo = AppContext.creditCardNoField48;
            AppContext.needUpdatePayBackHistory = true;

            // A code not listed below changes only the flags above and leaves the waiting layout
            // in place.
            switch (msg.what) {
                case TRADE_SUCCESS : // 转账成功
                    // The IC step runs on its own thread, so the success screen appears at once; a
                    // later device error posts TRADE_AFTER_FAILED and the text changes to a
                    // failure.
                    tradeAfterProcess(); // 转账后处理，IC卡提交联机数据

                    tradeSuccessStatus();
                    break;
                case TIME_OUT :
                    tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
                    break;
                case MAC_ERROR_PHONE:
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                    break;
                case MAC_ERROR_MSG8583:
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                    break;
                case TRADE_FAILED : // 转账失败
                    String reason = "";
                    // A missing obj becomes an empty reason; tradeFailedStatus still shows the
                    // general failure text around it.
                    if (msg.obj != null) {
                        reason = (String) msg.obj;
                    }

                    tradeFailedStatus(reason);
                    break;

                case TRADE_AFTER_FAILED : // 转账后处理失败
                    String reason2 = "";
                    if (msg.obj != null) {
                        reason2 = (String) msg.obj;
                    }

                    tradeFailedStatus(reason2);
                    break;
            }
        }
    };

    /**
     * 倒计时
     */
    class MyCountDown extends CountDownTimer {
        /**
         * Both values are in milliseconds; startBusiness passes 60 000 and 1 000.
         */
        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the fraction: 59 400 ms left shows "59", and 999 ms shows
            // "0".
            long seconds = millisUntilFinished / 1000;
            countDown.setText("" + seconds);
        }

        @Override
        public void onFinish() {
            // Shows 0 explicitly, since the last onTick can show 1. The outcome is left to the
            // send thread, which always posts one.
            countDown.setText("0");

            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
        }
    }

    /**
     * 创建
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setupView must come before startBusiness, because the offline path writes to the result
        // views immediately.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ccpb_transaction_layout);
        setupView();
        startBusiness();
    }

    /** 初始化视图 */
    private void setupView() {
        payBackingLayout = (RelativeLayout) findViewById(R.id.payback_ing_layout);
        paybackResultLayout = (RelativeLayout) findViewById(R.id.payback_result_layout);
        countDown = (TextView) findViewById(R.id.second_change);
        transactionResult = (TextView) findViewById(R.id.transaction_result);
        findViewById(R.id.swipe_continue).setOnClickListener(this); // 继续按钮的监听
        findViewById(R.id.result_back).setOnClickListener(this); // 返回按钮的监听
    }

    /**
     * 开启业务
     */
    private void startBusiness() {
        // Offline, no timer or thread is started and the failure screen is shown straight away.
        if (Tools.isNetAvail(this)) {
            // 60 s countdown with a 1 s tick. It starts before the send thread so it covers
            // encoding, sending and decoding.
            countDownTimer = new MyCountDown(60 * 1000, 1000);
            countDownTimer.start();

            // The send and the MAC polling block for many seconds, so they run off the main thread
            // and return results only through the handler.
            new Thread() {
                public void run() {
                    sendTradeData();
                };
            }.start();
        } else {
            // Cleared here so the back key works on the offline failure screen.
            sending = false;
            tradeFailedStatus(getString(R.string.network_not_connected));
        }
    }

    /**
     * 转账 <br>
     * 磁条卡：无密 022，有密 021；IC卡：无密 052，有密 051
     */
    private void sendTradeData() {
        try {
            // Filled only from AppContext values, which the earlier screens must have set.
            UnionPayBean unionPayBean = new UnionPayBean();

            // 判断刷卡类型
            if ("MAGNETIC_CARD".equals(AppContext.cardType)) { // 刷磁条卡
                // The pin block compared to this constant selects the no-PIN branch; otherwise the
                // PIN and security control info are sent.
                if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) { // 无密
                    unionPayBean.setPosEntryModeCode("022");
                } else { // 有密
                    unionPayBean.setPosEntryModeCode("021"); // POS刷磁条卡
                    unionPayBean.setPin(AppContext.pinBlock);
                    unionPayBean.setSecurityControlInfo("1000000000000000");
                }
            } else if ("IC_CARD".equals(AppContext.cardType)) { // 刷IC卡
                // The IC branch adds a PIN capture code when a PIN is present, plus expiry,
                // sequence number and field55 chip data for both PIN cases.
                if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) { // 无密
                    unionPayBean.setPosEntryModeCode("052");
                } else { // 有密
                    unionPayBean.setPosEntryModeCode("051");

                    unionPayBean.setPosPinCaptureCode("12");
                    unionPayBean.setPin(AppContext.pinBlock);
                    unionPayBean.setSecurityControlInfo("1000000000000000");
                }

                unionPayBean.setDateExpiration(AppContext.validity); // 卡截止日期
                unionPayBean.setCardSequenceNumber(AppContext.panSerial);
                unionPayBean.setICSystemRelated(AppContext.field55); // IC 卡信息

                unionPayBean.setNetMngInfoCode("000");
                unionPayBean.setTerminalAbility("5");
                unionPayBean.setCardConditionCode("0");

            }

            // Fields below are set for every card type; if cardType matches neither string, no
            // entry mode, PIN or chip fields are set.
            unionPayBean.setAmount(AppContext.amount);// 金额
            unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
            unionPayBean.setPosConditionCode("00");
            unionPayBean.setTrack2(AppContext.track2Data);
            unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode()); // 终端ID
            unionPayBean.setCardAcceptorId(AppContext.getStoreCode()); // 商户ID

            unionPayBean.setAdditionalData48(AppContext.creditCardNoField48);
            unionPayBean.setCurrencyCode("156");
            unionPayBean.setProcessCode("003000"); // 处理码
            unionPayBean.setMsgTypeCode("22");

            unionPayBean.setBatchNo(AppContext.batchNo);
            // The source batch number carries the ID number only in the isBigBankCCPB case.
            if (AppContext.isBigBankCCPB) {
                unionPayBean.setSourceBatchNo(AppContext.idNoForCCPB);
            }

            ExtendPayBean extendPayBean = new ExtendPayBean();
            extendPayBean.setUnionPayBean(unionPayBean);
            extendPayBean.setTransType(TransType.CREDIT_CARD_PAY);

            // 编码
            byte[] b = PosMessageEncoder.encoding(extendPayBean, this);

            // 发送
            RequestTransBean requestTransBean = new RequestTransBean();
            // Device ID, login key and MAC key identify the session to the channel; they are set
            // on the wrapper, not inside the encoded message.
            requestTransBean.field5 = AppContext.getDevUniqueID(); // 设备标识
            requestTransBean.loginKey = AppContext.getLoginKey(); // 登录会话标识
            requestTransBean.macKey = AppContext.getMacKey(); // MAC密钥

            // 交易员代码
            requestTransBean.operatorCode = AppContext.getOperatorCode();

            requestTransBean.setData(b);
            // Logged before sending, so the request values appear in the log even if the send
            // fails.
            printLog(requestTransBean);

            // 接收
            BusinessCCPBImpl businessCCPBImpl = new BusinessCCPBImpl();
            // Blocks this thread until a reply arrives or a TimeOutException is thrown.
            ResponseTransBean responseTransBean = businessCCPBImpl.send(requestTransBean);
            // This outer code is the channel result; the trade result is the ISO response code
            // inside msg8583. Outer codes other than 00, 01, 02 and 10 post a failure with the
            // generic error text.
            if ("00".equals(responseTransBean.responseCode)) { // 返回结果成功

                // Decoding also takes this, so the response MAC can be checked; a
                // MacCheckException from here lands in the catch below.
                UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
                // Stored for processIcCard, which sends it to the device as the authorisation
                // response code.
                responseCode = resBean.getResponseCode();
                if ("00".equals(resBean.getResponseCode())) { // 转账成功
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else { // 转账失败
                    // Maps the ISO response code to a message in the CCPB code table; that text
                    // becomes the failure reason.
                    String errorMsg = AppContext.msgCodeMap.getByCode(resBean.getResponseCode(), CodeType.CCPB);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
                }
            } else if ("01".equals(responseTransBean.responseCode)
                    || "02".equals(responseTransBean.responseCode)) { // MAC校验失败
                // Outer codes 01 and 02 report a MAC check failure at the channel, even though no
                // MacCheckException was thrown.
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else if ("10".equals(responseTransBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_trade_time_out));
            } else {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
            }

        } catch (TimeOutException e) {
            // Catch order matters: the two specific exceptions come first, and the final Exception
            // block gives any other failure the generic error text.
            LefuLogger.error("Trading failed-2", e);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            LefuLogger.error("Trading failed-2", e);
            // errorType 1 selects the phone-side MAC text; every other value selects the message
            // MAC text.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception e) {
            LefuLogger.error("Trading failed-2", e);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
        }
    }

    /**
     * 打印请求日志
     */
    private void printLog(RequestTransBean requestTransBean) {
        // Writes the AppContext values used in the request; the pin block, track 2 data and keys
        // are not included, and ID number, card number, expiry, sequence number and IC data are
        // masked.
        StringBuffer sb = new StringBuffer();
        // Only values read straight from AppContext or the wrapper appear here; the encoded bytes
        // in b are not logged.
        sb.append("requestTransBean.operatorCode:" + requestTransBean.operatorCode)
                .append(" requestTransBean.field5 " + requestTransBean.field5)
                .append(" .idNoForCCPB " + maskForLog(AppContext.idNoForCCPB)).append(" .batchNo " + AppContext.batchNo)
                .append(" .creditCardNoField48 " + maskForLog(AppContext.creditCardNoField48))
                .append(" .getStoreCode " + AppContext.getStoreCode())
                .append(" .getTerminalCode " + AppContext.getTerminalCode())
                .append(" .systemTrackingNumber " + AppContext.systemTrackingNumber)
                .append(" .amount " + AppContext.amount).append(" .field55 " + maskForLog(AppContext.field55))
                .append(" .panSerial " + maskForLog(AppContext.panSerial))
                .append(" .validity " + maskForLog(AppContext.validity));
        LefuLogger.info(sb.toString());
    }

    /**
     * Returns "" for null or empty and a fixed "****" otherwise, so neither length nor digits
     * reach the log; "1234" logs as "****".
     */
    private static String maskForLog(String value) {
        return TextUtils.isEmpty(value) ? "" : "****";
    }

    /**
     * 转账后处理，IC卡提交联机数据
     */
    private void tradeAfterProcess() {
        // 判断刷卡类型，IC卡进行特殊处理
        if ("IC_CARD".equals(AppContext.cardType)) { // IC
            // Magnetic stripe cards need no step after the trade, so for them this does nothing.
            processIcCard();
        }
    }

    /**
     * 对IC卡提交联机数据
     */
    private void processIcCard() {
        // The device call runs on a separate thread; its listener callbacks reach the screen only
        // through the handler.
        new Thread() {
            public void run() {
                try {
                    PBOCOnlineData onlineData = new PBOCOnlineData();
                    onlineData.setAuthRespCode(responseCode);
                    onlineData.setOnlineData(AppContext.field55);
                    AppContext.mfapi.MfonlineDataProcess(onlineData, new PBOCOnlineDataProcessListener() {
                        @Override
                        public void onPBOCOnlineDataProcess(OnlineDataProcessResult result) {
                            // A successful device step is only logged; the success screen already
                            // shown stays as it is.
                            Log.i("121212", "onPBOCOnlineDataProcess");
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            // The device error code is inserted between the two texts; for
                            // errorCode 7 the message reads the E58 device text, then "7", then
                            // the order confirmation hint.
                            UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev,
                                    ":E58#") + errorCode + getString(R.string.error_conform_order));
                        }
                    });
                } catch (Exception e) {
                    // An exception from the call itself uses the E59 text and carries no error
                    // code.
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":E59#")
                            + getString(R.string.error_conform_order));
                    LefuLogger.error("onlineDataProcess error:", e);
                }

            }
        }.start();
    }

    /**
     * 转账成功
     */
    private void tradeSuccessStatus() {
        // Clears the flag and stops the timer itself, like tradeFailedStatus, so it works no
        // matter which path calls it.
        sending = false;

        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        // INVISIBLE keeps the waiting layout's space in the parent while the result layout is
        // shown.
        payBackingLayout.setVisibility(View.INVISIBLE);
        paybackResultLayout.setVisibility(View.VISIBLE);
        transactionResult.setText(R.string.ccpb_pay_result_ok);
        transactionResult.setTextColor(getResources().getColor(R.color.login_orange));
        transactionResult.setBackgroundResource(R.drawable.traded_success_bg);
    }

    /**
     * 转账失败
     * 
     * @param reason
     *            失败原因
     */
    private void tradeFailedStatus(String reason) {
        // Also called directly from startBusiness on the offline path, not only through the
        // handler, so it resets the flag itself.
        sending = false;

        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        payBackingLayout.setVisibility(View.INVISIBLE);
        paybackResultLayout.setVisibility(View.VISIBLE);

        // A null reason would be formatted as the text "null"; replacing it with "" leaves only
        // the template text.
        if (TextUtils.isEmpty(reason)) {
            reason = "";
        }

        // The reason is placed into the failure template, so an empty reason still yields a
        // readable failure line.
        reason = getString(R.string.ccpb_pay_result_failed, reason);
        transactionResult.setText(reason);

        transactionResult.setTextColor(getResources().getColor(R.color.black));
        transactionResult.setBackgroundResource(R.drawable.check_blank_bg);
    }

    /**
     * 按钮监听
     */
    @Override
    public void onClick(View v) {
        // Both buttons reset the MF device and finish this screen after starting the next one, so
        // a new swipe starts from a reset device.
        switch (v.getId()) {
            case R.id.swipe_continue : // 继续
                Intent i = new Intent(this, CCPBInputAmount.class);
                startActivity(i);
                Tools.resetDevice(DevizeType.MF);
                finish();
                break;
            case R.id.result_back : // 返回
                Intent intent = new Intent(this, CCPBMain.class);
                startActivity(intent);
                Tools.resetDevice(DevizeType.MF);
                finish();
                break;
        }
    }

    /**
     * 按键处理
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // true marks the key as handled, so the system does nothing more with it.
        boolean ret = true;

        // Returning true here swallows volume keys, so the volume does not change on this screen.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // 声音的调大调小均不作处理
        } else if (KeyEvent.KEYCODE_BACK == keyCode) { // 发送数据过程中，点击返回只提示
            // While sending, back shows only a toast; afterwards it sets whichPage to TOOL before
            // starting UINavi, which reads it.
            if (sending) {
                Tools.showToast(this, getString(R.string.trading));
            } else {
                Intent i = new Intent(this, UINavi.class);
                AppContext.whichPage = NaviPage.TOOL;
                startActivity(i);
                finish();
            }
        } else {
            // Any other key gets the default Activity handling.
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    /**
     * 通过设备计算mac
     */
    @Override
    public String generateMacWithPos(String macXORSource) {
        // 发送指令
        oldMac = null;
        // All three values are reset so a result or error left over from an earlier call cannot
        // end this wait.
        mac = null;
        macFailed = false;
        // Sixteen zero hex digits, which is eight zero bytes, are added to the source before
        // conversion; a 16-digit source becomes 16 bytes.
        AppContext.mfapi.MfcalculateMac(
                Tools.hexString2ByteArray(macXORSource + "0000000000000000"), new CalcMacListener() {
                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        // Only sets the flag; the polling loop turns it into an exception on the
                        // calling thread.
                        macFailed = true;
                    }

                    @Override
                    public void onCalcMacSucc(byte[] mabByte) {
                        try {
                            // The device returns the MAC as ASCII bytes; US-ASCII is always
                            // supported in Java, so the catch is never reached.
                            oldMac = new String(mabByte, "US-ASCII");
                        } catch (UnsupportedEncodingException e) {
                        }

                    }
                });

        /* 轮询等待设备返回mac，约20秒 */
        int i = 0;
        // Polls up to 101 times at 200 ms, about 20 s in all. A device error ends the wait with an
        // exception; if nothing arrives, null is returned.
        while (i <= 100) {
            try {
                Thread.sleep(200);
                // The error flag is checked before the result, so a device error ends the wait
                // even if a MAC also arrived.
                if (macFailed) {
                    throw new IllegalStateException("calculate mac failed");
                }
                if (oldMac == null) {
                    i++;
                    continue;
                } else {
                    mac = oldMac;
                    break;
                }
            } catch (InterruptedException e) {
                sending = false;
                continue;
            }
        }

        // Still null here if no MAC arrived within the polling time.
        return mac;
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown so its ticks do not write to the views of a destroyed screen.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        handler = null;
        super.onDestroy();
    }
}
