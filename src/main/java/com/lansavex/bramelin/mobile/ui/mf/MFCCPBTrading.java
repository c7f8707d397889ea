/*
 * Runs a credit-card repayment trade screen. On creation it starts a 60-second countdown display
 * and a worker thread that builds an 8583 request from AppContext values, sends it and posts an
 * outcome code to a Handler, which swaps the in-progress layout for a result layout. On success
 * with an IC card, the response code and field 55 go back to the card device on another thread.
 * The encoder and decoder receive this activity as their InteractWithPos, whose generateMacWithPos
 * blocks its caller while it polls for a device-computed MAC. The sending flag, cleared once an
 * outcome is shown, gates the back key.
 */
package com.lansavex.bramelin.mobile.ui.mf;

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

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.client.bean.request.RequestTransBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.lansavex.bramelin.mobile.client.business.BusinessCCPBImpl;
import com.lansavex.bramelin.mobile.client.core.TimeOutException;
import com.lansavex.bramelin.mobile.iso8583.ExtendPayBean;
import com.lansavex.bramelin.mobile.iso8583.InteractWithPos;
import com.lansavex.bramelin.mobile.iso8583.PosMessageDecoder;
import com.lansavex.bramelin.mobile.iso8583.PosMessageEncoder;
import com.lansavex.bramelin.mobile.iso8583.UnionPayBean;
import com.lansavex.bramelin.mobile.iso8583.utils.MacCheckException;
import com.lansavex.bramelin.mobile.iso8583.utils.TransType;
import com.lansavex.bramelin.mobile.ui.MeUINavi;
import com.lansavex.bramelin.mobile.ui.common.CCPBInputAmount;
import com.lansavex.bramelin.mobile.ui.common.CCPBMain;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.lansavex.bramelin.mobile.utils.vo.MeNaviPage;
import com.mf.mpos.lefu.CalcMacListener;
import com.mf.mpos.lefu.OnlineDataProcessResult;
import com.mf.mpos.lefu.PBOCOnlineData;
import com.mf.mpos.lefu.PBOCOnlineDataProcessListener;

import java.io.UnsupportedEncodingException;

public class MFCCPBTrading extends Activity implements View.OnClickListener, InteractWithPos {

    /**
     * Message codes posted to the handler. Zero takes the success path and each negative value
     * picks a failure text.
     */
    private static final int TRADE_AFTER_FAILED = -101; // 服务器成功，POS明细失败
    private static final int TRADE_FAILED = -1;
    private static final int MAC_ERROR_MSG8583 = -7; // 报文MAC校验错误
    private static final int MAC_ERROR_PHONE = -6;
    private static final int TIME_OUT = -2;

    private static final int TRADE_SUCCESS = 0; // 交易成功

    private TextView transactionResult;

    private RelativeLayout payBackingLayout;
    private RelativeLayout paybackResultLayout;
    private TextView countDown;

    private MyCountDown mc;
    /**
     * mac is the value generateMacWithPos returns. oldMac and macFailed are volatile so that
     * writes from the device callback reach the polling loop, whichever thread that callback runs
     * on.
     */
    private String mac = null;
    private volatile String oldMac = null;
    private volatile boolean macFailed = false; // 设备计算mac出错

    /**
     * Starts true, so the back key is blocked from creation until an outcome arrives. The handler,
     * both status methods and the no-network branch set it to false.
     */
    private boolean sending = true; // 交易中
    /**
     * The decoded inner response code replaces this default before any success message is posted.
     * processIcCard therefore passes "00" to the device, because it is reached only on success.
     */
    private String responseCode = "99"; // 返回码。后续ic卡组报文需要。

