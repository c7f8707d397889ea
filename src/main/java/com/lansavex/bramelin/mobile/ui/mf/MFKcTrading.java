/*
 * Runs one card purchase on a Bluetooth card reader. onCreate checks the network and the reader,
 * starts a 60-second countdown and sends the request on a worker thread. The request is built from
 * card data held in AppContext and encoded with this activity passed as the InteractWithPos; its
 * generateMacWithPos asks the reader for a MAC and polls until it answers. Worker threads and
 * reader callbacks report outcomes by posting message codes to the handler, which opens either the
 * signature screen or the result screen on the main thread. For IC cards an approval first goes
 * back through the reader to rebuild a field 55 for signing, and a decline is also reported to the
 * reader.
 */
package com.lansavex.bramelin.mobile.ui.mf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.client.bean.request.RequestTransBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.lansavex.bramelin.mobile.client.business.BusinessKcAccountImol;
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
import com.lansavex.bramelin.mobile.ui.UIKcSuccessOrFail;
import com.lansavex.bramelin.mobile.ui.common.ConsumeScreen;
import com.lansavex.bramelin.mobile.ui.common.ConsumeScreenVip;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.lansavex.bramelin.mobile.widget.ContactDialog;
import com.mf.mpos.lefu.CalcMacListener;
import com.mf.mpos.lefu.OnlineDataProcessResult;
import com.mf.mpos.lefu.PBOCOnlineData;
import com.mf.mpos.lefu.PBOCOnlineDataProcessListener;
import com.mf.mpos.lefu.PBOCStopListener;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class MFKcTrading extends Activity implements View.OnClickListener, InteractWithPos {
    /**
     * Holds the ISO 8583 response code once a response is decoded. Until then it keeps "99", and
     * that is the code the IC failure path hands to the reader when no response was decoded, for
     * example after a transport-level error.
     */
    private String responseCode = "99";
    /**
     * True while the request is in flight. The back key is refused with a toast while it is set,
     * and every handler message and failure exit clears it.
     */
    private boolean sending = true;
    /**
     * Message codes posted to the handler; each one selects one branch of handleMessage.
     */
    private static final int MAC_ERROR_PHONE = -600;
    private static final int MAC_ERROR_MSG8583 = -700;
    private static final int TRADE_FAILED = -100;
    private static final int TRADE_SUCCESS = 100;
    private static final int TRADE_AFTER_FAILED = -101;
    private static final int TIME_OUT = -200;
    private static final int START_SIGN = 300;
    /**
     * Value returned by generateMacWithPos, copied from oldMac once the reader has answered.
     */
    private String mac = null;
    /**
     * Written by the reader's MAC callback and read by the polling loop in generateMacWithPos;
     * volatile lets the loop see the update. Both are reset before each MAC request.
     */
    private volatile String oldMac = null;
    private volatile boolean macFailed = false;

    /**
     * Taken from an approved response, with fixed fallbacks when absent, and concatenated into the
     * uniqueSrc extra for the signature screen.
     */
    private String dateSettlement;
    private String retrievalReferenceNumber;
    /**
     * Built by makeSignIC55 after reader processing. When it is empty or null, beginSignProcess
     * falls back to AppContext.field55.
     */
    private String field55ForSign;
    /**
     * IC data from the decoded response, handed back to the reader as online data on approval.
     */
    private String ICSystemRelated;
    /**
     * Hex form of the IC data the reader returns after online processing, parsed as TLV by
     * makeSignIC55.
     */
    private String TCvalue;

    /**
     * 定时器
     */
    private TextView second;
    private TextView countDown;
    /**
     * Started in startBusiness and cancelled on every exit path, so its onFinish cannot open the
     * failure screen after the activity has already moved on.
     */
    private MyCountDown mc;

    /**
     * Main-thread dispatcher for the worker threads and reader callbacks. Each code maps to one
     * navigation step, using msg.obj as the error text when present and an empty string when it is
     * null.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            sending = false;
            switch (msg.what) {
                case TRADE_FAILED: // 失败
                    tradeFailedProcess((msg.obj == null) ? "" : (String) msg.obj);
                    break;
                case TRADE_SUCCESS: // 成功
                    tradeSuccessProcess();
                    break;
                case TRADE_AFTER_FAILED: // 签名前错误
                    tradeFailedStatus((msg.obj == null) ? "" : (String) msg.obj);
                    break;
                case MAC_ERROR_PHONE:
                    tradeFailedStatus(getString(R.string.error_trade,
                            getString(R.string.error_phone_mac)));
                    break;
                case MAC_ERROR_MSG8583:
                    tradeFailedStatus(getString(R.string.error_trade,
                            getString(R.string.error_msg_8583_mac)));
                    break;
                // TIME_OUT comes from a TimeOutException in sendTradeData and shows the same text
                // as the countdown running out.
                case TIME_OUT:
                    tradeFailedStatus(getString(R.string.error_operator_timeout,
                            getString(R.string.error_net)));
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_transaction_layout);
        setupView();
        // setupView must run first, because the countdown's onTick writes into the label it looks
        // up.
        startBusiness();
    }

    /**
     * 检查网络和蓝牙连接后，在后台线程发起交易
     */
    private void startBusiness() {

        // The network is checked before the reader link. If either is missing, the failure screen
        // opens without starting the timer or the thread.
        if (MeTools.isNetAvail(this)) {
            if (MeTools.checkBtLink(MeDevizeType.MF)) {
                // 60000 ms in total with 1000 ms ticks, so the label counts down from about 59 to
                // 0.
                mc = new MyCountDown(60000, 1000);
                mc.start();
                sending = true;
                // The send blocks on the network and on the MAC polling, so it runs off the main
                // thread. Any exception that escapes it is reported as TRADE_FAILED with the text
                // ":E45".
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            sendTradeData();
                        } catch (Exception e) {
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

    /**
     * 交易:利用蓝牙和网络进行交易
     */
    private void sendTradeData() {
        // Builds a purchase from the amount, trace number, batch and terminal and merchant codes
        // in AppContext, encodes it, sends it and posts one message code for the outcome. Two
        // checks apply: the transport responseCode in ResponseTransBean, then the ISO response
        // code inside the decoded msg8583. Only "00" at both levels counts as an approval.
        ExtendPayBean extendPayBean = new ExtendPayBean();
        UnionPayBean unionPayBean = new UnionPayBean();
        extendPayBean.setTransType(TransType.PURCHASE);// 交易类型
        // 公用field
        unionPayBean.setProcessCode("000000");// 交易处理码
        unionPayBean.setAmount(AppContext.amount);// 交易金额
        unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);// 流水
        // The entry mode depends on card type and on whether a PIN was entered. An all-F pin block
        // is treated as no PIN, so the PIN and security control fields are set only in the PIN
        // branches. A card type other than these two gets no entry mode.
        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                unionPayBean.setPosEntryModeCode("022");// 磁条卡,无密码
            } else {
                unionPayBean.setPosEntryModeCode("021"); // 磁条卡,有密码
                unionPayBean.setPin(AppContext.pinBlock);// PIN，个人持卡用密码，是个人识别用，通过输入
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
        } else if ("IC_CARD".equals(AppContext.cardType)) {
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                unionPayBean.setPosEntryModeCode("052");// IC卡,无密码
            } else {
                unionPayBean.setPosEntryModeCode("051");// IC卡,有密码
                unionPayBean.setPosPinCaptureCode("12");
                unionPayBean.setPin(AppContext.pinBlock);// PIN，个人持卡用密码，是个人识别用，通过输入
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
            unionPayBean.setPan(AppContext.debitCardNoField2);// 主账号
            unionPayBean.setDateExpiration(AppContext.validity);// 卡的有效期
            unionPayBean.setCardSequenceNumber(AppContext.panSerial);// 卡序列号
            unionPayBean.setICSystemRelated(AppContext.field55);
            unionPayBean.setNetMngInfoCode("000");
            unionPayBean.setTerminalAbility("5");
            unionPayBean.setCardConditionCode("0");// 卡片状态
        }
        unionPayBean.setPosConditionCode("00");// 服务点条件码
        unionPayBean.setTrack2(AppContext.track2Data);// 二磁道数据
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());// 终端号
        unionPayBean.setCardAcceptorId(AppContext.getStoreCode());// 商户号
        unionPayBean.setCurrencyCode("156");
        unionPayBean.setMsgTypeCode("22");// 交易消息类型码
        unionPayBean.setBatchNo(AppContext.batchNo);// 批次号
        unionPayBean.setOperator("01 ");
        unionPayBean.setCustomField632(AppContext.getLocateData());
        extendPayBean.setUnionPayBean(unionPayBean);
        try {
            // encoding is given this activity as its InteractWithPos, the interface that
            // generateMacWithPos implements.
            byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(sendData);
            BusinessKcAccountImol businessTransImpl = new BusinessKcAccountImol();
            // timeTrace first holds the start time and is then overwritten with the elapsed
            // milliseconds; for example, a start of 1000 and an end of 1350 leave 350.
            AppContext.timeTrace = System.currentTimeMillis();
            ResponseTransBean responseTransBean = businessTransImpl
                    .send(requestTransBean);
            AppContext.timeTrace = System.currentTimeMillis()
                    - AppContext.timeTrace;
            if ("00".equals(responseTransBean.responseCode)) {
                UnionPayBean resBean = PosMessageDecoder.decoding(
                        responseTransBean.msg8583, this);
                // The ISO code is stored before it is tested, so that tradeFailedProcess can hand
                // a decline code to the reader.
                responseCode = resBean.responseCode;
                ICSystemRelated = resBean.ICSystemRelated;
                if ("00".equals(responseCode)) {
                    dateSettlement = resBean.getDateSettlement();
                    // The fixed fallbacks keep uniqueSrc and the retrievalReferenceNumber extra
                    // non-null when the response omits these fields.
                    dateSettlement = (dateSettlement == null) ? "1111" : dateSettlement;
                    retrievalReferenceNumber = resBean.getRetrievalReferenceNumber();
                    retrievalReferenceNumber = (retrievalReferenceNumber == null) ? "203671381757" : retrievalReferenceNumber;
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else {
                    // A declined code is turned into display text through the message code map,
                    // and that text travels as msg.obj with TRADE_FAILED.
                    String errorMsg = AppContext.mEMsgCodeMap
                            .getByCode(responseCode, CodeType.TRANS);
                    MeA.i("debug-98 errorMsg:" + errorMsg);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                            errorMsg);
                }
            } else if ("01".equals(responseTransBean.responseCode)
                    || "02".equals(responseTransBean.responseCode)) {// 手机终端返回MAC校验错误
                MeA.e("Trading-0");
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        getString(R.string.error_phone_mac));
            } else {
                MeA.e("Trading-1");
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        getString(R.string.error_other_code));
            }
        } catch (TimeOutException e) {
            MeA.e("Trading-2", e);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            MeA.e("Trading-3", e);
            // An errorType of 1 selects the phone-side MAC message; any other value selects the
            // 8583 message MAC message.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception e) {
            MeA.e("Trading-4", e);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                    getString(R.string.error_other_code));
        }
    }

    /**
     * 跳转到签名界面
     */
    private void beginSignProcess() {
        // Flags orders for refresh, passes field 55 and the transaction keys to MFSign, cancels
        // the timer and finishes, so the signature screen replaces this one. For IC cards the
        // rebuilt field 55 is sent when present; if makeSignIC55 failed or never ran, it is empty
        // or null and the request's original field 55 is sent. Magnetic cards get no
        // field55ForSign extra.
        AppContext.updateOrders = true;
        Intent i = new Intent(this, MFSign.class);

        if ("IC_CARD".equals(AppContext.cardType)) {
            if (TextUtils.isEmpty(field55ForSign)) {
                i.putExtra("field55ForSign", AppContext.field55);
            } else {
                i.putExtra("field55ForSign", field55ForSign);
            }
        }

        // uniqueSrc is the settlement date followed by the reference number; with both fallbacks
        // in use it is "1111" followed by the fallback reference.
        i.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
        i.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
        if (mc != null) {
            mc.cancel();
        }
        i.putExtra("activity_flag", "kc");
        startActivity(i);
        finish();
    }

    /**
     * 交易成功：跳转到签名界面
     */
    private void tradeSuccessProcess() {
        // IC approvals go through the reader on a new thread before signing, while magnetic
        // approvals go straight to signing. If building or handing over the online data throws,
        // the user gets TRADE_AFTER_FAILED with ":E48" and a prompt to confirm the order.
        if ("IC_CARD".equals(AppContext.cardType)) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        //调用ONLINE
                        PBOCOnlineData onlineData = new PBOCOnlineData();
                        onlineData.setAuthRespCode(responseCode);
                        onlineData.setOnlineData(ICSystemRelated);
                        MeA.i("responseCode:" + responseCode
                                + "ICSystemRelated:"
                                + ICSystemRelated);
                        onlineProcessSucc(onlineData);
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(handler,
                                TRADE_AFTER_FAILED,
                                getString(com.bramelin.mobile.R.string.error_call_dev,
                                        ":E48")
                                        + getString(R.string.error_conform_order));
                    }
                }
            }.start();
        } else {
            beginSignProcess();
        }
    }

    /**
     * 交易失败
     */
    private void tradeFailedProcess(String errorMsg) {
        // For IC cards the decline code is reported to the reader on a background thread. A reader
        // error comes back as TRADE_AFTER_FAILED with ":E50#" and the reader's error number, and
        // an exception comes back with ":E51". The failure screen opens right away, without
        // waiting for that thread.
        if ("IC_CARD".equals(AppContext.cardType)) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        //调用ONLINE
                        PBOCOnlineData onlineData = new PBOCOnlineData();
                        MeA.e("-=-=-=-=-=-=error:"+responseCode);
                        onlineData.setAuthRespCode(responseCode);
                        PBOCOnlineDataProcessListener listener = new PBOCOnlineDataProcessListener() {
                            // Nothing is done with a successful result, because the failure screen
                            // is opened below regardless.
                            @Override
                            public void onPBOCOnlineDataProcess(OnlineDataProcessResult onlineDataProcessResult) {

                            }

                            @Override
                            public void onError(int i, String s) {
                                MeA.i("arg1++++++==" + s);
                                UIHelper.sendMsgToHandler(handler,
                                        TRADE_AFTER_FAILED,
                                        getString(R.string.error_call_dev, ":E50#")
                                                + i
                                                + getString(R.string.error_conform_order));
                            }
                        };
                        AppContext.mfapi.MfonlineDataProcess(onlineData, listener);
                    } catch (Exception e) {
                        MeA.e("onlineDataProcess error:", e);
                        UIHelper.sendMsgToHandler(handler,
                                TRADE_AFTER_FAILED,
                                getString(com.bramelin.mobile.R.string.error_call_dev, ":E51")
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
     * 将联机结果交给设备处理，取得IC卡数据后拼接签名用的55域，然后开始签名
     *
     * @param onlineData
     */
    private void onlineProcessSucc(PBOCOnlineData onlineData) {
        // Every outcome ends in START_SIGN. A reader error, or a result with no IC data, signs
        // with the original field 55. Otherwise field55ForSign is rebuilt and the reader's PBOC
        // session is stopped first, and either stop result starts the signature.
        PBOCOnlineDataProcessListener listener = new PBOCOnlineDataProcessListener() {
            @Override
            public void onPBOCOnlineDataProcess(OnlineDataProcessResult onlineDataProcessResult) {
                //get IC data
                byte[] ICData = onlineDataProcessResult.getICCardData();
                if (ICData == null) {
                    UIHelper.sendMsgToHandler(handler, START_SIGN);
                } else {
                    // TCvalue must be set before makeSignIC55 runs, because that method parses it.
                    TCvalue = ISO8583Utile.bytesToHexString(ICData);
                    field55ForSign = makeSignIC55();
                    PBOCStopListener listener = new PBOCStopListener() {
                        @Override
                        public void onPBOCStopSuccess() {
                            UIHelper.sendMsgToHandler(handler, START_SIGN);
                        }
                        @Override
                        public void onError(int i, String s) {
                            UIHelper.sendMsgToHandler(handler, START_SIGN);
                        }
                    };
                    AppContext.mfapi.MfPBOCStop(listener);
                }
            }
            @Override
            public void onError(int i, String s) {
                UIHelper.sendMsgToHandler(handler, START_SIGN);
            }
        };
        AppContext.mfapi.MfonlineDataProcess(onlineData, listener);
    }

    /**
     * 根据TC值拼接签名时使用的55域
     *
     * @return 拼接好的55域
     */
    private String makeSignIC55() {
        // Rebuilds a short TLV string from the reader's IC data in a fixed tag order: 9F26, 95,
        // 4F, 5F34, 9B, 9F36, 82, 9F37, 50. Most lengths are written as fixed hex literals next to
        // the value from the map, while the 4F and 50 lengths are computed from their values. A
        // missing tag makes get return null and the next call throw; the catch turns that into an
        // empty result, so beginSignProcess falls back to the request's field 55.
        String result;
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
            String AID = tlvmap.get("4F").getValue();
            // The length written is the byte count of AID, padded to two hex digits. For example,
            // a value "A000" is 2 bytes, so "02" is written.
            int len = AID.length() / 2;
            String lenStr = ISO8583Utile.StringFillLeftZero((Integer
                    .toHexString(len).toUpperCase()), 2);
            sb.append(lenStr);
            sb.append(AID);
            String panSn = tlvmap.get("5F34").getValue();
            sb.append("5F3402");
            // The card sequence value is left-padded with zeros to 4 hex digits, so "1" becomes
            // "0001", matching the fixed length 02.
            sb.append(ISO8583Utile.StringFillLeftZero(panSn, 4));
            String tsi = tlvmap.get("9B").getValue();
            sb.append("9B02");
            sb.append(tsi);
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
            String appName = tlvmap.get("50").getValue();
            // A byte count rounds an odd number of hex digits up: 7 digits give 3 + 1 = 4, written
            // as "04", and 8 digits also give "04".
            int len2 = appName.length();
            if (len2 % 2 == 0) {
                len2 = len2 / 2;
            } else {
                len2 = (len2 / 2) + 1;
            }
            String len2Str = ISO8583Utile.StringFillLeftZero((Integer
                    .toHexString(len2).toUpperCase()), 2);
            sb.append(len2Str);
            sb.append(appName);
            result = sb.toString();
        } catch (Exception e) {
            result = "";
            MeA.e("TC value error data:" + TCvalue);
        }
        MeA.i("field55 for sign:" + result);
        return result;
    }

    /**
     * Decides whether location data should be sent, using the last saved send time from
     * AppContext; its date part is compared as yyyy-MM-dd and its time part as HH:mm:ss. No saved
     * time, or a saved time from another day, means send. On the same day, a send saved between
     * 06:00 and 12:00 allows another only after 12:00, and one saved between 12:00 and 18:00 only
     * after 18:00. Nothing is sent after a send saved later than 18:00, or at or before 06:00.
     * Every true result also saves the current time as the new last send time.
     */
    private boolean needSendBaseStationInfo() {
        boolean needSend = true;
        String sendTime = AppContext.getLastLocateTime();
        MeA.i("field63 sendTime:" + sendTime);
        if ("".equals(sendTime)) {
            AppContext.setLastLocateTime(this);
            MeA.i("no send time saved! sending..");
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String nowDate = sdf.format(new Date());
            String sendDate = sendTime.split(" ")[0];
            if (!(nowDate.equals(sendDate))) {// 不是当天
                AppContext.setLastLocateTime(this);
                MeA.i("no current day! sending..");
            } else {// 在当前一天之内
                // Both times are parsed with the same pattern, so they share one base day and
                // compare as times of day only.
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
                    MeA.e("Trading-6", e);
                }
                // Date.compareTo returns -1 when the receiver is earlier, so this tests whether
                // the saved time is after 18:00; exactly 18:00:00 falls through to the 12:00
                // branch. For example, a saved time of 13:20:00 with the current time at 19:05:00
                // reaches the 12:00 branch, passes the 18:00 test on the current time, and sends.
                if (timeCompare18.compareTo(sendTimed) == -1) {
                    MeA.i("send time > 18:00!");
                    needSend = false;
                } else if (timeCompare12.compareTo(sendTimed) == -1) {
                    if (timeCompare18.compareTo(nowTimed) == -1) {
                        AppContext.setLastLocateTime(this);
                        MeA.i("send time 12:00 - 18:00 and now time > 18:00 sending..");
                    } else {
                        MeA.i("send time 12:00 - 18:00 and now time < 18:00");
                        needSend = false;
                    }
                } else if (timeCompare06.compareTo(sendTimed) == -1) {
                    if (timeCompare12.compareTo(nowTimed) == -1) {
                        AppContext.setLastLocateTime(this);
                        MeA.i("send time 06:00 - 12:00 and now time > 12:00  sending..");
                    } else {
                        MeA.i("send time 06:00 - 12:00 and now time < 12:00");
                        needSend = false;
                    }
                } else {
                    needSend = false;
                }
            }
        }
        return needSend;
    }

    /**
     * Appends 16 zero hex digits to the source, sends the bytes to the reader and blocks the
     * calling thread until the callback delivers a MAC, reports an error, or polling ends; the
     * last two cases return null. The flags are reset before the reader call, so values left by a
     * previous call are not read as this call's result. It can sleep for about 20 s, so calling it
     * on the main thread would freeze the UI.
     */
    @Override
    public String generateMacWithPos(String macOriginSrc) {
        CalcMacListener calcMacListener = new CalcMacListener() {

            @Override
            public void onCalcMacSucc(byte[] macResult) {
                try {
                    // The MAC bytes are read as ASCII text. If that conversion threw, oldMac would
                    // stay null and the loop would run until polling ends.
                    oldMac = new String(macResult, "US-ASCII");
                } catch (UnsupportedEncodingException e) {
                }
            }

            @Override
            public void onError(int i, String s) {
                macFailed = true;
            }
        };

        String src = macOriginSrc + "0000000000000000";
        oldMac = null;
        mac = null;
        macFailed = false;
        AppContext.mfapi.MfcalculateMac(MeTools.hexString2ByteArray(src), calcMacListener);
        // 轮询等待设备回调新的MAC
        int i = 0;
        // Polls up to 101 times at 200 ms, about 20 s, on the calling thread. If no MAC arrives,
        // null is returned.
        while (i <= 100) {
            try {
                Thread.sleep(200);
                // The error flag is checked before the MAC on each pass, so a reported error ends
                // the wait with null even if no MAC ever arrives.
                if (macFailed) {
                    return null;
                }
                if (oldMac != null) {
                    mac = oldMac;
                    break;
                }
                i++;
            } catch (InterruptedException e) {
            }
        }
        return mac;
    }


    /**
     * 跳转到交易失败界面
     *
     * @param reason 失败原因
     */
    private void tradeFailedStatus(String reason) {
        // Shared failure exit: flags orders for refresh, clears sending, stops the timer, opens
        // UIKcSuccessOrFail with state "fail" and the reason text, and finishes this activity. It
        // is reached from the handler, from startBusiness and from the timer, all on the main
        // thread.
        AppContext.updateOrders = true;
        sending = false;
        if (mc != null) {
            mc.cancel();
        }
        Intent intent = new Intent(this, UIKcSuccessOrFail.class);
        intent.putExtra("state", "fail");
        intent.putExtra("errMsg", reason);
        startActivity(intent);
        finish();
    }

    private void setupView() {
        // Only the seconds label is looked up; onTick and onFinish write to it.
        second = findViewById(R.id.second);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both this button and the back key return to a consume screen, choosing the VIP
            // variant with its content when the VIP flag is "S" or "Y".
            case R.id.swipe_continue:
                if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
                    Intent intent = new Intent(this, ConsumeScreenVip.class);
                    intent.putExtra("content", AppContext.getVipContent());
                    startActivity(intent);
                } else {
                    startActivity(new Intent(this, ConsumeScreen.class));
                }
                this.finish();
                break;
            case R.id.contact:
                ContactDialog contactDialog = new ContactDialog(this, R.style.check_device_dialog);
                contactDialog.show();
                break;
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // A result of true consumes the key. Volume keys are swallowed with no action, and back is
        // handled here: it is refused with a toast while sending, and otherwise leads to a consume
        // screen.
        boolean result = true;

        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // 屏蔽音量键
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (sending) {
                MeTools.showToast(this, getString(R.string.trading));
            } else {
                if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
                    Intent intent = new Intent(this, ConsumeScreenVip.class);
                    intent.putExtra("content", AppContext.getVipContent());
                    startActivity(intent);
                } else {
                    startActivity(new Intent(this, ConsumeScreen.class));
                }
                this.finish();
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Shows the remaining seconds and, if 60 seconds pass before another exit cancels it, treats
     * the trade as timed out.
     */
    class MyCountDown extends CountDownTimer {
        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        // 计时完毕
        @Override
        public void onFinish() {
            second.setText("0");
            if (mc != null) {
                mc.cancel();
            }
            tradeFailedStatus(getString(R.string.error_operator_timeout,
                    getString(R.string.error_net)));
        }

        // 计时过程显示
        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the fraction: 59999 ms left shows 59, and 999 ms shows 0.
            long timeLeft = millisUntilFinished / 1000;
            second.setText("" + timeLeft);
        }
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled so that onFinish cannot start a failure screen after destruction;
        // the handler reference is then dropped.
        if (mc != null) {
            mc.cancel();
        }
        handler = null;
        super.onDestroy();
    }
}
