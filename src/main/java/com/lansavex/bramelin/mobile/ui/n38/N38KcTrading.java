/*
 * Runs one card purchase behind a screen with a 60-second countdown. onCreate checks the network
 * and the reader, then startTrade starts the timer and a worker thread. The worker builds the
 * purchase message from AppContext values, encodes it, sends it through BusinessKcAccountImol and
 * sorts the reply codes. Every outcome (reply, network timeout, reader loss, reader MAC timeout,
 * exception) is posted as TRADE_SUCCESS or TRADE_FAILED to a main-thread handler, which acts only
 * on the first message and opens either N38Sign or the failure screen. The encoder and decoder
 * receive this activity as InteractWithPos, whose generateMacWithPos asks the reader for a MAC and
 * polls for the answer.
 */
package com.lansavex.bramelin.mobile.ui.n38;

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

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.client.bean.request.RequestTransBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.lansavex.bramelin.mobile.client.business.BusinessKcAccountImol;
import com.lansavex.bramelin.mobile.client.core.TimeOutException;
import com.lansavex.bramelin.mobile.iso8583.ExtendPayBean;
import com.lansavex.bramelin.mobile.iso8583.InteractWithPos;
import com.lansavex.bramelin.mobile.iso8583.PosMessageDecoder;
import com.lansavex.bramelin.mobile.iso8583.PosMessageEncoder;
import com.lansavex.bramelin.mobile.iso8583.UnionPayBean;
import com.lansavex.bramelin.mobile.iso8583.utils.MacCheckException;
import com.lansavex.bramelin.mobile.iso8583.utils.TransType;
import com.lansavex.bramelin.mobile.ui.UIKcSuccessOrFail;
import com.lansavex.bramelin.mobile.ui.common.ConsumeScreen;
import com.lansavex.bramelin.mobile.ui.common.ConsumeScreenVip;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.lansavex.bramelin.mobile.widget.ContactDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class N38KcTrading extends Activity implements View.OnClickListener, InteractWithPos {
    /**
     * Message code the handler uses to open the signing screen; msg.obj then carries the
     * settlement date joined to the reference number.
     */
    private static final int TRADE_SUCCESS = 100;

    /**
     * Message code for every failure path; msg.obj carries the text shown on the failure screen.
     */
    private static final int TRADE_FAILED = -100;

    //流水號
    private String retrievalReferenceNumber;

    //倒计时显示
    private TextView second;

    //定时器
    private MyCountDown mc;

    //标识是否正在发送信息,如果是不接收第二次发送
    private boolean isSending;

    /**
     * Value handed back by generateMacWithPos; it is copied from oldMac only once the reader
     * answers.
     */
    private String mac = null;

    /**
     * Written by the reader callback and polled by generateMacWithPos on the worker thread.
     */
    private String oldMac = null;
    /**
     * Volatile because the reader callback sets it while the worker loop and the catch blocks of
     * sendTradeData read it. Once set, it ends the polling loop and keeps sendTradeData from
     * posting a second failure.
     */
    private volatile boolean macTimeout;//读卡器获取mac超时


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_transaction_layout);
        setupView();
        // The trade starts at once, so opening this screen alone begins the purchase.
        trade();
    }


    /**
     * 交易
     */
    private void trade() {
        //是否联网
        if (!MeTools.isNetAvail(this)){
            // Even early failures go through the handler, so the failure screen opens by the same
            // single path as every other outcome.
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.network_not_connected));
            return;
        }
        //閱讀器是否在線
        if (AppContext.posExist){
            startTrade();
        }else {
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.device_out));
        }
    }

    private void startTrade(){
        // Guards against a second concurrent send; the flag is cleared only in the handler, after
        // the first result.
        if(!isSending) {
            // 60000 ms with 1000 ms ticks: onTick updates the counter about once a second, and
            // onFinish reports a network error if no result has arrived.
            mc = new MyCountDown(60000L, 1000L);
            mc.start();
            isSending = true;

            // The network exchange and the MAC polling block, so they run off the main thread.
            new Thread() {
                @Override
                public void run() {
                    try {
                        sendTradeData();
                    } catch (Exception e) {
                        // Anything escaping sendTradeData is reported with the code ":N29".
                        UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":N29");
                    }
                }
            }.start();
        }
    }



    /**
     * Main-thread flag that lets the handler act on only one message. The timer, the reader
     * callback and the worker can all post, and each later post is dropped.
     */
    private boolean resultHandled;

    /**
     * Runs on the main thread. Only the first message is handled: it clears isSending, marks
     * orders for refresh and stops the countdown before the result screen opens.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (resultHandled) {
                return;
            }
            resultHandled = true;
            //通知发送完成,没发送完成不能继续下一次
            isSending = false;
            AppContext.updateOrders = true;
            if (mc != null){
                mc.cancel();
            }
            switch (msg.what) {
                case TRADE_SUCCESS:
                    // The success path passes the reference number stored by the worker; that
                    // write happens before the message is posted, so it is visible here.
                    Intent i = new Intent(N38KcTrading.this, N38Sign.class);
                    i.putExtra("signFlag", 2);
                    i.putExtra("uniqueSrc", (String)msg.obj);
                    i.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
                    i.putExtra("activity_flag", "kc");
                    startActivity(i);
                    finish();
                    break;
                case TRADE_FAILED:
                    // A message without an object shows an empty error text rather than failing
                    // the cast.
                    tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Opens the shared result screen in its "fail" state and closes this one, so back does not
     * return to a finished trade.
     */
    private void tradeFailedStatus(String errMsg) {
        Intent intent = new Intent(N38KcTrading.this, UIKcSuccessOrFail.class);
        intent.putExtra("state", "fail");
        intent.putExtra("errMsg", errMsg);
        startActivity(intent);
        finish();
    }

    private void setupView(){
        second = (TextView)findViewById(R.id.second);
    }



    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Goes back to entry for another card: VIP flag "S" or "Y" selects the VIP screen with
            // its content, and any other value selects the plain screen.
            case R.id.swipe_continue:
                if(TextUtils.equals("S", AppContext.getVipFlag())
                        ||TextUtils.equals("Y", AppContext.getVipFlag())){
                    Intent intent = new Intent(this, ConsumeScreenVip.class);
                    intent.putExtra("content", AppContext.getVipContent());
                    startActivity(intent);
                }else{
                    Intent i = new Intent(this, ConsumeScreen.class);
                    startActivity(i);
                }
                finish();
                break;
            case R.id.contact:
                ContactDialog contactDialog = new ContactDialog(this, R.style.check_device_dialog);
                contactDialog.show();
                break;
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are swallowed so they cannot affect the screen during a trade.
        if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode//音量鍵屏蔽
                || KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
            return true;
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            // Back is refused with a toast while a send is in flight. Otherwise it returns to the
            // same entry screen as the continue button.
            if (isSending){
                MeTools.showToast(this, getString(R.string.trading));
            }else {
                if (TextUtils.equals("S", AppContext.getVipFlag())
                        ||TextUtils.equals("Y", AppContext.getVipFlag())) {
                    Intent intent = new Intent(this, ConsumeScreenVip.class);
                    intent.putExtra("content", AppContext.getVipContent());
                    startActivity(intent);
                } else {
                    startActivity(new Intent(this, ConsumeScreen.class));
                }
                finish();
            }
            return true;
        } else{
            return super.onKeyDown(keyCode, event);
        }
    }



    /**
     * 交易过程
     */
    private void sendTradeData() {
        //组织消息,发送消息
        ExtendPayBean extendPayBean = new ExtendPayBean();
        UnionPayBean unionPayBean = new UnionPayBean();

        // The processing code, currency, message type and operator below are fixed literals;
        // amount, trace number, batch, track data and terminal/store codes come from AppContext
        // state set before this screen.
        extendPayBean.setTransType(TransType.PURCHASE);
        //交易处理码
        unionPayBean.setProcessCode("000000");

        //金额
        unionPayBean.setAmount(AppContext.amount);

        //迹根编号
        unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
        // When the PIN block equals this literal, entry mode "022" is sent without PIN or security
        // control fields; otherwise entry mode is "021" and both are added.
        if ("2020202020202020".equals(AppContext.pinBlock)){
            unionPayBean.setPosEntryModeCode("022");
        }else {
            unionPayBean.setPosEntryModeCode("021");
            //pin
            unionPayBean.setPin(AppContext.pinBlock);
            //security Control Info
            unionPayBean.setSecurityControlInfo("2000000000000000");
        }
        //服务点条件码
        unionPayBean.setPosConditionCode("00");
        //二磁道
        unionPayBean.setTrack2(AppContext.track2Data);
        //商户终端ID
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        //商户ID(商户编号)
        unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
        //货币代码
        unionPayBean.setCurrencyCode("156");
        //消息类别码
        unionPayBean.setMsgTypeCode("22");

        unionPayBean.setBatchNo(AppContext.batchNo);
        //操作员
        unionPayBean.setOperator("01 ");
        //field63
        unionPayBean.setCustomField632(AppContext.getLocateData());

        extendPayBean.setUnionPayBean(unionPayBean);
        byte[] sendData;
        try {
            // Passing this activity gives the encoder access to generateMacWithPos; a
            // MacCheckException or a reader timeout during encoding lands in the catch blocks
            // below.
            sendData = PosMessageEncoder.encoding(extendPayBean, this);
            RequestTransBean requestTransBean = new RequestTransBean();
            //设备唯一标识
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();

            requestTransBean.setData(sendData);

            BusinessKcAccountImol businessTransImpl = new BusinessKcAccountImol();
            // timeTrace first holds the start time and then the round-trip duration: a start of
            // 5000 and an end of 5800 leave 800 ms.
            AppContext.timeTrace = System.currentTimeMillis();
            ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);
            AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;
            MeA.i("mobile response Code:" + responseTransBean.responseCode);
            /*
             * 返回码：
             * 1、"00"：交易成功
             * 2、"01"、"02"：MAC验证错误
             * 3、其余的都是系统错误
             */
            if ("00".equals(responseTransBean.responseCode)) {
                UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
                MeA.i("trade response Code:" + resUnionPayBean.responseCode);
                if ("00".equals(resUnionPayBean.getResponseCode())) {
                    //终端结算日期
                    String settle = resUnionPayBean.getDateSettlement();
                    // A missing settlement date or reference number is replaced by a fixed
                    // literal, so the success message is never built from null.
                    if (settle == null) {
                        settle = "1111";
                    }

                    //检索参考号
                    String refNo = resUnionPayBean.getRetrievalReferenceNumber();
                    if (refNo == null) {
                        refNo = "203671381757";
                    }
                    retrievalReferenceNumber = refNo;
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS, settle + retrievalReferenceNumber);
                }else {
                    // Failure text for the inner response code is looked up from the message map
                    // under CodeType.TRANS.
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, AppContext.mEMsgCodeMap.getByCode(resUnionPayBean.getResponseCode(), CodeType.TRANS));
                }
            }else if ("01".equals(responseTransBean.responseCode)||"02".equals(responseTransBean.responseCode)){
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            }else {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
            }
        } catch (TimeOutException e) {
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_net));
        } catch (MacCheckException e) {
            // After a reader MAC timeout its failure is already shown.
            if (macTimeout) {
                return;
            }
            // errorType 1 maps to the phone MAC error; any other type maps to the 8583 MAC error.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_msg_8583_mac));
            }
        } catch (Exception e) {
            MeA.e("fatal err:", e);
            // Other exceptions report ":N30" unless a reader MAC timeout has already been
            // reported.
            if (!macTimeout) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":N30");
            }
        }
    }

    //判斷是否需要多發一次基站信息
    private boolean needSendBaseStationInfo() {
        // Returns true, and refreshes the stored time, when no time is stored, when the stored
        // date is not today, or when the current time has crossed the next boundary after the
        // stored time. Sent at 13:00 and now 19:00 gives true. Sent at 13:00 and now 17:00 gives
        // false. Sent at 19:00 or at 05:00 gives false for the rest of the day.
        boolean needSend = true;
        //上次發送基站信息的時間
        String sendTime = AppContext.getLastLocateTime();
        MeA.i("field63 sendTime:" + sendTime);
        if ("".equals(sendTime)){
            AppContext.setLastLocateTime(this);
            MeA.i("no send time saved! sending..");
        }else {
            // The stored value is split on a space, so it must hold a "yyyy-MM-dd" date before the
            // space and an "HH:mm:ss" time after it.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String nowDate = sdf.format(new Date());
            String sendDate = sendTime.split(" ")[0];
            if (!nowDate.equals(sendDate)){
                AppContext.setLastLocateTime(this);
                MeA.i("no current day! sending..");
            }else {
                SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss", Locale.US);
                Date sendTimed = null;
                Date nowTimed = null;
                Date timeCompare18 = null;
                Date timeCompare12 = null;
                Date timeCompare06 = null;
                try {
                    sendTimed = sdf1.parse(sendTime.split(" ")[1]);
                    // Now is formatted and parsed back so that it shares the same base day as the
                    // parsed stored time and the boundary times; only the time of day is compared.
                    nowTimed = sdf1.parse(sdf1.format(new Date()));
                    timeCompare18 = sdf1.parse("18:00:00");
                    timeCompare12 = sdf1.parse("12:00:00");
                    timeCompare06 = sdf1.parse("06:00:00");
                } catch (ParseException e) {
                    MeA.e("Trading-6", e);
                }
                // Date.compareTo returns -1 only when the boundary is strictly earlier, so a
                // stored time of exactly 18:00:00 falls into the 12:00–18:00 branch.
                if (timeCompare18.compareTo(sendTimed) == -1){
                    MeA.i("send time > 18:00!");
                    needSend = false;

                }else if (timeCompare12.compareTo(sendTimed) == -1){
                    if (timeCompare18.compareTo(nowTimed) == -1){
                        AppContext.setLastLocateTime(this);
                        MeA.i("send time 12:00 - 18:00 and now time > 18:00 sending..");
                    }else {
                        MeA.i("send time 12:00 - 18:00 and now time < 18:00");
                        needSend = false;
                    }
                }else if (timeCompare06.compareTo(sendTimed) == -1){
                    if (timeCompare12.compareTo(nowTimed) == -1){
                        AppContext.setLastLocateTime(this);
                        MeA.i("send time 06:00 - 12:00 and now time > 12:00  sending..");
                    }else {
                        MeA.i("send time 06:00 - 12:00 and now time < 12:00");
                        needSend = false;
                    }
                }else {
                    needSend = false;
                }
            }
        }


        return needSend;
    }

    /**
     * 調用pos計算mac
     * @param macXORSource mac
     * @return String
     */
    @Override
    public String generateMacWithPos(String macXORSource) {
        // Both fields are cleared so that a value left from an earlier call cannot be returned for
        // this one.
        oldMac = null;
        mac = null;
        AppContext.deviceDao.getMACValue(macXORSource, 3, new EventListener.MacListener() {
            @Override
            public void isTimeout(boolean isTimeout) {
                if (isTimeout) {
                    macTimeout = true;
                    // On a reader timeout the failure is posted from the callback, and macTimeout
                    // ends the polling loop early.
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_device_out));
                    oldMac = null;
                }
            }

            @Override
            public void getMacValue(String s) {
                oldMac = s;
                MeA.i("call back oldMac" + oldMac);
            }
        });
        int i = 0;
        // At most 101 polls of 200 ms, about 20.2 seconds. If the reader never answers, mac stays
        // null and null is returned.
        while (i <= 100 && !macTimeout) {
            try {
                Thread.sleep(200);
                MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);
                // Both fields are cleared at the start of the call, so only a value delivered for
                // this call ends the wait.
                if (oldMac != null) {
                    mac = oldMac;
                    break;
                }
                i++;
            } catch (InterruptedException e) {
                // 被中断时不计次数，继续等待
            }
        }
        MeA.i("generate mac: " + mac);
        return mac;
    }



    //定时，60s一个循环
    class MyCountDown extends CountDownTimer {

        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 59400 ms remaining shows as 59.
            long second_time = millisUntilFinished / 1000;
            second.setText(second_time + "");
            // While an N38 reader is absent, a failure is posted on every tick, but the handler
            // acts only on the first.
            if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38
                    && !AppContext.posExist) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.device_out));
            }
        }

        @Override
        public void onFinish() {
            second.setText("0");
            // Reaching zero is treated as a network failure; this is ignored if a result was
            // already handled.
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_net));
        }
    }



    @Override
    protected void onDestroy() {
        if (mc != null) {
            mc.cancel();
        }
        // Pending messages are dropped so no result screen is started after this activity is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
