/*
 * Runs one card payment screen. On creation it checks the network, starts a 60-second countdown
 * and, on a worker thread, builds an ISO 8583 request from card and terminal data held in
 * AppContext, sends it and decodes the reply. Every outcome reaches the UI as a message code
 * posted to the handler. The handler clears the sending flag, marks AppContext payback data for
 * refresh, shows the result layout and, for IC cards, ends the card session on the device on
 * another thread. MAC values come from the card reader through generateMacWithPos, since this
 * activity is handed to the encoder and decoder as their InteractWithPos.
 */
package com.bramelin.mobile.ui.dralero;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dralero.lefumpos.MPOSControllerCallback;
import com.dralero.mpos.util.StringUtil;
import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.AppContext;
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
import com.bramelin.mobile.iso8583.utils.ISO8583Utile;
import com.bramelin.mobile.iso8583.utils.MacCheckException;
import com.bramelin.mobile.iso8583.utils.TransType;
import com.bramelin.mobile.ui.common.CCPBInputAmount;
import com.bramelin.mobile.ui.common.CCPBMain;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.bramelin.mobile.utils.vo.DevizeType;

import java.io.UnsupportedEncodingException;

public class STCCPBTrading extends Activity implements View.OnClickListener, InteractWithPos {
    /**
     * Message codes posted to handler. TRADE_AFTER_FAILED comes only from the IC-card end step;
     * the others come from sendTradeData.
     */
    private static final int TRADE_SUCCESS = 0;
    private static final int TRADE_FAILED = -1;
    private static final int TIME_OUT = -2;
    private static final int MAC_ERROR_PHONE = -6;
    private static final int MAC_ERROR_MSG8583 = -7;
    private static final int TRADE_AFTER_FAILED = -101;

    private RelativeLayout payBackingLayout;
    private RelativeLayout paybackResultLayout;
    private TextView countDown;
    private TextView transactionResult;
    private MyCountDown mc;

    /**
     * mac holds the value generateMacWithPos returns. oldMac and macFailed are written by the
     * reader callback on another thread and polled by that method, and being volatile lets the
     * polling thread see those writes.
     */
    private String mac = null;
    private volatile String oldMac = null;
    private volatile boolean macFailed = false;
    /**
     * Starts true, so Back is refused from the moment the screen opens. It is cleared by every
     * handler message, by both status methods and when no network is available.
     */
    private boolean sending = true;
    /**
     * Reply code taken from the decoded 8583 message. If the server reply never reaches decoding
     * it keeps "99", so the IC-card end step then shows the failure prompt.
     */
    private String responseCode = "99";

