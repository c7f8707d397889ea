/*
 * Runs a card balance inquiry. On start it checks the network and the Bluetooth card device link,
 * then starts a 60-second countdown and a worker thread. The thread builds an ISO 8583 balance
 * request from card data held in AppContext, has the device compute its MAC, sends it, decodes the
 * reply and posts a result code to the handler. The handler, on the main thread, swaps to the
 * success or failure layout. For IC cards it also hands the host response code back to the device.
 * The `sending` flag, shared by the worker results, the countdown and the back key, decides which
 * result counts.
 */
package com.lansavex.bramelin.mobile.ui.dl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldalia.p27.lib.lefu.CalcMacListener;
import com.zaldalia.p27.lib.lefu.OnlineDataProcessResult;
import com.zaldalia.p27.lib.lefu.PBOCOnlineData;
import com.zaldalia.p27.lib.lefu.PBOCOnlineDataProcessListener;
import com.zaldalia.p27.lib.util.DCCharUtils;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.client.bean.request.RequestTransBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.lansavex.bramelin.mobile.client.business.BusinessBSImpl;
import com.lansavex.bramelin.mobile.client.core.TimeOutException;
import com.lansavex.bramelin.mobile.iso8583.ExtendPayBean;
import com.lansavex.bramelin.mobile.iso8583.InteractWithPos;
import com.lansavex.bramelin.mobile.iso8583.PosMessageDecoder;
import com.lansavex.bramelin.mobile.iso8583.PosMessageEncoder;
import com.lansavex.bramelin.mobile.iso8583.UnionPayBean;
import com.lansavex.bramelin.mobile.iso8583.utils.MacCheckException;
import com.lansavex.bramelin.mobile.iso8583.utils.TransType;
import com.lansavex.bramelin.mobile.ui.MeUINavi;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.lansavex.bramelin.mobile.utils.vo.MeNaviPage;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 余额查询类实现
 */
public class DLBalanceQuery extends Activity implements InteractWithPos,View.OnClickListener {
    
    private RelativeLayout balancingLayout;//余额查询等待状态布局
    private RelativeLayout balanceResultLayout;//余额查询结果状态布局
    
    private MyCountDown mc;//倒计时类
    private TextView countDown;
    
    private TextView transactionResult;//交易结果text
    private Button resultBack;//返回按钮
    
    /**
     * Written from the device's MAC callbacks and read by the polling loop in generateMacWithPos,
     * so they are volatile; `mac` is only set once the loop has seen a value.
     */
    private volatile String oldMac = null;//计算的mac字符串
    private volatile String mac = null;//用来判断第一次计算mac,防止多次计算mac时,查找上次保存的结果出错
    private volatile boolean macFailed = false;
    
    /**
     * Values for Message.what posted to the handler; only TRADE_AFTER_FAILED is still handled
     * after `sending` has been cleared.
     */
    private static final int TRADE_SUCCESS = 0x00; //交易成功
    private static final int TRADE_FAILED = -1; //交易失败
    private static final int TIME_OUT = -2; //连接超时
    private static final int MAC_ERROR_PHONE = -6; //手机端mac校验错误
    private static final int MAC_ERROR_MSG8583 = -7; //返回包中mac校验错误
    private static final int TRADE_AFTER_FAILED = -101;//IC卡后续处理失败
    
    /**
     * Response code from the decoded reply; processIcCard later passes it to the device, and it
     * stays null if no reply was decoded.
     */
    private String responseCode;
    /**
     * Already formatted by formatBalance, including the currency sign and any minus sign, ready to
     * display.
     */
    private String cardBalance;//余额(直接元为单位)

