/*
 * Runs one card purchase against a QPOS reader. On creation it checks the network and Bluetooth
 * link, starts a 60 second countdown, and on a worker thread encodes an ISO 8583 purchase from
 * values held in AppContext, sends it and decodes the reply. The worker threads report by posting
 * result codes to the main-thread handler, which shows the error screen, opens cardholder
 * verification, or moves on to signing. A C1 or C2 reply pauses the trade for extra cardholder
 * input; that input comes back through onActivityResult and is resent as an identity-check message
 * by continueTrade. For chip cards the approval is first handed back to the reader, and the sign
 * screen opens only after a reader listener callback posts START_SIGN.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dspread.xpos.QPOSService;
import com.landicorp.android.mpos.reader.PBOCOnlineDataProcessListener;
import com.landicorp.android.mpos.reader.PBOCStopListener;
import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult;
import com.landicorp.android.mpos.reader.model.PBOCOnlineData;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.client.bean.request.RequestTransBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.lansavex.bramelin.mobile.client.business.BusinessKcAccountImol;
import com.lansavex.bramelin.mobile.client.business.BusinessTransImpl;
import com.lansavex.bramelin.mobile.client.core.TimeOutException;
import com.lansavex.bramelin.mobile.iso8583.ExtendPayBean;
import com.lansavex.bramelin.mobile.iso8583.InteractWithPos;
import com.lansavex.bramelin.mobile.iso8583.PosMessageDecoder;
import com.lansavex.bramelin.mobile.iso8583.PosMessageEncoder;
import com.lansavex.bramelin.mobile.iso8583.UnionPayBean;
import com.lansavex.bramelin.mobile.iso8583.utils.ISO8583Utile;
import com.lansavex.bramelin.mobile.iso8583.utils.MacCheckException;
import com.lansavex.bramelin.mobile.iso8583.utils.TlvModel;
import com.lansavex.bramelin.mobile.iso8583.utils.TlvTools;
import com.lansavex.bramelin.mobile.iso8583.utils.TransType;
import com.lansavex.bramelin.mobile.ui.common.ConsumeScreen;
import com.lansavex.bramelin.mobile.ui.common.ConsumeScreenVip;
import com.lansavex.bramelin.mobile.ui.common.TransCardHolderVerify;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.lansavex.bramelin.mobile.utils.vo.DataContainer;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Class Description：qpos交易界面
 */
