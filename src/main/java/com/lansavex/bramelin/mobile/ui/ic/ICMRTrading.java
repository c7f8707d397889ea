/*
 * Runs one mobile recharge payment for a card read through the IC card device and shows its
 * result. On creation it checks the network and the device link, starts a 60-second countdown and,
 * on a background thread, builds an ISO 8583 request from card and session values held in
 * AppContext. The encoder and decoder call back into generateMacWithPos, which asks the device for
 * a MAC and polls until it arrives, errors or times out. Server and host response codes, timeouts
 * and MAC check failures become handler messages, and the handler swaps the sending layout for a
 * success or failure panel. The sending flag blocks the back key until a result arrives or the
 * countdown ends.
 */
package com.lansavex.bramelin.mobile.ui.ic;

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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvotro.android.lib.Logger;
import com.dornenex.pos.listener.CalcMacListener;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.client.bean.request.RequestTransBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.lansavex.bramelin.mobile.client.business.BusinessMRImpl;
import com.lansavex.bramelin.mobile.client.core.TimeOutException;
import com.lansavex.bramelin.mobile.iso8583.ExtendPayBean;
import com.lansavex.bramelin.mobile.iso8583.InteractWithPos;
import com.lansavex.bramelin.mobile.iso8583.PosMessageDecoder;
import com.lansavex.bramelin.mobile.iso8583.PosMessageEncoder;
import com.lansavex.bramelin.mobile.iso8583.UnionPayBean;
import com.lansavex.bramelin.mobile.iso8583.utils.ISO8583Utile;
import com.lansavex.bramelin.mobile.iso8583.utils.MacCheckException;
import com.lansavex.bramelin.mobile.iso8583.utils.TransType;
import com.lansavex.bramelin.mobile.ui.MeUINavi;
import com.lansavex.bramelin.mobile.ui.common.MobileRechargeScreen;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.lansavex.bramelin.mobile.utils.vo.MeNaviPage;

import java.io.UnsupportedEncodingException;

/**
 * IC卡，手机充值交易
 *
 */
public class ICMRTrading extends Activity implements OnClickListener, InteractWithPos {
    // 交易成功
    private static final int TRADE_SUCCESS = 0;
    /**
     * Failure codes posted to the handler; only TRADE_FAILED carries a String reason in msg.obj,
     * while the others are turned into fixed messages there.
     */
    private static final int TRADE_FAILED = -1;
    private static final int TIME_OUT = -2;
    private static final int MAC_ERROR_PHONE = -6;
    private static final int MAC_ERROR_MSG8583 = -7;

    /**
     * The handler treats this code exactly like TRADE_FAILED, showing msg.obj as the reason.
     */
    private static final int TRADE_AFTER_FAILED = -101;


    // ***************手机充值界面
    private MyCountDown countDownTimer;// 倒计时
    /**
     * Shows the whole seconds left on the countdown, updated by MyCountDown.onTick.
     */
    private TextView countDown;
    /**
     * The sending panel and the result panel swap visibility once a result or timeout is shown.
     */
    private RelativeLayout sjczSendingLayout;
    private RelativeLayout sjczResultLayout;
    private RelativeLayout rl_sjcz;
    private ImageView imv_sjcz;
    private TextView sjczResult;
    private TextView tv_state;
    // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

    private ResponseTransBean responseTransBean;
    /**
     * Shared between the MAC listener callbacks and the polling loop in generateMacWithPos;
     * volatile so each poll reads the latest value written by the callback.
     */
    private volatile String mac = null;
    private volatile String oldMac = null;
    /**
     * Set by the listener's onError; the polling loop returns null as soon as it sees it.
     */
    private volatile boolean macError = false;

    /**
     * 响应码
     */
    private String code39;
    /**
     * icSystemRelated
     */
    private String icSystemRelated;

