/*
 * Runs one card purchase from launch to result screen. onCreate checks the network and the reader
 * link, starts a 60-second countdown and hands the blocking send to a worker thread. sendTradeData
 * builds an ISO 8583 purchase from values held in AppContext, encodes it with this activity as the
 * InteractWithPos that can compute MACs on the card reader, sends it and posts one result code to
 * the handler. The handler runs on the main thread, cancels the countdown and routes the result. A
 * chip-card approval first returns the host's data to the reader and then opens the signature
 * screen, a magnetic approval opens it at once, and each failure code ends on the error view. The
 * response fields are written before a message is posted because the handler and the
 * reader-callback threads read them afterwards.
 */
package com.lansavex.bramelin.mobile.ui.landi;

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
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.client.bean.request.RequestTransBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.lansavex.bramelin.mobile.client.business.LsyBusinessIshuaAPITransImpl;
import com.lansavex.bramelin.mobile.client.core.TimeOutException;
import com.lansavex.bramelin.mobile.client.frame.BusinessInterface;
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
import com.lansavex.bramelin.mobile.ui.UILeShouYin;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.lansavex.bramelin.mobile.widget.ContactDialog;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * 交易处理界面
 */
public class LsyLDTrading extends Activity implements View.OnClickListener, InteractWithPos {

    /**
     * Message codes posted to the handler by the worker and reader-callback threads; the handler's
     * switch picks the next step or screen from them.
     */
    private static final int TRADE_SUCCESS = 100;
    private static final int TRADE_FAILED = -100;
    /**
     * Used when the reader fails after the host has already answered, so the handler only shows
     * the error view and does not contact the reader again.
     */
    private static final int TRADE_AFTER_FAILED = -101;
    private static final int TIME_OUT = -200;
    private static final int START_SIGN = 300;

    /**
     * Posted when MacCheckException reports errorType 1; any other errorType is posted as
     * MAC_ERROR_MSG8583.
     */
    private static final int MAC_ERROR_PHONE = -600;
    private static final int MAC_ERROR_MSG8583 = -700;

    /**
     * Host response code from the decoded reply. It keeps "99" when the trade fails before any
     * reply is decoded, and for a chip card that "99" is the code tradeFailedProcess passes to the
     * reader.
     */
    private String responseCode = "99";
    /**
     * Chip data from the host reply; tradeSuccessProcess converts it to bytes and passes it to the
     * reader together with responseCode.
     */
    private String ICSystemRelated;
    /**
     * Signature-slip chip data built by makeSignIC55 once the reader returns card data. It stays
     * null when the reader returns none, and beginSignProcess then falls back to
     * AppContext.field55.
     */
    private String field55ForSign;
    private String retrievalReferenceNumber;
    /**
     * True while a trade is in flight, and onKeyDown refuses the back key while it is set. Every
     * handler message and tradeFailedStatus clear it.
     */
    private boolean sending = true;

    private RelativeLayout contentRL;
    private MyCountDown countDownTimer;
    private TextView tradeTitle;
    private ImageView transactionResult, contact;
    private TextView countDownLabel, second, secondLabel, failLabel, failReason;
    private Button swipeContinue;

