/*
 * Runs a card balance inquiry as soon as the screen opens and shows either the balance or a
 * failure reason. onCreate checks the network and reader presence, then startBananceQuery starts a
 * 60-second countdown and a worker thread that builds the request from card and terminal values in
 * AppContext, encodes it with this activity as the InteractWithPos, sends it and decodes the
 * reply. Every outcome, whether from the worker, the countdown or the reader's MAC callback, is
 * posted to handler as TRADE_SUCCESS or TRADE_FAILED. handler clears isSending, cancels the
 * countdown and switches the screen. generateMacWithPos blocks its caller while it waits for the
 * reader's MAC.
 */
package com.lansavex.bramelin.mobile.ui.n38;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.welvimex.tech.api.dao.EventListener;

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
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * n38 余额查询
 *
 */

public class N38BalanceQuery extends Activity implements InteractWithPos, View.OnClickListener {

    /**
     * These are what-codes for messages posted to handler. A failure message carries its reason
     * text in obj.
     */
    private static final int TRADE_SUCCESS = 0;
    private static final int TRADE_FAILED = -1;

    private RelativeLayout balancingLayout;
    private RelativeLayout balanceResultLayout;
    private Button resultBack;
    private TextView countDown;
    /**
     * This flag is true from the start of a request until handler takes a result. While it is
     * true, a second start is ignored and the back key shows a toast instead of closing the
     * screen.
     */
    private boolean isSending;
    private MyCountDown timeoutCounter;

    /**
     * The worker thread writes this just before it posts TRADE_SUCCESS, so it is already set when
     * tradeSuccessStatus reads it on the handler's thread.
     */
    private String cardBalance;
    private TextView transactionResult;
    /**
     * The reader's MAC callback writes oldMac and generateMacWithPos polls it. mac holds the value
     * that method returns.
     */
    private volatile String oldMac = null;
    private String mac = null;
    private volatile boolean macTimeout;//读卡器获取mac超时
    /**
     * The no-argument constructor binds this handler to the looper of the thread that builds the
     * activity, so handleMessage runs where views may be touched.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            isSending = false;
            if (timeoutCounter != null) {
                timeoutCounter.cancel();
            }
            switch (msg.what) {
                case TRADE_SUCCESS:
                    tradeSuccessStatus();
                    break;
                case TRADE_FAILED:
                    // A failure posted without text still fills the R.string.balance_failed
                    // template, with an empty reason.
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

        setContentView(R.layout.me_balance_query);

        setupView();

        // The query starts with no user action, and setupView must run first because failures
        // write into its views.
        bananceQuery();

    }

    private void setupView() {
        balancingLayout = (RelativeLayout) findViewById(R.id.balance_ing_layout);
        balanceResultLayout = (RelativeLayout) findViewById(R.id.balance_result_layout);
        countDown = (TextView) findViewById(R.id.second_change);
        transactionResult = (TextView) findViewById(R.id.transaction_result);
        resultBack = (Button) findViewById(R.id.result_back);
        resultBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
    }

    private void bananceQuery() {

        // Both precondition failures are posted instead of shown inline, so they reach the screen
        // the same way request failures do. No countdown or thread is started in these cases.
        if (!MeTools.isNetAvail(this)) {
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                    getString(R.string.network_not_connected));
            return;
        }

        if (AppContext.posExist) {
            this.startBananceQuery();
        } else {
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                    getString(R.string.device_out));
        }

    }

    private void startBananceQuery() {

        if (!isSending) {
            // The timer runs for 60 000 ms with a 1000 ms tick. onTick shows the whole seconds
            // left, and onFinish reports a network failure if no result arrived first.
            timeoutCounter = new MyCountDown(60 * 1000, 1000);
            timeoutCounter.start();

            isSending = true;
            // The send and the MAC wait both block, so they run off the activity's thread. Any
            // exception that escapes sendTradeData becomes the failure text :N13.
            new Thread() {
                @Override
                public void run() {
                    try {
                        sendTradeData();
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":N13");
                    }
                }
            }.start();
        }

    }

    /**
     * Every path ends in exactly one posted message. A transport code of 00 leads to decoding the
     * 8583 reply, and that reply's own code decides the result. Transport codes 01 and 02 map to
     * the phone MAC error. Any other transport code maps to the other-code error.
     */
    public void sendTradeData() {

        UnionPayBean unionPayBean = new UnionPayBean();

        // When the PIN block equals this fixed value, only entry mode 022 is set. Otherwise entry
        // mode 021 is set together with the PIN block, the capture code and the security control
        // value.
        if ("2020202020202020".equals(AppContext.pinBlock)) {
            unionPayBean.setPosEntryModeCode("022");
        } else {
            unionPayBean.setPosEntryModeCode("021");
            unionPayBean.setPosPinCaptureCode("12");
            unionPayBean.setPin(AppContext.pinBlock);
            unionPayBean.setSecurityControlInfo("2000000000000000");
        }
        unionPayBean.setProcessCode("310000");
        unionPayBean
                .setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);

