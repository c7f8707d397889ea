/*
 * Runs one mobile phone recharge trade with a TY POS device and shows its outcome. onCreate binds
 * the views, then startBusiness checks the network and Bluetooth link, starts a 60 s on-screen
 * countdown and runs sendTradeData on a background thread. sendTradeData builds an ISO 8583
 * UnionPayBean from card data held in AppContext, encodes it, sends it through BusinessMRImpl,
 * decodes the reply and posts a result code to the handler. The activity is passed to the encoder
 * and decoder as their InteractWithPos, whose generateMacWithPos computes a MAC on the device and
 * polls for it. The handler runs on the main thread and switches the screen to the result layout,
 * while the shared sending flag decides whether the back key may leave.
 */
package com.lansavex.bramelin.mobile.ui.ty;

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
import com.lansavex.bramelin.mobile.iso8583.utils.MacCheckException;
import com.lansavex.bramelin.mobile.iso8583.utils.TransType;
import com.lansavex.bramelin.mobile.ui.MeUINavi;
import com.lansavex.bramelin.mobile.ui.common.MobileRechargeScreen;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.lansavex.bramelin.mobile.utils.vo.MeNaviPage;
import com.whty.lfmposlib.listener.CalcMacListener;

import java.io.UnsupportedEncodingException;

/**
 * TY POS，手机充值交易
 *
 */
public class TYMRTrading extends Activity implements View.OnClickListener, InteractWithPos {
    /**
     * Created in startBusiness; every result method and onDestroy cancel it, so onFinish runs only
     * if no result arrived within 60 s.
     */
    private MyCountDown countDownTimer;
    //pos交易成功==00
    private ResponseTransBean responseTransBean;
    //发送中界面
    private RelativeLayout sjczSendingLayout;
    private RelativeLayout sjczResultLayout;
    private ImageView imv_sjcz;
    private RelativeLayout rl_sjcz;
    private TextView countDown;
    private TextView sjczResult;
    private TextView tv_state;

