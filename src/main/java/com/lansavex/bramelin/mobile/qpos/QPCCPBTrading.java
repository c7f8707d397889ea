/*
 * Runs one credit card repayment through a card reader and the server, then shows the outcome.
 * onCreate builds the screen and, when the network is up, starts a 60-second countdown and a
 * background thread that turns card, PIN and amount data held in AppContext into an ISO 8583
 * request, sends it and posts a result code to handler. handler runs on the UI thread: it flags
 * repayment data for refresh, shows success or failure and, for IC cards, passes the reply code
 * back to the reader. generateMacWithPos asks the reader for a MAC and waits until the reader
 * listener, registered in onResume, stores the MAC in the shared mac fields.
 */
package com.lansavex.bramelin.mobile.qpos;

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
import com.lansavex.bramelin.mobile.iso8583.utils.BerTlvEncoder;
import com.lansavex.bramelin.mobile.iso8583.utils.BerTlvObject;
import com.lansavex.bramelin.mobile.iso8583.utils.ISO8583Utile;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

/**
 * As InteractWithPos this activity is passed to the 8583 encoder and decoder, which gives them
 * access to generateMacWithPos; the click and key handlers drive navigation once a result is
 * shown.
 */
public class QPCCPBTrading extends Activity implements View.OnClickListener,
        InteractWithPos {

    /**
     * MAC last returned by generateMacWithPos. It is volatile because the polling loop on the send
     * thread compares it with oldMac, which the reader listener writes.
     */
    private volatile String mac = null;

    /**
     * First 8 characters of the latest MAC reported by the reader. A value that differs from mac
     * counts as a new result.
     */
    private volatile String oldMac = null;

    // 是否正在与服务器发送8583报文
    private boolean sending = true;

    /**
     * The following constants are the what codes that sendTradeData, processIcCard and the
     * listener post to handler.
     */
    private static final int TRADE_SUCCESS = 0;

    private static final int TRADE_FAILED = -1;

    private static final int TIME_OUT = -2; // 请求网络超时

    private static final int MAC_ERROR_PHONE = -6; // 手机mac验证失败

    private static final int MAC_ERROR_MSG8583 = -7; // 8583报文mac验证失败

    /**
     * Used when reporting the result back to the reader fails. handler shows this error without
     * starting another round of reader calls.
     */
    private static final int TRADE_AFTER_FAILED = -101; // 交易失败,处理交易后续过程失败

    /**
     * A single listener instance. onResume registers it with the shared reader each time the
     * screen comes back.
     */
    private QPOSService.QPOSServiceListener listener = new MyQPOSServiceListener();
    /*
     * UI
     */
    private RelativeLayout payBackingLayout, paybackResultLayout;

    /**
     * countDown shows the seconds left while waiting. transactionResult shows the final text and
     * colours.
     */
    private TextView countDown, transactionResult;

    /**
     * 8583应答报文中的返回码
     */
    private String responseCode = "99";

    /**
     * Counts down the time the user waits for the server. When it runs out, the outcome is left
     * to the send thread, which always posts one to handler.
     */
    class MyCountDown extends CountDownTimer {

        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Shows whole seconds left, rounded down. For example, 59999 ms left displays 59.
         */
        @Override
        public void onTick(long millisUntilFinished) {
            long left = millisUntilFinished / 1000;
            countDown.setText(left + "");
        }

        @Override
        public void onFinish() {
            // The timer only updates the display here. The screen changes only when handler
            // receives a result.
            countDown.setText("0");
            if (mc != null) {
                mc.cancel();
            }
        }
    }

    private MyCountDown mc;

    /**
     * Each result code is handled on the main thread, so views can be updated safely. Every
     * message first clears sending, which lets the back key work again. It also sets the
     * AppContext flags so repayment data and history are reloaded for the card in field 48.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            sending = false;

            // 标记需要刷新还款数据和记录
            AppContext.needUpdatePayBackData = true;
            AppContext.whichCardNo = AppContext.creditCardNoField48;
            AppContext.needUpdatePayBackHistory = true;

            switch (msg.what) {
                // On success the reply code is sent back to the IC card before the success view is
                // shown. The failure cases show their view first and then send the code back.
                case TRADE_SUCCESS:
                    tradeAfterProcess();
                    tradeSuccessStatus();
                    break;
                case TRADE_FAILED:
                    // A null obj becomes an empty reason, and tradeFailedStatus still formats this
                    // into its failure text.
                    String error = msg.obj == null ? "" : (String) msg.obj;
                    tradeFailedStatus(error);
                    tradeAfterProcess();
                    break;
                case MAC_ERROR_PHONE:
                    error = getString(R.string.error_trade,
                            getString(R.string.error_phone_mac));
                    tradeFailedStatus(error);
                    tradeAfterProcess();
                    break;
                case MAC_ERROR_MSG8583:
                    error = getString(R.string.error_trade,
                            getString(R.string.error_msg_8583_mac));
                    tradeFailedStatus(error);
                    tradeAfterProcess();
                    break;
                // A TimeOutException thrown by the send call lands here. The outer code "10" is
                // handled separately as TRADE_FAILED with its own text.
                case TIME_OUT:
                    tradeFailedStatus(getString(R.string.error_operator_timeout,
                            getString(R.string.error_net)));
                    tradeAfterProcess();
                    break;
                case TRADE_AFTER_FAILED:
                    error = msg.obj == null ? "" : (String) msg.obj;
                    tradeFailedStatus(error);
                    // 不需要再做后续处理
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The layout and views must be in place before startBusiness. The no-network branch writes to
     * them at once, and handler needs them later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_ccpb_transaction_layout);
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
        // Registers this screen's listener with the shared reader, so reader callbacks made during
        // this trade reach MyQPOSServiceListener.
        AppContext.qpos.initListener(listener);
    }

    /**
     * 请求信用卡还款业务
     */
    private void startBusiness() {

        // Without a network no timer or thread is started, and the failure is shown directly on
        // the UI thread.
        if (MeTools.isNetAvail(QPCCPBTrading.this)) {
            mc = new MyCountDown(60 * 1000, 1000);
            mc.start();
            // The request is sent off the main thread because send blocks until a reply or
            // timeout. Results come back only through handler.
            new Thread() {
                @Override
                public void run() {
                    sendTradeData();
                }
            }.start();
        } else {
            sending = false;
            tradeFailedStatus(getString(R.string.network_not_connected));
        }
    }

    /**
     * 发送8583报文
     */
    private void sendTradeData() {
        try {
            // Fields are filled from values that earlier screens stored in AppContext. An all-F
            // pin block selects the entry-mode code without PIN data. Any other block also sets
            // the PIN and the security control info.
            UnionPayBean unionPayBean = new UnionPayBean();
            // 卡的完整磁道信息
            if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
                if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                    unionPayBean.setPosEntryModeCode("022");
                } else {
                    unionPayBean.setPosEntryModeCode("021");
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

                unionPayBean.setDateExpiration(AppContext.validity);
                unionPayBean.setCardSequenceNumber(AppContext.panSerial);
                unionPayBean.setICSystemRelated(AppContext.field55);
                unionPayBean.setNetMngInfoCode("000");
                unionPayBean.setTerminalAbility("5");
                unionPayBean.setCardConditionCode("0");
            }
            // 金额
            unionPayBean.setAmount(AppContext.amount);

            // 交易流水号
            unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
            unionPayBean.setPosConditionCode("00");
            // Track2
            unionPayBean.setTrack2(AppContext.track2Data);
            // 终端号
            unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
            // 商户号
            unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
            // 第48域信用卡信息
            unionPayBean.setAdditionalData48(AppContext.creditCardNoField48);
            // 交易币种
            unionPayBean.setCurrencyCode("156");
            // The same currency code "156" is also given to the reader in onRequestSetAmount, so
            // both sides use the same currency.
            unionPayBean.setProcessCode("003000");

            //初始化VIP标识
            MeA.i("VIP标识----"+AppContext.getVipFlag());
            // Only the flags "S" and "Y" add field 51. Each encodes a one-element TLV list with
            // tag DF42 whose value is the flag's bytes, then hex-encodes it. Any other flag,
            // including null, leaves field 51 unset.
            if (TextUtils.equals("S",AppContext.getVipFlag())){
                BerTlvObject[] TLV51Array = new BerTlvObject[1];
                TLV51Array[0] = new BerTlvObject("DF42","S".getBytes());
                byte[] byteData = new BerTlvEncoder().encode(TLV51Array);
                String field51 = ISO8583Utile.bytesToHexString(byteData);
                unionPayBean.setCardholderIDCheck(field51);
            }else if (TextUtils.equals("Y",AppContext.getVipFlag())){
                BerTlvObject[] TLV51Array = new BerTlvObject[1];
                TLV51Array[0] = new BerTlvObject("DF42","Y".getBytes());
                byte[] byteData = new BerTlvEncoder().encode(TLV51Array);
                String field51 = ISO8583Utile.bytesToHexString(byteData);
                unionPayBean.setCardholderIDCheck(field51);
            }

            unionPayBean.setMsgTypeCode("22");

            unionPayBean.setBatchNo(AppContext.batchNo);
            //发送大行身份证号
            if (AppContext.isBigBankCCPB) {
                unionPayBean.setSourceBatchNo(AppContext.idNoForCCPB);
            }
            ExtendPayBean extendPayBean = new ExtendPayBean();
            extendPayBean.setUnionPayBean(unionPayBean);

            extendPayBean.setTransType(TransType.CREDIT_CARD_PAY);

            // 组成8583报文
            byte[] sendData = PosMessageEncoder.encoding(extendPayBean, QPCCPBTrading.this);

            // The 8583 bytes travel inside a wrapper that also carries the device ID, login key,
            // MAC key and operator code.
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(sendData);

            BusinessCCPBImpl businessCCPBImpl = new BusinessCCPBImpl();
            ResponseTransBean responseTransBean = businessCCPBImpl
                    .send(requestTransBean);
            // The outer code is the transport result. Only "00" means a reply was received, and
            // the approval is then read from the decoded 8583 reply.
            if ("00".equals(responseTransBean.responseCode)) {
                UnionPayBean resBean = PosMessageDecoder.decoding(
                        responseTransBean.msg8583, this);
                responseCode = resBean.getResponseCode();
                // responseCode is saved before the approval check, so processIcCard reports the
                // server's real code even when the trade is declined. It stays "99" when no reply
                // was decoded.
                if ("00".equals(resBean.getResponseCode())) {
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else {
                    // A decline is turned into readable text by looking up the reply code in the
                    // CCPB code table.
                    String errorMsg = AppContext.mEMsgCodeMap.getByCode(
                            resBean.getResponseCode(), CodeType.CCPB);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
                }
            } else if ("01".equals(responseTransBean.responseCode)
                    || "02".equals(responseTransBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        getString(R.string.error_phone_mac));
            } else if ("10".equals(responseTransBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        getString(R.string.error_trade_time_out));
            } else {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        getString(R.string.error_other_code));
            }
        } catch (TimeOutException e) {
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            // errorType 1 means the phone-side MAC check failed. Any other type is reported as an
            // 8583 message MAC failure.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);

            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }

        } catch (Exception e) {
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                    getString(R.string.error_other_code));
        }
    }

    /**
     * 交易完成以后的后续处理, 交易成功或失败都处理
     */
    private void tradeAfterProcess() {
        // Only IC card trades report back to the reader. Magnetic stripe trades need no follow-up
        // step.
        if ("IC_CARD".equals(AppContext.cardType)) {
            processIcCard();
        }
    }

    private void processIcCard() {
        new Thread() {
            @Override
            public void run() {
                try {
                    // Sends tag 8A, the EMV authorisation response code, with length 02 followed
                    // by the hex of responseCode's two characters. For "00" this gives "8A023030".
                    // The call runs on its own thread so the UI thread is not blocked by the
                    // reader.
                    new PBOCOnlineData();
                    AppContext.qpos.sendOnlineProcessResult("8A02" + QPOSUtil.byteArray2Hex(responseCode.getBytes()));
                } catch (Exception e) {
                    // A failure here is posted as TRADE_AFTER_FAILED. That way handler does not
                    // call tradeAfterProcess again, which could otherwise repeat in a loop.
                    UIHelper.sendMsgToHandler(
                            handler,
                            TRADE_AFTER_FAILED,
                            getString(R.string.error_call_dev, ":E59#")
                                    + getString(R.string.error_conform_order));
                }
            }
        }.start();
    }

    /**
     * Stops the countdown and replaces the waiting layout with the result layout. The failure view
     * below does the same.
     */
    private void tradeSuccessStatus() {
        sending = false;
        if (mc != null) {
            mc.cancel();
        }
        payBackingLayout.setVisibility(View.INVISIBLE);
        paybackResultLayout.setVisibility(View.VISIBLE);

        transactionResult.setText(R.string.ccpb_pay_result_ok);
        transactionResult.setTextColor(getResources().getColor(
                R.color.login_orange));
        transactionResult.setBackgroundResource(R.drawable.traded_success_bg);

    }

    private void tradeFailedStatus(String error) {
        sending = false;
        if (mc != null) {
            mc.cancel();
        }
        payBackingLayout.setVisibility(View.INVISIBLE);
        paybackResultLayout.setVisibility(View.VISIBLE);
        // A null or empty reason becomes "", so the failure format string always gets an argument.
        error = TextUtils.isEmpty(error) ? "" : error;
        error = getString(R.string.ccpb_pay_result_failed, error);
        transactionResult.setText(error);
        transactionResult.setTextColor(getResources().getColor(R.color.black));
        transactionResult.setBackgroundResource(R.drawable.check_blank_bg);
    }

    /**
     * Both buttons reset the M35 reader and close this screen, so the next card read starts fresh.
     * result_back goes to the repayment main screen and swipe_continue goes to amount entry for
     * another repayment.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 结果界面
            case R.id.result_back:
                Intent intent = new Intent(this, CCPBMain.class);
                startActivity(intent);
                // 重新刷卡
                MeTools.resetDevice(MeDevizeType.M35);
                finish();
                break;

            case R.id.swipe_continue:
                // 继续刷卡
                Intent i = new Intent(this, CCPBInputAmount.class);
                startActivity(i);
                // 重新刷卡
                MeTools.resetDevice(MeDevizeType.M35);
                finish();
                break;

            default:
                break;
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        switch (keyCode) {
            // Volume keys are consumed so they do nothing on this screen.
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                handled = true;
                break;
            case KeyEvent.KEYCODE_BACK:
                // sending starts as true, so back is blocked from the moment the screen opens. It
                // only navigates away once a result or the no-network failure has cleared the
                // flag.
                if (sending) {
                    MeTools.showToast(this, getString(R.string.trading));
                } else {
                    Intent i2 = new Intent(this, MeUINavi.class);
                    AppContext.mEWhichPage = MeNaviPage.TOOL;
                    startActivity(i2);
                    finish();
                }
                handled = true;

                break;
            default:
                handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public String generateMacWithPos(String macSource) {
        // The MAC source hex is converted to bytes and passed through QPOSUtil.ecb. The reader is
        // then asked to compute the MAC over the result, and the answer arrives later in
        // onRequestCalculateMac.
        byte[] bs = MeTools.hexString2ByteArray(macSource);
        byte[] ECB;
        ECB = QPOSUtil.ecb(bs);
        AppContext.qpos.calcMacSingleAll(QPOSUtil.byteArray2Hex(ECB), 5);
        // 轮询等待设备回调计算出的mac，被中断时不计入等待次数
        int i = 0;
        // Checks every 200 ms whether oldMac holds a value different from the last MAC. Only
        // passes that find nothing count toward the limit, so at most 101 such passes wait about
        // 20 seconds before giving up.
        while (i <= 100) {
            try {
                Thread.sleep(200);
                if (oldMac != null && !oldMac.equals(mac)) {
                    // The new value is stored in mac so the next call waits for a value that
                    // differs from this one.
                    mac = oldMac;
                    break;
                }
                i++;
            } catch (InterruptedException e) {
                sending = false;
            }
        }
        // After 101 empty passes i is 101, so reaching this point means no MAC arrived and the
        // send path ends in its exception handling.
        if (i > 100) {
            throw new IllegalStateException("no MAC from device");
        }
        return mac;
    }

    @Override
    protected void onDestroy() {
        // The countdown is stopped so it cannot update views after the screen is gone. handler is
        // then cleared so late results no longer reach this activity.
        if (mc != null) {
            mc.cancel();
        }
        handler = null;
        super.onDestroy();
    }

    /**
     * Answers the reader's requests during the trade. Only a few callbacks act: confirm, amount,
     * time, app choice, PIN, server status, MAC results and IC data checks. The others are left
     * empty.
     */
    class MyQPOSServiceListener implements QPOSService.QPOSServiceListener {

        @Override
        public void onRequestFinalConfirm() {
            AppContext.qpos.finalConfirm(true);

        }

        @Override
        public void onRequestSetAmount() {
            // The reader gets the amount without leading zeros. For example, "000000012345"
            // becomes "12345", and an all-zero amount becomes an empty string.
            String replaceAll_amount = AppContext.amount.replaceAll("^(0+)", "");
            AppContext.qpos.setAmount(replaceAll_amount, "", "156", QPOSService.TransactionType.GOODS);

        }

        @Override
        public void onReturnCustomConfigResult(boolean isSuccess, String result) {

        }

        @Override
        public void onSetParamsResult(boolean arg0, Hashtable<String, Object> arg1) {

        }

        @Override
        public void onDoTradeResult(QPOSService.DoTradeResult result,
                                    Hashtable<String, String> decodeData) {

        }

        @Override
        public void onRequestTime() {
            Calendar c = Calendar.getInstance();
            // Gives the reader the local time as 14 digits, year first, down to seconds.
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
            String terminalTime = df.format(c.getTime());
            AppContext.qpos.sendTime(terminalTime);

        }

        @Override
        public void onRequestDisplay(QPOSService.Display displayMsg) {

        }

        @Override
        public void onRequestSelectEmvApp(ArrayList<String> appList) {
            // Always picks the first EMV application in the list without asking the user.
            AppContext.qpos.selectEmvApp(0);

        }

        @Override
        public void onRequestWaitingUser() {

        }

        @Override
        public void onRequestTransactionResult(final QPOSService.TransactionResult arg0) {
        }

        @Override
        public void onRequestTransactionLog(String tlv) {

        }

        @Override
        public void onRequestQposConnected() {
        }

        @Override
        public void onRequestQposDisconnected() {
        }

        @Override
        public void onError(QPOSService.Error errorState) {
        }

        @Override
        public void onReturnGetPinResult(Hashtable<String, String> result) {
        }

        @Override
        public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult result) {

        }

        @Override
        public void onRequestIsServerConnected() {
            // Reports a working server connection without checking, so the reader continues with
            // online processing.
            AppContext.qpos.isServerConnected(true);
        }

        @Override
        public void onRequestOnlineProcess(String tlv) {

        }

        @Override
        public void onRequestNoQposDetected() {
        }

        @Override
        public void onReturnReversalData(final String tlv) {
            // Only data that cannot be converted from hex has an effect. It is then reported as a
            // reader error with code E531, and valid data is not used further.
            byte[] ICData = QPOSUtil.HexStringToByteArray(tlv);
            if (ICData == null) {
                UIHelper.sendMsgToHandler(
                        handler,
                        TRADE_AFTER_FAILED,
                        getString(R.string.error_call_dev, ":E531")
                                + getString(R.string.error_conform_order));
            }

        }

        @Override
        public void onBluetoothBondFailed() {

        }

        @Override
        public void onBluetoothBondTimeout() {

        }

        @Override
        public void onBluetoothBonded() {

        }

        @Override
        public void onBluetoothBonding() {

        }

        @Override
        public void onReturnPowerOnIccResult(boolean arg0, String arg1, String arg2, int arg3) {

        }

        @Override
        public void onQposInfoResult(Hashtable<String, String> posInfoData) {

        }

        @Override
        public void onQposIdResult(Hashtable<String, String> posIdTable) {

        }

        @Override
        public void onRequestCalculateMac(String calMac) {
            // The BCD-to-ASCII conversion has no effect on what is stored. Only the first 8
            // characters of calMac are kept, and this assumes calMac has at least 8 characters.
            byte[] temp1 = QPOSUtil.HexStringToByteArray(calMac);
            byte[] temp2 = QPOSUtil.bcd2asc(temp1);
            String ECBData = QPOSUtil.byteArray2Hex(temp2);
            // Writing oldMac is what releases the polling loop in generateMacWithPos, once the
            // value differs from the last MAC.
            oldMac = calMac.substring(0, 8);

        }

        @Override
        public void onReturnSetMasterKeyResult(boolean isSuccess) {

        }

        @Override
        public void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> batchAPDUResult) {

        }

        @Override
        public void onReturnDownloadRsaPublicKey(HashMap<String, String> map) {

        }

        @Override
        public void onGetInputAmountResult(boolean isSuccess, String amount) {

        }

        @Override
        public void onReturnNFCApduResult(boolean isSuccess, String apduResult, int l) {

        }

        @Override
        public void onReturnPowerOffNFCResult(boolean isSuccess) {

        }

        @Override
        public void onReturnPowerOnNFCResult(boolean isSuccess, String nfcName, String uid, int atrLength) {

        }

        @Override
        public void onCbcMacResult(String result) {

        }

        @Override
        public void onUpdateMasterKeyResult(boolean arg0, Hashtable<String, String> arg1) {

        }

        @Override
        public void onEmvICCExceptionData(String arg0) {

        }

        @Override
        public void onGetCardNoResult(String arg0) {

        }

        @Override
        public void onConfirmAmountResult(boolean arg0) {

        }

        @Override
        public void onRequestSignatureResult(byte[] arg0) {

        }

        @Override
        public void onLcdShowCustomDisplay(boolean arg0) {

        }

        @Override
        public void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult arg0) {

        }

        @Override
        public void onPinKey_TDES_Result(String arg0) {

        }


        @Override
        public void onReturniccCashBack(Hashtable<String, String> arg0) {

        }

        @Override
        public void onRequestSetPin() {
            // Answers the reader's PIN request with a fixed six-digit value instead of asking the
            // user.
            AppContext.qpos.sendPin("000000");

        }

        @Override
        public void onRequestBatchData(String tlv) {
            // Works the same way as onReturnReversalData: only data that cannot be converted from
            // hex posts the E531 device error to handler.
            byte[] ICData = QPOSUtil.HexStringToByteArray(tlv);
            if (ICData == null) {
                UIHelper.sendMsgToHandler(
                        handler,
                        TRADE_AFTER_FAILED,
                        getString(R.string.error_call_dev, ":E531")
                                + getString(R.string.error_conform_order));
            }

        }

        @Override
        public void onReturnApduResult(boolean arg0, String arg1, int arg2) {

        }

        @Override
        public void onReturnPowerOffIccResult(boolean isSuccess) {

        }

        @Override
        public void onGetPosComm(int mod, String amount, String posid) {
        }

        @Override
        public void onReturnSetSleepTimeResult(boolean b) {

        }

        @Override
        public void onReadBusinessCardResult(boolean b, String s) {

        }

        @Override
        public void onWriteBusinessCardResult(boolean b) {

        }
    }

}
