/*
 * Runs a purchase-void request for the TY card reader and shows its outcome on one screen.
 * onCreate builds the views, then undoTrading checks the network and the reader link, starts a
 * 60-second countdown and launches a worker thread that builds an ISO 8583 void from values held
 * in AppContext, sends it and decodes the reply. The worker reports back only through handler,
 * which runs on the main thread, clears the sending flag, stops the countdown and draws success or
 * failure. For IC cards the host reply is then handed to the reader on a separate thread. The
 * activity itself is passed to the encoder and decoder as their InteractWithPos, whose
 * generateMacWithPos asks the reader for a MAC and polls until its callback supplies one.
 */
package com.lansavex.bramelin.mobile.ui.ty;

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

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.client.bean.request.RequestTransBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.lansavex.bramelin.mobile.client.business.BusinessTransImpl;
import com.lansavex.bramelin.mobile.client.core.TimeOutException;
import com.lansavex.bramelin.mobile.iso8583.ExtendPayBean;
import com.lansavex.bramelin.mobile.iso8583.InteractWithPos;
import com.lansavex.bramelin.mobile.iso8583.PosMessageDecoder;
import com.lansavex.bramelin.mobile.iso8583.PosMessageEncoder;
import com.lansavex.bramelin.mobile.iso8583.UnionPayBean;
import com.lansavex.bramelin.mobile.iso8583.utils.MacCheckException;
import com.lansavex.bramelin.mobile.iso8583.utils.TransType;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.whty.lfmposlib.listener.CalcMacListener;
import com.whty.lfmposlib.listener.PBOCOnlineDataProcessListener;
import com.whty.lfmposlib.util.OnlineDataProcessResult;
import com.whty.lfmposlib.util.PBOCOnlineData;

import java.io.UnsupportedEncodingException;

/**
 * @Description 消费撤销
 */
public class TYUndoTrading extends Activity implements View.OnClickListener, InteractWithPos {

    /**
     * 交易成功
     */
    private static final int TRADE_SUCCESS = 100;
    /**
     * 交易失败
     */
    private static final int TRADE_FAILED = -100;
    /**
     * 交易成功后,后续处理失败
     */
    private static final int TRADE_AFTER_FAILED = -101;
    /**
     * 设备错误
     */
    private static final int DEVICE_ERROR = -102;
    /**
     * 交易超时
     */
    private static final int TIME_OUT = -200;
    /**
     * 消息验证mac错误
     */
    private static final int MAC_ERROR_MSG8583 = -700;
    /**
     * 手机验证mac错误
     */
    private static final int MAC_ERROR_PHONE = -600;

    private RelativeLayout contentRL;
    private TextView tradeTitle;
    private ImageView transactionResult;
    private TextView countDownLabel;
    private TextView second;
    private TextView secondLabel;
    private Button backBtn;
    private TextView failLabel;
    private TextView failReason;
    /**
     * Written by the worker thread after decoding the host reply and read later by processIcCard.
     * It stays null when no reply was decoded.
     */
    private String responseCode;

    /**
     * 倒计时实现类
     */
    private MyCountDown mc;
    /**
     * mac
     */
    private String mac = null;
    /**
     * Both flags are volatile because the reader callback sets them on its own thread while
     * generateMacWithPos polls them from the worker thread.
     */
    private volatile String oldMac = null;
    private volatile boolean macFailed = false;

    /**
     * 标记是否发送
     */
    private boolean sending = true;