    /**
     * Built with the no-argument constructor, so it handles messages on the thread that created
     * the activity (the main thread). This lets worker threads change views only through it. Every
     * message clears sending and raises the AppContext refresh flags before the switch.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            sending = false;
            AppContext.needUpdatePayBackData = true;
            AppContext.whichCardNo = AppContext.creditCardNoField48;
            AppContext.needUpdatePayBackHistory = true;
            switch (msg.what) {
                case TRADE_SUCCESS:
                    // tradeAfterProcess only starts a thread, so the success screen shows at once.
                    // For IC cards, a later device error arrives as TRADE_AFTER_FAILED and
                    // replaces the success text with a failure text.
                    tradeAfterProcess();
                    tradeSuccessStatus();
                    break;
                case TRADE_AFTER_FAILED:
                    // A null payload becomes an empty reason, and tradeFailedStatus formats that
                    // into the generic failed text.
                    String msgContent = (msg.obj == null ? "" : (String) msg.obj);
                    tradeFailedStatus(msgContent);
                    break;
                case TRADE_FAILED:
                    tradeFailedStatus((String) (msg.obj == null ? "" : msg.obj));
                    break;
                case TIME_OUT:
                    tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
                    break;
                case MAC_ERROR_PHONE:
                    tradeFailedStatus(getString(R.string.error_trade,
                            getString(R.string.error_phone_mac)));
                    break;
                case MAC_ERROR_MSG8583:
                    tradeFailedStatus(getString(R.string.error_trade,
                            getString(R.string.error_msg_8583_mac)));
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_ccpb_transaction_layout);
        // setupView must run first: the no-network branch of startBusiness calls tradeFailedStatus
        // straight away, and that method touches these views.
        setupView();
        startBusiness();
    }

    private void setupView() {
        payBackingLayout = (RelativeLayout) findViewById(R.id.payback_ing_layout);
        paybackResultLayout = (RelativeLayout) findViewById(R.id.payback_result_layout);
        countDown = (TextView) findViewById(R.id.second_change);
        transactionResult = (TextView) findViewById(R.id.transaction_result);
        findViewById(R.id.swipe_continue).setOnClickListener(this);
        findViewById(R.id.result_back).setOnClickListener(this);
    }

    private void startBusiness() {
        // 验证网络是否可用
        if (MeTools.isNetAvail(this)) {
            // 60000 ms with 1000 ms ticks. The countdown is display only: reaching zero neither
            // stops the worker thread nor clears sending.
            mc = new MyCountDown(60000, 1000);
            mc.start();
            // 开启线程发送交易数据
            new Thread() {
                @Override
                public void run() {
                    sendTradeData();
                }
            }.start();
        } else {
            // No message is posted on this path, so sending is cleared here directly.
            sending = false;
            tradeFailedStatus(getString(R.string.network_not_connected));
        }
    }

    private void sendTradeData() {
        try {
            UnionPayBean unionPayBean = new UnionPayBean();
            // A cardType other than these two strings skips both blocks and gets only the common
            // fields set below.
            if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
                // 磁条卡组装的报文信息 ， 获取 最大pin 状态，重新设置pin
                if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                    unionPayBean.setPosEntryModeCode("022");
                } else {
                    unionPayBean.setPosEntryModeCode("021");
                    unionPayBean.setPin(AppContext.pinBlock);
                    unionPayBean.setSecurityControlInfo("1000000000000000");
                }
            } else if ("IC_CARD".equals(AppContext.cardType)) {
                // ic卡组装的报文信息
                if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                    unionPayBean.setPosEntryModeCode("052");
                } else {
                    unionPayBean.setPosEntryModeCode("051");
                    unionPayBean.setPosPinCaptureCode("12");
                    unionPayBean.setPin(AppContext.pinBlock);
                    unionPayBean.setSecurityControlInfo("1000000000000000");
                }

                // These card-chip fields are filled only for IC cards.
                unionPayBean.setDateExpiration(AppContext.validity);// 卡有效期
                unionPayBean.setCardSequenceNumber(AppContext.panSerial);// 卡序列号
                unionPayBean.setICSystemRelated(AppContext.field55);// emv终端数据域
                unionPayBean.setNetMngInfoCode("000");// 网络管控信息
                unionPayBean.setTerminalAbility("5");
                unionPayBean.setCardConditionCode("0");
            }

            unionPayBean.setAmount(AppContext.amount);
            unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
            unionPayBean.setPosConditionCode("00");
            unionPayBean.setTrack2(AppContext.track2Data);
            unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
            unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
            unionPayBean.setAdditionalData48(AppContext.creditCardNoField48); // 银行卡号，域48
            unionPayBean.setCurrencyCode("156");
            unionPayBean.setProcessCode("003000");
            unionPayBean.setMsgTypeCode("22");
            unionPayBean.setBatchNo(AppContext.batchNo);
            // The source batch number field carries idNoForCCPB, not a batch number, and only when
            // isBigBankCCPB is set.
            if (AppContext.isBigBankCCPB) {
                unionPayBean.setSourceBatchNo(AppContext.idNoForCCPB); // 仅指大行
            }

            ExtendPayBean extendPayBean = new ExtendPayBean();
            extendPayBean.setUnionPayBean(unionPayBean);
            extendPayBean.setTransType(TransType.CREDIT_CARD_PAY);
            // This activity is passed as the InteractWithPos, so encoding can reach
            // generateMacWithPos on this worker thread.
            byte[] sendData = PosMessageEncoder.encoding(extendPayBean,
                    this);
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(sendData);
            printLog(requestTransBean);
            BusinessCCPBImpl businessCCPBImpl = new BusinessCCPBImpl();
            // Blocks until the server answers. A TimeOutException skips all checks below and posts
            // TIME_OUT.
            ResponseTransBean responseTransBean = businessCCPBImpl.send(requestTransBean);

            // The outer code comes from the phone-to-server exchange, and only "00" carries an
            // 8583 reply to decode. Outer codes other than 00, 01, 02 and 10 post a failure with
            // the generic error text.
            if ("00".equals(responseTransBean.responseCode)) {
                UnionPayBean resBean = PosMessageDecoder.decoding(
                        responseTransBean.msg8583, this);
                responseCode = resBean.getResponseCode();
                if ("00".equals(resBean.getResponseCode())) {
                    // 交易成功
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else {
                    // A non-00 inner code becomes user text through the code map, looked up under
                    // the CCPB code type.
                    String errorMsg = AppContext.mEMsgCodeMap.getByCode(resBean.getResponseCode(), CodeType.CCPB);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
                }
            } else if ("01".equals(responseTransBean.responseCode)
                    || "02".equals(responseTransBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        getString(R.string.error_phone_mac));
            } else if ("10".equals(responseTransBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_trade_time_out));
            } else {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
            }
        } catch (TimeOutException e) {
            MeA.e("Trading failed-2", e);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            MeA.e("Trading failed-2", e);
            // errorType 1 maps to MAC_ERROR_PHONE, and any other value maps to MAC_ERROR_MSG8583.
            if (1 == e.errorType) {
                // 发送 终端和商户服务器的MAC错误。
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                // 8583报文的mac错误。
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception e) {
            // Any other exception, runtime ones included, ends with the generic other-code text.
            MeA.e("Trading failed-2", e);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
        }
    }

    /**
     * Logs routing fields, the trace number and the amount. idNoForCCPB is written as a fixed
     * mask, and the pin block, track 2 and keys are not included.
     */
    private void printLog(RequestTransBean requestTransBean) {
        StringBuffer sb = new StringBuffer();
        sb.append("requestTransBean.operatorCode:" + requestTransBean.operatorCode)
                .append(" requestTransBean.field5 " + requestTransBean.field5)
                .append(" .idNoForCCPB ***")
                .append(" .batchNo " + AppContext.batchNo)
                .append(" .getStoreCode " + AppContext.getStoreCode())
                .append(" .getTerminalCode " + AppContext.getTerminalCode())
                .append(" .systemTrackingNumber " + AppContext.systemTrackingNumber)
                .append(" .amount " + AppContext.amount);
        MeA.i(sb.toString());
    }

