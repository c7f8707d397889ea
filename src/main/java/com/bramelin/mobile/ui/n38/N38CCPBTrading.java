/*
 * Runs one credit card repayment through the N38 card reader and shows whether it went through.
 * onCreate checks the network and the reader, then starts a 60-second countdown and a worker
 * thread. The worker fills a repayment request (amount, the card being repaid in field 48, an
 * optional source batch number) and encodes it through PosMessageEncoder, with generateMacWithPos
 * supplying the reader MAC. It then sends the request via BusinessCCPBImpl and decodes the reply.
 * Every outcome reaches one Handler on the main thread, which clears isSending, stops the
 * countdown, marks the repayment data and history in AppContext for refresh and shows success or
 * the failure reason. From the result, the user goes back to CCPBMain or on to CCPBInputAmount,
 * with the device reset either way.
 */
package com.bramelin.mobile.ui.n38;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.welvimex.tech.api.dao.EventListener;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.AppLogger;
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
import com.bramelin.mobile.ui.common.CCPBInputAmount;
import com.bramelin.mobile.ui.common.CCPBMain;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.bramelin.mobile.utils.vo.DevizeType;

/**
 * POS终端信用卡还款
 *
 */
public class N38CCPBTrading extends Activity implements View.OnClickListener, InteractWithPos {
    private RelativeLayout payBackingLayout;
    private RelativeLayout paybackResultLayout;
    /**
     * True from the moment the worker is started until the Handler handles a result; it blocks a
     * second request and makes the back key show a toast instead of closing.
     */
    private boolean isSending;
    private TextView countDown;
    private MyCountDown mc;
    private static final int TRADE_SUCCESS = 0;
    private static final int TRADE_FAILED = -1;
    /**
     * mac is the value returned to the encoder; oldMac is the one written by the reader callback
     * and copied over once the poll sees it.
     */
    private String mac = null;
    private String oldMac = null;
    // 读卡器获取mac超时
    private volatile boolean macTimeout;
    private TextView transactionResult;

