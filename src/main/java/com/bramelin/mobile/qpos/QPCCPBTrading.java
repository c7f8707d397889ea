/*
 * Runs one credit-card repayment on screen. It builds an ISO 8583 request from the card, PIN and
 * amount data held in AppContext, sends it on a worker thread, and shows success or failure. Each
 * path of sendTradeData ends by posting one status code to handler, which runs on the main thread,
 * swaps the layouts, stops the 60-second countdown and, for IC cards, passes the bank's answer
 * back to the card reader as tag 8A. The encoder receives this activity as its InteractWithPos,
 * whose generateMacWithPos asks the reader for a MAC and polls oldMac until the listener fills it.
 * The sending flag blocks the back key until a result is shown.
 */
package com.bramelin.mobile.qpos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dspread.xpos.QPOSService;
import com.landicorp.android.mpos.reader.model.PBOCOnlineData;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.request.RequestTransBean;
import com.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.bramelin.mobile.client.business.BusinessCCPBImpl;
import com.bramelin.mobile.client.core1.TimeOutException;
import com.bramelin.mobile.iso8583.ExtendPayBean;
import com.bramelin.mobile.iso8583.InteractWithPos;
import com.bramelin.mobile.iso8583.PosMessageDecoder;
import com.bramelin.mobile.iso8583.PosMessageEncoder;
import com.bramelin.mobile.iso8583.UnionPayBean;
import com.bramelin.mobile.iso8583.utils.MacCheckException;
import com.bramelin.mobile.iso8583.utils.TransType;
import com.bramelin.mobile.ui.UINavi;
import com.bramelin.mobile.ui.common.CCPBInputAmount;
import com.bramelin.mobile.ui.common.CCPBMain;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.bramelin.mobile.utils.vo.NaviPage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

/**
 * The activity is handed to PosMessageEncoder and PosMessageDecoder as their InteractWithPos, so
 * the MAC method below belongs to the same object that owns the views and the reader listener.
 */
public class QPCCPBTrading extends Activity implements View.OnClickListener, InteractWithPos {
    private TextView countDown, transactionResult;

    /**
     * Created only when the network check passes, so it stays null on the offline path; every use
     * of it checks for null first.
     */
    private MyCountDown mc;

    /**
     * payBackingLayout is the in-progress view and paybackResultLayout the result view; both
     * status methods hide the first and show the second.
     */
    private RelativeLayout payBackingLayout, paybackResultLayout;

    // 交易状态
    private static final int TRADE_SUCCESS = 0; // 交易成功

    private static final int TIME_OUT = -2; // 交易过程中超时

    private static final int MAC_ERROR_PHONE = -6; // 8583mac校验出错，需要重签到

    private static final int MAC_ERROR_MSG8583 = -7; // 8583mac校验出错

    /**
     * Posted with the message text in msg.obj; the handler shows a null obj as an empty reason.
     */
    private static final int TRADE_FAILED = -1; // 其他错误

    /**
     * The handler shows this result without calling tradeAfterProcess again, so a failing IC step
     * cannot start another one.
     */
    private static final int TRADE_AFTER_FAILED = -101; // 交易过程中的失败（处理IC卡的时候报错）

    // 密钥运算的mac值
    private volatile String mac = null;

    /**
     * Written by onRequestCalculateMac with the first 8 characters of the device MAC and polled by
     * generateMacWithPos on another thread; volatile so the poll sees that write.
     */
    private volatile String oldMac = null;

