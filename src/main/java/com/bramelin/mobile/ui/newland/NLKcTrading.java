/*
 * Runs one card purchase against the host and sends the user on to the next screen based on the
 * outcome. onCreate checks the network and the Bluetooth reader, starts a 60-second countdown and
 * starts a worker thread. That thread builds an ISO 8583 purchase from values held in AppContext,
 * encodes it, sends it and posts a result code to the handler. The handler stops the countdown and
 * opens either the fail screen or, on approval, the sign screen, running the second IC-card
 * authorisation on the reader first. The encoder is handed this activity, whose generateMacWithPos
 * gets a MAC from the reader. The sending flag, shared by the handler, the timer and the back key,
 * blocks leaving mid-trade.
 */
package com.bramelin.mobile.ui.newland;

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

import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.request.RequestTransBean;
import com.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.bramelin.mobile.client.business.BusinessKcAccountImol;
import com.bramelin.mobile.client.core1.TimeOutException;
import com.bramelin.mobile.iso8583.ExtendPayBean;
import com.bramelin.mobile.iso8583.InteractWithPos;
import com.bramelin.mobile.iso8583.PosMessageDecoder;
import com.bramelin.mobile.iso8583.PosMessageEncoder;
import com.bramelin.mobile.iso8583.UnionPayBean;
import com.bramelin.mobile.iso8583.utils.ISO8583Utile;
import com.bramelin.mobile.iso8583.utils.MacCheckException;
import com.bramelin.mobile.iso8583.utils.TlvModel;
import com.bramelin.mobile.iso8583.utils.TlvTools;
import com.bramelin.mobile.iso8583.utils.TransType;
import com.bramelin.mobile.ui.UIKcSuccessOrFail;
import com.bramelin.mobile.ui.common.ConsumeScreen;
import com.bramelin.mobile.ui.common.ConsumeScreenVip;
import com.bramelin.mobile.ui.common.OrderScreen;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.bramelin.mobile.widget.ContactDialog;
import com.newland.controller.Listener.EndPBOCListener;
import com.newland.controller.Listener.GetMACListener;
import com.newland.controller.Listener.SecondPBOCListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * @description: pos刷卡上送界面
 */