    /**
     * Set true just before the worker starts; cleared by the handler or the countdown. While true,
     * the back key is blocked and worker results are accepted.
     */
    private boolean sending = false;//交易状态,true为正在交易,false非交易状态

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_balance_query);
        this.setupView();
        this.startBusiness();
    }

    /**
     * 初始化余额查询界面
     */
    private void setupView() {
        balancingLayout = (RelativeLayout) this.findViewById(R.id.balance_ing_layout);
        balanceResultLayout = (RelativeLayout) this.findViewById(R.id.balance_result_layout);

        countDown = (TextView) this.findViewById(R.id.second_change);
        transactionResult = (TextView) this.findViewById(R.id.transaction_result);
        //操作完成之后点击返回
        resultBack = (Button) this.findViewById(R.id.result_back);
        resultBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(DLBalanceQuery.this,MeUINavi.class);
                // The target page is stored in AppContext before the navigation activity is
                // started; the back key and onClick do the same.
                AppContext.mEWhichPage = MeNaviPage.TOOL;
                startActivity(i);
                finish();
            }
        });
        
    }

    /**
     * 开始执行余额查询
     */
    private void startBusiness() {
        // If either check fails, the failure screen is shown directly via tradeFailedStatus. The
        // countdown (mc) has not been created yet, and tradeFailedProcess would cancel it.
        final boolean isNetAvali = MeTools.isNetAvail(this);
        if (isNetAvali) {
            final boolean btLink = MeTools.checkBtLink(MeDevizeType.DL);
            if (btLink) {
                mc = new MyCountDown(60000,1000);
                mc.start();
                // Must be true before the thread starts; otherwise the handler would drop the
                // worker's first result.
                sending = true;
                new Thread() {
                    public void run() {
                        try {
                            requestTrxPurchase();
                        } catch (Exception e) {
                            // Anything escaping requestTrxPurchase is reported as a plain failure,
                            // with ":E27" as the reason text.
                            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E27");
                        }
                    };
                }.start();
            } else {
                this.tradeFailedStatus(this.getString(R.string.device_out));
            }
        } else {
            this.tradeFailedStatus(this.getString(R.string.network_not_connected));
        }
    }

    @Override
    public String generateMacWithPos(String macXORSource) {
        oldMac = null;
        mac = null;
        macFailed = false;
        // Sixteen hex zeros (8 bytes) are appended to the XOR source before it is converted to
        // bytes and handed to the device.
        AppContext.dlController.calculateMac(
                MeTools.hexString2ByteArray(macXORSource + "0000000000000000"),
                new CalcMacListener() {

                    @Override
                    public void onError(int arg0, String arg1) {
                        macFailed = true;
                    }

                    @Override
                    public void onCalcMacSucc(byte[] arg) {
                        oldMac = DCCharUtils.showResult16Str(arg);
                    }
                });
        // Polls every 200 ms for up to 101 rounds, about 20 s in all, because calculateMac reports
        // its result through a callback. Both values are cleared before the request, so a later
        // call does not pick up the previous transaction's value. If no value arrives in time,
        // null is returned.
        for (int i = 0; i <= 100; i++) {
            try {
                Thread.sleep(200);
                if (macFailed) {
                    // Only InterruptedException is caught below, so this exception leaves the
                    // method at once rather than waiting out the remaining rounds.
                    throw new IllegalStateException("MAC calculation failed");
                }
                if (oldMac != null) {
                    mac = oldMac;
                    break;
                }
            } catch (InterruptedException e) {
                //被中断时不计入等待次数
                i--;
            }
        }
        return mac;
    }

    public void requestTrxPurchase() {
        // Runs on the worker thread and blocks on both the device MAC and the network call. Every
        // outcome ends in exactly one handler message.
        UnionPayBean unionPayBean = new UnionPayBean();
        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
             // The all-F PIN block is treated as "no PIN" (see the code's own comment). The entry
             // mode then differs between the no-PIN and PIN cases, and PIN data is only attached
             // when a PIN exists. A card type other than the two named here gets no entry mode at
             // all.
             if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                //如果pin为空
                unionPayBean.setPosEntryModeCode("022");
            } else {
                unionPayBean.setPosEntryModeCode("021");
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
        }else if ("IC_CARD".equals(AppContext.cardType)) {
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                //如果pin为空
                unionPayBean.setPosEntryModeCode("052");
            } else {
                unionPayBean.setPosEntryModeCode("051");
                unionPayBean.setPosPinCaptureCode("12");
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            } 
            //55域，IC卡上送field
            unionPayBean.setPan(AppContext.debitCardNoField2);
            unionPayBean.setDateExpiration(AppContext.validity);
            unionPayBean.setCardSequenceNumber(AppContext.panSerial);
            unionPayBean.setICSystemRelated(AppContext.field55);
            unionPayBean.setNetMngInfoCode("000");
            unionPayBean.setTerminalAbility("5");
            unionPayBean.setCardConditionCode("0");
        } 
        // These fields are set for every card type, after the card-specific ones.
        unionPayBean.setProcessCode("310000");
        unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
        unionPayBean.setPosConditionCode("00");
        unionPayBean.setTrack2(AppContext.track2Data);
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
        unionPayBean.setCurrencyCode("156");
        unionPayBean.setMsgTypeCode("01");
        unionPayBean.setBatchNo(AppContext.batchNo);
        unionPayBean.setOperator("01 ");
        //transType设置为TransType.BALANCE
        ExtendPayBean extendPayBean = new ExtendPayBean();
        extendPayBean.setUnionPayBean(unionPayBean);
        extendPayBean.setTransType(TransType.BALANCE);
        try {
            // The encoder is given this activity as its InteractWithPos, which supplies
            // generateMacWithPos.
            byte[] data8583 = PosMessageEncoder.encoding(extendPayBean, this);
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(data8583);
            BusinessBSImpl job = new BusinessBSImpl();
            ResponseTransBean transBean = job.send(requestTransBean);
            // The first code is the transport-level result from BusinessBSImpl: "00" means a reply
            // was received and is decoded; "01"/"02" map to the phone MAC error text; "10" maps to
            // the timeout text; any other code maps to a generic error.
            if ("00".equals(transBean.responseCode)) {
                UnionPayBean resBean = PosMessageDecoder.decoding(
                        transBean.msg8583, this);
                this.responseCode = resBean.getResponseCode();
                if ("00".equals(this.responseCode)) {
                    // Set before TRADE_SUCCESS is posted, so the handler already finds it when
                    // tradeSuccessStatus displays it.
                    cardBalance = formatBalance(resBean.getAdditionalAmount());
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else {
                    // A host refusal is translated to text through the balance message table,
                    // keyed by the reply's response code.
                    String errorMsg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.BALANCE);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
                }
            } else if ("01".equals(transBean.responseCode)
                    || "02".equals(transBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,this.getString(R.string.error_phone_mac));
            } else if ("10".equals(transBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,this.getString(R.string.error_trade_time_out));
            } else {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, this.getString(R.string.error_other_code));
            }
        } catch (TimeOutException e) {
            MeA.e("Trading failed-2", e);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            MeA.e("Trading failed-2", e);
            // errorType 1 is reported as a phone-side MAC error; any other type as a MAC error in
            // the returned message.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception e) {
            MeA.e("Trading failed-2", e);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, this.getString(R.string.error_other_code));
        }
    }

    /**
     * 倒计时中交易成功后执行的处理
     */
    private void tradeSuccessProcess(){
        // For IC cards, the device post-processing runs in the background while the success screen
        // is shown at once; if it fails later, TRADE_AFTER_FAILED replaces that screen with a
        // failure.
        sending = false;
        mc.cancel();
        if ("IC_CARD".equals(AppContext.cardType)) {
            processIcCard();
        }
        this.tradeSuccessStatus();
    }

    /**
     * IC卡交易，上送55域数据
     */
    private void processIcCard(){
        // Sends the host response code to the device on a separate thread. The success callback
        // does nothing; a callback error or an exception posts TRADE_AFTER_FAILED, with ":E30#"
        // plus the device error code or ":E31" as the reason.
        new Thread(){
            @Override
            public void run(){
                try {
                    PBOCOnlineData onlineData = new PBOCOnlineData();
                    onlineData.authRespCode = responseCode; //写入交易响应码
                    AppContext.dlController.onlineDataProcess(
                            onlineData,
                            new PBOCOnlineDataProcessListener() {
                                public void onPBOCOnlineDataProcess(
                                        OnlineDataProcessResult arg0) { }
                                public void onError(int errorCode, String arg1) {
                                    UIHelper.sendMsgToHandler(
                                            handler,
                                            TRADE_AFTER_FAILED,
                                            getString(R.string.error_call_dev,":E30#") + errorCode);
                                }
                            } );
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(
                            handler,
                            TRADE_AFTER_FAILED,
                            getString(R.string.error_call_dev,":E31"));
                    MeA.e("onlineDataProcess error:", e);
                }
            }
        }.start();
    }
    
    /**
     * 查询成功展示余额结果
     */
    private void tradeSuccessStatus() {
        // Replaces the whole content view, so the fields bound by setupView no longer belong to
        // the visible layout.
        setContentView(R.layout.me_balance_query_result);
        ((TextView) this.findViewById(R.id.main_head_title))
        .setText(this.getString(R.string.yecx_result_title));
        ((TextView) this.findViewById(R.id.balance)).setText(cardBalance);
        // The displayed time is the phone's local time when the result is shown, not a time taken
        // from the reply.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ((TextView) this.findViewById(R.id.balance_time)).setText(sdf.format(new Date()));
        ((TextView) this.findViewById(R.id.balance_cardno)).setText(AppContext.debitCardNoForShow);
        this.findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        this.findViewById(R.id.main_head_back).setOnClickListener(this);
        this.findViewById(R.id.balance_return).setOnClickListener(this);

    }

    /**
     * 转换成带货币符号的金额
     * @param balance
     *            8583报文中返回的余额,取最后12位
     * @return 返回货币符号加余额
     */
    private String formatBalance(String balance) {
        // The last 12 digits are an amount in hundredths, and a 'D' just before them marks it
        // negative. For example, "D000000012345" gives 12345/100 = "123.45", then "-123.45",
        // returning "￥-123.45". A string shorter than 12 characters makes substring throw; that
        // exception is caught by requestTrxPurchase's generic catch.
        String balance1 = balance.substring(balance.length() - 12, balance.length());
        String cardBalance = String.format("%.2f",Double.parseDouble(balance1) / 100);
        if (balance.length() > 12 && balance.charAt(balance.length() - 13) == 'D') {
            cardBalance = "-" + cardBalance;
        }
        return "￥" + cardBalance;
    }

    /**
     * 交易失败后执行的处理
     * @param reason
     *            交易失败原因
     */
    private void tradeFailedProcess(String reason) {
        // Relies on mc being non-null, so it is only reached after startBusiness has started the
        // countdown.
        sending = false;
        mc.cancel();
        if ("IC_CARD".equals(AppContext.cardType)) {
            processIcCard();
        }
        this.tradeFailedStatus(reason);
    }

    /**
     * 界面改为交易失败界面
     * @param reason
     *            交易失败原因
     */
    private void tradeFailedStatus(String reason) {
        // Returns to the original layout and rebinds its views, then hides the waiting part and
        // shows the result part with the reason inserted into the balance_failed text.
        this.setContentView(R.layout.me_balance_query);
        this.setupView();
        balancingLayout.setVisibility(View.INVISIBLE);
        balanceResultLayout.setVisibility(View.VISIBLE);
        String string = getResources().getString(R.string.balance_failed, reason);
        transactionResult.setText(string);
        transactionResult.setTextColor(getResources().getColor(R.color.black));
    }

    /**
     * Created with the activity on the main thread, so all UI changes from worker results happen
     * there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A result that arrives after the countdown has already ended the query is dropped.
            if (!sending && msg.what != TRADE_AFTER_FAILED) {
                return;
            }
            sending = false;
            if (mc != null) {
                mc.cancel();
            }
            switch (msg.what) {
            case TRADE_SUCCESS:
                tradeSuccessProcess();
                break;
            case TRADE_FAILED:
                // A missing reason becomes an empty string before it is formatted into the failure
                // text.
                tradeFailedProcess((String)msg.obj == null ? "" : (String)msg.obj);
                break;
            case TRADE_AFTER_FAILED:
                // Uses tradeFailedStatus rather than tradeFailedProcess, so the IC post-processing
                // is not started again by its own failure.
                tradeFailedStatus((String)msg.obj == null ? "" : (String)msg.obj);
                break;    
            case TIME_OUT:
                tradeFailedProcess(getString(R.string.balance_out));
                break;
            case MAC_ERROR_PHONE:
                tradeFailedProcess(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                break;
            case MAC_ERROR_MSG8583:
                tradeFailedProcess(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                break;
            default:
                break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Both buttons on the success layout lead back to the navigation activity's tool page.
        switch (v.getId()) {
        case R.id.balance_return:
        case R.id.main_head_back:
            Intent i = new Intent(DLBalanceQuery.this,MeUINavi.class);
            AppContext.mEWhichPage = MeNaviPage.TOOL;
            startActivity(i);
            finish();
            break;
        default:
            break;
        }
    }

    /**
     * Inner class so it can update the countdown label and reach the activity's state and failure
     * handling.
     */
    class MyCountDown extends CountDownTimer {

        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            long second = millisUntilFinished/1000;
            countDown.setText("" + second);
        }

        @Override
        public void onFinish() {
            countDown.setText("0");
            // Clearing `sending` makes the handler drop any worker result that arrives later. For
            // IC cards, the failure path still runs processIcCard with whatever responseCode
            // holds.
            sending = false;
            if (mc != null) {
                mc.cancel();
            }
            tradeFailedProcess(getString(R.string.error_operator_timeout,getString(R.string.error_net)));
        }

    }
    
    /**
     * 点击返回时,根据交易状态进行处理
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed with no action. Back only leaves once no transaction is
        // running; otherwise it shows a toast. Other keys fall through to the default handling.
        boolean b = true;
        switch (keyCode) {
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        case KeyEvent.KEYCODE_VOLUME_UP:
            break;
        case KeyEvent.KEYCODE_BACK:
            if (sending) {
                MeTools.showToast(this, getString(R.string.trading));
            } else {
                Intent i = new Intent(DLBalanceQuery.this,MeUINavi.class);
                AppContext.mEWhichPage = MeNaviPage.TOOL;
                startActivity(i);
                finish();
            }
            break;
        default:
            b = super.onKeyDown(keyCode, event);
            break;
        }
        return b;
    }
    
    /**
     * 回收Handler资源
     */
    @Override
    protected void onDestroy() {
        // Stops the timer so onFinish cannot run its failure handling after the activity is gone.
        if (mc != null) {
            mc.cancel();
        }
        handler = null;
        super.onDestroy();
    }
}
