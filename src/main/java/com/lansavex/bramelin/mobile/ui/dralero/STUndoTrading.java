/*
 * Voids an earlier card purchase. On creation it checks the network and the device link, starts a
 * 60-second countdown, and on a worker thread builds an ISO 8583 void request from values stored
 * in AppContext, sends it, and decodes the reply. Results come back as Handler messages whose what
 * codes choose the success or failure screen; the handler also stops the countdown and clears the
 * sending flag that blocks the back key. The activity is handed to the message encoder and decoder
 * as their InteractWithPos, computing MACs on the device by polling an asynchronous callback. For
 * IC cards, a finished trade also ends the PBOC flow on the device and shows the outcome on its
 * display.
 */
package com.lansavex.bramelin.mobile.ui.dralero;

import android.app.Activity;
import android.content.Intent;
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

import com.dralero.lefumpos.MPOSControllerCallback;
import com.dralero.mpos.util.StringUtil;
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
import com.lansavex.bramelin.mobile.ui.common.MeOrderScreen;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.lansavex.bramelin.mobile.widget.ContactDialog;

import java.io.UnsupportedEncodingException;

/**
 * 撤销操作
 *
 */
public class STUndoTrading extends Activity implements View.OnClickListener, InteractWithPos {

    /**
     * Message codes posted to the handler by worker threads; each value selects one branch of
     * handleMessage.
     */
    private static final int TRADE_SUCCESS = 100;
    private static final int TRADE_FAILED = -100;
    private static final int TIME_OUT = -200;
    private static final int MAC_ERROR_PHONE = -600;
    private static final int MAC_ERROR_MSG8583 = -700;
    private static final int TRADE_AFTER_FAILED = -101;

    private RelativeLayout contentRL;
    private TextView tradeTitle, countDownLabel, second, secondLabel, failLabel, failReason;
    private ImageView transactionResult, contact;
    private Button backBtn;
    private MyCountDown countDownTimer; // 定时器
    /**
     * Response code decoded from the host's ISO reply; written on the send thread and later logged
     * by the processIcCard thread, and still null if no reply was decoded.
     */
    private String responseCode;

    private String mac = null;
    /**
     * oldMac and macFailed are written from the device callback and read by the polling loop in
     * generateMacWithPos, hence volatile; mac is only touched by the polling thread.
     */
    private volatile String oldMac = null;
    private volatile boolean macFailed = false;

    /**
     * Starts true so a back press before undoTrading finishes its checks only shows a toast;
     * cleared by any handler message or by a failed precheck.
     */
    private boolean sending = true;

