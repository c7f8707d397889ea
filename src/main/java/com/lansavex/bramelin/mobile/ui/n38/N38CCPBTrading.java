/*
 * Sends a credit card repayment for the amount and card number held in AppContext, then shows
 * whether it succeeded. onCreate checks the network and reader presence, then startCCPBTrade
 * starts a 60-second countdown and a worker thread. That thread encodes the request with this
 * activity as the InteractWithPos, sends it through BusinessCCPBImpl and decodes the reply.
 * Results from the worker, the countdown's device check and the reader's MAC timeout all arrive on
 * handler as TRADE_SUCCESS or TRADE_FAILED. handler ends the sending state, marks repayment data
 * for refresh and shows the result section, from which the user goes to CCPBMain or
 * CCPBInputAmount after the N38 device is reset.
 */
package com.lansavex.bramelin.mobile.ui.n38;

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
import com.lansavex.bramelin.mobile.ui.common.CCPBInputAmount;
import com.lansavex.bramelin.mobile.ui.common.CCPBMain;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;

public class N38CCPBTrading extends Activity implements View.OnClickListener, InteractWithPos {

    /**
     * These are what-codes for messages posted to handler. A failure message carries its reason
     * text in obj.
     */
    private static final int TRADE_SUCCESS = 0;
    private static final int TRADE_FAILED = -1;

    private RelativeLayout payBackingLayout;
    private RelativeLayout paybackResultLayout;
    private TextView countDown;
    /**
     * This flag is true from the start of a request until handler takes a result. While it is
     * true, a second start is ignored and the back key only shows a toast.
     */
    private boolean isSending;
    private MyCountDown timeoutCounter;

    private String mac = null;
    /**
     * The reader's MAC callback writes oldMac and generateMacWithPos polls it, copying it into mac
     * as its return value.
     */
    private String oldMac = null;
    private volatile boolean macTimeout;//读卡器获取mac超时
    private TextView transactionResult;
    /**
     * The no-argument constructor binds this handler to the looper of the thread that builds the
     * activity, so its view changes run on that thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Clearing the flag re-enables the back key, and cancelling the counter stops its
            // ticks once a result is shown.
            isSending = false;
            if (timeoutCounter != null) {
                timeoutCounter.cancel();
            }
            // These AppContext flags and the card number selection are set for every result,
            // success or failure, before the screen changes.
            AppContext.needUpdatePayBackData = true;
            AppContext.whichCardNo = AppContext.creditCardNoField48;
            AppContext.needUpdatePayBackHistory = true;

            switch (msg.what) {
                case TRADE_SUCCESS:
                    tradeSuccessStatus();
                    break;
                case TRADE_FAILED:
                    // A failure posted without text fills the R.string.ccpb_pay_result_failed
                    // template with an empty reason.
                    tradeFailedStatus((String) (msg.obj == null ? "" : msg.obj));
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.me_ccpb_transaction_layout);

        setupView();

        // The repayment starts with no user action, after setupView has cached the views that
        // results write into.
        this.CCPBTrade();

    }

    private void setupView() {

        payBackingLayout = (RelativeLayout) findViewById(R.id.payback_ing_layout);
        paybackResultLayout = (RelativeLayout) findViewById(R.id.payback_result_layout);
        countDown = (TextView) findViewById(R.id.second_change);
        transactionResult = (TextView) findViewById(R.id.transaction_result);
        // onClick handles both buttons, and each one resets the reader before leaving this screen.
        findViewById(R.id.swipe_continue).setOnClickListener(this);
        findViewById(R.id.result_back).setOnClickListener(this);
    }

    private void CCPBTrade() {

        // Precondition failures are posted instead of shown inline, so they take the same route as
        // request failures. No countdown or thread is started in these cases.
        if (!MeTools.isNetAvail(this)) {
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                    getString(R.string.network_not_connected));
            return;
        }

        if (AppContext.posExist) {
            this.startCCPBTrade();
        } else {
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                    getString(R.string.device_out));
        }
    }

    private void startCCPBTrade() {
        if (!isSending) {
            // 60-second countdown ticking each second; the outcome is left to the request.
            timeoutCounter = new MyCountDown(60 * 1000, 1000);
            timeoutCounter.start();

            isSending = true;
            // The send and the MAC wait both block, so they run off the activity's thread. Any
            // exception that escapes sendTradeData becomes the failure text :N15.
            new Thread() {
                @Override
                public void run() {
                    try {
                        sendTradeData();
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                                ":N15");
                    }
                }
            }.start();
        }
    }

    /**
     * Every path ends in exactly one posted message. A transport code of 00 leads to decoding the
     * reply. Codes 01 and 02 map to the phone MAC error, 10 to the trade timeout, and anything
     * else to the other-code error.
     */
    private void sendTradeData() {

        UnionPayBean unionPayBean = new UnionPayBean();
        // When the PIN block equals this fixed value, only entry mode 022 is set. Otherwise entry
        // mode 021 is set with the PIN block and this security control value; no PIN capture code
        // is set here.
        if ("2020202020202020".equals(AppContext.pinBlock)) {
            unionPayBean.setPosEntryModeCode("022");
        } else {
            unionPayBean.setPosEntryModeCode("021");
            unionPayBean.setPin(AppContext.pinBlock);
            unionPayBean.setSecurityControlInfo("2600000000000000");
        }
        unionPayBean.setAmount(AppContext.amount);

        unionPayBean
                .setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);