    /**
     * The MAC that generateMacWithPos last returned. A reader value equal to it is treated as not
     * yet arrived.
     */
    private String mac = null;
    /**
     * Written by the reader's MAC callback and read by the polling loop on another thread, hence
     * volatile.
     */
    private volatile String oldMac = null;
    private volatile boolean macFailed = false;
    /**
     * Hex form of the chip data the reader returns after online processing; makeSignIC55 parses
     * it.
     */
    private String TCvalue;
    /**
     * Settlement date from an approved reply. beginSignProcess joins it with the reference number
     * to form uniqueSrc.
     */
    private String dateSettlement;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_transaction_layout);
        // Views must be bound before startBusiness, because its failure branches call
        // tradeFailedStatus, which writes to them.
        setupView();
        startBusiness();
    }

    /**
     * The network is checked first, then the reader link. Either failure goes straight to the
     * error view with no countdown and no thread. Otherwise the blocking send runs off the main
     * thread, and any exception that escapes sendTradeData is posted as TRADE_FAILED.
     */
    private void startBusiness() {
        if (MeTools.isNetAvail(this)) {
            if (MeTools.checkBtLink(MeDevizeType.M35)) {
                // Sixty seconds in one-second ticks. If it finishes before the handler cancels it,
                // MyCountDown shows the timeout error.
                countDownTimer = new MyCountDown(60 * 1000, 1000);
                countDownTimer.start();
                sending = true;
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
     * Runs on the worker thread. It builds the request from AppContext, blocks until the host
     * answers and then posts one outcome to the handler, either from the reply or from the caught
     * exception.
     */
    private void sendTradeData() {
        ExtendPayBean extendPayBean = new ExtendPayBean();
        UnionPayBean unionPayBean = new UnionPayBean();

        //通用字段
        extendPayBean.setTransType(TransType.PURCHASE);

        //必要字段
        unionPayBean.setProcessCode("000000");
        unionPayBean.setAmount(AppContext.amount);
        MeA.e("上送金额------------------->" + AppContext.amount);

        unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
        // The entry mode and PIN fields depend on the card type and on whether the PIN block is
        // the all-F value. With the all-F value no PIN or security info is set. A card type
        // matching neither string skips this block and sends only the common fields below.
        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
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
            // Only chip cards send the card number, expiry, sequence number and request chip data;
            // a magnetic card is identified by track 2 alone.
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
        unionPayBean.setCardAcceptorTerminalId(AppContext.getLsyTerminalCode());
        unionPayBean.setCardAcceptorId(AppContext.getLsyStoreCode());

        unionPayBean.setCurrencyCode("156");
        unionPayBean.setMsgTypeCode("22");
        unionPayBean.setBatchNo(AppContext.batchNo);
        unionPayBean.setOperator("01 ");

        unionPayBean.setCustomField632(AppContext.getLocateData());
        extendPayBean.setUnionPayBean(unionPayBean);
        try {
            // Passing this activity lets the encoder reach generateMacWithPos through
            // InteractWithPos, so encoding may block while the reader computes a MAC.
            byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();

            BusinessInterface<ResponseTransBean, RequestTransBean> ishuaBiz = new LsyBusinessIshuaAPITransImpl();
            MeA.e("AppContext.extOrderNo------------->"+AppContext.extOrderNo);
            requestTransBean.setData(sendData, AppContext.extOrderNo, "B02|LSY");

            // timeTrace holds the start time before the call and the elapsed round-trip
            // milliseconds after it.
            AppContext.timeTrace = System.currentTimeMillis();
            printLog(requestTransBean);
            ResponseTransBean responseTransBean = ishuaBiz.send(requestTransBean);
            AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;

            // The outer code is the gateway's answer. Only when it is "00" is the ISO 8583 reply
            // decoded and its own response code checked.
            if ("00".equals(responseTransBean.responseCode)) {
                UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
                // These fields are set before any message is posted, because the handler and later
                // reader threads read them.
                responseCode = resBean.responseCode;
                ICSystemRelated = resBean.ICSystemRelated;
                if ("00".equals(responseCode)) {
                    // The amount is cleared only on approval; a declined or failed trade leaves it
                    // in AppContext.
                    AppContext.amount = "";
                    AppContext.amountForShow = "";
                    dateSettlement = resBean.getDateSettlement();
                    // A missing settlement date or reference number is replaced by a fixed value,
                    // so uniqueSrc in beginSignProcess never contains the text "null".
                    dateSettlement = dateSettlement == null ? "1111" : dateSettlement;
                    AppContext.externalId = resBean.getRetrievalReferenceNumber();
                    AppContext.externalId = AppContext.externalId == null ? "203671381757" : AppContext.externalId;
                    retrievalReferenceNumber = AppContext.externalId;
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else {
                    // A decline code is turned into display text through the transaction code map
                    // before posting.
                    String errorMsg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
                    MeA.i("debug-98 errorMsg:" + errorMsg);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
                }
            } else if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)) {
                MeA.e("Trading-0");
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else {
                MeA.e("Trading-1");
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
            }
        } catch (TimeOutException e1) {
            MeA.e("Trading-2", e1);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            MeA.e("Trading-3", e);
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception e) {
            MeA.e("Trading-4", e);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
        }
    }

    /**
     * Reached through START_SIGN for chip cards and directly from tradeSuccessProcess for magnetic
     * ones. The activity finishes after launching LsyLDSign, so the back key cannot return to this
     * screen. Chip data is attached only for chip cards.
     */
    private void beginSignProcess() {
        AppContext.updateOrders = true;
        Intent i = new Intent(this, LsyLDSign.class);
        if ("IC_CARD".equals(AppContext.cardType)) {
            // field55ForSign is empty when the reader returned no card data or makeSignIC55 caught
            // an exception, and in that case the request's own chip data is sent instead.
            if (TextUtils.isEmpty(field55ForSign)) {
                i.putExtra("field55ForSign", AppContext.field55);
            } else {
                i.putExtra("field55ForSign", field55ForSign);
            }
        }
        // After an approval both parts are non-null, because sendTradeData substitutes fixed
        // values for missing ones.
        i.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
        i.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        startActivity(i);
        finish();
    }

    /**
     * Called on the main thread for TRADE_SUCCESS. A chip card must get the host's response code
     * and chip data back before signing, so that work runs on a new thread and ends with
     * START_SIGN from whichever reader callback fires. A magnetic card goes straight to signing.
     */
    private void tradeSuccessProcess() {
        if ("IC_CARD".equals(AppContext.cardType)) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        PBOCOnlineData onlineData = new PBOCOnlineData();
                        // A failure while building this data posts TRADE_AFTER_FAILED, which shows
                        // the error without calling the reader again.
                        onlineData.setAuthRespCode(MeTools.getBytes(responseCode));
                        onlineData.setOnlineData(MeTools.toByteArray(ICSystemRelated));
                        MeA.i("responseCode:" + responseCode);
                        onlineProcessSucc(onlineData);
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":E48") + getString(R.string.error_conform_order));
                    }
                }
            }.start();
        } else {
            beginSignProcess();
        }
    }

    /**
     * For a chip card the reader is told the decline code on a background thread so the card
     * session can finish. The error view is shown at once without waiting for that thread. A
     * reader error arrives later as TRADE_AFTER_FAILED and replaces the failure text.
     */
    private void tradeFailedProcess(final String errorMsg) {
        if ("IC_CARD".equals(AppContext.cardType)) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        PBOCOnlineData onlineData = new PBOCOnlineData();
                        MeA.e("-=-=-=-=-=-=error:" + responseCode);
                        onlineData.setAuthRespCode(MeTools.getBytes(responseCode));
                        AppContext.landiMPOS.onlineDataProcess(onlineData, new PBOCOnlineDataProcessListener() {
                            @Override
                            public void onError(int errCode, String errMsg) {
                                UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":E50#") + errCode + getString(R.string.error_conform_order));
                            }

                            @Override
                            public void onPBOCOnlineDataProcess(OnlineDataProcessResult result) {

                            }
                        });
                    } catch (Exception e) {
                        MeA.e("onlineDataProcess error:", e);
                        UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":E51") + getString(R.string.error_conform_order));
                    }
                }
            }.start();
        }
        sending = false;
        tradeFailedStatus(errorMsg);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Each reader outcome ends in START_SIGN: an error, a result without card data, and both
     * outcomes of PBOCStop. Only when card data comes back is field55ForSign built. That happens
     * before PBOCStop is requested, so the data is ready when the handler opens the signature
     * screen.
     */
    private void onlineProcessSucc(final PBOCOnlineData onlineData) {
        AppContext.landiMPOS.onlineDataProcess(onlineData, new PBOCOnlineDataProcessListener() {

            @Override
            public void onError(int arg0, String arg1) {
                UIHelper.sendMsgToHandler(handler, START_SIGN);
            }

            @Override
            public void onPBOCOnlineDataProcess(OnlineDataProcessResult result) {
                byte[] ICData = result.getICCardData();
                if (ICData == null) {
                    UIHelper.sendMsgToHandler(handler, START_SIGN);
                } else {
                    // TCvalue must be set before makeSignIC55 runs, because that method parses it.
                    TCvalue = ISO8583Utile.bytesToHexString(ICData);
                    MeA.i("onPBOCOnlineDataProcess");
                    field55ForSign = makeSignIC55();
                    AppContext.landiMPOS.PBOCStop(new PBOCStopListener() {
                        @Override
                        public void onError(int errCode, String errMsg) {
                            MeA.i("交易失败2：" + errCode + errMsg);
                            UIHelper.sendMsgToHandler(handler, START_SIGN);
                        }

                        @Override
                        public void onPBOCStopSuccess() {
                            MeA.i("emv end..");
                            UIHelper.sendMsgToHandler(handler, START_SIGN);
                        }
                    });
                }
            }
        });
    }

    /**
     * 生成签名的field55
     */
    private String makeSignIC55() {
        // Writes the tags in a fixed order, each as tag, one-byte hex length and value. A tag
        // missing from the map is written as the tag followed by "00" and no value. Any exception
        // leaves the result empty, which beginSignProcess treats as no data.
        String result = "";
        try {
            StringBuilder sb = new StringBuilder();
            Map<String, TlvModel> tlvmap = TlvTools.builderTlvMap(TCvalue);
            TlvModel tlv9F26 = tlvmap.get("9F26");
            if (tlv9F26 != null) {
                // For this tag and the other fixed-size tags the length byte is a constant, not
                // computed from the value.
                sb.append("9F2608");
                sb.append(tlv9F26.getValue());
            } else {
                sb.append("9F2600");
            }
            TlvModel tlv95 = tlvmap.get("95");
            if (tlv95 != null) {
                sb.append("9505");
                sb.append(tlv95.getValue());
            } else {
                sb.append("9500");
            }

            TlvModel tlv4f = tlvmap.get("4F");
            if (tlv4f != null) {
                String AID = tlv4f.getValue();
                // The length written is the byte count of the hex value, padded to two hex
                // digits. For example, a 14-character value gives "07".
                int len = AID.length() / 2;
                String lenStr = ISO8583Utile.StringFillLeftZero(Integer.toHexString(len).toUpperCase(), 2);
                sb.append("4F");
                sb.append(lenStr);
                sb.append(AID);
            } else {
                sb.append("4F00");
            }
            TlvModel tlv5F34 = tlvmap.get("5F34");
            String panSn = tlv5F34 == null ? null : tlv5F34.getValue();
            if (panSn != null) {
                sb.append("5F3402");
                // The value is left-padded to four hex digits to match the written length of two
                // bytes. For example, "1" becomes "0001" and the segment becomes "5F34020001".
                sb.append(ISO8583Utile.StringFillLeftZero(panSn, 4));
            } else {
                sb.append("5F3400");
            }
            TlvModel tlv9B = tlvmap.get("9B");
            String tsi = tlv9B == null ? null : tlv9B.getValue();
            if (tsi != null) {
                sb.append("9B02");
                sb.append(tsi);
            } else {
                sb.append("9B00");
            }
            TlvModel tlv9F36 = tlvmap.get("9F36");
            if (tlv9F36 != null) {
                sb.append("9F3602");
                sb.append(tlv9F36.getValue());
            } else {
                sb.append("9F3600");
            }
            TlvModel tlv82 = tlvmap.get("82");
            if (tlv82 != null) {
                sb.append("8202");
                sb.append(tlv82.getValue());
            } else {
                sb.append("8200");
            }
            TlvModel tlv9F37 = tlvmap.get("9F37");
            if (tlv9F37 != null) {
                sb.append("9F3704");
                sb.append(tlv9F37.getValue());
            } else {
                sb.append("9F3700");
            }
            TlvModel tlvAppName = tlvmap.get("50");
            if (tlvAppName != null) {
                String appName = tlvAppName.getValue();
                int len2 = appName.length();
                // An odd-length value is rounded up to whole bytes. For example, 11 hex characters
                // give length 6, written as "06".
                if (len2 % 2 == 0) {
                    len2 = len2 / 2;
                } else {
                    len2 = (len2 / 2) + 1;
                }
                String len2Str = ISO8583Utile.StringFillLeftZero(Integer.toHexString(len2).toUpperCase(), 2);
                sb.append("50");
                sb.append(len2Str);
                sb.append(appName);
            } else {
                sb.append("5000");
            }
            result = sb.toString();
        } catch (Exception e) {
            MeA.e("TC value error data");
        }
        MeA.i("field55 for sign length:" + result.length());
        return result;
    }

    /**
     * Decides from the stored last-send time whether location data is due, and stores a new time
     * whenever it answers true. A missing stamp or a stamp from another day means send. On the
     * same day, a stamp after 18:00 means no send. A stamp after 12:00 means send once the current
     * time is past 18:00. A stamp after 06:00 means send once it is past 12:00. A stamp at or
     * before 06:00 means no send.
     */
    private boolean needSendBaseStationInfo() {
        boolean needSend = true;

        String sendTime = AppContext.getLastLocateTime();
        MeA.i("field63 sendTime:" + sendTime);
        if ("".equals(sendTime)) {
            AppContext.setLastLocateTime(this);
            MeA.i("no send time saved! sending..");
            needSend = true;
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String nowDate = sdf.format(new Date());
            // The stored string is split at the space into a date part, compared in yyyy-MM-dd
            // form, and a time part, parsed as HH:mm:ss below.
            String sendDate = sendTime.split(" ")[0];

            if (!nowDate.equals(sendDate)) {
                AppContext.setLastLocateTime(this);
                MeA.i("no current day! sending..");
                needSend = true;
            } else {
                SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss", Locale.US);
                Date sendTimed = null;
                Date nowTimed = null;
                Date timeCompare18 = null;
                Date timeCompare12 = null;
                Date timeCompare06 = null;
                try {
                    sendTimed = sdf1.parse(sendTime.split(" ")[1]);
                    // Formatting the current time and parsing it back drops the date, so all five
                    // values compare on the same base day.
                    nowTimed = sdf1.parse(sdf1.format(new Date()));
                    timeCompare18 = sdf1.parse("18:00:00");
                    timeCompare12 = sdf1.parse("12:00:00");
                    timeCompare06 = sdf1.parse("06:00:00");
                } catch (ParseException e) {
                    MeA.e("Trading-6", e);
                }

                // Date.compareTo returns -1 when the receiver is earlier, so each test reads
                // "stamp is later than the boundary". For example, a stamp of 13:30:00 fails the
                // 18:00 test and passes the 12:00 test. With the current time at 19:05:00, the
                // stamp is then renewed and the method answers true.
                if (timeCompare18.compareTo(sendTimed) == -1) {
                    MeA.i("send time > 18:00!");
                    needSend = false;
                } else if (timeCompare12.compareTo(sendTimed) == -1) {
                    if (timeCompare18.compareTo(nowTimed) == -1) {
                        AppContext.setLastLocateTime(this);
                        MeA.i("send time 12:00 - 18:00 and now time > 18:00 sending..");
                        needSend = true;
                    } else {
                        MeA.i("send time 12:00 - 18:00 and now time < 18:00");
                        needSend = false;
                    }
                } else if (timeCompare06.compareTo(sendTimed) == -1) {
                    if (timeCompare12.compareTo(nowTimed) == -1) {
                        AppContext.setLastLocateTime(this);
                        MeA.i("send time 06:00 - 12:00 and now time > 12:00  sending..");
                        needSend = true;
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

    //校验时需要mac的字符串
    @Override
    public String generateMacWithPos(String macXORSource) {
        // Turns the reader's asynchronous MAC callback into a blocking return. The flags are
        // reset, the request is sent, and the loop below waits until a callback sets macFailed or
        // changes oldMac. It sleeps, so it blocks its caller for up to about twenty seconds.
        macFailed = false;
        // Sixteen hex zeros, eight zero bytes, are appended to the source before it is converted
        // to bytes for the reader.
        AppContext.landiMPOS.calculateMac(MeTools.hexString2ByteArray(macXORSource + "0000000000000000"), new BasicReaderListeners.CalcMacListener() {

            @Override
            public void onError(int code, String errorMsg) {
                MeA.i("计算mac失败:" + code + "," + errorMsg);
                macFailed = true;
            }

            @Override
            public void onCalcMacSucc(byte[] macBytes) {
                try {
                    // If decoding throws, oldMac stays unchanged and the loop keeps waiting.
                    oldMac = new String(macBytes, "US-ASCII");
                } catch (UnsupportedEncodingException e) {
                }
                MeA.i("get mac:" + oldMac);
            }
        });

        // wait for the reader callback; an interrupted sleep does not count as an attempt
        int i = 0;
        // Polls every 200 ms for at most 101 counted rounds, about 20 s. A value counts as new
        // only if it differs from the last returned mac. If none arrives, an exception is thrown.
        while (i <= 100) {
            try {
                Thread.sleep(200);
                MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);
                // A reader error ends the wait at the next poll with an exception instead of
                // waiting out the whole period.
                if (macFailed) {
                    throw new IllegalStateException("calculate mac failed");
                }
                // Comparing against mac keeps a value left in oldMac by an earlier call from being
                // returned again.
                if (oldMac != null && !oldMac.equals(mac)) {
                    mac = oldMac;
                    break;
                }
                i++;
            } catch (InterruptedException e) {

            }
        }
        // i passes 100 only when the loop ran out without reaching the break.
        if (i > 100) {
            throw new IllegalStateException("mac not returned by reader");
        }
        MeA.i("generate mac: " + mac);
        return mac;
    }

    /**
     * Must run on the main thread because it changes views. In this file its callers are the
     * handler, startBusiness from onCreate and the countdown's onFinish. It also sets
     * AppContext.updateOrders and clears sending, so the back key works again.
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
    }

    @Override
    public void onClick(View v) {
        // Continue starts UILeShouYin and finishes this activity, so the next trade begins on a
        // fresh screen rather than returning here.
        switch (v.getId()) {
            case R.id.swipe_continue:
                startActivity(new Intent(this, UILeShouYin.class));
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

    /**
     * Updates the seconds label on each tick and shows a timeout failure when it runs out. The
     * worker thread is not stopped, so a result that arrives later still reaches the handler.
     */
    class MyCountDown extends CountDownTimer {
        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the remainder; for example, 59,500 ms remaining is shown as
            // 59.
            long left_time = millisUntilFinished / 1000;
            second.setText("" + left_time);
        }

        @Override
        public void onFinish() {
            second.setText("0");
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
        }
    }

    /**
     * Runs on the main thread that created it, where all view changes and activity launches take
     * place. Each message clears the in-flight state and cancels the countdown before it is
     * routed.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            sending = false;
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            switch (msg.what) {
                case TRADE_SUCCESS:
                    tradeSuccessProcess();
                    break;
                case START_SIGN:
                    beginSignProcess();
                    break;
                case TRADE_FAILED:
                    // A null message object becomes an empty reason.
                    tradeFailedProcess(msg.obj == null ? "" : (String) msg.obj);
                    tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
                    break;
                case TRADE_AFTER_FAILED:
                    // Only the view is updated here, because the reader has already been involved
                    // in the step that failed.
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
                default:
                    break;
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys fall through to return true without calling super, which consumes them.
        boolean flag = true;
        if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode || KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
            // 屏蔽手机音量键
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            // While a trade is in flight, back only shows a toast; afterwards it returns to
            // UILeShouYin and finishes this activity.
            if (sending) {
                MeTools.showToast(this, getString(R.string.trading));
            } else {
                startActivity(new Intent(this, UILeShouYin.class));
                finish();
            }
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    @Override
    protected void onDestroy() {
        // Cancelling here stops a pending onFinish from writing to the views of a destroyed
        // activity.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        handler = null;
        super.onDestroy();
    }

    /**
     * Called just before the send. Only the operator code, device id, batch, store, terminal,
     * trace number and amount are logged in clear.
     */
    private void printLog(RequestTransBean requestTransBean) {
        StringBuffer sb = new StringBuffer();
        // keys, card numbers, chip data, expiry, track data and PIN block are masked
        sb.append("requestTransBean.operatorCode:" + requestTransBean.operatorCode)
                .append("  requestTransBean.macKey : " + "***")
                .append(" requestTransBean.loginKey " + "***")
                .append(" requestTransBean.field5 " + requestTransBean.field5)
                .append(" .idNoForCCPB ***")
                .append(" .batchNo " + AppContext.batchNo)
                .append(" .creditCardNoField48 ***")
                .append(" .getStoreCode " + AppContext.getLsyStoreCode())
                .append(" .getTerminalCode " + AppContext.getLsyTerminalCode())
                .append(" .track2Data " + "***")
                .append(" .systemTrackingNumber " + AppContext.systemTrackingNumber)
                .append(" .amount " + AppContext.amount)
                .append(" .field55 ***")
                .append(" .panSerial ***")

                .append(" .validity ***")
                .append(" .pinBlock " + "***");

        MeA.i(sb.toString());
    }
}