    /**
     * Values of Message.what that sendTradeData and startBusiness post and the handler switches
     * on.
     */
    private static final int TIME_OUT = -2;
    private static final int TRADE_FAILED = -1;
    private static final int TRADE_SUCCESS = 0;
    private static final int MAC_ERROR_PHONE = -6;
    private static final int MAC_ERROR_MSG8583 = -7;
    private static final int TRADE_AFTER_FAILED = -101;
    /**
     * Written by the device callback and read by the polling loop in generateMacWithPos, which
     * runs on the trade thread, hence volatile.
     */
    private String mac = null;
    private volatile String oldMac = null;
    private volatile boolean macFailed = false;
    /**
     * Starts true so the back key is blocked from creation until startBusiness either starts the
     * trade or shows a failure.
     */
    private boolean sending = true;
    /**
     * Built on the main thread, so handleMessage updates views there even though messages come
     * from the trade thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Any message ends the sending state, even a code that falls into the default branch.
            sending = false;
            switch (msg.what) {
                case TRADE_FAILED:
                    // A null obj becomes an empty string, which tradeFailedStatus still wraps in
                    // the failure template.
                    String message = (String) (msg.obj == null ? "" : msg.obj);
                    tradeFailedStatus(message);
                    break;
                case TIME_OUT:
                    tradeFailedStatus(getString(R.string.error_operator_timeout,
                            getString(R.string.error_net)));
                    break;
                case TRADE_SUCCESS:
                    tradeSuccessStatus();
                    break;
                case MAC_ERROR_PHONE:
                    tradeFailedStatus(getString(R.string.error_trade,
                            getString(R.string.error_phone_mac)));
                    break;
                case MAC_ERROR_MSG8583:
                    tradeFailedStatus(getString(R.string.error_trade,
                            getString(R.string.error_msg_8583_mac)));
                    break;
                case TRADE_AFTER_FAILED:
                    String msg8583 = msg.obj == null ? "" : (String) msg.obj;
                    tradeFailedStatus(msg8583);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_sjcz_sending_layout);
        setupView();
        // setupView must run first, because the failure paths in startBusiness call
        // tradeFailedStatus, which touches the bound views.
        startBusiness();
    }

    private void setupView() {
        sjczSendingLayout = (RelativeLayout) TYMRTrading.this
                .findViewById(R.id.sjcz_ing_layout);
        sjczResultLayout = (RelativeLayout) TYMRTrading.this
                .findViewById(R.id.sjcz_result_layout);
        rl_sjcz = (RelativeLayout) TYMRTrading.this
                .findViewById(R.id.rl_sjcz);
        countDown = (TextView) TYMRTrading.this.findViewById(R.id.second_change);
        sjczResult = (TextView) TYMRTrading.this.findViewById(R.id.sjcz_result_001);
        tv_state = (TextView) TYMRTrading.this.findViewById(R.id.tv_state);
        imv_sjcz = (ImageView) TYMRTrading.this.findViewById(R.id.imv_sjcz);
        TYMRTrading.this.findViewById(R.id.swipe_continue).setOnClickListener(TYMRTrading.this);
        TYMRTrading.this.findViewById(R.id.result_back).setOnClickListener(TYMRTrading.this);
    }

    private void startBusiness() {
        if (MeTools.isNetAvail(TYMRTrading.this)) {
            if (MeTools.checkBtLink(MeDevizeType.TY)) {
                // 60000 ms total with a tick every 1000 ms; onTick shows whole seconds left and
                // onFinish handles the case where no result came back.
                countDownTimer = new MyCountDown(60000, 1000);
                countDownTimer.start();
                sending = true;
                // Network and device work run off the main thread; results return only through the
                // handler.
                new Thread() {
                    public void run() {
                        try {
                            sendTradeData();
                        } catch (Exception e) {
                            // Any Exception escaping sendTradeData is shown as a failure with the
                            // text ":E45".
                            UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                                    ":E45");
                        }
                    }
                }.start();

            } else {
                // Cleared so the back key can leave the failure screen shown below.
                sending = false;
                tradeFailedStatus(TYMRTrading.this.getString(R.string.device_out));
            }
        } else {
            sending = false;
            tradeFailedStatus(TYMRTrading.this.getString(R.string.network_not_connected));
        }
    }

    private void sendTradeData() {
        try {
            /******************************8583************************************/
            UnionPayBean unionPayBean = new UnionPayBean();
            unionPayBean.setAmount(AppContext.amount);
            unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
            // Entry mode depends on card type and PIN: magnetic 022 without a PIN, 021 with; IC
            // 052 without, 051 with. Any other cardType sets no entry mode, PIN or IC fields.
            if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
                //磁条卡无密码
                if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                    unionPayBean.setPosEntryModeCode("022");
                } else {
                    //磁条卡有密码
                    unionPayBean.setPosEntryModeCode("021");
                    unionPayBean.setPin(AppContext.pinBlock);
                    unionPayBean.setSecurityControlInfo("2000000000000000");
                }
            } else if ("IC_CARD".equals(AppContext.cardType)) {
                //IC卡 无密码
                if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                    unionPayBean.setPosEntryModeCode("052");
                } else {
                    //IC卡 有密码
                    unionPayBean.setPosEntryModeCode("051");
                    // Only the IC card with PIN also sets a PIN capture code.
                    unionPayBean.setPosPinCaptureCode("12");
                    unionPayBean.setPin(AppContext.pinBlock);
                    unionPayBean.setSecurityControlInfo("2000000000000000");
                }
                // PAN, expiry, sequence number and field 55 are set only for IC cards; magnetic
                // cards rely on the track 2 data set below.
                unionPayBean.setPan(AppContext.debitCardNoField2);
                unionPayBean.setDateExpiration(AppContext.validity);
                unionPayBean.setCardSequenceNumber(AppContext.panSerial);
                unionPayBean.setICSystemRelated(AppContext.field55);
                unionPayBean.setNetMngInfoCode("000");
                unionPayBean.setTerminalAbility("5");
                unionPayBean.setCardConditionCode("0");
                MeA.i("23---IC card data set");
            }
            // The fields from here on are set for every card type.
            unionPayBean.setPosConditionCode("00");
            unionPayBean.setTrack2(AppContext.track2Data);
            unionPayBean.setRetrievalReferenceNumber(AppContext.rechargeId);//交易单号
            unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
            unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
            unionPayBean.setAdditionalData48(AppContext.phonenumber);
            unionPayBean.setCurrencyCode("156");
            unionPayBean.setProcessCode("003000");//重点
            unionPayBean.setMsgTypeCode("22");
            //61
            unionPayBean.setBatchNo(AppContext.batchNo);
            // The trade type travels with the bean, so the encoder knows this is a MOBILE_CHARGE.
            ExtendPayBean extendPayBean = new ExtendPayBean();
            extendPayBean.setUnionPayBean(unionPayBean);
            extendPayBean.setTransType(TransType.MOBILE_CHARGE);
            //调用POJO打包
            byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);
            /********************************************************************************/
            //10.前置发送===交易报文
            RequestTransBean requestTransBean = new RequestTransBean();
            // Device ID, login key, MAC key and operator code from AppContext are sent along with
            // the encoded 8583 bytes.
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(sendData);
            //发送交易给TCP Server,并取得encryptData
            BusinessMRImpl businessMR = new BusinessMRImpl();
            //返回终端发送交易后的响应数据，可根据需要显示该条成功信息到界面上
            responseTransBean = businessMR.send(requestTransBean);
            //11.界面反馈
            //11.1前置==没有通讯故障===00
            if ("00".equals(responseTransBean.responseCode)) {
                //解包
                UnionPayBean resUnionBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
                //11.1.1pos==交易成功==00
                if ("00".equals(resUnionBean.responseCode)) {
                    //...交易后操作
                    handler.sendEmptyMessage(TRADE_SUCCESS);
                } else {
                    //11.1.2pos==交易失败
                    String errorMsg = AppContext.mEMsgCodeMap.getByCode(resUnionBean.getResponseCode(), CodeType.RCG);
                    // The POS response code is turned into display text through the code map,
                    // using the RCG code type.
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
                }
                //11.2前置==没有通讯故障===交易失败==01，02-->MAC认证错误
            } else if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)) {
                // Front-end codes 01 and 02 both show the phone MAC error.
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
                //11.3前置==没有通讯故障===交易失败==10,服务器超时 -->
            } else if ("10".equals(responseTransBean.responseCode)) {
                // Code 10 means the server timed out.
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_trade_time_out));
            } else {
                // Any other front-end code, including null, shows the generic error text.
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
            }
        } catch (TimeOutException e) {
            // A TimeOutException posts TIME_OUT, which the handler shows as a network timeout.
            MeA.e("Trading failed-2", e);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            MeA.e("Trading failed-2", e);
            // errorType 1 is a phone MAC error; any other value is shown as an 8583 MAC error.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception e) {
            MeA.e("Trading failed-2", e);
            // Every other exception, including failures in encoding or decoding, ends as a generic
            // failed trade.
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
        }
    }

    /**
     * 交易成功
     */
    private void tradeSuccessStatus() {
        // Called from the handler on the main thread; cancelling the timer keeps onFinish from
        // later replacing this result.
        sending = false;
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        sjczSendingLayout.setVisibility(View.INVISIBLE);
        sjczResultLayout.setVisibility(View.VISIBLE);
        tv_state.setText("预计10分钟到帐，充值高峰可能会有延迟");
        imv_sjcz.setBackgroundResource(R.drawable.suc);
        sjczResult.setText(R.string.sjcz_pay_result_ok);
        sjczResult.setTextColor(getResources().getColor(R.color.login_orange));
        rl_sjcz.setBackgroundResource(R.drawable.traded_success_bg);
    }

    /**
     * 交易失败
     *
     * @param message
     */
    private void tradeFailedStatus(String message) {
        // Same hand-over as the success path, but the state line is hidden and the message goes
        // through the failure template.
        sending = false;
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        sjczSendingLayout.setVisibility(View.INVISIBLE);
        sjczResultLayout.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(message)) {
            message = "";
        }
        // For example, ":E45" becomes the cz_result_failed string formatted with ":E45"; an empty
        // message is formatted with "".
        message = getString(R.string.cz_result_failed, message);
        imv_sjcz.setBackgroundResource(R.drawable.wrong);
        sjczResult.setText(message);
        tv_state.setVisibility(View.INVISIBLE);
        //字体变成灰色system_black
        sjczResult.setTextColor(getResources().getColor(R.color.black));
        rl_sjcz.setBackgroundResource(R.drawable.check_blank_bg);
    }

    /**
     * 超时后显示充值结果待查询
     */
    private void tradeFailedStatusCZZ(String mess) {
        // Shows the success text in orange and hides the icon, telling the user to check the final
        // state. sending is cleared here, so the back key leaves the result screen too.
        AppContext.DisplayDev("充值中...");
        // Used only from onFinish, once a front-end response has arrived but no final result has
        // been shown.
        sending = false;
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        sjczSendingLayout.setVisibility(View.INVISIBLE);
        sjczResultLayout.setVisibility(View.VISIBLE);
        String message = mess;
        if (TextUtils.isEmpty(message)) {
            message = "";
        }
        sjczResult.setText(R.string.sjcz_pay_result_ok);
        tv_state.setText(message);
        imv_sjcz.setVisibility(View.GONE);
        //字体变成（充值成功）橙色
        sjczResult.setTextColor(getResources().getColor(R.color.login_orange));
        rl_sjcz.setBackgroundResource(R.drawable.traded_success_bg);
    }


    /**
     * 按钮点击事件
     */
    @Override
    public void onClick(View v) {
        // Both buttons live on the result layout, so they are reachable only after a result method
        // has shown it.
        switch (v.getId()) {
            case R.id.result_back:
                Intent intent = new Intent(this, MeUINavi.class);
                // The target page is stored in AppContext before MeUINavi starts, so it opens on
                // the TOOL page.
                AppContext.mEWhichPage = MeNaviPage.TOOL;
                startActivity(intent);
                finish();
                break;
            case R.id.swipe_continue:
                //进入充值界面
                Intent i = new Intent(this, MobileRechargeScreen.class);
                startActivity(i);
                // The TY device is reset so the next recharge starts from a clean device state.
                MeTools.resetDevice(MeDevizeType.TY);
                finish();
                break;
            default:
                break;
        }
    }

    /*
     * 重写退出效果，跳到MeUINavi；交易中屏蔽返回键，音量键不处理
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed and do nothing on this screen.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }
        if (KeyEvent.KEYCODE_BACK == keyCode) {

            // While a trade is in progress the back key only shows a toast; otherwise it goes to
            // MeUINavi just like the result_back button.
            if (sending) {
                MeTools.showToast(this, this.getString(R.string.trading));
            } else {
                Intent i = new Intent(this, MeUINavi.class);
                AppContext.mEWhichPage = MeNaviPage.TOOL;
                startActivity(i);
                finish();
            }
            // The back key is always consumed, so the default finish never runs.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public String generateMacWithPos(final String reqMac8583) {
        // Clearing all three before the request means a result left over from an earlier call is
        // never returned.
        macFailed = false;
        mac = null;
        oldMac = null;
        // Sixteen zero hex digits, which is eight zero bytes, are appended to the MAC input before
        // the hex string is converted to bytes.
        AppContext.lfMposApi.TYMposCalculateMac(MeTools.hexString2ByteArray(reqMac8583 + "0000000000000000"), new CalcMacListener() {

            @Override
            public void onError(int arg0, String arg1) {
                // Only sets the flag; the polling loop below turns it into an exception on its
                // next check.
                macFailed = true;
            }

            @Override
            public void onCalcMacSucc(byte[] mac) {
                // The MAC bytes are read as US-ASCII text; if decoding fails, oldMac stays null
                // and the loop runs until it times out.
                try {
                    //生成的MAC
                    oldMac = new String(mac, "US-ASCII");
                } catch (UnsupportedEncodingException e) {
                }
            }
        });
        // 轮询等待设备回调返回新的MAC
        int count = 0;
        // Waits up to 101 polls of 200 ms, about 20.2 s. A device error ends the wait with an
        // exception, which sendTradeData reports as a failed trade.
        while (count <= 100) {
            try {
                Thread.sleep(200);
                if (macFailed) {
                    throw new IllegalStateException("MAC calculation failed");
                }
                // Both are cleared above, so only this call's result counts. If no callback
                // arrived, it returns null.
                if (oldMac != null) {
                    mac = oldMac;
                    break;
                }
                count++;
            } catch (InterruptedException e) {
                // An interrupt clears sending, and the loop keeps polling without counting that
                // attempt.
                sending = false;
            }
        }
        // Null if all 101 polls pass with no callback.
        return mac;
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops onFinish from touching views after the activity is destroyed; the
        // handler is then dropped.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        handler = null;
        super.onDestroy();
    }

    /**
     * Inner class, so onTick and onFinish update this activity's views and read its
     * responseTransBean.
     */
    class MyCountDown extends CountDownTimer {
        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            //倒计时，每间隔countDownInterval调用一次方法
            long lastTime = millisUntilFinished / 1000;
            // Integer division drops the fraction, so 42500 ms left shows "42".
            countDown.setText(lastTime + "");
        }

        @Override
        public void onFinish() {
            countDown.setText("0");
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            //如果pos成功----》后台失败
            if (responseTransBean != null && !TextUtils.isEmpty(responseTransBean.responseCode)) {
                tradeFailedStatusCZZ("请致电客服查询最终状态");
            }
        }
    }
}
