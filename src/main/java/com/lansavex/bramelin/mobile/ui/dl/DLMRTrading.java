/*
 * Runs one mobile-recharge card payment and shows its result. On start it checks the network and
 * the device link, then a background thread builds the payment message from values held in
 * AppContext, sends it through BusinessMRImpl and posts an outcome code to the handler. The
 * handler runs on the thread that created the activity and turns each code into the success or
 * failure view. A 60-second countdown shows the time left and switches to the failure view if it
 * runs out. The activity is also the InteractWithPos given to the message encoder and decoder, and
 * computes MACs by polling a device callback.
 */
package com.lansavex.bramelin.mobile.ui.dl;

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

import com.zaldalia.p27.lib.lefu.CalcMacListener;
import com.zaldalia.p27.lib.util.DCCharUtils;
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

public class DLMRTrading extends Activity implements View.OnClickListener, InteractWithPos {

    /**
     * Message codes posted to the handler. Only TRADE_SUCCESS is non-negative, and every code
     * except an unknown one ends in tradeSuccessStatus or tradeFailedStatus.
     */
    private static final int TIME_OUT = -2;
    private static final int TRADE_SUCCESS = 0;
    private static final int TRADE_FAILED = -1;
    private static final int TRADE_AFTER_FAILED = -101;
    private static final int MAC_ERROR_PHONE = -6;
    private static final int MAC_ERROR_MSG8583 = -7;
    /**
     * Used by generateMacWithPos. oldMac and macFailed are set from the device callback and read
     * by the polling loop on another thread, hence volatile; mac holds the value returned.
     */
    private String mac = null;
    private volatile String oldMac = null;
    private volatile boolean macFailed = false;
    /**
     * True while a trade is in flight and cleared on every result path; the back key is refused
     * while it holds.
     */
    private boolean sending = true;
    private RelativeLayout sjczSendingLayout;
    private RelativeLayout sjczResultLayout;
    private TextView countDown;
    private RelativeLayout rechargeLayout;
    private TextView sjczResult;
    private ImageView resultImage;
    /**
     * Filled from the decoded response only on success, after the success message has already been
     * posted.
     */
    private String code39;
    private String icSystemRelated;
    private TextView tv_state;
    private MyCountDown countDownTimer;
    //接受pos机返回的数据
    private ResponseTransBean responseTransBean;

