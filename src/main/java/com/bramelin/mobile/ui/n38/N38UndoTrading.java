/*
 * Runs a purchase void through the card reader and the server, and shows the outcome on one result
 * screen. onCreate checks the network and the reader. undoTrading then starts a 60-second
 * countdown and a worker thread that builds the void message from values held in AppContext,
 * encodes it, sends it and decodes the reply. Every outcome, including the countdown running out
 * and the reader dropping, is posted to handler as TRADE_SUCCESS or TRADE_FAILED, and
 * handleMessage switches the screen. The encoder and decoder receive this activity, whose
 * generateMacWithPos blocks the worker thread while it polls for the reader's MAC callback.
 */
package com.bramelin.mobile.ui.n38;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.welvimex.tech.api.dao.EventListener.MacListener;

import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.request.RequestTransBean;
import com.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.bramelin.mobile.client.business.BusinessTransImpl;
import com.bramelin.mobile.client.core1.TimeOutException;
import com.bramelin.mobile.iso8583.ExtendPayBean;
import com.bramelin.mobile.iso8583.InteractWithPos;
import com.bramelin.mobile.iso8583.PosMessageDecoder;
import com.bramelin.mobile.iso8583.PosMessageEncoder;
import com.bramelin.mobile.iso8583.UnionPayBean;
import com.bramelin.mobile.iso8583.utils.MacCheckException;
import com.bramelin.mobile.iso8583.utils.TransType;
import com.bramelin.mobile.ui.common.OrderScreen;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.bramelin.mobile.widget.ContactDialog;

/**
 * N38撤销交易
 */
public class N38UndoTrading extends Activity implements OnClickListener,InteractWithPos{

    private TextView tradeTitle;
    private ImageView transactionResult;
    private ImageView contact;
    private TextView second;
    private TextView secondLabel;
    private RelativeLayout contentRL;
    /**
     * True from undoTrading until handleMessage runs. It stops undoTrading from starting a second
     * send, and it makes the back key show a toast instead of closing the screen.
     */
    private boolean isSending;
    private TextView countDownLabel;
    private TextView failReason;
    private TextView failLabel;
    private Button backBtn;

    /**
     * Message codes for handler: a success carries no object, and a failure carries the text that
     * tradeFailedStatus shows.
     */
    private final static int TRADE_SUCCESS = 100;
    private final static int TRADE_FAILED = -100;
    /**
     * mac is the value that generateMacWithPos returns, and oldMac is written by the device
     * callback; the polling loop copies oldMac into mac.
     */
    private String mac = null;
    private String oldMac = null;
    // 读卡器获取mac超时
    private volatile boolean macTimeout;

    /**
     * The countdown for the current send, kept so that handleMessage and onDestroy can cancel it.
     */
    private MyCountDown mc;

