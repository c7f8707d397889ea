/*
 * Runs a card balance inquiry on a Bluetooth QPOS reader and shows the result. onCreate inflates
 * the layout and calls startBusiness. That method checks the network and reader link, starts a
 * 60-second countdown and runs requestTrxPurchase on a worker thread. requestTrxPurchase builds an
 * ISO 8583 message from card data in AppContext, sends it and reports the outcome to the
 * main-thread handler. The handler switches to a success or failure screen. generateMacWithPos and
 * the QPOS listener share the volatile mac fields, so a MAC that the device computes can be handed
 * back to the blocked caller.
 */
package com.lansavex.bramelin.mobile.qpos;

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

import com.dspread.xpos.QPOSService;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

public class QPBalanceQuery extends Activity implements InteractWithPos, View.OnClickListener {
    /**
     * Written by onRequestCalculateMac on the listener side and read by the polling loop in
     * generateMacWithPos, which is why both mac fields are volatile. oldMac holds the latest
     * device value.
     */
    private volatile String oldMac = null;// mac固定八位
    /**
     * Holds the last MAC value returned. A device value counts as a fresh result only when it
     * differs from this one.
     */
    private volatile String mac = null;// mac固定八位

    private RelativeLayout balancingLayout;
    private RelativeLayout balanceResultLayout;
    private Button resultBack;
    private TextView transactionResult;
    private String cardBalance;
    private String responseCode;
    private TextView countDown;
    private MyCountDown mc;
    /**
     * True while a request may still be in flight. onKeyDown uses it to block the back key, and
     * every handler message clears it.
     */
    private boolean sending = true;
    /**
     * Codes sent as Message.what to the handler, one per outcome of requestTrxPurchase, the IC
     * reset thread or the listener.
     */
    private static final int TRADE_FAILED = -1;// 交易失败
    private static final int TRADE_AFTER_FAILED = -101;// 交易后失败
    private static final int TIME_OUT = -2;// 超时
    private static final int MAC_ERROR_PHONE = -6;// 手机mac校验错误
    private static final int MAC_ERROR_MSG8583 = -7;// 8583 mac校验错误
    private static final int TRADE_SUCCESS = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.me_balance_query);
        // setupView must run after setContentView, because findViewById only finds views in the
        // layout that is currently inflated.
        setupView();

        startBusiness();
    }

    /**
     * Binds the view fields and the back button of the query layout. tradeFailedStatus re-inflates
     * that layout, so it calls this again to rebind fields that would otherwise point at detached
     * views.
     */
    private void setupView(){
        balancingLayout = (RelativeLayout) findViewById(R.id.balance_ing_layout);
        balanceResultLayout = (RelativeLayout) findViewById(R.id.balance_result_layout);
        countDown = (TextView) findViewById(R.id.second_change);
        transactionResult = (TextView) findViewById(R.id.transaction_result);
        resultBack = (Button) findViewById(R.id.result_back);
        resultBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(QPBalanceQuery.this,MeUINavi.class);
                // mEWhichPage is set to TOOL before MeUINavi starts. onClick and onKeyDown use the
                // same step.
                AppContext.mEWhichPage = MeNaviPage.TOOL;
                startActivity(i);
                finish();
            }
        });
    }

    private void startBusiness(){
        // Only when both the network and the QPOS Bluetooth link are available does it start the
        // countdown and the worker thread. Otherwise it goes straight to the failure screen.
        if(MeTools.isNetAvail(this)){
            if(MeTools.checkBtLink(MeDevizeType.Qpos)){
                // 60000 ms total with a tick every 1000 ms. onTick shows the remaining seconds and
                // onFinish reports a timeout if nothing cancels the timer first.
                mc = new MyCountDown(60000, 1000);
                mc.start();
                sending = true;
                // The send blocks on network I/O, so it runs off the main thread. All results come
                // back through the handler.
                new Thread() {
                    public void run() {
                        try {
                            requestTrxPurchase();
                        } catch (Exception e) {
                            // Any exception that escapes requestTrxPurchase is reported as a
                            // failure with the reason text ":E27".
                            UIHelper.sendMsgToHandler(handler, TRADE_FAILED,":E27");
                        }
                    }
                }.start();
            }
            else {
                sending = false;
                // tradeFailedStatus is used here instead of tradeFailedProcess because mc has not
                // been created on this path, and tradeFailedProcess calls mc.cancel().
                tradeFailedStatus(getString(R.string.device_out));
            }
        }
        else{
            sending = false;
            tradeFailedStatus(getString(R.string.network_not_connected));
        }
    }

    // 组装余额查询报文并发送
    public void requestTrxPurchase() {

        // Fields are set according to AppContext.cardType. A type other than the two checked
        // strings skips both branches and gets only the common fields below.
        UnionPayBean unionPayBean = new UnionPayBean();

        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
            // When pinBlock is exactly sixteen F characters, only the entry mode is set. Any other
            // value also puts the PIN block and the security control info into the message.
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
            // Only IC cards carry PAN, expiry, card sequence number and field 55 data from
            // AppContext.
            unionPayBean.setPan(AppContext.debitCardNoField2);
            unionPayBean.setDateExpiration(AppContext.validity);
            unionPayBean.setCardSequenceNumber(AppContext.panSerial);
            unionPayBean.setICSystemRelated(AppContext.field55);
            // NETMNGINF
            unionPayBean.setNetMngInfoCode("000");
            // TERABI
            unionPayBean.setTerminalAbility("5");
            // CARCOD
            unionPayBean.setCardConditionCode("0");
        }

        // Fixed values added for every card type, together with the trace number, batch number,
        // track 2 data and the terminal and merchant codes.
        unionPayBean.setProcessCode("310000");
        unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
        // POSCOD
        unionPayBean.setPosConditionCode("00");
        // Track2
        unionPayBean.setTrack2(AppContext.track2Data);
        // 终端号
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        // 商户号
        unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
        unionPayBean.setCurrencyCode("156");
        unionPayBean.setMsgTypeCode("01");
        unionPayBean.setBatchNo(AppContext.batchNo);
        unionPayBean.setOperator("01 ");

        ExtendPayBean extendPayBean = new ExtendPayBean();
        extendPayBean.setUnionPayBean(unionPayBean);
        extendPayBean.setTransType(TransType.BALANCE);

        try {
            // The activity is passed in as this. It implements InteractWithPos, which declares
            // generateMacWithPos.
            byte[] data8583 = PosMessageEncoder.encoding(extendPayBean, this);

            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            // The wrapper carries the device id, login key, MAC key and operator code alongside
            // the encoded 8583 bytes.
            requestTransBean.setData(data8583);

            BusinessBSImpl businessBSImpl = new BusinessBSImpl();
            // Blocking call. Its responseCode is the outer, transport-level result, separate from
            // the 8583 response code decoded below.
            ResponseTransBean responseTransBean = businessBSImpl.send(requestTransBean);

            // Outer "00" means the 8583 reply is decoded. Its own response code then decides
            // between success and a failure text looked up in mEMsgCodeMap for the BALANCE code
            // type.
            if ("00".equals(responseTransBean.responseCode)) {
                UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
                // responseCode and cardBalance are written on this worker thread before the
                // message is posted. The handler reads cardBalance later when it builds the
                // success screen.
                responseCode = resBean.getResponseCode();
                if ("00".equals(responseCode)) {
                    // 交易成功
                    cardBalance = formatBalance(resBean.getAdditionalAmount());
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);

                } else {
                    String errorMsg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.BALANCE);

                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
                }
            } else if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)) {
                // mac校验错误
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,getString(R.string.error_phone_mac));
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
            // 8583报文mac校验错误
            if (1 == e.errorType) {// 手机mac校验错误
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {// 后台8583返回mac校验错误
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception e) {
            MeA.e("Trading failed-2", e);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED,getString(R.string.error_other_code));
        }
    }

    // 交易成功处理
    private void tradeSuccessProcess() {
        sending = false;
        mc.cancel();
        if ("IC_CARD".equals(AppContext.cardType)) {
            processIcCard();
        }
        tradeSuccessStatus();
    }

    // 处理ic卡
    private void processIcCard() {
        new Thread() {
            public void run() {
                try {
                    AppContext.qpos.resetPosStatus();
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":E31"));
                }
            }
        }.start();
    }

    // 交易成功
    private void tradeSuccessStatus() {
        // Replaces the whole layout, so the views bound in setupView no longer apply. The back
        // arrow and return button are routed to onClick instead.
        setContentView(R.layout.me_balance_query_result);
        ((TextView)findViewById(R.id.main_head_title)).setText(getString(R.string.yecx_result_title));
        ((TextView)findViewById(R.id.balance)).setText(cardBalance);
        // The timestamp is the device's local time when the screen is shown, not a time taken from
        // the host reply.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ((TextView)findViewById(R.id.balance_time)).setText(sdf.format(new Date()));
        ((TextView)findViewById(R.id.balance_cardno)).setText(AppContext.debitCardNoForShow);

        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        findViewById(R.id.balance_return).setOnClickListener(this);
    }

    private String formatBalance(String balance) {
        String balance1 = balance.substring(balance.length() - 12,balance.length());
        String cardBalance = String.format("%.2f", Double.parseDouble(balance1) / 100);
        if (balance.length() > 12 && balance.charAt(balance.length() - 13) == 'D') {
            cardBalance = "-" + cardBalance;
        }
        return "\uffe5" + cardBalance;
    }

    // 交易失败处理
    private void tradeFailedProcess(String reason) {
        sending = false;
        mc.cancel();
        if ("IC_CARD".equals(AppContext.cardType)) {
            processIcCard();
        }
        tradeFailedStatus(reason);
    }


    // 交易失败
    private void tradeFailedStatus(String reason) {
        // Re-inflates the query layout so both success and in-progress screens can fall back to
        // it. It hides the progress area and shows the reason through the balance_failed format
        // string.
        setContentView(R.layout.me_balance_query);
        setupView();
        balancingLayout.setVisibility(View.INVISIBLE);
        balanceResultLayout.setVisibility(View.VISIBLE);
        String string = getResources().getString(R.string.balance_failed,reason);
        transactionResult.setText(string);
        transactionResult.setTextColor(getResources().getColor(R.color.black));
    }

    @Override
    public String generateMacWithPos(String macXORSource) {
        // Converts the hex source to bytes, passes it through QPOSUtil.ecb and asks the reader to
        // compute the MAC over the result in hex. The answer arrives later in
        // onRequestCalculateMac.
        byte[] bs = MeTools.hexString2ByteArray(macXORSource);
        byte[] ecb = QPOSUtil.ecb(bs);
        AppContext.qpos.calcMacSingleAll(QPOSUtil.byteArray2Hex(ecb), 5);
        int i = 0;
        // The device returns the MAC asynchronously through onRequestCalculateMac, which stores it
        // in oldMac, so this thread polls every 200 ms for up to 101 rounds, about 20 seconds in
        // all. A value counts as new only if it differs from the last returned mac. If nothing
        // arrives in time, it throws.
        while (i <= 100) {
            try {
                Thread.sleep(200);
                if (oldMac != null && !oldMac.equals(mac)) {
                    mac = oldMac;
                    break;
                }
                i++;
            } catch (InterruptedException e) {
                // 被中断时不计次，继续等待
            }
        }
        // i only exceeds 100 when every round ran without the break, meaning no new value arrived.
        if (i > 100) {
            throw new IllegalStateException("no MAC from device");
        }
        return mac;
    }


    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            // Both ids fall through to the same navigation back to MeUINavi on the TOOL page.
            case R.id.balance_return:
            case R.id.main_head_back: {
                intent = new Intent(this, MeUINavi.class);
                AppContext.mEWhichPage = MeNaviPage.TOOL;
                startActivity(intent);
                finish();
            }
            break;
            default:
                break;
        }
    }

    // 重写后退键
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Volume keys are consumed so they have no effect on this screen.
            case KeyEvent.KEYCODE_VOLUME_UP: {
                return true;
            }
            case KeyEvent.KEYCODE_VOLUME_DOWN: {
                return true;
            }
            case KeyEvent.KEYCODE_BACK: {
                // While a request is in flight, back only shows a toast. Once sending is false it
                // navigates like the return button.
                if (sending) {
                    MeTools.showToast(this, getString(R.string.trading));
                } else {
                    Intent i = new Intent(this,MeUINavi.class);
                    AppContext.mEWhichPage = MeNaviPage.TOOL;
                    startActivity(i);
                    finish();
                }
                return true;
            }
            default: {
                return super.onKeyDown(keyCode, event);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the handler reference and cancels the timer, so onFinish cannot run UI code on a
        // destroyed activity.
        handler = null;
        if (mc != null) {
            mc.cancel();
        }
        super.onDestroy();
    }

    /**
     * Created with the activity, so it is bound to the main looper. That lets worker threads post
     * results that touch views.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Cleared for every message, including TRADE_AFTER_FAILED, so back navigation is
            // allowed after any result.
            sending = false;
            switch (msg.what) {
                case TRADE_SUCCESS: {//交易成功
                    tradeSuccessProcess();
                    break;
                }
                case TRADE_FAILED: {//交易失败
                    tradeFailedProcess(msg.obj == null ? "" : (String)msg.obj);
                    break;
                }
                case TIME_OUT: {//超时
                    tradeFailedProcess(getString(R.string.balance_out));
                    break;
                }
                case TRADE_AFTER_FAILED: {//交易后失败
                    // Uses tradeFailedStatus rather than tradeFailedProcess. The latter would
                    // start another IC reset, which on failure would post this code again.
                    tradeFailedStatus(msg.obj == null ? "" : (String)msg.obj);
                    break;
                }
                case MAC_ERROR_PHONE: {//手机mac校验错误
                    tradeFailedProcess(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                    break;
                }
                case MAC_ERROR_MSG8583: {//8583 mac校验错误
                    tradeFailedProcess(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                    break;
                }

            }
        }

        ;
    };

    /**
     * Inner class, so its callbacks can reach the activity's views and tradeFailedProcess. It runs
     * on the main thread that started it.
     */
    class MyCountDown extends CountDownTimer {
        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // After 60 seconds without a cancel, the screen shows an operator timeout. The worker
            // thread is not stopped, so a result it posts later still reaches the handler and
            // replaces this screen.
            countDown.setText("0");
            tradeFailedProcess(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates; for example, 59999 ms left shows 59.
            long left = millisUntilFinished / 1000;
            countDown.setText("" + left);
        }
    }

    /**
     * 注册状态监听
     */

    @Override
    protected void onResume() {
        super.onResume();

        // Registers the listener on every resume, so callbacks from the shared AppContext.qpos
        // reach this activity's listener.
        AppContext.qpos.initListener(initlistener);
    }

    /**
     * Answers device prompts automatically and feeds the computed MAC back to generateMacWithPos.
     * Most other callbacks are left empty.
     */
    class MyQPOSServiceListener implements  QPOSService.QPOSServiceListener {
        @Override
        public void onReturnReversalData(String tlv) {
            byte[] ICData = QPOSUtil.HexStringToByteArray(tlv);
            // A null parse result posts TRADE_AFTER_FAILED with the ":E531" code plus the order
            // confirmation text.
            if (ICData == null) {
            UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":E531") + getString(R.string.error_conform_order));// 确认订单
            }
        }

        @Override
        public void onRequestNoQposDetected() {
        }

        @Override
        public void onRequestWaitingUser() {
        }

        @Override
        public void onDoTradeResult(
                QPOSService.DoTradeResult arg0, Hashtable<String, String> arg1) {

        }

        @Override
        public void onRequestFinalConfirm() {
            // Confirms automatically, without asking the user.
            AppContext.qpos.finalConfirm(true);
        }

        @Override
        public void onRequestOnlineProcess(String arg0) {

        }

        @Override
        public void onRequestTime() {
            // Replies to the reader with the phone's local time as fourteen digits, year through
            // seconds.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            Calendar cal = Calendar.getInstance();
            String terminalTime = sdf.format(cal.getTime());
            AppContext.qpos.sendTime(terminalTime);
        }

        @Override
        public void onRequestTransactionLog(String arg0) {
        }

        @Override
        public void onConfirmAmountResult(boolean arg0) {

        }

        @Override
        public void onRequestSelectEmvApp(ArrayList<String> arg0) {
            // Always selects the application at index 0 of the offered list.
            AppContext.qpos.selectEmvApp(0);
        }

        @Override
        public void onRequestCalculateMac(String calMac) {
            byte[] temp1 = QPOSUtil.HexStringToByteArray(calMac);
            byte[] temp2 = QPOSUtil.bcd2asc(temp1);
            QPOSUtil.byteArray2Hex(temp2);
            // Keeps the first 8 characters; for example, "0123456789ABCDEF" gives "01234567". The
            // polling loop in generateMacWithPos picks this up. calMac must have at least 8
            // characters or substring throws.
            oldMac = calMac.substring(0, 8);
        }

        @Override
        public void onRequestSetAmount() {

        }

        @Override
        public void onReturnPowerOffIccResult(boolean arg0) {

        }

        @Override
        public void onReturnPowerOffNFCResult(boolean arg0) {

        }

        @Override
        public void onReturnSetMasterKeyResult(boolean arg0) {

        }

        @Override
        public void onReturnCustomConfigResult(boolean arg0, String arg1) {

        }

        @Override
        public void onRequestSetPin() {

            // Every PIN request from the reader is answered with this fixed six-character value.
            AppContext.qpos.sendPin("000000");
        }

        @Override
        public void onQposInfoResult(Hashtable<String, String> arg0) {

        }

        @Override
        public void onQposIdResult(Hashtable<String, String> posIdTable) {

        }

        @Override
        public void onRequestQposConnected() {
        }

        @Override
        public void onRequestQposDisconnected() {
        }

        @Override
        public void onError(QPOSService.Error errorState) {
            // Errors are only logged. They do not change the screen or post to the handler.
            MeA.i("onError: " + errorState);
        }

        @Override
        public void onReturnPowerOnIccResult(
                boolean arg0, String arg1, String arg2, int arg3) {
        }

        @Override
        public void onReturnPowerOnNFCResult(
                boolean arg0, String arg1, String arg2, int arg3) {
        }

        @Override
        public void onCbcMacResult(String arg0) {
        }

        @Override
        public void onReadBusinessCardResult(
                boolean arg0, String arg1) {
        }

        @Override
        public void onReturnNFCApduResult(
                boolean arg0, String arg1, int arg2) {
        }

        @Override
        public void onReturnBatchSendAPDUResult(
                LinkedHashMap<Integer, String> arg0) {
        }

        @Override
        public void onGetInputAmountResult(
                boolean arg0, String arg1) {
        }

        @Override
        public void onUpdatePosFirmwareResult(
                QPOSService.UpdateInformationResult arg0) {
        }

        @Override
        public void onEmvICCExceptionData(String arg0) {
        }

        @Override
        public void onRequestIsServerConnected() {
            // Always reports the server as connected.
            AppContext.qpos.isServerConnected(true);
        }

        @Override
        public void onPinKey_TDES_Result(String enctyptPin) {
        }

        @Override
        public void onRequestDisplay(QPOSService.Display displayMsg) {
            // Display requests are only logged, and nothing is shown on the phone.
            MeA.i("onRequestDisplay: " + displayMsg);
        }

        @Override
        public void onRequestUpdateWorkKeyResult(
                QPOSService.UpdateInformationResult arg0) {
        }

        @Override
        public void onGetPosComm(int arg0, String arg1, String arg2) {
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
        public void onRequestTransactionResult(QPOSService.TransactionResult transactionResult) {
            MeA.i("------arg0-------" + transactionResult);
        }

        @Override
        public void onRequestSignatureResult(byte[] arg0) {
        }

        @Override
        public void onReturnApduResult(boolean arg0, String arg1, int arg2) {

        }

        @Override
        public void onUpdateMasterKeyResult(boolean arg0, Hashtable<String, String> arg1) {

        }

        @Override
        public void onReturnGetPinResult(Hashtable<String, String> arg0) {

        }

        @Override
        public void onReturniccCashBack(
                Hashtable<String, String> arg0) {
        }

        @Override
        public void onGetCardNoResult(String arg0) {
        }

        @Override
        public void onLcdShowCustomDisplay(boolean arg0) {
        }

        @Override
        public void onReturnSetSleepTimeResult(boolean arg0) {
        }

        // 写卡
        @Override
        public void onWriteBusinessCardResult(boolean arg0) {
        }

        @Override
        public void onReturnDownloadRsaPublicKey(HashMap<String, String> map) {
        }

        @Override
        public void onSetParamsResult(boolean arg0, Hashtable<String, Object> arg1) {

        }

        @Override
        public void onRequestBatchData(String tlv) {

        }
    }

    /**
     * One listener instance per activity. onResume hands it to AppContext.qpos.
     */
    private QPOSService.QPOSServiceListener initlistener = new MyQPOSServiceListener();


}