    /**
     * Every message first clears sending so back navigation works again. Message text that is null
     * becomes an empty string before it is formatted.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            sending = false;
            switch (msg.what) {
                case TRADE_AFTER_FAILED:
                    String errorMsg = msg.obj == null ? "" : (String) msg.obj;
                    tradeFailedStatus(errorMsg);
                    break;
                case TRADE_SUCCESS:
                    tradeSuccessStatus();
                    break;
                case TRADE_FAILED:
                    tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
                    break;
                case TIME_OUT:
                    tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
                    break;
                case MAC_ERROR_MSG8583:
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                    break;
                case MAC_ERROR_PHONE:
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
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
        // setupView must run before startBusiness, because the failure paths there update the
        // views right away.
        startBusiness();
    }

    private void setupView() {
        sjczSendingLayout = (RelativeLayout) findViewById(R.id.sjcz_ing_layout);
        sjczResultLayout = (RelativeLayout) findViewById(R.id.sjcz_result_layout);
        rechargeLayout = (RelativeLayout) findViewById(R.id.rl_sjcz);
        countDown = (TextView) findViewById(R.id.second_change);
        sjczResult = (TextView) findViewById(R.id.sjcz_result_001);
        tv_state = (TextView) findViewById(R.id.tv_state);
        resultImage = (ImageView) findViewById(R.id.imv_sjcz);
        findViewById(R.id.swipe_continue).setOnClickListener(this);
        findViewById(R.id.result_back).setOnClickListener(this);
    }

    private void startBusiness() {
        // The network is checked before the device link. If either check fails, its own message is
        // shown at once, and neither the countdown nor the thread is started.
        if (MeTools.isNetAvail(this)) {
            if (MeTools.checkBtLink(MeDevizeType.DL)) {
                // 60 000 ms with 1 000 ms ticks, so the view counts down from about 59 to 0.
                countDownTimer = new MyCountDown(60 * 1000, 1000);
                countDownTimer.start();
                sending = true;
                // Network and device work run off the UI thread, and their results reach the views
                // only through handler messages.
                new Thread() {
                    public void run() {
                        try {
                            sendTradeData();
                        } catch (Exception e) {
                            // Fallback for anything thrown out of sendTradeData itself, reported
                            // as a failure with a fixed short code.
                            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E45");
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
     * 打包发送数据
     */
    private void sendTradeData() {
        try {
            // Fields common to all card types are set after the card-specific branch. A card type
            // other than the two named ones gets only those common fields.
            UnionPayBean unionPayBean = new UnionPayBean();
            unionPayBean.setAmount(AppContext.amount);
            unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
            //刷卡方式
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
                unionPayBean.setPan(AppContext.debitCardNoField2);

                unionPayBean.setDateExpiration(AppContext.validity);
                unionPayBean.setCardSequenceNumber(AppContext.panSerial);
                unionPayBean.setICSystemRelated(AppContext.field55);

                unionPayBean.setNetMngInfoCode("000");
                unionPayBean.setTerminalAbility("5");
                unionPayBean.setCardConditionCode("0");
                MeA.i("23---IC card data set");
            }
            unionPayBean.setPosConditionCode("00");
            unionPayBean.setTrack2(AppContext.track2Data);
            unionPayBean.setRetrievalReferenceNumber(AppContext.rechargeId);
            unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
            unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
            unionPayBean.setAdditionalData48(AppContext.phonenumber);
            unionPayBean.setCurrencyCode("156");
            unionPayBean.setProcessCode("002000");
            unionPayBean.setMsgTypeCode("22");
            unionPayBean.setBatchNo(AppContext.batchNo);
            ExtendPayBean extendPayBean = new ExtendPayBean();
            extendPayBean.setUnionPayBean(unionPayBean);
            extendPayBean.setTransType(TransType.MOBILE_CHARGE);
            // Encoding runs on the background thread, so any InteractWithPos call it makes on this
            // activity, such as the polling in generateMacWithPos, blocks here and not the UI.
            byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);
            RequestTransBean requestTransBean = new RequestTransBean();
            // The device ID and session keys come from AppContext and travel alongside the encoded
            // message bytes.
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(sendData);
            BusinessMRImpl businessMRImpl = new BusinessMRImpl();
            //发送并接受返回值
            responseTransBean = businessMRImpl.send(requestTransBean);