        unionPayBean.setPosConditionCode("00");
        unionPayBean.setTrack2(AppContext.track2Data);
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        unionPayBean.setCardAcceptorId(AppContext.getStoreCode());// 商户特定编号
        // The credit card number to be repaid goes into field 48, and the amount comes from
        // AppContext.amount.
        unionPayBean.setAdditionalData48(AppContext.creditCardNoField48);
        unionPayBean.setCurrencyCode("156");
        unionPayBean.setProcessCode("003000");
        unionPayBean
                .setMsgTypeCode("22");

        unionPayBean.setBatchNo(AppContext.batchNo);

        // idNoForCCPB is sent, in the source batch number field, only when isBigBankCCPB is set.
        if (AppContext.isBigBankCCPB) {
            unionPayBean.setSourceBatchNo(AppContext.idNoForCCPB);
        }
        ExtendPayBean extendPayBean = new ExtendPayBean();
        extendPayBean.setUnionPayBean(unionPayBean);
        extendPayBean.setTransType((TransType.CREDIT_CARD_PAY));

        try {
            // The activity is passed to the encoder and the decoder as the InteractWithPos that
            // supplies generateMacWithPos. That method can hold this worker thread for about 20 s.
            byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);

            // the message carries track 2 and PIN data, so only its size is logged
            MeA.i("sendData length:" + sendData.length);
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(sendData);

            MeA.i("ccpb trading send..");

            BusinessCCPBImpl businessCCPBImpl = new BusinessCCPBImpl();
            ResponseTransBean responseTransBean = businessCCPBImpl
                    .send(requestTransBean);

