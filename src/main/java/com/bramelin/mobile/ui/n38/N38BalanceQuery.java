/*
 * Runs one card balance inquiry through the N38 card reader and shows the result. onCreate lays
 * out the waiting screen and checks the network and the reader. It then starts a 60-second
 * countdown and a worker thread. The worker builds a balance request, has PosMessageEncoder encode
 * it (which calls back into generateMacWithPos for the reader's MAC), sends it through
 * BusinessBSImpl and decodes the reply. Each outcome, whether from those checks, the worker, the
 * countdown or the MAC callback, is posted as TRADE_SUCCESS or TRADE_FAILED to one Handler, which
 * clears isSending, stops the countdown and renders it. isSending keeps a second request from
 * starting and keeps the back key from leaving mid-trade.
 */
package com.bramelin.mobile.ui.n38;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.welvimex.tech.api.dao.EventListener;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.AppLogger;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.request.RequestTransBean;
import com.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.bramelin.mobile.client.business.BusinessBSImpl;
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

import java.text.SimpleDateFormat;
import java.util.Date;

public class N38BalanceQuery extends Activity implements InteractWithPos, View.OnClickListener {
    private RelativeLayout balancingLayout;
    private RelativeLayout balanceResultLayout;
    private Button resultBack;
    /**
     * True from the moment the request thread is started until the Handler handles a result
     * message; set in startBananceQuery and cleared in the Handler, both on the main thread, and
     * read by onKeyDown.
     */
    private boolean isSending;
    private TextView countDown;
    private MyCountDown mc;
    private static final int TRADE_SUCCESS = 0;
    private static final int TRADE_FAILED = -1;
    /**
     * Written by the worker thread just before it posts TRADE_SUCCESS and read by
     * tradeSuccessStatus on the main thread; it already holds the sign and currency symbol.
     */
    private String cardBalance;
    private TextView transactionResult;
    /**
     * Written by the reader's MAC callback and polled by generateMacWithPos on the worker thread;
     * null means no MAC has arrived yet for the current call.
     */
    private volatile String oldMac = null;
    private String mac = null;
    // 读卡器获取mac超时
    private volatile boolean macTimeout;


