/*
 * After a card is read, this activity builds a payment request from the card, PIN and amount
 * values held in AppContext, encodes it, and sends it to the platform on a worker thread while a
 * 60 second countdown runs on screen. The worker turns the platform's answer or any exception into
 * one of the status codes below and posts it to the handler, which runs on the main thread and
 * switches the screen to a success or failure result. For IC cards, the handler then starts a
 * second thread that passes the response code back to the card reader. The activity passes itself
 * to the encoder and decoder as the InteractWithPos object, and its generateMacWithPos has the
 * reader compute a MAC.
 */
package com.lansavex.bramelin.mobile.ui.landi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landicorp.android.mpos.reader.PBOCOnlineDataProcessListener;
import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult;
import com.landicorp.android.mpos.reader.model.PBOCOnlineData;
import com.landicorp.mpos.reader.BasicReaderListeners.CalcMacListener;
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
import com.lansavex.bramelin.mobile.iso8583.utils.ISO8583Utile;
import com.lansavex.bramelin.mobile.iso8583.utils.MacCheckException;
import com.lansavex.bramelin.mobile.iso8583.utils.TransType;
import com.lansavex.bramelin.mobile.ui.common.CCPBInputAmount;
import com.lansavex.bramelin.mobile.ui.common.CCPBMain;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;

import java.io.UnsupportedEncodingException;

/**
 * 刷卡成功后会到此界面，把银行卡信息组装为报文发送到平台。
 */
public class LDCCPBTrading extends Activity implements OnClickListener, InteractWithPos {
    private TextView countDown;
    private MyCountDown countDownTimer;

    private RelativeLayout payBackingLayout;
    private RelativeLayout paybackResultLayout;
    private TextView transactionResult;

    private final static int TRADE_SUCCESS = 0;
    private final static int TRADE_FAILED = -1;
    private final static int TIME_OUT = -2;
    private final static int MAC_ERROR_PHONE = -6;
    private final static int MAC_ERROR_MSG8583 = -7;
    private final static int TRADE_AFTER_FAILED = -101;

    /**
     * mac holds the last MAC returned by generateMacWithPos and oldMac holds the newest one
     * written by the reader callback. Both are volatile because the reader callback and the
     * polling loop may run on different threads.
     */
    private volatile String mac = null;
    private volatile String oldMac = null;
    private volatile boolean macFailed = false;
    /**
     * While true, the back key only shows a toast. It is cleared by the handler, by both result
     * screens, and when the network is unavailable.
     */
    private boolean sending = true;
    /**
     * This keeps "99" unless the platform answered "00" and the reply was decoded. If the platform
     * code was, for example, "01", the IC card step sends "99" to the reader.
     */
    private String responseCode = "99";

    /**
     * This handler is created while the activity is being constructed on the main thread, so it is
     * bound to the main looper and may touch views. Every message first clears sending and sets
     * the AppContext refresh flags, so the pay-back screens reload whatever the outcome was.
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
                    // On success, the IC card step starts before the result is drawn. On the
                    // failure branches it starts after the result is drawn.
                    tradeAfterProcess();
                    tradeSuccessStatus();
                    break;
                case TRADE_FAILED:
                    String status = msg.obj == null ? "" : (String) msg.obj;
                    tradeFailedStatus(status);
                    tradeAfterProcess();
                    break;
                case TIME_OUT:
                    tradeFailedStatus(getString(R.string.error_operator_timeout,
                            getString(R.string.error_net)));
                    tradeAfterProcess();
                    break;
                case MAC_ERROR_PHONE:
                    tradeFailedStatus(getString(R.string.error_trade,
                            getString(R.string.error_phone_mac)));
                    tradeAfterProcess();
                    break;
                case MAC_ERROR_MSG8583:
                    tradeFailedStatus(getString(R.string.error_trade,
                            getString(R.string.error_msg_8583_mac)));
                    tradeAfterProcess();
                    break;
                // This code is posted only by the IC card step itself, so it does not call
                // tradeAfterProcess again and cannot start another reader round trip.
                case TRADE_AFTER_FAILED:
                    status = msg.obj == null ? "" : (String) msg.obj;
                    tradeFailedStatus(status);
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
        startBusiness();
    }

    /**
     * 初始化 视图
     */
    private void setupView() {
        payBackingLayout = (RelativeLayout) findViewById(R.id.payback_ing_layout);
        paybackResultLayout = (RelativeLayout) findViewById(R.id.payback_result_layout);
        countDown = (TextView) findViewById(R.id.second_change);

        transactionResult = (TextView) findViewById(R.id.transaction_result);

        findViewById(R.id.swipe_continue).setOnClickListener(this);
        findViewById(R.id.result_back).setOnClickListener(this);
    }

