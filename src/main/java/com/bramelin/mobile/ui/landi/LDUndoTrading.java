/*
 * Voids an earlier card purchase and shows whether the void succeeded. On creation it checks the
 * network and the reader link, starts a 60 second countdown and, on a worker thread, builds an ISO
 * 8583 void message from values held in AppContext, sends it and decodes the reply. The worker
 * posts a result code to the handler, which stops the countdown, clears the sending flag and
 * switches the screen to its success or failure layout. The encoder is handed this activity as its
 * InteractWithPos, whose generateMacWithPos asks the card reader for a MAC and polls for the
 * asynchronous answer. For IC cards the reply code and field55 are passed back to the reader after
 * the result is shown.
 */
package com.bramelin.mobile.ui.landi;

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

import com.landicorp.android.mpos.reader.PBOCOnlineDataProcessListener;
import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult;
import com.landicorp.android.mpos.reader.model.PBOCOnlineData;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.bramelin.mobile.AppLogger;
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
import com.bramelin.mobile.widget.ContactDialog;

import java.io.UnsupportedEncodingException;

public class LDUndoTrading extends Activity implements View.OnClickListener, InteractWithPos {
    /**
     * Holds the MAC returned by the previous generateMacWithPos call; a reader result is accepted
     * only when it differs from this value.
     */
    private String mac = null;
    /**
     * Written by the reader's success callback and read by the polling loop, which may run on
     * different threads, hence volatile.
     */
    private volatile String oldMac = null;
    /**
     * Set by the reader's error callback so the polling loop can stop early; reset at the start of
     * each MAC request.
     */
    private volatile boolean macFailed = false;
    /**
     * Built during construction on the main thread, so every result posted by the worker threads
     * is handled there. Each message first clears sending and cancels the countdown. Only
     * TRADE_SUCCESS and TRADE_FAILED go through the process methods that also run the IC-card
     * reader step and flag the order list for refresh. The other codes only redraw the failure
     * layout. A null msg.obj becomes an empty string.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            sending = false;
            if (mc != null) {
                mc.cancel();
            }
            switch (msg.what) {
                case TRADE_SUCCESS:
                    tradeSuccessProcess();
                    break;
                case TRADE_FAILED:
                    tradeFailedProcess(msg.obj == null ? "" : (String) msg.obj);
                    break;
                case TIME_OUT:
                    tradeFailedStatus(getString(R.string.error_operator_timeout,
                            getString(R.string.error_net)));
                    break;
                case DEVICE_ERROR:
                    // The device error text is formatted with an empty argument, and the detail
                    // carried in msg.obj is appended after it.
                    String tips = getString(R.string.error_call_dev, "");
                    tradeFailedStatus(tips + (msg.obj == null ? "" : (String) msg.obj));
                    break;
                case TRADE_AFTER_FAILED:
                    tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
                    break;
                case MAC_ERROR_PHONE:
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                    break;
                case MAC_ERROR_MSG8583:
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                    break;
            }
        }
    };
    private MyCountDown mc;
    private TextView second;
    private TextView secondLabel;
    private ImageView transactionResult;
    private ImageView contact;
    private TextView countDownLabel;
    private TextView failLabel;
    private TextView failReason;
    private RelativeLayout contentRL;
    private TextView tradeTitle;
    private Button backBtn;
    /**
     * Message codes sent to the handler: one positive code for success and negative codes for each
     * kind of failure.
     */
    private static final int TRADE_SUCCESS = 100;
    private static final int TRADE_FAILED = -100;
    private static final int TRADE_AFTER_FAILED = -101;
    private static final int DEVICE_ERROR = -102;
    private static final int TIME_OUT = -200;
    private static final int MAC_ERROR_PHONE = -600;
    private static final int MAC_ERROR_MSG8583 = -700;
    /**
     * Starts true and stays true until a result arrives or the countdown ends; while it is true,
     * Back shows a toast instead of closing the screen.
     */
    private boolean sending = true;
    /**
     * Set on the worker thread from the decoded reply and read later by processIcCard; it stays
     * null if no reply was decoded.
     */
    private String responseCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_layout);
        // Views must be bound before undoTrading, because its early failure branches call
        // tradeFailedStatus synchronously.
        setupView();
        undoTrading();
    }

    /**
     * Checks the network first, then the reader link. If either check fails, the failure is shown
     * at once and no countdown or thread is started.
     */
    private void undoTrading() {
        if (Tools.isNetAvail(this)) {
            if (Tools.checkBtLink(DevizeType.M35)) {
                // 60 000 ms with a 1 000 ms interval gives about 60 ticks of the seconds display
                // before onFinish.
                mc = new MyCountDown(60000, 1000);
                mc.start();
                sending = true;
                // Network and reader I/O run off the main thread. Any exception escaping
                // sendUnTradingData is reported as TRADE_FAILED with ":E54".
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            sendUnTradingData();
                        } catch (Exception e) {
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

    private void sendUnTradingData() {
        ExtendPayBean extendPayBean = new ExtendPayBean();
        UnionPayBean unionPayBean = new UnionPayBean();

        extendPayBean.setTransType(TransType.PURCHASE_VOID);
        // Magnetic card with the all-F PIN block gets mode "022" and no PIN. Magnetic card with
        // any other block gets "021" plus the PIN and security info. IC cards use "052" and "051",
        // and the PIN path also sets capture code "12". Any other card type gets no entry mode.
        unionPayBean.setProcessCode("200000");
        unionPayBean.setAmount(AppContext.purchaseVoidAmount);
        unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
            // When the PIN block equals this value, no PIN or security control info is attached.
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                unionPayBean.setPosEntryModeCode("022");
            } else {
                unionPayBean.setPosEntryModeCode("021");
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
        } else if ("IC_CARD".equals(AppContext.cardType)) {
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                unionPayBean.setPosEntryModeCode("052");
            } else {
                unionPayBean.setPosEntryModeCode("051");
                unionPayBean.setPosPinCaptureCode("12");
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }

            // Only the IC branch sets PAN, expiry, card sequence number and the other chip-related
            // fields.
            unionPayBean.setPan(AppContext.debitCardNoField2);

            unionPayBean.setDateExpiration(AppContext.validity);
            unionPayBean.setCardSequenceNumber(AppContext.panSerial);
            unionPayBean.setNetMngInfoCode("000");
            unionPayBean.setTerminalAbility("5");
            unionPayBean.setCardConditionCode("0");

        }
        unionPayBean.setPosConditionCode("00");
        unionPayBean.setTrack2(AppContext.track2Data);
        // The retrieval reference number together with the source batch and trace numbers links
        // this void to the purchase being cancelled.
        unionPayBean.setRetrievalReferenceNumber(AppContext.purchaseVoidOrderNo);

        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
        unionPayBean.setCurrencyCode("156");//交易货币代码，我地固定为CNY ： 156
        unionPayBean.setMsgTypeCode("23");
        unionPayBean.setBatchNo(AppContext.batchNo);//批次号
        // 冲正和撤销关联原交易信息
        unionPayBean.setSourceBatchNo(AppContext.purchaseVoidbatchNo);
        unionPayBean.setSourcePosRequestId(AppContext.purchaseVoidTrackNo);
        extendPayBean.setUnionPayBean(unionPayBean);
        try {
            // Passing this activity gives the encoder access to generateMacWithPos.
            byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);

            // The envelope carries the device ID, login and MAC keys and operator code alongside
            // the encoded 8583 bytes.
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();

            requestTransBean.setData(sendData);
            BusinessTransImpl businessTransImpl = new BusinessTransImpl();
            ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);
            // Two response codes are checked. The envelope code "00" means the server handled the
            // request, and only then is the 8583 reply decoded. Its own code "00" means the void
            // was approved, and any other code is turned into text through msgCodeMap with
            // CodeType.TRANS.
            if ("00".equals(responseTransBean.responseCode)) {
                UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
                responseCode = resBean.getResponseCode();
                if ("00".equals(responseCode)) {
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else {
                    String errorMsg = AppContext.msgCodeMap.getByCode(responseCode, CodeType.TRANS);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
                }
            } else if ("01".equals(responseTransBean.responseCode)
                    || "02".equals(responseTransBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else {//交易失败
                AppLogger.error("UndoTrading-641");
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
            }
        } catch (TimeOutException e) {
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception e) {
            AppLogger.error("UndoTrading-23", e);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
        }
    }

    @Override
    public String generateMacWithPos(String macXORSource) {
        // Cleared before the request so an error from an earlier call cannot end this wait.
        macFailed = false;
        AppContext.landiMPOS.calculateMac(
                Tools.hexString2ByteArray(macXORSource + "0000000000000000"),
                new BasicReaderListeners.CalcMacListener() {

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        AppLogger.info("计算mac失败:" + errorCode + "," + errorMsg);
                        macFailed = true;
                    }

                    @Override
                    public void onCalcMacSucc(byte[] macBytes) {
                        try {
                            // US-ASCII is always available on Java, so this catch is not expected
                            // to run. If it did, oldMac would stay unchanged.
                            oldMac = new String(macBytes, "US-ASCII");
                        } catch (UnsupportedEncodingException e) {
                        }
                        AppLogger.info("get mac:" + oldMac);
                    }
                });
        // Poll until the reader's asynchronous callback delivers a new MAC
        int i = 0;
        // Waits at most 101 rounds of 200 ms, about 20.2 s. A MAC counts as new only when it
        // differs from the one returned last time. If none arrives, or the reader reports an
        // error, the wait ends with an exception.
        while (i <= 100) {
            // An interrupt skips i++, so an interrupted round is repeated without counting toward
            // the limit.
            try {
                Thread.sleep(200);
                AppLogger.info("sleep oldMac" + oldMac
                        + ",mac:" + mac);
                if (macFailed) {
                    throw new IllegalStateException("calculate mac failed");
                }
                if (oldMac != null && !oldMac.equals(mac)) {
                    mac = oldMac;
                    break;
                }
                i++;
            } catch (InterruptedException e) {
            }
        }

        // i exceeds 100 only when the loop ran out; the break path leaves i at 100 or less.
        if (i > 100) {
            throw new IllegalStateException("mac not returned by reader");
        }
        AppLogger.info("generate mac: " + mac);
        return mac;
    }

    @Override
    public void onClick(View v) {
        // The back button closes the screen, and the contact icon opens the contact dialog.
        switch (v.getId()) {
            case R.id.swipe_continue:
                finish();
                break;
            case R.id.contact:
                ContactDialog contactDialog = new ContactDialog(LDUndoTrading.this, R.style.check_device_dialog);
                contactDialog.show();
                break;

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = true;
        // Volume up and down are consumed. Back is consumed too, and closes the
        // screen only when no request is in flight.
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            flag = true;
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (sending) {
                Tools.showToast(this, getString(R.string.trading));
            } else {
                finish();
            }
        } else {
            // Every other key gets the default Activity handling and its return value.
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    /**
     * Used only for TRADE_FAILED, the failures reported after a server exchange. Unlike
     * tradeFailedStatus, it also runs the IC-card reader step and flags the order list for
     * refresh.
     */
    private void tradeFailedProcess(String errorMsg) {
        if ("IC_CARD".equals(AppContext.cardType)) {
            // Runs on its own thread; a reader error later posts TRADE_AFTER_FAILED, which redraws
            // the failure layout.
            processIcCard();
        }
        sending = false;
        AppContext.updateOrders = true;// 返回首页的时候，提示刷新列表
        tradeFailedStatus(errorMsg);
    }

    /**
     * Only changes views. It hides the countdown, shows the back button, contact icon and reason,
     * and sets the error icon and title.
     */
    private void tradeFailedStatus(String errorMsg) {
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
        failReason.setText(errorMsg);
    }

    /**
     * Runs the IC-card reader step if needed, clears sending, flags the order list for refresh and
     * then draws the success layout.
     */
    private void tradeSuccessProcess() {
        if ("IC_CARD".equals(AppContext.cardType)) {
            processIcCard();
        }
        sending = false;
        AppContext.updateOrders = true;// 返回首页的时候，提示刷新列表
        tradeSuccessStatus();

    }

    private void tradeSuccessStatus() {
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
        // INVISIBLE rather than GONE, so the contact icon keeps its space in the layout.
        contact.setVisibility(View.INVISIBLE);
    }

    /**
     * Passes the void's response code and field55 to the reader on a new thread. Reader errors and
     * thrown exceptions are posted as TRADE_AFTER_FAILED with codes ":E58#" or ":E59". The success
     * callback is empty, so the screen keeps whatever result is already shown.
     */
    private void processIcCard() {
        new Thread() {

            @Override
            public void run() {
                try {
                    PBOCOnlineData onlineData = new PBOCOnlineData();
                    onlineData.setAuthRespCode(Tools
                            .getBytes(responseCode));
                    onlineData.setOnlineData(Tools.getBytes(AppContext.field55));
                    AppLogger.info("undo trading, responseCode:" + responseCode);
                    AppContext.landiMPOS.onlineDataProcess(
                            onlineData, new PBOCOnlineDataProcessListener() {

                                @Override
                                public void onError(int errorCode, String errorMsg) {
                                    UIHelper.sendMsgToHandler(
                                            handler,
                                            TRADE_AFTER_FAILED,
                                            getString(R.string.error_call_dev, ":E58#")
                                                    + errorCode
                                                    + getString(R.string.error_conform_order));

                                }

                                @Override
                                public void onPBOCOnlineDataProcess(
                                        OnlineDataProcessResult arg0) {
                                }
                            });

                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(
                            handler,
                            TRADE_AFTER_FAILED,
                            getString(R.string.error_call_dev, ":E59")
                                    + getString(R.string.error_conform_order));
                    AppLogger.error("onlineDataProcess error:", e);
                }
            }
        }.start();

    }

    private void setupView() {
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
     * Counts down the wait for a reply. Each tick shows whole seconds left by integer division,
     * e.g. 59 999 ms shows 59.
     */
    class MyCountDown extends CountDownTimer {
        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            long leftTime = millisUntilFinished / 1000;
            second.setText("" + leftTime);
        }

        @Override
        public void onFinish() {
            if (mc != null) {
                mc.cancel();
            }
            sending = false;
            tradeFailedStatus(getString(R.string.error_operator_timeout,
                    getString(R.string.error_net)));
        }
    }

    @Override
    protected void onDestroy() {
        if (mc != null) {
            mc.cancel();
        }
        // After this, worker threads that finish later pass a null handler to
        // UIHelper.sendMsgToHandler instead of this activity's handler.
        handler = null;
        super.onDestroy();
    }
}
