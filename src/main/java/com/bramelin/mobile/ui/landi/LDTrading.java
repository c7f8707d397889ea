/*
 * Runs one card purchase from start to result. On creation it checks the network and the reader
 * link, starts a 60-second countdown, and on a worker thread builds an ISO 8583 purchase message
 * from card data held in AppContext, sends it and turns the outcome into handler messages. The
 * handler runs on the UI thread and shows either the failure layout or takes the success path. On
 * the success path a chip card first hands the host's reply back to the reader, and each branch
 * then opens the signature screen LDSign. generateMacWithPos serves the message encoder by asking
 * the reader for a MAC and polling fields that the reader callback shares with it.
 */
package com.bramelin.mobile.ui.landi;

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

import com.landicorp.android.mpos.reader.PBOCOnlineDataProcessListener;
import com.landicorp.android.mpos.reader.PBOCStopListener;
import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult;
import com.landicorp.android.mpos.reader.model.PBOCOnlineData;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.bramelin.mobile.LefuLogger;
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
import com.bramelin.mobile.ui.UIRzSwipCardOne;
import com.bramelin.mobile.ui.common.ConsumeScreen;
import com.bramelin.mobile.ui.common.ConsumeScreenVip;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.bramelin.mobile.widget.ContactDialog;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class LDTrading extends Activity implements View.OnClickListener, InteractWithPos {

    private TextView tradeTitle;
    private ImageView transactionResult;

    /**
     * Shows the seconds left on the countdown; MyCountDown.onTick rewrites it once a second.
     */
    private TextView second;
    private TextView secondLabel;

    /**
     * Field 55 chip data from the host's reply, stored by sendTradeData and later converted to
     * bytes for the reader in tradeSuccessProcess.
     */
    private String ICSystemRelated;
    /**
     * Countdown started in startBusiness; it is cancelled on failure, before opening the signature
     * screen and in onDestroy, so onFinish never switches a finished screen to the timeout layout.
     */
    private MyCountDown mc;
    private TextView countDownLabel;

    private ImageView contact;

    private Button swipeContinue;

    /**
     * Message codes for the handler. TRADE_FAILED, TIME_OUT and the MAC codes also stop the
     * countdown; TRADE_AFTER_FAILED only switches the screen to the failure layout.
     */
    private final static int TRADE_SUCCESS = 100;
    private final static int TRADE_FAILED = -100;
    private final static int TRADE_AFTER_FAILED = -101;
    private final static int TIME_OUT = -200;
    private static final int MAC_ERROR_PHONE = -600;
    private static final int MAC_ERROR_MSG8583 = -700;
    private static final int START_SIGN = 300;

    private TextView failLabel;
    private TextView failReason;
    private RelativeLayout contentRL;
    /**
     * Host response code from the decoded reply; it stays "99" until a reply has been decoded, and
     * tradeSuccessProcess passes it to the reader as the authorisation response code.
     */
    private String responseCode = "99";

    /**
     * Read from the launching intent and only passed on unchanged to the signature screen.
     */
    private String ICFlag = "";


    /**
     * Host retrieval reference number; together with dateSettlement it forms the "uniqueSrc" extra
     * passed to LDSign.
     */
    private String retrievalReferenceNumber;

    // 结算日期
    private String dateSettlement;

    /**
     * Business type from the launching intent, 21 when absent; the value 92 sends the continue
     * button and the back key to UIRzSwipCardOne instead of a consume screen.
     */
    private int currentBusinessType;
    /**
     * True while the request is in flight; the back key only shows a toast while it is set, and
     * any handler message or failure clears it.
     */
    private boolean sending = true;
    /**
     * Last MAC handed back to the encoder; a new reader result must differ from it before
     * generateMacWithPos accepts it.
     */
    private String mac = null;
    /**
     * Written by the reader's MAC callback and read by the polling loop on another thread, hence
     * volatile.
     */
    private volatile String oldMac = null;
    /**
     * Set by the reader's MAC error callback; the polling loop throws as soon as it sees it.
     */
    private volatile boolean macFailed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_layout);
        ICFlag = this.getIntent().getStringExtra("ICFlag");
        // Default 21 applies when the caller passed no business type.
        currentBusinessType = getIntent().getIntExtra("currentBusinessType", 21);
        setupView();
        startBusiness();
    }

    private void startBusiness() {
        // Checks run in this order: no network or no reader link shows the failure layout at once,
        // without a countdown or worker thread.
        if (Tools.isNetAvail(this)) {
            if (Tools.checkBtLink(DevizeType.M35)) {
                // 60 000 ms total with 1 000 ms ticks gives a 60-second countdown shown in whole
                // seconds.
                mc = new MyCountDown(60000, 1000);
                mc.start();
                sending = true;
                // The send runs off the UI thread because the network call blocks and
                // generateMacWithPos sleeps while it polls the reader.
                new Thread() {

                    @Override
                    public void run() {
                        try {
                            sendTradeData();
                        } catch (Exception e) {
                            // Any exception that escapes sendTradeData becomes a TRADE_FAILED
                            // message whose text is just the ":E45" code.
                            UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                                    ":E45");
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

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Every message, including an unknown code, ends the in-flight state, so the back key
            // works again afterwards.
            sending = false;
            switch (msg.what) {

                case TRADE_AFTER_FAILED:
                    tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
                    break;

                case TRADE_SUCCESS:
                    // Successful purchases are counted in the shared AppContext counter before the
                    // success path begins.
                    AppContext.undoCount++;
                    tradeSuccessProcess();
                    break;

                case TRADE_FAILED:
                    tradeFailedProcess(msg.obj == null ? "" : (String) msg.obj);
                    break;

                case TIME_OUT:
                    tradeFailedProcess(getString(R.string.error_operator_timeout,
                            getString(R.string.error_net)));
                    break;

                case MAC_ERROR_PHONE:
                    tradeFailedProcess(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                    break;

                case MAC_ERROR_MSG8583:
                    tradeFailedProcess(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                    break;

                case START_SIGN: {
                    beginSignProcess();
                    break;
                }

                default:
                    break;
            }
        }
    };

    private void sendTradeData() {
        ExtendPayBean extendPayBean = new ExtendPayBean();
        UnionPayBean unionPayBean = new UnionPayBean();

        // Builds a purchase request: ExtendPayBean carries the transaction type and wraps the
        // UnionPayBean that holds the individual message fields.
        extendPayBean.setTransType(TransType.PURCHASE);

        unionPayBean.setProcessCode("000000");
        unionPayBean.setAmount(AppContext.amount);
        unionPayBean
                .setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
        // The magnetic and chip branches differ in the entry mode and in whether the PIN block and
        // security control data are sent; a PIN block equal to the marked constant sends no PIN.
        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
            // FFFFFFFFFFFFFFFF 零密钥
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                unionPayBean.setPosEntryModeCode("022");
            } else {
                unionPayBean.setPosEntryModeCode("021");
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
        } else if ("IC_CARD".equals(AppContext.cardType)) {
            // FFFFFFFFFFFFFFFF 零密钥
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                unionPayBean.setPosEntryModeCode("052");
            } else {
                unionPayBean.setPosEntryModeCode("051");
                unionPayBean.setPosPinCaptureCode("12");
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
            // Only chip cards carry the card number, expiry, card sequence number and field 55
            // explicitly; magnetic cards rely on track 2 alone.
            unionPayBean.setPan(AppContext.debitCardNoField2);
            unionPayBean.setDateExpiration(AppContext.validity);
            unionPayBean.setCardSequenceNumber(AppContext.panSerial);
            unionPayBean.setICSystemRelated(AppContext.field55);
            unionPayBean.setNetMngInfoCode("000");
            unionPayBean.setTerminalAbility("5");
            unionPayBean.setCardConditionCode("0");
        }
        unionPayBean.setPosConditionCode("00");
        unionPayBean.setTrack2(AppContext.track2Data);
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
        unionPayBean.setCurrencyCode("156");

        LefuLogger.i("VIP标识----" + AppContext.getVipFlag());
        // Field 51 is a BER-TLV list encoded to hex: VIP flag "S" or "Y" adds tag DF42 holding
        // that flag before DF52 with the device ID, and any other flag sends DF52 alone.
        if (TextUtils.equals("S", AppContext.getVipFlag())) {

            BerTlvObject[] TLV51Array = {
                    new BerTlvObject("DF42", "S".getBytes()),
                    new BerTlvObject("DF52", AppContext.getDevUniqueID().getBytes()),};
            byte[] byteData = new BerTlvEncoder().encode(TLV51Array);
            String field51 = ISO8583Utile.bytesToHexString(byteData);
            unionPayBean.setCardholderIDCheck(field51);
        } else if (TextUtils.equals("Y", AppContext.getVipFlag())) {
            BerTlvObject[] TLV51Array = {
                    new BerTlvObject("DF42", "Y".getBytes()),
                    new BerTlvObject("DF52", AppContext.getDevUniqueID().getBytes()),};
            byte[] byteData = new BerTlvEncoder().encode(TLV51Array);
            String field51 = ISO8583Utile.bytesToHexString(byteData);
            unionPayBean.setCardholderIDCheck(field51);
        } else {
            BerTlvObject[] TLV51Array = {
                    new BerTlvObject("DF52", AppContext.getDevUniqueID().getBytes())};
            byte[] byteData = new BerTlvEncoder().encode(TLV51Array);
            String field51 = ISO8583Utile.bytesToHexString(byteData);
            unionPayBean.setCardholderIDCheck(field51);
        }

        unionPayBean.setMsgTypeCode("22");
        unionPayBean.setBatchNo(AppContext.batchNo);

        unionPayBean.setOperator("01 ");

        unionPayBean.setCustomField632(AppContext.getLocateData());

        extendPayBean.setUnionPayBean(unionPayBean);
        ResponseTransBean responseTransBean;
        try {
            // Passing this as the InteractWithPos argument lets the encoder reach
            // generateMacWithPos, which then runs on this worker thread.
            byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(sendData);
            BusinessTransImpl businessTransImpl = new BusinessTransImpl();
            // timeTrace first holds the start time and, once send returns, is overwritten with the
            // elapsed milliseconds; if send throws it keeps the start time.
            AppContext.timeTrace = System.currentTimeMillis();
            printLog(requestTransBean);
            responseTransBean = businessTransImpl.send(requestTransBean);
            //响应的数据
            Tools.printHexString(responseTransBean.msg8583);
            AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;
            // Two response codes are checked: the outer one from the transport layer decides
            // whether the 8583 reply is decoded, and the inner one inside the reply decides
            // success.
            if ("00".equals(responseTransBean.responseCode)) {
                UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
                // responseCode 00 交易成功
                responseCode = resBean.responseCode;
                ICSystemRelated = resBean.ICSystemRelated;

                if ("00".equals(responseCode)) {
                    dateSettlement = resBean.getDateSettlement();
                    // Null settlement date or reference number is replaced with a fixed value, so
                    // the uniqueSrc extra built later never contains "null".
                    dateSettlement = dateSettlement == null ? "1111"
                            : dateSettlement;
                    retrievalReferenceNumber = resBean
                            .getRetrievalReferenceNumber();
                    retrievalReferenceNumber = retrievalReferenceNumber == null ? "203671381757"
                            : retrievalReferenceNumber;

                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else {
                    // A host decline is turned into readable text by looking up the code in the
                    // shared message table for transaction codes.
                    String errorMsg = AppContext.msgCodeMap.getByCode(responseCode, CodeType.TRANS);
                    LefuLogger.i("debug-98 errorMsg:" + errorMsg);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
                }
            } else if ("01".equals(responseTransBean.responseCode) ||
                    "02".equals(responseTransBean.responseCode)) {
                LefuLogger.e("Trading-0");
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        getString(R.string.error_phone_mac));
            } else {
                LefuLogger.e("Trading-1");
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        getString(R.string.error_other_code));
            }
        } catch (TimeOutException e) {
            LefuLogger.e("Trading-2", e);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            LefuLogger.e("Trading-3", e);
            // errorType 1 selects the phone MAC message; any other type is reported as an 8583 MAC
            // error.
            if (1 == e.errorType) {
                // 手机MAC校验失败或返回包头不是00
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception e) {
            LefuLogger.e("Trading-4", e);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                    getString(R.string.error_other_code));
        }
    }

    /**
     * Hex form of the chip data the reader returns after online processing; makeSignIC55 parses
     * it.
     */
    private String TCvalue;
    /**
     * Field 55 text for signing, built by makeSignIC55; when it is empty, beginSignProcess falls
     * back to the field 55 that was sent.
     */
    private String field55ForSign;

    /**
     * Final step of every success path: it passes the chip data, the reference data and the
     * pass-through extras to LDSign, cancels the countdown and closes this screen.
     */
    private void beginSignProcess() {
        LefuLogger.i("BBPOS-TRANS_SUCC-------");
        // Marks the shared order list for refresh, as tradeFailedStatus also does.
        AppContext.updateOrders = true;
        Intent i = new Intent(this, LDSign.class);
        if ("IC_CARD".equals(AppContext.cardType)) {
            // An empty string here also covers the case where makeSignIC55 failed and returned "".
            if (TextUtils.isEmpty(field55ForSign)) {
                i.putExtra("field55ForSign", AppContext.field55);
            } else {
                i.putExtra("field55ForSign", field55ForSign);
            }
        }
        // Settlement date followed by the reference number, for example "1111" plus a 12-digit
        // reference gives a 16-character value.
        i.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
        i.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
        i.putExtra("ICFlag", ICFlag);
        i.putExtra("currentBusinessType", currentBusinessType);
        if (mc != null) {
            mc.cancel();
        }
        startActivity(i);
        finish();
    }

    private void tradeSuccessProcess() {
        // Chip cards must first return the host's response code and field 55 to the reader;
        // magnetic cards go straight to signing.
        if ("IC_CARD".equals(AppContext.cardType)) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        final PBOCOnlineData onlineData = new PBOCOnlineData();
                        onlineData.setAuthRespCode(Tools.getBytes(responseCode));
                        // A null or malformed ICSystemRelated makes this conversion throw, and the
                        // catch still moves on to signing.
                        onlineData.setOnlineData(Tools.toByteArray(ICSystemRelated));
                        LefuLogger.i("responseCode:" + responseCode);
                        onlineProcessSucc(onlineData);
                    } catch (Exception e) {
                        // Signing is requested through the handler because this thread is not the
                        // UI thread and beginSignProcess starts an activity.
                        UIHelper.sendMsgToHandler(handler, START_SIGN);
                    }

                }
            }.start();
        } else {
            beginSignProcess();
        }

    }

    /**
     * Unlike tradeFailedStatus alone, this also cancels the countdown, so a late onFinish cannot
     * overwrite the failure reason with the timeout text.
     */
    private void tradeFailedProcess(String failReason) {
        sending = false;
        tradeFailedStatus(failReason);
        if (mc != null) {
            mc.cancel();
        }
    }

    /**
     * Each callback path, whether an error, an empty result, or a stop that succeeds or fails,
     * ends in START_SIGN, so signing goes ahead whatever the reader reports.
     */
    private void onlineProcessSucc(final PBOCOnlineData onlineData) {
        AppContext.landiMPOS.onlineDataProcess(onlineData,
                new PBOCOnlineDataProcessListener() {

                    @Override
                    public void onError(int errCode, String arg) {

                        UIHelper.sendMsgToHandler(handler, START_SIGN);
                    }

                    @Override
                    public void onPBOCOnlineDataProcess(
                            OnlineDataProcessResult result) {
                        byte[] ICData = result.getICCardData();
                        if (null == ICData) {
                            UIHelper.sendMsgToHandler(handler, START_SIGN);
                        } else {
                            // The chip data is stored before makeSignIC55 runs because that method
                            // reads TCvalue rather than taking it as an argument.
                            TCvalue = ISO8583Utile.bytesToHexString(ICData);
                            LefuLogger.i("onPBOCOnlineDataProcess");
                            field55ForSign = makeSignIC55();
                            // Stopping the PBOC session comes after the signing data is built; its
                            // outcome only decides which message gets logged.
                            AppContext.landiMPOS.PBOCStop(new PBOCStopListener() {
                                @Override
                                public void onError(int errCode, String msg) {
                                    LefuLogger.i("交易失败2：" + errCode + msg);
                                    UIHelper.sendMsgToHandler(handler, START_SIGN);
                                }

                                @Override
                                public void onPBOCStopSuccess() {
                                    LefuLogger.i("emv end..");
                                    UIHelper.sendMsgToHandler(handler, START_SIGN);
                                }
                            });
                        }
                    }
                });
    }

    /**
     * 构造IC卡签名用的55域原文
     *
     * @return 签名原文
     */
    private String makeSignIC55() {
        // Tags are written in a fixed order, 9F26, 95, 4F, 5F34, 9B, 9F36, 82, 9F37, 50, as hex
        // tag, hex length byte and value; a tag missing from the reader data is written with
        // length 00 and no value.
        String result;
        try {
            StringBuilder sb = new StringBuilder();
            // TCvalue is parsed into a map keyed by tag; a null or malformed value throws, and the
            // catch below turns that into an empty result.
            Map<String, TlvModel> tlvmap = TlvTools.builderTlvMap(TCvalue);
            // 9F26
            TlvModel tlv9F26 = tlvmap.get("9F26");
            if (tlv9F26 != null) {
                // For 9F26, 95, 9B, 9F36, 82 and 9F37 the length byte is a constant and is not
                // computed from the value that follows it.
                sb.append("9F2608");
                sb.append(tlv9F26.getValue());
            } else {
                sb.append("9F2600");
            }
            // 95
            TlvModel tlv95 = tlvmap.get("95");
            if (tlv95 != null) {
                sb.append("9505");
                sb.append(tlv95.getValue());
            } else {
                sb.append("9500");
            }

            // 4F
            TlvModel tlv4f = tlvmap.get("4F");
            if (tlv4f != null) {
                String AID = tlv4f.getValue();
                // The length is the hex string length halved and written as two upper-case hex
                // digits, for example 14 hex characters give 7 bytes and the length "07".
                int len = AID.length() / 2;
                String lenStr = ISO8583Utile.StringFillLeftZero(
                        Integer.toHexString(len).toUpperCase(), 2);
                sb.append("4F");
                sb.append(lenStr);
                sb.append(AID);

            } else {
                sb.append("4F00");
            }

            // 5F34

            TlvModel tlv5F34 = tlvmap.get("5F34");
            String panSn = tlv5F34 == null ? null : tlv5F34.getValue();
            if (panSn != null) {
                sb.append("5F3402");
                // The sequence number is left-padded to four hex characters to match the two-byte
                // length, for example "1" becomes "0001".
                sb.append(ISO8583Utile.StringFillLeftZero(panSn, 4));
            } else {
                sb.append("5F3400");
            }

            // 9B
            TlvModel tlv9B = tlvmap.get("9B");
            String tsi = tlv9B == null ? null : tlv9B.getValue();
            if (tsi != null) {
                sb.append("9B02");
                sb.append(tsi);
            } else {
                sb.append("9B00");
            }

            // 9F36
            TlvModel tlv9F36 = tlvmap.get("9F36");
            if (tlv9F36 != null) {
                sb.append("9F3602");
                sb.append(tlv9F36.getValue());
            } else {
                sb.append("9F3600");
            }

            // 82
            TlvModel tlv82 = tlvmap.get("82");
            if (tlv82 != null) {
                sb.append("8202");
                sb.append(tlv82.getValue());
            } else {
                sb.append("8200");
            }

            // 9F37
            TlvModel tlv9F37 = tlvmap.get("9F37");
            if (tlv9F37 != null) {
                sb.append("9F3704");
                sb.append(tlv9F37.getValue());
            } else {
                sb.append("9F3700");
            }

            // 50
            TlvModel tlvAppName = tlvmap.get("50");
            if (tlvAppName != null) {
                String appName = tlvAppName.getValue();
                // An odd character count is rounded up to whole bytes, for example 11 characters
                // give 6 and the length "06"; 10 characters give 5.
                int len = appName.length();
                if (len % 2 == 0) {
                    len /= 2;
                } else {
                    len = (len / 2) + 1;
                }
                String len2Str = ISO8583Utile.StringFillLeftZero(
                        Integer.toHexString(len).toUpperCase(), 2);
                sb.append("50");
                sb.append(len2Str);
                sb.append(appName);
            } else {
                sb.append("5000");
            }
            result = sb.toString();
        } catch (Exception e) {
            // An empty result makes beginSignProcess send the originally transmitted field 55
            // instead.
            result = "";
            LefuLogger.e("TC value error data");
        }
        LefuLogger.i("field55 for sign length:" + result.length());
        return result;

    }

    private boolean needSendBaseStationInfo() {
        String sendTime = AppContext.getLastLocateTime();
        LefuLogger.i("field63 sendTime:" + sendTime);

        if ("".equals(sendTime)) {
            AppContext.setLastLocateTime(this);
            LefuLogger.i("no send time saved! sending..");
            return true;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String nowDate = sdf.format(new Date());
        String sendDate = sendTime.split(" ")[0];
        if (!nowDate.equals(sendDate)) {
            AppContext.setLastLocateTime(this);
            LefuLogger.i("no current day! sending..");
            return true;
        } else {
            SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss", Locale.US);
            Date sendTimed = null;
            Date nowTimed = null;
            Date timeCompare18 = null;
            Date timeCompare12 = null;
            Date timeCompare06 = null;

            try {
                sendTimed = sdf1.parse(sendTime.split(" ")[1]);
                nowTimed = sdf1.parse(sdf1.format(new Date()));
                timeCompare18 = sdf1.parse("18:00:00");
                timeCompare12 = sdf1.parse("12:00:00");
                timeCompare06 = sdf1.parse("06:00:00");
            } catch (ParseException e) {
                LefuLogger.e("Trading-6", e);
            }
            if (timeCompare18.compareTo(sendTimed) == -1) {
                LefuLogger.i("send time > 18:00!");
                return false;
            } else if (timeCompare12.compareTo(sendTimed) == -1) {
                if (timeCompare18.compareTo(nowTimed) == -1) {
                    AppContext.setLastLocateTime(this);
                    LefuLogger.i("send time 12:00 - 18:00 and now time > 18:00 sending..");
                    return true;
                } else {
                    LefuLogger.i("send time 12:00 - 18:00 and now time < 18:00");
                    return false;
                }

            } else if (timeCompare06.compareTo(sendTimed) == -1) {
                if (timeCompare12.compareTo(nowTimed) == -1) {
                    AppContext.setLastLocateTime(this);
                    LefuLogger.i("send time 06:00 - 12:00 and now time > 12:00  sending..");
                    return true;
                } else {
                    LefuLogger.i("send time 06:00 - 12:00 and now time < 12:00");
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    @Override
    public String generateMacWithPos(String macXORSource) {

        // The error flag is reset on each call so that an earlier failure does not abort this
        // request.
        macFailed = false;
        AppContext.landiMPOS.calculateMac(
                Tools.hexString2ByteArray(macXORSource + "0000000000000000"),
                new BasicReaderListeners.CalcMacListener() {
                    @Override
                    public void onError(int errCode, String msg) {
                        LefuLogger.i("计算mac失败:" + errCode + "," + msg);
                        macFailed = true;
                    }

                    @Override
                    public void onCalcMacSucc(byte[] macBytes) {
                        try {
                            // The reader's MAC bytes are kept as ASCII text, and that text is what
                            // the encoder receives.
                            oldMac = new String(macBytes, "US-ASCII");
                        } catch (UnsupportedEncodingException e) {
                        }
                        LefuLogger.i("get mac:" + oldMac);
                    }
                });
        // poll until the reader delivers a new MAC
        int i = 0;
        // Only a MAC that differs from the previously returned one ends the wait early, and a
        // reader error aborts it, as does running out of polls.
        while (i <= 100) {
            try {
                // Up to 101 polls of 200 ms each, about 20 seconds, before giving up.
                Thread.sleep(200);
                LefuLogger.i("sleep oldMac" + oldMac + ",mac:" + mac);
                if (oldMac != null && !oldMac.equals(mac)) {
                    // The accepted MAC is remembered so that the next call waits for a fresh
                    // reader result rather than reusing this one.
                    mac = oldMac;
                    break;
                }
                if (macFailed) {
                    throw new IllegalStateException("calculate mac failed");
                }
            } catch (InterruptedException e) {
                continue;
            }
            i++;
        }
        // i only goes past 100 when the loop ended without a break, that is, when no new MAC
        // arrived in time.
        if (i > 100) {
            throw new IllegalStateException("mac not returned by reader");
        }
        LefuLogger.i("generate mac: " + mac);
        return mac;
    }

    /**
     * Switches the screen to the failure layout: the countdown views are hidden, and the continue
     * button, error image, contact icon and reason text are shown; the countdown itself keeps
     * running unless the caller cancels it.
     */
    private void tradeFailedStatus(String reason) {
        AppContext.updateOrders = true;
        sending = false;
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
        contact.setVisibility(View.VISIBLE);
        failReason.setText(reason);
    }

    private void setupView() {
        contentRL = (RelativeLayout) findViewById(R.id.content);
        tradeTitle = (TextView) findViewById(R.id.title);
        transactionResult = (ImageView) findViewById(R.id.transaction_result);
        contact = (ImageView) findViewById(R.id.contact);
        countDownLabel = (TextView) findViewById(R.id.count_down);
        second = (TextView) findViewById(R.id.second);
        secondLabel = (TextView) findViewById(R.id.secondLabel);
        swipeContinue = (Button) findViewById(R.id.swipe_continue);
        failLabel = (TextView) findViewById(R.id.fail_label);
        failReason = (TextView) findViewById(R.id.fail_reason);
        contact.setOnClickListener(this);
        swipeContinue.setOnClickListener(this);
        // These re-read the same intent extras that onCreate reads just before calling this
        // method.
        ICFlag = getIntent().getStringExtra("ICFlag");
        currentBusinessType = getIntent().getIntExtra("currentBusinessType", 21);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.swipe_continue:
                // Business type 92 goes back to the card screen UIRzSwipCardOne with posType
                // "SMALL"; other types choose the VIP consume screen, with the stored VIP content,
                // when the flag is "S" or "Y", and the plain consume screen otherwise.
                if (currentBusinessType == 92) {
                    Intent intent = new Intent(this, UIRzSwipCardOne.class);
                    intent.putExtra("posType", "SMALL");
                    startActivity(intent);
                } else {
                    if (!TextUtils.equals("S", AppContext.getVipFlag()) && !TextUtils.equals("Y", AppContext.getVipFlag())) {
                        startActivity(new Intent(LDTrading.this, ConsumeScreen.class));
                    } else {
                        Intent intent = new Intent(this, ConsumeScreenVip.class);
                        intent.putExtra("content", AppContext.getVipContent());
                        startActivity(intent);
                    }
                }
                // This screen is closed whichever screen was opened, so a new attempt always
                // starts from a fresh activity.
                finish();
                break;
            case R.id.contact:
                ContactDialog contactDialog = new ContactDialog(this, R.style.check_device_dialog);
                contactDialog.show();
                break;
            default:
                break;
        }

    }

    class MyCountDown extends CountDownTimer {

        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Whole seconds are obtained by integer division, for example 59 400 ms left shows 59.
            long left = millisUntilFinished / 1000;
            second.setText("" + left);
        }

        @Override
        public void onFinish() {
            second.setText("0");
            if (mc != null) {
                mc.cancel();
            }
            // Shows the timeout text but does not stop the worker thread; the network call itself
            // may still finish later.
            tradeFailedStatus(getString(R.string.error_operator_timeout,
                    getString(R.string.error_net)));
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = true;
        // Volume keys are consumed by returning true, so they do nothing on this screen.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            flag = true;
        }
        else if (KeyEvent.KEYCODE_BACK == keyCode) {
            // While the request is in flight the back key only shows a notice; afterwards it opens
            // the same screens as the continue button, except that type 92 carries no posType
            // extra.
            if (sending) {
                Tools.showToast(this, getString(R.string.trading));
            } else {
                if (currentBusinessType == 92) {
                    startActivity(new Intent(this, UIRzSwipCardOne.class));
                } else {
                    if (!TextUtils.equals("S", AppContext.getVipFlag()) && !TextUtils.equals("Y", AppContext.getVipFlag())) {
                        startActivity(new Intent(this, ConsumeScreen.class));
                    } else {
                        Intent intent = new Intent(this, ConsumeScreenVip.class);
                        intent.putExtra("content", AppContext.getVipContent());
                        startActivity(intent);
                    }
                }
                finish();
            }
        } else {
            // Only keys other than volume and back keep their default handling.
            flag = super.onKeyDown(keyCode, event);
        }

        return flag;
    }

    @Override
    protected void onDestroy() {
        // Cancelling here stops onTick and onFinish from touching the views of a destroyed
        // activity.
        if (mc != null) {
            mc.cancel();
        }
        // Clearing the handler releases the anonymous handler, which holds a reference to this
        // activity, once the screen is gone.
        handler = null;
        super.onDestroy();
    }

    /**
     * Logs request context with the keys, ID and card numbers, chip data, sequence number, expiry,
     * track 2 and PIN block masked as "***". Any new secret
     * field must be masked the same way.
     */
    private void printLog(RequestTransBean requestTransBean) {
        StringBuffer sb = new StringBuffer();
        sb.append("requestTransBean.operatorCode:" + requestTransBean.operatorCode)
                .append("  requestTransBean.macKey : ***")
                .append(" requestTransBean.loginKey ***")
                .append(" requestTransBean.field5 " + requestTransBean.field5)
                .append(" .idNoForCCPB ***")
                .append(" .batchNo " + AppContext.batchNo)
                .append(" .creditCardNoField48 ***")
                .append(" .getStoreCode " + AppContext.getStoreCode())
                .append(" .getTerminalCode " + AppContext.getTerminalCode())
                .append(" .track2Data ***")
                .append(" .systemTrackingNumber " + AppContext.systemTrackingNumber)
                .append(" .amount " + AppContext.amount)
                .append(" .field55 ***")
                .append(" .panSerial ***")
                .append(" .validity ***")
                .append(" .pinBlock ***");
        LefuLogger.i(sb.toString());
    }

}