    /**
     * Created while the activity is built on the main thread, so handleMessage runs there and may
     * touch views.
     */
    private Handler handler = new Handler() {

        @SuppressWarnings("deprecation")
        @Override
        public void handleMessage(Message msg) {
            // Every outcome, success or not, clears sending and flags the AppContext payback data
            // and history for refresh, recording the field-48 card number as the one affected.
            sending = false;
            AppContext.needUpdatePayBackData = true;
            AppContext.whichCardNo = AppContext.creditCardNoField48;
            AppContext.needUpdatePayBackHistory = true;

            switch (msg.what) {
            case TRADE_SUCCESS:
                tradeAfterProcess();
                tradeSuccessStatus();
                break;
            case MAC_ERROR_MSG8583:
                tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                tradeAfterProcess();
                break;
            case MAC_ERROR_PHONE:
                tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                tradeAfterProcess();
                break;
            case TIME_OUT:
                tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
                tradeAfterProcess();
                break;
            case TRADE_FAILED:
                tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
                tradeAfterProcess();
                break;
            // Does not call tradeAfterProcess, because this code is posted by processIcCard
            // itself; calling it here would restart the device end step on each of its own
            // failures.
            case TRADE_AFTER_FAILED:
                tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
                break;
            default:
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ccpb_transaction_layout);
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
        // With no network, no timer or thread is started, so mc stays null; that is why the status
        // methods check it.
        if (Tools.isNetAvail(this)) {
            // Counts down 60 s for the trade, ticking once per second. Network work runs off
            // the UI thread.
            mc = new MyCountDown(1000 * 60, 1000);
            mc.start();
            new Thread() {
                public void run() {
                    sendTradeData();
                }
            }.start();
        } else {
            sending = false;
            tradeFailedStatus(getString(R.string.network_not_connected));
        }
    }

    /**
     * 发送交易数据
     */
    private void sendTradeData() {
        try {
            // ------------------------ISO8583------------------------------
            UnionPayBean unionPayBean = new UnionPayBean();
            // The entry-mode code depends on the card type and on whether the PIN block equals the
            // all-F value. Only when it differs are the PIN and security control info attached.
            // Any other cardType sets none of these fields.
            if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
                // 磁条卡
                if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                    unionPayBean.setPosEntryModeCode("022");// 无密码
                } else {
                    unionPayBean.setPosEntryModeCode("021");// 有密码
                    unionPayBean.setPin(AppContext.pinBlock);
                    unionPayBean.setSecurityControlInfo("1000000000000000");
                }
            } else if ("IC_CARD".equals(AppContext.cardType)) {
                // 为IC卡
                if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                    unionPayBean.setPosEntryModeCode("052");
                } else {
                    unionPayBean.setPosEntryModeCode("051");
                    unionPayBean.setPosPinCaptureCode("12");
                    unionPayBean.setPin(AppContext.pinBlock);
                    unionPayBean.setSecurityControlInfo("1000000000000000");
                }
                // IC cards also carry expiry, card sequence number and the chip data from field55.
                unionPayBean.setDateExpiration(AppContext.validity);
                unionPayBean.setCardSequenceNumber(AppContext.panSerial);

                unionPayBean.setICSystemRelated(AppContext.field55);
                unionPayBean.setNetMngInfoCode("000");
                unionPayBean.setTerminalAbility("5");
                unionPayBean.setCardConditionCode("0");
            }
            // Amount, trace number, track 2, terminal and store codes and field 48 are set for
            // every card type.
            unionPayBean.setAmount(AppContext.amount);// 交易金额
            unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
            unionPayBean.setPosConditionCode("00");

            unionPayBean.setTrack2(AppContext.track2Data);

            unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
            unionPayBean.setCardAcceptorId(AppContext.getStoreCode());

            unionPayBean.setAdditionalData48(AppContext.creditCardNoField48);

            unionPayBean.setCurrencyCode("156");// 交易货币代码
            unionPayBean.setProcessCode("003000");// 处理码
            unionPayBean.setMsgTypeCode("22");// 消息类型
            unionPayBean.setBatchNo(AppContext.batchNo);
            if (AppContext.isBigBankCCPB) {
                unionPayBean.setSourceBatchNo(AppContext.idNoForCCPB);
            }

            // Wrapped as a CREDIT_CARD_PAY transaction before encoding.
            ExtendPayBean extendBean = new ExtendPayBean();
            extendBean.setUnionPayBean(unionPayBean);
            extendBean.setTransType(TransType.CREDIT_CARD_PAY);
            byte[] sendData = PosMessageEncoder.encoding(extendBean, STCCPBTrading.this);
            LefuLogger.i("sendData length:" + (sendData == null ? 0 : sendData.length));

            // Device ID and session keys travel beside the encoded message in the transport
            // request.
            RequestTransBean requestBean = new RequestTransBean();
            requestBean.field5 = AppContext.getDevUniqueID();
            requestBean.loginKey = AppContext.getLoginKey();
            requestBean.macKey = AppContext.getMacKey();
            requestBean.operatorCode = AppContext.getOperatorCode();
            requestBean.setData(sendData);