            MeA.i("ccpb trading receive,responseTransBean.responseCode:" + responseTransBean.responseCode);
            if ("00".equals(responseTransBean.responseCode)) {

                UnionPayBean ret8583Bean = PosMessageDecoder.decoding(
                        responseTransBean.msg8583, this);

                MeA.i("ret8583Bean:" + ret8583Bean);

                // An inner code of 00 is success. Any other code is turned into text through
                // mEMsgCodeMap under CodeType.CCPB.
                if ("00".equals(ret8583Bean.getResponseCode())) {
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else {
                    UIHelper.sendMsgToHandler(
                            handler,
                            TRADE_FAILED,
                            AppContext.mEMsgCodeMap.getByCode(
                                    ret8583Bean.getResponseCode(),
                                    CodeType.CCPB));// 其他
                }
            } else if ("01".equals(responseTransBean.responseCode)
                    || "02".equals(responseTransBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        getString(R.string.error_phone_mac));
            } else if ("10".equals(responseTransBean.responseCode)) {
                // 交易超时"10"

                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        getString(R.string.error_trade_time_out));
            } else {
                // 39域错误其他
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        getString(R.string.error_other_code));
            }

        } catch (TimeOutException e) {
            // 超时
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                    getString(R.string.error_net));
        } catch (MacCheckException e) {
            // Mac效验失败
            // After a reader MAC timeout its failure is already shown.
            if (macTimeout) {
                return;
            }
            // errorType 1 is shown as the phone MAC error. Any other type is shown as the 8583
            // message MAC error.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        getString(R.string.error_phone_mac));
            } else {
                // 8583消息mac效验错误
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        getString(R.string.error_msg_8583_mac));
            }

        } catch (Exception e) {
            MeA.e("fatal err:", e);
            // The same rule as the MAC catch applies: a reader timeout has already posted
            // error_device_out, so nothing more is posted.
            if (!macTimeout) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":N16");
            }
        }
    }

    /**
     * Success and failure toggle the same two sections and each sets its own text colour and
     * background, so the result section never keeps the look of a previous state.
     */
    private void tradeSuccessStatus() {

        payBackingLayout.setVisibility(View.INVISIBLE);
        paybackResultLayout.setVisibility(View.VISIBLE);

        transactionResult.setText(R.string.ccpb_pay_result_ok);

        transactionResult.setTextColor(getResources().getColor(
                R.color.login_orange));
        transactionResult.setBackgroundResource(R.drawable.traded_success_bg);
    }

    private void tradeFailedStatus(String msg) {
        payBackingLayout.setVisibility(View.INVISIBLE);
        paybackResultLayout.setVisibility(View.VISIBLE);

        // The failure reason is inserted into the R.string.ccpb_pay_result_failed template.
        String transaction_result = getString(R.string.ccpb_pay_result_failed, msg);

        transactionResult.setText(transaction_result);

        transactionResult
                .setTextColor(getResources().getColor(R.color.black));
        transactionResult.setBackgroundResource(R.drawable.check_blank_bg);

    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Each branch starts the next screen, resets the N38 reader and then finishes this
        // activity, so back from the next screen does not return here.
        switch (v.getId()) {
            case R.id.result_back:

                // 返回到主菜单

                intent = new Intent(N38CCPBTrading.this, CCPBMain.class);
                startActivity(intent);
                MeTools.resetDevice(MeDevizeType.N38);
                finish();
                break;

            case R.id.swipe_continue:
                intent = new Intent(N38CCPBTrading.this, CCPBInputAmount.class);
                startActivity(intent);
                MeTools.resetDevice(MeDevizeType.N38);
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Volume keys skip every branch and return true, so they are reported as handled without
        // reaching super. Back closes the screen only when no request is pending, and other keys
        // go to super.
        boolean isTrade = true;
        if (KeyEvent.KEYCODE_VOLUME_DOWN != keyCode
                && KeyEvent.KEYCODE_VOLUME_UP != keyCode) {

            if (KeyEvent.KEYCODE_BACK == keyCode) {
                if (isSending) {
                    MeTools.showToast(N38CCPBTrading.this,
                            getString(R.string.trading));
                } else {
                    finish();
                }
            } else {
                isTrade = super.onKeyDown(keyCode, event);
            }
        }
        return isTrade;
    }

    @Override
    public String generateMacWithPos(String message) {
        oldMac = null;
        mac = null;
        // The listener's callbacks only write fields and post messages, so the calling thread
        // learns the MAC by polling below.
        AppContext.deviceDao.getMACValue(message, 3,
                new EventListener.MacListener() {
                    @Override
                    public void getMacValue(String MacValue) {

                        oldMac = MacValue;
                        MeA.i("call back oldMac" + oldMac);

                    }

                    @Override
                    public void isTimeout(boolean isTimeout) {
                        if (isTimeout) {
                            // The flag is set before the post so the worker's catch blocks see it
                            // and skip their own failure message.
                            macTimeout = true;
                            UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                                    getString(R.string.error_device_out));
                        }

                    }
                });
        // an interrupted sleep is retried without counting
        int i = 0;
        // Up to 101 sleeps of 200 ms, about 20 s. Both values are cleared at the start of each
        // call, so only a MAC delivered for this message ends the wait; a reader MAC timeout ends
        // it too. Otherwise null is returned.
        while (i <= 100 && !macTimeout) {
            try {
                Thread.sleep(200);
                // This logs each poll, so the log shows how many 200 ms steps passed before the
                // MAC arrived.
                MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);
                if (oldMac != null) {
                    mac = oldMac;
                    break;
                }
                i++;
            } catch (InterruptedException e) {

            }

        }
        MeA.i("generate mac: " + mac);
        return mac;

    }

    @Override
    protected void onDestroy() {
        // Cleared before super.onDestroy(). Later posts from the worker thread then hand UIHelper
        // a null handler.
        if (timeoutCounter != null) {
            // Cancelling stops onTick, which would otherwise keep writing countDown and posting
            // device failures.
            timeoutCounter.cancel();
        }
        handler = null;
        super.onDestroy();

    }

    class MyCountDown extends CountDownTimer {
        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division floors the value, so 59 400 ms left shows 59.
            long second = millisUntilFinished / 1000;
            countDown.setText(second + "");

            // This check runs every second. If the device type is N38 and posExist is false, a
            // device_out failure is posted, and handleMessage then cancels this timer.
            if ((MeDevizeType.N38 == AppContext.getMeCurrDevizeType())
                    && (!AppContext.posExist)) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        getString(R.string.device_out));
            }
        }

        @Override
        public void onFinish() {
            // The counter stops at 0 without posting anything. A send that is still pending keeps
            // isSending true until its own result arrives.
            countDown.setText("0");
        }
    }

}
