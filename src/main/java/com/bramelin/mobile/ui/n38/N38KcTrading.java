/*
 * Runs one card purchase on its own screen: it checks the network and card reader, then starts a
 * 60-second countdown and a worker thread that builds an ISO 8583 purchase message, sends it and
 * decodes the reply. The worker thread, the countdown and the reader's MAC callback all report by
 * posting TRADE_SUCCESS or TRADE_FAILED to one main-thread handler. The handler acts only on the
 * first message: success opens the signing screen and failure opens the result screen. isSending,
 * resultHandled and macTimeout are shared across these threads. The activity is passed to the
 * encoder and decoder as their InteractWithPos, and generateMacWithPos asks the reader for a MAC.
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
import android.widget.TextView;

import cn.welvimex.tech.api.dao.EventListener;

import com.bramelin.mobile.AppLog;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.request.RequestTransBean;
import com.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.bramelin.mobile.client.business.BusinessKcAccountImol;
import com.bramelin.mobile.client.core1.TimeOutException;
import com.bramelin.mobile.iso8583.ExtendPayBean;
import com.bramelin.mobile.iso8583.InteractWithPos;
import com.bramelin.mobile.iso8583.PosMessageDecoder;
import com.bramelin.mobile.iso8583.PosMessageEncoder;
import com.bramelin.mobile.iso8583.UnionPayBean;
import com.bramelin.mobile.iso8583.utils.MacCheckException;
import com.bramelin.mobile.iso8583.utils.TransType;
import com.bramelin.mobile.ui.UIKcSuccessOrFail;
import com.bramelin.mobile.ui.common.ConsumeScreen;
import com.bramelin.mobile.ui.common.ConsumeScreenVip;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.bramelin.mobile.widget.ContactDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class N38KcTrading extends Activity implements View.OnClickListener,
        InteractWithPos {

    /**
     * Set on the worker thread from the decoded reply, or a fixed fallback when the reply has
     * none, and read by the handler to pass on to the signing screen.
     */
    private String retrievalReferenceNumber;
    /**
     * The countdown started by startTrade; it is null until then, so onDestroy and the handler
     * check it before cancelling.
     */
    private MyCountDown mc;
    private TextView second;
    /**
     * The two what codes the handler switches on; any other code is ignored.
     */
    private static final int TRADE_SUCCESS = 100;
    private static final int TRADE_FAILED = -100;
    /**
     * Holds the MAC generateMacWithPos returns; cleared at the start of each call.
     */
    private String mac = null;
    /**
     * 从设备返回的计算结果
     */
    private String oldMac = null;
    // 读卡器获取mac超时
    private volatile boolean macTimeout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_layout);
        // The TextView must be found before trade(), because the countdown it starts writes to it
        // on every tick.
        setupView();
        trade();// 交易


    }

    /**
     * 交易
     */
    private void trade() {
        // Each check that fails posts TRADE_FAILED, so the handler moves to the failure screen and
        // no thread is started.
        if (Tools.isNetAvail(this)) {
            if (AppContext.posExist) {
                startTrade();// 开始交易
            } else {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        getString(R.string.device_out));
            }
        } else {
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                    getString(R.string.network_not_connected));
        }
    }

    /**
     * 开始交易
     */
    private void startTrade() {
        // The flag keeps a second call from starting another timer and thread; only the handler
        // clears it.
        if (!isSending) {
            // 开启倒计时
            mc = new MyCountDown(60 * 1000, 1000);// 定义60秒
            mc.start();
            isSending = true;
            // 发送数据
            new Thread() {
                public void run() {
                    try {
                        // All network and encoding work runs here, off the UI thread; results
                        // reach the UI only through the handler.
                        sendTradeData();
                    } catch (Exception e) {
                        // Catches only what sendTradeData lets escape; its own catches already
                        // post their own failure codes.
                        UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":N29");
                    }
                }

            }.start();
        }
    }

    /**
     * Hands the message to the shared result screen with state "fail" and closes this screen, so
     * back does not return to a trade that has ended.
     */
    private void tradeFailedStatus(String errMsg) {
        Intent intent = new Intent(N38KcTrading.this, UIKcSuccessOrFail.class);
        intent.putExtra("state", "fail");
        intent.putExtra("errMsg", errMsg);
        startActivity(intent);
        finish();
    }

    /**
     * True from the start of a trade until the handler takes its first result; while it is true
     * the back key only shows a toast.
     */
    private boolean isSending;

    private void setupView() {
        second = (TextView) findViewById(R.id.second);
    }

    @Override
    public void onClick(View v) {
        // A VIP flag of "S" or "Y" picks the VIP swipe screen with its content; any other value
        // picks the plain one. Both choices close this screen.
        switch (v.getId()) {
            case R.id.swipe_continue:
                if (TextUtils.equals("S", AppContext.getVipFlag())
                        || TextUtils.equals("Y", AppContext.getVipFlag())) {
                    Intent intent1 = new Intent(this, ConsumeScreenVip.class);
                    intent1.putExtra("content", AppContext.getVipContent());
                    startActivity(intent1);
                } else {
                    Intent intent = new Intent(this, ConsumeScreen.class);
                    startActivity(intent);
                }
                finish();
                // 继续交易按钮
                break;
            case R.id.contact:
                ContactDialog contactDialog = new ContactDialog(this, R.style.check_device_dialog);
                contactDialog.show();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 音量键直接消费
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // Returning true consumes volume presses, so they do nothing here.
            return true;
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            // While a trade is running the key is swallowed with a toast, so the user cannot leave
            // before a result arrives.
            if (isSending) {
                Tools.showToast(this, getString(R.string.trading));
            } else {
                // Same screen choice as the continue button, with the condition reversed.
                if (!TextUtils.equals("S", AppContext.getVipFlag())
                        && !TextUtils.equals("Y", AppContext.getVipFlag())) {
                    Intent intent = new Intent(this, ConsumeScreen.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, ConsumeScreenVip.class);
                    intent.putExtra("content", AppContext.getVipContent());
                    startActivity(intent);
                }


                finish();
            }
            // True in both branches, so the default back behaviour never runs as well.
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }

    /**
     * 交易
     */
    private void sendTradeData() {
        // Builds the purchase request, sends it and turns each outcome into exactly one handler
        // message; it runs only on the worker thread.
        ExtendPayBean bean = new ExtendPayBean();
        UnionPayBean unionPayBean = new UnionPayBean();
        // 封装请求数据
        bean.setTransType(TransType.PURCHASE);
        unionPayBean.setProcessCode("000000");
        unionPayBean.setAmount(AppContext.amount);
        unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);

        // 22域服务点输入方式码：021 为包含pin，022 为不包含pin；包含pin时上送52域与53域
        if ("2020202020202020".equals(AppContext.pinBlock)) {
            // When the PIN block matches the fixed value, mode 022 is sent with no PIN and no
            // field 53; any other value sends it as the PIN with mode 021.
            unionPayBean.setPosEntryModeCode("022");
        } else {
            unionPayBean.setPosEntryModeCode("021");
            unionPayBean.setPin(AppContext.pinBlock);
            unionPayBean.setSecurityControlInfo("2000000000000000");
        }

        // These fields come from values AppContext already holds; the batch, trace number, track 2
        // data and amount must have been set there before this screen opened.
        unionPayBean.setPosConditionCode("00");
        unionPayBean.setTrack2(AppContext.track2Data);
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
        unionPayBean.setCurrencyCode("156");
        unionPayBean.setMsgTypeCode("22");
        unionPayBean.setBatchNo(AppContext.batchNo);
        unionPayBean.setOperator("01 ");
        unionPayBean.setCustomField632(AppContext.getLocateData());
        bean.setUnionPayBean(unionPayBean);
        try {
            // 报文组织
            byte[] sendData = PosMessageEncoder.encoding(bean, this);
            // The encoded bytes go inside a wrapper that also carries the device ID and the login,
            // MAC and operator keys.
            RequestTransBean request = new RequestTransBean();
            request.field5 = AppContext.getDevUniqueID();
            request.loginKey = AppContext.getLoginKey();
            request.macKey = AppContext.getMacKey();
            request.operatorCode = AppContext.getOperatorCode();

            request.setData(sendData);
            BusinessKcAccountImol transBusiness = new BusinessKcAccountImol();
            // timeTrace is left holding the round-trip time of send in milliseconds, e.g. sent at
            // 1000 and returned at 1850 gives 850.
            AppContext.timeTrace = System.currentTimeMillis();
            ResponseTransBean response = transBusiness.send(request);
            AppContext.timeTrace = System.currentTimeMillis()
                    - AppContext.timeTrace;
            AppLog.i("mobile response Code:" + response.responseCode);
            // There are two levels of result: the wrapper code must be "00" before the 8583 reply
            // is decoded, and then the 8583 response code must also be "00".
            if ("00".equals(response.responseCode)) {
                UnionPayBean response8583 = PosMessageDecoder.decoding(
                        response.msg8583, this);// 解包
                AppLog.i("trade response Code:"
                        + response8583.responseCode);
                // On success the settlement date and reference number are joined into one string,
                // e.g. "1111" plus a 12-digit reference gives a 16-character value, passed to the
                // signing screen as "uniqueSrc".
                if ("00".equals(response8583.getResponseCode())) {
                    String settleTempName = response8583
                            .getDateSettlement();
                    // A null settlement date becomes "1111", so the joined string still starts
                    // with four characters.
                    if (settleTempName == null) {
                        settleTempName = "1111";
                    }
                    // Stored in the field as well as joined into the message, because the handler
                    // reads both.
                    retrievalReferenceNumber = response8583.getRetrievalReferenceNumber();
                    if (retrievalReferenceNumber == null) {
                        retrievalReferenceNumber = "203671381757";
                    }
                    // Any other 8583 code is mapped to its text by msgCodeMap with the TRANS code
                    // type.
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS,
                            settleTempName + retrievalReferenceNumber);

                } else {
                    // 交易失败
                    UIHelper.sendMsgToHandler(
                            handler,
                            TRADE_FAILED,
                            AppContext.msgCodeMap.getByCode(
                                    response8583.getResponseCode(),
                                    CodeType.TRANS));
                }

            } else if ("01".equals(response.responseCode)
                    || "02".equals(response.responseCode)) {
                // Wrapper codes "01" and "02" both show the phone MAC error; any other non-"00"
                // code shows the general error.
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        getString(R.string.error_phone_mac));

            } else {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        getString(R.string.error_other_code));// 交易失败
            }

        } catch (TimeOutException e) {
            // A transport timeout shows the same network error text as the countdown running out.
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                    getString(R.string.error_net));
        } catch (MacCheckException e) {
            // After a reader MAC timeout its failure is already shown.
            if (macTimeout) {
                // Returning here avoids a second failure message, since the MAC callback has
                // already posted one.
                return;
            }
            // errorType 1 means the phone-side MAC message; any other type shows the 8583 MAC
            // message.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        getString(R.string.error_phone_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        getString(R.string.error_msg_8583_mac));
            }
        } catch (Exception e) {
            // Everything else is logged and reported with the fixed code ":N30".
            AppLog.e("fatal err:", e);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":N30");// 交易失败
        }
    }

    /**
     * Decides whether base-station data is due: at most once per time slot of the day, and it
     * saves the current time as the new last send time each time it answers yes.
     */
    private boolean needSendBaseStationInfo() {
        boolean needSend = true;
        String sendTime = AppContext.getLastLocateTime();
        AppLog.i("field63 sendTime:" + sendTime);
        // With no saved time it records now and answers yes straight away.
        if ("".equals(sendTime)) {
            AppContext.setLastLocateTime(this);
            AppLog.i("no send time saved! sending..");
            return needSend;
        }
        SimpleDateFormat simpleDateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String nowDate = simpleDateFormatter.format(new Date());
        // The saved value holds a date and a time separated by a space; the date part decides
        // whether it is the same day.
        String sendDate = sendTime.split(" ")[0];
        // A saved date from another day falls to the else branch, which records now and keeps
        // needSend true.
        if (nowDate.equals(sendDate)) {
            SimpleDateFormat simpleTimeFormatter = new SimpleDateFormat("HH:mm:ss", Locale.US);
            Date sendTimed = null;
            Date nowTimed = null;
            Date timeCompare18 = null;
            Date timeCompare12 = null;
            Date timeCompare06 = null;
            try {
                sendTimed = simpleTimeFormatter.parse(sendTime.split(" ")[1]);
                // Now is formatted and parsed again, so only its time of day is compared, on the
                // same base date as the parsed constants.
                nowTimed = simpleTimeFormatter.parse(simpleTimeFormatter.format(new Date()));
                timeCompare18 = simpleTimeFormatter.parse("18:00:00");
                timeCompare12 = simpleTimeFormatter.parse("12:00:00");
                timeCompare06 = simpleTimeFormatter.parse("06:00:00");
            } catch (ParseException e) {
                AppLog.e("Trading-6", e);
            }
            // compareTo returning -1 means the saved time is later than the constant. A send after
            // 18:00 blocks any further send that day.
            if (timeCompare18.compareTo(sendTimed) == -1) {
                needSend = false;
                AppLog.i("send time > 18:00!");
            } else if (timeCompare12.compareTo(sendTimed) == -1) {
                // For a send after 12:00 that is not after 18:00, e.g. 14:30, it answers yes only
                // once now is past 18:00, e.g. 19:00 yes and 17:00 no.
                if (timeCompare18.compareTo(nowTimed) == -1) {
                    AppContext.setLastLocateTime(this);
                    needSend = true;
                    AppLog.i("send time 12:00 - 18:00 and now time > 18:00 sending..");
                } else {
                    needSend = false;
                    AppLog.i("send time 12:00 - 18:00 and now time < 18:00");
                }
            } else if (timeCompare06.compareTo(sendTimed) == -1) {
                // For a send after 06:00 that is not after 12:00, it answers yes only once now is
                // past 12:00.
                if (timeCompare12.compareTo(nowTimed) == -1) {
                    AppContext.setLastLocateTime(this);
                    needSend = true;
                    AppLog.i("send time 06:00 - 12:00 and now time > 12:00  sending..");
                } else {
                    needSend = false;
                    AppLog.i("send time 06:00 - 12:00 and now time < 12:00");
                }
            } else {
                // A send at or before 06:00 on the same day answers no.
                needSend = false;
            }
        } else {
            // A new day always answers yes and stores the new time.
            AppContext.setLastLocateTime(this);
            AppLog.i("no current day! sending..");
        }

        return needSend;
    }

    /**
     * Blocks the calling thread until the reader returns a MAC or reports a timeout, or until the
     * polling limit is reached; it returns null in the last two cases.
     */
    @Override
    public String generateMacWithPos(String data) {
        // Clearing both before the request means a value left over from an earlier call cannot be
        // returned.
        oldMac = null;
        mac = null;
        // The listener runs on the reader's side. It sets macTimeout and posts the failure itself,
        // or stores the MAC in oldMac for the loop below to collect.
        AppContext.deviceDao.getMACValue(data, 3, new EventListener.MacListener() {
            @Override
            public void isTimeout(boolean isTimeout) {
                if (isTimeout) {
                    macTimeout = true;
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_device_out));
                    // After a device timeout the failure message is already queued, and the loop
                    // ends and returns null, so no trade is sent after it.
                    oldMac = null;
                }
            }

            @Override
            public void getMacValue(String s) {
                oldMac = s;
                AppLog.i("call back oldMac" + oldMac);
            }
        });
        // Up to 101 checks 200 ms apart, i.e. about 20 seconds, before it gives up with mac still
        // null.
        int i = 0;
        // macTimeout is volatile so that this loop sees the listener's write and stops at once.
        while (i <= 100 && !macTimeout) {
            try {
                Thread.sleep(200);
                AppLog.i("sleep oldMac" + oldMac + ",mac:" + mac);
                // Both fields are cleared at the start, so only this call's result counts.
                if (oldMac != null) {
                    mac = oldMac;
                    break;
                }
                i++;
            } catch (InterruptedException e) {
                // 被中断时不计次数，继续等待
            }
        }
        AppLog.i("generate mac: " + mac);
        // Null here means no MAC arrived before the end of the loop.
        return mac;
    }

    /**
     * Set by the first message the handler takes, so later messages from the timer, the worker or
     * the reader are ignored.
     */
    private boolean resultHandled;

    /**
     * Created as a field while the activity is built, so it runs on the main thread and may touch
     * views and start activities.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only the first result is handled. It clears isSending, which lets the back key leave
            // the screen again, and stops the countdown.
            if (resultHandled) {
                return;
            }
            resultHandled = true;
            isSending = false;

            // Set for success and failure alike, before the result decides which screen opens
            // next.
            AppContext.updateOrders = true;// 设置更新 true;
            if (mc != null) {
                mc.cancel();
            }
            Intent intent;
            // Both branches leave this screen, so only one result screen is ever opened per trade.
            switch (msg.what) {
                case TRADE_SUCCESS:
                    // The signing screen gets sign flag 2, the joined settlement and reference
                    // string, the reference number and the "kc" activity flag.
                    intent = new Intent(N38KcTrading.this, N38Sign.class);
                    intent.putExtra("signFlag", 2);
                    intent.putExtra("uniqueSrc", (String) msg.obj);
                    intent.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
                    intent.putExtra("activity_flag", "kc");
                    startActivity(intent);
                    finish();
                    break;
                case TRADE_FAILED:
                    // A failure with no message object shows an empty error string.
                    String errorMes = (msg.obj == null ? "" : (String) msg.obj);
                    tradeFailedStatus(errorMes);
                    break;
                default:
                    break;

            }
        }

    };

    /**
     * 倒计时
     *
     */
    class MyCountDown extends CountDownTimer {
        /**
         * Counts down millisInFuture in steps of countDownInterval; startTrade uses 60 000 ms and
         * 1 000 ms.
         */
        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
        }

        /**
         * The countdown ending counts as a network failure; it is ignored if a result was handled
         * first.
         */
        @Override
        public void onFinish() {// 计时完毕时触发
            second.setText("0");
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                    getString(R.string.error_net));
        }

        @Override
        public void onTick(long millisUntilFinished) {// 计时过程显示
            // Integer division drops the fraction, e.g. 59 400 ms remaining shows "59".
            millisUntilFinished = millisUntilFinished / 1000;
            second.setText(millisUntilFinished + "");
            // For the N38 reader type each tick also checks that the device is still present;
            // repeated failure posts are harmless because the handler acts only once.
            if (DevizeType.N38 == AppContext.getCurrDevizeType()) {
                if (!AppContext.posExist) {
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                            getString(R.string.device_out));
                }
            }

        }
    }

    @Override
    protected void onDestroy() {
        if (mc != null) {
            mc.cancel();
        }
        // Drops any queued result, so the handler does not start another screen after this one is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

}