    /**
     * 交易是否正在进行，在监听返回键的时候使用
     */
    private boolean sending = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before setupView, because findViewById only finds views in the
        // current content view.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_sjcz_sending_layout);
        Logger.getInstance(ICMRTrading.class).setDebug(true);
        // Views are bound before startBusiness, since its failure paths write straight into the
        // result panel.
        setupView();
        startBusiness();
    }

    /**
     * 初始化控件
     */
    private void setupView() {
        // Both panels live in the same layout; the result panel only becomes visible through
        // tradeSuccessStatus or tradeFailedStatus.
        sjczSendingLayout = (RelativeLayout) findViewById(R.id.sjcz_ing_layout);
        sjczResultLayout = (RelativeLayout) findViewById(R.id.sjcz_result_layout);
        rl_sjcz = (RelativeLayout) findViewById(R.id.rl_sjcz);
        countDown = (TextView) findViewById(R.id.second_change);
        sjczResult = (TextView) findViewById(R.id.sjcz_result_001);
        tv_state = (TextView) findViewById(R.id.tv_state);
        imv_sjcz = (ImageView) findViewById(R.id.imv_sjcz);

        // The two buttons on the result panel, handled in onClick.
        findViewById(R.id.swipe_continue).setOnClickListener(this);
        findViewById(R.id.result_back).setOnClickListener(this);
    }

    // 开始交易
    private void startBusiness() {
        // The network is checked before the device link; in either failure case no timer exists
        // yet, which is why the status methods null-check countDownTimer.
        if (MeTools.isNetAvail(this)) {
            //判断蓝牙有没有连接
            if (MeTools.checkBtLink(MeDevizeType.IC)) {
                // 60000 ms with a 1000 ms interval gives about 60 ticks; if no result arrives
                // first, onFinish marks the trade failed even while the request is still running.
                countDownTimer = new MyCountDown(60000L, 1000);
                countDownTimer.start();
                sending = true;
                // Network and MAC work run off the main thread; results reach the UI only through
                // handler messages.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            sendTradeData();

                        } catch (Exception e) {
                            // Shows a failure whose reason text is the fixed string ":E45".
                            UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                                    ":E45");
                        }
                    }

                }.start();

            } else {
                // The back key is allowed at once because no request was started.
                sending = false;
                tradeFailedStatus(getString(R.string.device_out));// 蓝牙断开
            }

        } else {
            sending = false;
            tradeFailedStatus(getString(R.string.network_not_connected));// 网络未连接
        }
    }

    /**
     * 发送手机充值交易到服务器
     */

    private void sendTradeData() {
        try {

            // 1. 组装充值请求
            UnionPayBean unionPayBean = new UnionPayBean();
            // Amount, trace number and the other values come from AppContext, filled in by the
            // screens that ran before this one.
            unionPayBean.setAmount(AppContext.amount);
            unionPayBean
                    .setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
            // 设置输入模式，末位2 无需密码，末位1 需要密码
            if ("MAGNETIC_CARD".equals(AppContext.cardType)) { //磁条卡
                // When pinBlock is the all-F marker, the entry mode ends in 2 and no PIN fields
                // are set; any other value ends in 1 and adds the PIN and security control info.
                if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                    unionPayBean.setPosEntryModeCode("022");
                } else {
                    unionPayBean.setPosEntryModeCode("021");
                    unionPayBean.setPin(AppContext.pinBlock);
                    unionPayBean.setSecurityControlInfo("2000000000000000");
                }
            } else if ("IC_CARD".equals(AppContext.cardType)) { //IC卡
                if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                    unionPayBean.setPosEntryModeCode("052");
                } else {
                    unionPayBean.setPosEntryModeCode("051");
                    unionPayBean.setPosPinCaptureCode("12");
                    unionPayBean.setPin(AppContext.pinBlock);
                    unionPayBean.setSecurityControlInfo("2000000000000000");
                }

                // Only the IC card path sets PAN, expiry, card sequence number and the field55
                // data; magnetic cards rely on track 2 set below.
                unionPayBean.setPan(AppContext.debitCardNoField2);
                unionPayBean.setDateExpiration(AppContext.validity);
                unionPayBean.setCardSequenceNumber(AppContext.panSerial);
                unionPayBean.setICSystemRelated(AppContext.field55);
                unionPayBean.setNetMngInfoCode("000");
                unionPayBean.setTerminalAbility("5");
                unionPayBean.setCardConditionCode("0");
                MeA.i("23---" + AppContext.panSerial);

            }

            // Common fields for both card types; a cardType matching neither string gets no entry
            // mode code.
            unionPayBean.setPosConditionCode("00");
            unionPayBean.setTrack2(AppContext.track2Data);
            unionPayBean.setRetrievalReferenceNumber(AppContext.rechargeId);
            unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());//终端号
            unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
            // The phone number being recharged goes in additional data field 48.
            unionPayBean.setAdditionalData48(AppContext.phonenumber);
            unionPayBean.setCurrencyCode("156");

            unionPayBean.setProcessCode("002000");

            unionPayBean.setMsgTypeCode("22");
            unionPayBean.setBatchNo(AppContext.batchNo);

            ExtendPayBean extendPayBean = new ExtendPayBean();
            extendPayBean.setUnionPayBean(unionPayBean);
            extendPayBean.setTransType(TransType.MOBILE_CHARGE);
            // The encoder gets this activity as InteractWithPos, so encoding can call
            // generateMacWithPos and block this thread for up to about 20 seconds.
            byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);

            MeA.i("sendData length:" + sendData.length);

            RequestTransBean requestTransBean = new RequestTransBean();
            // Session credentials are read from AppContext at send time.
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(sendData);

            MeA.i("ccpb trading send..");

            BusinessMRImpl businessMRImpl = new BusinessMRImpl();
            // Blocks until the server replies; a TimeOutException here goes to the TIME_OUT branch
            // below.
            ResponseTransBean responseTransBean = businessMRImpl.send(requestTransBean);

            MeA.i("mobile recharge trading receive,responseTransBean."
                    + "responseCode:" + responseTransBean.responseCode);
            //响应码
            if ("00".equals(responseTransBean.responseCode)) {
                // POS check mac
                UnionPayBean resUnionBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);

                //成功返回码
                if ("00".equals(resUnionBean.responseCode)) {
                    // The success message is posted before icSystemRelated and code39 are stored.
                    handler.sendEmptyMessage(TRADE_SUCCESS);
                    //保存icSystemRelated
                    icSystemRelated = resUnionBean.ICSystemRelated;
                    code39 = resUnionBean.responseCode;
                } else if ("A0".equals(resUnionBean.getResponseCode())) {
                    // 需要重新初始化IC设备
                    Intent intent = new Intent(this, InitializationIC.class);
                    // Response A0 opens device initialization instead of a result panel, so no
                    // handler message is posted on this path.
                    startActivity(intent);
                    finish();

                } else {
                    // Looks up the text for the host response code in the recharge (RCG) code
                    // table.
                    String errorMsg = AppContext.mEMsgCodeMap.getByCode(resUnionBean.getResponseCode(),
                            CodeType.RCG);

                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);

                }
                //手机MAC出错
            } else if ("01".equals(responseTransBean.responseCode)
                    || "02".equals(responseTransBean.responseCode)) {
                // Server codes 01 and 02 are shown as a phone MAC error.
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));

                //时间超出范围
            } else if ("10".equals(responseTransBean.responseCode)) {
                // Server code 10 is shown with the trade timeout text.
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_trade_time_out));

                //终端错误 08
            } else if ("08".equals(responseTransBean.responseCode)) {
                // Server code 08 leads to device initialization, like the host A0 response.
                Intent intent = new Intent(this, InitializationIC.class);
                startActivity(intent);
                finish();
            } else {
                // Any other server code also shows the trade timeout text.
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_trade_time_out));

            }


        } catch (TimeOutException e) {

            MeA.e("Trading failed-2", e);
            //连接超时
            UIHelper.sendMsgToHandler(handler, TIME_OUT);

        } catch (MacCheckException e) {

            MeA.e("Trading failed-2", e);

            // errorType 1 reports a phone MAC failure; any other value reports an 8583 MAC
            // failure.
            if (1 == e.errorType) {
                // 手机错误
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                //其他错误
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }

        } catch (Exception e) {

            MeA.e("Trading failed-2", e);

            // Any other exception, including one thrown by the decoder, shows the generic error
            // text.
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
        }
    }

    /**
     * 交易成功的状态面板
     */
    private void tradeSuccessStatus() {
        // Cancelling the timer keeps onFinish from later overwriting the success panel with a
        // timeout failure.
        sending = false;
        if (null != countDownTimer)
            countDownTimer.cancel();
        sjczSendingLayout.setVisibility(View.INVISIBLE);
        sjczResultLayout.setVisibility(View.VISIBLE);
        // The failure icon may have been set as both background and image, so both are cleared.
        imv_sjcz.setBackgroundResource(0);
        imv_sjcz.setImageDrawable(null);
        sjczResult.setText(R.string.sjcz_pay_result_ok);
        sjczResult.setTextColor(getResources()
                .getColor(R.color.login_orange));
        sjczResult.setBackgroundResource(R.drawable.traded_success_bg);
    }

    /**
     * 交易失败的状态面板
     */
    private void tradeFailedStatus(String pre) {
        // Clearing sending here lets the back key leave the screen from the failure panel.
        sending = false;
        if (null != countDownTimer)
            countDownTimer.cancel();
        sjczSendingLayout.setVisibility(View.INVISIBLE);
        sjczResultLayout.setVisibility(View.VISIBLE);

        String f_msg = null;
        // Null or empty reasons become "", so the formatted message never shows the word null.
        if (TextUtils.isEmpty(pre))
            pre = "";
        // The reason is inserted into the cz_result_failed format string.
        f_msg = getString(R.string.cz_result_failed, pre);

        imv_sjcz.setBackgroundResource(R.drawable.wrong);
        sjczResult.setText(f_msg);
        imv_sjcz.setImageResource(R.drawable.wrong);
        sjczResult.setTextColor(getResources().getColor(R.color.black));
        sjczResult.setBackgroundResource(R.drawable.check_blank_bg);

    }

    /**
     * 内部类，用于处理倒计时以及时间超时的情况
     * */
    class MyCountDown extends CountDownTimer {

        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the remainder, so 59500 ms left shows as 59.
            long second = millisUntilFinished / 1000;
            countDown.setText(second + "");
        }

        @Override
        public void onFinish() {
            // The last tick can land above zero, so the display is set to 0 explicitly.
            countDown.setText("0");
            if (null != countDownTimer)
                countDownTimer.cancel();
            // 超时按交易失败处理
            tradeFailedStatus(getString(R.string.error_operator_timeout,
                    getString(R.string.error_net)));

        }
    }

    //对页面上的button做点击事件的处理
    @Override
    public void onClick(View v) {
        // Both buttons leave this screen with finish(), so each recharge attempt starts in a fresh
        // activity.
        switch (v.getId()) {
            // 继续交易
            case R.id.swipe_continue:
                // Continuing resets the IC device before returning to the recharge entry screen.
                Intent i = new Intent(this, MobileRechargeScreen.class);
                startActivity(i);
                MeTools.resetDevice(MeDevizeType.IC);
                finish();
                break;
            case R.id.result_back:// 返回
                Intent intent = new Intent(this, MeUINavi.class);
                // mEWhichPage is set before MeUINavi starts, so navigation can open the TOOL page.
                AppContext.mEWhichPage = MeNaviPage.TOOL;
                startActivity(intent);
                finish();
                break;
        }

    }

    /**
     * 结果通过handler返回
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Any message, success or failure, means the request is over, so back is allowed
            // again.
            sending = false; // 只要返回结果，即表示交易完成
            switch (msg.what) {
                // 交易成功
                case TRADE_SUCCESS:

                    tradeSuccessStatus();

                    break;
                case TRADE_FAILED:
                case TRADE_AFTER_FAILED:
                    // A failure without a reason object shows an empty reason.
                    String failReason = msg.obj == null ? "" : (String) msg.obj;
                    tradeFailedStatus(failReason);
                    break;
                // 交易时网络连接超时
                case TIME_OUT:
                    // Uses the same message as the countdown expiry in onFinish.
                    tradeFailedStatus(getString(R.string.error_operator_timeout,
                            getString(R.string.error_net)));
                    break;

                /*MAC验证错误:01，02*/
                case MAC_ERROR_PHONE:
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                    break;
                /*8583mac验证错误*/
                case MAC_ERROR_MSG8583:
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                    break;

            }
        }

    };

    /**
     * 重写了OnKeyDown方法，当点击了返回键时，需要返回到导航页
     */

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Stays true for volume and back keys, so both are consumed here; volume keys do nothing
        // on this screen.
        boolean v = true;

        if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode
                || KeyEvent.KEYCODE_VOLUME_UP == keyCode) {

        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            // While a trade is in progress, back only shows a toast and the activity stays.
            if (sending) {
                MeTools.showToast(this, getString(R.string.trading));
            } else {
                Intent i = new Intent(this, MeUINavi.class);
                AppContext.mEWhichPage = MeNaviPage.TOOL;
                startActivity(i);
                finish();

            }

        } else {
            // All other keys keep their default behaviour.
            v = super.onKeyDown(keyCode, event);
        }
        return v;
    }

    /**
     * 生成mac
     */
    @Override
    public String generateMacWithPos(String ori) {
        // mac 计算
        byte[] buffer = MeTools.hexString2ByteArray(ori + "0000000000000000");
        // The MAC arrives asynchronously in this listener. An error ends the polling loop below.
        mac = null;
        // Earlier results are cleared before the request, so a value left over from a previous
        // call cannot be returned.
        oldMac = null;
        macError = false;
        // The device answers through the listener; this method does not wait on the call itself
        // but on the fields it sets.
        AppContext.AcApi.acI21bCalculateMac(buffer, new CalcMacListener() {
            @Override
            public void onError(int i, String s) {
                // Only logs and sets the flag; the polling loop turns it into a null return.
                MeA.i("计算mac失败:" + i + "," + s);
                macError = true;
            }

            @Override
            public void onCalcMacSucc(byte[] macs) {

                try {
                    // The returned MAC bytes are kept as US-ASCII text, which is the form returned
                    // below.
                    oldMac = new String(macs, "US-ASCII");
                } catch (UnsupportedEncodingException e) {
                }

                MeA.i("get mac:" + oldMac);

            }
        });

        // 等待mac返回，被中断时不计入次数
        int i = 0;
        // i runs from 0 to 100 inclusive, so up to 101 counted sleeps of 200 ms, about 20.2
        // seconds, before giving up with mac still null.
        while (i <= 100) {

            try {
                Thread.sleep(200);
                MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);
                // Earlier results are cleared before the request, so only this call's MAC counts.
                // If none arrives, or the device reports an error, null is returned.
                if (macError) {
                    // A device error ends the wait at once instead of running out the loop.
                    return null;
                }
                if (oldMac != null) {
                    // Copying oldMac into mac is what turns the callback's value into this
                    // method's result.
                    mac = oldMac;
                    break;
                }
                i++;

            } catch (InterruptedException e) {
                // An interrupted sleep does not increase i, so the wait restarts that step; it
                // does clear sending, which re-enables the back key.
                sending = false;
            }
        }

        MeA.i("generate mac: " + mac);
        // Returns null when the device reported an error or no MAC arrived within the loop.
        return mac;
    }


    @Override
    protected void onDestroy() {
        handler = null;
        // Cancelling the timer stops onTick and onFinish from updating views after the activity is
        // destroyed.
        if (null != countDownTimer)
            countDownTimer.cancel();
        super.onDestroy();
    }

}