    /**
     * Created while the activity is being constructed, so it is bound to the main looper and every
     * branch below may touch views. Every message, including an unknown one, first clears sending,
     * so the back key works again, and cancels the countdown. A result that arrives after the
     * countdown has already finished still reaches this handler and redraws the screen.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            sending = false;
            if (mc != null) {
                mc.cancel(); // 停止倒计时
            }
            switch (msg.what) {
                case TRADE_SUCCESS:
                    tradeSuccessProcess();
                    break;
                case TRADE_FAILED:
                    // Only TRADE_FAILED goes through tradeFailedProcess, which adds IC card
                    // processing and the order-refresh flag. The other failure cases only redraw
                    // the screen.
                    tradeFailedProcess(msg.obj == null ? "" : (String) msg.obj);
                    break;
                // Posted by processIcCard when the reader rejects the host data, so it can replace
                // an already drawn success screen with a failure screen.
                case TRADE_AFTER_FAILED:
                    tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
                    break;
                case TIME_OUT:
                    tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
                    break;
                case DEVICE_ERROR:
                    String tips = getString(R.string.error_call_dev, "");
                    tradeFailedStatus(tips + (msg.obj == null ? "" : (String) msg.obj));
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
        setContentView(R.layout.me_transaction_layout);
        // Views must be looked up before undoTrading, because its early failure branches call
        // tradeFailedStatus directly.
        setupView();
        undoTrading();
    }

    /**
     * 撤销，申请开始发送数据
     */
    private void undoTrading() {
        // The network is checked first, then the reader link. Either failure draws the failure
        // screen at once on the main thread, without the countdown or the handler, and clears
        // sending so the back key can close the screen.
        if (MeTools.isNetAvail(this)) {
            boolean checkBt = MeTools.checkBtLink(MeDevizeType.TY);
            if (checkBt) {
                // 60 000 ms with 1 000 ms ticks. The countdown runs alongside the worker, and if
                // it finishes first, MyCountDown.onFinish shows the timeout on its own.
                mc = new MyCountDown(60 * 1000, 1000);
                mc.start();
                sending = true;
                new Thread() {
                    public void run() {
                        try {
                            sendUnTradingData();
                        } catch (Exception e) {
                            // sendUnTradingData catches its own exceptions only from encoding
                            // onward. Anything thrown while the beans are being filled ends up
                            // here as a generic failure tagged E54.
                            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E54");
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
     * 发送撤销数据
     */
    private void sendUnTradingData() {
        ExtendPayBean extendPayBean = new ExtendPayBean();
        UnionPayBean unionPayBean = new UnionPayBean();
        extendPayBean.setTransType(TransType.PURCHASE_VOID);
        unionPayBean.setProcessCode("200000");
        unionPayBean.setAmount(AppContext.purchaseVoidAmount); // 交易金额
        unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
        // The entry mode and PIN fields depend on the card type held in AppContext and on whether
        // pinBlock equals the all-F value. Only when it differs are the PIN and security control
        // info set. Any other card type sets none of these fields.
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
            // PAN, expiry, card sequence number and the three condition fields are set only on the
            // IC branch. Track 2 below is set for every card type.
            unionPayBean.setPan(AppContext.debitCardNoField2);
            unionPayBean.setDateExpiration(AppContext.validity);
            unionPayBean.setCardSequenceNumber(AppContext.panSerial);
            unionPayBean.setNetMngInfoCode("000");
            unionPayBean.setTerminalAbility("5");
            unionPayBean.setCardConditionCode("0");
        }
        unionPayBean.setPosConditionCode("00");
        unionPayBean.setTrack2(AppContext.track2Data);
        // The retrieval reference, source batch and source request id come from AppContext's
        // purchaseVoid values, which link this request to the earlier purchase.
        unionPayBean.setRetrievalReferenceNumber(AppContext.purchaseVoidOrderNo);
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
        unionPayBean.setCurrencyCode("156");
        unionPayBean.setMsgTypeCode("23");
        unionPayBean.setBatchNo(AppContext.batchNo);
        unionPayBean.setSourceBatchNo(AppContext.purchaseVoidbatchNo);
        unionPayBean.setSourcePosRequestId(AppContext.purchaseVoidTrackNo);
        extendPayBean.setUnionPayBean(unionPayBean);
        try {
            // This activity goes to the encoder as its InteractWithPos, and the same happens for
            // the decoder below.
            byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);
            RequestTransBean requestTransBean = new RequestTransBean();
            // The request carries the device id and the session login, MAC key and operator from
            // AppContext alongside the encoded message.
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(sendData);
            BusinessTransImpl businessTransImpl = new BusinessTransImpl();
            ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);
            // There are two levels of response code. The outer one on the transport bean must be
            // "00" before msg8583 is decoded, and only then does the decoded ISO response code
            // decide between success and a failure text looked up in mEMsgCodeMap.
            if ("00".equals(responseTransBean.responseCode)) {
                UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
                responseCode = resBean.getResponseCode();
                if ("00".equals(responseCode)) {
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else {
                    String errorMsg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
                }
                return;
            } else if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
                return;
            }
            MeA.e("UndoTrading-641");
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code)); // 其他错误有异常
        } catch (TimeOutException e) {
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            // errorType 1 is reported as the phone MAC error, and every other value as the 8583
            // message MAC error.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception e) {
            MeA.e("UndoTrading-23", e);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
        }
    }

    @Override
    public String generateMacWithPos(String macXORSource) {
        // All three fields are cleared before the reader is called, so a MAC or failure left from
        // an earlier call cannot end this call's polling loop.
        macFailed = false;
        oldMac = null;
        mac = null;
        // Sixteen '0' characters are appended to the caller's hex string before it is converted
        // and sent to the reader. The result arrives on a callback, which is why the loop below
        // polls.
        AppContext.lfMposApi.TYMposCalculateMac(MeTools.hexString2ByteArray(macXORSource + "0000000000000000"), new CalcMacListener() {

            @Override
            public void onError(int errCode, String errMsg) {
                macFailed = true;
            }

            @Override
            public void onCalcMacSucc(byte[] macBytes) {
                try {
                    // The MAC bytes are kept as ASCII text. If the conversion throws, oldMac stays
                    // null and the loop runs until it gives up.
                    oldMac = new String(macBytes, "US-ASCII");
                } catch (UnsupportedEncodingException e) {
                }
            }
        });

        // 轮询等待设备回调返回新的mac
        int i = 0;

        // Polls every 200 ms for up to 101 rounds, about 20 s in all. Both fields are cleared
        // first, so it stops at the first MAC the device callback stores for this call. If none
        // arrives, null is returned.
        while (i <= 100) {
            try {
                Thread.sleep(200);
                // A reader error stops the wait at once by throwing out of this method rather than
                // returning null.
                if (macFailed) {
                    throw new IllegalStateException("MAC calculation failed");
                }
                if (oldMac != null) {
                    mac = oldMac;
                    break;
                }

                // The counter only advances on a completed sleep. An interrupted sleep skips it,
                // so interrupts lengthen the wait instead of shortening it.
                i++;

            } catch (InterruptedException e) {
            }
        }

        return mac;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The result button only becomes visible once a success or failure screen has been
            // drawn.
            case R.id.swipe_continue:
                this.finish();
                break;
            default:
                break;
        }
    }

