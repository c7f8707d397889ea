/*
 * Runs a mobile phone top-up payment. On creation it checks the network and the card reader link,
 * starts a 60-second on-screen countdown, and runs a background thread. That thread builds an 8583
 * request from values held in AppContext, encodes it, sends it and decodes the reply. The thread
 * reports its outcome as a message code to the handler, which switches the screen from the sending
 * layout to a result layout on the main thread. The encoder gets this activity as its
 * InteractWithPos, whose generateMacWithPos asks the reader for a MAC and polls for the answer.
 * For IC cards, the reply's response code and IC data go back to the reader to end the card
 * session.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landicorp.android.mpos.reader.PBOCOnlineDataProcessListener;
import com.landicorp.android.mpos.reader.PBOCStopListener;
import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult;
import com.landicorp.android.mpos.reader.model.PBOCOnlineData;
import com.landicorp.mpos.reader.BasicReaderListeners;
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
import com.lansavex.bramelin.mobile.ui.common.MobileRechargeScreen;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;

import java.io.UnsupportedEncodingException;

/**
 * 联迪手机充值交易
 */
public class LDMRTrading extends Activity implements View.OnClickListener,InteractWithPos {

    /**
     * Message codes posted to the handler, each mapped to one result screen in handleMessage;
     * TRADE_FAILED and TRADE_AFTER_FAILED take their text from msg.obj, while the others use fixed
     * string resources.
     */
    private final static int TRADE_SUCCESS = 0;// 交易成功
    private final static int TRADE_FAILED = -1;// 交易失败
    private final static int TIME_OUT = -2;
    private final static int MAC_ERROR_PHONE = -6;
    private final static int MAC_ERROR_MSG8583 = -7;
    private final static int TRADE_AFTER_FAILED = -101;

    /**
     * rl_sjcz is the container whose background drawable is switched between the success and
     * failure styles.
     */
    private RelativeLayout sjczSendingLayout, sjczResultLayout, rl_sjcz;// 交易结果的整体界面
    private TextView sjczResult,tv_state,countDown;
    private ImageView imv_sjcz;
    /**
     * Starts true and is cleared when any result is shown; onKeyDown reads it to decide whether
     * the back key may close the screen while a request is running.
     */
    private boolean sending = true;// 是否正在交易中

    /**
     * code39 holds the response code of the decoded reply and icSystemRelated its IC-related data,
     * both written on the worker thread.
     */
    private String code39;
    private String icSystemRelated;

    /**
     * Created as a field initializer, so it is bound to the main looper and every result screen is
     * drawn on the UI thread. Each message clears sending before it picks a screen.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            sending = false;
            switch (msg.what) {
                case MAC_ERROR_PHONE:
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                    break;
                case MAC_ERROR_MSG8583:
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                    break;
                case TIME_OUT:
                    tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
                    break;
                case TRADE_FAILED:
                    // msg.obj must be a String here; a null obj becomes an empty string, which
                    // tradeFailedStatus then formats into the failure text.
                    String text = (String) ((msg.obj == null ? "" : msg.obj));
                    tradeFailedStatus(text);
                    break;
                case TRADE_SUCCESS:// 交易成功
                    tradeSuccessStatus();
                    break;
                case TRADE_AFTER_FAILED:// 后续交易失败
                    String text101 = (String) ((msg.obj == null ? "" : msg.obj));
                    tradeFailedStatus(text101);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Volatile because the reader's MAC callback writes it while the polling loop in
     * generateMacWithPos reads it on the worker thread.
     */
    private volatile String oldMac = null;

