/*
 * Runs a purchase-void (undo) transaction for a chip or magnetic card read through the MF card
 * reader, then shows success or the failure reason on one screen. onCreate binds the views and
 * calls undoTrading, which checks the network and the reader link, starts a 60-second countdown
 * and builds, encodes and sends the ISO 8583 void request on a worker thread. The encoder is
 * handed this activity as its InteractWithPos, and generateMacWithPos asks the reader for a MAC
 * and polls for the answer. Every outcome comes back to the main thread as a message to handler,
 * which stops the countdown, clears sending and draws the result. For chip cards, success and
 * TRADE_FAILED also pass responseCode to the card on another thread.
 */
package com.bramelin.mobile.ui.mf;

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

import com.bramelin.mobile.A;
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
import com.mf.mpos.lefu.CalcMacListener;
import com.mf.mpos.lefu.OnlineDataProcessResult;
import com.mf.mpos.lefu.PBOCOnlineData;
import com.mf.mpos.lefu.PBOCOnlineDataProcessListener;

import java.io.UnsupportedEncodingException;

/**
 * 芯片机构终端撤销执行交易类
 */
public class MFUndoTrading extends Activity implements View.OnClickListener, InteractWithPos {

    /**
     * 发送撤销交易成功返回
     */
    private static final int TRADE_SUCCESS = 100;

    /**
     * 发送撤销交易出错（交易错误）
     */
    private static final int TRADE_FAILED = -100;

    /**
     * 连接超时
     */
    private static final int TIME_OUT = -200;

    /**
     * 手机验MAC错误
     */
    private static final int MAC_ERROR_PHONE = -600;

    /**
     * 报文验MAC错误
     */
    private static final int MAC_ERROR_MSG8583 = -700;

    /**
     * 调用设备出错
     */
    private static final int DEVICE_ERROR = -102;

    /**
     * 交易后芯片卡处理失败
     */
    private static final int TRADE_AFTER_FAILED = -101;
    // ------------以下是UI--------------------
    private Button backBtn;// 返回按钮
    private RelativeLayout contentRL;
    private TextView countDownLabel;// 倒计时标签
    private ImageView transactionResult;
    private TextView failLabel;// "失败原因"标签
    private TextView failReason;// 失败原因
    private TextView tradeTitle;
    private TextView second;
    private TextView secondLabel;
    /**
     * Null until undoTrading passes both checks; cancelled by handler, onFinish and onDestroy so
     * the countdown stops updating the views.
     */
    private MyCountDown countDown;