    /**
     * 音量键会干扰刷卡,故屏蔽掉
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // Volume keys are consumed and do nothing.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }

        // 返回键处理
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // While a request is in flight the back key only shows a toast. The key is consumed
            // either way.
            if (sending) {
                MeTools.showToast(this, getString(R.string.trading));
            } else {
                this.finish();
            }
            return true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * 交易失败以后需要处理的
     */
    private void tradeFailedProcess(String reason) {
        // For IC cards the reader also receives responseCode, which may hold a declined code from
        // the host or be null when the failure happened before a reply was decoded.
        if ("IC_CARD".equals(AppContext.cardType)) {
            processIcCard();
        }
        sending = false;
        // updateOrders is set on both failure and success, so that other screens in the app can
        // reload their order data.
        AppContext.updateOrders = true;
        tradeFailedStatus(reason);
    }

    /**
     * 交易失败
     */
    private void tradeFailedStatus(String reason) {
        // Draws the failure screen only. It changes no flags and starts no device work, which is
        // why the error paths that have no host result call it directly.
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
        failReason.setText(reason);
    }

    /**
     * 交易成功以后需要处理的
     */
    private void tradeSuccessProcess() {
        if ("IC_CARD".equals(AppContext.cardType)) {
            processIcCard();
        }
        sending = false;
        AppContext.updateOrders = true;
        tradeSuccessStatus();
    }

