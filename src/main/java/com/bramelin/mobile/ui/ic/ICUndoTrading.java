/*
 * Runs a purchase void as an Android screen. On create it checks the network and the card-reader
 * link and starts a 60-second countdown. A worker thread then builds an ISO 8583 void message from
 * values held in AppContext, encodes it, sends it through BusinessTransImpl and decodes the reply.
 * The encoder and decoder receive this activity as their InteractWithPos, whose generateMacWithPos
 * asks the reader for a MAC and polls for the asynchronous answer. Every outcome is posted to the
 * handler as a status code, and the handler redraws the layout as success or failure. For chip
 * cards, the host response code is then handed back to the reader.
 */
package com.bramelin.mobile.ui.ic;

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

import com.dornenex.pos.OnlineDataProcessResult;
import com.dornenex.pos.PBOCOnlineData;
import com.dornenex.pos.listener.CalcMacListener;
import com.dornenex.pos.listener.PBOCOnlineDataProcessListener;
import com.bramelin.mobile.LefuLogger;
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

import java.io.UnsupportedEncodingException;

/**
 * Implements InteractWithPos so that PosMessageEncoder and PosMessageDecoder can get a MAC from
 * the card reader through this activity.
 */
public class ICUndoTrading extends Activity implements View.OnClickListener, InteractWithPos {

    /**
     * Status codes used as Message.what values for the handler. Only TRADE_SUCCESS is positive,
     * and each code has its own case in handleMessage.
     */
    private final static int TRADE_FAILED = -100;
    private final static int TRADE_SUCCESS = 100;
    private final static int TRADE_AFTER_FAILED = -101;
    private final static int DEVICE_ERROR = -102;
    private final static int TIME_OUT = -200;
    private static final int MAC_ERROR_PHONE = -600;
    private static final int MAC_ERROR_MSG8583 = -700;

    private RelativeLayout contentRL;
    private TextView tradeTitle;
    private TextView countDownLabel;
    private TextView second;
    private TextView secondLabel;
    private TextView failLabel;
    private TextView failReason;
    private Button backBtn;
    private ImageView transactionResult;
    /**
     * The screen's countdown. It is cancelled by the handler on any result, by its own onFinish
     * and by onDestroy.
     */
    private MyCountDown mc;
    /**
     * Set by the worker from the decoded host reply and read later by processIcCard. It stays null
     * when the failure happened before a reply was decoded.
     */
    private String responseCode;
    private String mac = null;
    /**
     * Written by the reader's MAC callback on another thread. It is volatile so the polling loop
     * in generateMacWithPos sees the write; mac holds the copy that is returned.
     */
    private volatile String oldMac = null;
    /**
     * True while the request is in flight. Back-key presses are refused while it is set.
     */
    private boolean sending = true;

