/*
 * Runs a card purchase void on a QPOS card reader. On start it checks the network and the
 * Bluetooth link, starts a 60-second countdown, and on a worker thread builds the void request
 * from values held in AppContext. It then encodes the request as an ISO 8583 message, sends it,
 * and decodes the reply. The worker thread never touches views: it posts a result code to the
 * main-thread handler, which stops the countdown and shows the success or failure screen. MACs
 * come from generateMacWithPos, which asks the reader and polls fields that the reader listener
 * fills in from its own callback thread.
 */
package com.lansavex.bramelin.mobile.qpos;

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

import com.dspread.xpos.QPOSService;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

/**
 * Activity that carries out the void and shows its outcome. It also implements InteractWithPos, so
 * it can be handed to the encoder as the source of reader-computed MACs.
 */
public class QPUndoTrading extends Activity implements
        View.OnClickListener, InteractWithPos {

    /**
     * Result codes travel in Message.what from worker threads to the handler. The one positive
     * code means success, and each negative code selects which failure text is shown.
     */
    private static final int TRADE_SUCCESS = 100;
    private static final int TRADE_FAILED = -100;
    /**
     * Posted when a follow-up reader step fails, such as the reset or reversal data. Unlike
     * TRADE_FAILED, it only shows the text and does not reset the reader or flag orders for
     * refresh.
     */
    private static final int TRADE_AFTER_FAILED = -101;
    private static final int DEVICE_ERROR = -102;
    private static final int TIME_OUT = -200;
    private static final int MAC_ERROR_PHONE = -600;
    private static final int MAC_ERROR_MSG8583 = -700;

    private TextView tradeTitle;
    private RelativeLayout contentRL;

    private ImageView transactionResult;
    private TextView countDownLabel;
    private TextView second;
    private TextView secondLabel;
    private TextView failLabel;
    private TextView failReason;
    private Button backBtn;

    /**
     * Created anew for each attempt in undoTrading. It is cancelled by the handler on any result,
     * by its own onFinish, and in onDestroy.
     */
    private MyCountDown mc;

    /**
     * Value returned by generateMacWithPos. It is cleared before each request and set from oldMac
     * once the reader answers.
     */
    private String mac = null;
    /**
     * Written by onRequestCalculateMac on the reader's callback thread and read by the polling
     * loop on the worker thread. Volatile makes the write visible to the loop.
     */
    private volatile String oldMac = null;
    /**
     * Set by onError on the callback thread. The polling loop checks it on every pass and aborts
     * the MAC wait as soon as it is true.
     */
    private volatile boolean macFailed = false;
    private String TCvalue;
    private String field55ForSign;
    /**
     * Response code decoded from the ISO 8583 reply. It is only set when the outer transport code
     * is "00".
     */
    private String responseCode;
    /**
     * True while a request is in flight; onKeyDown refuses Back while it holds. It is cleared by
     * the handler, by the countdown's onFinish, and by the early-failure branches of undoTrading.
     */
    private boolean sending = true;

    /**
     * Registered with AppContext.qpos in onResume, so reader callbacks for this screen land in
     * this listener.
     */
    private QPOSService.QPOSServiceListener initlistener = new MyQPOSServiceListener();
    /**
     * Created while the activity is being built on the main thread, so messages run on the main
     * looper and may update views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every message ends the wait. Clearing sending and cancelling the countdown first
            // stops the timer's onFinish from later replacing the result screen with a timeout.
            sending = false;
            if (mc != null) {
                mc.cancel();
            }
            switch (msg.what) {
                case TRADE_SUCCESS:
                    tradeSuccessProcess();
                    break;
                case TRADE_FAILED:
                    // A null obj becomes an empty string, so failReason is never given null.
                    tradeFailedProcess(msg.obj == null ? "" : (String) msg.obj);
                    break;
                case TRADE_AFTER_FAILED:
                    tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
                    break;
                // Shows the same text as countdown expiry, but comes from a TimeOutException in
                // the network layer.
                case TIME_OUT:
                    tradeFailedStatus(getString(
                            R.string.error_operator_timeout,
                            getString(R.string.error_net)));
                    break;
                case DEVICE_ERROR:
                    // error_call_dev is formatted with an empty argument. The device detail from
                    // msg.obj, if any, is appended after it.
                    String tips = getString(R.string.error_call_dev, "");
                    tradeFailedStatus(tips
                            + (msg.obj == null ? "" : (String) msg.obj));
                    break;
                // Both MAC codes come from MacCheckException in sendUnTradingData: errorType 1
                // maps to MAC_ERROR_PHONE and any other value to MAC_ERROR_MSG8583.
                case MAC_ERROR_MSG8583:
                    String message = getString(R.string.error_msg_8583_mac);
                    tradeFailedStatus(getString(R.string.error_trade, message));
                    break;
                case MAC_ERROR_PHONE:
                    String message2 = getString(R.string.error_phone_mac);
                    tradeFailedStatus(getString(R.string.error_trade, message2));
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_transaction_layout);
        setupView();
        // The void starts as soon as the layout is bound; no user input is awaited.
        undoTrading();
    }

    private void undoTrading() {
        // The network is checked first, then the Bluetooth link. Either failure shows the failure
        // screen directly on the main thread, without starting the countdown or the worker.
        if (MeTools.isNetAvail(this)) {
            if (MeTools.checkBtLink(MeDevizeType.Qpos)) {
                // 60000 ms with a 1000 ms interval ticks roughly once a second, and each tick
                // updates the seconds view.
                mc = new MyCountDown(60000L, 1000);
                mc.start();
                sending = true;
                // Network and reader I/O run off the main thread. Any exception escaping
                // sendUnTradingData is reported as TRADE_FAILED with ":E54".
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            sendUnTradingData();
                        } catch (Exception e) {
                            UIHelper.sendMsgToHandler(handler, QPUndoTrading.TRADE_FAILED, ":E54");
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
     * Builds the void request, encodes and sends it, then decodes the reply. Each outcome,
     * including every caught exception, is reported by posting a result code to the handler rather
     * than by returning.
     */
    private void sendUnTradingData() {
        ExtendPayBean extendPayBean = new ExtendPayBean();
        UnionPayBean unionPayBean = new UnionPayBean();

        // The original sale's amount and trace number come from AppContext.
        extendPayBean.setTransType(TransType.PURCHASE_VOID);

        unionPayBean.setProcessCode("200000");
        unionPayBean.setAmount(AppContext.purchaseVoidAmount);
        unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
        // 按卡类型设置服务点输入方式
        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
            // 1.磁条卡
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                // 022 无密码
                unionPayBean.setPosEntryModeCode("022");
            } else {
                // 021 有密码
                unionPayBean.setPosEntryModeCode("021");
                // The PIN block and security control info are only set when the pin block differs
                // from the all-F value; otherwise only the no-PIN entry mode is sent.
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
        } else if ("IC_CARD".equals(AppContext.cardType)) {
            // 2.IC卡
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                // 052 无密码
                unionPayBean.setPosEntryModeCode("052");
            } else {
                // 051 有密码
                unionPayBean.setPosEntryModeCode("051");
                // An IC card with a PIN also sets the PIN capture code, which the magnetic branch
                // does not.
                unionPayBean.setPosPinCaptureCode("12");
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2000000000000000");

            }
            // ic卡处理
            unionPayBean.setPan(AppContext.debitCardNoField2);
            // PAN, expiry, card sequence number and the other IC-only fields are set only for
            // IC_CARD. A magnetic card sends track 2 alone, and any other cardType value gets
            // neither an entry mode nor a PIN.
            unionPayBean.setDateExpiration(AppContext.validity);
            unionPayBean.setCardSequenceNumber(AppContext.panSerial);
            unionPayBean.setNetMngInfoCode("000");
            unionPayBean.setTerminalAbility("5");
            unionPayBean.setCardConditionCode("0");
        }
        // The fields from here on are set for every card type.
        unionPayBean.setPosConditionCode("00");
        unionPayBean.setTrack2(AppContext.track2Data);
        // The retrieval reference number, source batch number and source trace number identify the
        // original sale being voided. The current batch number goes in its own field.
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
            // Passes this activity as the InteractWithPos callback, giving the encoder access to
            // generateMacWithPos.
            byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            // Logs only a marker, not the key value.
            MeA.i("A19mackey-----");
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(sendData);
            BusinessTransImpl businessTransImpl = new BusinessTransImpl();
            ResponseTransBean responseTransBean = businessTransImpl
                    .send(requestTransBean);
            // There are two response codes. The outer one comes from the transport layer, and only
            // when it is "00" is the ISO 8583 payload decoded and its own code checked. For
            // example, outer "00" with inner "05" looks "05" up in mEMsgCodeMap and shows that
            // text.
            if ("00".equals(responseTransBean.responseCode)) {
                UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
                responseCode = resBean.getResponseCode();
                if ("00".equals(responseCode)) {
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else {
                    String errorMsg = AppContext.mEMsgCodeMap.getByCode(
                            responseCode, CodeType.TRANS);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
                }
            } else if ("01".equals(responseTransBean.responseCode)
                    || "02".equals(responseTransBean.responseCode)) {
                // Outer codes "01" and "02" both show the phone MAC error text as an ordinary
                // TRADE_FAILED.
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else {
                MeA.e("UndoTrading-641");
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
            }
        } catch (TimeOutException e) {
            // A timeout goes to TIME_OUT, which skips tradeFailedProcess, so no reader reset and
            // no order refresh occur.
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            // errorType 1 is reported as the phone-side MAC error; every other errorType is
            // reported as the ISO 8583 MAC error.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception e) {
            // Logs with a fixed tag and shows the generic error text.
            MeA.e("UndoTrading-23", e);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
        }
    }

    @Override
    public String generateMacWithPos(String macXORSource) {
        // The hex input is converted to bytes, passed through QPOSUtil.ecb, and sent back to the
        // reader as hex. The answer arrives asynchronously through onRequestCalculateMac.
        byte[] bs = MeTools.hexString2ByteArray(macXORSource);
        byte[] ecb = QPOSUtil.ecb(bs);
        // All three fields are reset before the request, so a MAC or error left from an earlier
        // call cannot satisfy or abort this wait.
        mac = null;
        oldMac = null;
        macFailed = false;
        AppContext.qpos.calcMacSingleAll(
                QPOSUtil.byteArray2Hex(ecb),
                5);

        // 轮询等待设备回调新的 MAC，最多约 100 次
        int i = 0;
        // This polls every 200 ms for up to 101 checks, about 20 s. Both values are cleared before
        // the request, so any non-null value is the new MAC. If none arrives, null is returned.
        while (i <= 100) {
            try {
                Thread.sleep(200);
                // Thrown outside the try's InterruptedException catch, so it leaves this method
                // and propagates to the caller instead of returning null.
                if (macFailed) {
                    throw new IllegalStateException("MAC calculation failed");
                }
                if (oldMac == null) {
                    i++;
                    continue;
                }
                // Copies the first value the listener stored; the break after the try then ends
                // the loop.
                mac = oldMac;
            } catch (InterruptedException e) {
                continue;
            }
            break;
        }
        return mac;
    }

    @Override
    public void onClick(View view) {
        // Only the back button is wired to this listener; it closes the screen.
        switch (view.getId()) {
            case R.id.swipe_continue:
                finish();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed so they have no effect on this screen.
        if (KeyEvent.KEYCODE_VOLUME_UP == keyCode
                || KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) {
            return true;
        }
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // While a request is in flight, Back only shows a toast; after any result it closes
            // the screen.
            if (sending) {
                MeTools.showToast(this, getString(R.string.trading));
            } else {
                finish();
            }
        } else {
            // Keys other than volume and Back get the default handling.
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    /**
     * Handles a failure reported by the server or the send path. For IC cards it starts a reader
     * reset first, then flags orders for refresh and shows the failure screen.
     */
    private void tradeFailedProcess(String message) {
    	if("IC_CARD".equals(AppContext.cardType)){
    		processIcCard();
    	}
        sending = false;
        AppContext.updateOrders = true;
        tradeFailedStatus(message);
    }

    /**
     * Only switches views to the failure layout and sets the reason text; it changes no state, so
     * it is also used for timeouts and device errors.
     */
    private void tradeFailedStatus(String obj) {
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
        failReason.setText(obj);
    }

    /**
     * For IC cards it resets the reader. It then flags orders for refresh, the same way a
     * server-reported failure does.
     */
    private void tradeSuccessProcess() {
    	if("IC_CARD".equals(AppContext.cardType)){
    		processIcCard();
        }
    	sending = false;
        AppContext.updateOrders = true;
        tradeSuccessStatus();
    }

    private void tradeSuccessStatus() {
        contentRL.setBackgroundResource(R.drawable.traded_success_bg);
        tradeTitle.setText(getString(R.string.repeal_succecss));
        // Sets the title to orange, rgb 255, 108, 0, on success only.
        tradeTitle.setTextColor(Color.rgb(255, 108, 0));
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
     * The reset runs on its own thread, after the result screen is already shown. If it throws,
     * TRADE_AFTER_FAILED with ":E59" replaces even a success screen with a message asking the user
     * to check the order.
     */
    private void processIcCard() {
        new Thread() {
            @Override
            public void run() {
                try {
                    AppContext.qpos.resetPosStatus();
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
                            getString(R.string.error_call_dev, ":E59")
                                    + getString(R.string.error_conform_order));
                }
            }
        }.start();
    }

    private void setupView() {
        contentRL = (RelativeLayout) findViewById(R.id.content);
        tradeTitle = (TextView) findViewById(R.id.title);
        transactionResult = (ImageView) findViewById(R.id.transaction_result);
        countDownLabel = (TextView) findViewById(R.id.count_down);
        second = (TextView) findViewById(R.id.second);
        secondLabel = (TextView) findViewById(R.id.secondLabel);
        backBtn = (Button) findViewById(R.id.swipe_continue);
        failLabel = (TextView) findViewById(R.id.fail_label);
        failReason = (TextView) findViewById(R.id.fail_reason);
        backBtn.setOnClickListener(this);
    }

    /**
     * Inner class that reaches the activity's views and fields directly. Its ticks must run on the
     * main thread, where the countdown is started.
     */
    class MyCountDown extends CountDownTimer {
        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 59400 ms left shows as 59.
            long left = millisUntilFinished / 1000;
            second.setText("" + left);
        }

        @Override
        public void onFinish() {
            if (mc != null) {
                mc.cancel();
            }
            // Reached only if no handler message cancelled the timer first. It shows the timeout
            // text but does not stop the worker, whose later message would replace this screen.
            sending = false;
            tradeFailedStatus(getString(R.string.error_operator_timeout,
                    getString(R.string.error_net)));
        }
    }


    /**
     * Cancelling the timer stops onTick and onFinish from updating views after the activity is
     * gone.
     */
    @Override
    protected void onDestroy() {
        if (mc != null) {
            mc.cancel();
        }
        handler = null;
        super.onDestroy();
    }

    /**
     * Reader callbacks for this screen. Most are empty; the ones with bodies answer reader
     * requests automatically or feed results into the MAC wait.
     */
    class MyQPOSServiceListener implements QPOSService.QPOSServiceListener {

        @Override
        public void onRequestSignatureResult(byte[] signature) {

        }

        @Override
        public void onRequestSelectEmvApp(ArrayList<String> appList) {
            // Always picks index 0, the first application in the list, without asking the user.
            AppContext.qpos.selectEmvApp(0);
        }

        @Override
        public void onRequestQposConnected() {

        }

        @Override
        public void onRequestQposDisconnected() {

        }

        @Override
        public void onRequestOnlineProcess(final String tlv) {

        }

        @Override
        public void onRequestTransactionResult(
                QPOSService.TransactionResult transactionResult) {

        }

        @Override
        public void onRequestTransactionLog(String transactionLog) {

        }

        @Override
        public void onRequestBatchData(String batchData) {

        }

        @Override
        public void onRequestUpdateWorkKeyResult(
                QPOSService.UpdateInformationResult result) {

        }

        @Override
        public void onRequestTime() {
            // Formats the phone's current time as a 14-digit yyyyMMddHHmmss string for the reader.
            String terminalTime = new SimpleDateFormat("yyyyMMddHHmmss")
                    .format(Calendar.getInstance().getTime());
            AppContext.qpos.sendTime(terminalTime);
        }

        @Override
        public void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> batchApduResult) {

        }

        @Override
        public void onBluetoothBondTimeout() {

        }

        @Override
        public void onBluetoothBondFailed() {

        }

        @Override
        public void onBluetoothBonded() {

        }

        @Override
        public void onBluetoothBonding() {

        }

        @Override
        public void onReturnReversalData(String tlv) {
            // If the reversal hex cannot be converted, it posts TRADE_AFTER_FAILED with ":E531".
            // Otherwise it copies AppContext.field55 into TCvalue, not the converted bytes.
            byte[] ICData = QPOSUtil.HexStringToByteArray(tlv);
            if (ICData == null) {
                UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
                        getString(R.string.error_call_dev, ":E531")
                                + getString(R.string.error_conform_order));
            } else {
                TCvalue = AppContext.field55;
            }

        }

        @Override
        public void onError(QPOSService.Error error) {
            // Any reader error sets the flag, whatever request it relates to. An active MAC wait
            // then throws on its next 200 ms check.
            macFailed = true;
        }

        @Override
        public void onRequestWaitingUser() {

        }

        @Override
        public void onQposIdResult(Hashtable<String, String> posIdTable) {

        }

        @Override
        public void onReturniccCashBack(Hashtable<String, String> result) {

        }

        @Override
        public void onQposInfoResult(Hashtable<String, String> posInfoData) {

        }

        @Override
        public void onLcdShowCustomDisplay(boolean isSuccess) {

        }

        @Override
        public void onPinKey_TDES_Result(String result) {

        }

        @Override
        public void onUpdatePosFirmwareResult(
                QPOSService.UpdateInformationResult result) {

        }

        @Override
        public void onRequestCalculateMac(String calMac) {
            byte[] temp1 = QPOSUtil.HexStringToByteArray(calMac);
            byte[] temp2 = QPOSUtil.bcd2asc(temp1);
            QPOSUtil.byteArray2Hex(temp2);
            // Stores the first eight characters of the reader's answer. Setting oldMac non-null is
            // what ends the polling loop in generateMacWithPos.
            oldMac = calMac.substring(0, 8);
        }

        @Override
        public void onReadBusinessCardResult(boolean isSuccess, String content) {

        }

        @Override
        public void onEmvICCExceptionData(String tlv) {

        }

        @Override
        public void onWriteBusinessCardResult(boolean isSuccess) {

        }

        @Override
        public void onUpdateMasterKeyResult(boolean isSuccess,
                                            Hashtable<String, String> resultTable) {

        }

        @Override
        public void onGetInputAmountResult(boolean isSuccess, String amount) {

        }

        @Override
        public void onRequestNoQposDetected() {

        }

        @Override
        public void onRequestFinalConfirm() {
            // Confirms the reader's final-confirm request at once, without user input.
            AppContext.qpos.finalConfirm(true);
        }

        @Override
        public void onRequestSetAmount() {

        }

        @Override
        public void onCbcMacResult(String result) {

        }

        @Override
        public void onRequestIsServerConnected() {
            // Always reports the server as connected.
            AppContext.qpos.isServerConnected(true);
        }

        @Override
        public void onGetCardNoResult(String cardNo) {

        }


        @Override
        public void onRequestDisplay(QPOSService.Display display) {

        }

        @Override
        public void onConfirmAmountResult(boolean confirmed) {

        }

        @Override
        public void onSetParamsResult(boolean isSuccess,
                                      Hashtable<String, Object> resultTable) {

        }

        @Override
        public void onGetPosComm(int mode, String amount, String posId) {

        }

        @Override
        public void onReturnDownloadRsaPublicKey(
                HashMap<String, String> rsaKeyMap) {

        }

        @Override
        public void onReturnGetPinResult(Hashtable<String, String> pinResult) {

        }

        @Override
        public void onReturnSetMasterKeyResult(boolean isSuccess) {

        }

        @Override
        public void onReturnCustomConfigResult(boolean isSuccess, String result) {

        }

        @Override
        public void onReturnSetSleepTimeResult(boolean isSuccess) {

        }

        @Override
        public void onReturnPowerOffIccResult(boolean isSuccess) {

        }

        @Override
        public void onReturnApduResult(boolean isSuccess, String apdu, int apduLen) {

        }

        @Override
        public void onReturnPowerOnIccResult(boolean isSuccess, String ksn,
                                             String atr, int atrLen) {

        }

        @Override
        public void onRequestSetPin() {
            // Answers the reader's PIN request with a fixed string, without prompting the user.
            String licenceKey = "000000";
            AppContext.qpos.sendPin(licenceKey);
        }

        @Override
        public void onDoTradeResult(QPOSService.DoTradeResult result,
                                    Hashtable<String, String> decodeData) {

        }

        @Override
        public void onReturnNFCApduResult(boolean isSuccess, String apdu, int apduLen) {

        }

        @Override
        public void onReturnPowerOffNFCResult(boolean isSuccess) {

        }

        @Override
        public void onReturnPowerOnNFCResult(boolean isSuccess, String ksn,
                                             String atr, int atrLen) {

        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is registered on every resume, so reader callbacks reach this screen while
        // it is in front; the MAC wait depends on this registration.
        AppContext.qpos.initListener(initlistener);
    }

}