    /**
     * True from creation until a result or the offline failure is shown; while true, the back key
     * only shows a toast.
     */
    private boolean sending = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ccpb_transaction_layout);

        // Views must be found before startBusiness, because its offline branch writes to them at
        // once.
        setupView();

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

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume, so reader callbacks, including the MAC reply that
        // generateMacWithPos waits for, reach this activity's listener.
        AppContext.qpos.initListener(listener);
    }

    private void startBusiness() {

        if (Tools.isNetAvail(this)) {
            // The countdown is 60 s, ticking each second. When it finishes, the outcome is left to
            // the worker thread, which always posts one.
            mc = new MyCountDown(60 * 1000, 1000);
            mc.start();

            // The request blocks on the network and on the device MAC wait, so it must stay off
            // the main thread.
            new Thread() {
                public void run() {
                    sendTradeData();
                }
            }.start();
        } else {
            // Offline, no timer or thread starts; mc stays null and the failure view is shown
            // directly on the main thread.
            sending = false;
            tradeFailedStatus(getString(R.string.network_not_connected));
        }
    }

    /**
     * Runs on the worker thread and never touches views; the result reaches the screen only
     * through handler.
     */
    private void sendTradeData() {
        try {
            UnionPayBean unionPayBean = new UnionPayBean();

            // An all-F PIN block is treated as no PIN: magnetic cards then use entry mode 022 and
            // IC cards 052, with no PIN or security control field. With a PIN the modes are 021
            // and 051 and the PIN block is sent.
            if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
                if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                    unionPayBean.setPosEntryModeCode("022");
                } else {
                    unionPayBean.setPosEntryModeCode("021"); // 磁条卡输入PIN
                    unionPayBean.setPin(AppContext.pinBlock);
                    unionPayBean.setSecurityControlInfo("1000000000000000");
                }
            } else if ("IC_CARD".equals(AppContext.cardType)) {

                if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                    unionPayBean.setPosEntryModeCode("052");
                } else {
                    unionPayBean.setPosEntryModeCode("051");
                    unionPayBean.setPosPinCaptureCode("12");
                    unionPayBean.setPin(AppContext.pinBlock);
                    unionPayBean.setSecurityControlInfo("1000000000000000");
                }

                unionPayBean.setDateExpiration(AppContext.validity); // 卡有效期
                unionPayBean.setCardSequenceNumber(AppContext.panSerial); // 卡序列号
                unionPayBean.setICSystemRelated(AppContext.field55); // 55域
                unionPayBean.setNetMngInfoCode("000");
                unionPayBean.setTerminalAbility("5");
                unionPayBean.setCardConditionCode("0");
            }

            // Fields from here on are set for every card type.
            unionPayBean.setAmount(AppContext.amount);
            unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
            unionPayBean.setPosConditionCode("00");
            unionPayBean.setTrack2(AppContext.track2Data); // 二磁道数据
            unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
            unionPayBean.setCardAcceptorId(AppContext.getStoreCode());

            unionPayBean.setAdditionalData48(AppContext.creditCardNoField48);

            // 这里先写死
            unionPayBean.setCurrencyCode("156"); // 交易货币代码
            unionPayBean.setProcessCode("003000"); // 处理代码
            unionPayBean.setMsgTypeCode("22"); // 消息类型码
            unionPayBean.setBatchNo(AppContext.batchNo); // 批次号

            // The source batch number is filled, with idNoForCCPB, only when isBigBankCCPB is set.
            if (AppContext.isBigBankCCPB) {
                unionPayBean.setSourceBatchNo(AppContext.idNoForCCPB);
            }

            ExtendPayBean extendPayBean = new ExtendPayBean();
            extendPayBean.setUnionPayBean(unionPayBean);
            extendPayBean.setTransType(TransType.CREDIT_CARD_PAY);
            // The encoder gets this activity as its InteractWithPos, the interface whose
            // generateMacWithPos is implemented below and can block this thread for about 20
            // seconds.
            byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);

            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(sendData);

            BusinessCCPBImpl businessCCPBImpl = new BusinessCCPBImpl();
            ResponseTransBean responseTransBean = businessCCPBImpl.send(requestTransBean);

            // Two levels of codes: the outer responseCode comes with the transport reply, and only
            // "00" there leads to decoding the 8583 message, whose own code is the bank's answer.
            if ("00".equals(responseTransBean.responseCode)) {
                UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
                // Stored before the check so processIcCard sends the bank's code to the card
                // whether or not it is "00"; every other path leaves the default "99".
                responseCode = resBean.getResponseCode();
                // 银行应答码
                if ("00".equals(resBean.getResponseCode())) {
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else {
                    // The bank code is turned into readable text through msgCodeMap under the CCPB
                    // code type.
                    String errorMsg = AppContext.msgCodeMap.getByCode(resBean.getResponseCode(),
                            CodeType.CCPB);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg );
                }

            } else if ("01".equals(responseTransBean.responseCode)
                    || "02".equals(responseTransBean.responseCode)) {
                // 签到过期
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else if ("10".equals(responseTransBean.responseCode)) {
                // 交易超时
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_trade_time_out));
            } else {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code) );
            }

        } catch (TimeOutException e1) {
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            // errorType 1 is reported as the MAC error that needs a new sign-in; any other value
            // is shown as an 8583 MAC error.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception e2) {
            // Any other exception, including a null reply read above, ends as the generic failure
            // text.
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code) );
        }
    }

    /**
     * Created with the activity on the main thread, so handleMessage runs there and may update
     * views. Every message, whatever its code, clears sending and sets the AppContext flags that
     * ask other screens to refresh repayment data and history.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            sending = false;
            AppContext.needUpdatePayBackData = true;
            AppContext.whichCardNo= AppContext.creditCardNoField48;
            AppContext.needUpdatePayBackHistory = true;
            switch (msg.what) {
                case TRADE_SUCCESS:
                    // On success the IC result is started before the view changes; the failure
                    // cases update the view first. tradeAfterProcess only starts a thread, so
                    // neither order blocks.
                    tradeAfterProcess();
                    tradeSuccessStatus();
                    break;
                case TIME_OUT:
                    tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)) );
                    tradeAfterProcess();
                    break;
                case TRADE_FAILED:
                    String data = (String)(null == msg.obj?"":msg.obj);
                    tradeFailedStatus(data);
                    tradeAfterProcess();
                    break;
                case MAC_ERROR_PHONE:
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                    tradeAfterProcess();
                    break;
                case MAC_ERROR_MSG8583:
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                    tradeAfterProcess();
                    break;
                case TRADE_AFTER_FAILED:
                    // Replaces whatever result text was shown before, success included.
                    data = (String)(null == msg.obj?"":msg.obj);
                    tradeFailedStatus(data);
                    break;

            }
        }
    };

    /**
     * Sent to the IC card when no bank reply was decoded, for example after a timeout or a
     * transport error.
     */
    private String responseCode = "99";

    /**
     * Only IC cards need the host result returned to the reader; magnetic transactions end with
     * the view update.
     */
    private void tradeAfterProcess() {
        if ("IC_CARD".equals(AppContext.cardType)) {
            processIcCard();
        }
    }

    private void processIcCard() {
        new Thread() {
            public void run() {
                try {
                    new PBOCOnlineData();
                    // Tag 8A with length 02 carries the two-character code as hex of its ASCII
                    // bytes: "00" gives bytes 0x30 0x30 after the "8A02" prefix, and the default
                    // "99" gives 0x39 0x39.
                    AppContext.qpos.sendOnlineProcessResult("8A02" + QPOSUtil.byteArray2Hex(responseCode.getBytes()));
                } catch (Exception e) {
                    // A reader failure here posts TRADE_AFTER_FAILED with code E59#, which
                    // replaces the shown result; nothing is retried.
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":E59#")+getString(R.string.error_conform_order) );
                }
            };
        }.start();

    }

    private void tradeSuccessStatus() {
        // Clears sending again and cancels the countdown so the ticking number stops once the
        // outcome is on screen.
        sending = false;
        if (null != mc) {
            mc.cancel();
        }

        payBackingLayout.setVisibility(View.INVISIBLE);
        paybackResultLayout.setVisibility(View.VISIBLE);
        transactionResult.setText(R.string.ccpb_pay_result_ok);
        transactionResult.setTextColor(getResources().getColor(R.color.login_orange));
        transactionResult.setBackgroundResource(R.drawable.traded_success_bg);
    }

    private void tradeFailedStatus(String reason) {
        sending = false;
        if (null != mc) {
            mc.cancel();
        }

        payBackingLayout.setVisibility(View.INVISIBLE);
        paybackResultLayout.setVisibility(View.VISIBLE);
        // Null or empty reasons become "" so a null is never passed into the failure format
        // string.
        if(TextUtils.isEmpty(reason)) {
            reason = "";
        }
        reason = getString(R.string.ccpb_pay_result_failed,reason);
        transactionResult.setText(reason);
        transactionResult.setTextColor(getResources().getColor(R.color.black));
        transactionResult.setBackgroundResource(R.drawable.check_blank_bg);
    }

    class MyCountDown extends CountDownTimer {

        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Whole seconds by integer division: the first tick at 60,000 ms shows 60, while
            // 59,999 ms shows 59.
            long second = millisUntilFinished / 1000;
            countDown.setText(second + "");
        }

        @Override
        public void onFinish() {
            // Reaching zero only shows 0; nothing is posted, so the screen keeps waiting for the
            // worker thread's message and sending stays true until then.
            countDown.setText("0");
            if (null != mc) {
                mc.cancel();
            }
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            // Both buttons reset the M35 reader and finish this screen; swipe_continue opens
            // CCPBInputAmount for another repayment and result_back opens CCPBMain.
            case R.id.swipe_continue:
                intent = new Intent(this, CCPBInputAmount.class);
                startActivity(intent);
                Tools.resetDevice(DevizeType.M35);
                finish();
                break;
            case R.id.result_back:
                intent = new Intent(this, CCPBMain.class);
                startActivity(intent);
                Tools.resetDevice(DevizeType.M35);
                finish();
                break;
            default:
                break;
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Returning true consumes the key, so volume keys are swallowed with no effect.
        boolean ret = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                break;
            case KeyEvent.KEYCODE_BACK:
                // Until a result is shown the back key only shows a toast; afterwards it opens
                // UINavi on the TOOL page.
                if (sending) {
                    Tools.showToast(this, getString(R.string.trading));
                } else {
                    Intent intent = new Intent(this, UINavi.class);
                    AppContext.whichPage = NaviPage.TOOL;
                    startActivity(intent);
                    finish();
                }

                break;
            default:
                ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    /**
     * 密钥运算
     */
    @Override
    public String generateMacWithPos(String macXORSource) {

        // The hex MAC source goes through QPOSUtil.ecb and back to hex, then calcMacSingleAll
        // sends it to the reader; the answer comes back later through onRequestCalculateMac. Must
        // run off the main thread, since the wait below sleeps.
        byte[] temp1 = Tools.hexString2ByteArray(macXORSource);
        byte[] temp2 = QPOSUtil.ecb(temp1);

        String calMacSource = QPOSUtil.byteArray2Hex(temp2);
        AppContext.qpos.calcMacSingleAll(calMacSource, 5);
        // 密钥运算返回是异步的需要等待
        int i = 0;
        // Waits for the device's asynchronous MAC result. The loop runs at most 101 times at 200
        // ms each, about 20.2 seconds, and blocks the calling thread all that time. It stops early
        // once onRequestCalculateMac has stored a value in oldMac that differs from the last
        // returned mac. If no new value arrives, it throws.
        while (i <= 100) {
            try {
                Thread.sleep(200L);
                // Copying oldMac into mac makes the next call wait for a value different from this
                // one.
                if (null != oldMac && !oldMac.equals(mac)) {
                    this.mac = oldMac;
                    break;
                }
                i++;
            } catch (InterruptedException e) {
                // An interrupt clears sending but does not advance i, so the wait goes on.
                sending = false;
            }
        }
        if (i > 100) {
            throw new IllegalStateException("no MAC from device");
        }
        return mac;
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops onTick from writing to views of a destroyed activity. handler is set to
        // null after this, so later posts from the worker thread or listener pass null to
        // UIHelper.
        if (null != mc) {
            mc.cancel();
        }
        handler=null;
        super.onDestroy();
    }

    /**
     * One listener per activity, handed to the reader in onResume.
     */
    private QPOSService.QPOSServiceListener listener = new MyQPOSServiceListener();

    /**
     * Most callbacks are empty; those with bodies answer the reader's requests with fixed choices,
     * store the MAC reply, or report TLV data that does not parse as TRADE_AFTER_FAILED.
     */
    class MyQPOSServiceListener implements QPOSService.QPOSServiceListener {

        @Override
        public void onQposIdResult(Hashtable<String, String> arg0) {

        }

        @Override
        public void onQposInfoResult(Hashtable<String, String> arg0) {

        }

        @Override
        public void onRequestTransactionResult(QPOSService.TransactionResult arg0) {

        }

        @Override
        public void onRequestBatchData(String tlv) {
            // Only hex that fails to parse counts as failure, reported with code E531.
            byte[] ICData = QPOSUtil.HexStringToByteArray(tlv);
            if (null == ICData) {
                UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,  getString(R.string.error_call_dev, ":E531")+getString(R.string.error_conform_order) );
            }

        }

        @Override
        public void onError(com.dspread.xpos.QPOSService.Error arg0) {

        }

        @Override
        public void onReturnNFCApduResult(boolean arg0, String arg1, int arg2) {

        }

        @Override
        public void onReturnPowerOffNFCResult(boolean arg0) {

        }

        @Override
        public void onReturnPowerOnNFCResult(boolean arg0, String arg1, String arg2, int arg3) {

        }

        @Override
        public void onCbcMacResult(String arg0) {

        }

        @Override
        public void onReadBusinessCardResult(boolean arg0, String arg1) {

        }

        @Override
        public void onWriteBusinessCardResult(boolean arg0) {

        }

        @Override
        public void onDoTradeResult(com.dspread.xpos.QPOSService.DoTradeResult arg0, Hashtable<String, String> arg1) {

        }

        @Override
        public void onSetParamsResult(boolean arg0, Hashtable<String, Object> arg1) {

        }

        @Override
        public void onPinKey_TDES_Result(String arg0) {

        }

        @Override
        public void onUpdateMasterKeyResult(boolean arg0, Hashtable<String, String> arg1) {

        }

        @Override
        public void onEmvICCExceptionData(String arg0) {

        }

        @Override
        public void onGetInputAmountResult(boolean arg0, String arg1) {

        }

        @Override
        public void onGetCardNoResult(String arg0) {

        }

        @Override
        public void onRequestTime() {
            // The reader gets local time as 14 digits, year through seconds, with no separators.
            String terminalTime = new SimpleDateFormat( "yyyyMMddHHmmss" ).format( Calendar.getInstance().getTime() );
            AppContext.qpos.sendTime(terminalTime);
        }

        @Override
        public void onRequestDisplay(QPOSService.Display arg0) {

        }

        @Override
        public void onRequestCalculateMac(String calMac) {
            byte[] temp1 = QPOSUtil.HexStringToByteArray(calMac);
            byte[] temp2 = QPOSUtil.bcd2asc(temp1);
            QPOSUtil.byteArray2Hex(temp2);
            // calMac needs at least 8 characters or substring throws; setting oldMac is what ends
            // the wait loop in generateMacWithPos.
            oldMac = calMac.substring(0, 8);
        }

        @Override
        public void onRequestSetAmount() {
            // Leading zeros are stripped, so "000000001000" becomes "1000" and an all-zero amount
            // becomes an empty string; currency "156" matches the request's currency code.
            String replaceAll_amount = AppContext.amount.replaceAll("^(0+)", "");
            AppContext.qpos.setAmount(replaceAll_amount, "", "156", QPOSService.TransactionType.GOODS);
        }

        @Override
        public void onRequestSelectEmvApp(ArrayList<String> arg0) {
            // Always picks the first application offered, index 0.
            AppContext.qpos.selectEmvApp(0);
        }

        @Override
        public void onReturnCustomConfigResult(boolean arg0, String arg1) {

        }

        @Override
        public void onRequestOnlineProcess(String tlvData) {
        }

        @Override
        public void onReturnReversalData(String tlv) {
            // Same check and the same E531 code as onRequestBatchData.
            byte[] ICData = QPOSUtil.HexStringToByteArray(tlv);
            if (null == ICData) {
                UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":E531")+getString(R.string.error_conform_order) );
            }
        }

        @Override
        public void onConfirmAmountResult(boolean arg0) {

        }

        @Override
        public void onRequestSetPin() {
            // Answers every PIN request with the fixed "000000".
            AppContext.qpos.sendPin("000000");
        }

        @Override
        public void onRequestQposConnected() {
        }

        @Override
        public void onRequestQposDisconnected() {
        }

        @Override
        public void onRequestNoQposDetected() {
        }

        @Override
        public void onReturnPowerOnIccResult(boolean arg0, String arg1, String arg2, int arg3) {

        }

        @Override
        public void onReturnPowerOffIccResult(boolean arg0) {

        }

        @Override
        public void onReturnApduResult(boolean arg0, String arg1, int arg2) {

        }

        @Override
        public void onReturniccCashBack(Hashtable<String, String> arg0) {

        }

        @Override
        public void onReturnGetPinResult(Hashtable<String, String> arg0) {

        }

        @Override
        public void onRequestFinalConfirm() {
            // Confirms every time without asking the user.
            AppContext.qpos.finalConfirm(true);
        }

        @Override
        public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult arg0) {

        }

        @Override
        public void onReturnDownloadRsaPublicKey(HashMap<String, String> arg0) {

        }

        @Override
        public void onGetPosComm(int arg0, String arg1, String arg2) {

        }

        @Override
        public void onRequestIsServerConnected() {
            // Reports the server as connected without checking.
            AppContext.qpos.isServerConnected(true);
        }

        @Override
        public void onRequestWaitingUser() {

        }

        @Override
        public void onBluetoothBonded() {

        }

        @Override
        public void onBluetoothBonding() {

        }

        @Override
        public void onBluetoothBondFailed() {

        }

        @Override
        public void onBluetoothBondTimeout() {

        }

        @Override
        public void onReturnSetSleepTimeResult(boolean arg0) {

        }

        @Override
        public void onLcdShowCustomDisplay(boolean arg0) {

        }

        @Override
        public void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult arg0) {

        }

        @Override
        public void onRequestTransactionLog(String arg0) {
        }

        @Override
        public void onRequestSignatureResult(byte[] arg0) {

        }

        @Override
        public void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> arg0) {

        }

        @Override
        public void onReturnSetMasterKeyResult(boolean arg0) {

        }
    }
}
