/*
 * Runs one card purchase on screen. A background thread builds an ISO 8583 purchase message from
 * card data kept in AppContext, sends it through BusinessTransImpl and decodes the reply, then
 * posts a result code to the handler, which drives the UI on the main thread. An approved reply
 * goes on to the DLSign screen; for IC cards it first passes through the card reader's online-data
 * step. A C1 or C2 reply pauses for cardholder verification in TransCardHolderVerify, and its
 * result in onActivityResult triggers an ID_RECOGNIZE follow-up that can pause again, succeed or
 * fail. The fields responseCode, ICSystemRelated, retrievalReferenceNumber, dateSettlement and
 * dataContainer carry state from the worker thread to the handler steps, while a 60-second
 * countdown and the sending flag guard each request in flight.
 */
package com.bramelin.mobile.ui.dl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldalia.p27.lib.lefu.CalcMacListener;
import com.zaldalia.p27.lib.lefu.OnlineDataProcessResult;
import com.zaldalia.p27.lib.lefu.PBOCOnlineData;
import com.zaldalia.p27.lib.lefu.PBOCOnlineDataProcessListener;
import com.zaldalia.p27.lib.lefu.PBOCStopListener;
import com.zaldalia.p27.lib.util.DCCharUtils;
import com.bramelin.mobile.AppLogger;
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
import com.bramelin.mobile.iso8583.utils.BerTlvEncoder;
import com.bramelin.mobile.iso8583.utils.BerTlvObject;
import com.bramelin.mobile.iso8583.utils.ISO8583Utile;
import com.bramelin.mobile.iso8583.utils.MacCheckException;
import com.bramelin.mobile.iso8583.utils.TlvModel;
import com.bramelin.mobile.iso8583.utils.TlvTools;
import com.bramelin.mobile.iso8583.utils.TransType;
import com.bramelin.mobile.ui.common.ConsumeScreen;
import com.bramelin.mobile.ui.common.ConsumeScreenVip;
import com.bramelin.mobile.ui.common.TransCardHolderVerify;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.bramelin.mobile.utils.vo.DataContainer;
import com.bramelin.mobile.utils.vo.DevizeType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * The activity passes itself as the InteractWithPos argument to PosMessageEncoder and
 * PosMessageDecoder; that interface's generateMacWithPos is implemented below by asking the card
 * device for a MAC.
 */
public class DLTrading extends Activity implements View.OnClickListener, InteractWithPos {
    /**
     * Message.what codes posted to handler. Every negative code ends on the failure screen through
     * tradeFailedStatus, while the positive codes move the trade on to signing, verification input
     * or a follow-up request.
     */
    private static final int START_SIGN = 300;
    private static final int CHECK_START_SIGN = 400;
    private static final int TRADE_FAILED = -100;
    private static final int TRADE_AFTER_FAILED = -101;
    private static final int TIME_OUT = -200;
    private static final int MAC_ERROR_PHONE = -600;
    private static final int MAC_ERROR_MSG8583 = -700;

    private static final int TRADE_PAUSE = 50;
    private static final int TRADE_CONTINUE = 60;

    private static final int TRADE_SUCCESS = 100;

    // / View
    private RelativeLayout contentRL;
    private TextView tradeTitle;
    private ImageView transactionResult;
    private TextView countDownLabel;
    private TextView second;
    private TextView secondLabel;
    private Button swipeContinue;
    private TextView failLabel;
    private TextView failReason;

    /**
     * Starts as "99" and is overwritten by each decoded reply on the worker thread before a
     * message is posted. The handler steps read it later: tradeSuccessProcess and
     * tradeFailedProcess hand it to the card reader, and startInputData branches on it. If a
     * failure happens before any reply is decoded, the card reader receives the initial "99".
     */
    private String responseCode = "99";
    /**
     * Read from the starting intent with 21 as the default, and only passed through to DLSign.
     */
    private int currentBusinessType;
    /**
     * Set together with dateSettlement on an approved reply; beginSignProcess concatenates them
     * into the uniqueSrc extra.
     */
    private String retrievalReferenceNumber;
    private String dateSettlement;
    /**
     * Hex TLV data that the card reader returns from online processing; makeSignIC55 parses it.
     */
    private String TCvalue;

    /**
     * Field 55 data from the latest decoded reply, handed back to the card reader as its online
     * data on success.
     */
    private String ICSystemRelated;
    /**
     * Built from TCvalue by makeSignIC55 and sent to DLSign only for IC cards. It stays null when
     * the reader's online step reports an error.
     */
    private String field55ForSign;
    private String ICFlag = "";

    /**
     * Replaced by a fresh 60-second timer at each request start, and cancelled on the sign, pause,
     * failure and destroy paths.
     */
    private MyCountDown countDownTimer;
    /**
     * Last error code the server returned; tradeFailedStatus falls back to it when it is given no
     * reason text.
     */
    private String transErrCode;

    /**
     * True while a request is in flight. handleMessage clears it for every message, and onKeyDown
     * checks it to block the back key.
     */
    private boolean sending = true;

    /**
     * Handshake between the device MAC callback and the polling loop in generateMacWithPos. oldMac
     * and macFailed are volatile so that the polling thread sees values written by the callback.
     */
    private String mac = null;
    private volatile String oldMac = null;
    private volatile boolean macFailed = false;

    // 交易过程中临时数据容器
    private DataContainer dataContainer = new DataContainer();