    /**
     * 开启倒计时，发送交易数据
     */
    private void startBusiness() {
        // With no network, no timer or worker is started and the failure is shown at once. sending
        // is cleared so that back can close the screen.
        boolean isAvail = MeTools.isNetAvail(this);
        if (isAvail) {
            // Runs for 60 s with 1 s ticks. When it runs out, the outcome is left to the worker
            // thread, which always posts one.
            countDownTimer = new MyCountDown(60 * 1000, 1 * 1000);
            countDownTimer.start();
            new Thread() {
                @Override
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
     * This runs on the worker thread. Each path ends in exactly one sendMsgToHandler call, and
     * exceptions are sorted into the timeout, MAC or generic failure codes.
     */
    private void sendTradeData() {
        try {

            UnionPayBean unionPayBean = new UnionPayBean();

            if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
                // A PIN block of all F means no PIN was entered. In that case the entry mode ends
                // in 2 and no PIN or security control info is set. Otherwise the entry mode ends
                // in 1 and both are included.
                if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                    unionPayBean.setPosEntryModeCode("022");
                } else {
                    unionPayBean.setPosEntryModeCode("021");

                    unionPayBean.setPin(AppContext.pinBlock);

                    unionPayBean.setSecurityControlInfo("1000000000000000");
                }

            } else if ("IC_CARD".equals(AppContext.cardType)) {
                // IC cards use the 05x entry modes and also carry the expiry date, the PAN
                // sequence number and the field55 chip data. Magnetic cards send only the common
                // fields set below.
                if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                    unionPayBean.setPosEntryModeCode("052");
                } else {
                    unionPayBean.setPosEntryModeCode("051");
                    unionPayBean.setPosPinCaptureCode("12");
                    unionPayBean.setPin(AppContext.pinBlock);
                    unionPayBean.setSecurityControlInfo("1000000000000000");
                }

                unionPayBean.setDateExpiration(AppContext.validity);

                unionPayBean.setCardSequenceNumber(AppContext.panSerial);

                unionPayBean.setICSystemRelated(AppContext.field55);
                unionPayBean.setNetMngInfoCode("000");
                unionPayBean.setTerminalAbility("5");
                unionPayBean.setCardConditionCode("0");
            }

            unionPayBean.setAmount(AppContext.amount);

            unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
            unionPayBean.setPosConditionCode("00");

            unionPayBean.setTrack2(AppContext.track2Data);

            unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());

            unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
            unionPayBean.setAdditionalData48(AppContext.creditCardNoField48);

            unionPayBean.setCurrencyCode("156");

            unionPayBean.setProcessCode("003000");

            unionPayBean.setMsgTypeCode("22");

            unionPayBean.setBatchNo(AppContext.batchNo);
            // The source batch number is filled only in the isBigBankCCPB case.
            if(AppContext.isBigBankCCPB){
                unionPayBean.setSourceBatchNo(AppContext.idNoForCCPB);
            }

            ExtendPayBean extendPayBean = new ExtendPayBean();
            extendPayBean.setUnionPayBean(unionPayBean);
            extendPayBean.setTransType(TransType.CREDIT_CARD_PAY);

            // this is passed as the InteractWithPos argument, which gives the encoder access to
            // generateMacWithPos on this activity.
            byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);

            MeA.i("sendData length:" + (sendData == null ? 0 : sendData.length));


            RequestTransBean rt = new RequestTransBean();
            rt.field5 = AppContext.getDevUniqueID();
            rt.loginKey = AppContext.getLoginKey();
            rt.macKey = AppContext.getMacKey();
            rt.operatorCode = AppContext.getOperatorCode();

            rt.setData(sendData);

            MeA.i("ccpb trading send..");
            BusinessCCPBImpl businessCCPBImpl = new BusinessCCPBImpl();
            // This call blocks the worker thread until the platform answers or a TimeOutException
            // is thrown.
            ResponseTransBean responseTransBean = businessCCPBImpl.send(rt);

            // A platform code other than 00, 01, 02 or 10 is shown as error_other_code.
            if ("00".equals(responseTransBean.responseCode)) {
                UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);

