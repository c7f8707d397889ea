/*
 * Runs one mobile-recharge payment through the N38 card reader and shows the result on screen.
 * onCreate builds the screen and checks the network and reader. startMRTrading then starts a
 * 60-second countdown and a worker thread. That thread builds an ISO 8583 request, encodes it with
 * this activity as its InteractWithPos, sends it and decodes the reply. Each result is posted to
 * the handler, which clears isSending, cancels the countdown and draws success or failure.
 * isSending, macTimeout and responseTransBean are shared by the worker thread, the reader callback
 * and the UI thread.
 */
package com.bramelin.mobile.ui.n38;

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

import cn.welvimex.tech.api.dao.EventListener;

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
import com.bramelin.mobile.iso8583.utils.ISO8583Utile;
import com.bramelin.mobile.iso8583.utils.MacCheckException;
import com.bramelin.mobile.iso8583.utils.TransType;
import com.bramelin.mobile.ui.common.MobileRechargeScreen;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.bramelin.mobile.utils.vo.DevizeType;

public class N38MRTrading extends Activity implements View.OnClickListener, InteractWithPos {
    private TextView tv_state, sendingResult, countDown;
    private ImageView imv_sjcz;
    private RelativeLayout sjczSendingLayout, sjczResultLayout, rl_sjcz;
    /**
     * Set by the worker thread when the server replies. The countdown's onFinish reads it on the
     * UI thread to tell whether any reply came back before the 60 seconds ran out.
     */
    private ResponseTransBean responseTransBean;
    /**
     * oldMac is filled by the reader callback thread; mac is what generateMacWithPos returns once
     * it sees oldMac.
     */
    private String mac = null;
    private String oldMac = null;
    // 读卡器获取mac超时
    private volatile boolean macTimeout;

    // 发送中的倒计时
    private MyCountDown mc;
    // 是否正在发送交易
    private boolean isSending;
    /**
     * Used as Message.what values for the handler below.
     */
    private static final int TRADE_SUCCESS = 0;
    private static final int TRADE_FAILED = -1;