    private void tradeSuccessStatus() {
        // Hides the countdown and failure views and shows the button that closes the screen.
        contentRL.setBackgroundResource(R.drawable.traded_success_bg);
        tradeTitle.setText(getString(R.string.repeal_succecss));
        tradeTitle.setTextColor(Color.rgb(255, 108, 0)); // #ff6c00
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
     * 将联机应答结果交给设备处理IC卡数据
     */
    private void processIcCard() {
        // The reader call runs off the main thread. Any outcome other than a reader error is not
        // reported to the screen.
        new Thread() {
            public void run() {
                try {
                    PBOCOnlineData onlineData = new PBOCOnlineData();
                    // Pairs the host response code with the field55 data stored in AppContext. The
                    // reader receives both.
                    onlineData.setAuthRespCode(responseCode);
                    onlineData.setOnlineData(AppContext.field55);
                    MeA.e("onlineData.getOnlineData():" + onlineData.getOnlineData());
                    AppContext.lfMposApi.TYMposOnlineDataProcess(onlineData, new PBOCOnlineDataProcessListener() {
                        @Override
                        public void onError(int errCode, String errMsg) {
                            MeA.e("arg1===========" + errMsg);
                            // The message combines the device-error text tagged E58, the reader's
                            // numeric error code and a request to check the order. The handler
                            // shows it as a failure screen.
                            UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":E58#") + errCode + getString(R.string.error_conform_order));
                        }

                        @Override
                        public void onPBOCOnlineDataProcess(OnlineDataProcessResult result) {

                        }
                    });
                } catch (Exception e) {
                    // An exception while building or sending the data produces the same kind of
                    // message, tagged E59 and without an error code.
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":E59") + getString(R.string.error_conform_order));
                    MeA.e("onlineDataProcess error:", e);
                }
            }
        }.start();
    }

    private void setupView() {
        contentRL = (RelativeLayout) findViewById(R.id.content);
        tradeTitle = (TextView) findViewById(R.id.title); // 标题
        transactionResult = (ImageView) findViewById(R.id.transaction_result); // 结果：Success/error
        countDownLabel = (TextView) findViewById(R.id.count_down); // 传送数据中...
        second = (TextView) findViewById(R.id.second); // 倒计时秒数
        secondLabel = (TextView) findViewById(R.id.secondLabel); // 秒
        backBtn = (Button) findViewById(R.id.swipe_continue); // 成功/失败以后的按钮
        failLabel = (TextView) findViewById(R.id.fail_label);
        failReason = (TextView) findViewById(R.id.fail_reason);
        // Only the result button gets a click listener, and onClick handles only its id.
        backBtn.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown so that onFinish cannot draw on a destroyed screen.
        if (mc != null) {
            mc.cancel();
        }
        handler = null;
        super.onDestroy();
    }

    /**
     * 倒计时器
     */
    // count down when start the show up transaction
    class MyCountDown extends CountDownTimer {

        /**
         * Both values are in milliseconds, and undoTrading passes 60 000 and 1 000.
         */
        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division rounds down, so 59 400 ms remaining shows as 59.
            long left = millisUntilFinished / 1000;
            second.setText("" + left);
        }

        @Override
        public void onFinish() {
            if (mc != null) {
                mc.cancel();
            }
            // Clears sending and shows the same timeout text as TIME_OUT directly, without the
            // handler. This path therefore skips IC card processing and does not set updateOrders,
            // and the worker thread keeps running.
            sending = false;
            tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
        }
    }

}