    /**
     * Created on the main thread while the Activity is built, so each result is applied there
     * whichever thread posted it; each message first clears isSending and cancels the countdown.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            isSending = false;
            if (mc != null) {
                mc.cancel();
            }
            // Every result, success or failure, sets these shared refresh flags and selects the
            // field-48 card number before the view changes.
            AppContext.needUpdatePayBackData = true;
            AppContext.whichCardNo = AppContext.creditCardNoField48;
            AppContext.needUpdatePayBackHistory = true;
            switch (msg.what) {
                case TRADE_SUCCESS:
                    tradeSuccessStatus();
                    break;
                case TRADE_FAILED:
                    // A failure with no reason text still renders, with an empty string filled
                    // into the message.
                    String reason = (msg.obj == null ? "" : (String) msg.obj);
                    tradeFailedStatus(reason);
                    break;

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ccpb_transaction_layout);
        setupView();
        // The repayment starts as soon as the screen is created, using values already held in
        // AppContext.
        CCPBTrade();
    }

    private void setupView() {
        payBackingLayout = (RelativeLayout) findViewById(R.id.payback_ing_layout);
        paybackResultLayout = (RelativeLayout) findViewById(R.id.payback_result_layout);
        countDown = (TextView) findViewById(R.id.second_change);
        transactionResult = (TextView) findViewById(R.id.transaction_result);
        // Both buttons are handled in onClick.
        findViewById(R.id.swipe_continue).setOnClickListener(this);
        findViewById(R.id.result_back).setOnClickListener(this);
    }

    private void CCPBTrade() {
        // Network is checked before reader presence; if either check fails, TRADE_FAILED is posted
        // before any timer or thread starts, so isSending stays false.
        if (Tools.isNetAvail(this)) {
            if (AppContext.posExist) {
                startCCPBTrade();
            } else {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.device_out));
            }
        } else {
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.network_not_connected));
        }
    }

    private void startCCPBTrade() {
        if (!isSending) {
            // 60 000 ms in total with a 1 000 ms tick, which drives the seconds label and the
            // per-second reader check.
            mc = new MyCountDown(60 * 1000L, 1 * 1000L);
            mc.start();
            // Set on the main thread before the worker starts, so a repeated call cannot send a
            // second repayment.
            isSending = true;
            new Thread() {
                @Override
                public void run() {
                    try {
                        sendTradeData();
                    } catch (Exception e) {
                        // Catches failures outside sendTradeData's own try block, such as while
                        // the request bean is filled; ':N15' marks that path apart from ':N16'.
                        UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":N15");
                    }
                }
            }.start();
        }
    }


    private void sendTradeData() {
        UnionPayBean unionPayBean = new UnionPayBean();

        // With this fixed pinBlock value only entry mode 022 is set; otherwise the PIN goes out
        // with mode 021 and this security control info, and no PIN capture code is set in either
        // case.
        if ("2020202020202020".equals(AppContext.pinBlock)) {
            unionPayBean.setPosEntryModeCode("022");
        } else {
            unionPayBean.setPosEntryModeCode("021");
            unionPayBean.setPin(AppContext.pinBlock);
            unionPayBean.setSecurityControlInfo("2600000000000000");
        }
        // The amount is taken from AppContext as already entered; this screen neither reads nor
        // formats it.
        unionPayBean.setAmount(AppContext.amount);
        unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
        unionPayBean.setPosConditionCode("00");
        unionPayBean.setTrack2(AppContext.track2Data);
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
        // Field 48 carries the card being repaid; the Handler later copies this same AppContext
        // value into whichCardNo.
        unionPayBean.setAdditionalData48(AppContext.creditCardNoField48);
        unionPayBean.setCurrencyCode("156");
        unionPayBean.setProcessCode("003000");
        unionPayBean.setMsgTypeCode("22");
        unionPayBean.setBatchNo(AppContext.batchNo);
        // The source batch number field carries idNoForCCPB only when isBigBankCCPB is set;
        // otherwise it stays unset.
        if (AppContext.isBigBankCCPB) {
            unionPayBean.setSourceBatchNo(AppContext.idNoForCCPB);
        }
        ExtendPayBean extendPayBean = new ExtendPayBean();
        extendPayBean.setUnionPayBean(unionPayBean);
        extendPayBean.setTransType(TransType.CREDIT_CARD_PAY);

        try {
            // The encoder is given this Activity as InteractWithPos and calls generateMacWithPos
            // on this same worker thread, blocking until a MAC or null comes back.
            byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);
            // Only the length of the encoded message is logged, not its bytes.
            AppLogger.info("sendData length:" + sendData.length);
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            // The 8583 bytes are wrapped in an outer request with the device ID, login key, MAC
            // key and operator code.
            requestTransBean.setData(sendData);

            AppLogger.info("ccpb trading send..");
            BusinessCCPBImpl businessCCPBImpl = new BusinessCCPBImpl();
            // A blocking network call on the worker; a TimeOutException from it becomes the
            // network error below.
            ResponseTransBean responseTransBean = businessCCPBImpl.send(requestTransBean);
            AppLogger.info("ccpb trading receive,responseTransBean.responseCode:"
                    + responseTransBean.responseCode);
            if ("00".equals(responseTransBean.responseCode)) {
                UnionPayBean ret8583Bean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
                AppLogger.info("ret8583Bean:" + ret8583Bean);

                // Inner response code 00 means the repayment was accepted; any other code is
                // turned into text by msgCodeMap under the CCPB code type.
                if ("00".equals(ret8583Bean.getResponseCode())) {
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else {
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, AppContext.msgCodeMap.getByCode(ret8583Bean.getResponseCode(), CodeType.CCPB));
                }
            } else  if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else if ("10".equals(responseTransBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_trade_time_out));
            }  else {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
            }
        } catch (TimeOutException e) {
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_net));
        } catch (MacCheckException mce) {
            // After a reader MAC timeout its failure is already shown.
            if (macTimeout) {
                return;
            }
            // errorType 1 gets the same phone-MAC message as outer codes 01 and 02; any other
            // errorType gets the 8583-MAC message.
            if (1 == mce.errorType) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_msg_8583_mac));
            }
        } catch (Exception e) {
            AppLogger.error("fatal err:", e);
            // ':N16' marks any other failure in encoding, sending or decoding, after the exception
            // is logged.
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":N16");
        }

    }

    private void tradeSuccessStatus() {
        // Success keeps the same layout, swapping the in-progress panel for the result panel and
        // styling the text and background as a success.
        payBackingLayout.setVisibility(View.INVISIBLE);
        paybackResultLayout.setVisibility(View.VISIBLE);
        transactionResult.setText(R.string.ccpb_pay_result_ok);
        transactionResult.setTextColor(getResources().getColor(R.color.login_orange));
        transactionResult.setBackgroundResource(R.drawable.traded_success_bg);
    }

    private void tradeFailedStatus(String reason) {
        payBackingLayout.setVisibility(View.INVISIBLE);
        paybackResultLayout.setVisibility(View.VISIBLE);
        // reason fills the format argument of ccpb_pay_result_failed, for example ':N16' or a
        // mapped response text; black text on the blank background marks a failure.
        String string = getString(R.string.ccpb_pay_result_failed, reason);
        transactionResult.setText(string);
        transactionResult.setTextColor(getResources().getColor(R.color.black));
        transactionResult.setBackgroundResource(R.drawable.check_blank_bg);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.result_back:
                // Each button starts the next screen, resets the N38 device through Tools and then
                // finishes this one, so the result screen does not stay on the back stack.
                Intent i = new Intent(this, CCPBMain.class);
                startActivity(i);
                Tools.resetDevice(DevizeType.N38);
                finish();
                break;

            case R.id.swipe_continue:
                // Continuing goes back to amount entry for another repayment.
                Intent i2 = new Intent(this, CCPBInputAmount.class);
                startActivity(i2);
                Tools.resetDevice(DevizeType.N38);
                finish();
                break;


        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean f = true;
        if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode || KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
            // volume keys are consumed
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            // While the request is in flight, back only shows a toast, so the screen cannot close
            // before a result is rendered.
            if (isSending) {
                Tools.showToast(this, getString(R.string.trading));
            } else {
                finish();
            }
        } else {
            f = super.onKeyDown(keyCode, event);
        }
        return f;
    }


    /**
     * Counts down once per second. If the N38 device is removed mid-request, it reports a
     * device-out failure. When the 60 seconds run out, it shows zero and the outcome is left to
     * the request itself.
     */
    class MyCountDown extends CountDownTimer {
        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // One tick per second, so the label steps down from about 60 toward 0.
            long ss = millisUntilFinished / 1000;
            countDown.setText("" + ss);
            // The reader check applies only when the current device type is N38; the Handler
            // cancels this timer on the first message, so the device-out failure is normally
            // posted once.
            if (DevizeType.N38 == AppContext.getCurrDevizeType()) {
                if (!AppContext.posExist) {
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.device_out));
                }
            }
        }

        @Override
        public void onFinish() {
            // No message is posted here, so isSending stays set and back keeps showing the toast
            // until the request itself ends.
            countDown.setText("0");
        }
    }

    /**
     * The 8583 encoder calls this on the worker thread. It clears both fields, then polls every 200
     * ms, at most 101 times, for this call's MAC. A device timeout posts a failure and ends the
     * poll, which then returns null, so no trade is sent after it and nothing is posted after it.
     */
    @Override
    public String generateMacWithPos(String macXORSource) {
        oldMac = null;
        mac = null;
        // The listener's two callbacks are the only writers of oldMac and macTimeout in this
        // class.
        AppContext.deviceDao.getMACValue(macXORSource, 3, new EventListener.MacListener() {
            @Override
            public void isTimeout(boolean timeout) {
                if (timeout) {
                    // Setting the flag before posting ends the poll below and lets sendTradeData
                    // skip its own MAC failure message.
                    macTimeout = true;
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_device_out));
                }
            }

            @Override
            public void getMacValue(String macValue) {
                oldMac = macValue;
                // Logged as it arrives; the poll copies it into mac when it next wakes, up to 200
                // ms later.
                AppLogger.info("call back oldMac" + oldMac);
            }
        });
        int i = 0;
        // An InterruptedException skips i++, so interrupts do not count toward the 101 polls.
        while (i <= 100 && !macTimeout) {
            try {
                Thread.sleep(200);
                // Each poll logs both fields while waiting.
                AppLogger.info("sleep oldMac" + oldMac + ",mac:" + mac);

                if (oldMac != null) {
                    mac = oldMac;
                    break;
                }
                i++;
            } catch (InterruptedException e) {

            }
        }
        AppLogger.info("generate mac: " + mac);
        // Null when the reader reported a timeout or all 101 polls passed with no value.
        return mac;
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops ticks that would otherwise go on posting device-out failures after the
        // Activity is gone.
        if (mc != null) {
            mc.cancel();
        }
        // The Handler reference is dropped before super.onDestroy, so results posted later find
        // this field null.
        handler = null;
        super.onDestroy();
    }
}
