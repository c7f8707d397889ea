/*
 * Runs a card balance inquiry for a magnetic-stripe or IC card. On create it checks the network
 * and the IC device link, starts a 60-second countdown and builds the request on a worker thread.
 * The request is encoded as an ISO 8583 message and sent through BusinessBSImpl. The reply becomes
 * a message code posted to the handler, which switches to a success or failure view on the UI
 * thread. For IC cards the host response code then goes to the device's online-data-processing
 * call. As an InteractWithPos, generateMacWithPos asks the device for a MAC and polls for the
 * asynchronous result, while the shared sending flag blocks the back key during a request.
 */
package com.lansavex.bramelin.mobile.ui.ic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvotro.android.lib.Logger;
import com.dornenex.pos.OnlineDataProcessResult;
import com.dornenex.pos.PBOCOnlineData;
import com.dornenex.pos.listener.CalcMacListener;
import com.dornenex.pos.listener.PBOCOnlineDataProcessListener;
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
import com.lansavex.bramelin.mobile.ui.MeUINavi;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.lansavex.bramelin.mobile.utils.vo.MeNaviPage;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * IC卡余额查询
 */
public class ICBalanceQuery extends Activity implements InteractWithPos,
        View.OnClickListener {
    /**
     * Message codes posted to the handler from worker threads; each maps to one branch of
     * handleMessage.
     */
    private static final int TRADE_SUCCESS = 0;
    private static final int TRADE_FAILED = -1;
    private static final int TIME_OUT = -2;
    private static final int MAC_ERROR_PHONE = -6;
    private static final int MAC_ERROR_MSG8583 = -7;
    private static final int TRADE_AFTER_FAILED = -101;

    private TextView countDown;
    private MyCountDown mc;
    private RelativeLayout balancingLayout;
    private RelativeLayout balanceResultLayout;
    private TextView transactionResult;
    private Button resultBack;
    private String responseCode;
    private String cardBalance;
    /**
     * Written by the device's MAC callback and read by the polling loop in generateMacWithPos on
     * another thread, hence volatile; null means no result yet.
     */
    private volatile String oldMac = null;
    /**
     * Holds the MAC that generateMacWithPos returns; reset to null at the start of each call.
     */
    private String mac = null;

    /**
     * True from the moment the request thread starts until a result reaches the handler or the
     * countdown ends; onKeyDown reads it to refuse the back key.
     */
    private boolean sending = false;
    /**
     * Set by the device's error callback so the polling loop can stop waiting early instead of
     * running out its count.
     */
    private volatile boolean macFailed = false;

    /**
     * Runs on the main thread, so worker threads hand their results over here and views are only
     * changed on the UI thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Every outcome clears sending and stops the countdown first, so the back key navigates
            // away once any result has arrived and the shown result stays.
            sending = false;
            mc.cancel();
            switch (msg.what) {
                case TIME_OUT:
                    tradeFailedStatus(getString(R.string.balance_out));
                    break;
                case TRADE_SUCCESS:
                    tradeSuccessProcess();
                    break;
                case TRADE_FAILED:
                    // A null payload becomes an empty string so the formatted failure text can
                    // still be built.
                    tradeFailedProcess(msg.obj == null ? "" : (String) msg.obj);
                    break;
                case MAC_ERROR_PHONE:
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                    break;
                case MAC_ERROR_MSG8583:
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                    break;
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
        setContentView(R.layout.me_balance_query);
        Logger.getInstance(ICBalanceQuery.class).setDebug(true);
        setupView();
        // startBusiness creates the countdown that the handler later cancels, and on a failed
        // check it shows the failure view at once.
        startBusiness();
    }

    private void setupView() {
        balancingLayout = (RelativeLayout) findViewById(R.id.balance_ing_layout);
        balanceResultLayout = (RelativeLayout) findViewById(R.id.balance_result_layout);
        countDown = (TextView) findViewById(R.id.second_change);
        transactionResult = (TextView) findViewById(R.id.transaction_result);
        resultBack = (Button) findViewById(R.id.result_back);
        // tradeFailedStatus re-inflates the layout and calls setupView again, so this listener is
        // reattached each time a failure is shown.
        resultBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(ICBalanceQuery.this, MeUINavi.class);
                AppContext.mEWhichPage = MeNaviPage.TOOL;
                startActivity(i);
                finish();
            }
        });

    }

    private void startBusiness() {
        // Either failed check shows its own failure text right away without starting the timer or
        // thread, so sending stays false and back still works.
        if (MeTools.isNetAvail(this)) {
            if (MeTools.checkBtLink(MeDevizeType.IC)) {
                // 60 000 ms in total with a tick every 1000 ms, so the on-screen count drops one
                // second at a time.
                mc = new MyCountDown(60 * 1000, 1000);
                mc.start();
                sending = true;
                // The network call blocks, so it runs off the main thread; results come back only
                // through the handler.
                new Thread() {
                    public void run() {
                        try {
                            requestTrxPurchase();
                        } catch (Exception e) {
                            // Only exceptions that escape requestTrxPurchase's own catch blocks
                            // reach here; they are reported with ":E27" as the reason.
                            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E27");
                        }
                    }
                }.start();
            } else {
                tradeFailedStatus(getString(R.string.device_out));
            }
        } else {
            tradeFailedStatus(getString(R.string.network_not_connected));
        }
    }

    /**
     * Runs on the worker thread: fills a UnionPayBean from AppContext according to the card type
     * and stored pin block, adds fields common to every card, encodes, sends, and maps the outcome
     * to exactly one handler message.
     */
    public void requestTrxPurchase() {
        // 目前银联卡
        UnionPayBean unionPayBean = new UnionPayBean();
        // When the pin block equals the all-F string only the entry mode is set; otherwise the pin
        // and security control info are added too. If cardType matches neither branch, only the
        // common fields below are set.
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
                unionPayBean.setPosPinCaptureCode("12");
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
            // Only the IC branch sets the PAN, expiry, card sequence number and field 55 data, all
            // taken from AppContext.
            unionPayBean.setPan(AppContext.debitCardNoField2);
            unionPayBean.setDateExpiration(AppContext.validity);
            unionPayBean.setCardSequenceNumber(AppContext.panSerial);
            unionPayBean.setICSystemRelated(AppContext.field55);
            unionPayBean.setNetMngInfoCode("000");
            unionPayBean.setTerminalAbility("5");
            unionPayBean.setCardConditionCode("0");
        }
        // Fields from here on apply to every card type.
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
            // The encoder receives this activity as its InteractWithPos, which gives it access to
            // generateMacWithPos.
            byte[] data8583 = PosMessageEncoder.encoding(extendPayBean,
                    ICBalanceQuery.this);
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode =  AppContext.getOperatorCode();
            requestTransBean.setData(data8583);
            BusinessBSImpl bi =  new BusinessBSImpl();
            ResponseTransBean result = bi.send(requestTransBean);
            // 交易成功
            if ("00".equals(result.responseCode)) {
                UnionPayBean resBean = PosMessageDecoder.decoding(
                        result.msg8583, ICBalanceQuery.this);
                // Kept in a field because processIcCard passes it to the device later, after the
                // handler has run.
                responseCode = resBean.getResponseCode();
                // 交易成功：响应码为00
                if ("00".equals(responseCode)) {
                    // Set before the message is posted, so tradeSuccessStatus on the UI thread
                    // finds the formatted balance ready.
                    cardBalance = formatBalance(resBean.getAdditionalAmount());
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else {
                    // 失败：根据错误编码, 提取错误信息
                    String errorMsg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.BALANCE);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
                }
            } else if ("01".equals(result.responseCode)
                    || "02".equals(result.responseCode)) {
                // 手机mac校验失败
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        getString(R.string.error_phone_mac));
            } else if ("10".equals(result.responseCode)) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        getString(R.string.error_trade_time_out));
            } else {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        getString(R.string.error_other_code));
            }
        } catch (TimeOutException e) {
            // 2.超时
            MeA.e("Trading failed-2", e);
            // Timeout and MAC exceptions get their own handler codes; a MAC exception with
            // errorType 1 is reported apart from every other errorType.
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            // mac校验失败
            MeA.e("Trading failed-2", e);
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception e) {
            // Any other failure, such as a decoding error or formatBalance throwing on an amount
            // shorter than 12 characters, ends here with the generic text.
            MeA.e("Trading failed-2", e);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                    getString(R.string.error_other_code));
        }
    }

    /**
     * Called from the handler, which has already cleared sending and cancelled the timer. For IC
     * cards the device step runs on its own thread while the result screen is shown at once.
     */
    private void tradeSuccessProcess() {
        sending = false;
        mc.cancel();
        if ("IC_CARD".equals(AppContext.cardType)) {
            processIcCard();
        }
        tradeSuccessStatus();
    }

    private void processIcCard() {
        new Thread() {
            public void run() {
                try {
                    // Only the host response code is passed, with null as the second argument;
                    // responseCode is still null if the failure came before a reply was decoded.
                    PBOCOnlineData pocd = new PBOCOnlineData(responseCode, null);
                    MeA.i("undo trading, responseCode:" + responseCode);
                    // Only onError reports back: it posts TRADE_AFTER_FAILED, which replaces
                    // whatever screen is showing with a failure view. The success callback does
                    // nothing.
                    AppContext.AcApi.acI21bOnlineDataProcess(pocd,
                            new PBOCOnlineDataProcessListener() {
                                @Override
                                public void onError(int errorCode, String arg1) {
                                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
                                            getString(R.string.error_call_dev, ":E30#") + errorCode);
                                }

                                @Override
                                public void onPBOCOnlineDataProcess(
                                        OnlineDataProcessResult arg0) {
                                }
                            });
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
                            getString(R.string.error_call_dev, ":E31"));
                    MeA.e("onlineDataProcess error:", e);
                }
            }
        }.start();
    }

    private void tradeSuccessStatus() {
        // Replaces the whole layout, so the countdown and progress views looked up in setupView
        // are no longer on screen.
        setContentView(R.layout.me_balance_query_result);
        TextView mainHeadTitle = (TextView) findViewById(R.id.main_head_title);
        mainHeadTitle.setText(getString(R.string.yecx_result_title));
        TextView balance = (TextView) findViewById(R.id.balance);
        balance.setText(cardBalance);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        TextView balanceTime = (TextView) findViewById(R.id.balance_time);
        // The time shown is the phone's clock when the screen is drawn, not a value from the
        // response.
        balanceTime.setText(sdf.format(new Date()));
        TextView balancecardno = (TextView) findViewById(R.id.balance_cardno);
        balancecardno.setText(AppContext.debitCardNoForShow);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        findViewById(R.id.balance_return).setOnClickListener(this);
    }

    /**
     * 提取正确余额
     */
    private String formatBalance(String balance) {
        // Takes the last 12 characters as an amount in minor units; the character just before
        // them, when present and equal to 'D', marks a negative balance. Example:
        // "...D000000012345" gives "000000012345", 12345 / 100 formats as "123.45", and the
        // preceding 'D' yields "￥-123.45".
        String balance1 = balance.substring(balance.length() - 12,
                balance.length());
        MeA.i("balance1=" + balance1);
        // %.2f uses the default locale, so the decimal separator follows the device settings.
        String cardBalance = String.format("%.2f",
                Double.parseDouble(balance1) / 100);
        if (balance.length() > 12 && balance.charAt(balance.length() - 13) == 'D') {
            cardBalance = "-" + cardBalance;
        }
        return "￥" + cardBalance;
    }

    /**
     * 交易失败回撤
     * @param reason 失败原因
     */
    private void tradeFailedProcess(String reason) {
        // As on success, IC cards also go through processIcCard here, so the device receives
        // whatever response code was stored, possibly null.
        sending = false;
        mc.cancel();
        // 如果是IC卡交易失败，需要进行冲正
        if ("IC_CARD".equals(AppContext.cardType) ) {
            processIcCard();
        }
        tradeFailedStatus(reason);
    }

    /**
     * 交易失败-界面
     * @param reason 失败原因
     */
    private void tradeFailedStatus(String reason) {
        // Re-inflates the query layout and looks its views up again, so this works whether the
        // screen currently shows the progress view or the success layout.
        setContentView(R.layout.me_balance_query);
        setupView();
        balancingLayout.setVisibility(View.INVISIBLE);
        balanceResultLayout.setVisibility(View.VISIBLE);
        // The reason text is inserted into the balance_failed format string.
        String string = getResources().getString(R.string.balance_failed, reason);
        transactionResult.setText(string);
        transactionResult.setTextColor(getResources().getColor(R.color.black));
    }

    @Override
    public String generateMacWithPos(String mac) {
        // Resets state left by an earlier call before the device is asked again, so the loop waits
        // for a fresh callback.
        this.mac = null;
        oldMac = null;
        macFailed = false;
        AppContext.AcApi
                .acI21bCalculateMac(
                        MeTools.hexString2ByteArray(mac + "0000000000000000"),
                        new CalcMacListener() {
                            @Override
                            public void onError(int errorCode, String errorMsg) {
                                MeA.i("计算mac失败:" + errorCode + ","
                                        + errorMsg);
                                macFailed = true;
                            }

                            @Override
                            public void onCalcMacSucc(byte[] result) {
                                try {
                                    // The device's bytes are read as ASCII text; this write to the
                                    // volatile field is what the polling loop is waiting for.
                                    oldMac = new String(result, "US-ASCII");
                                } catch (UnsupportedEncodingException e) {
                                }
                                MeA.i("get mac:" + oldMac);
                            }
                        });
        // 轮询等待设备返回新的mac
        int j = 0;
        // Polls up to 101 times at 200 ms, about 20 s in all. The wait ends when this call's
        // result arrives or the device reports an error. If no result arrives, null is returned.
        while (j <= 100) {
            try {
                // An interrupted sleep is swallowed without advancing j, so that pass is simply
                // repeated.
                Thread.sleep(200);
                MeA.i("sleep oldMac" + oldMac + ",mac:" + this.mac);
                if (macFailed) {
                    break;
                }
                if (oldMac == null) {
                    j++;
                    continue;
                }
                this.mac = oldMac;
                break;
            } catch (InterruptedException e1) {
            }
        }
        MeA.i("generate mac: " + this.mac);
        // Null when the device reported an error or no result arrived within the polling window.
        return this.mac;
    }

    /* 定义一个倒计时的内部类 */
    class MyCountDown extends CountDownTimer {
        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 59 999 ms remaining shows "59".
            long second = millisUntilFinished / 1000;
            countDown.setText("" + second);
        }

        @Override
        public void onFinish() {
            // Fires when 60 seconds pass with no handler result. A result posted later still goes
            // through the handler and replaces this timeout screen.
            countDown.setText("0");
            sending = false;
            if (mc != null) {
                mc.cancel();
            }
            tradeFailedStatus(getString(R.string.error_operator_timeout,
                    getString(R.string.error_net)));
        }
    }

    @Override
    public void onClick(View v) {
        // Both the header back button and the return button on the result layout open the
        // navigation screen with the tool page selected.
        switch (v.getId()) {
            case R.id.main_head_back: {
                Intent i = new Intent(ICBalanceQuery.this, MeUINavi.class);
                AppContext.mEWhichPage = MeNaviPage.TOOL;
                startActivity(i);
                finish();
            }
            break;
            case R.id.balance_return: {
                Intent i = new Intent(ICBalanceQuery.this, MeUINavi.class);
                AppContext.mEWhichPage = MeNaviPage.TOOL;
                startActivity(i);
                finish();
            }
            break;
        }
    }

    /**
     * 屏蔽音量键，交易中拦截返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed by returning true, so they have no effect on this screen.
        boolean flag = true;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return flag;
        }
        // While sending is true the back key only shows a toast; afterwards it opens the tool page
        // instead of the default back behaviour.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (sending) {
                MeTools.showToast(this, getString(R.string.trading));
            } else {
                Intent i = new Intent(ICBalanceQuery.this, MeUINavi.class);
                AppContext.mEWhichPage = MeNaviPage.TOOL;
                startActivity(i);
                finish();
            }
        } else {
            // All other keys get the default Activity handling.
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    @Override
    protected void onDestroy() {
        // Cancelling keeps onFinish from touching views after destruction; mc is still null when
        // startBusiness failed a check.
        if (mc != null) {
            mc.cancel();
        }
        handler = null;
        super.onDestroy();
    }
}
