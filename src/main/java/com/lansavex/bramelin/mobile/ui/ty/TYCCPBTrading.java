/*
 * Runs a credit card repayment on the device: it builds an ISO 8583 request from card and session
 * data held in AppContext, sends it to the backend on a worker thread, and shows success or
 * failure on the same screen. onCreate starts a 60-second countdown and the worker thread
 * together. The worker thread never touches views. It reports each outcome as one Message to the
 * main-thread handler, which calls tradeSuccessStatus or tradeFailedStatus. The activity is also
 * passed to the encoder and decoder as the InteractWithPos, so generateMacWithPos blocks whichever
 * thread calls it until the card device's MAC callback answers. The sending flag is shared by all
 * of these paths and decides whether the back key may leave the screen.
 */
package com.lansavex.bramelin.mobile.ui.ty;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.client.bean.request.RequestTransBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.lansavex.bramelin.mobile.client.business.BusinessCCPBImpl;
import com.lansavex.bramelin.mobile.client.core.TimeOutException;
import com.lansavex.bramelin.mobile.iso8583.ExtendPayBean;
import com.lansavex.bramelin.mobile.iso8583.InteractWithPos;
import com.lansavex.bramelin.mobile.iso8583.PosMessageDecoder;
import com.lansavex.bramelin.mobile.iso8583.PosMessageEncoder;
import com.lansavex.bramelin.mobile.iso8583.UnionPayBean;
import com.lansavex.bramelin.mobile.iso8583.utils.MacCheckException;
import com.lansavex.bramelin.mobile.iso8583.utils.TransType;
import com.lansavex.bramelin.mobile.ui.MeUINavi;
import com.lansavex.bramelin.mobile.ui.common.CCPBInputAmount;
import com.lansavex.bramelin.mobile.ui.common.CCPBMain;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.lansavex.bramelin.mobile.utils.vo.MeNaviPage;
import com.whty.lfmposlib.listener.CalcMacListener;
import com.whty.lfmposlib.listener.PBOCOnlineDataProcessListener;
import com.whty.lfmposlib.util.OnlineDataProcessResult;
import com.whty.lfmposlib.util.PBOCOnlineData;

import java.io.UnsupportedEncodingException;

/**
 * 信用卡还款交易界面：发送交易数据到后台，并显示交易结果
 */

public class TYCCPBTrading extends Activity implements View.OnClickListener, InteractWithPos {

    /**
     * Message.what codes posted from the worker threads; each value selects exactly one branch in
     * handleMessage.
     */
    private static final int TRADE_SUCCESS = 0;
    private static final int TRADE_FAILED = -1;
    private static final int TIME_OUT = -2;
    private static final int TRADE_AFTER_FAILED = -101;
    private static final int MAC_ERROR_PHONE = -6;
    private static final int MAC_ERROR_MSG8583 = -7;

    private RelativeLayout payBackingLayout;
    private RelativeLayout paybackResultLayout;
    private TextView countDown;
    private MyCountDown mc;
    private TextView transactionResult;