                // The decoded response code is stored before it is checked, so the IC card step
                // later sends the real code, including a refusal code, to the reader.
                responseCode = resBean.getResponseCode();
                if (!"00".equals(resBean.getResponseCode())) {
                    // A non-"00" code is turned into a message through the CCPB table in
                    // mEMsgCodeMap.
                    String errorMsg = AppContext.mEMsgCodeMap.getByCode(resBean.getResponseCode(), CodeType.CCPB);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
                } else {
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                }

            } else if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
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
            // errorType 1 is shown as a phone-side MAC error. Any other errorType is shown as a
            // message MAC error.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception e) {
            MeA.e("Trading failed-2", e);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
        }
    }

    /**
     * Only IC cards need the follow-up, because only they go through the reader's online data step
     * with the authorization response code.
     */
    private void tradeAfterProcess() {
        if ("IC_CARD".equals(AppContext.cardType)) {
            processIcCard();
        }
    }

    /**
     * The reader call runs on its own thread so the main thread is not held. A success callback
     * posts nothing, so only errors reach the handler, as TRADE_AFTER_FAILED with codes E58 or
     * E59.
     */
    private void processIcCard() {
        new Thread() {
            @Override
            public void run() {
                try {
                    PBOCOnlineData onlineData = new PBOCOnlineData();

                    onlineData.setAuthRespCode(MeTools.getBytes(responseCode));
                    MeA.i("ccpbtrading, responseCode:" + responseCode);

                    AppContext.landiMPOS.onlineDataProcess(onlineData, new PBOCOnlineDataProcessListener() {

                        @Override
                        public void onPBOCOnlineDataProcess(OnlineDataProcessResult arg0) {

                        }

                        @Override
                        public void onError(int errCode, String arg1) {
                            UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":E58#")
                                    + errCode + getString(R.string.error_conform_order));
                        }
                    });
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":E59#")
                            + getString(R.string.error_conform_order));
                    MeA.e("onlineDataProcess error:", e);
                }
            }
        }.start();
    }

    /**
     * Cancelling the timer stops its ticks once this result is shown.
     */
    private void tradeSuccessStatus() {
        sending = false;
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        payBackingLayout.setVisibility(View.INVISIBLE);
        paybackResultLayout.setVisibility(View.VISIBLE);

        transactionResult.setText(R.string.ccpb_pay_result_ok);
        transactionResult.setTextColor(getResources().getColor(R.color.login_orange));
        transactionResult.setBackgroundResource(R.drawable.traded_success_bg);
    }

    /**
     * A null or empty status becomes "" before it is formatted into ccpb_pay_result_failed, so the
     * failure text always shows, just without a reason.
     */
    private void tradeFailedStatus(String status) {
        sending = false;
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        payBackingLayout.setVisibility(View.INVISIBLE);
        paybackResultLayout.setVisibility(View.VISIBLE);

        if (TextUtils.isEmpty(status)) {
            status = "";
        }
        status = getString(R.string.ccpb_pay_result_failed, status);

        transactionResult.setText(status);
        transactionResult.setTextColor(getResources().getColor(R.color.black));
        transactionResult.setBackgroundResource(R.drawable.check_blank_bg);
    }

    /**
     * 处理重新刷卡、返回主界面按钮操作
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.swipe_continue:
                Intent i = new Intent(this, CCPBInputAmount.class);
                startActivity(i);

                MeTools.resetDevice(MeDevizeType.M35);

                finish();
                break;
            case R.id.result_back:
                Intent intent = new Intent(this, CCPBMain.class);
                startActivity(intent);

                MeTools.resetDevice(MeDevizeType.M35);

                finish();
                break;

            default:
                break;
        }
    }

    /**
     * MyCountDown is only a display. Reaching zero does not post a result or stop the worker
     * thread.
     */
    class MyCountDown extends CountDownTimer {

        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division shows whole seconds left. For example, 59,800 ms left shows "59".
            long second = millisUntilFinished / 1000;
            countDown.setText("" + second);
        }

        @Override
        public void onFinish() {
            countDown.setText("0");
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The volume keys are consumed so they have no effect on this screen.
        if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode || KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
            return true;
        }

        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (sending) {
                MeTools.showToast(this, getString(R.string.trading));
            } else {
                finish();
            }

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * This is called through the InteractWithPos interface. It hands the reader the source hex
     * with sixteen "0" characters appended, which is eight zero bytes, and then polls until the
     * callback delivers a MAC.
     */
    @Override
    public String generateMacWithPos(String source) {
        //listener回调方法是异步，此处无法阻塞住流程等待异步回调。
        //现在是一个笨办法，线程sleep一段时间，来获取POS生成的最新MAC进行对比。
        macFailed = false;
        AppContext.landiMPOS.calculateMac(MeTools.hexString2ByteArray(source + "0000000000000000"), new CalcMacListener() {
            @Override
            public void onCalcMacSucc(byte[] mac) {
                try {
                    oldMac = new String(mac, "US-ASCII");
                } catch (UnsupportedEncodingException e) {
                }
                MeA.i("get mac:" + oldMac);
            }

            @Override
            public void onError(int errCode, String msg) {
                MeA.i("计算mac失败:" + errCode + "," + msg);
                macFailed = true;
            }
        });

        // A MAC counts as new only if it differs from the last returned one. If none arrives in
        // time, an exception is thrown.
        int i = 0;
        // Polling every 200 ms for up to 101 rounds gives the reader about 20 seconds. A reported
        // reader error ends the wait at the next poll by throwing.
        while (i <= 100) {
            try {
                Thread.sleep(200L);
                MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);
                if (macFailed) {
                    throw new IllegalStateException("calculate mac failed");
                }
                // Because mac keeps the value from the previous call, a second call keeps waiting
                // until the reader writes a MAC different from the last one.
                if (oldMac == null || oldMac.equals(mac)) {
                    i++;
                } else {
                    mac = oldMac;
                    break;
                }

            } catch (InterruptedException e) {
                sending = false;
            }
        }

        // i passes 100 only when the loop ran out without a new MAC. A break leaves i at 100 or
        // less.
        if (i > 100) {
            throw new IllegalStateException("mac not returned by reader");
        }
        MeA.i("generate mac: " + mac);
        return mac;
    }

    /**
     * The timer is cancelled so that its ticks stop writing to the views of a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        handler = null;
        super.onDestroy();
    }
}