public class QPkcTrading extends Activity implements
        android.view.View.OnClickListener, InteractWithPos {

    /**
     * Handler message codes. START_SIGN opens the sign screen, TRADE_PAUSE opens cardholder
     * verification, and TRADE_CONTINUE resends the verification data.
     */
    private static final int START_SIGN = 300;
    private static final int TRADE_PAUSE = 50;
    private static final int TRADE_CONTINUE = 60;
    /**
     * Used both as a result code from the verification screen under request 144 and as the
     * TRADE_CONTINUE marker that makes the handler re-request a verification code.
     */
    private static final int MAC_ERROR_1024 = 1024;

    /**
     * Recreated by startBusiness and continueTrade. It is cancelled on pause, on failure and
     * before signing, and its onFinish shows the timeout error.
     */
    private MyCountDown mc;
    private TextView tradeTitle;
    private TextView countDownLabel;
    private TextView second;
    private TextView secondLabel;
    private ImageView transactionResult;
    private Button swipeContinue;
    private RelativeLayout contentRL;
    private TextView failLabel;
    private TextView failReason;

    /**
     * Holds the inner ISO 8583 response code from the last decoded reply, not the transport code.
     * startInputData branches on it on the main thread, and it stays 99 until a reply is decoded.
     */
    private String responseCode = "99";
    /**
     * While true, the back key only shows a toast instead of leaving. It starts true so the screen
     * cannot be left before the first request thread has run.
     */
    private boolean sending = true;

    /**
     * mac holds the last MAC returned to the encoder. oldMac is written by the device callback;
     * generateMacWithPos clears both before each request and takes any value that arrives as the
     * new answer.
     */
    private volatile String mac = null;
    private volatile String oldMac = null;
    /**
     * Set by the listener's onError. The polling loop in generateMacWithPos checks it after each
     * sleep and throws, which ends the wait early.
     */
    private volatile boolean macFailed = false;

    /**
     * Carries the paused trade's amount, batch, trace and reference numbers, plus the cardholder's
     * extra input, between the verification screen and sendVerifyData.
     */
    private DataContainer dataContainer = new DataContainer();

    /**
     * Both values come from an approved reply and together form the uniqueSrc extra for the sign
     * screen. A null from the reply is replaced with a fixed value, so the extra never contains
     * null.
     */
    private String dateSettlement;
    private String retrievalReferenceNumber;

    /**
     * IC data from the last decoded reply. tradeSuccessProcess appends it to a fixed prefix and
     * sends it to the reader, using an empty string when it is null.
     */
    private String ICSystemRelated;
    /**
     * Compact chip data built by makeSignIC55. When it is empty, beginSignProcess sends
     * AppContext.field55 instead.
     */
    private String field55ForSign;

    /**
     * TRADE_AFTER_FAILED is posted when a reader call fails after the server exchange. It shows
     * the error through tradeFailedStatus without the reader reset that TRADE_FAILED triggers for
     * chip cards.
     */
    private static final int TRADE_SUCCESS = 100;
    private static final int TRADE_FAILED = -100;
    private static final int TRADE_AFTER_FAILED = -101;
    private static final int MAC_ERROR_PHONE = -600;
    private static final int MAC_ERROR_MSG8583 = -700;
    private static final int TIME_OUT = -200;

    /**
     * Runs on the main thread and is where the results of the worker threads, the reader callbacks
     * and onActivityResult reach the UI, each as one of the message codes above.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Cleared before dispatch. TRADE_CONTINUE sets it again through continueTrade, so the
            // order here matters. A chip card approval stays in progress until the device answers.
            sending = msg.what == TRADE_SUCCESS && "IC_CARD".equals(AppContext.cardType);
            switch (msg.what) {
                case TRADE_SUCCESS:
                    tradeSuccessProcess();
                    break;
                case TRADE_FAILED:
                    // TRADE_FAILED goes through tradeFailedProcess, which also resets the reader
                    // for chip cards. TRADE_AFTER_FAILED, TIME_OUT and the two MAC codes only show
                    // the error screen.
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
                case TRADE_PAUSE:
                    tradePause();
                    // The decoded reply travels as msg.obj. remeberData must run before
                    // startInputData, because it sets processCode to 000909, which startInputData
                    // may then override with 000809.
                    UnionPayBean resBean = (UnionPayBean) msg.obj;
                    remeberData(resBean);
                    startInputData(resBean);
                    break;
                case START_SIGN:
                    beginSignProcess();
                    break;
                case TRADE_CONTINUE:
                    // A 1024 result asks for a new verification code, so reReqVerifyCode sets
                    // process code 170809 before resending. Any other TRADE_CONTINUE resends with
                    // the current processCode.
                    if (msg.arg1 == MAC_ERROR_1024) {
                        reReqVerifyCode();
                    } else {
                        continueTrade();
                    }
                    break;
            }
        }
    };

    /**
     * Hex TLV source that makeSignIC55 parses. It is set from the card-read field55 in the reader
     * callbacks.
     */
    private String TCvalue;
    /**
     * Last error code from a failed reply. tradeFailedStatus builds its fallback text from it when
     * the message lookup gives nothing.
     */
    private String transErrCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_transaction_layout);

        // setupView must run before startBusiness, because the no-network and no-device branches
        // call tradeFailedStatus, which writes to these views at once.
        setupView();
        startBusiness();

        // Replaces the container made by the field initializer. Nothing reads it until TRADE_PAUSE
        // is handled on this main thread, and that cannot happen before onCreate returns.
        dataContainer = new DataContainer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume so that reader callbacks, such as MAC results, batch and
        // reversal data, and errors, reach this activity's listener.
        AppContext.qpos.initListener(initlistener);
    }

    /**
     * 开启交易
     */
    private void startBusiness() {
        // Both checks run on the main thread. A failed check shows the error screen immediately,
        // with no timer or thread started.
        if (MeTools.isNetAvail(this)) {
            if (MeTools.checkBtLink(MeDevizeType.Qpos)) {
                // 60,000 ms in total with a 1,000 ms tick, so the label counts down the whole
                // seconds that are left.
                mc = new MyCountDown(60000, 1000);
                mc.start();
                sending = true;

                // The network exchange blocks, so it runs off the main thread. Any uncaught
                // exception ends as TRADE_FAILED with the text :E45.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            sendTradeData();
                        } catch (Exception e) {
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
     * 发送交易数据
     */
    private void sendTradeData() {
        // Builds a purchase with process code 000000 and the amount and trace number from
        // AppContext. The fields below depend on the card type, and any other card type sends only
        // the common fields.
        ExtendPayBean extendPayBean = new ExtendPayBean();
        UnionPayBean unionPayBean = new UnionPayBean();

        extendPayBean.setTransType(TransType.PURCHASE);

        unionPayBean.setProcessCode("000000");
        unionPayBean.setAmount(AppContext.amount);
        unionPayBean
                .setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);

        // Magnetic cards send no PAN, only the track 2 data set further down. An empty or all-F
        // PIN block leaves the PIN and security info unset.
        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock) || TextUtils.isEmpty(AppContext.pinBlock)) {
                unionPayBean.setPosEntryModeCode("022");
            } else {
                unionPayBean.setPosEntryModeCode("021");
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
        } else if ("IC_CARD".equals(AppContext.cardType)) {
            // For IC cards, an empty or all-F block selects the no-PIN entry mode. IC cards also
            // carry the PAN, expiry, sequence number and chip data (field55).
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock) || TextUtils.isEmpty(AppContext.pinBlock)) {
                unionPayBean.setPosEntryModeCode("052");
            } else {
                unionPayBean.setPosEntryModeCode("051");
                unionPayBean.setPosPinCaptureCode("12");
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
            unionPayBean.setPan(AppContext.debitCardNoField2);
            unionPayBean.setDateExpiration(AppContext.validity);
            unionPayBean.setCardSequenceNumber(AppContext.panSerial);
            unionPayBean.setICSystemRelated(AppContext.field55);
            unionPayBean.setNetMngInfoCode("000");
            unionPayBean.setTerminalAbility("5");
            unionPayBean.setCardConditionCode("0");
        }
        // Set for every card type. 156 is the ISO 4217 numeric code for the Chinese yuan, the same
        // code passed to the reader in onRequestSetAmount.
        unionPayBean.setPosConditionCode("00");
        unionPayBean.setTrack2(AppContext.track2Data);
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
        unionPayBean.setCurrencyCode("156");
        unionPayBean.setMsgTypeCode("22");
        unionPayBean.setBatchNo(AppContext.batchNo);
        unionPayBean.setOperator("01 ");// 操作员号 01
        unionPayBean.setCustomField632(AppContext.getLocateData());
        extendPayBean.setUnionPayBean(unionPayBean);
        try {
            // The encoder receives this activity as its InteractWithPos, so MAC generation may
            // call generateMacWithPos on this thread and block it while the reader answers.
            byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(sendData);
            BusinessTransImpl businessTransImpl = new BusinessTransImpl();

            // timeTrace first holds the start time and then the elapsed milliseconds of the send;
            // for example, a start of 1000 and an end of 1750 leave 750.
            AppContext.timeTrace = System.currentTimeMillis();
            ResponseTransBean responseTransBean = businessTransImpl
                    .send(requestTransBean);
            AppContext.timeTrace = System.currentTimeMillis()
                    - AppContext.timeTrace;

            // responseTransBean.responseCode is the transport result. Only 00 carries an ISO 8583
            // reply to decode, while 01 and 02 are reported as a phone MAC error.
            if ("00".equals(responseTransBean.responseCode)) {
                UnionPayBean resBean = PosMessageDecoder.decoding(
                        responseTransBean.msg8583, this);
                // Written on this worker thread and read on the main thread after the posted
                // message is handled.
                responseCode = resBean.responseCode;
                ICSystemRelated = resBean.ICSystemRelated;
                // An approval sets TXisNeedrf and keeps the settlement date and reference number
                // for signing before it posts TRADE_SUCCESS.
                if ("00".equals(responseCode)) {
                    AppContext.TXisNeedrf = true;
                    dateSettlement = resBean.getDateSettlement();
                    dateSettlement = dateSettlement == null ? "1111"
                            : dateSettlement;
                    retrievalReferenceNumber = resBean
                            .getRetrievalReferenceNumber();
                    retrievalReferenceNumber = retrievalReferenceNumber == null ? "203671381757"
                            : retrievalReferenceNumber;
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else if ("C1".equals(responseCode) || "C2".equals(responseCode)) {
                    UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, resBean);
                } else {
                    // 返回错误处理
                    if (TextUtils.isEmpty(resBean.errMsg)) {
                        // With no error text, transErrCode is the response code itself and the
                        // message comes from the code map. Otherwise errMsg is hex, converted to a
                        // string code and looked up in transErrMsgMap, and an empty lookup falls
                        // back to the response-code message.
                        transErrCode = responseCode;
                        String errorMsg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
                        UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
                    } else {
                        transErrCode = MeTools.convertHexToString(resBean.errMsg);
                        String errorMsg;
                        errorMsg = AppContext.transErrMsgMap.get(transErrCode);
                        if (TextUtils.isEmpty(errorMsg)) {
                            errorMsg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
                        }
                        UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
                    }
                }
            } else if ("01".equals(responseTransBean.responseCode)
                    || "02".equals(responseTransBean.responseCode)) {
                // Phone mac error
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        getString(R.string.error_phone_mac));
            } else {
                // 返回错误处理
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        getString(R.string.error_other_code));
            }
        } catch (TimeOutException e) {
            // Each failure maps to its own handler code. An errorType of 1 is the phone-side MAC
            // error, and any other value is the ISO 8583 MAC error.
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            if (1 == e.errorType)
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            else
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
        } catch (Exception e) {
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                    getString(R.string.error_other_code));
        }
    }

    /* 开始签名过程  */
    private void beginSignProcess() {
        // updateOrders is set on every way out of this screen: signing, failure and pause.
        AppContext.updateOrders = true;
        Intent i = new Intent(QPkcTrading.this, QPSign.class);
        if ("IC_CARD".equals(AppContext.cardType)) {
            // Only chip cards pass field55ForSign. An empty value from makeSignIC55 falls back to
            // the raw field55 from the card read.
            if (TextUtils.isEmpty(field55ForSign)) {
                i.putExtra("field55ForSign", AppContext.field55);
            } else {
                i.putExtra("field55ForSign", field55ForSign);
            }
        }
        // uniqueSrc joins the settlement date and the reference number; for example, 1111 and
        // 000000000001 give 1111000000000001.
        i.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
        i.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
        // The timer is cancelled before leaving so that onFinish cannot show a timeout on this
        // finishing screen.
        if (mc != null)
            mc.cancel();
        startActivity(i);
        finish();
    }

    private void tradeSuccessProcess() {
        // Chip cards hand the server's answer back to the reader, which later answers through
        // onRequestBatchData or onReturnReversalData, and those post START_SIGN. Magnetic cards go
        // straight to signing.
        if ("IC_CARD".equals(AppContext.cardType)) {
            if (mc != null)
                mc.cancel();
            new Thread() {
                @Override
                public void run() {
                    try {
                        // The reader call runs on its own thread. A failure is posted as
                        // TRADE_AFTER_FAILED with :E48.
                        AppContext.qpos
                                .sendOnlineProcessResult("8A023030" + (ICSystemRelated == null ? "" : ICSystemRelated));
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(
                                handler,
                                TRADE_AFTER_FAILED,
                                getString(R.string.error_call_dev, ":E48")
                                        + getString(R.string.error_conform_order));
                    }
                }
            }.start();
        } else {
            beginSignProcess();
        }
    }

    private void tradeFailedProcess(String errorMsg) {
        // For chip cards the reader is reset on a background thread, while the error screen is
        // shown at once on the main thread.
        if ("IC_CARD".equals(AppContext.cardType)) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        AppContext.qpos.resetPosStatus();
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(
                                handler,
                                TRADE_AFTER_FAILED,
                                getString(R.string.error_call_dev, ":E51")
                                        + getString(R.string.error_conform_order));
                    }
                }
            }.start();
        }
        sending = false;
        tradeFailedStatus(errorMsg);
        if (mc != null) {
            mc.cancel();
        }
    }

    /**
     * online process result success
     */
    private void onlineProcessSucc(PBOCOnlineData onlineData) {
        AppContext.landiMPOS.onlineDataProcess(onlineData,
                new PBOCOnlineDataProcessListener() {
                    @Override
                    public void onError(int errCode, String errMsg) {
                        UIHelper.sendMsgToHandler(
                                handler,
                                TRADE_AFTER_FAILED,
                                getString(R.string.error_call_dev, ":E52#")
                                        + errCode
                                        + getString(R.string.error_conform_order));
                    }

                    /**
                     * 联机处理完成的回调
                     * @param result 联机处理的结果
                     **/
                    @Override
                    public void onPBOCOnlineDataProcess(OnlineDataProcessResult result) {
                        byte[] ICData = result.getICCardData();
                        if (ICData == null) {
                            UIHelper.sendMsgToHandler(
                                    handler,
                                    TRADE_AFTER_FAILED,
                                    getString(R.string.error_call_dev, ":E531")
                                            + getString(R.string.error_conform_order));
                        } else {
                            TCvalue = ISO8583Utile.bytesToHexString(ICData);
                            field55ForSign = makeSignIC55();

                            AppContext.landiMPOS
                                    .PBOCStop(new PBOCStopListener() {
                                        @Override
                                        public void onError(int errCode,
                                                            String errMsg) {
                                            UIHelper.sendMsgToHandler(
                                                    handler,
                                                    TRADE_AFTER_FAILED,
                                                    getString(
                                                            R.string.error_call_dev,
                                                            ":E53#")
                                                            + errCode
                                                            + getString(R.string.error_conform_order));
                                        }

                                        @Override
                                        public void onPBOCStopSuccess() {
                                            UIHelper.sendMsgToHandler(handler,
                                                    START_SIGN);
                                        }
                                    });
                        }
                    }
                });
    }

    /**
     * Builds a shorter chip data string for the sign screen from TCvalue, with tags 9F26, 95,
     * 5F34, 9F36, 82 and 9F37, each written as tag, fixed length and value. The card sequence
     * number is left-padded to four digits, so 1 becomes 0001. If a tag is missing, its value read
     * throws and the result stays empty, so beginSignProcess falls back to AppContext.field55.
     */
    private String makeSignIC55() {
        String result = "";
        try {
            Map<String, TlvModel> tlvmap = TlvTools.builderTlvMap(TCvalue);
            TlvModel tlv9F26 = tlvmap.get("9F26");
            String value = tlv9F26.getValue();
            TlvModel tlv95 = tlvmap.get("95");
            String value1 = tlv95.getValue();
            String panSn = AppContext.panSerial;
            String s = ISO8583Utile.StringFillLeftZero(panSn, 4);
            TlvModel tlv9F36 = tlvmap.get("9F36");
            String value2 = tlv9F36.getValue();
            TlvModel tlv82 = tlvmap.get("82");
            String value3 = tlv82.getValue();
            TlvModel tlv9F37 = tlvmap.get("9F37");
            result = "9F2608" + value + "9505" + value1
                    + "5F3402" + s + "9F3602"
                    + value2 + "8202" + value3
                    + "9F3704" + tlv9F37.getValue();
        } catch (Exception e) {
        }

        return result;
    }


    private boolean needSendBaseStationInfo() {
        boolean needGps = false;
        String sendTime = AppContext.getLastLocateTime();
        if ("".equals(sendTime)) {
            AppContext.setLastLocateTime(this);
            needGps = true;
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String nowDate = sdf.format(new Date());
            String sendDate = sendTime.split(" ")[0];
            if (!nowDate.equals(sendDate)) {
                AppContext.setLastLocateTime(this);
                needGps = true;
            } else {
                Date sendTimed = null;
                Date nowTimed = null;
                Date timeCompare18 = null;
                Date timeCompare12 = null;
                Date timeCompare06 = null;
                SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss", Locale.US);
                try {
                    sendTimed = sdf1.parse(sendTime.split(" ")[1]);
                    nowTimed = sdf1.parse(sdf1.format(new Date()));
                    timeCompare18 = sdf1.parse("18:00:00");
                    timeCompare12 = sdf1.parse("12:00:00");
                    timeCompare06 = sdf1.parse("06:00:00");
                } catch (ParseException e) {
                }
                if (timeCompare18.compareTo(sendTimed) == -1) {
                    // in 18:00:00 - 23:59:59
                } else if (timeCompare12.compareTo(sendTimed) == -1) {
                    // in 12:00:00 - 18:00:00
                    if (timeCompare18.compareTo(nowTimed) == -1) {
                        AppContext.setLastLocateTime(this);
                        needGps = true;
                    }
                } else if (timeCompare06.compareTo(sendTimed) == -1) {
                    // in 06:00:00 - 12:00:00
                    if (timeCompare12.compareTo(nowTimed) == -1) {
                        AppContext.setLastLocateTime(this);
                        needGps = true;
                    }
                } else {
                    // in 00:00:00 - 06:00:00
                }
            }
        }

        return needGps;
    }


    /**
     * Converts the hex source to bytes, passes it through QPOSUtil.ecb and sends it to the reader
     * as hex. The answer arrives later on the reader's callback thread, so this method polls
     * instead of returning the value directly.
     */
    @Override
    public String generateMacWithPos(String macXORSource) {
        byte[] bs = MeTools.hexString2ByteArray(macXORSource);
        byte[] ecb = QPOSUtil.ecb(bs);
        mac = null;
        oldMac = null;
        macFailed = false;
        AppContext.qpos.calcMacSingleAll(QPOSUtil.byteArray2Hex(ecb), 5);
        // wait for the device to return a new MAC through onRequestCalculateMac
        int i = 0;
        // 101 polls of 200 ms each give about 20 s. If no new value arrives in that time, null is
        // returned. An interrupt retries without counting as a poll.
        while (i <= 100) {
            try {
                Thread.sleep(200);
                // Checked before oldMac, so a reader error wins even when a value has also
                // arrived.
                if (macFailed) {
                    throw new IllegalStateException("MAC calculation failed");
                }
                if (oldMac == null) {
                    i++;
                    continue;
                }
                mac = oldMac;
            } catch (InterruptedException e) {
                continue;
            }
            break;
        }
        return mac;
    }

    /**
     * One listener instance per activity, registered in onResume.
     */
    private QPOSService.QPOSServiceListener initlistener = new MyQPOSServiceListener();

    /**
     * Answers the reader's prompts during the chip flow with fixed choices for amount, time,
     * confirmation and application, and feeds MAC and post-online results back into this activity.
     * Most callbacks are empty.
     */
    class MyQPOSServiceListener implements QPOSService.QPOSServiceListener {

        @Override
        public void onRequestSetAmount() {
            // Leading zeros are stripped before the amount is sent; for example, 000000001000
            // becomes 1000.
            String replaceAll_amount = AppContext.amount.replaceAll("^(0+)", "");
            AppContext.qpos.setAmount(replaceAll_amount, "", "156",
                    QPOSService.TransactionType.GOODS);

        }

        @Override
        public void onRequestIsServerConnected() {
            // Reports the server as connected without checking it.
            AppContext.qpos.isServerConnected(true);
        }

        @Override
        public void onReturnSetSleepTimeResult(boolean isSuccess) {

        }

        @Override
        public void onReturniccCashBack(Hashtable<String, String> cashbackinfo) {

        }

        @Override
        public void onRequestTime() {
            // Sends the phone's local time as 14 digits, from year down to seconds.
            String terminalTime = new SimpleDateFormat("yyyyMMddHHmmss")
                    .format(Calendar.getInstance().getTime());
            AppContext.qpos.sendTime(terminalTime);
        }

        @Override
        public void onBluetoothBonding() {

        }

        @Override
        public void onBluetoothBonded() {

        }

        @Override
        public void onBluetoothBondFailed() {

        }

        @Override
        public void onBluetoothBondTimeout() {

        }

        @Override
        public void onReturnPowerOffIccResult(boolean isSuccess) {

        }

        @Override
        public void onReturnPowerOnIccResult(boolean isSuccess, String ksn,
                                             String atr, int atrLen) {

        }

        @Override
        public void onReturnApduResult(boolean isSuccess, String apdu,
                                       int apduLen) {

        }

        @Override
        public void onReturnNFCApduResult(boolean arg0, String arg1, int arg2) {

        }

        @Override
        public void onReturnPowerOffNFCResult(boolean arg0) {

        }

        @Override
        public void onReturnPowerOnNFCResult(boolean arg0, String arg1,
                                             String arg2, int arg3) {

        }

        @Override
        public void onCbcMacResult(String result) {

        }

        @Override
        public void onReturnCustomConfigResult(boolean isSuccess, String result) {

        }

        @Override
        public void onRequestCalculateMac(String calMac) {
            byte[] temp1 = QPOSUtil.HexStringToByteArray(calMac);
            byte[] temp2 = QPOSUtil.bcd2asc(temp1);
            QPOSUtil.byteArray2Hex(temp2);
            // The reader's value is cut to its first 8 characters, so 1A2B3C4D5E6F7081 gives
            // 1A2B3C4D. Writing oldMac is what ends the polling loop in generateMacWithPos.
            oldMac = calMac.substring(0, 8);
        }

        @Override
        public void onRequestSignatureResult(byte[] arg0) {

        }

        @Override
        public void onRequestDisplay(QPOSService.Display arg0) {

        }

        @Override
        public void onRequestUpdateWorkKeyResult(
                QPOSService.UpdateInformationResult updateInformationResult) {

        }

        @Override
        public void onReturnBatchSendAPDUResult(
                LinkedHashMap<Integer, String> batchAPDUResult) {

        }

        @Override
        public void onGetPosComm(int amount, String orderID, String maskedPAN) {

        }

        @Override
        public void onPinKey_TDES_Result(String pinBlock) {

        }

        @Override
        public void onEmvICCExceptionData(String tlv) {

        }

        @Override
        public void onDoTradeResult(QPOSService.DoTradeResult result,
                                    Hashtable<String, String> decodeData) {

        }

        @Override
        public void onRequestNoQposDetected() {

        }

        @Override
        public void onError(QPOSService.Error errorState) {
            // Every reader error is treated as a MAC failure and stops a waiting
            // generateMacWithPos.
            macFailed = true;
        }

        @Override
        public void onRequestWaitingUser() {

        }

        @Override
        public void onQposInfoResult(Hashtable<String, String> posInfoData) {

        }

        @Override
        public void onReturnGetPinResult(Hashtable<String, String> result) {

        }

        @Override
        public void onGetInputAmountResult(boolean isSuccess, String amount) {

        }

        @Override
        public void onRequestTransactionResult(QPOSService.TransactionResult transactionResult) {

        }

        @Override
        public void onRequestTransactionLog(String tlv) {

        }

        @Override
        public void onRequestOnlineProcess(String tlv) {


        }

        @Override
        public void onRequestQposConnected() {


        }

        @Override
        public void onRequestQposDisconnected() {


        }

        @Override
        public void onUpdatePosFirmwareResult(
                QPOSService.UpdateInformationResult updateInformationResult) {


        }

        @Override
        public void onQposIdResult(Hashtable<String, String> posIdTable) {


        }

        @Override
        public void onRequestFinalConfirm() {
            // Confirms the reader's final prompt without asking the user.
            AppContext.qpos.finalConfirm(true);
        }

        @Override
        public void onConfirmAmountResult(boolean arg0) {

        }

        @Override
        public void onReadBusinessCardResult(boolean arg0, String arg1) {

        }

        @Override
        public void onWriteBusinessCardResult(boolean arg0) {

        }

        @Override
        public void onLcdShowCustomDisplay(boolean arg0) {


        }

        @Override
        public void onUpdateMasterKeyResult(boolean arg0,
                                            Hashtable<String, String> arg1) {

        }

        @Override
        public void onGetCardNoResult(String arg0) {

        }

        @Override
        public void onSetParamsResult(boolean arg0,
                                      Hashtable<String, Object> arg1) {

        }

        @Override
        public void onReturnDownloadRsaPublicKey(HashMap<String, String> map) {

        }

        @Override
        public void onReturnSetMasterKeyResult(boolean paramBoolean) {
        }

        @Override
        public void onRequestSetPin() {
            AppContext.qpos.sendPin("000000");
        }

        @Override
        public void onRequestBatchData(String tlv) {
            // The reader's TLV only decides the branch, and both branches go to signing. The
            // compact field55 is built from the card-read field55 in AppContext, not from this
            // TLV, and a null conversion skips makeSignIC55.
            byte[] ICData = QPOSUtil.HexStringToByteArray(tlv);
            if (ICData == null) {
                UIHelper.sendMsgToHandler(
                        handler,
                        START_SIGN);
            } else {
                TCvalue = AppContext.field55;
                field55ForSign = makeSignIC55();
                UIHelper.sendMsgToHandler(
                        handler,
                        START_SIGN);
            }
        }

        @Override
        public void onReturnReversalData(String tlv) {
            // Unlike onRequestBatchData, a null conversion here ends in TRADE_AFTER_FAILED with
            // :E531 instead of signing.
            byte[] ICData = QPOSUtil.HexStringToByteArray(tlv);
            if (ICData == null) {
                UIHelper.sendMsgToHandler(
                        handler,
                        TRADE_AFTER_FAILED,
                        getString(R.string.error_call_dev, ":E531")
                                + getString(R.string.error_conform_order));
            } else {
                TCvalue = AppContext.field55;
                field55ForSign = makeSignIC55();
                UIHelper.sendMsgToHandler(
                        handler,
                        START_SIGN);
            }
        }

        @Override
        public void onRequestSelectEmvApp(ArrayList<String> appList) {
            // Picks the application at index 0 of the list offered by the reader.
            AppContext.qpos.selectEmvApp(0);
        }

    }

    /**
     * 计时器
     */
    class MyCountDown extends CountDownTimer {
        /**
         * @param millisInFuture    倒计时总时间
         * @param countDownInterval 间隔
         */
        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Shows the whole seconds left, truncated; for example, 59,400 ms shows 59.
         */
        @Override
        public void onTick(long millisUntilFinished) {
            long left = millisUntilFinished / 1000;
            second.setText("" + left);
        }

        @Override
        public void onFinish() {
            // Shows the same timeout text as a TIME_OUT message, but here the screen timer
            // decides, not the network layer.
            second.setText("0");
            if (mc != null) {
                mc.cancel();
            }
            tradeFailedStatus(getString(R.string.error_operator_timeout,
                    getString(R.string.error_net)));
        }
    }

    /**
     * 加载view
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
        // Only the continue button gets a click listener; tradeFailedStatus makes it visible.
        swipeContinue.setOnClickListener(this);
    }

    /**
     * 时间到，终止本次交易
     * 转向继续刷卡界面
     */
    private void tradeFailedStatus(String reason) {
        // An empty reason falls back to the error code; for example, transErrCode 51 gives 交易失败
        // ：51, and the server err text is used when no code is known.
        if (TextUtils.isEmpty(reason)) {
            if (TextUtils.isEmpty(transErrCode)) {
                reason = "交易失败 ：server err";
            } else {
                reason = "交易失败 ：" + transErrCode;
            }
        }
        // Turns the countdown screen into the failure screen: the timer views are hidden and the
        // result icon, reason and continue button are shown. Clearing sending lets the back key
        // leave.
        AppContext.updateOrders = true;
        sending = false;
        if (mc != null) {
            mc.cancel();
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
     * Stops the timer while the verification screen is open; continueTrade starts a new one when
     * the input comes back.
     */
    private void tradePause() {
        AppContext.updateOrders = true;
        sending = false;
        second.setText("0");
        if (mc != null) {
            mc.cancel();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.swipe_continue:
                // A VIP flag of S or Y returns to the VIP consume screen with its content extra.
                // Any other value, including null, returns to the normal consume screen.
                if (!TextUtils.equals("S", AppContext.getVipFlag())
                        && !TextUtils.equals("Y", AppContext.getVipFlag())) {
                    startActivity(new Intent(this, ConsumeScreen.class));
                } else {
                    Intent vipIntent = new Intent(this, ConsumeScreenVip.class);
                    vipIntent.putExtra("content", AppContext.getVipContent());
                    startActivity(vipIntent);
                }
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flg = true;
        // Volume keys are consumed without reaching super, since flg stays true for them.
        if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN
                && keyCode != KeyEvent.KEYCODE_VOLUME_UP) {
            // 4 is KEYCODE_BACK. During a request it only shows a toast; otherwise it leaves for
            // the consume screen chosen as in onClick.
            if (4 == keyCode) {
                if (sending) {
                    MeTools.showToast(this,
                            getString(R.string.trading));
                } else {
                    if (!TextUtils.equals("S", AppContext.getVipFlag())
                            && !TextUtils.equals("Y", AppContext.getVipFlag())) {
                        startActivity(new Intent(this, ConsumeScreen.class));
                    } else {
                        Intent vipIntent = new Intent(this,
                                ConsumeScreenVip.class);
                        vipIntent.putExtra("content", AppContext.getVipContent());
                        startActivity(vipIntent);
                    }
                    finish();
                }
            } else {
                flg = super.onKeyDown(keyCode, event);
            }
        }
        return flg;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results from TransCardHolderVerify under request 144. 256 carries input, 1280 is a
        // failure with its own text, and 1024 asks for a new verification code; other results are
        // ignored.
        if (144 == requestCode) {
            if (256 == resultCode) {
                // Page 2 collects only the verification code. Other pages collect CVV2, expiry, ID
                // number and phone number.
                if (dataContainer.pageNo == 2) {
                    dataContainer.setCheckCode(data.getStringExtra("checkCode"));
                } else {
                    dataContainer.setCvv2(data.getStringExtra("cvv2"));
                    dataContainer.setValidDate(data.getStringExtra("validDate"));
                    dataContainer.setIDCardNo(data.getStringExtra("IDCardNo"));
                    dataContainer.setPhoneNo(data.getStringExtra("phoneNo"));
                }
                UIHelper.sendMsgToHandler(handler, TRADE_CONTINUE);
            } else if (1280 == resultCode) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        getString(R.string.cv_input_t6));
            } else if (MAC_ERROR_1024 == resultCode) {
                UIHelper.sendMsgToHandler(handler, TRADE_CONTINUE, MAC_ERROR_1024);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Copies the paused reply's amount, batch, trace and reference numbers so that sendVerifyData
     * refers to the same trade, and sets the default process code 000909.
     */
    private void remeberData(UnionPayBean resBean) {
        dataContainer.amount = resBean.amount;
        dataContainer.batchNo = resBean.batchNo;
        dataContainer.retrievalReferenceNumber = resBean.retrievalReferenceNumber;
        dataContainer.systemsTraceAuditNumber = resBean.systemsTraceAuditNumber;
        dataContainer.processCode = "000909";
        // The expiry from the card read is copied only when present, so an empty value does not
        // replace one already in the container.
        if (!TextUtils.isEmpty(AppContext.validity)) {
            dataContainer.setValidDate(AppContext.validity);
        }
    }

    private void startInputData(UnionPayBean resBean) {
        // For example, a C2 reply first gets 000909 from remeberData and then 000809 here with an
        // empty check code, while C1 and C3 keep 000909. A 00 reply reaches this point only after
        // the 170809 re-request and is also turned into 000809.
        if ("C1".equals(responseCode)) {
            dataContainer.reset51Data();
        }
        if ("C2".equals(responseCode)) {
            String field51Hex = resBean.getCardholderIDCheck();
            // Field 51 from the reply must parse into the container; otherwise the trade fails
            // with :E67 and no screen opens.
            boolean parseResult = dataContainer.pushInResetKey(field51Hex);
            if (!parseResult) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        ":E67");
                return;
            }
            dataContainer.processCode = "000809";
            dataContainer.setCheckCode("");
        } else if ("C3".equals(responseCode)) {
            String field51Hex = resBean.getCardholderIDCheck();
            boolean parseResult = dataContainer.pushInResetKey(field51Hex);
            if (!parseResult) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        ":E67");
                return;
            }
        } else if ("00".equals(responseCode)) {
            dataContainer.processCode = "000809";
            dataContainer.setCheckCode("");
        }
        Intent intent = new Intent(this, TransCardHolderVerify.class);
        intent.putExtra("dataContainer", dataContainer);
        // The answer returns through onActivityResult with request code 144.
        startActivityForResult(intent, 144);
    }

    /**
     * 170809 asks the server for a new verification code. Its approval comes back from
     * sendVerifyData as TRADE_PAUSE and reopens the input screen.
     */
    private void reReqVerifyCode() {
        dataContainer.processCode = "170809";
        continueTrade();
    }

    /**
     * Same checks, timer and worker thread as startBusiness, but it sends the identity-check
     * message. An uncaught thread exception ends as TRADE_FAILED with :E68.
     */
    private void continueTrade() {
        if (MeTools.isNetAvail(this)) {
            if (MeTools.checkBtLink(MeDevizeType.Qpos)) {
                mc = new MyCountDown(60000, 1000);
                mc.start();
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

    /**
     * Builds the identity-check message from the paused trade's stored numbers and the cardholder
     * input packed as TLV, and sends it through BusinessKcAccountImol rather than
     * BusinessTransImpl.
     */
    private void sendVerifyData() {
        ExtendPayBean extendPayBean = new ExtendPayBean();
        UnionPayBean unionPayBean = new UnionPayBean();

        extendPayBean.setTransType(TransType.ID_RECOGNIZE);

        unionPayBean.setPan(AppContext.debitCardNoField2);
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
        unionPayBean.setOperator("01 ");// 操作员号 01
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
            BusinessKcAccountImol businessTransImpl = new BusinessKcAccountImol();

            AppContext.timeTrace = System.currentTimeMillis();
            ResponseTransBean responseTransBean = businessTransImpl
                    .send(requestTransBean);
            AppContext.timeTrace = System.currentTimeMillis()
                    - AppContext.timeTrace;

            // Transport codes are handled as in sendTradeData. On an inner 00, a 170809 re-request
            // pauses again for input, while other process codes complete the trade like an
            // approved purchase.
            if ("00".equals(responseTransBean.responseCode)) {
                UnionPayBean resBean = PosMessageDecoder.decoding(
                        responseTransBean.msg8583, this);
                responseCode = resBean.responseCode;
                ICSystemRelated = resBean.ICSystemRelated;
                if ("00".equals(responseCode)) {
                    if ("170809".equals(dataContainer.processCode)) {
                        UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, resBean);
                    } else {
                        AppContext.TXisNeedrf = true;
                        dateSettlement = resBean.getDateSettlement();
                        dateSettlement = dateSettlement == null ? "1111" : dateSettlement;
                        retrievalReferenceNumber = resBean.getRetrievalReferenceNumber();
                        retrievalReferenceNumber = retrievalReferenceNumber == null
                                ? "203671381757" : retrievalReferenceNumber;
                        UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                    }
                } else if ("C2".equals(responseCode) || "C3".equals(responseCode)) {
                    UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, resBean);
                } else {
                    // Unlike sendTradeData, errMsg is not consulted here; the text comes only from
                    // the response-code map.
                    String errorMsg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
                }
            } else if ("01".equals(responseTransBean.responseCode)
                    || "02".equals(responseTransBean.responseCode)) {
                // Phone mac error
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        getString(R.string.error_phone_mac));
            } else {
                // 返回错误处理
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        getString(R.string.error_other_code));
            }
        } catch (TimeOutException e) {
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            if (1 == e.errorType)
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            else
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
        } catch (Exception e) {
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                    getString(R.string.error_other_code));
        }
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled so that onFinish cannot update views after destruction.
        if (mc != null) mc.cancel();
        this.handler = null;
        super.onDestroy();
    }

}