public class NLKcTrading extends Activity implements View.OnClickListener,
        InteractWithPos {

    /**
     * Host reference number from the approved reply; it is sent to the sign screen and is part of
     * its uniqueSrc.
     */
    private String retrievalReferenceNumber;
    /**
     * Settlement date from the approved reply; beginSignProcess puts it in front of the reference
     * number to form uniqueSrc.
     */
    private String dateSettlement;
    /**
     * Message codes posted to the handler. Negative values are failures; TRADE_AFTER_FAILED is
     * used once the reader step after approval has started, so its handling skips ending the card
     * session.
     */
    private static final int TRADE_FAILED = -100;
    private static final int TRADE_AFTER_FAILED = -101;
    private static final int MAC_ERROR_PHONE = -600;
    private static final int MAC_ERROR_MSG8583 = -700;
    private static final int TIME_OUT = -200;
    private static final int TRADE_SUCCESS = 100;
    private static final int START_SIGN = 300;
    /**
     * Host response code; it stays "99" until a reply is decoded, and startSecondPBOC passes it to
     * the reader.
     */
    private String responseCode = "99";
    /**
     * True while the request is in flight; onKeyDown reads it to refuse the back key, and every
     * handler message or fail screen clears it.
     */
    private boolean sending = true;
    private MyCountDown mc;
    private TextView second;
    /**
     * IC data from the host reply, handed to the reader for the second authorisation.
     */
    private String ICSystemRelated;
    /**
     * Hex string of the data the reader returns from the second authorisation; makeSignIC55 parses
     * it as TLV.
     */
    private String TCvalue;
    /**
     * TLV string built by makeSignIC55 and sent to the sign screen for IC cards only.
     */
    private String field55ForSign;
    private TextView countDown;
    /**
     * Written by the reader's MAC callback thread and read by the polling loop in
     * generateMacWithPos, hence volatile.
     */
    private volatile String mac = null;
    private volatile String oldMac = null;
    private volatile boolean macFailed = false;

    /**
     * Receives every outcome from the worker threads and reader callbacks, and runs the screen
     * changes on the thread it was created on.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Each message ends the waiting state and stops the countdown first, so the timer's
            // onFinish cannot open a second result screen later.
            sending = false;
            if (mc != null) {
                mc.cancel();
            }
            switch (msg.what) {
                case TIME_OUT:
                    // Timeout, MAC errors and host refusals happen before approval, so the IC card
                    // session is ended before the fail screen is shown.
                    tradeFailedProcess();
                    tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
                    break;
                case TRADE_SUCCESS:
                    tradeSuccessProcess();
                    break;
                case MAC_ERROR_PHONE:
                    tradeFailedProcess();
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                    break;
                case MAC_ERROR_MSG8583:
                    tradeFailedProcess();
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                    break;
                case TRADE_FAILED:
                    // Failures before host approval close the IC card session first.
                    // TRADE_AFTER_FAILED arrives when the device step itself has failed or already
                    // ended.
                    tradeFailedProcess();
                    tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
                    break;
                case START_SIGN:
                    // Posted only after endPBOC succeeds on the IC path.
                    beginSignProcess();
                    break;
                case TRADE_AFTER_FAILED:
                    tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
                    break;
            }

        }
    };

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_layout);
        setupView();
        startBusiness();
    }

    /**
     * If the network or the reader link is missing, the fail screen opens at once with sending
     * cleared and no timer started.
     */
    private void startBusiness() {
        if (Tools.isNetAvail(this)) {
            if (Tools.checkBtLink(DevizeType.ME30)) {
                // 60 000 ms total with a tick every 1000 ms; onTick shows the remaining seconds in
                // the second view.
                mc = new MyCountDown(60000, 1000);
                mc.start();
                sending = true;
                new Thread() {
                    public void run() {
                        try {
                            // Network work runs off the UI thread; every result reaches the UI
                            // only through the handler.
                            sendTradeData();
                        } catch (Exception e) {
                            // Any exception that escapes sendTradeData still ends in a fail
                            // screen, carrying a fixed short code as its reason.
                            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":D46");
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
     * 发送交易数据
     */
    private void sendTradeData() {
        // Builds the purchase from card data that earlier screens stored in AppContext, encodes
        // it, sends it, and turns the reply or the error into exactly one handler message.
        ExtendPayBean extendPayBean = new ExtendPayBean();
        UnionPayBean unionPayBean = new UnionPayBean();
        extendPayBean.setTransType(TransType.PURCHASE);
        unionPayBean.setProcessCode("000000");
        unionPayBean.setAmount(AppContext.amount);

        unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
        // The magnetic branch sets only the entry mode and, with a PIN, the PIN and security info.
        // The IC branch adds the PAN, expiry, card sequence number, field 55 data and the
        // IC-specific condition fields. Any other card type sets none of these.
        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
            // 根据Pin是否全是F判断走哪个分支
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                unionPayBean.setPosEntryModeCode("022");
            } else {
                unionPayBean.setPosEntryModeCode("021");
                unionPayBean.setPin(AppContext.pinBlock);
                // 密码不是全F 需要设置安全控制信息
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
        } else if ("IC_CARD".equals(AppContext.cardType)) {
            // 根据Pin是否全是F判断走哪个分支
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                unionPayBean.setPosEntryModeCode("052");
            } else {
                unionPayBean.setPosEntryModeCode("051");
                // IC cards with a PIN also get a PIN capture code, which the magnetic branch
                // leaves unset.
                unionPayBean.setPosPinCaptureCode("12");
                unionPayBean.setPin(AppContext.pinBlock);
                // 密码不是全F 需要设置安全控制信息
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
        unionPayBean.setPosConditionCode("00");
        unionPayBean.setTrack2(AppContext.track2Data);
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
        unionPayBean.setCurrencyCode("156");
        unionPayBean.setMsgTypeCode("22");
        unionPayBean.setBatchNo(AppContext.batchNo);
        unionPayBean.setOperator("01 ");
        unionPayBean.setCustomField632(AppContext.getLocateData());
        extendPayBean.setUnionPayBean(unionPayBean);
        try {
            // Encoding receives this activity as the InteractWithPos, whose generateMacWithPos
            // below is this class's implementation; a MAC failure comes back as MacCheckException.
            byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);
            RequestTransBean requestTransBean = new RequestTransBean();
            // Device ID, login key, MAC key and operator code travel with the encoded bytes to the
            // send layer.
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(sendData);
            BusinessKcAccountImol businessTransImpl = new BusinessKcAccountImol();
            // timeTrace first holds the start time and then the elapsed milliseconds. For example,
            // a start of 1000 and an end of 1350 leave 350.
            AppContext.timeTrace = System.currentTimeMillis();
            ResponseTransBean responseTransBean = businessTransImpl
                    .send(requestTransBean);
            AppContext.timeTrace = System.currentTimeMillis()
                    - AppContext.timeTrace;
            // Two response codes are checked. The outer one from the send layer decides whether a
            // message came back at all; the inner one, decoded from the 8583 reply, is the host's
            // decision on the purchase.
            if ("00".equals(responseTransBean.responseCode)) {
                UnionPayBean resBean = PosMessageDecoder
                        .decoding(responseTransBean.msg8583, this);
                this.responseCode = resBean.responseCode;
                this.ICSystemRelated = resBean.ICSystemRelated;

                if ("00".equals(responseCode)) {
                    dateSettlement = resBean.getDateSettlement();
                    // When the host omits the settlement date or reference number, fixed fallbacks
                    // keep uniqueSrc from holding the text "null"; with both missing it becomes
                    // "1111203671381757".
                    dateSettlement = dateSettlement == null ? "1111"
                            : dateSettlement;
                    retrievalReferenceNumber = resBean
                            .getRetrievalReferenceNumber();

                    retrievalReferenceNumber = retrievalReferenceNumber == null ? "203671381757"
                            : retrievalReferenceNumber;
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else {
                    // A refusal code is turned into display text through msgCodeMap, and that text
                    // becomes the fail-screen reason.
                    String errorMsg = AppContext.msgCodeMap.getByCode(responseCode, CodeType.TRANS);
                    LefuLogger.i("debug-98 errorMsg:" + errorMsg);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
                }
            } else if ("01".equals(responseTransBean.responseCode) ||

                    "02".equals(responseTransBean.responseCode)) {
                LefuLogger.e("Trading-0");
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else {
                LefuLogger.e("Trading-1");
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
            }
        } catch (TimeOutException e) {
            LefuLogger.e("Trading-2", e);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            LefuLogger.e("Trading-3", e);
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception e) {
            LefuLogger.e("Trading-4", e);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
        }
    }

    /**
     * 交易成功
     */
    private void tradeSuccessProcess() {
        // Runs on a new thread. IC cards must finish the reader's second authorisation before
        // signing, while magnetic cards go straight to the sign screen.
        new Thread() {
            public void run() {
                try {
                    if ("IC_CARD".equals(AppContext.cardType)) {
                        startSecondPBOC();
                    } else {
                        beginSignProcess();
                    }
                } catch (Exception e) {
                    // The host has already approved, so a failure here uses TRADE_AFTER_FAILED and
                    // does not try to end the card session again.
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":D49"));
                }
            }
        }.start();

    }

    private void startSecondPBOC() {
        // Gives the reader the host's response code and IC data. Only eventId 0 with non-null data
        // leads on to endPBOC and then START_SIGN; every other result posts TRADE_AFTER_FAILED
        // with an error text.
        AppContext.newLandPos.secondPBOC(responseCode, ICSystemRelated,
                new SecondPBOCListener() {
                    @Override
                    public void result(byte[] ICData, int eventId) {
                        if (eventId == 0) {
                            if (ICData == null) {
                                UIHelper.sendMsgToHandler(
                                        handler,
                                        TRADE_AFTER_FAILED,
                                        getString(R.string.error_call_dev, ":D50")
                                                + getString(R.string.error_conform_order));
                            } else {
                                // TCvalue must be set before makeSignIC55 runs, since that method
                                // parses it.
                                TCvalue = ISO8583Utile.bytesToHexString(ICData);
                                LefuLogger.i("PBOC二次授权结果：" + TCvalue);

                                field55ForSign = makeSignIC55();
                                AppContext.newLandPos
                                        .endPBOC(new EndPBOCListener() {

                                            @Override
                                            public void result(int eventId) {
                                                if (eventId == 0) {
                                                    LefuLogger.i("emv end..");
                                                    UIHelper.sendMsgToHandler(
                                                            handler,
                                                            START_SIGN);
                                                } else {
                                                    LefuLogger.i("二次授权结束err："
                                                            + AppContext.msgCodeMap
                                                            .getByCode(eventId, CodeType.NL));
                                                    UIHelper.sendMsgToHandler(
                                                            handler,
                                                            TRADE_AFTER_FAILED,
                                                            getString(R.string.error_call_dev, ":D53")
                                                                    + AppContext.msgCodeMap.getByCode(eventId, CodeType.NL)
                                                                    + getString(R.string.error_conform_order));
                                                }
                                            }
                                        });
                            }
                        } else if (eventId == 4007) {
                            // Event 4007 gets its own forced-card-out message instead of the
                            // generic reader error text.
                            UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_forced_out_card));
                        } else {
                            UIHelper.sendMsgToHandler(
                                    handler,
                                    TRADE_AFTER_FAILED,
                                    getString(R.string.error_call_dev, ":D51")
                                            + AppContext.msgCodeMap.getByCode(eventId, CodeType.NL)
                                            + getString(R.string.error_conform_order));
                        }
                    }
                });
    }

    /**
     * Can run on the tradeSuccessProcess thread for magnetic cards, or on the handler for IC
     * cards.
     */
    private void beginSignProcess() {
        // Marks the order list for refresh, then opens the sign screen and finishes this activity.
        // The sign screen receives the reference number, uniqueSrc (settlement date followed by
        // reference number), the flag "kc", and field55ForSign for IC cards only.
        AppContext.updateOrders = true;
        Intent i = new Intent(NLKcTrading.this, NLSign.class);
        if ("IC_CARD".equals(AppContext.cardType)) {
            i.putExtra("field55ForSign", field55ForSign);
        }

        i.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
        i.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
        if (mc != null)
            mc.cancel();
        i.putExtra("activity_flag", "kc");
        startActivity(i);
        finish();
    }

    /**
     * 交易失败进行deTC
     */
    private void tradeFailedProcess() {
        // Ends the reader's IC session on a new thread, ignoring its result. Magnetic cards do
        // nothing here; a thrown exception posts TRADE_AFTER_FAILED.
        new Thread() {
            public void run() {
                try {

                    if ("IC_CARD".equals(AppContext.cardType)) {
                        AppContext.newLandPos.endPBOC(new EndPBOCListener() {
                            @Override
                            public void result(int eventId) {
                                // 无需做任何操作
                            }
                        });
                    }
                } catch (Exception e) {
                    LefuLogger.e("onlineDataProcess error:", e);
                    UIHelper.sendMsgToHandler(
                            handler, TRADE_AFTER_FAILED,
                            getString(R.string.error_call_dev, ":D54") + getString(R.string.error_conform_order));
                }
            }
        }.start();

    }

    /**
     * Rebuilds a TLV string from TCvalue for the sign screen, using a fixed tag order and fixed
     * lengths for most tags. Any absent tag is still written, with length 00. If parsing throws,
     * the method logs and returns an empty string.
     */
    private String makeSignIC55() {
        String result = "";
        try {
            StringBuilder sb = new StringBuilder();
            Map<String, TlvModel> tlvmap = TlvTools.builderTlvMap(TCvalue);
            TlvModel tlv9F26 = tlvmap.get("9F26");
            if (tlv9F26 != null) {
                // The length written here is fixed at 08 and is not taken from the value itself;
                // the same holds for 95, 5F34, 9B, 9F36, 82 and 9F37.
                sb.append("9F2608").append(tlv9F26.getValue());
            } else {
                sb.append("9F2600");
            }

            TlvModel tlv95 = tlvmap.get("95");
            if (tlv95 != null) {
                sb.append("9505").append(tlv95.getValue());
            } else {
                sb.append("9500");
            }

            TlvModel tlv4f = tlvmap.get("4F");
            if (tlv4f != null) {
                // The value is already hex, and the length byte counts its bytes. For example, a
                // 14-digit value gives a length of "07".
                String AID = tlv4f.getValue();
                int len = AID.length() / 2;
                String lenStr = ISO8583Utile.StringFillLeftZero(
                        Integer.toHexString(len).toUpperCase(), 2);
                sb.append("4F").append(lenStr).append(AID);
            } else {
                sb.append("4F00");
            }
            // An absent 5F34 or 9B is written with length 00, like the other tags.
            TlvModel tlv5F34 = tlvmap.get("5F34");
            String panSn = tlv5F34 == null ? null : tlv5F34.getValue();
            if (panSn != null) {
                // The sequence value is left-padded with zeros to 4 characters, matching the 02
                // length. For example, "1" becomes "0001".
                sb.append("5F3402").append(
                        ISO8583Utile.StringFillLeftZero(panSn, 4));
            } else {
                sb.append("5F3400");
            }
            TlvModel tlv9B = tlvmap.get("9B");
            String tsi = tlv9B == null ? null : tlv9B.getValue();
            if (tsi != null) {
                sb.append("9B02").append(tsi);
            } else {
                sb.append("9B00");
            }
            TlvModel tlv9F36 = tlvmap.get("9F36");
            if (tlv9F36 != null) {
                sb.append("9F3602").append(tlv9F36.getValue());
            } else {
                sb.append("9F3600");
            }
            TlvModel tlv82 = tlvmap.get("82");
            if (tlv82 != null) {
                sb.append("8202").append(tlv82.getValue());
            } else {
                sb.append("8200");
            }
            TlvModel tlv9F37 = tlvmap.get("9F37");
            if (tlv9F37 != null) {
                sb.append("9F3704").append(tlv9F37.getValue());
            } else {
                sb.append("9F3700");
            }

            // The length of tag 50 is the character count halved and rounded up, written as two
            // hex digits. For example, 15 characters give 8, so "08", and 30 characters give "0F".
            TlvModel tlvAppName = tlvmap.get("50");
            if (tlvAppName != null) {
                String appName = tlvAppName.getValue();
                int len = appName.length();
                if (len % 2 == 0) {
                    len = len / 2;
                } else {
                    len = (len / 2) + 1;
                }
                String len2Str = ISO8583Utile.StringFillLeftZero(
                        Integer.toHexString(len).toUpperCase(), 2);
                sb.append("50").append(len2Str).append(appName);
            } else {
                sb.append("5000");
            }

            result = sb.toString();
        } catch (Exception e) {
            LefuLogger.e("TC value error data:" + TCvalue);
        }
        LefuLogger.i("field55 for sign:" + result);
        return result;
    }

    /**
     * 是否上送基站位置消息
     */
    private boolean needSendBaseStationInfo() {
        // Decides whether location data should be sent, by the time stored in AppContext. With no
        // stored time, or a stored time from another day, it stores the current time and returns
        // true. Otherwise the day is split into bands at 06:00, 12:00 and 18:00.
        boolean result = true;
        String sendTime = AppContext.getLastLocateTime();
        LefuLogger.i("field63 sendTime:" + sendTime);
        if ("".equals(sendTime)) {
            AppContext.setLastLocateTime(this);
            LefuLogger.i("no send time saved! sending..");
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String nowDate = sdf.format(new Date());
            // The stored value is split on a space, with the date part compared as yyyy-MM-dd and
            // the time part parsed as HH:mm:ss.
            String sendDate = sendTime.split(" ")[0];
            if (!nowDate.equals(sendDate)) {
                AppContext.setLastLocateTime(this);
                LefuLogger.i("no current day! sending..");
            } else {
                SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss",
                        Locale.US);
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

                // 上次上送的时间大于18点
                if (timeCompare18.compareTo(sendTimed) == -1) {
                    result = false;
                    LefuLogger.i("last send time > 18:00!, no send!");
                    // 上次上送的时间大于12点 小于18点
                } else if (timeCompare12.compareTo(sendTimed) == -1) {
                    // Within the 12-18 band a send is allowed once now is past 18:00. For example,
                    // stored 13:00 and now 19:00 store a new time and return true, while now 17:00
                    // returns false.
                    if (timeCompare18.compareTo(nowTimed) == -1) {
                        AppContext.setLastLocateTime(this);
                        LefuLogger
                                .i("last send time 12:00 - 18:00 and now time > 18:00 sending..");
                    } else {
                        result = false;
                        LefuLogger
                                .i("last send time 12:00 - 18:00 and now time < 18:00, no send!");
                    }
                    // 上次上送时间大于6点小于12点
                } else if (timeCompare06.compareTo(sendTimed) == -1) {
                    // Within the 06-12 band a send is allowed once now is past 12:00, and a new
                    // time is stored.
                    if (timeCompare12.compareTo(nowTimed) == -1) {
                        AppContext.setLastLocateTime(this);
                        LefuLogger
                                .i("last send time 06:00 - 12:00 and now time > 12:00  sending..");
                    } else {
                        result = false;
                        LefuLogger
                                .i("last send time 06:00 - 12:00 and now time < 12:00, no send!");
                    }
                } else {
                    // A stored time at or before 06:00 on the same day never triggers a send.
                    result = false;
                }
            }
        }
        return result;
    }

    @Override
    public String generateMacWithPos(String macXORSource) {
        // The three shared fields are cleared so that a MAC or failure left from an earlier call
        // cannot be returned.
        mac = null;
        oldMac = null;
        macFailed = false;
        // The reader answers on its own callback thread. This method blocks the calling thread
        // while it waits, so it must not run on the UI thread.
        AppContext.newLandPos.getMAC(macXORSource, new GetMACListener() {

            @Override
            public void result(String mac, int eventId) {
                if (eventId == 0) {
                    // The new value goes into oldMac first; the polling loop copies it to mac only
                    // when it sees it, so the returned value always comes from this call.
                    oldMac = mac;
                    LefuLogger.i("get mac:" + oldMac);
                } else {
                    macFailed = true;
                    LefuLogger.i("计算mac失败:" + AppContext.msgCodeMap.getByCode(eventId, CodeType.NL));
                }
            }
        });
        // 轮询等待设备回调返回新的mac
        int i = 0;
        // Polls every 200 ms for at most 101 rounds, about 20.2 seconds. It stops when the
        // device callback has stored a new mac or reported an error. On an error, or if the
        // wait runs to the end, null is returned.
        while (i <= 100) {
            try {
                Thread.sleep(200);
                LefuLogger.i("sleep oldMac" + oldMac + ",mac:" + mac);
                if (oldMac != null) {
                    mac = oldMac;
                    break;
                }
                if (macFailed) {
                    break;
                }
                i++;
            } catch (InterruptedException e1) {
                // An interrupt skips the counter increment, so that round does not count toward
                // the 101.
                continue;
            }
        }
        LefuLogger.i("generate mac: " + mac);
        return mac;
    }

    /**
     * Shows the fail screen with the given reason and finishes this activity. The order list is
     * also marked for refresh, since the payment attempt changed the order state.
     */
    private void tradeFailedStatus(String reason) {
        // 交易失败时需更新上一页的订单
        AppContext.updateOrders = true;
        sending = false;
        // Hides the countdown text so the count stops showing on this screen.
        second.setVisibility(View.GONE);
        Intent intent = new Intent(NLKcTrading.this, UIKcSuccessOrFail.class);
        intent.putExtra("state", "fail");
        intent.putExtra("errMsg", reason);
        startActivity(intent);
        finish();
    }

    private void setupView() {
        this.second = (TextView) findViewById(R.id.second);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.swipe_continue:
                // A VIP flag of "S" or "Y" opens the VIP consume screen with the stored VIP
                // content; any other flag opens the normal consume screen. Either way this
                // activity finishes.
                if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
                    Intent vipIntent = new Intent(this, ConsumeScreenVip.class);
                    vipIntent.putExtra("content", AppContext.getVipContent());
                    startActivity(vipIntent);
                } else {
                    startActivity(new Intent(this, ConsumeScreen.class));
                }
                finish();
                break;
            case R.id.contact:
                ContactDialog contactDialog = new ContactDialog(this,
                        R.style.check_device_dialog);
                contactDialog.show();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys return true and are swallowed. Back while sending only shows a toast;
        // otherwise it opens the order screen and finishes. All other keys go to the default
        // handling.
        boolean flag = true;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // 音量键不做处理
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (sending) {
                Tools.showToast(this, getString(R.string.trading));
            } else {
                startActivity(new Intent(NLKcTrading.this, OrderScreen.class));
                finish();
            }
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    /**
     * Drives the visible 60-second count and acts as the overall trade timeout.
     */
    class MyCountDown extends CountDownTimer {
        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Its timeout handling matches the handler's TIME_OUT case: the card session is ended,
            // then the fail screen opens with the network timeout text.
            second.setText("0");
            if (mc != null) {
                mc.cancel();
            }
            tradeFailedProcess();
            tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the remainder. For example, 59 999 ms left shows 59.
            long left = millisUntilFinished / 1000;
            second.setText("" + left);
        }
    }

    @Override
    protected void onDestroy() {
        if (mc != null) {
            // Cancelling here stops onFinish from opening a fail screen after the activity is
            // gone.
            mc.cancel();
        }
        // The handler reference is dropped here, so messages posted later have no handler to
        // reach.
        handler = null;
        super.onDestroy();

    }
}