            MeA.i("联迪手机充值返回值-----:" + responseTransBean.responseCode);
            MeA.i("联迪手机充值返回值-2----:" + requestTransBean.operatorCode);
            // There are two levels of code: the transport's outer responseCode, and then, only
            // when that is "00", the response code inside the decoded 8583 message.
            if ("00".equals(responseTransBean.responseCode)) {
                //解析返回的8583报文
                UnionPayBean resUnionBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
                if ("00".equals(resUnionBean.responseCode)) {
                    handler.sendEmptyMessage(TRADE_SUCCESS);
                    icSystemRelated = resUnionBean.ICSystemRelated;
                    code39 = resUnionBean.responseCode;
                } else if ("A0".equals(resUnionBean.getResponseCode())) {
                    Intent intent = new Intent(DLMRTrading.this, InitializationDL.class);
                    startActivity(intent);
                    finish();
                } else {
                    // Any other inner code is looked up in the shared message-code map under the
                    // RCG type, and the text found becomes the failure message.
                    String errorMsg2 = AppContext.mEMsgCodeMap.getByCode(resUnionBean.getResponseCode(), CodeType.RCG);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg2);

                }
            } else if ("01".equals(responseTransBean.responseCode)
                    || "02".equals(responseTransBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        getString(R.string.error_phone_mac));
            } else if ("10".equals(responseTransBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        getString(R.string.error_trade_time_out));
            } else if ("08".equals(responseTransBean.responseCode)) {
                Intent intent = new Intent(DLMRTrading.this, InitializationDL.class);
                startActivity(intent);
                finish();
            } else {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        getString(R.string.error_trade_time_out));
            }
        } catch (TimeOutException e) {
            MeA.e("Trading failed-2", e);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            MeA.e("Trading failed-2", e);
            // errorType 1 maps to the phone MAC message, and any other value to the 8583 MAC
            // message.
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
     * Cancelling the timer first keeps onFinish from later replacing the success view with a
     * timeout failure.
     */
    private void tradeSuccessStatus() {
        sending = false;
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        sjczSendingLayout.setVisibility(View.INVISIBLE);
        sjczResultLayout.setVisibility(View.VISIBLE);
        sjczResult.setText(R.string.sjcz_pay_result_ok);
        sjczResult.setTextColor(getResources().getColor(R.color.login_orange));
        sjczResult.setBackgroundResource(R.drawable.traded_success_bg);
    }

    /**
     * Also called directly from startBusiness and from the countdown's onFinish, not only through
     * the handler. Null or empty text becomes "" before it is formatted into the failure template;
     * TIME_OUT, for example, passes the timeout text built around error_net.
     */
    private void tradeFailedStatus(String errorMsg) {
        sending = false;
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        sjczSendingLayout.setVisibility(View.INVISIBLE);
        sjczResultLayout.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(errorMsg)) {
            errorMsg = "";
        }
        errorMsg = getString(R.string.cz_result_failed, errorMsg);
        resultImage.setBackgroundResource(R.drawable.wrong);
        sjczResult.setText(errorMsg);
        resultImage.setImageResource(R.drawable.wrong);
        sjczResult.setTextColor(getResources().getColor(R.color.black));
        sjczResult.setBackgroundResource(R.drawable.check_blank_bg);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.swipe_continue:
                // Continuing returns to the recharge screen and resets the DL device. Going back
                // opens the navigation screen on the tool page.
                Intent i = new Intent(this, MobileRechargeScreen.class);
                startActivity(i);
                MeTools.resetDevice(MeDevizeType.DL);
                finish();
                break;
            case R.id.result_back:
                Intent intent = new Intent(DLMRTrading.this, MeUINavi.class);
                AppContext.mEWhichPage = MeNaviPage.TOOL;
                startActivity(intent);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys and back are consumed by returning true; every other key goes to the default
        // handling.
        if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode || KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
            //音量键被消费，不做处理
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            // While sending, back only shows a toast. Otherwise it opens the tool page of the
            // navigation screen, as the result_back button does.
            if (sending) {
                MeTools.showToast(this, getString(R.string.trading));
            } else {
                Intent i = new Intent(this, MeUINavi.class);
                AppContext.mEWhichPage = MeNaviPage.TOOL;
                startActivity(i);
                finish();
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public String generateMacWithPos(String macXORSource) {
        // Clearing the shared fields first keeps a result or failure from an earlier call from
        // being taken as this call's answer.
        oldMac = null;
        mac = null;
        macFailed = false;
        // The hex source is padded with sixteen zero hex digits, which is eight zero bytes, before
        // conversion. The device reports back through the listener rather than through a return
        // value.
        AppContext.dlController.calculateMac(MeTools.hexString2ByteArray(macXORSource + "0000000000000000"), new CalcMacListener() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                MeA.i("calculateMac error " + errorCode + " " + errorMsg);
                macFailed = true;
            }

            @Override
            public void onCalcMacSucc(byte[] mac) {
                oldMac = DCCharUtils.showResult16Str(mac);
            }
        });
        MeA.i("++++++++++++++++++ macXORSource MFMRTrading ------->  " + macXORSource + "  oldMac -----> " + oldMac);
        //轮询等待设备返回新的MAC
        int j = 0;
        // Without interruption this polls every 200 ms for j = 0..100, which is 101 sleeps or
        // about 20.2 seconds. If no callback fires by then, mac stays null and null is returned. A
        // device error throws IllegalStateException, which this loop's catch does not handle, so
        // it leaves the method.
        while (j <= 100) {
            try {
                Thread.sleep(200);
                if (macFailed) {
                    throw new IllegalStateException("MAC calculation failed");
                }
                if (oldMac != null) {
                    mac = oldMac;
                    break;
                }
                j++;
            } catch (InterruptedException e) {
                sending = false;
            }
        }
        //返回值
        return mac;
    }

    @Override
    protected void onDestroy() {
        // Cancelling here stops onFinish from updating the views of a destroyed activity.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        handler = null;
        super.onDestroy();
    }

    /**
     * Inner class, so it can reach countDown and tradeFailedStatus; it is started from onCreate,
     * so its callbacks run on the UI thread.
     */
    class MyCountDown extends CountDownTimer {
        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);

        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 59 400 ms left shows "59".
            long remaining = millisUntilFinished / 1000;
            countDown.setText("" + remaining);
        }

        @Override
        public void onFinish() {
            countDown.setText("0");
            // Shows the same timeout failure as the TIME_OUT message, but without going through
            // the handler.
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
        }
    }
}