    /**
     * Built while the Activity is constructed on the main thread, so every result is rendered
     * there whichever thread posted it. Each message first clears isSending and cancels the
     * countdown, so the back key works again and no further tick fires.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            isSending = false;
            if (mc != null) {
                mc.cancel();
            }

            switch (msg.what) {
                case TRADE_SUCCESS:
                    tradeSuccessStatus();
                    break;
                case TRADE_FAILED:
                    // A failure posted without a reason still renders, with an empty string filled
                    // into the message.
                    String reason = (msg.obj == null ? "" : (String) msg.obj);
                    tradeFailedStatus(reason);
                    break;

            }
        }
    };


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.balance_query);
        setupView();
        // The query starts as soon as the screen is created; nothing is entered on this screen.
        bananceQuery();
    }

    private void setupView() {
        balancingLayout = (RelativeLayout) findViewById(R.id.balance_ing_layout);
        balanceResultLayout = (RelativeLayout) findViewById(R.id.balance_result_layout);
        countDown = (TextView) findViewById(R.id.second_change);
        transactionResult = (TextView) findViewById(R.id.transaction_result);
        resultBack = (Button) findViewById(R.id.result_back);
        resultBack.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                N38BalanceQuery.this.finish();
            }
        });

    }

    private void bananceQuery() {
        // Network is checked before reader presence; if either check fails, TRADE_FAILED is posted
        // before any timer or thread starts, so isSending stays false and the back key closes the
        // screen.
        if (Tools.isNetAvail(this)) {
            if (AppContext.posExist) {
                startBananceQuery();
            } else {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.device_out));
            }
        } else {
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.network_not_connected));
        }
    }

    private void startBananceQuery() {
        if (!isSending) {
            // 60 000 ms in total with 1 000 ms ticks, so the label counts down once a second and
            // onFinish runs after one minute.
            mc = new MyCountDown(60 * 1000L, 1 * 1000L);
            mc.start();

            // Set on the main thread before the worker starts, so a repeated call cannot start a
            // parallel request.
            isSending = true;
            new Thread() {
                @Override
                public void run() {
                    try {
                        sendTradeData();
                    } catch (Exception e) {
                        // Catches failures outside sendTradeData's own try block, such as while
                        // the request bean is filled; ':N13' tells this path apart from ':N14'.
                        UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":N13");
                    }
                }
            }.start();
        }
    }


    public void sendTradeData() {
        UnionPayBean unionPayBean = new UnionPayBean();

        // With this fixed pinBlock value, only entry mode 022 is set and no PIN fields go out; any
        // other value is sent as the PIN, with mode 021, a PIN capture code and security control
        // info.
        if ("2020202020202020".equals(AppContext.pinBlock)) {
            unionPayBean.setPosEntryModeCode("022");
        } else {
            unionPayBean.setPosEntryModeCode("021");
            unionPayBean.setPosPinCaptureCode("12");
            unionPayBean.setPin(AppContext.pinBlock);
            unionPayBean.setSecurityControlInfo("2000000000000000");
        }
        // The remaining fields are fixed codes or AppContext session state (trace number, track 2,
        // terminal, store, batch); 156 is the ISO 4217 numeric code for the Chinese yuan.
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

        ExtendPayBean extendPayBean = new ExtendPayBean();
        extendPayBean.setUnionPayBean(unionPayBean);
        extendPayBean.setTransType(TransType.BALANCE);
        try {

            // The encoder is given this Activity as InteractWithPos, so it calls
            // generateMacWithPos on this same worker thread and blocks until the reader answers or
            // the polling ends.
            byte[] data8583 = PosMessageEncoder.encoding(extendPayBean, this);
            RequestTransBean requestTransBean = new RequestTransBean();
            // The encoded 8583 bytes travel inside an outer request that also carries the device
            // ID, login key, MAC key and operator code.
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(data8583);

            BusinessBSImpl businessBSImpl = new BusinessBSImpl();
            // A blocking network call on the worker thread; a TimeOutException from it lands in
            // the first catch below.
            ResponseTransBean responseTransBean = businessBSImpl.send(requestTransBean);
            // The outer responseCode is checked first, and only "00" carries an 8583 payload to
            // decode. Any code besides "00", "01" and "02" fails with the other-code message.
            if ("00".equals(responseTransBean.responseCode)) {
                UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
                // Inner response code 00 means the balance came back; any other code is turned
                // into text by msgCodeMap under the BALANCE code type.
                if ("00".equals(resBean.getResponseCode())) {
                    // Formatted here on the worker, so the Handler only copies the string into a
                    // view.
                    cardBalance = formatBalance(resBean.getAdditionalAmount());

                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else {
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, AppContext.msgCodeMap.getByCode(resBean.getResponseCode(), CodeType.BALANCE)
                    );
                }
            } else if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else {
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
            // ':N14' marks encoding, sending or decoding failures other than the two caught above,
            // after the exception is logged.
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":N14");
        }

    }


    private void tradeSuccessStatus() {
        // Success replaces the whole content view with the result layout, so the views found in
        // setupView are off screen and the views below are looked up again.
        setContentView(R.layout.balance_query_result);

        ((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.yecx_result_title));
        ((TextView) findViewById(R.id.balance)).setText(cardBalance);
        // The time shown is the phone's local time when the result is rendered, not a time taken
        // from the reply.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ((TextView) findViewById(R.id.balance_time)).setText(sdf.format(new Date()));
        ((TextView) findViewById(R.id.balance_cardno)).setText(AppContext.debitCardNoForShow);

        // Both the header back arrow and the return button are routed to onClick, which finishes
        // the Activity.
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        findViewById(R.id.balance_return).setOnClickListener(this);


    }

    private String formatBalance(String b) {
        String b2 = b.substring(b.length() - 12, b.length());
        AppLogger.info("balance1=" + b2);
        String b1 = String.format("%.2f", Double.parseDouble(b2) / 100);
        // The length test keeps charAt from reading before index 0 when exactly 12 characters
        // arrive; such a value gets no sign.
        if (b.length() > 12 && b.charAt(b.length() - 13) == 'D') {
            b1 = "-" + b1;
        }
        return "\uffe5" + b1;
    }

    private void tradeFailedStatus(String reason) {
        // On failure the first layout stays, and only the waiting panel is swapped for the result
        // panel.
        balancingLayout.setVisibility(View.INVISIBLE);
        balanceResultLayout.setVisibility(View.VISIBLE);
        // reason fills the format argument of balance_failed, for example ':N14' or a mapped
        // response text.
        String string = getResources().getString(R.string.balance_failed, reason);
        transactionResult.setText(string);
        transactionResult.setTextColor(getResources().getColor(R.color.black));
    }


    /**
     * The 8583 encoder calls this on the worker thread. It asks the device for a MAC, then polls
     * every 200 ms, at most 101 times (about 20 seconds). Both fields are cleared first, so only a
     * value delivered for this message counts. If none arrives, or the device reports a timeout,
     * null is returned.
     */
    public String generateMacWithPos(String macXORSource) {
        oldMac = null;
        mac = null;
        // The listener's two callbacks are the only writers of oldMac and macTimeout in this
        // class.
        AppContext.deviceDao.getMACValue(macXORSource, 3, new EventListener.MacListener() {
            @Override
            public void isTimeout(boolean timeout) {
                if (timeout) {
                    // Setting the flag before posting both ends the poll below and lets
                    // sendTradeData skip its own MAC failure message.
                    macTimeout = true;
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_device_out));
                }
            }

            @Override
            public void getMacValue(String macValue) {
                oldMac = macValue;
            }
        });
        int i = 0;
        // An InterruptedException skips i++, so interrupts do not count toward the 101 polls.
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
        // Null when the reader reported a timeout or all 101 polls passed with no value.
        return mac;
    }


    /**
     * Drives the seconds label and watches the request: each one-second tick checks again that the
     * N38 reader is still there, and the end of the 60 seconds is reported as a network failure.
     */
    class MyCountDown extends CountDownTimer {
        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            long ss = millisUntilFinished / 1000;
            countDown.setText("" + ss);
            // The presence check applies only when the current device type is N38; because the
            // Handler cancels this timer on the first message, the device-out failure is normally
            // posted once.
            if (DevizeType.N38 == AppContext.getCurrDevizeType()) {
                if (!AppContext.posExist) {
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.device_out));
                }
            }
        }

        @Override
        public void onFinish() {
            countDown.setText("0");
            // Reaching zero posts the network error even if the worker thread is still waiting for
            // its reply.
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_net));
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                finish();
                break;
            case R.id.balance_return:
                finish();
                break;

        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean f = true;
        // Returning true for the volume keys consumes them, so they do nothing on this screen.
        if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode || KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
            // volume keys are consumed
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            // While a request is in flight, back only shows a toast, so the screen stays until the
            // Handler has rendered a result.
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

    @Override
    protected void onDestroy() {
        // Cancelling stops ticks that would otherwise go on posting to this Activity after it is
        // gone.
        if (mc != null) {
            mc.cancel();
        }
        // The Handler reference is dropped before super.onDestroy, so results posted later find
        // this field null.
        handler = null;
        super.onDestroy();
    }
}
