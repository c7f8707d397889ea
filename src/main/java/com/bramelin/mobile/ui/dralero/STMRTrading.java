/*
 * Runs a mobile-recharge payment on one screen: onCreate builds the views and, if the network is
 * up, starts a 60-second countdown and a worker thread that builds an ISO 8583 request from
 * AppContext card data, sends it, and decodes the reply. The worker never touches views; it posts
 * a result code to the Handler, which switches the screen from the sending layout to the result
 * layout. This activity is also the InteractWithPos given to the encoder and decoder, and its
 * generateMacWithPos blocks its calling thread while the card reader computes a MAC
 * asynchronously. The shared sending flag keeps the back key disabled until a result is shown.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dralero.lefumpos.MPOSControllerCallback;
import com.dralero.mpos.util.StringUtil;
import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.request.RequestTransBean;
import com.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.bramelin.mobile.client.business.BusinessMRImpl;
import com.bramelin.mobile.client.core1.TimeOutException;
import com.bramelin.mobile.iso8583.ExtendPayBean;
import com.bramelin.mobile.iso8583.InteractWithPos;
import com.bramelin.mobile.iso8583.PosMessageDecoder;
import com.bramelin.mobile.iso8583.PosMessageEncoder;
import com.bramelin.mobile.iso8583.UnionPayBean;
import com.bramelin.mobile.iso8583.utils.MacCheckException;
import com.bramelin.mobile.iso8583.utils.TransType;
import com.bramelin.mobile.ui.common.MobileRechargeScreen;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.bramelin.mobile.utils.vo.DevizeType;

import java.io.UnsupportedEncodingException;

/**
 * 手机充值交易
 */
public class STMRTrading extends Activity implements View.OnClickListener, InteractWithPos {

    /**
     * Values of Message.what posted by the worker thread and dispatched by the Handler to the
     * success or failure screen.
     */
    private static final int TRADE_SUCCESS = 0;//交易成功
    private static final int TRADE_FAILED = -1;//交易失败
    private static final int TIME_OUT = -2;//响应超时
    private static final int MAC_ERROR_PHONE = -6;//手机报文MAC错误
    private static final int MAC_ERROR_MSG8583 = -7;//8583报文MAC错误
    private static final int TRADE_AFTER_FAILED = -101;
    private TextView countDown;
    private TextView sjczResult;
    private TextView tv_state;
    private ImageView imv_sjcz;
    private RelativeLayout sjczResultLayout;
    private RelativeLayout sjczSendingLayout;
    private RelativeLayout rl_sjcz;
    private MyCountDown countDownTimer;//倒计时
    /**
     * Written by the worker thread after send returns and read on the main thread by the
     * countdown's onFinish.
     */
    private ResponseTransBean responseTransBean;//传递到另一个线程