    /**
     * Worker-thread, timer and device results all arrive here, so the view changes run on the
     * thread that created the activity.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Clearing isSending first makes the back key work again, and cancelling mc stops
            // further timeout or device-out posts once a result is shown.
            isSending = false;
            if(mc != null){
                mc.cancel();
            }
            switch (msg.what) {
                case TRADE_SUCCESS:
                    tradeSuccessStatus();
                    break;
                case TRADE_FAILED:
                    // A failure without text shows an empty reason.
                    tradeFailedStatus(msg.obj == null ? "" : (String)msg.obj);
                    break;
            }
        }
    };

    /**
     * Drives the visible seconds and also acts as the overall time limit for the send.
     */
    class MyCountDown extends CountDownTimer {
        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            N38UndoTrading.this.second.setText("0");
            // If the full time runs out with no result, the network error is shown.
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED,getString(R.string.error_net));
        }

        @Override
        public void onTick(long remainder) {
            // Whole seconds remaining; for example, 59400 ms left shows 59.
            long a = remainder / 1000;
            N38UndoTrading.this.second.setText(""+a);

            // With an N38 reader, each tick checks for the reader; a missing reader posts a
            // device-out failure, and handleMessage then cancels the timer so that later ticks
            // stop.
            if (AppContext.getCurrDevizeType() == DevizeType.N38 && !AppContext.posExist) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,getString(R.string.device_out));
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_layout);
        setupView();
        // The void starts as soon as the screen opens, with no confirmation step.
        startUndoTrading();
    }

    /**
     * 检查网络和设备后开始撤销
     */
    private void startUndoTrading(){
        // The network is checked before the reader, and either failure posts its own message
        // without sending anything.
        if(Tools.isNetAvail(this)){
            if(AppContext.posExist){
                undoTrading();
            }else{
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,getString(R.string.device_out));
            }
        }else{
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED,getString(R.string.network_not_connected));
        }
    }

    /**
     * 启动倒计时并在后台线程发送撤销数据
     */
    private void undoTrading(){
        // Does nothing while a send is in progress. The timer starts before the worker thread, so
        // a send that hangs still ends in the network error after 60 seconds.
        if (!isSending) {
            mc = new MyCountDown(60000L, 1000L);
            mc.start();
            isSending = true;
            new Thread(){
                @Override
                public void run() {
                    try {
                     sendUnTradingData();

                    }catch (Exception e) {
                        // Runtime exceptions thrown while the beans are built, before the inner
                        // try in sendUnTradingData, end up here with this short code as the
                        // reason.
                        UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":N31");
                    }
                }
            }.start();
        }
    }

    /**
     * 交易失败ui
     */
    private void tradeFailedStatus(String tradeFailMsg){
        // Hides the countdown and shows the error icon, the reason, the contact icon and the back
        // button.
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
        contact.setVisibility(View.VISIBLE);
        failReason.setText(tradeFailMsg);
    }

    /**
     * 交易成功ui
     */
    private void tradeSuccessStatus(){
        // Only a successful void sets AppContext.updateOrders; a failure leaves it unchanged.
        AppContext.updateOrders = true;
        contentRL.setBackgroundResource(R.drawable.traded_success_bg);
        tradeTitle.setText(getString(R.string.repeal_succecss));
        tradeTitle.setTextColor(Color.rgb(255, 108, 0));
        transactionResult.setVisibility(View.VISIBLE);
        transactionResult.setImageResource(R.drawable.success);
        countDownLabel.setVisibility(View.GONE);
        second.setVisibility(View.GONE);
        secondLabel.setVisibility(View.GONE);
        failLabel.setVisibility(View.GONE);
        failReason.setVisibility(View.GONE);
        backBtn.setVisibility(View.VISIBLE);
        // INVISIBLE hides the contact icon but keeps its layout space, unlike the GONE used for
        // the countdown views.
        contact.setVisibility(View.INVISIBLE);
    }

    private void setupView(){
        contentRL = (RelativeLayout) findViewById(R.id.content);
        tradeTitle = (TextView) findViewById(R.id.title);
        transactionResult = (ImageView) findViewById(R.id.transaction_result);
        contact = (ImageView) findViewById(R.id.contact);
        countDownLabel = (TextView) findViewById(R.id.count_down);
        second = (TextView) findViewById(R.id.second);
        secondLabel = (TextView) findViewById(R.id.secondLabel);
        backBtn = (Button) findViewById(R.id.swipe_continue);
        failLabel = (TextView) findViewById(R.id.fail_label);
        failReason = (TextView) findViewById(R.id.fail_reason);

        // Only the contact icon and the back button use this activity as their click listener.
        contact.setOnClickListener(this);
        backBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.contact:
                ContactDialog contactDialog = new ContactDialog(this, R.style.check_device_dialog);
                contactDialog.show();
                break;

            case R.id.swipe_continue:
                // Opens the order screen and finishes this one, so the result screen does not stay
                // on the back stack.
                startActivity(new Intent(this, OrderScreen.class));
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        // Volume keys return true without any action, so they are consumed.
        if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode || KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
            // 音量键被消费，不做处理
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            // Back is refused while isSending is true, so the screen cannot close during a send.
            if(isSending){
                Tools.showToast(this, getString(R.string.trading));
            }else{
                finish();
            }
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /**
     * 发送撤销数据
     */
    private void sendUnTradingData(){
        ExtendPayBean pb=new ExtendPayBean();
        UnionPayBean ub=new UnionPayBean();
        // The request is a purchase void built from values about the original transaction stored
        // in AppContext: amount, order number, batch number and trace number.
        pb.setTransType(TransType.PURCHASE_VOID);
        ub.setProcessCode("200000");
        ub.setAmount(AppContext.purchaseVoidAmount);
        ub.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
        //判断有无密码
        if("2020202020202020".equals(AppContext.pinBlock)){
            ub.setPosEntryModeCode("022");
        }else{
            ub.setPosEntryModeCode("021");
            ub.setPin(AppContext.pinBlock);
            ub.setSecurityControlInfo("2000000000000000");
        }
        ub.setPosConditionCode("00");
        ub.setTrack2(AppContext.track2Data);
        ub.setRetrievalReferenceNumber(AppContext.purchaseVoidOrderNo);
        ub.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        ub.setCardAcceptorId(AppContext.getStoreCode());
        ub.setCurrencyCode("156");
        ub.setMsgTypeCode("23");
        ub.setBatchNo(AppContext.batchNo);
        ub.setSourceBatchNo(AppContext.purchaseVoidbatchNo);
        ub.setSourcePosRequestId(AppContext.purchaseVoidTrackNo);
        pb.setUnionPayBean(ub);
        try{
            byte[] bt;
            // Encoding receives this activity and can block here while generateMacWithPos waits
            // for the reader.
            bt = PosMessageEncoder.encoding(pb, this);// 8583编码
            RequestTransBean dto = new RequestTransBean();
            dto.field5 = AppContext.getDevUniqueID();
            dto.loginKey = AppContext.getLoginKey();
            dto.macKey = AppContext.getMacKey();
            dto.operatorCode = AppContext.getOperatorCode();
            dto.setData(bt);
            BusinessTransImpl busTrans = new BusinessTransImpl();
            ResponseTransBean responseTransBean = busTrans.send(dto);
            // There are two levels of code: responseCode is the server's answer to the request,
            // and only when it is 00 is the embedded 8583 reply decoded and its own response code
            // checked.
            if ("00".equals(responseTransBean.responseCode)) {
                UnionPayBean decodeUnBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
                //响应码 判断是否成功
                if ("00".equals(decodeUnBean.getResponseCode())) {
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else { // 交易失败获取失败信息
                    // A reply code other than 00 is turned into text through msgCodeMap, using the
                    // transaction code type.
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED,AppContext.msgCodeMap.getByCode(decodeUnBean.getResponseCode(),CodeType.TRANS));
                }
            } else if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode) ) {
                // Server codes 01 and 02 both show the phone MAC error, and any other server code
                // shows the generic error.
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
            }
        } catch (TimeOutException e) {
            // A TimeOutException from the send shows the network error at once, without waiting
            // for the countdown.
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_net));
        } catch (MacCheckException e) {
            // After a reader MAC timeout its failure is already shown.
            if (macTimeout) {
                return;
            }
            // errorType 1 shows the phone MAC message, and any other type shows the 8583 MAC
            // message.
            if(1 == e.errorType){
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            }else{
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_msg_8583_mac));
            }
        } catch (Exception e) {
            // Any other exception is logged and shown with a short code as the reason.
            A.e("fatal err:", e);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":N32");
        }
    }



    /**
     * Asks the reader for a MAC over macSource and waits for it synchronously. Returns the
     * reader's result, or null if the reader reports a timeout or no result arrives before the
     * polling limit.
     */
    @Override
    public String generateMacWithPos(String macSource) {
        oldMac = null;
        mac = null;
        // The device answers through callbacks on another thread. They only store into oldMac,
        // and the loop below picks the value up.
        AppContext.deviceDao.getMACValue(macSource, 3, new MacListener() {
            @Override
            public void isTimeout(boolean timedOut) {
                if(timedOut){
                    // Setting macTimeout stops the polling loop, and it also makes the
                    // MacCheckException handler skip posting a second failure.
                    macTimeout = true;
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_device_out));
                    // A device timeout posts a failure and ends the polling loop.
                }
            }

            @Override
            public void getMacValue(String result) {
                oldMac = result;
                A.i("call back oldMac" + oldMac);

            }
        });

        // 轮询等待设备回调新的MAC值；被中断时不计次
        int i = 0;
        // At most 101 sleeps of 200 ms, about 20 seconds, before giving up with mac still null.
        // For example, a callback that arrives after 1.1 s is picked up on the sixth wake.
        while (i <= 100 && !macTimeout) {
            try {
                Thread.sleep(200);
                A.i("sleep oldMac" + oldMac + ",mac:" + mac);
                // Both fields are cleared at the start, so only this call's device result counts.
                if (oldMac != null) {
                    mac = oldMac;
                    break;
                }
                i++;
            } catch (InterruptedException e) {

            }
        }
        A.i("generate mac: " + mac);
        // Returns null when the reader timed out or the loop ran out of attempts.
        return mac;
    }

    @Override
    protected void onDestroy() {
        // Cancelling the countdown keeps onTick and onFinish from posting results after the
        // activity is destroyed.
        if (mc != null) {
            mc.cancel();
        }
        handler = null;
        super.onDestroy();
    }
}