    /**
     * Created with the no-argument constructor while the activity is being built, so it runs on
     * the main thread. All UI changes requested by the worker and reader threads go through it.
     * Clearing isSending here lets the back key close the screen again.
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
                    String s = (String) msg.obj;
                    // A null text becomes empty so the failure string still formats.
                    if (s == null)
                        s = "";
                    tradeFailedStatus(s);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sjcz_sending_layout);
        setupView();
        MRTrading();
    }

    private void setupView() {
        sjczSendingLayout = (RelativeLayout) findViewById(R.id.sjcz_ing_layout);
        sjczResultLayout = (RelativeLayout) findViewById(R.id.sjcz_result_layout);
        rl_sjcz = (RelativeLayout) findViewById(R.id.rl_sjcz);
        countDown = (TextView) findViewById(R.id.second_change);
        sendingResult = (TextView) findViewById(R.id.sjcz_result_001);
        tv_state = (TextView) findViewById(R.id.tv_state);
        imv_sjcz = (ImageView) findViewById(R.id.imv_sjcz);
        this.findViewById(R.id.swipe_continue).setOnClickListener(this);
        this.findViewById(R.id.result_back).setOnClickListener(this);

    }

    /**
     * Checks the network before the reader. Either failure posts TRADE_FAILED at once, without
     * starting the countdown or the worker.
     */
    private void MRTrading() {
        if (Tools.isNetAvail(this)) {
            if (AppContext.posExist) {
                startMRTrading();
            } else {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.device_out));

            }
        } else {
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.network_not_connected));
        }
    }

    // 标记“发送中”并开始交易
    private void startMRTrading() {
        // Stops a second worker and timer from starting while one transaction is in flight.
        if (!isSending) {
            // 60,000 ms in total, ticking every 1,000 ms, so the screen counts down from about 59
            // to 0.
            mc = new MyCountDown(1000 * 60, 1000);
            mc.start();
            isSending = true;
            new Thread() {
                public void run() {
                    try {
                        trading();
                    } catch (Exception e) {
                        // 出现异常，显示交易失败
                        UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":N17");

                    }
                };
            }.start();

        }
    }

    // 开始交易（构造请求发送，成功之后更改UI）
    private void trading() {
        try {
            UnionPayBean unionPayBean = new UnionPayBean();

            // When the PIN block equals this fixed value, entry mode 022 is used and no PIN fields
            // are set. Any other value uses 021 and sends the PIN block with the security control
            // info.
            if ("2020202020202020".equals(AppContext.pinBlock)) {
                unionPayBean.setPosEntryModeCode("022");
            } else {
                unionPayBean.setPosEntryModeCode("021");
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2600000000000000");
            }

            unionPayBean.setAmount(AppContext.amount);
            unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
            unionPayBean.setPosConditionCode("00");
            unionPayBean.setTrack2(AppContext.track2Data);
            unionPayBean.setRetrievalReferenceNumber(AppContext.rechargeId);
            unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
            unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
            unionPayBean.setAdditionalData48(AppContext.phonenumber);
            // 156 is the ISO 4217 numeric code for the Chinese yuan.
            unionPayBean.setCurrencyCode("156");
            unionPayBean.setProcessCode("003000");
            unionPayBean.setMsgTypeCode("22");
            unionPayBean.setBatchNo(AppContext.batchNo);

            ExtendPayBean extendPayBean = new ExtendPayBean();
            extendPayBean.setUnionPayBean(unionPayBean);
            extendPayBean.setTransType(TransType.MOBILE_CHARGE);

            // If the reader's MAC request timed out during encoding, the listener has already
            // posted the failure. Returning here avoids sending the request and posting a second
            // result.
            byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);
            if (macTimeout) {
                return;
            }
            LefuLogger.info("sendData length:" + (sendData == null ? 0 : sendData.length));

            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(sendData);

            LefuLogger.info("ccpb trading send..");

            BusinessMRImpl businessMRImpl = new BusinessMRImpl();
            // Blocks this worker thread until the server answers. A TimeOutException thrown here
            // is shown as a network error below.
            responseTransBean = businessMRImpl.send(requestTransBean);

            LefuLogger.info("mobile recharge trading receive,responseTransBean.responseCode:"
                    + responseTransBean.responseCode);

            // 8583解包
            if ("00".equals(responseTransBean.responseCode)) {
                UnionPayBean resUnionBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);

                if ("00".equals(resUnionBean.responseCode)) {
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);

                } else {
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, AppContext.msgCodeMap.getByCode(
                            resUnionBean.getResponseCode(), CodeType.RCG));
                }
            } else if ("01".equals(responseTransBean.responseCode)
                    || "02".equals(responseTransBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));

            } else if ("10".equals(responseTransBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_trade_time_out));

            } else {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));

            }

        } catch (TimeOutException e) {
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_net));

        } catch (MacCheckException e) {
            // After a reader MAC timeout its failure is already shown.
            if (macTimeout) {
                return;
            }
            // errorType 1 shows the phone MAC message; any other type shows the 8583 MAC message.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));

            } else {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_msg_8583_mac));

            }
        } catch (Exception e) {
            // Fallback for everything else thrown while building, sending or decoding, such as a
            // null reply from the sender.
            LefuLogger.error("fatal err:", e);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":N18");

        }

    }

    private void tradeSuccessStatus() {
        // Hides the sending view and shows the result view in its success style, with the
        // expected-arrival note.
        sjczSendingLayout.setVisibility(View.INVISIBLE);
        sjczResultLayout.setVisibility(View.VISIBLE);
        tv_state.setText("预计10分钟到帐，充值高峰可能会有延迟");
        tv_state.setVisibility(View.VISIBLE);
        imv_sjcz.setBackgroundResource(R.drawable.suc);
        sendingResult.setText(R.string.sjcz_pay_result_ok);
        sendingResult.setTextColor(getResources().getColor(R.color.login_orange));
        rl_sjcz.setBackgroundResource(R.drawable.traded_success_bg);
    }

    private void tradeFailedStatus(String msg) {
        sjczSendingLayout.setVisibility(View.INVISIBLE);
        sjczResultLayout.setVisibility(View.VISIBLE);

        // The failure reason is passed as the format argument of the cz_result_failed string.
        String s = getString(R.string.cz_result_failed, msg);
        imv_sjcz.setBackgroundResource(R.drawable.wrong);
        sendingResult.setText(s);
        tv_state.setVisibility(View.INVISIBLE);
        sendingResult.setTextColor(getResources().getColor(R.color.black));
        rl_sjcz.setBackgroundResource(R.drawable.check_blank_bg);
    }

    /**
     * Shows the pending-result view: success text and colours without the icon, the given note
     * below, and "充值中..." on the device display. It clears isSending and cancels the timer itself
     * because it is called from onFinish rather than the handler.
     */
    private void tradeFailedStatusCZZ(String msg) {
        AppContext.DisplayDev("充值中...");
        isSending = false;
        if (mc != null) {
            mc.cancel();
        }
        sjczSendingLayout.setVisibility(View.INVISIBLE);
        sjczResultLayout.setVisibility(View.VISIBLE);

        if (TextUtils.isEmpty(msg)) {
            msg = "";
        }

        sendingResult.setText(R.string.sjcz_pay_result_ok);
        imv_sjcz.setVisibility(View.GONE);
        tv_state.setText(msg);
        sendingResult.setTextColor(getResources().getColor(R.color.login_orange));
        rl_sjcz.setBackgroundResource(R.drawable.traded_success_bg);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // result_back only closes the screen. swipe_continue also opens MobileRechargeScreen and
        // resets the N38 reader first.
        case R.id.result_back:
            finish();
            break;
        case R.id.swipe_continue:
            Intent i = new Intent(this, MobileRechargeScreen.class);
            startActivity(i);
            cancelOperate();
            finish();
            break;
        default:
            break;
        }
    }

    private void cancelOperate() {
        // The reset result is only logged; the screen closes either way.
        boolean success = Tools.resetDevice(DevizeType.N38);
        LefuLogger.info("CCPBTrading device reset:" + success);
    }

    /**
     * 音量加减键屏蔽以及返回键判断锁定
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed and do nothing. Back only shows a toast while sending;
        // otherwise it closes the screen. All other keys get default handling.
        boolean r = true;
        if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode || KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (isSending) {
                Tools.showToast(N38MRTrading.this, getString(R.string.trading));
            } else {
                finish();
            }
        } else {
            r = super.onKeyDown(keyCode, event);
        }

        return r;
    }

    @Override
    public String generateMacWithPos(String macXORSource) {
        // Both fields are cleared first, so a MAC left over from an earlier call is never returned
        // for this request.
        oldMac = null;
        mac = null;
        // The device answers asynchronously through this listener while this method blocks by
        // sleeping, so it must not be called on the main thread. A timeout posts the failure and
        // ends the wait loop below.
        AppContext.deviceDao.getMACValue(macXORSource, 3, new EventListener.MacListener() {
            @Override
            public void isTimeout(boolean timeout) {
                // The flag is never cleared in this class, so once set it stays set for the rest
                // of this activity.
                if (timeout) {
                    macTimeout = true;
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_device_out));

                }
            }

            @Override
            public void getMacValue(String macValue) {
                // Runs on the reader's callback thread; the polling loop below picks the value up.
                oldMac = macValue;
                LefuLogger.info("call back oldMac" + oldMac);
            }
        });
        // 等待获取mac
        int i = 0;
        // Polls every 200 ms for at most 101 counted rounds, about 20 s, until the device callback
        // stores this call's MAC; both fields are cleared first. If none arrives, null is returned.
        while (i <= 100 && !macTimeout) {
            try {
                Thread.sleep(200);
                LefuLogger.info("sleep oldMac" + oldMac + ",mac:" + mac);
                if (oldMac != null) {
                    mac = oldMac;
                    break;
                }
                i++;
            } catch (InterruptedException e) {
                // 被中断的等待不计数
            }
        }
        LefuLogger.info("generate mac: " + mac);
        // Returns null when the reader timed out or nothing arrived within the polling window.
        return mac;
    }

    @Override
    protected void onDestroy() {
        // Worker callbacks read this field when posting, so any that fire after
        // destruction get null rather than this activity's handler.
        if (mc != null) {
            mc.cancel();
        }
        handler = null;
        super.onDestroy();
    }

    // 在发送中状态下显示倒计时
    class MyCountDown extends CountDownTimer {

        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 59,500 ms remaining shows as 59.
            long leaveTime = millisUntilFinished / 1000;
            countDown.setText("" + leaveTime);

            // While the N38 reader is reported absent, each tick posts a failure. The first such
            // message cancels this timer through the handler.
            if (AppContext.getCurrDevizeType() == DevizeType.N38 && !AppContext.posExist) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.device_out));

            }
        }

        @Override
        public void onFinish() {
            countDown.setText("0");
            if (mc != null) {
                mc.cancel();
            }

            // onFinish only runs if no result reached the handler within 60 seconds. If the server
            // had already replied with a code, the pending view tells the user to call support.
            // Otherwise the sending view stays showing 0, and isSending stays true, so the back
            // key stays locked.
            if (responseTransBean != null && !TextUtils.isEmpty(responseTransBean.responseCode)) {
                tradeFailedStatusCZZ("请致电客服查询最终状态");
            }

        }
    }
}