            LefuLogger.i("ccpb trading send..");
            BusinessCCPBImpl businessImpl = new BusinessCCPBImpl();
            ResponseTransBean resBean = businessImpl.send(requestBean);
            // Two levels of response code are checked. The transport reply's own code comes first,
            // and only on "00" is the 8583 message decoded and its code checked. For example,
            // transport "10" shows the trade-timeout text without decoding, while transport "00"
            // with message code "51" shows whatever msgCodeMap holds for "51" under CodeType.CCPB.
            if ("00".equals(resBean.responseCode)) {
                UnionPayBean unionBean = PosMessageDecoder.decoding(resBean.msg8583, STCCPBTrading.this);
                // Stored before branching so that processIcCard, started later from the handler,
                // sees the message code.
                responseCode = unionBean.getResponseCode();
                if ("00".equals(unionBean.getResponseCode())) {
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else {
                    String errorMsg = AppContext.msgCodeMap.getByCode(unionBean.getResponseCode(),
                            CodeType.CCPB);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
                }
            } else if ("01".equals(resBean.responseCode)
                    || "02".equals(resBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else if ("10".equals(resBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_trade_time_out));
            } else {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
            }
        } catch (TimeOutException e) {
            LefuLogger.e("Trading failed-2" , e);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            LefuLogger.e("Trading failed-2" , e);
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception e) {
            LefuLogger.e("Trading failed-2" , e);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
        }
    }

    /**
     * 交易后处理
     */
    private void tradeAfterProcess() {
        // Only IC cards need the end step; magnetic-stripe trades just show the result.
        if ("IC_CARD".equals(AppContext.cardType)) {
            processIcCard();
        }
    }