    /**
     * An inner class so its callbacks can reach the countDown view. It is built on the main
     * thread, so its ticks run there.
     */
    class MyCountDown extends CountDownTimer {
        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division floors the value: 59999 ms left shows as 59.
            long left = millisUntilFinished / 1000;
            countDown.setText(left + "");
        }

        @Override
        public void onFinish() {
            // Shows 0 at the end. The cancel call stops this same timer, which has already
            // finished.
            countDown.setText("0");
            if (mc != null) {
                mc.cancel();
            }
        }
    }

    private void tradeAfterProcess() {
        // Magnetic-card trades need no step after success.
        if ("IC_CARD".equals(AppContext.cardType)) {
            processIcCard();
        }
    }

    private void processIcCard() {
        // 将联机返回码和55域交给终端处理
        new Thread() {
            @Override
            public void run() {
                try {
                    PBOCOnlineData onlineData = new PBOCOnlineData();
                    onlineData.setAuthRespCode(responseCode);
                    onlineData
                            .setOnlineData(AppContext.field55);
                    AppContext.mfapi.MfonlineDataProcess(onlineData, new PBOCOnlineDataProcessListener() {

                        @Override
                        public void onPBOCOnlineDataProcess(OnlineDataProcessResult arg0) {
                            // The success callback only logs, so the success screen already shown
                            // stays in place.
                            Log.i("121212", "onPBOCOnlineDataProcess");
                        }

                        @Override
                        public void onError(int errorCode, String arg1) {
                            // The device error code goes between the call-device text tagged
                            // ":E58#" and the confirm-order text. An exception from the call
                            // instead uses the tag ":E59#" with no code.
                            UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
                                    getString(R.string.error_call_dev, ":E58#") + errorCode + getString(R.string.error_conform_order));
                        }
                    });
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":E59#") + getString(R.string.error_conform_order));
                    MeA.e("onlineDataProcess error:", e);
                }
            }
        }.start();
    }

    private void tradeSuccessStatus() {
        // Also reached from the handler, which has already cleared sending and cancelled nothing.
        // Cancelling here stops the countdown.
        sending = false;
        if (mc != null) mc.cancel();
        payBackingLayout.setVisibility(View.INVISIBLE);
        paybackResultLayout.setVisibility(View.VISIBLE);
        transactionResult.setText(R.string.ccpb_pay_result_ok);
        transactionResult.setTextColor(getResources().getColor(R.color.login_orange));
        transactionResult.setBackgroundResource(R.drawable.traded_success_bg);
    }

    /**
     * Called from the handler and directly from startBusiness. A null or empty reason is formatted
     * as an empty string into the failed template.
     */
    private void tradeFailedStatus(String reason) {
        sending = false;
        if (mc != null) {
            mc.cancel();
        }
        payBackingLayout.setVisibility(View.INVISIBLE);
        paybackResultLayout.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(reason)) {
            reason = "";
        }
        reason = getString(R.string.ccpb_pay_result_failed, reason);
        transactionResult.setText(reason);
        transactionResult.setTextColor(getResources().getColor(R.color.black));
        transactionResult.setBackgroundResource(R.drawable.check_blank_bg);
    }

    @Override
    public void onClick(View v) {
        // Both buttons reset the MF device and finish this screen. swipe_continue goes to amount
        // input for another repayment, and result_back goes to the repayment main screen.
        switch (v.getId()) {
            case R.id.swipe_continue:
                Intent i = new Intent(this, CCPBInputAmount.class);
                startActivity(i);
                MeTools.resetDevice(MeDevizeType.MF);
                finish();
                break;
            case R.id.result_back:
                Intent intent = new Intent(this, CCPBMain.class);
                startActivity(intent);
                MeTools.resetDevice(MeDevizeType.MF);
                finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys fall through with true, so they are consumed and ignored.
        boolean isKeyDownUp = true;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // 音量键不处理
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            // While sending, back only shows a toast and stays here. Afterwards, the TOOL page is
            // set before the navigation screen starts so that it opens on that page.
            if (sending) {
                MeTools.showToast(this, getString(R.string.trading));
            } else {
                Intent i = new Intent(this, MeUINavi.class);
                AppContext.mEWhichPage = MeNaviPage.TOOL;
                startActivity(i);
                finish();
            }
        } else {
            isKeyDownUp = super.onKeyDown(keyCode, event);
        }
        return isKeyDownUp;
    }

    /**
     * 生成mac，给pos机使用
     */
    @Override
    public String generateMacWithPos(String macXORSource) {
        // The caller's hex source, with sixteen zero hex digits appended, is converted to bytes
        // for the device.
        byte[] messageBytes = MeTools.hexString2ByteArray(macXORSource + "0000000000000000");
        // Reset on every call so that a MAC or failure from an earlier call can't end this wait.
        oldMac = null;
        mac = null;
        macFailed = false;
        AppContext.mfapi.MfcalculateMac(messageBytes, new CalcMacListener() {
            @Override
            public void onError(int arg0, String arg1) {
                macFailed = true;
            }

            @Override
            public void onCalcMacSucc(byte[] mac) {
                try {
                    // The device bytes are read as ASCII text. If that throws, oldMac stays null
                    // and the loop runs until its limit.
                    oldMac = new String(mac, "US-ASCII");
                } catch (UnsupportedEncodingException e) {
                }
            }
        });
        // 轮询等待终端返回新的mac，被中断时不计次数
        int i = 0;
        // Up to 101 rounds of 200 ms, about 20 s. If no mac arrives, null is returned. A device
        // error ends the wait with an exception.
        while (i <= 100) {
            try {
                Thread.sleep(200);
                if (macFailed) {
                    // Thrown on the caller's thread, not in the device callback, so the exception
                    // reaches whoever asked for the MAC.
                    throw new IllegalStateException("calculate mac failed");
                }
                if (oldMac != null) {
                    // The first non-null value is copied and the loop ends.
                    mac = oldMac;
                    break;
                }
                i++;
            } catch (InterruptedException e) {
                // Clearing sending here unlocks the back key even though no outcome has been
                // posted.
                sending = false;
            }
        }
        // Null when the wait ran out without a MAC or a device error.
        return mac;
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown so it no longer writes to the view after destruction. handler is
        // then set to null, and worker threads read that field only when they post.
        if (mc != null) {
            mc.cancel();
        }
        handler = null;
        super.onDestroy();
    }

}