    /**
     * Volatile because the reader callback writes these on its own thread while generateMacWithPos
     * polls them on the calling thread.
     */
    private volatile String mac = null;//保存mac
    private volatile String oldMac = null;
    private volatile boolean macFailed = false;
    /**
     * Starts true so the back key is blocked from the first frame; cleared whenever a result
     * screen is shown or a MAC wait is interrupted.
     */
    private boolean sending = true;
    /**
     * 处理交易结果，通知界面显示结果
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The Handler is created during activity construction on the main thread, so this runs
            // on the UI thread and may update views that the worker thread must not touch.
            sending = false;
            switch (msg.what) {
                case TRADE_AFTER_FAILED:
                    // Handled the same way as TRADE_FAILED: a null obj becomes an empty reason.
                    String transAfterMsg = msg.obj == null ? "" : (String) msg.obj;
                    tradeFailedStatus(transAfterMsg);
                    break;
                case TRADE_SUCCESS:
                    tradeSuccessStatus();
                    break;
                case TRADE_FAILED:
                    String reason = msg.obj == null ? "" : (String) msg.obj;
                    tradeFailedStatus(reason);
                    break;
                case MAC_ERROR_MSG8583:
                    // MAC errors and timeouts carry no obj; their text is built here by formatting
                    // a detail string into a general error template.
                    tradeFailedStatus(getString(R.string.error_trade,
                            getString(R.string.error_msg_8583_mac)));
                    break;
                case TIME_OUT:
                    tradeFailedStatus(getString(R.string.error_operator_timeout,
                            getString(R.string.error_net)));
                    break;
                case MAC_ERROR_PHONE:
                    tradeFailedStatus(getString(R.string.error_trade,
                            getString(R.string.error_phone_mac)));
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setupView must run before startBusiness, because the no-network branch writes to the
        // result views at once.
        setContentView(R.layout.sjcz_sending_layout);

        setupView();
        startBusiness();
    }

    private void setupView() {
        sjczSendingLayout = (RelativeLayout) findViewById(R.id.sjcz_ing_layout);
        sjczResultLayout = (RelativeLayout) findViewById(R.id.sjcz_result_layout);
        countDown = (TextView) findViewById(R.id.second_change);
        sjczResult = (TextView) findViewById(R.id.sjcz_result_001);
        tv_state = (TextView) findViewById(R.id.tv_state);
        imv_sjcz = (ImageView) findViewById(R.id.imv_sjcz);
        rl_sjcz = (RelativeLayout) findViewById(R.id.rl_sjcz);
        findViewById(R.id.swipe_continue).setOnClickListener(this);
        findViewById(R.id.result_back).setOnClickListener(this);


    }

    private void startBusiness() {
        if (Tools.isNetAvail(this)) {
            // 60000 ms total with a 1000 ms tick; onTick shows the remaining whole seconds.
            countDownTimer = new MyCountDown(60000, 1000);
            countDownTimer.start();
            // Sending and decoding block on network I/O and on the MAC wait, so they run off the
            // main thread and report back only through the Handler.
            new Thread() {
                public void run() {
                    sendTradeData();
                }
            }.start();
        } else {
            // No countdown or thread is started here, so countDownTimer stays null; the failure
            // screen checks for that before cancelling.
            sending = false;
            tradeFailedStatus(getString(R.string.network_not_connected));
        }
    }

    /**
     * 发送交易数据并处理交易结果
     */
    private void sendTradeData() {
        try {
            //构建请求的8583java bean对象
            UnionPayBean unionPayBean = new UnionPayBean();
            unionPayBean.setAmount(AppContext.amount);
            unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
            if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
                // When the PIN block equals the all-F value, no PIN, PIN capture code or security
                // control info is set and the entry mode ends in 2; otherwise those fields are
                // filled and the entry mode ends in 1.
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
                // PAN, expiry, sequence number and chip data are set only for IC cards;
                // magnetic-stripe requests rely on track 2 alone.
                unionPayBean.setPan(AppContext.debitCardNoField2);
                unionPayBean.setDateExpiration(AppContext.validity);
                unionPayBean.setCardSequenceNumber(AppContext.panSerial);
                unionPayBean.setICSystemRelated(AppContext.field55);
                unionPayBean.setNetMngInfoCode("000");
                unionPayBean.setTerminalAbility("5");

                unionPayBean.setCardConditionCode("0");
                LefuLogger.i("23---IC card data set");
            }
            // Fields set for every card type, including the phone number being recharged in
            // additional data 48.
            unionPayBean.setPosConditionCode("00");
            unionPayBean.setTrack2(AppContext.track2Data);
            unionPayBean.setRetrievalReferenceNumber(AppContext.rechargeId);
            unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
            unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
            unionPayBean.setAdditionalData48(AppContext.phonenumber);
            unionPayBean.setCurrencyCode("156");
            unionPayBean.setProcessCode("003000");
            unionPayBean.setMsgTypeCode("22");
            unionPayBean.setBatchNo(AppContext.batchNo);//批次号
            //调用8583组包方法组包
            ExtendPayBean extendPayBean = new ExtendPayBean();
            extendPayBean.setUnionPayBean(unionPayBean);
            extendPayBean.setTransType(TransType.MOBILE_CHARGE);//手机充值
            // Passing this lets the encoder reach generateMacWithPos, so encoding may block here
            // until the reader returns a MAC or its wait ends.
            byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);
            LefuLogger.i("sendData length:" + sendData.length);
            RequestTransBean requestTransBean = new RequestTransBean();
            // Device ID, login key, MAC key and operator code are copied into the envelope along
            // with the encoded 8583 bytes.
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(sendData);
            BusinessMRImpl businessMRImpl = new BusinessMRImpl();
            responseTransBean = businessMRImpl.send(requestTransBean);
            LefuLogger.i("mobile recharge trading receive,responseTransBean.responseCode:" + responseTransBean.responseCode);
            //处理交易结果
            if ("00".equals(responseTransBean.responseCode)) {
                UnionPayBean resUnionBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
                if ("00".equals(resUnionBean.responseCode)) {
                    handler.sendEmptyMessage(TRADE_SUCCESS);
                } else {
                    // An inner failure code is looked up in the recharge code table, e.g. a
                    // nonzero inner code becomes its mapped text and is shown through the
                    // TRADE_FAILED branch.
                    String errorMsg = AppContext.msgCodeMap.
                            getByCode(resUnionBean.getResponseCode(), CodeType.RCG);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
                }
            } else {
                // Outer codes other than 00, 01, 02 and 10 are reported as an other error.
                if ("01".equals(responseTransBean.responseCode)
                        || "02".equals(responseTransBean.responseCode)) {
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
                } else if ("10".equals(responseTransBean.responseCode)) {
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_trade_time_out));
                } else {
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
                }
            }
        } catch (TimeOutException e) {
            // Each failure path still ends in a Handler message, so the screen always leaves the
            // sending layout on error.
            LefuLogger.e("Trading failed-2", e);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            LefuLogger.e("Trading failed-2", e);
            // errorType 1 marks a MAC error on the phone message; any other value is reported as
            // an 8583 MAC error.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception e) {
            LefuLogger.e("Trading failed-2", e);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
        }
    }


    private void tradeSuccessStatus() {
        sending = false;
        // Cancelling stops onFinish from later replacing this result with the pending screen.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        sjczSendingLayout.setVisibility(View.INVISIBLE);
        sjczResultLayout.setVisibility(View.VISIBLE);
        // Success keeps tv_state visible with a note that crediting is expected within about 10
        // minutes and may be delayed at peak times.
        tv_state.setText("预计10分钟到帐，充值高峰可能会有延迟");
        imv_sjcz.setBackgroundResource(R.drawable.suc);
        sjczResult.setText(R.string.sjcz_pay_result_ok);
        sjczResult.setTextColor(getResources().getColor(R.color.login_orange));
        rl_sjcz.setBackgroundResource(R.drawable.traded_success_bg);
    }


    private void tradeFailedStatus(String reason) {
        sending = false;
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        sjczSendingLayout.setVisibility(View.INVISIBLE);
        sjczResultLayout.setVisibility(View.VISIBLE);
        // A null or empty reason still yields the failure template with an empty detail, never a
        // null argument.
        if (TextUtils.isEmpty(reason)) {
            reason = "";
        }
        reason = getString(R.string.cz_result_failed, reason);

        sjczResult.setText(reason);
        tv_state.setVisibility(View.INVISIBLE);
        imv_sjcz.setBackgroundResource(R.drawable.wrong);
        sjczResult.setTextColor(getResources().getColor(R.color.black));
        rl_sjcz.setBackgroundResource(R.drawable.check_blank_bg);
    }

    /**
     * Used only by the countdown's onFinish: shows the success text and colours, with the reason
     * in tv_state and the result icon removed, and does not clear sending.
     */
    private void tradeFailedStatusCZZ(String reason) {
        AppContext.DisplayDev("充值中...");
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        sjczSendingLayout.setVisibility(View.INVISIBLE);
        sjczResultLayout.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(reason)) {
            reason = "";
        }
        sjczResult.setText(R.string.sjcz_pay_result_ok);
        tv_state.setText(reason);
        imv_sjcz.setVisibility(View.GONE);
        sjczResult.setTextColor(getResources().getColor(R.color.login_orange));
        rl_sjcz.setBackgroundResource(R.drawable.traded_success_bg);
    }

    /**
     * 点击继续充值/返回按钮
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.swipe_continue:
                // 继续完成充值业务
                Intent i = new Intent(this, MobileRechargeScreen.class);
                startActivity(i);
                Tools.resetDevice(DevizeType.C821);
                finish();
                break;
            case R.id.result_back:
                // 返回
                finish();
                break;
            default:
                break;
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed with no action; every key except volume and back goes to the
        // default handling.
        boolean isKeyHandled = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                break;
            case KeyEvent.KEYCODE_BACK:
                // While sending, back only shows a toast, so the activity cannot be closed before
                // the Handler reports a result.
                if (sending) {
                    //禁用返回键
                    Tools.showToast(this, getString(R.string.trading));
                } else {
                    finish();
                }
                break;
            default:
                isKeyHandled = super.onKeyDown(keyCode, event);
                break;
        }
        return isKeyHandled;
    }



    /**
     * 生成mac，采用同步方式
     */
    @Override
    public String generateMacWithPos(String macXORSource) {
        // Clearing these first stops a MAC or failure from a previous call from being returned by
        // this one.
        oldMac = null;
        mac = null;
        macFailed = false;
        final byte[] maxSrc = StringUtil.hexStr2Bytes(macXORSource);
        AppContext.controller.calMac(0x00, maxSrc, new MPOSControllerCallback() {
            @Override
            public void onCalMACSuc(byte[] result) {
                try {
                    // The reader's result bytes are kept as US-ASCII text; if that charset were
                    // unavailable, oldMac would stay null and the wait would run out.
                    oldMac = new String(result, "US-ASCII");
                } catch (UnsupportedEncodingException e) {
                }
                LefuLogger.i("get mac:" + oldMac);
            }

            @Override
            public void onError(int errId, String errMsg) {
                // The failure is only flagged here; the polling loop turns it into an exception on
                // its next check.
                macFailed = true;
                LefuLogger.i("计算mac失败:" + errId + "," + errMsg);
            }
        });
        // 等待设备回调返回新的mac，被中断时不计入等待次数
        int i = 0;
        // i runs from 0 to 100, so at most 101 counted sleeps of 200 ms, about 20.2 s, before
        // giving up and returning null.
        while (i <= 100) {
            try {
                Thread.sleep(200);
                // This IllegalStateException is not caught by the InterruptedException handler
                // below, so it leaves the method and reaches the caller.
                if (macFailed) {
                    throw new IllegalStateException("MAC calculation failed");
                }
                LefuLogger.i("sleep oldMac" + oldMac + ",mac:" + mac);
                // The value is copied into mac only on success, so a timed-out wait returns null.
                if (oldMac != null) {
                    mac = oldMac;
                    break;
                }
                i++;
            } catch (InterruptedException e) {
                // An interrupted sleep does not increase i, so the loop tries again, but sending
                // is cleared and the back key works again.
                sending = false;
            }
        }
        LefuLogger.i("generate mac: " + mac);
        return mac;
    }


    /**
     * 倒计时
     */
    class MyCountDown extends CountDownTimer {

        /**
         * @param millisInFuture    总计时长
         * @param countDownInterval 时间间隔
         */
        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, e.g. 58600 ms left shows 58.
            long second = millisUntilFinished / 1000;

            countDown.setText("" + second);
        }

        @Override
        public void onFinish() {
            countDown.setText("0");
            // onFinish runs only if no result screen cancelled the timer within 60 seconds.
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }

            // The pending screen is shown only if the server already returned a response code;
            // otherwise the sending layout stays up showing 0.
            if (responseTransBean != null && !TextUtils.isEmpty(responseTransBean.responseCode)) {
                // Tells the user to call customer service to learn the final status.
                tradeFailedStatusCZZ("请致电客服查询最终状态");
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops ticks and onFinish from touching this activity's views after it is destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // The worker thread still holds this field and may post to it later through
        // UIHelper.sendMsgToHandler.
        handler = null;
        super.onDestroy();
    }
}