        unionPayBean.setPosConditionCode("00");
        unionPayBean.setTrack2(AppContext.track2Data);
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        unionPayBean.setCardAcceptorId(AppContext.getStoreCode());// 商户特定编号
        unionPayBean.setCurrencyCode("156");

        // 固定值：01
        unionPayBean.setMsgTypeCode("01");

        unionPayBean.setBatchNo(AppContext.batchNo);
        // 操作员 ==2位操作员编号+1位空格
        unionPayBean.setOperator("01 ");

        ExtendPayBean extendPayBean = new ExtendPayBean();
        extendPayBean.setUnionPayBean(unionPayBean);
        extendPayBean.setTransType(TransType.BALANCE);

        try {
            // The activity is passed to the encoder and the decoder as the InteractWithPos that
            // supplies generateMacWithPos. That method can hold this worker thread for about 20 s.
            byte[] data8583 = PosMessageEncoder.encoding(extendPayBean, this);

            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(data8583);

            BusinessBSImpl businessBSImpl = new BusinessBSImpl();
            ResponseTransBean responseTransBean = businessBSImpl
                    .send(requestTransBean);

            if ("00".equals(responseTransBean.responseCode)) {

                UnionPayBean resBean = PosMessageDecoder.decoding(
                        responseTransBean.msg8583, this);

                if ("00".equals(resBean.getResponseCode())) {

                    // formatBalance throws if the additional amount is null or shorter than 12
                    // characters. The exception falls to the generic catch below, which reports
                    // :N14.
                    cardBalance = formatBalance(resBean.getAdditionalAmount());
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else {
                    UIHelper.sendMsgToHandler(
                            handler,
                            TRADE_FAILED,
                            AppContext.mEMsgCodeMap.getByCode(
                                    resBean.getResponseCode(),
                                    CodeType.BALANCE));
                }
            } else if ("01".equals(responseTransBean.responseCode)
                    || "02".equals(responseTransBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        getString(R.string.error_phone_mac));

            } else {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        getString(R.string.error_other_code));
            }
        } catch (TimeOutException e) {

            UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                    getString(R.string.error_net));
        } catch (MacCheckException e) {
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
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        getString(R.string.error_msg_8583_mac));
            }

        } catch (Exception e) {
            MeA.e("fatal err:", e);
            // The same rule applies here: a reader timeout has already posted error_device_out.
            if (!macTimeout) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":N14");
            }
        }
    }

    private void tradeSuccessStatus() {
        // Success loads a new layout instead of toggling sections, so the views cached by
        // setupView are not part of the screen shown next.
        setContentView(R.layout.me_balance_query_result);

        ((TextView) findViewById(R.id.main_head_title))
                .setText(getString(R.string.yecx_result_title));

        ((TextView) findViewById(R.id.balance)).setText(cardBalance);
        // The time shown is the moment the result is handled, not a time taken from the reply.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ((TextView) findViewById(R.id.balance_time)).setText(sdf.format(new Date()));

        ((TextView) findViewById(R.id.balance_cardno))
                .setText(AppContext.debitCardNoForShow);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);

        findViewById(R.id.balance_return).setOnClickListener(this);

    }

    private String formatBalance(String balance) {

        String balanceDigits = balance.substring(balance.length() - 12,
                balance.length());

        MeA.i("balance1=" + balanceDigits);

        /** 以分为单位进行转换 */
        double num = Double.parseDouble(balanceDigits);
        num /= 100;// 余额以元为单位显示
        String cardBalance = String.format("%.2f", num);
        if (balance.length() > 12 && balance.charAt(balance.length() - 13) == 'D') {
            cardBalance = "-" + cardBalance;
        }
        return "\uffe5" + cardBalance;
    }

    private void tradeFailedStatus(String msg) {

        // A failure keeps the first layout and only swaps which of its two sections is visible.
        balancingLayout.setVisibility(View.INVISIBLE);
        balanceResultLayout.setVisibility(View.VISIBLE);

        String transaction_result = getResources().getString(
                R.string.balance_failed, msg);

        transactionResult.setText(transaction_result);

        transactionResult
                .setTextColor(getResources().getColor(R.color.black));

    }

    @Override
    public String generateMacWithPos(String message) {

        oldMac = null;
        mac = null;
        // The listener's callbacks only write fields and post messages, so this thread learns the
        // outcome by polling below.
        AppContext.deviceDao.getMACValue(message, 3,
                new EventListener.MacListener() {
                    @Override
                    public void getMacValue(String MacValue) {
                        oldMac = MacValue;
                    }

                    @Override
                    public void isTimeout(boolean isTimeout) {
                        if (isTimeout) {
                            // The flag is set before the post so the worker's catch blocks see it
                            // and skip their own message. It stays set for the rest of the
                            // activity.
                            macTimeout = true;
                            UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                                    getString(R.string.error_device_out));
                        }
                    }
                });
        // an interrupted sleep is retried without counting
        int i = 0;
        // Up to 101 sleeps of 200 ms, about 20 s. Both fields are cleared before the request,
        // so only a value delivered for this message is accepted. If none arrives, or the device
        // reports a timeout, null is returned.
        while (i <= 100 && !macTimeout) {
            try {
                Thread.sleep(200);
                if (oldMac != null) {
                    mac = oldMac;
                    break;
                }
                i++;
            } catch (InterruptedException e) {
            }
        }
        return mac;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.balance_return:
                finish();
                break;

            case R.id.main_head_back:
                finish();
                break;

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys skip every branch and return true, so they are reported as handled without
        // reaching super. Back closes the screen only when no request is pending, and every other
        // key goes to super.
        boolean isTrade = true;
        if (KeyEvent.KEYCODE_VOLUME_DOWN != keyCode
                && KeyEvent.KEYCODE_VOLUME_UP != keyCode) {

            if (KeyEvent.KEYCODE_BACK == keyCode) {
                if (isSending) {
                    MeTools.showToast(N38BalanceQuery.this,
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
    protected void onDestroy() {
        // Cleared before super.onDestroy(). Later posts from the worker thread then hand UIHelper
        // a null handler.
        if (timeoutCounter != null) {
            // Cancelling stops onTick and onFinish, which would otherwise keep writing countDown
            // and posting failures.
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
            // device_out failure is posted, and handleMessage then cancels this timer, which stops
            // further ticks.
            if ((MeDevizeType.N38 == AppContext.getMeCurrDevizeType())
                    && (!AppContext.posExist)) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        getString(R.string.device_out));
            }
        }

        @Override
        public void onFinish() {
            countDown.setText("0");

            // If the counter reaches zero before any result, the run is reported as a network
            // failure.
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                    getString(R.string.error_net));

        }
    }

}