    /**
     * Created while the activity is constructed, so it runs on the main thread; worker threads
     * change the screen only by posting to it.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Any reply ends the sending state and cancels the countdown, so onFinish cannot later
            // overwrite the outcome shown here with its timeout screen.
            sending = false;
            if (countDownTimer != null) { // 只要有返回，定时器就直接关闭
                countDownTimer.cancel();
            }
            switch (msg.what) {
                case TRADE_FAILED: {
                    tradeFailedProcess();
                    // Only this branch and TRADE_SUCCESS set AppContext.updateOrders; the timeout
                    // and MAC branches leave it unchanged.
                    AppContext.updateOrders = true;
                    tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);

                    break;
                }
                case TRADE_SUCCESS: {
                    tradeSuccessProcess();
                    AppContext.updateOrders = true;
                    tradeSuccessStatus();
                    break;
                }
                case TIME_OUT: {
                    tradeFailedProcess();
                    tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
                    break;
                }
                case MAC_ERROR_PHONE: {

                    tradeFailedProcess();
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));

                    break;
                }
                case MAC_ERROR_MSG8583: {
                    tradeFailedProcess();
                    tradeFailedStatus(
                            getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                    break;
                }
                case TRADE_AFTER_FAILED: {
                    // Only rewrites the failure screen; tradeFailedProcess is not called because
                    // this code is posted from inside processIcCard.
                    tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
                }
                default:
                    break;
            }
        }
    };

    /**
     * 初始化界面
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_transaction_layout);
        // Views must be bound before undoTrading, because its prechecks can call tradeFailedStatus
        // synchronously.
        setupView();
        undoTrading();
    }

    /**
     * 撤销操作
     */
    private void undoTrading() {
        // Network is checked before the device link; if either fails, the reason is shown at once,
        // with no timer or thread, and sending is cleared so the back key can leave.
        if (MeTools.isNetAvail(this)) {
            if (MeTools.checkBtLink(MeDevizeType.C821)) {
                // The countdown only drives the on-screen seconds and the timeout screen; it does
                // not stop the request thread.
                countDownTimer = new MyCountDown(60000, 1000); // 设置总计时时间和计时单位60秒
                countDownTimer.start(); // 启动倒计时
                sending = true;
                // Sending and MAC polling block, so they run off the main thread and report only
                // through the handler.
                new Thread() {
                    public void run() {
                        try {

                            sendUnTradingData();

                        } catch (Exception e) {
                            // sendUnTradingData catches exceptions inside its own try block, so
                            // this mainly catches anything thrown while it fills the beans
                            // beforehand.
                            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E54");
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


    // 联机
    private void sendUnTradingData() {
        // The void is built entirely from AppContext values: amount, trace number, reference
        // number, original batch and voucher numbers, card data and PIN block.
        ExtendPayBean extendPayBean = new ExtendPayBean();
        UnionPayBean unionPayBean = new UnionPayBean();

        /****************** 设置交易对象属性 **********************/
        extendPayBean.setTransType(TransType.PURCHASE_VOID);// 消费撤销

        unionPayBean.setProcessCode("200000");// 处理码
        unionPayBean.setAmount(AppContext.purchaseVoidAmount);// 消费金额
        unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);// 用户交易序列号

        /********************* 磁卡消费处理 begin ***********************/
        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {// 磁条卡
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {// 无输入密码
                // 服务点输入方式码
                unionPayBean.setPosEntryModeCode("022");
            } else { // 有输入密码
                // 服务点输入方式码
                unionPayBean.setPosEntryModeCode("021");
                // When a PIN was entered, the PIN block and security control info are always set
                // together.
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
        }

        /********************* 插卡消费处理 begin ***********************/
        else if ("IC_CARD".equals(AppContext.cardType)) {
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {// 无输入密码
                // 服务点输入方式码
                unionPayBean.setPosEntryModeCode("052");
            } else {// 有输入密码

                unionPayBean.setPosEntryModeCode("051");
                unionPayBean.setPosPinCaptureCode("12");// 服务点密码收取码
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2000000000000000");

            }

            // Only the IC path sets PAN, expiry, card sequence number and the IC condition fields.
            unionPayBean.setPan(AppContext.debitCardNoField2);// 主账号
            unionPayBean.setDateExpiration(AppContext.validity);// 卡有效期
            unionPayBean.setCardSequenceNumber(AppContext.panSerial);// 卡序列号

            unionPayBean.setNetMngInfoCode("000");// 网络管理信息码
            unionPayBean.setTerminalAbility("5");// 终端能力
            unionPayBean.setCardConditionCode("0");// 卡条件码
        }
        /********************* 插卡消费处理 end ***********************/

        unionPayBean.setPosConditionCode("00");// 服务点条件码
        // Track 2, reference number, terminal and merchant IDs are set for every card type.
        unionPayBean.setTrack2(AppContext.track2Data);// 2磁道信息
        unionPayBean.setRetrievalReferenceNumber(AppContext.purchaseVoidOrderNo);// 原交易检索参考号
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());// 受卡机终端标识码
        unionPayBean.setCardAcceptorId(AppContext.getStoreCode());// 商户代码

        unionPayBean.setCurrencyCode("156");// 交易货币代码

        unionPayBean.setMsgTypeCode("23");
        unionPayBean.setBatchNo(AppContext.batchNo);// 批次号
        unionPayBean.setSourceBatchNo(AppContext.purchaseVoidbatchNo);// 原批次号(消费交易的批次号)
        unionPayBean.setSourcePosRequestId(AppContext.purchaseVoidTrackNo);// 原凭证号(消费交易的凭证号)

        extendPayBean.setUnionPayBean(unionPayBean);
        byte[] sendData;
        try {
            // Passing this activity gives the encoder access to generateMacWithPos, which blocks
            // this worker thread while it polls.
            sendData = PosMessageEncoder.encoding(extendPayBean, this);
            RequestTransBean request = new RequestTransBean();
            request.field5 = AppContext.getDevUniqueID();// 设备唯一ID
            request.loginKey = AppContext.getLoginKey();// 登录KEY
            request.macKey = AppContext.getMacKey();// MAC KEY
            request.operatorCode = AppContext.getOperatorCode();// 操作员编号
            request.setData(sendData);
            BusinessTransImpl businessTrans = new BusinessTransImpl();
            ResponseTransBean res = businessTrans.send(request);
            // Two result levels: res.responseCode is the platform's result, and only when it is
            // "00" is the 8583 body decoded, whose own code decides success; a body code other
            // than "00" is mapped to text through mEMsgCodeMap and shown as a failure.
            if ("00".equals(res.responseCode)) {
                UnionPayBean unionPayBean2 = PosMessageDecoder.decoding(res.msg8583,
                        this);
                responseCode = unionPayBean2.getResponseCode();
                if ("00".equals(responseCode)) {

                    // 交易成功
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else {
                    String byCode = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, byCode);
                }
            } else if ("01".equals(res.responseCode) || "02".equals(res.responseCode)) {
                // Platform codes "01" and "02" both show the phone MAC message, but through
                // TRADE_FAILED, unlike MacCheckException, which routes to MAC_ERROR_PHONE.
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else {
                MeA.e("UndoTrading-641");
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
            }
        } catch (TimeOutException e) {
            UIHelper.sendMsgToHandler(handler, TIME_OUT);

        } catch (MacCheckException e) {
            // errorType 1 selects the phone-side MAC message; any other errorType selects the 8583
            // MAC message.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception e) {
            MeA.e("UndoTrading-23", e);
            // Any other failure from encoding, sending or decoding is logged and shown as the
            // generic error text.
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
        }
    }

    @Override
    public String generateMacWithPos(String macXORSource) {
        oldMac = null;
        mac = null;
        macFailed = false;


        byte[] maxSrc = StringUtil.hexStr2Bytes(macXORSource);
        AppContext.controller.calMac(0, maxSrc, new MPOSControllerCallback() {
            /**
             * mac计算成功回调
             */
            @Override
            public void onCalMACSuc(byte[] result) {
                try {
                    // 获取mac值
                    oldMac = new String(result, "US-ASCII");
                } catch (UnsupportedEncodingException e) {

                }
                MeA.i("get mac:" + oldMac);
            }


            @Override
            public void onError(int errId, String errMsg) {
                // Setting the flag makes the polling loop throw on its next wake instead of
                // waiting out the whole period.
                macFailed = true;
                MeA.i("\u8ba1\u7b97mac\u5931\u8d25:" + errId + "," + errMsg);
            }
        });

        // 轮询等待mac计算结果, 被中断时不计入次数
        int i = 0;
        // Polls every 200 ms for up to 101 rounds, about 20.2 s. An interrupt skips the counter,
        // so interrupts can stretch the wait. Both values are cleared before the request, so if
        // none arrives, null is returned.
        while (i <= 100) {
            try {
                Thread.sleep(200);
                if (macFailed) {
                    // Only InterruptedException is caught in the loop, so this exception leaves
                    // the method and reaches its caller.
                    throw new IllegalStateException("MAC calculation failed");
                }
                MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);
                if (oldMac != null) {
                    mac = oldMac;
                    break;
                }
                i++;
            } catch (InterruptedException e) {
                continue;
            }
        }

        MeA.i("generate mac: " + mac);
        return mac;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // 点击返回, 回到订单界面
            case R.id.swipe_continue:
                // Same exit as the back key once the trade has finished: open the order screen and
                // close this one.
                Intent intent = new Intent(this, MeOrderScreen.class);
                startActivity(intent);
                finish();
                break;

            case R.id.contact:
                ContactDialog contactDialog = new ContactDialog(this, R.style.check_device_dialog);
                contactDialog.show();
                break;

            default:
                break;
        }
    }

    /*
     * 重写物理返回键效果
     *
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Volume keys skip every branch and return true, so they are reported as handled without
        // reaching super; back either shows a toast while sending or leaves; other keys go to
        // super.
        boolean result = true;
        if ((keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) && (keyCode != KeyEvent.KEYCODE_VOLUME_UP)) {
            // 点击物理返回键
            if (KeyEvent.KEYCODE_BACK == keyCode) {
                if (sending) {
                    MeTools.showToast(this, getString(R.string.trading));
                } else {
                    Intent intent = new Intent(this, MeOrderScreen.class);
                    startActivity(intent);
                    finish();
                }
            } else {
                result = super.onKeyDown(keyCode, event);
            }
        }
        return result;
    }

    /**
     * Only IC cards have a chip flow to close; magnetic cards need nothing after a failure.
     */
    private void tradeFailedProcess() {
        // IC卡结束PBOC流程
        if ("IC_CARD".equals(AppContext.cardType)) {
            processIcCard(false);
        }
    }

    /**
     * Called on the main thread from the handler, from undoTrading during onCreate, and from the
     * timer's onFinish; shows the given reason and hides the countdown.
     */
    private void tradeFailedStatus(String failue) {
        /**
         * 交易失败: 显示失败背景、失败标题、叉号图标、失败原因和联系客服, 隐藏倒计时
         */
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
        failReason.setText(failue);
    }

    private void tradeSuccessProcess() {

        // On success the IC flow is closed with success = true, which picks the success message on
        // the device display.
        if ("IC_CARD".equals(AppContext.cardType)) {
            processIcCard(true);
        }

    }

    private void tradeSuccessStatus() {
        /**
         * 交易成功: 显示成功背景、橘黄色成功标题和成功图标, 隐藏倒计时、失败原因和联系客服
         */
        contentRL.setBackgroundResource(R.drawable.traded_success_bg);
        tradeTitle.setText(getString(R.string.repeal_succecss));
        tradeTitle.setTextColor(Color.rgb(0xff, 0x6c, 0x00));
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
     * Ends the PBOC flow on its own thread; the success callback chooses the device message from
     * the success argument, while the error callback always shows the failure message.
     */
    private void processIcCard(final boolean success) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {

                    MeA.i("undo trading, responseCode:" + responseCode);
                    AppContext.controller.endPBOC(0, new MPOSControllerCallback() {

                        @Override
                        public void onError(int errCode, String errMsg) {
                            MeTools.c821Show(getString(R.string.pos_show_warning_04), getString(R.string.pos_show_warning_05), 3);
                        }

                        @Override
                        public void onEndPBOCSuc() {
                            if (success) {
                                MeTools.c821Show(getString(R.string.pos_show_warning_03), getString(R.string.pos_show_warning_05), 3);
                            } else {
                                // 交易失败
                                MeTools.c821Show(getString(R.string.pos_show_warning_04), getString(R.string.pos_show_warning_05), 3);
                            }
                        }
                    });
                } catch (Exception e) {
                    MeTools.c821Show(getString(R.string.pos_show_warning_04), getString(R.string.pos_show_warning_05), 3);
                    // Posting this replaces whatever screen is shown, including a success screen,
                    // with the failure text carrying code ":E59".
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":E59"));
                    MeA.e("onlineDataProcess error:", e);
                }
            }
        }
        ).

                start();

    }

    private void setupView() {
        // Views are looked up once here, and every status method depends on them.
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

    /**
     * 交易倒计时定时器
     *
     */
    class MyCountDown extends CountDownTimer {

        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the remainder, e.g. 59400 ms left shows 59.
            long l = millisUntilFinished / 1000;
            second.setText(l + "");
        }

        /**
         * 定时器结束时回调的方法.
         */
        @Override
        public void onFinish() {
            // countDownTimer is this timer, so the cancel has no further effect; sending is not
            // changed, so the back key keeps showing the toast until a handler message arrives.
            if (countDownTimer != null) { // 只要有返回，定时器就直接关闭
                countDownTimer.cancel();
            }
            tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops onFinish from touching views after destruction; the handler reference
        // is then dropped.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        handler = null;
        super.onDestroy();
    }

}