    /**
     * Every message first clears sending and cancels the countdown, so the timer cannot later
     * replace the result that has been shown.
     */
    private Handler handler = new Handler() {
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
                    // A null message object is shown as an empty reason.
                    tradeFailedProcess((String) (msg.obj == null ? "" : msg.obj));
                    break;
                // Uses the same timeout text as the countdown's own expiry.
                case TIME_OUT:
                    tradeFailedStatus(getString(R.string.error_operator_timeout,
                            getString(R.string.error_net)));
                    break;
                // Comes only from processIcCard. It only redraws the failure view and does not run
                // the chip handoff again or set updateOrders, so it cannot loop.
                case TRADE_AFTER_FAILED:
                    tradeFailedStatus((String) (msg.obj == null ? "" : msg.obj));
                    break;
                case DEVICE_ERROR:
                    // The device-error prefix is formatted with an empty argument, and the message
                    // object is appended after it.
                    String tradeFailedStatus = getString(R.string.error_call_dev, "");
                    tradeFailedStatus(tradeFailedStatus + (msg.obj == null ? "" : (String) msg.obj));
                    break;
                case MAC_ERROR_PHONE:
                    tradeFailedStatus(getString(R.string.error_trade,
                            getString(R.string.error_phone_mac)));
                    break;
                case MAC_ERROR_MSG8583:
                    tradeFailedStatus(getString(R.string.error_trade,
                            getString(R.string.error_msg_8583_mac)));
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_layout);
        setupView();
        // Must come after setupView, because the failure branches in undoTrading draw into the
        // views at once.
        undoTrading();

    }

    /**
     * 撤销交易
     */
    private void undoTrading() {
        // The network is checked before the reader link. Either failure shows its message
        // directly, with no countdown and no worker thread.
        if (Tools.isNetAvail(this)) {
            if (Tools.checkBtLink(DevizeType.IC)) {
                // Runs 60000 ms with 1000 ms ticks. Each tick shows whole seconds left, so 59500
                // ms shows 59.
                mc = new MyCountDown(60000, 1000);
                mc.start();
                sending = true;
                // The network work runs off the main thread and reports back only through the
                // handler.
                new Thread() {
                    public void run() {
                        try {
                            sendUnTradingData();
                        } catch (Exception e) {
                            // Any exception escaping sendUnTradingData is shown as a plain failure
                            // with the ":E54" text.
                            UIHelper.sendMsgToHandler(handler,
                                    TRADE_FAILED, ":E54");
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

    /**
     * 撤消交易数据的发送处理
     */
    private void sendUnTradingData() {
        // The request is filled field by field from AppContext values recorded earlier. These
        // include the amount, trace number, reference number and batch of the sale being voided.
        ExtendPayBean extendPayBean = new ExtendPayBean();
        UnionPayBean unionPayBean = new UnionPayBean();
        extendPayBean.setTransType(TransType.PURCHASE_VOID);
        unionPayBean.setProcessCode("200000");
        unionPayBean.setAmount(AppContext.purchaseVoidAmount);
        unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
        // The card type chooses the entry-mode code. When the pin block equals the fixed all-F
        // string, no PIN or security-control field is set. If the card type is neither value, no
        // entry mode is set at all.
        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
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
                // Only the chip branch sets a PIN capture code along with the PIN.
                unionPayBean.setPosPinCaptureCode("12");
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
            // Chip-only fields come from data read off the card: PAN, expiry and card sequence
            // number.
            unionPayBean.setPan(AppContext.debitCardNoField2);
            unionPayBean.setDateExpiration(AppContext.validity);
            unionPayBean.setCardSequenceNumber(AppContext.panSerial);
            unionPayBean.setNetMngInfoCode("000");
            unionPayBean.setTerminalAbility("5");
            unionPayBean.setCardConditionCode("0");
        }
        // These fields are set for every card type.
        unionPayBean.setPosConditionCode("00");
        unionPayBean.setTrack2(AppContext.track2Data);
        unionPayBean.setRetrievalReferenceNumber(AppContext.purchaseVoidOrderNo);
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
        unionPayBean.setCurrencyCode("156");
        unionPayBean.setMsgTypeCode("23");
        unionPayBean.setBatchNo(AppContext.batchNo);
        // 目标批次号
        unionPayBean.setSourceBatchNo(AppContext.purchaseVoidbatchNo);
        // 目标流水号
        unionPayBean.setSourcePosRequestId(AppContext.purchaseVoidTrackNo);
        extendPayBean.setUnionPayBean(unionPayBean);
        try {
            // The encoder receives this activity, so a MAC request through generateMacWithPos can
            // block this worker for up to about 20 seconds. A failed MAC check lands in the
            // MacCheckException handler below.
            byte SendMsgStream[] = PosMessageEncoder.encoding(extendPayBean, this);
            // The wrapper carries the device ID, login key, MAC key and operator code alongside
            // the encoded message bytes.
            RequestTransBean trans = new RequestTransBean();
            trans.field5 = AppContext.getDevUniqueID();
            trans.loginKey = AppContext.getLoginKey();
            trans.macKey = AppContext.getMacKey();
            trans.operatorCode = AppContext.getOperatorCode();
            trans.setData(SendMsgStream);

            BusinessTransImpl businessTransImpl = new BusinessTransImpl();
            // Blocks until a reply arrives. A TimeOutException is handled below as TIME_OUT.
            ResponseTransBean response = businessTransImpl.send(trans);

            // Success needs two codes: the wrapper's transport code and the 8583 response code
            // inside the decoded message must both be "00".
            if ("00".equals(response.responseCode)) {
                UnionPayBean rspUp = PosMessageDecoder.decoding(response.msg8583, ICUndoTrading.this);
                responseCode = rspUp.getResponseCode();
                if ("00".equals(responseCode)) {
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else {
                    // A host refusal code is turned into readable text through msgCodeMap using
                    // the TRANS code type.
                    String errorMsg = AppContext.msgCodeMap.getByCode(responseCode, CodeType.TRANS);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                            errorMsg);
                }
            } else if ("01".equals(response.responseCode)) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else if ("02".equals(response.responseCode)) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else {
                LefuLogger.error("UndoTrading-641");
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        getString(R.string.error_other_code));
            }
        } catch (TimeOutException e) {
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            // errorType 1 is reported as a phone-side MAC error, and every other type as an 8583
            // message MAC error.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception e1) {
            LefuLogger.error("UndoTrading-23", e1);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
        }
    }

    @Override
    public String generateMacWithPos(String macXORSource) {

        oldMac = null;
        mac = null;
        AppContext.AcApi.acI21bCalculateMac(Tools.hexString2ByteArray(macXORSource + "0000000000000000"), new CalcMacListener() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                LefuLogger.info("计算mac失败:" + errorCode + "," + errorMessage);
            }

            @Override
            public void onCalcMacSucc(byte[] mac) {
                try {
                    // The reader's bytes are read as ASCII text. If decoding throws, oldMac stays
                    // null.
                    oldMac = new String(mac, "US-ASCII");
                } catch (UnsupportedEncodingException e) {
                }
                LefuLogger.info("get mac:" + oldMac);
            }
        });

        // 等待设备回调出新的 mac，一次中断不计入次数
        int i = 0;
        // Polls every 200 ms for at most 101 counted rounds, about 20 seconds. An interrupted
        // sleep does not advance i. Earlier results are cleared before the request, so only a MAC
        // for this message counts. If none arrives in time, null is returned.
        while (i <= 100) {
            try {
                Thread.sleep(200);
                LefuLogger.info("sleep oldMac" + oldMac + ",mac:" + mac);
                if (oldMac != null) {
                    mac = oldMac;
                    break;
                }
                i++;
            } catch (InterruptedException e1) {
                continue;
            }
        }
        LefuLogger.info("generate mac: " + mac);
        return mac;
    }

    @Override
    public void onClick(View v) {
        // Only the back button is handled, and it closes the screen.
        switch (v.getId()) {
            case R.id.swipe_continue:
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 返回true 音量键就不会起作用
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (sending) {
                Tools.showToast(ICUndoTrading.this, getString(R.string.trading));
            } else {
                finish();
            }
            return true;
        } else {

            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * The countdown shown on screen. On expiry it shows the timeout failure, but the worker thread
     * keeps running, and a later handler message still redraws the view.
     */
    class MyCountDown extends CountDownTimer {

        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // mc is this timer, so the cancel call stops it from ticking further.
            if (mc != null) {
                mc.cancel();
            }
            sending = false;
            tradeFailedStatus(getString(R.string.error_operator_timeout,
                    getString(R.string.error_net)));
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the fraction, so 1999 ms shows 1.
            long m = millisUntilFinished / 1000;
            second.setText("" + m);
        }

    }

    /**
     * Used for host and transport refusals. Chip cards also get the handoff to the reader, and
     * AppContext.updateOrders is set before the failure view is drawn.
     */
    private void tradeFailedProcess(String errorMsg) {
        if ("IC_CARD".equals(AppContext.cardType)) {
            processIcCard();
        }
        sending = false;
        AppContext.updateOrders = true;
        tradeFailedStatus(errorMsg);
    }

    /**
     * Only changes views: it hides the countdown, shows the wrong icon, the reason and the back
     * button. All failure paths share it, including the checks made before sending.
     */
    private void tradeFailedStatus(String errorStatus) {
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
        failReason.setText(errorStatus);
    }

    /**
     * Mirrors tradeFailedProcess, ending in the success view.
     */
    private void tradeSuccessProcess() {
        if ("IC_CARD".equals(AppContext.cardType)) {
            processIcCard();
        }
        sending = false;
        AppContext.updateOrders = true;
        tradeSuccessStatus();
    }

    /**
     * Hides the countdown and failure rows, shows the success icon and back button, and colours
     * the title orange with rgb 255, 108, 0.
     */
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
    }

    /**
     * IC卡联机结果处理
     */
    private void processIcCard() {
        new Thread() {
            public void run() {
                try {
                    PBOCOnlineData onlineData = new PBOCOnlineData(responseCode, null);
                    AppContext.AcApi.acI21bOnlineDataProcess(onlineData, new PBOCOnlineDataProcessListener() {
                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            // The reader's error code is placed between the device-error text and
                            // the order-confirmation text.
                            UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
                                    getString(R.string.error_call_dev, ":E58#")
                                            + errorCode + getString(R.string.error_conform_order));
                        }

                        @Override
                        public void onPBOCOnlineDataProcess(
                                @SuppressWarnings("deprecation") OnlineDataProcessResult result) {
                        }
                    });
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
                            getString(R.string.error_call_dev, ":E59")
                                    + getString(R.string.error_conform_order));
                    LefuLogger.error("onlineDataProcess error:", e);
                }
            }
        }.start();
    }

    /**
     * Binds the layout views that the status methods draw into. It must run before any of them.
     */
    private void setupView() {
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

    @Override
    protected void onDestroy() {
        // Stops the countdown so that its onFinish cannot touch the views after the screen is
        // gone.
        if (mc != null) {
            mc.cancel();
        }
        handler = null;
        super.onDestroy();
    }
}