    private void processIcCard() {
        new Thread() {
            public void run() {
                try {
                    LefuLogger.i("undo trading, responseCode:"
                            + responseCode);
                    // The device prompt is chosen by responseCode: "00" shows warning_03, and
                    // anything else, including the default "99", shows warning_04. A device error
                    // posts TRADE_AFTER_FAILED tagged F66, and an exception thrown here posts it
                    // tagged F59, so the two failure points stay distinguishable in the shown
                    // message.
                    AppContext.controller.endPBOC(0, new MPOSControllerCallback() {
                        @Override
                        public void onError(int errCode, String errMsg) {
                            Tools.c821Show(getString(R.string.pos_show_warning_04), getString(R.string.pos_show_warning_05), 3);
                            UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":F66") + getString(R.string.error_conform_order));
                        }

                        @Override
                        public void onEndPBOCSuc() {
                            if ("00".equals(responseCode)) {
                                Tools.c821Show(getString(R.string.pos_show_warning_03), getString(R.string.pos_show_warning_05), 3);
                            } else {
                                Tools.c821Show(getString(R.string.pos_show_warning_04), getString(R.string.pos_show_warning_05), 3);
                            }
                        }
                    });
                } catch (Exception e) {
                    Tools.c821Show(getString(R.string.pos_show_warning_04), getString(R.string.pos_show_warning_05), 3);
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":F59") + getString(R.string.error_conform_order));
                    LefuLogger.e("onlineDataProcess error:",e);
                }
            }
        }.start();
    }

    private void tradeSuccessStatus() {
        // Cancels the countdown if one was started and swaps the progress layout for the result
        // layout.
        sending = false;
        if (mc != null) {
            mc.cancel();
        }
        payBackingLayout.setVisibility(View.INVISIBLE);
        paybackResultLayout.setVisibility(View.VISIBLE);
        transactionResult.setText(R.string.ccpb_pay_result_ok);
        transactionResult.setTextColor(getResources().getColor(R.color.login_orange));
        transactionResult.setBackgroundResource(R.drawable.traded_success_bg);
    }

    private void tradeFailedStatus(String reason) {
        sending = false;
        if (mc != null) {
            mc.cancel();
        }
        payBackingLayout.setVisibility(View.INVISIBLE);
        paybackResultLayout.setVisibility(View.VISIBLE);
        // A null or empty reason becomes "" before formatting, so the failed template never
        // receives null.
        if (TextUtils.isEmpty(reason))
            reason = "";
        reason = getString(R.string.ccpb_pay_result_failed, reason);
        transactionResult.setText(reason);
        transactionResult.setTextColor(getResources().getColor(R.color.black));
        transactionResult.setBackgroundResource(R.drawable.check_blank_bg);
    }

    @Override
    public void onClick(View v) {
        // Both buttons launch the next screen, reset the C821 reader and finish this one.
        // swipe_continue returns to amount input for another payment, and result_back returns to
        // the main screen.
        switch (v.getId()) {
        case R.id.swipe_continue:
            Intent i = new Intent(STCCPBTrading.this, CCPBInputAmount.class);
            startActivity(i);
            Tools.resetDevice(DevizeType.C821);
            finish();
            break;
        case R.id.result_back:
            Intent intent = new Intent(STCCPBTrading.this, CCPBMain.class);
            startActivity(intent);
            Tools.resetDevice(DevizeType.C821);
            finish();
            break;
        default:
            break;
        }
    }

    /**
     * Shows the seconds left of the trade countdown in countDown. Its callbacks arrive on the main
     * thread, where the timer is started.
     */
    class MyCountDown extends CountDownTimer {

        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division floors the remaining time: 59,400 ms shows 59.
            long time = millisUntilFinished / 1000;
            countDown.setText(time + "");
        }

        @Override
        public void onFinish() {
            countDown.setText("0");
            if (mc != null) {
                mc.cancel();
            }
            // When the 60 s run out, the outcome is left to the worker thread, which always posts
            // one.
        }

    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // Volume keys are reported as handled without reaching super. Back finishes the screen
        // only once sending is false, and other keys get the default handling.
        if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
            // Back is blocked with a toast while a trade is in flight.
            if (KeyEvent.KEYCODE_BACK == keyCode) {
                if (sending) {
                    Tools.showToast(this, getString(R.string.trading));
                } else {
                    finish();
                }
            } else {
                result = super.onKeyDown(keyCode, event);
            }
        }
        return result;
    };

    @Override
    public String generateMacWithPos(String source) {
        oldMac = null;
        mac = null;
        macFailed = false;
        // The hex source is converted to bytes and handed to the reader. The result arrives on the
        // callback while this thread polls below.
        byte[] maxSrc = StringUtil.hexStr2Bytes(source);
        AppContext.controller.calMac(0, maxSrc, new MPOSControllerCallback() {
            @Override
            public void onError(int errId, String errMsg) {
                macFailed = true;
                LefuLogger.i("计算mac失败:" + errId + "," + errMsg);
            }

            @Override
            public void onCalMACSuc(byte[] result) {
                try {
                    // Setting oldMac is what releases the polling loop.
                    oldMac = new String(result, "US-ASCII");
                } catch (UnsupportedEncodingException e) {
                }
                LefuLogger.i("get mac:" + oldMac);
            }
        });
        // an interrupted sleep does not count as a poll attempt
        int i = 0;
        // Polls at most 101 times at 200 ms, about 20.2 s, and returns as soon as oldMac is set. A
        // reported error ends the wait at the next poll with an IllegalStateException, which
        // propagates to the caller.
        while (i <= 100) {
            try {
                Thread.sleep(200);
                if (macFailed) {
                    throw new IllegalStateException("MAC calculation failed");
                }
                LefuLogger.i("sleep oldMac" + oldMac + ",mac:" + mac);
                // Both values are cleared before the request, so a stale oldMac from an earlier
                // call is not reused. On timeout null is returned.
                if (oldMac != null) {
                    mac = oldMac;
                    break;
                }
                i++;
            } catch (InterruptedException e) {
                sending = false;
            }
        }
        LefuLogger.i("generate mac: " + mac);
        return mac;
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown so no tick writes to countDown after the activity is gone.
        if (mc != null) {
            mc.cancel();
        }
        handler = null;
        super.onDestroy();
    }
}