    /**
     * mac is what generateMacWithPos returns. oldMac and macFailed are written from the device
     * callback and read by the polling loop, so they are volatile.
     */
    private String mac = null;
    private volatile String oldMac = null;
    private volatile boolean macFailed = false;
    /**
     * Starts true, so the back key is refused from the moment the screen opens. It turns false
     * once any result is shown, on the no-network path, or when the MAC wait is interrupted.
     */
    private boolean sending = true;
    /**
     * Holds field 39 of the decoded reply and stays "99" until a reply is decoded. It is passed to
     * the card in processIcCard.
     */
    private String responseCode = "99";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_ccpb_transaction_layout);
        setupView();
        // setupView must run first, because the no-network branch of startBusiness calls
        // tradeFailedStatus at once, and that writes to the views.
        startBusiness();
    }

    private void setupView() {
        payBackingLayout = (RelativeLayout) findViewById(R.id.payback_ing_layout);
        paybackResultLayout = (RelativeLayout) findViewById(R.id.payback_result_layout);
        countDown = (TextView) findViewById(R.id.second_change);
        transactionResult = (TextView) findViewById(R.id.transaction_result);
        findViewById(R.id.swipe_continue).setOnClickListener(this);
        findViewById(R.id.result_back).setOnClickListener(this);
    }

    private void startBusiness() {
        if(MeTools.isNetAvail(this)) {
            //如果网络可用，启动计时线程， 60秒后取消任务
            mc = new MyCountDown(60000, 1000);
            mc.start();
            // The send blocks on the network and on the MAC wait, so it runs here and reports back
            // only through handler messages.
            new Thread() {     // 启动发送交易数据的线程
                public void run() {
                    sendTradeData();
                };
            }.start();
        } else {
            // No worker thread or timer is started here, so sending is cleared directly and mc
            // stays null.
            sending = false;
            tradeFailedStatus(getString(R.string.network_not_connected));
        }
    }

    /**
     * 交易后台处理线程， 负责构造并发送8583报文数据，处理后台响应
     */
    private void sendTradeData() {
        // Every path through the try and catch blocks posts exactly one message to the handler.
        try {
            /**
             * 第一步： 构造8583域银行数据
             */

            //中间转类
            UnionPayBean unionPayBean = new UnionPayBean();

            // 域22=检测刷卡类型
            if("MAGNETIC_CARD".equals(AppContext.cardType)) {  // 检测刷卡类型
                // The PIN block is compared with the all-F value to choose the entry mode. The PIN
                // and security control fields are set only in the with-PIN branch.
                if("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {  // 无密码刷卡
                    unionPayBean.setPosEntryModeCode("022");
                } else {    // 有密码刷卡
                    unionPayBean.setPosEntryModeCode("021");
                    unionPayBean.setPin(AppContext.pinBlock);
                    unionPayBean.setSecurityControlInfo("1000000000000000");
                }
            } else if("IC_CARD".equals(AppContext.cardType)){
                if("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {  // 无密码刷卡
                    unionPayBean.setPosEntryModeCode("052");
                } else {        // 有密码
                    unionPayBean.setPosEntryModeCode("051");
                    unionPayBean.setPosPinCaptureCode("12");    // 捕获码
                    unionPayBean.setPin(AppContext.pinBlock);
                    unionPayBean.setSecurityControlInfo("1000000000000000");
                }

                unionPayBean.setDateExpiration(AppContext.validity);
                unionPayBean.setCardSequenceNumber(AppContext.panSerial);
                unionPayBean.setICSystemRelated(AppContext.field55);
                unionPayBean.setNetMngInfoCode("000");
                unionPayBean.setTerminalAbility("5");
                unionPayBean.setCardConditionCode("0");
            }

            // These fields are set for every card type.
            unionPayBean.setAmount(AppContext.amount);                         // 域4 = 消费金额
            unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);   // 域11 = 流水号
            unionPayBean.setPosConditionCode("00");                              // 域25 = 00
            unionPayBean.setTrack2(AppContext.track2Data);                               // 域35 = 第二磁道
            unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());       // 域41 = 终端号
            unionPayBean.setCardAcceptorId(AppContext.getStoreCode());                 // 域42 = 商户号
            unionPayBean.setAdditionalData48(AppContext.creditCardNoField48);           // 域48 = 贷记卡卡号
            unionPayBean.setCurrencyCode("156");
            unionPayBean.setProcessCode("003000");                               // 域3 = 处理码
            unionPayBean.setMsgTypeCode("22");                                   // 消息类型= 正常交易
            unionPayBean.setBatchNo(AppContext.batchNo);                                   // 批次号
            // isBigBankCCPB 时携带 idNoForCCPB
            if (AppContext.isBigBankCCPB) {
                // Set only when isBigBankCCPB is true; otherwise the source batch number is left
                // unset.
                unionPayBean.setSourceBatchNo(AppContext.idNoForCCPB);
            }
            ExtendPayBean extendPayBean = new ExtendPayBean();
            extendPayBean.setUnionPayBean(unionPayBean);
            extendPayBean.setTransType(TransType.CREDIT_CARD_PAY);              // 交易类型 = 贷记卡消费类型
            /**
             * 第二步：编码8583报文数据
             */
            byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);
            /**
             * 第三步：构造后台交易请求
             */
            //发送后台的请求BEAN
            RequestTransBean requestTransBean = new RequestTransBean();
            // Session credentials from AppContext travel beside the encoded bytes. printLog masks
            // the keys.
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(sendData);
            /**
             * 第四步：发送data 域数据
             */
            printLog(requestTransBean);
            BusinessCCPBImpl businessCCPBImpl = new BusinessCCPBImpl();
            // Blocks until the backend answers. TimeOutException and MacCheckException thrown by
            // the send, encode or decode steps land in the matching catch blocks below.
            ResponseTransBean responseTransBean = businessCCPBImpl.send(requestTransBean);

            // 解析 ResponseTransBean 获得相关响应参数
            if ("00".equals(responseTransBean.responseCode)) {    // 交易成功处理
                //解析8583 报文
                UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
                // Stored before branching so that processIcCard can hand the same code back to the
                // card.
                responseCode = resBean.getResponseCode();

                // The check has two levels: the outer code comes from the transport reply and this
                // one is field 39 of the decoded message. For example, outer "00" with field 39
                // "51" takes the else branch and looks up "51" under CodeType.CCPB.
                if ("00".equals(resBean.getResponseCode())) {       // 域39 为00 是成功
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else {                // 交易失败 发送信息
					String errorMsg = AppContext.mEMsgCodeMap.getByCode(resBean.getResponseCode(), CodeType.CCPB);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
                }
            } else if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)) {
                //MAC 校验失败
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else if ("10".equals(responseTransBean.responseCode)) {
                // 超时
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_trade_time_out));
            } else {
                // Reached for any outer code other than 00, 01, 02 and 10.
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
            }
        } catch (TimeOutException e) {
            MeA.e("Trading failed-2", e);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch(MacCheckException e) {
            MeA.e("Trading failed-2", e);
            // MAC 校验失败的错误类型为本地校验（type 为1）
            if(1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception e) {
            MeA.e("Trading failed-2", e);
            // The catch-all comes last, so the timeout and MAC cases above get their own messages
            // first.
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
        }
    }

    private void printLog(RequestTransBean requestTransBean) {
        // Only the operator code, field5, batch number, store and terminal codes, trace number,
        // amount and PAN serial are written in clear text.
        StringBuffer sb = new StringBuffer();
        // 密钥、磁道和密码数据不写入日志
        sb.append("requestTransBean.operatorCode" + ":" + requestTransBean.operatorCode)
                .append("  requestTransBean.macKey : " + "***")
                .append(" requestTransBean.loginKey " + "***")
                .append(" requestTransBean.field5 " + requestTransBean.field5)
                .append(" .idNoForCCPB " + "***")
                .append(" .batchNo " + AppContext.batchNo)
                .append(" .creditCardNoField48 " + "***")
                .append(" .getStoreCode " + AppContext.getStoreCode())
                .append(" .getTerminalCode " + AppContext.getTerminalCode())
                .append(" .track2Data " + "***")
                .append(" .systemTrackingNumber " + AppContext.systemTrackingNumber)
                .append(" .amount " + AppContext.amount)
                .append(" .field55 " + "***")
                .append(" .panSerial " + AppContext.panSerial)
                .append(" .validity " + "***")
                .append(" .pinBlock " + "***");
        MeA.i(sb.toString());
    }

    private void tradeAfterProcess() {
        // Only IC cards get post-trade processing; magnetic card trades end at the success view.
        if("IC_CARD".equals(AppContext.cardType)) {
            processIcCard();
        }
    }

    private void processIcCard() {
        // The device call runs on its own thread, and its errors come back as TRADE_AFTER_FAILED
        // messages.
        new Thread() {
            @Override
            public void run() {
                try {
                    PBOCOnlineData onlineData = new PBOCOnlineData();   // 设定onlineData对象
                    // This path runs only after TRADE_SUCCESS, so responseCode is "00" here. The
                    // original field 55 data is sent back with it.
                    onlineData.setAuthRespCode(responseCode);
                    onlineData.setOnlineData(AppContext.field55);
                    AppContext.lfMposApi.TYMposOnlineDataProcess(onlineData, new PBOCOnlineDataProcessListener() {
                        @Override
                        public void onPBOCOnlineDataProcess(OnlineDataProcessResult arg0) {
                            // The success callback only logs, so the success view already on
                            // screen stays.
                            Log.i("121212","onPBOCOnlineDataProcess");

                        }
                        @Override
                        public void onError(int errCode, String arg1) {
                            // The device error code is placed between the formatted prefix and the
                            // confirm-order text. The handler shows this through
                            // tradeFailedStatus, which replaces the success text.
                            UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":E58#") + errCode + getString(R.string.error_conform_order));
                        }
                    });
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":E59#") + getString(R.string.error_conform_order));
                    MeA.e("onlineDataProcess error:", e);
                }
            };
        }.start();
    }

    private void tradeSuccessStatus () {
        sending = false;
        // mc is null when the network check failed, so this guard is needed.
        if(null != mc) {
            mc.cancel();
        }
        // The in-progress layout is hidden and the result layout is shown. tradeFailedStatus does
        // the same, so a later message simply overwrites the result text.
        payBackingLayout.setVisibility(View.INVISIBLE);
        paybackResultLayout.setVisibility(View.VISIBLE);

        transactionResult.setText(R.string.ccpb_pay_result_ok);
        transactionResult.setTextColor(getResources().getColor(R.color.login_orange));
        transactionResult.setBackgroundResource(R.drawable.traded_success_bg);
    }

    private void tradeFailedStatus (String reason) {
        sending = false;
        if(null != mc) {
            mc.cancel();
        }
        payBackingLayout.setVisibility(View.INVISIBLE);
        paybackResultLayout.setVisibility(View.VISIBLE);

        // A null reason becomes "", so the format string never receives a null argument.
        if(TextUtils.isEmpty(reason)) {
            reason = "";
        }

        reason = getString(R.string.ccpb_pay_result_failed,reason);
        transactionResult.setText(reason);
        transactionResult.setTextColor(getResources().getColor(R.color.black));
        transactionResult.setBackgroundResource(R.drawable.check_blank_bg);
    }

    @Override
    public void onClick(View v) {
        Intent i;
        switch (v.getId()) {
            // Both buttons reset the TY device before finishing. Continue opens amount entry
            // again, and back opens the CCPB main screen.
            case R.id.swipe_continue:
                i = new Intent(TYCCPBTrading.this, CCPBInputAmount.class);
                startActivity(i);
                MeTools.resetDevice(MeDevizeType.TY);
                this.finish();
                break;
            case R.id.result_back:
                i = new Intent(TYCCPBTrading.this, CCPBMain.class);
                startActivity(i);
                MeTools.resetDevice(MeDevizeType.TY);
                finish();
                break;
            default :
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isHandled = true;
        // Volume keys are consumed by returning true without any action.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            //不响应音量键
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            // While sending, back only shows a toast. After a result, it opens the navigation page
            // with the TOOL page selected.
            if (sending) {
                MeTools.showToast(TYCCPBTrading.this,getString(R.string.trading));
            } else {
                Intent i = new Intent(this,MeUINavi.class);
                AppContext.mEWhichPage = MeNaviPage.TOOL;
                startActivity(i);
                finish();
            }
        } else {
            isHandled = super.onKeyDown(keyCode, event);
        }
        return isHandled;
    }

    // 生成与POS 相互验证的MAC码接口
    @Override
    public String generateMacWithPos(String macXORSource) {
        /**
         *  使用TYMposCalculateMac 生成MAC 码
         */
        macFailed = false;
        // All three fields are cleared so that a result left over from an earlier call cannot be
        // returned.
        oldMac = null;
        mac = null;
        // The hex source gets 16 zero characters (8 bytes after conversion) appended before it
        // goes to the device. The success callback decodes the result bytes as US-ASCII into
        // oldMac.
        AppContext.lfMposApi.TYMposCalculateMac(
                MeTools.hexString2ByteArray(macXORSource + "0000000000000000"),
                new CalcMacListener() {
                    @Override
                    public void onCalcMacSucc(byte[] macResult) {
                        try {
                            // If decoding fails, oldMac stays null and the loop below runs to its
                            // limit.
                            oldMac = new String(macResult, "US-ASCII");
                        } catch (UnsupportedEncodingException e) {
                        }
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        macFailed = true;
                    }
                });
        // Polls every 200 ms for up to 101 counted rounds, about 20 seconds. If the device reports
        // an error, the IllegalStateException is not caught here and leaves this method to the
        // caller.
        int index = 0;
        while(index <=100) {
            try {
                Thread.sleep(200);
                if (macFailed) {
                    throw new IllegalStateException("calc mac error");
                }
                // The callback fills oldMac asynchronously. Both fields are cleared first, so only
                // this call's result counts.
                if(null != oldMac) {
                    mac = oldMac;
                    break;
                }
                index ++;
            } catch (InterruptedException e) {
                sending = false;
                continue;
            }
        }
        // Returns null when the poll limit is reached without a result.
        return mac;
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer stops a later onFinish from writing to the views of a destroyed
        // activity.
        if (null != mc) {
            mc.cancel();
        }
        handler = null;
        super.onDestroy();
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every message, including failures, flags the pay-back data and history for refresh
            // and records the field 48 card number as the current card.
            sending = false;
            AppContext.needUpdatePayBackData = true;
            AppContext.whichCardNo = (AppContext.creditCardNoField48);

            AppContext.needUpdatePayBackHistory = true;     // 全部都是需要刷新的
            switch (msg.what) {
                case TRADE_SUCCESS:     // 交易成功
                    // IC processing starts before the success view is drawn. If it fails later,
                    // its TRADE_AFTER_FAILED message replaces that view's text.
                    tradeAfterProcess();
                    tradeSuccessStatus();
                    break;
                case TRADE_FAILED:      // 交易失败
                    // A missing obj is shown as an empty reason.
                    String error = (String) ((null == msg.obj)?"":msg.obj);
                    tradeFailedStatus(error);
                    break;
                case TRADE_AFTER_FAILED:    // 交易后处理失败
                    String error1 = (null == msg.obj) ?  "" : (((String) msg.obj));
                    tradeFailedStatus(error1);
                    break;
                case TIME_OUT:
                    // This uses the same text as the countdown's onFinish, so a network timeout
                    // and a screen timeout look the same.
                    tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
                    break;
                case MAC_ERROR_PHONE:
                    String errorPhone = getString(R.string.error_trade, getString(R.string.error_phone_mac));
                    tradeFailedStatus(errorPhone);
                    break;
                case MAC_ERROR_MSG8583:
                    String errorMsg8583 = getString(R.string.error_trade, getString(R.string.error_msg_8583_mac));
                    tradeFailedStatus(errorMsg8583);
                    break;
            }
        };
    };

    class MyCountDown extends CountDownTimer {
        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }
        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 59999 ms remaining shows as 59.
            long left = millisUntilFinished / 1000;
            countDown.setText("" + left);
        }
        @Override
        public void onFinish() {
            countDown.setText("0");
            if(null != mc) {
                mc.cancel();
            }
            // This only updates the screen and does not stop the worker thread. A reply that
            // arrives later still reaches the handler and replaces this text.
            tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));

        }
    }
}