    /**
     * ISO response code of the decoded reply, written on the worker thread before TRADE_SUCCESS or
     * TRADE_FAILED is posted and later read by processIcCard; stays null when no reply was
     * decoded.
     */
    private String responseCode;// 交易响应码
    private String mac = null;
    /**
     * Written by the reader's callback thread and read by the polling thread, hence volatile;
     * generateMacWithPos clears it and macFailed at the start of each call so an earlier result is
     * never reused.
     */
    private volatile String oldMac = null;
    private volatile boolean macFailed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.transaction_layout);
        setupView();

        // 交换数据
        undoTrading();

    }

    /**
     * 交易执行
     */
    private void undoTrading() {
        // Network is checked before the reader link; either failure shows its reason at once, with
        // no timer and no worker thread started.
        if (Tools.isNetAvail(this)) {// 网络正常
            if (Tools.checkBtLink(DevizeType.MF)) {
                // 60 000 ms in total with a tick every 1000 ms; if no message arrives first,
                // onFinish shows the timeout screen.
                countDown = new MyCountDown(60 * 1000, 1000);
                countDown.start();
                // While true, the back key shows a toast instead of closing the screen.
                sending = true;

                new Thread() {
                    public void run() {
                        try {
                            sendUnTradingData();
                        } catch (Exception e) {
                            // Anything thrown outside sendUnTradingData's own catches becomes
                            // TRADE_FAILED with the text ":E54", so it goes through
                            // tradeFailedProcess and, for a chip card, still reaches
                            // processIcCard.
                            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E54");
                        }
                    };
                }.start();
            } else { // 设备连接断开
                sending = false;
                tradeFailedStatus(getString(R.string.device_out));
            }
        } else {
            sending = false;
            // 网络未连接
            tradeFailedStatus(getString(R.string.network_not_connected));
        }
    }

    /**
     * 发送交易撤销
     */
    private void sendUnTradingData() {
        ExtendPayBean extendPayBean = new ExtendPayBean();
        UnionPayBean unionPayBean = new UnionPayBean();
        // The void is marked by both the PURCHASE_VOID type and processing code 200000.
        extendPayBean.setTransType(TransType.PURCHASE_VOID);// 设定交易类型
        unionPayBean.setProcessCode("200000");
        unionPayBean.setAmount(AppContext.purchaseVoidAmount);
        unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);

        // cardType picks the entry mode: 022/021 for a magnetic card and 052/051 for a chip card,
        // the even code when the pin block is the all-F value treated as no PIN; any other
        // cardType sets neither entry mode nor PIN.
        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {

            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {// 没有pin

                unionPayBean.setPosEntryModeCode("022");

            } else {// 有pin

                unionPayBean.setPosEntryModeCode("021");
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
        } else if ("IC_CARD".equals(AppContext.cardType)) {

            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {// 没有pin
                unionPayBean.setPosEntryModeCode("052");
            } else {
                unionPayBean.setPosEntryModeCode("051");
                unionPayBean.setPosPinCaptureCode("12");
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }

            // Card number, expiry, sequence number and the chip fields are sent only for chip
            // cards.
            unionPayBean.setPan(AppContext.debitCardNoField2);
            unionPayBean.setDateExpiration(AppContext.validity);// 卡有效期
            unionPayBean.setCardSequenceNumber(AppContext.panSerial);

            // 芯片支付相关
            unionPayBean.setNetMngInfoCode("000");
            unionPayBean.setTerminalAbility("5");
            unionPayBean.setCardConditionCode("0");

        }

        unionPayBean.setPosConditionCode("00");

        unionPayBean.setTrack2(AppContext.track2Data);
        // The retrieval reference, source batch and source trace number, taken from the
        // purchaseVoid fields of AppContext, point the void at the purchase it undoes.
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

            // Passing this as InteractWithPos lets encoding call back into generateMacWithPos on
            // this worker thread.
            byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(sendData);
            BusinessTransImpl businessTransImpl = new BusinessTransImpl();
            ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);
            // Two checks: the transport code "00" means a reply was received, then the decoded ISO
            // code "00" means the void was approved; transport codes "01" and "02" show the phone
            // MAC error text.
            if ("00".equals(responseTransBean.responseCode)) {

                UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
                this.responseCode = resBean.getResponseCode();

                if ("00".equals(this.responseCode)) {
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else {
                    // 其他验证错误
                    String errorMsg = AppContext.msgCodeMap.getByCode(this.responseCode, CodeType.TRANS);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
                }
            } else if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else {
                // 其他验证错误
                A.e("UndoTrading-641");
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
            }

        } catch (TimeOutException e) {
            // Exceptions map to messages: TimeOutException to TIME_OUT, MacCheckException with
            // errorType 1 to the phone MAC error, any other errorType to the message MAC error,
            // and everything else to the generic error text.
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception e) {
            A.e("UndoTrading-23", e);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED,getString(R.string.error_other_code));
        }
    }

    @Override
    public String generateMacWithPos(String macXORSource) {
        oldMac = null;
        mac = null;
        macFailed = false;
        // Appending 16 hex zeros adds eight zero bytes after conversion; for example a source of
        // 16 hex characters becomes 16 bytes passed to the reader.
        AppContext.mfapi.MfcalculateMac(Tools.hexString2ByteArray(macXORSource + "0000000000000000"),
                new CalcMacListener() {

                    // 若计算成功 在onCalcMacSucc方法中传回计算Mac的结果 返回Mac的byte[]类型
                    @Override
                    public void onCalcMacSucc(byte[] mac) {
                        try {
                            // The reader's MAC bytes are read as ASCII text; if decoding fails
                            // oldMac stays null and the poll below runs until it times out.
                            oldMac = new String(mac, "US-ASCII");
                        } catch (UnsupportedEncodingException e) {
                        }
                    }

                    // An error ends the poll below at once with a null MAC.
                    @Override
                    public void onError(int codeID, String errorMessage) {
                        macFailed = true;
                    }
                });
        // 轮询等待设备返回新的MAC，被中断时不计次数
        int i = 0;
        // Waits for this call's MAC. Each miss sleeps 200 ms, and 101 counted misses (about 20.2
        // s) end the wait. An interrupted sleep is not counted. On timeout null is returned.
        while (i <= 100) {
            try {
                Thread.sleep(200);
                // The error flag is checked before the result, so a reported error returns null
                // even if a MAC also arrived.
                if (macFailed) {
                    return null;
                }
                if (oldMac == null) {
                    i++;
                    continue;
                }
                // The MAC is copied out, and the break below ends the loop on the first sleep
                // after it arrives.
                mac = oldMac;
            } catch (InterruptedException e) {
                // An interrupted sleep skips the counter, so interruptions can make the wait
                // longer than 101 sleeps.
                continue;
            }
            break;
        }
        // Still null here when all 101 counted waits passed without a MAC.
        return mac;
    }

    @Override
    public void onClick(View v) {
        // Only the back button registers this listener.
        switch (v.getId()) {
            case R.id.swipe_continue:// 返回
                finish();
                break;
        }
    }

    /**
     * 倒计时，超过60秒交易失败
     */
    class MyCountDown extends CountDownTimer {
        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // 倒计时过程
            long left = millisUntilFinished / 1000;
            // Integer division rounds down, so 59 999 ms left shows as 59.
            second.setText(left + "");
        }

        @Override
        public void onFinish() {// 倒计时结束
            if (countDown != null) {
                countDown.cancel();
            }
            // Going straight to tradeFailedStatus skips tradeFailedProcess, so a timeout never
            // sends the chip second-phase data and never sets updateOrders.
            sending = false;
            tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
        }
    }

    /**
     * 按下实体按键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are swallowed on this screen.
        if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode || KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
            return true;
        }
        if (KeyEvent.KEYCODE_BACK == keyCode) { // 返回键：交易中提示，否则退出
            if (sending) {
                Tools.showToast(this, getString(R.string.trading));
            } else {
                finish();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * 交易执行失败
     *
     * @param msg 失败提示语
     */
    private void tradeFailedProcess(String msg) {
        // A chip card is sent the response code even on failure, so it can finish its own
        // processing of the declined or failed void.
        if ("IC_CARD".equals(AppContext.cardType)) {

            processIcCard();
        }
        sending = false;
        // Set on both success and TRADE_FAILED, but not on timeout, MAC or device errors.
        AppContext.updateOrders = true;
        tradeFailedStatus(msg);
    }

    /**
     * 交易失败之后的操作
     *
     * @param msg 错误描述
     */
    private void tradeFailedStatus(String msg) {
        // Only changes views, so it must run on the main thread; the callers are the handler,
        // undoTrading on the main thread and the countdown, which was created there.
        contentRL.setBackgroundResource(R.drawable.check_blank_bg);
        countDownLabel.setVisibility(TextView.GONE);// 隐藏倒计时
        second.setVisibility(TextView.GONE);// 隐藏倒计时数字
        secondLabel.setVisibility(TextView.GONE);// 隐藏"秒"
        backBtn.setVisibility(ImageView.VISIBLE);// 显示返回按钮

        transactionResult.setVisibility(ImageView.VISIBLE);
        tradeTitle.setText(getString(R.string.transaction_error));
        failLabel.setVisibility(TextView.VISIBLE);// 显示"失败原因"
        failReason.setVisibility(TextView.VISIBLE);// 显示失败原因
        transactionResult.setImageResource(R.drawable.wrong);// 设置结果图片
        failReason.setText(msg);// 显示失败原因
    }

    /**
     * 交易成功之后的操作
     */
    private void tradeSuccessProcess() {
        // 交换芯片卡处理

        if ("IC_CARD".equals(AppContext.cardType)) {

            processIcCard();
        }
        sending = false;
        AppContext.updateOrders = true;
        tradeSuccessStatus();
    }

    /**
     * 交易成功之后的操作
     */
    private void tradeSuccessStatus() {
        // The success screen hides the countdown and failure views and shows the back button, like
        // the failure screen but with the success image and title.
        contentRL.setBackgroundResource(R.drawable.traded_success_bg);
        tradeTitle.setText(getString(R.string.repeal_succecss));
        tradeTitle.setTextColor(Color.rgb(255, 108, 0));
        transactionResult.setVisibility(ImageView.VISIBLE);// 显示结果图标
        transactionResult.setImageResource(R.drawable.success);
        countDownLabel.setVisibility(TextView.GONE);// 隐藏倒计时
        second.setVisibility(TextView.GONE);// 隐藏倒计时数字
        secondLabel.setVisibility(TextView.GONE);// 隐藏"秒"
        failLabel.setVisibility(TextView.GONE);// 隐藏"失败原因"
        failReason.setVisibility(TextView.GONE);// 隐藏失败原因
        backBtn.setVisibility(ImageView.VISIBLE);// 显示返回按钮
    }

    /**
     * 芯片卡数据处理
     */
    private void processIcCard() { // 联网返回后，上传计算得到的二阶段数据
        // Runs off the main thread; responseCode and the stored field55 chip data are passed to
        // the reader, and only errors post TRADE_AFTER_FAILED, whose handler case shows the text
        // without calling this method again.
        new Thread() {

            @Override
            public void run() {
                try {
                    PBOCOnlineData onlineData = new PBOCOnlineData();
                    onlineData.setAuthRespCode(responseCode);
                    onlineData.setOnlineData(AppContext.field55);
                    AppContext.mfapi.MfonlineDataProcess(onlineData, new PBOCOnlineDataProcessListener() {
                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            A.e("arg1===========" + errorMsg);
                            // The message joins the device-error text with ":E58#", the reader's
                            // numeric error code and a prompt to confirm the order.
                            UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev,
                                    ":E58#")
                                    + errorCode + getString(R.string.error_conform_order));
                        }

                        @Override
                        public void onPBOCOnlineDataProcess(OnlineDataProcessResult arg0) {

                        }

                    });
                } catch (Exception e) {
                    // A thrown exception gives the same kind of message, marked ":E59" and without
                    // an error code.
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":E59")
                            + getString(R.string.error_conform_order));
                    A.e("onlineDataProcess error:", e);
                }
            }
        }.start();
    }

    /**
     * 控件初始化:获取控件，设置按钮的监听器
     */
    private void setupView() {
        // Has to run before undoTrading, because its failure paths write to these views at once.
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
     * Starts true and is cleared on every ending path: the failed checks, each handler message and
     * the countdown finish.
     */
    private boolean sending = true;

    /**
     * Built in a field initializer on the main thread, so handleMessage runs there; each message
     * first ends the sending state and stops the countdown before the outcome is drawn.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            sending = false;
            if (countDown != null) {
                countDown.cancel();
            }
            switch (msg.what) {
                case TRADE_AFTER_FAILED:
                    // A missing text shows an empty reason here as well.
                    tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
                    break;
                case TRADE_FAILED:// 发送撤销交易出错（交易错误）
                    // A message posted without text shows an empty failure reason.
                    tradeFailedProcess(msg.obj == null ? "" : (String) msg.obj);
                    break;
                case TIME_OUT:// 连接超时
                    // Timeout and the MAC errors show fixed texts and skip tradeFailedProcess, so
                    // no chip processing follows them.
                    tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
                    break;
                case MAC_ERROR_PHONE:// 手机验MAC错误
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                    break;
                case MAC_ERROR_MSG8583:// 报文验MAC错误
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                    break;
                case DEVICE_ERROR:
                    // The device-error prefix is formatted with an empty argument, and the message
                    // text is appended after it.
                    String tips = getString(R.string.error_call_dev, "");
                    tradeFailedStatus(tips + (msg.obj == null ? "" : (String) msg.obj));
                    break;
                case TRADE_SUCCESS:// 发送撤销交易成功返回
                    // Only success and TRADE_FAILED go through the process methods that may
                    // contact the card.
                    tradeSuccessProcess();
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Stopping the timer keeps onTick and onFinish from touching views after the screen is
        // gone; handler is then dropped.
        if (countDown != null) {
            countDown.cancel();
        }
        handler = null;
        super.onDestroy();
    }

}
