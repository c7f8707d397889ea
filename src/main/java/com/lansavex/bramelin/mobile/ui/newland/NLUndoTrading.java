/*
 * Runs the void (undo) of an earlier purchase through a Newland card device and the host, and
 * shows the outcome on one screen. onCreate builds the views and calls undoTrading, which checks
 * network and Bluetooth, starts a 60 second countdown and runs sendUnTradingData on a worker
 * thread. That thread builds a UnionPayBean from AppContext fields, encodes and sends it, then
 * decodes the reply. Every outcome is posted as a message to the handler, which clears the sending
 * flag, stops the timer, ends the IC card PBOC flow where needed and switches the layout to
 * success or failure. generateMacWithPos is the InteractWithPos callback, which blocks its caller
 * while the device computes a MAC.
 */
package com.lansavex.bramelin.mobile.ui.newland;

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
import com.newland.controller.Listener.EndPBOCListener;
import com.newland.controller.Listener.GetMACListener;

/**
 * 新大陆撤消交易过程
 * 
 */
public class NLUndoTrading extends Activity implements View.OnClickListener,
        InteractWithPos {
    private RelativeLayout contentRL;
    private TextView tradeTitle; // 标题
    private ImageView transactionResult; // 交易结果图标
    private MyCountDown mc; // 计时器
    private TextView countDownLabel; // 计时器文字描述
    private TextView second; // 计时器显示的数字
    private TextView secondLabel; // 秒
    private Button backBtn; // 返回按钮
    private TextView failLabel; // 失败理由前面的汉字描述,失败显示
    private TextView failReason; // 失败理由描述,失败显示
    private ImageView contact; // 联系客服

    /**
     * Value returned by generateMacWithPos; it is copied from oldMac only once the device has
     * answered.
     */
    private String mac = null;
    /**
     * Written by the GetMACListener callback and polled by the waiting thread in
     * generateMacWithPos, so it is volatile and the sleeping loop sees the write.
     */
    private volatile String oldMac = null;
    /**
     * Host response code from the decoded reply, kept in a field so processIcCard can log it later
     * on another thread.
     */
    private String responseCode;

    /**
     * Values used as msg.what for the handler. Failures are negative and success is 100.
     */
    private static final int TIME_OUT = -200;
    private static final int TRADE_FAILED = -100;
    /**
     * Used only when ending the PBOC flow fails, so the handler shows the reason without calling
     * tradeFailedProcess again.
     */
    private static final int TRADE_AFTER_FAILED = -101;
    private static final int TRADE_SUCCESS = 100;
    
    /**
     * 提示手机和pos机的mac不一致
     */
    private static final int MAC_ERROR_PHONE = -600;
    /**
     * Used when a MacCheckException has any errorType other than 1.
     */
    private static final int MAC_ERROR_MSG8583 = -700;
    /**
     * True while a request may be in flight; onKeyDown then refuses the back key. It is cleared by
     * every handler message and by the early failure branches of undoTrading.
     */
    private boolean sending = true;


    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_transaction_layout);
        // Must run before undoTrading, because its failure branches write to these views at once.
        setupView();

        // 开始撤消交易
        undoTrading();
    }

    /**
     * Both checks must pass before anything is sent. A failure here shows the reason directly on
     * the UI thread, and since no timer was started there is nothing to cancel.
     */
    private void undoTrading() {
        // 先判断网络连接是否正常
        if (MeTools.isNetAvail(this)) {
            // 判断蓝牙是否断开
            if (MeTools.checkBtLink(MeDevizeType.ME30)) {
                // 初始化一个定时器
                mc = new MyCountDown(60000L, 1000);
                mc.start();
                sending = true;
                // Network and device calls block, so they run off the UI thread. Results return
                // only through the handler.
                new Thread() {
                    public void run() {
                        try {
                            sendUnTradingData();
                        } catch (Exception e) {
                            // Reached only by exceptions thrown before the inner try, that is,
                            // while the beans are being filled in.
                            UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                                    ":D54");
                        }
                    }
                }.start();
            } else {
                // 如果蓝牙断开,直接返回交易失败
                sending = false;
                tradeFailedStatus(getString(R.string.device_out));
            }
        } else {
            sending = false;
            tradeFailedStatus(getString(R.string.network_not_connected));
        }
    }

    /**
     * 发送撤消交易数据并接收
     */
    private void sendUnTradingData() {
        // 1.封装交易数据
        ExtendPayBean extendPayBean = new ExtendPayBean();
        UnionPayBean unionPayBean = new UnionPayBean();
        // Amount and trace number come from static AppContext fields rather than from the Intent.
        extendPayBean.setTransType(TransType.PURCHASE_VOID);
        unionPayBean.setProcessCode("200000");
        unionPayBean.setAmount(AppContext.purchaseVoidAmount);
        unionPayBean
                .setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
        // The POS entry mode depends on the card type and on whether the pin block equals the
        // all-F value. For example, an IC card with a real pin block gets "051", the capture code,
        // the pin and security info. Any other cardType value leaves the entry mode unset.
        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
            // 刷磁条卡
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                // 刷磁条卡无密码
                unionPayBean.setPosEntryModeCode("022");
            } else {
                // 刷磁条卡有密码
                unionPayBean.setPosEntryModeCode("021");
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
        } else if ("IC_CARD".equals(AppContext.cardType)) {
            // 插卡
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                // 插卡无密码
                unionPayBean.setPosEntryModeCode("052");
            } else {
                // 插卡有密码
                unionPayBean.setPosEntryModeCode("051");
                unionPayBean.setPosPinCaptureCode("12"); // 最多允许输入12位pin
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
            // Only the IC branch sends PAN, expiry, card sequence number and the chip-related
            // codes. A magnetic card relies on the track 2 data set below.
            unionPayBean.setPan(AppContext.debitCardNoField2);
            unionPayBean.setDateExpiration(AppContext.validity);
            unionPayBean.setCardSequenceNumber(AppContext.panSerial);
            unionPayBean.setNetMngInfoCode("000");
            unionPayBean.setTerminalAbility("5");
            unionPayBean.setCardConditionCode("0");
        }
        unionPayBean.setPosConditionCode("00");
        unionPayBean.setTrack2(AppContext.track2Data);
        // Reference number of the original purchase that this request voids.
        unionPayBean.setRetrievalReferenceNumber(AppContext.purchaseVoidOrderNo);
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
        unionPayBean.setCurrencyCode("156");
        unionPayBean.setMsgTypeCode("23");
        unionPayBean.setBatchNo(AppContext.batchNo);
        // 原交易批次号和流水号
        unionPayBean
                .setSourceBatchNo(AppContext.purchaseVoidbatchNo);
        unionPayBean
                .setSourcePosRequestId(AppContext.purchaseVoidTrackNo);
        extendPayBean.setUnionPayBean(unionPayBean);
        try {
            // 2.编码
            byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);
            RequestTransBean requestTransBean = new RequestTransBean();
            // Besides the encoded bytes, the request carries the device ID, login key, MAC key and
            // operator code held in AppContext.
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(sendData);
            // 3.交易数据发送
            BusinessTransImpl businessTransImpl = new BusinessTransImpl();
            // Blocks this worker thread until the host answers. A TimeOutException here becomes
            // the TIME_OUT message.
            ResponseTransBean responseTransBean = businessTransImpl
                    .send(requestTransBean);
            // 4.处理返回结果
            // 如果是手机的MAC校验失败
            if ("01".equals(responseTransBean.responseCode)
                    || "02".equals(responseTransBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        getString(R.string.error_phone_mac));
            } else if ("00".equals(responseTransBean.responseCode)) {
                // 将后台返回结果转化成UnionPayBean
                UnionPayBean resBean = PosMessageDecoder.decoding(
                        responseTransBean.msg8583, this);
                responseCode = resBean.getResponseCode();
                // 后台返回正常，撤消成功
                if ("00".equals(responseCode)) {
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else {
                    // A non-"00" host code is turned into display text through mEMsgCodeMap with
                    // CodeType.TRANS.
                    String errorMsg = AppContext.mEMsgCodeMap.getByCode(
                            responseCode, CodeType.TRANS);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
                }
            } else {
                // 其他错误,提示错误 641
                MeA.e("UndoTrading-641");
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        getString(R.string.error_other_code));
            }
        } catch (TimeOutException t) {
            // 网络交易超时
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            // errorType 1 selects the phone MAC message. Every other value selects the 8583 MAC
            // message.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception e) {
            // 交易过程中有错
            MeA.e("UndoTrading-23", e);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                    getString(R.string.error_other_code));
        }
    }

    @Override
    public String generateMacWithPos(String macXORSource) {
        mac = null;
        oldMac = null;
        // An eventId of 0 stores the MAC. Any other eventId is only logged and leaves oldMac null,
        // so the loop waits its full length.
        AppContext.newLandPos.getMAC(macXORSource, new GetMACListener() {
            @Override
            public void result(String mac, int eventId) {
                if (eventId == 0) {
                    oldMac = mac;
                    MeA.i("get mac:" + oldMac);
                } else {
                    MeA.i("计算mac失败:"
                            + AppContext.mEMsgCodeMap.getByCode(eventId,
                                    CodeType.NL));
                }
            }
        });
        // 等待POS返回新的mac
        int count = 0;
        // count runs from 0 to 100, so there are up to 101 sleeps of 200 ms, about 20.2 seconds,
        // before null is returned. An interrupted sleep skips the increment and is not counted.
        while (count <= 100) {
            try {
                Thread.sleep(200);
                MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);
                // Both values are cleared before the request, so any value ends the wait, and a
                // call that gets nothing returns null.
                if (oldMac != null) {
                    mac = oldMac;
                    break;
                }
                count++;
            } catch (InterruptedException e) {
                continue;
            }
        }
        MeA.i("generate mac: " + mac);
        return mac;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // swipe_continue is the back button shown on the result screen. It opens the order screen
        // and closes this one.
        switch (v.getId()) {
        case R.id.swipe_continue:
            Intent intent = new Intent(NLUndoTrading.this,
                    MeOrderScreen.class);
            startActivity(intent);
            finish();
            break;
        case R.id.contact:
            ContactDialog contactDialog = new ContactDialog(NLUndoTrading.this,
                    R.style.check_device_dialog);
            contactDialog.show();
            break;
        default:
            break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed and do nothing. Back finishes the activity only when sending is
        // false, and otherwise shows a toast.
        if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode
                || KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
            return true;
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (sending) {
                MeTools.showToast(NLUndoTrading.this, getString(R.string.trading));
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 交易失败处理
     */
    private void tradeFailedProcess() {
        // Only an IC card has a PBOC flow on the device to end. Magnetic-card failures need no
        // device step.
        if ("IC_CARD".equals(AppContext.cardType)) {
            // 结束IC卡PBOC流程
            processIcCard(false);
        }
    }

    /**
     * 交易失败状态显示
     * 
     * @param reason
     *            原因
     */
    private void tradeFailedStatus(String reason) {
        // Failure layout: the countdown is hidden, while the back button, the contact icon and the
        // reason text are shown.
        contentRL.setBackgroundResource(R.drawable.check_blank_bg);
        countDownLabel.setVisibility(View.GONE);
        second.setVisibility(View.GONE);
        secondLabel.setVisibility(View.GONE);
        backBtn.setVisibility(View.VISIBLE);
        transactionResult.setVisibility(View.VISIBLE);
        tradeTitle.setText(getString(R.string.transaction_error));
        // 显示失败描述
        failLabel.setVisibility(View.VISIBLE);
        failReason.setVisibility(View.VISIBLE);
        transactionResult.setImageResource(R.drawable.wrong);
        contact.setVisibility(View.VISIBLE);

        failReason.setText(reason);
    }

    /**
     * 交易成功处理
     */
    private void tradeSuccessProcess() {
        // Ends the PBOC flow with isSuccess true. The flag is not used inside processIcCard.
        if ("IC_CARD".equals(AppContext.cardType)) {
            // 结束IC卡PBOC流程
            processIcCard(true);
        }
    }

    /**
     * 交易成功状态显示
     */
    private void tradeSuccessStatus() {
        // Success layout: the contact icon is INVISIBLE, so it keeps its space, while the fail
        // text is GONE.
        contentRL.setBackgroundResource(R.drawable.traded_success_bg);
        tradeTitle.setText(getString(R.string.repeal_succecss));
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
     * IC卡操作,结束PBOC流程
     */
    private void processIcCard(final boolean isSuccess) {
        // endPBOC runs on its own thread and its listener ignores eventId. Only a thrown exception
        // is reported, as TRADE_AFTER_FAILED, so the handler does not start this step again.
        new Thread() {
            public void run() {
                try {
                    MeA.i("undo trading, responseCode:" + responseCode);
                    AppContext.newLandPos
                            .endPBOC(new EndPBOCListener() {

                                @Override
                                public void result(int eventId) {
                                    
                                }
                            });
                    
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
                            getString(R.string.error_call_dev,
                                    ":D61")
                                    + getString(R.string.error_conform_order));
                    MeA.e("onlineDataProcess error:", e);
                }
            }
        }.start();
    }

    /**
     * 初始化界面
     */
    private void setupView() {
        // backBtn uses the swipe_continue id that onClick switches on.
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
        // Cancelling the timer keeps onFinish from writing to views after destroy. The handler
        // reference is cleared, so later posts from worker threads have no handler to reach.
        if (mc != null) {
            mc.cancel();
        }
        handler = null;
        super.onDestroy();
    }

    /**
     * Created when the activity object is constructed, before onCreate, so it is bound to the main
     * thread's looper. Every message first clears sending and stops the countdown, whatever its
     * kind.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            sending = false;
            if (mc != null) {
                mc.cancel();
            }
            switch (msg.what) {
            case TIME_OUT:
                // 联机交易超时
                tradeFailedProcess();
                tradeFailedStatus(getString(R.string.error_operator_timeout,
                        getString(R.string.error_net)));
                break;
            case TRADE_FAILED:
                // 错误提示
                tradeFailedProcess();
                // 更新交易列表的状态
                AppContext.updateOrders = true;
                // A message without obj shows an empty reason.
                tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
                break;
            case TRADE_AFTER_FAILED:
                tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
                break;
            case TRADE_SUCCESS:
                // 交易成功处理
                tradeSuccessProcess();
                // 更新交易列表的状态
                AppContext.updateOrders = true;
                tradeSuccessStatus();
                break;
            case MAC_ERROR_PHONE:
                tradeFailedProcess();
                tradeFailedStatus(getString(R.string.error_trade,
                        getString(R.string.error_phone_mac)));
                break;
            case MAC_ERROR_MSG8583:
                tradeFailedProcess();
                tradeFailedStatus(getString(R.string.error_trade,
                        getString(R.string.error_msg_8583_mac)));
                break;
            }
        }
    };

    /**
     * 自定义计时器
     * 
     */
    class MyCountDown extends CountDownTimer {

        /**
         * 
         * @param millisInFuture
         *            总共时间
         * @param countDownInterval
         *            间隔时间
         */
        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Converts the remaining time to whole seconds by truncation. For example, 59400 ms
            // becomes 59.4, which is cast to 59.
            long left = (long) ((double) millisUntilFinished / 1000);
            second.setText(left + "");
        }

        @Override
        public void onFinish() {
            if (mc != null) {
                mc.cancel();
            }
            // Shows the same timeout text as the TIME_OUT message, but does not run
            // tradeFailedProcess.
            tradeFailedStatus(getString(R.string.error_operator_timeout,
                    getString(R.string.error_net)));
        }

    }
}