    // / Handler
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        // Runs on the main thread. It clears sending first so that any result, success or failure,
        // ends the in-flight state, then dispatches on what. TRADE_SUCCESS also increments
        // AppContext.undoCount before moving on to signing.
        @Override
        public void handleMessage(Message msg) {
            sending = false;
            switch (msg.what) {
                case TRADE_SUCCESS:
                    AppContext.undoCount++;
                    tradeSuccessProcess();
                    break;
                case START_SIGN:
                    beginSignProcess();
                    break;
                case CHECK_START_SIGN:
                    checkStartSign();
                    break;
                case TRADE_CONTINUE:
                    if (msg.arg1 == 1024) {
                        // 返回1024时重新请求验证码
                        reReqVerifyCode();
                    } else {
                        // 继续交易
                        continueTrade();
                    }
                    break;
                // The order matters here: tradePause stops the countdown, remeberData copies the
                // reply into dataContainer, and only then does startInputData open the
                // verification screen with that container.
                case TRADE_PAUSE:
                    tradePause();
                    UnionPayBean resBean = (UnionPayBean) msg.obj;
                    remeberData(resBean);
                    startInputData(resBean);
                    break;
                case TRADE_FAILED:
                    // A null obj becomes an empty string, which makes tradeFailedStatus build its
                    // reason from transErrCode instead.
                    tradeFailedProcess(msg.obj == null ? "" : (String) msg.obj);
                    break;
                case TRADE_AFTER_FAILED:
                    tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
                    break;
                case TIME_OUT:
                    tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
                    break;
                case MAC_ERROR_PHONE:
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                    break;
                case MAC_ERROR_MSG8583:
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                    break;
            }
        }
    };

    /**
     * setupView must run before startBusiness, because startBusiness can call tradeFailedStatus at
     * once, and tradeFailedStatus writes to the views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_layout);
        ICFlag = getIntent().getStringExtra("ICFlag");
        currentBusinessType = getIntent().getIntExtra("currentBusinessType", 21);
        setupView();
        startBusiness();
        // The container is replaced after the request has started. sendTradeData does not read it;
        // it is first filled by remeberData when a TRADE_PAUSE arrives.
        dataContainer = new DataContainer();

    }

    /**
     * Needs both a network connection and a DL device link. If either is missing, the failure
     * screen shows at once and no timer or thread starts. Otherwise it starts the countdown, marks
     * sending and runs sendTradeData off the main thread.
     */
    private void startBusiness() {
        if (Tools.isNetAvail(this)) {
            if (Tools.checkBtLink(DevizeType.DL)) {

                countDownTimer = new MyCountDown(60000, 1000);
                countDownTimer.start();
                sending = true;
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            sendTradeData();
                        } catch (Exception e) {
                            // Anything that escapes sendTradeData's own catches is reported as a
                            // failure with the ":E45" text.
                            AppLogger.error("异常------------" + e);
                            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E45");
                        }
                    }
                }.start();
            } else {
                tradeFailedStatus(getString(R.string.device_out));
            }
        } else {
            tradeFailedStatus(getString(R.string.network_not_connected));
        }
    }

    /**
     * Logs request context taken straight from AppContext, writing "***" in place of card, PIN and
     * field 55 data.
     */
    private void printExtendPayBean(ExtendPayBean extendPayBean) {
        StringBuffer sb = new StringBuffer();
        sb.append("AppContext.amount : " + AppContext.amount).append("  AppContext.systemTrackingNumber :  " + AppContext.systemTrackingNumber).append(" systemTrackingNumber :  " + AppContext.systemTrackingNumber)
                .append(" pinBlock :  ***").append(" debitCardNoField2 :  ***").append(" validity :  ***").append(" panSerial :  ***")
                .append(" field55 :  ***").append(" track2Data :  ***").append(" AppContext.getTerminalCode() :  " + AppContext.getTerminalCode())
                .append(" AppContext.getStoreCode() :  " + AppContext.getStoreCode()).append(" field51 :  ").append("AppContext.getLocateData():" + AppContext.getLocateData()).append("batchNo:" + AppContext.batchNo);
        AppLogger.info("+++++++++++++++++++" + sb.toString());

    }

    /* 不在UI线程执行 */
    private void sendTradeData() {

        // 组8583报文
        ExtendPayBean extendPayBean = new ExtendPayBean();

        // Builds a PURCHASE message from AppContext, sends it synchronously and maps the reply
        // either to one handler message or to a direct jump to InitializationDL. It blocks on the
        // network call, so it must stay off the main thread.
        UnionPayBean unionPayBean = new UnionPayBean();
        extendPayBean.setTransType(TransType.PURCHASE);
        unionPayBean.setProcessCode("000000");
        unionPayBean.setAmount(AppContext.amount);
        unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
        // 刷卡方式--磁条卡
        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {

            // pinBlock不相等说明输入过密码
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                // The all-F pinBlock takes this entry mode and leaves the PIN and security-control
                // fields unset. Any other value is sent as the PIN together with the fixed
                // security-control value.
                unionPayBean.setPosEntryModeCode("022");
            } else {
                unionPayBean.setPosEntryModeCode("021");
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }

        } else if ("IC_CARD".equals(AppContext.cardType)) {// 刷卡方式--IC卡

            // Same PIN rule as the magnetic branch, but with the IC entry-mode codes, and the PIN
            // path also sets the PIN capture code "12".
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                unionPayBean.setPosEntryModeCode("052");
            } else {
                unionPayBean.setPosEntryModeCode("051");
                unionPayBean.setPosPinCaptureCode("12");
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
            // Only the IC branch sets the PAN, expiry, card sequence and field 55 data. The
            // magnetic path relies on the track 2 data set below for both card types.
            unionPayBean.setPan(AppContext.debitCardNoField2); // 卡号
            unionPayBean.setDateExpiration(AppContext.validity);
            unionPayBean.setCardSequenceNumber(AppContext.panSerial);
            unionPayBean.setICSystemRelated(AppContext.field55);
            unionPayBean.setNetMngInfoCode("000");
            unionPayBean.setTerminalAbility("5");
            unionPayBean.setCardConditionCode("0");
        }

        // Fields common to both card types. Track 2 is sent for IC cards as well.
        unionPayBean.setPosConditionCode("00");
        unionPayBean.setTrack2(AppContext.track2Data);
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
        unionPayBean.setCurrencyCode("156");

        AppLogger.info("VIP标识----" + AppContext.getVipFlag());
        // Field 51 is a BER-TLV list sent as hex. For the VIP flags "S" or "Y" it holds two
        // objects, DF42 with that single letter's byte followed by DF52 with the device unique ID.
        // For any other flag it holds only DF52.
        if (TextUtils.equals("S", AppContext.getVipFlag())) {
            BerTlvObject[] TLV51Array = new BerTlvObject[2];
            TLV51Array[0] = new BerTlvObject("DF42", "S".getBytes());
            TLV51Array[1] = new BerTlvObject("DF52", AppContext.getDevUniqueID().getBytes());
            BerTlvEncoder encoder = new BerTlvEncoder();
            byte[] byteData = encoder.encode(TLV51Array);
            String field51 = ISO8583Utile.bytesToHexString(byteData);
            unionPayBean.setCardholderIDCheck(field51);
        } else if (TextUtils.equals("Y", AppContext.getVipFlag())) {
            BerTlvObject[] TLV51Array = new BerTlvObject[2];
            TLV51Array[0] = new BerTlvObject("DF42", "Y".getBytes());
            TLV51Array[1] = new BerTlvObject("DF52", AppContext.getDevUniqueID().getBytes());
            BerTlvEncoder encoder = new BerTlvEncoder();
            byte[] byteData = encoder.encode(TLV51Array);
            String field51 = ISO8583Utile.bytesToHexString(byteData);
            unionPayBean.setCardholderIDCheck(field51);
        }else{
            BerTlvObject[] TLV51Array = new BerTlvObject[1];
            TLV51Array[0] = new BerTlvObject("DF52", AppContext.getDevUniqueID().getBytes());
            BerTlvEncoder encoder = new BerTlvEncoder();
            byte[] byteData = encoder.encode(TLV51Array);
            String field51 = ISO8583Utile.bytesToHexString(byteData);
            unionPayBean.setCardholderIDCheck(field51);
        }

        unionPayBean.setMsgTypeCode("22");
        unionPayBean.setBatchNo(AppContext.batchNo);
        unionPayBean.setOperator("01 ");
        unionPayBean.setCustomField632(AppContext.getLocateData());

        extendPayBean.setUnionPayBean(unionPayBean);


        try {
            printExtendPayBean(extendPayBean);
            // The encoder receives this activity as its InteractWithPos. Any exception raised
            // while encoding, sending or decoding lands in the catches at the end.
            byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);

            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(sendData);

            printLog(requestTransBean);

            BusinessTransImpl businessTransImpl = new BusinessTransImpl();
            // timeTrace first holds the start time, then the elapsed milliseconds of the send
            // call.
            AppContext.timeTrace = System.currentTimeMillis();
            ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);
            AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;
            // There are two layers of codes. The outer responseTransBean.responseCode reports the
            // transport exchange, and only when it is "00" is msg8583 decoded and its own ISO 8583
            // response code examined.
            if ("00".equals(responseTransBean.responseCode)) {

                UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);

                responseCode = resBean.responseCode;
                ICSystemRelated = resBean.ICSystemRelated;
                if ("00".equals(responseCode)) {

                    // Set only on approval, before the values for signing are captured.
                    AppContext.TXisNeedrf = true;

                    dateSettlement = resBean.getDateSettlement();
                    // A missing settlement date or reference number is replaced by a fixed
                    // fallback, so the uniqueSrc built in beginSignProcess never contains the text
                    // null.
                    dateSettlement = dateSettlement == null ? "1111" : dateSettlement;
                    retrievalReferenceNumber = resBean.getRetrievalReferenceNumber();
                    retrievalReferenceNumber = retrievalReferenceNumber == null ? "203671381757" : retrievalReferenceNumber;

                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else if ("C2".equals(responseCode) || "C1".equals(responseCode)) {

                    // C1 and C2 pause for cardholder verification. C3 is handled only for replies
                    // from sendVerifyData.
                    UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, resBean);

                } else if ("A0".equals(responseCode)) {

                    // A0 sends the user to InitializationDL and closes this screen. No handler
                    // message is posted, so the failure screen is not shown.
                    Intent intent = new Intent(this, InitializationDL.class);
                    startActivity(intent);
                    finish();

                } else if (goInit(Tools.convertHexToString(resBean.errMsg))) {//更新参数

                    Intent intent = new Intent(this, InitializationDL.class);
                    startActivity(intent);
                    finish();

                } else {
                    // Without errMsg, the failure text is looked up by response code in
                    // msgCodeMap. Otherwise the decoded errMsg is looked up in transErrMsgMap,
                    // with the response-code lookup as fallback. transErrCode keeps the code for
                    // tradeFailedStatus in case the text comes back empty.
                    if (TextUtils.isEmpty(resBean.errMsg)) {
                        transErrCode = responseCode;
                        AppLogger.info("resBean.errMsg---NULL--" + responseCode);

                        String errorMsg = AppContext.msgCodeMap.getByCode(responseCode, CodeType.TRANS);
                        AppLogger.info("errorMsg--" + errorMsg);
                        UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
                    } else {
                        transErrCode = Tools.convertHexToString(resBean.errMsg);
                        String errorMsg = AppContext.transErrMsgMap.get(transErrCode);
                        if (TextUtils.isEmpty(errorMsg)) {
                            errorMsg = AppContext.msgCodeMap.getByCode(responseCode, CodeType.TRANS);

                        }
                        AppLogger.error("transErrCode---" + transErrCode);
                        UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
                    }
                }
            } else if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)) {
                // Outer codes 01 and 02 are reported with the phone-MAC error text.
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else if ("08".equals(responseTransBean.responseCode)) {
                // Outer code 08 reinitializes just as A0 does, and likewise posts no handler
                // message.
                Intent intent = new Intent(this, InitializationDL.class);
                startActivity(intent);
                finish();
            } else {
                // Any other outer code gets the same two-step message lookup, using the outer code
                // and the outer errorMsg.
                if (TextUtils.isEmpty(responseTransBean.errorMsg)) {
                    transErrCode = responseTransBean.responseCode;
                    AppLogger.info("resBean.errMsg---NULL--" + responseTransBean.responseCode);

                    String errorMsg = AppContext.msgCodeMap.getByCode(responseTransBean.responseCode, CodeType.TRANS);
                    AppLogger.info("errorMsg--" + errorMsg);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
                } else {
                    transErrCode = Tools.convertHexToString(responseTransBean.errorMsg);
                    String errorMsg = AppContext.transErrMsgMap.get(transErrCode);
                    if (TextUtils.isEmpty(errorMsg)) {
                        errorMsg = AppContext.msgCodeMap.getByCode(responseTransBean.responseCode, CodeType.TRANS);

                    }
                    AppLogger.error("transErrCode---" + transErrCode);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
                }
            }

        } catch (TimeOutException e) {
            AppLogger.error("Trading-2", e);
            // A timeout maps to TIME_OUT. A MacCheckException with errorType 1 maps to the
            // phone-MAC error and any other errorType to the 8583 MAC error. All remaining
            // exceptions show the generic error text.
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            AppLogger.error("Trading-3", e);
            if (1 == e.errorType) {
                /* 手机与后台交互过程校验mac失败 */
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                /* 8583的mac校验失败 */
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception e) {
            AppLogger.error("Trading-4", e);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
        }
    }

    /**
     * Logs the request envelope, with keys and card data written as "***".
     */
    private void printLog(RequestTransBean requestTransBean) {
        StringBuffer sb = new StringBuffer();
        sb.append("requestTransBean.operatorCode:" + requestTransBean.operatorCode).append("  requestTransBean.macKey : ***")
                .append(" requestTransBean.loginKey ***").append(" requestTransBean.field5 " + requestTransBean.field5)
                .append(" .idNoForCCPB ***").append(" .batchNo " + AppContext.batchNo)
                .append(" .creditCardNoField48 ***").append(" .getStoreCode " + AppContext.getStoreCode())
                .append(" .getTerminalCode " + AppContext.getTerminalCode()).append(" .track2Data ***")
                .append(" .systemTrackingNumber " + AppContext.systemTrackingNumber).append(" .amount " + AppContext.amount)
                .append(" .field55 ***").append(" .panSerial ***").append(" .validity ***").append(" .pinBlock ***");
        AppLogger.info("+++++++++++++++++++" + sb.toString());
    }

    @SuppressLint("DefaultLocale")
    public String bytesToHexString(byte[] bytes) {
        String str = "";
        for (int i = 0; i < bytes.length; i++) {
            String tmp = Integer.toHexString(bytes[i] & 0xFF);
            if (tmp.length() == 1) {
                tmp = "0" + tmp;
            }
            str = str + tmp.toUpperCase();
        }

        return str;

    }

    /**
     * Sets AppContext.updateOrders and forwards the trade identifiers to DLSign; field55ForSign is
     * added only for IC cards. For example, settlement "0315" and reference "123456789012" give
     * the uniqueSrc "0315123456789012". The countdown is cancelled before this screen finishes.
     */
    private void beginSignProcess() {
        AppContext.updateOrders = true;
        Intent i = new Intent(this, DLSign.class);
        if ("IC_CARD".equals(AppContext.cardType)) {
            i.putExtra("field55ForSign", field55ForSign);
        }
        i.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
        i.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
        i.putExtra("ICFlag", ICFlag);
        i.putExtra("currentBusinessType", currentBusinessType);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        startActivity(i);
        finish();
    }

    /**
     * For IC cards, the approval code and field 55 from the reply go back to the card reader,
     * whose callback then leads on to signing. If building that request throws, signing starts
     * anyway. Magnetic cards go straight to signing.
     */
    private void tradeSuccessProcess() {
        if ("IC_CARD".equals(AppContext.cardType)) {
            try {
                PBOCOnlineData onlineData = new PBOCOnlineData();
                onlineData.authRespCode = responseCode;
                onlineData.onlineData = ICSystemRelated;
                onlineProcessSucc(onlineData);
            } catch (Exception e) {
                UIHelper.sendMsgToHandler(handler, START_SIGN);
            }
        } else {
            beginSignProcess();
        }
    }

    // / IC 卡交易失败后确认
    private void tradeFailedProcess(final String errorMsg) {
        // For IC cards, the card reader is told the decline code; only authRespCode is set, with
        // no online data. Its success callback does nothing, and an error later replaces the
        // reason through TRADE_AFTER_FAILED. The failure screen is shown right away either way.
        if ("IC_CARD".equals(AppContext.cardType)) {
            try {
                PBOCOnlineData onlineData = new PBOCOnlineData();
                AppLogger.error("-=-=-=-=-=-=error+++:" + responseCode);
                onlineData.authRespCode = responseCode;
                AppContext.dlController.onlineDataProcess(onlineData, new PBOCOnlineDataProcessListener() {

                    @Override
                    public void onPBOCOnlineDataProcess(OnlineDataProcessResult arg0) {
                    }

                    @Override
                    public void onError(int errorCode, String msg) {
                        UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":E50#") + errorCode + getString(R.string.error_conform_order));
                    }
                });
            } catch (Exception e) {
                AppLogger.error("onlineDataProcess error:", e);
                UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":E51") + getString(R.string.error_conform_order));
            }
        }
        sending = false;
        tradeFailedStatus(errorMsg);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    // / 与银行交互的IC数据
    private void onlineProcessSucc(PBOCOnlineData onlineData) {
        // On a result carrying IC card data, that data is stored as TCvalue, the signing field 55
        // is built from it and START_SIGN is posted. A null result goes to the failure screen. A
        // reader error still posts START_SIGN, leaving field55ForSign as it was.
        AppContext.dlController.onlineDataProcess(onlineData, new PBOCOnlineDataProcessListener() {

            @Override
            public void onPBOCOnlineDataProcess(OnlineDataProcessResult result) {
                String ICData = result.getICCardData();
                if (ICData == null) {
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":E531") + getString(R.string.error_conform_order));
                } else {
                    TCvalue = ICData;
                    field55ForSign = makeSignIC55();
                    UIHelper.sendMsgToHandler(handler, START_SIGN);
                }
            }

            @Override
            public void onError(int errorCode, String msg) {
                UIHelper.sendMsgToHandler(handler, START_SIGN);
            }
        });
    }

    // / IC 交易处理完成 发送签名
    private void checkStartSign() {
        // Asks the card reader to stop the PBOC session. Success goes on to signing, and an error
        // shows the failure screen with the error code.
        AppContext.dlController.PBOCStop(new PBOCStopListener() {
            @Override
            public void onError(int errorCode, String msg) {
                UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":E53#") + errorCode + getString(R.string.error_conform_order));
            }

            @Override
            public void onPBOCStopSuccess() {
                UIHelper.sendMsgToHandler(handler, START_SIGN);
            }
        });
    }

    /**
     * Rebuilds a fixed subset of tags from TCvalue as TLV hex. Most lengths are fixed (9F26 is 8
     * bytes, 95 is 5 bytes, 9F37 is 4 bytes) and values are appended as given; 4F and 50 compute
     * their lengths. A missing required tag throws inside the try, and the method then returns an
     * empty string.
     */
    private String makeSignIC55() {
        String result = null;
        try {
            StringBuilder sb = new StringBuilder();
            Map<String, TlvModel> tlvmap = TlvTools.builderTlvMap(TCvalue);
            TlvModel tlv9F26 = tlvmap.get("9F26");
            sb.append("9F2608");
            sb.append(tlv9F26.getValue());

            TlvModel tlv95 = tlvmap.get("95");
            sb.append("9505");
            sb.append(tlv95.getValue());

            sb.append("4F");
            // The 4F value is already hex. The length written is its byte count, as two hex
            // digits. For example, an 8-character value gives "04".
            String AID = tlvmap.get("4F").getValue();
            int len = AID.length() / 2;
            String lenStr = ISO8583Utile.StringFillLeftZero(Integer.toHexString(len).toUpperCase(), 2);
            sb.append(lenStr);
            sb.append(AID);

            // A present 5F34 value is zero-filled on the left to four hex digits, so "01" is
            // written as "5F34020001". An absent one is written with zero length.
            TlvModel tlv5F34 = tlvmap.get("5F34");
            if (tlv5F34 != null) {
                sb.append("5F3402");
                sb.append(ISO8583Utile.StringFillLeftZero(tlv5F34.getValue(), 4));
            } else {
                sb.append("5F3400");
            }

            TlvModel tlv9B = tlvmap.get("9B");
            if (tlv9B != null) {
                sb.append("9B02");
                sb.append(tlv9B.getValue());
            } else {
                sb.append("9B00");
            }

            TlvModel tlv9F36 = tlvmap.get("9F36");
            sb.append("9F3602");
            sb.append(tlv9F36.getValue());

            TlvModel tlv82 = tlvmap.get("82");
            sb.append("8202");
            sb.append(tlv82.getValue());

            TlvModel tlv9F37 = tlvmap.get("9F37");
            sb.append("9F3704");
            sb.append(tlv9F37.getValue());

            sb.append("50");
            String appName = tlvmap.get("50").getValue();// 16进制字符串
            // The length rounds odd hex lengths up to whole bytes. For example, 15 hex characters
            // give 8, which is written as "08".
            int len2 = appName.length();
            if (len2 % 2 == 0) {
                len2 = len2 / 2;
            } else {
                len2 = len2 / 2 + 1;
            }
            String len2Str = ISO8583Utile.StringFillLeftZero(Integer.toHexString(len2).toUpperCase(), 2);
            sb.append(len2Str);
            sb.append(appName);
            result = sb.toString();
        } catch (Exception e) {
            result = "";
            AppLogger.error("TC value error data:" + TCvalue);
        }
        return result;
    }

    // /是否需要基站定位信息
    private boolean needSendBaseStationInfo() {
        // Returns true and saves the current time as the last locate time when no time is saved
        // yet or the saved date differs from today. The saved value is split on a space into a
        // yyyy-MM-dd date and an HH:mm:ss time.
        boolean bRet = true;
        String sendTime = AppContext.getLastLocateTime();
        if ("".equals(sendTime)) {
            AppContext.setLastLocateTime(this);
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String nowDate = sdf.format(new Date());
            String sendDate = sendTime.split(" ")[0];
            if (!nowDate.equals(sendDate)) {
                AppContext.setLastLocateTime(this);
            } else {
                SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss", Locale.US);
                Date sendTimed = null;
                Date nowTimed = null;
                Date timeCompare18 = null;
                Date timeCompare12 = null;
                Date timeCompare06 = null;
                // All five times are parsed with the same time-only format, so the comparisons
                // below use the time of day alone.
                try {
                    sendTimed = sdf1.parse(sendTime.split(" ")[1]);
                    nowTimed = sdf1.parse(sdf1.format(new Date()));
                    timeCompare18 = sdf1.parse("18:00:00");
                    timeCompare12 = sdf1.parse("12:00:00");
                    timeCompare06 = sdf1.parse("06:00:00");
                } catch (ParseException e) {
                    AppLogger.error("Trading-6", e);
                }
                // Date.compareTo returns -1 when the boundary is earlier, so each test means
                // "saved strictly after this boundary". A save after 18:00 gives false. A save
                // after 12:00 needs the current time to be past 18:00, and a save after 06:00
                // needs it past 12:00. For example, saved at 10:30 and now 13:00 gives true and a
                // new saved time; saved at 05:00 gives false.
                if (timeCompare18.compareTo(sendTimed) == -1) {
                    bRet = false;
                } else if (timeCompare12.compareTo(sendTimed) == -1) {
                    if (timeCompare18.compareTo(nowTimed) == -1) {
                        AppContext.setLastLocateTime(this);
                    } else
                        bRet = false;
                } else if (timeCompare06.compareTo(sendTimed) == -1) {
                    if (timeCompare12.compareTo(nowTimed) == -1) {
                        AppContext.setLastLocateTime(this);
                    } else
                        bRet = false;
                } else
                    bRet = false;
            }
        }

        return bRet;
    }

    // / IC卡交易计算Mac
    @Override
    public String generateMacWithPos(String maxXORSource) {
        // Clears the handshake fields before each request, so a MAC from an earlier call cannot be
        // returned.
        oldMac = null;
        mac = null;
        macFailed = false;

        // Sixteen zero hex digits, which is eight zero bytes, are appended before conversion. For
        // example, "1A2B" becomes 10 bytes.
        byte[] ss = Tools.hexString2ByteArray(maxXORSource + "0000000000000000");
        AppContext.dlController.calculateMac(ss, new CalcMacListener() {

            @Override
            public void onError(int errorCode, String errorMsg) {
                macFailed = true;
                AppLogger.info("计算mac失败:" + errorCode + "," + errorMsg);
            }

            @Override
            public void onCalcMacSucc(byte[] mac) {
                oldMac = DCCharUtils.showResult16Str(mac);
                AppLogger.info("get mac:" + oldMac);
            }
        });

        AppLogger.info("++++++++++++++++++ macXORSource MFTrading ------->  ***  oldMac -----> " + oldMac);

        int i = 0;

        // Poll every 200 ms for a MAC from the device callback. The counter only advances when no
        // fresh value has arrived, so the wait tops out at about 101 × 200 ms ≈ 20 s. Both values
        // are cleared before the request, so after that the method returns null.
        while (i <= 100) {
            // 每200ms检查一次设备返回的mac
            try {
                Thread.sleep(200);
                // A failure reported by the callback is thrown out of this method, because only
                // InterruptedException is caught here. The caller then gets an exception rather
                // than a null MAC.
                if (macFailed) {
                    throw new IllegalStateException("MAC calculation failed");
                }
            } catch (InterruptedException e) {
                continue;
            }
            // 取得mac后跳出循环
            if (oldMac != null) {
                mac = oldMac;
                break;
            }
            i++;
        }
        return mac;
    }

    /**
     * Must run on the main thread because it updates views; every caller here is a handler step, a
     * main-thread start method or the timer. An empty reason is built from transErrCode, or from a
     * fixed server-error text when there is no code. It also clears sending, cancels the countdown
     * and offers the continue-swipe button.
     */
    private void tradeFailedStatus(String reason) {
        if (TextUtils.isEmpty(reason)) {
            if (TextUtils.isEmpty(transErrCode)) {
                reason = "交易失败 ：server err";
            } else {
                reason = "交易失败 ：" + transErrCode;
            }

        }
        AppContext.updateOrders = true;

        sending = false;

        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        contentRL.setBackgroundResource(R.drawable.check_blank_bg);
        countDownLabel.setVisibility(View.GONE);
        second.setVisibility(View.GONE);
        secondLabel.setVisibility(View.GONE);

        swipeContinue.setVisibility(View.VISIBLE);
        transactionResult.setVisibility(View.VISIBLE);

        tradeTitle.setText(getString(R.string.transaction_error));
        swipeContinue.setText(R.string.btn_continue_swipe);

        failLabel.setVisibility(View.VISIBLE);
        failReason.setVisibility(View.VISIBLE);

        transactionResult.setImageResource(R.drawable.wrong);

        failReason.setText(reason);
    }

    /**
     * Ends the in-flight state before the verification screen opens. The countdown is stopped and
     * shows 0 while the user enters data.
     */
    private void tradePause() {
        AppContext.updateOrders = true;

        sending = false;

        second.setText("0");
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Must run after setContentView, and before any failure display, because tradeFailedStatus
     * uses these fields.
     */
    private void setupView() {
        contentRL = (RelativeLayout) findViewById(R.id.content);
        tradeTitle = (TextView) findViewById(R.id.title);

        transactionResult = (ImageView) findViewById(R.id.transaction_result);
        countDownLabel = (TextView) findViewById(R.id.count_down);

        second = (TextView) findViewById(R.id.second);
        secondLabel = (TextView) findViewById(R.id.secondLabel);

        swipeContinue = (Button) findViewById(R.id.swipe_continue);

        failLabel = (TextView) findViewById(R.id.fail_label);
        failReason = (TextView) findViewById(R.id.fail_reason);

        swipeContinue.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.swipe_continue: // 重新刷卡
                if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
                    Intent vipIntent = new Intent(this, ConsumeScreenVip.class);
                    vipIntent.putExtra("content", AppContext.getVipContent());
                    startActivity(vipIntent);
                } else {
                    Intent intent = new Intent(this, ConsumeScreen.class);
                    startActivity(intent);
                }
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * An inner class, so it can update this activity's views. Each tick shows whole seconds left;
     * for example, 59500 ms shows 59. When the time runs out, it shows the network-timeout
     * failure.
     */
    class MyCountDown extends CountDownTimer {

        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            long left = millisUntilFinished / 1000;
            second.setText("" + left);
        }

        @Override
        public void onFinish() {
            // fail
            second.setText("0");
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
        }
    }

    /**
     * The back key shows a toast while a request is in flight. Otherwise it returns to the same
     * consume screen as the continue-swipe button. The volume keys are consumed and do nothing.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:
                if (sending) {
                    Tools.showToast(this, getString(R.string.trading));
                } else {
                    if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
                        Intent vipIntent = new Intent(this, ConsumeScreenVip.class);
                        vipIntent.putExtra("content", AppContext.getVipContent());
                        startActivity(vipIntent);
                    } else {
                        Intent intent = new Intent(DLTrading.this, ConsumeScreen.class);
                        startActivity(intent);
                    }
                    finish();
                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        // Pending handler messages are removed before the handler reference is dropped, so no
        // queued result runs against a destroyed screen.
        handler.removeCallbacksAndMessages(null);
        Tools.closeDialog();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        handler = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 144, which startInputData uses, is handled. Result 256 stores the entered
        // data: page 2 gives just the check code, and other pages give CVV2, validity, ID number
        // and phone. Result 1280 fails with its own text, and 1024 asks for a new verification
        // code. Any other result posts nothing and leaves the paused screen showing.
        if (144 == requestCode) {

            if (256 == resultCode) {
                if (2 == dataContainer.pageNo) {
                    dataContainer.setCheckCode(data.getStringExtra("checkCode"));
                } else {
                    dataContainer.setCvv2(data.getStringExtra("cvv2"));
                    dataContainer.setValidDate(data.getStringExtra("validDate"));
                    dataContainer.setIDCardNo(data.getStringExtra("IDCardNo"));
                    dataContainer.setPhoneNo(data.getStringExtra("phoneNo"));
                }

                UIHelper.sendMsgToHandler(handler, TRADE_CONTINUE);
            } else if (1280 == resultCode) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.cv_input_t6));
            } else if (1024 == resultCode) {
                UIHelper.sendMsgToHandler(handler, TRADE_CONTINUE, 1024);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Copies the amount, batch, reference and trace number from the paused reply, so the follow-up
     * uses the server's values rather than those in AppContext. It sets the default process code,
     * which startInputData may override. Validity is copied only when it is non-empty.
     */
    private void remeberData(UnionPayBean resBean) {
        dataContainer.amount = resBean.amount;
        dataContainer.batchNo = resBean.batchNo;
        dataContainer.retrievalReferenceNumber = resBean.retrievalReferenceNumber;
        dataContainer.systemsTraceAuditNumber = resBean.systemsTraceAuditNumber;
        dataContainer.processCode = "000909";
        if (!TextUtils.isEmpty(AppContext.validity)) {
            dataContainer.setValidDate(AppContext.validity);
        }
    }

    /**
     * Branches on responseCode as set by the worker thread. C1 resets the field 51 data and keeps
     * the default process code. C2 parses field 51 from the reply, switches the process code and
     * clears the check code. C3 only parses. "00", which comes back from a code re-request,
     * switches the process code and clears the check code. A parse failure stops the flow with
     * ":E67" before the input screen opens.
     */
    private void startInputData(UnionPayBean resBean) {

        // 持卡人身份验证
        if ("C1".equals(responseCode)) {

            dataContainer.reset51Data();
        }

        if ("C2".equals(responseCode)) {

            String field51Hex = resBean.getCardholderIDCheck();
            boolean parseResult = dataContainer.pushInResetKey(field51Hex);
            if (!parseResult) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E67");
                return;
            }

            dataContainer.processCode = "000809";

            dataContainer.setCheckCode("");

        } else if ("C3".equals(responseCode)) {
            String field51Hex = resBean.getCardholderIDCheck();
            boolean parseResult = dataContainer.pushInResetKey(field51Hex);
            if (!parseResult) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E67");
                return;
            }

        } else if ("00".equals(responseCode)) {
            dataContainer.processCode = "000809";
            dataContainer.setCheckCode("");
        }

        // 调起新界面输入
        Intent intent = new Intent(this, TransCardHolderVerify.class);
        intent.putExtra("dataContainer", dataContainer);
        startActivityForResult(intent, 144);
    }

    /**
     * The special process code makes an approved follow-up reply pause again for input instead of
     * completing. startInputData's "00" branch then sets the normal follow-up code back.
     */
    private void reReqVerifyCode() {
        dataContainer.processCode = "170809";
        continueTrade();
    }

    /**
     * Has the same guards, countdown and sending rules as startBusiness, but sends the
     * verification follow-up; an escaped exception is reported as ":E68".
     */
    private void continueTrade() {
        if (Tools.isNetAvail(this)) {
            if (Tools.checkBtLink(DevizeType.DL)) {
                countDownTimer = new MyCountDown(60000, 1000);
                countDownTimer.start();
                sending = true;
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            sendVerifyData();
                        } catch (Exception e) {
                            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E68");
                        }
                    }
                }.start();
            } else {
                tradeFailedStatus(getString(R.string.device_out));
            }
        } else {
            tradeFailedStatus(getString(R.string.network_not_connected));
        }
    }

    /* 不在UI线程执行 */
    private void sendVerifyData() {

        // 组8583报文
        ExtendPayBean extendPayBean = new ExtendPayBean();

        // Builds an ID_RECOGNIZE message from the values saved in dataContainer, with field 51
        // data from dataContainer.getTLV51Array(). The PAN and expiry still come from AppContext.
        // Unlike the purchase message, no track 2, PIN or field 55 data is sent.
        UnionPayBean unionPayBean = new UnionPayBean();
        extendPayBean.setTransType(TransType.ID_RECOGNIZE);

        unionPayBean.setPan(AppContext.debitCardNoField2); // 卡号

        unionPayBean.setProcessCode(dataContainer.processCode);
        unionPayBean.setAmount(dataContainer.amount);
        unionPayBean.setSystemsTraceAuditNumber(dataContainer.systemsTraceAuditNumber);
        unionPayBean.setDateExpiration(AppContext.validity);
        unionPayBean.setPosConditionCode("00");
        unionPayBean.setRetrievalReferenceNumber(dataContainer.retrievalReferenceNumber);
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
        unionPayBean.setCardholderIDCheck(dataContainer.getTLV51Array());

        unionPayBean.setMsgTypeCode("22");
        unionPayBean.setBatchNo(dataContainer.batchNo);

        unionPayBean.setTerminalAbility("6");
        unionPayBean.setCardConditionCode("0");

        unionPayBean.setOperator("01 ");
        unionPayBean.setCustomField632(AppContext.getLocateData());

        extendPayBean.setUnionPayBean(unionPayBean);

        try {
            byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);

            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();

            requestTransBean.setData(sendData);

            BusinessTransImpl businessTransImpl = new BusinessTransImpl();
            AppContext.timeTrace = System.currentTimeMillis();
            ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);
            AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;
            // Checks the outer code, then the decoded code, but with fewer branches than the
            // purchase. There is no reinitialization, and other outer codes get only the generic
            // error text.
            if ("00".equals(responseTransBean.responseCode)) {
                AppLogger.info("++++++++++++++++++ macXORSource MFTrading ------->  ");

                UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);

                responseCode = resBean.responseCode;
                ICSystemRelated = resBean.ICSystemRelated;
                if ("00".equals(responseCode)) { // 交易成功

                    // An approval of the code re-request pauses again for input. Any other
                    // approval completes the trade exactly as the purchase path does.
                    if ("170809".equals(dataContainer.processCode)) {
                        UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, resBean);
                    } else {
                        AppContext.TXisNeedrf = true;
                        dateSettlement = resBean.getDateSettlement();
                        dateSettlement = dateSettlement == null ? "1111" : dateSettlement;
                        retrievalReferenceNumber = resBean.getRetrievalReferenceNumber();
                        retrievalReferenceNumber = retrievalReferenceNumber == null ? "203671381757" : retrievalReferenceNumber;

                        UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                    }

                } else if ("C2".equals(responseCode) || "C3".equals(responseCode)) {

                    // C2 and C3 pause for more verification input. Any other code, including C1,
                    // fails with the text looked up for that code.
                    UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, resBean);

                } else {

                    String errorMsg = AppContext.msgCodeMap.getByCode(responseCode, CodeType.TRANS);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
                }
            } else if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)) {
                AppLogger.error("Trading-0");
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else {
                AppLogger.error("Trading-1");
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
            }
        } catch (TimeOutException e) {
            AppLogger.error("Trading-2", e);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            AppLogger.error("Trading-3", e);
            if (1 == e.errorType) {
                /* 手机与后台交互过程校验mac失败 */
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                /* 8583的mac校验失败 */
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception e) {
            AppLogger.error("Trading-4", e);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
        }
    }

    /**
     * 参数初始化
     */
    private boolean goInit(String code) {
        // Returns true only for the six listed codes, which arrive already converted from hex. A
        // null or empty code returns false.
        if (TextUtils.isEmpty(code)) {
            return false;
        } else if ("000035".equals(code) || "000038".equals(code) || "000015".equals(code) || "000016".equals(code) || "000037".equals(code) || "000105".equals(code)) {
            return true;
        }

        return false;
    }
}