    private MyCountDown countDownTimer;
    /**
     * Kept as a field so the countdown's onFinish can tell whether the server answered at all.
     */
    private ResponseTransBean responseTransBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_sjcz_sending_layout);
        setupView();
        // Runs after setupView because the failure screens that startBusiness may show at once use
        // the views found there.
        startBusiness();
    }

    private void setupView() {
        sjczSendingLayout = (RelativeLayout) findViewById(R.id.sjcz_ing_layout);
        sjczResultLayout = (RelativeLayout) findViewById(R.id.sjcz_result_layout);
        rl_sjcz = (RelativeLayout) findViewById(R.id.rl_sjcz);
        countDown=(TextView)findViewById(R.id.second_change);
        sjczResult = (TextView) findViewById(R.id.sjcz_result_001);
        tv_state=(TextView)findViewById(R.id.tv_state);
        imv_sjcz=(ImageView)findViewById(R.id.imv_sjcz);

        findViewById(R.id.swipe_continue).setOnClickListener(this);
        findViewById(R.id.result_back).setOnClickListener(this);
    }

    /**
     * Needs network access and a linked reader of either supported type; if either is missing, the
     * failure screen is shown directly, with no countdown and no thread.
     */
    private void startBusiness() {
        // 判断网络是否可用
        if (MeTools.isNetAvail(this)) {
            // 判断蓝牙是否连接
            if (MeTools.checkBtLink(MeDevizeType.M35) || MeTools.checkBtLink(MeDevizeType.LD18)) {
                // 60 s in 1 s ticks; the timer only updates the display and, when it ends, may
                // show the pending screen; it does not stop the worker thread.
                countDownTimer = new MyCountDown(60 * 1000, 1000);
                countDownTimer.start();
                //开始交易
                sending = true;
                // Network and reader work stays off the main thread; any exception that escapes
                // sendTradeData is still reported, as TRADE_FAILED with the text ":E45".
                new Thread() {
                    public void run() {
                        try {
                            sendTradeData();
                        } catch (Exception e) {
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
     * Each path through this method, including the catch blocks, posts one message to the handler,
     * so the screen always leaves the sending state once the send returns or fails.
     */
    private void sendTradeData() {
        try {
            UnionPayBean bean = new UnionPayBean();
            bean.setAmount(AppContext.amount);
            bean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);// 流水号

            // A cardType other than these two values sets neither branch's fields; only the common
            // fields below are filled.
            if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
                // When the PIN block equals this all-F value, no PIN or security control is set
                // and only the entry mode differs.
                if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                    bean.setPosEntryModeCode("022");
                } else {
                    bean.setPosEntryModeCode("021");
                    bean.setPin(AppContext.pinBlock);
                    bean.setSecurityControlInfo("2000000000000000");
                }

            } else if ("IC_CARD".equals(AppContext.cardType)) {
                if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                    bean.setPosEntryModeCode("052");
                } else {
                    bean.setPosEntryModeCode("051");
                    bean.setPosPinCaptureCode("12");
                    bean.setPin(AppContext.pinBlock);
                    bean.setSecurityControlInfo("2000000000000000");
                }
                // Card number, expiry, sequence number and field 55 data are sent only for IC
                // cards.
                bean.setPan(AppContext.debitCardNoField2);// 卡号
                bean.setDateExpiration(AppContext.validity);// 卡有效期
                bean.setCardSequenceNumber(AppContext.panSerial);
                bean.setICSystemRelated(AppContext.field55);
                bean.setNetMngInfoCode("000");
                bean.setTerminalAbility("5");// 终端能力
                bean.setCardConditionCode("0");
                MeA.i("23--- panSerial and 55 received");
            }
            // Fields set for every card type, including the phone number in additional data 48.
            bean.setPosConditionCode("00");
            bean.setTrack2(AppContext.track2Data);
            bean.setRetrievalReferenceNumber(AppContext.rechargeId);
            bean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
            bean.setCardAcceptorId(AppContext.getStoreCode());
            bean.setAdditionalData48(AppContext.phonenumber);// 手机号

            // Fixed currency, processing and message type codes used for this top-up request.
            bean.setCurrencyCode("156");
            bean.setProcessCode("002000");
            bean.setMsgTypeCode("22");
            bean.setBatchNo(AppContext.batchNo);

            ExtendPayBean extendBean=new ExtendPayBean();
            extendBean.setUnionPayBean(bean);
            extendBean.setTransType(TransType.MOBILE_CHARGE);

            // The encoder receives this activity as its InteractWithPos, so encoding can block
            // inside generateMacWithPos for up to about 20 s.
            byte[] sendData = PosMessageEncoder.encoding(extendBean, this);
            MeA.i("sendData-LDdddddddd--:"+sendData.length);
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(sendData);
            MeA.i("ccpb trading send..");
            BusinessMRImpl reqParser = new BusinessMRImpl();
            // Blocking call; a TimeOutException or MacCheckException from it lands in the matching
            // catch below.
            responseTransBean = reqParser.send(requestTransBean);
            MeA.i("联迪手机充值返回值-----:"+responseTransBean.responseCode);
            MeA.i("联迪手机充值返回值-2----:"+requestTransBean);
            // Two levels of result. First the transport code: "00" means the 8583 reply is
            // decoded, "01" or "02" shows the phone MAC error, "10" the trade timeout, and
            // anything else the generic error text. Then the reply's own response code decides
            // between success and failure.
            if ("00".equals(responseTransBean.responseCode)) {
                UnionPayBean unionPayBean = PosMessageDecoder.decoding(responseTransBean.msg8583,this);
                if ("00".equals(unionPayBean.responseCode)) {

                    // icSystemRelated and code39 are assigned before success is posted, because
                    // tradeSuccessProcess reads both.
                    icSystemRelated=unionPayBean.ICSystemRelated;
                    code39=unionPayBean.responseCode;
                    handler.sendEmptyMessage(TRADE_SUCCESS);
                } else {
                    // A non-"00" reply code is turned into display text through mEMsgCodeMap with
                    // the RCG code type; for example, reply code "51" shows whatever text that map
                    // holds for 51.
                    String result=AppContext.mEMsgCodeMap.getByCode(unionPayBean.getResponseCode(), CodeType.RCG);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, result);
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
            MeA.e("Trading failed-2", e);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            MeA.e("Trading failed-2", e);
            // 1: 手机端MAC错误
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception e) {
            MeA.e("Trading failed-2", e);
            UIHelper
                    .sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
        }
    }

    // 充值成功状态
    private void tradeSuccessStatus() {
        tradeSuccessProcess();
        AppContext.DisplayDev("交易成功");
        sending = false;
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        sjczSendingLayout.setVisibility(View.INVISIBLE);
        sjczResultLayout.setVisibility(View.VISIBLE);
        sjczResult.setText(R.string.sjcz_pay_result_ok);
        tv_state.setText("预计10分钟到帐，充值高峰可能会有延迟");
        imv_sjcz.setBackgroundResource(R.drawable.suc);
        sjczResult.setTextColor(getResources().getColor(R.color.login_orange));
        rl_sjcz.setBackgroundResource(R.drawable.traded_success_bg);
    }

    // 交易失败状态
    private void tradeFailedStatus(String errorMsg) {
        AppContext.DisplayDev("交易失败");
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
        imv_sjcz.setBackgroundResource(R.drawable.wrong);
        sjczResult.setText(errorMsg);
        tv_state.setVisibility(View.INVISIBLE);
        sjczResult.setTextColor(getResources().getColor(R.color.black));
        rl_sjcz.setBackgroundResource(R.drawable.check_blank_bg);
    }
    // 交易失败状态超时
    private void tradeFailedStatusCZZ(String errorMsg) {
        AppContext.DisplayDev("充值中...");
        sending = false;
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        sjczSendingLayout.setVisibility(View.INVISIBLE);
        sjczResultLayout.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(errorMsg)) {
            errorMsg = "";
        }
        sjczResult.setText(R.string.sjcz_pay_result_ok);
        tv_state.setText(errorMsg);
        imv_sjcz.setVisibility(View.GONE);
        sjczResult.setTextColor(getResources().getColor(R.color.login_orange));
        rl_sjcz.setBackgroundResource(R.drawable.traded_success_bg);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            // Opens a new recharge screen, resets the M35 reader and closes this one, so a fresh
            // swipe starts from a clean state.
            case R.id.swipe_continue:// 继续刷卡
                Intent openCameraIntent = new Intent(this, MobileRechargeScreen.class);
                startActivity(openCameraIntent);
                MeTools.resetDevice(MeDevizeType.M35);
                finish();
                break;
            case R.id.result_back:// 退出
                finish();
                break;
        }
    }

    /**
     * Volume keys are consumed and do nothing. Back is consumed too: it shows a toast while
     * sending, and otherwise closes the screen. Other keys go to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handle = true;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            /*
             * 将屏蔽返回键和音量键
			 */
            return handle;
        } else {
            if (KeyEvent.KEYCODE_BACK == keyCode) {
                if (sending) {
                    MeTools.showToast(this, getString(R.string.trading));
                } else {
                    finish();
                }
                return handle;
            }
            handle = super.onKeyDown(keyCode, event);
        }
        return handle;
    }

    @Override
    public String generateMacWithPos(String macXORSource) {
        oldMac = null;
        String mac = null;
        AppContext.landiMPOS.calculateMac(MeTools.hexString2ByteArray(macXORSource + "0000000000000000"),
                new BasicReaderListeners.CalcMacListener() {
                    @Override
                    public void onError(int errorCode, String errorMsg) {

                        // An error only logs, so oldMac stays null and the wait runs its full
                        // length before the exception below.
                        MeA.i("计算mac失败:" + errorCode + "," + errorMsg);
                    }

                    @Override
                    public void onCalcMacSucc(final byte[] mac) {
                        try {
                            oldMac = new String(mac, "US-ASCII");
                        } catch (UnsupportedEncodingException e) {
                        }
                        MeA.i("get mac:" + oldMac);
                    }
                });

        // 等待刷卡器返回MAC，被中断的轮次不计数
        int i = 0;
        while (i <= 100) {
            try {
                Thread.sleep(200L);
                MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);
                // Both values are cleared before the request, so any result from the reader ends
                // the wait early. If none arrives within the 101 rounds of 200 ms (about 20 s),
                // no MAC is available and the request is not sent.
                if (oldMac != null) {
                    mac = oldMac;
                    break;
                }
                i++;
            } catch (InterruptedException e) {
                // An interrupt clears sending, so the back key works again even though the wait
                // goes on.
                sending = false;
            }
        }

        MeA.i("generate mac: " + mac);
        // If the encoder lets this exception through, sendTradeData's general catch reports it as
        // the generic error code.
        if (mac == null) {
            throw new IllegalStateException("mac not available");
        }
        return mac;
    }

    @Override
    protected void onDestroy() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        handler = null;
        super.onDestroy();
    }


    /**
     * Counts down on the main thread. Each tick shows whole seconds left; for example, 59500 ms
     * left shows 59.
     */
    class MyCountDown extends CountDownTimer {
        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            long t = millisUntilFinished / 1000;
            countDown.setText(t + "");
        }

        @Override
        public void onFinish() {
            countDown.setText(0 + "");
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            // When no response code arrived by the end of the 60 s, the screen is left as it is;
            // when one did, the pending screen replaces whatever result was shown.
            if (responseTransBean != null && !TextUtils.isEmpty(responseTransBean.responseCode)) {
                tradeFailedStatusCZZ("请致电客服查询最终状态");
            }

        }
    }
    /**
     * Only IC cards need this step. It runs on its own thread because the reader call is made from
     * there, and any exception in it is dropped, so the success screen shown to the user does not
     * depend on it.
     */
    private void tradeSuccessProcess() {
        if ("IC_CARD".equals(AppContext.cardType)) {
            new Thread() {
                public void run() {

                    try {
                        PBOCOnlineData onlineData = new PBOCOnlineData();
                        onlineData.setAuthRespCode(MeTools.getBytes(code39));
                        onlineData.setOnlineData(MeTools.toByteArray(icSystemRelated));
                        MeA.i("responseCode:" + code39);
                        onlineProcessSucc(onlineData);
                    } catch (Exception e) {
                    }
                }
            }.start();

        }
    }
    /**
     * Passes the reply's response code and IC data to the reader. When the result carries IC card
     * data, the card session is stopped; the error callbacks of both steps do nothing, and the
     * stop's success is only logged.
     */
    private void onlineProcessSucc(PBOCOnlineData onlineData) {

        AppContext.landiMPOS.onlineDataProcess(onlineData,
                new PBOCOnlineDataProcessListener() {
                    @Override
                    public void onError(int arg0, String arg1) {

                    }

                    /**
                     * 结束EMV
                     */
                    @Override
                    public void onPBOCOnlineDataProcess(OnlineDataProcessResult result) {

                        byte[] ICData = result.getICCardData();
                        if (ICData != null) {
                            AppContext.landiMPOS.PBOCStop(new PBOCStopListener() {
                                @Override
                                public void onError(int arg0, String arg1) {

                                }

                                @Override
                                public void onPBOCStopSuccess() {
                                    MeA.i("emv end..");
                                }
                            });
                        }

                    }
                });
    }

}
