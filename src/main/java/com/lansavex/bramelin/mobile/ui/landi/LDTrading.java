/*
 * Runs one card purchase on a screen that counts down from 60 seconds. A worker thread builds an
 * ISO 8583 purchase request from the card, PIN and merchant data held in AppContext. It encodes
 * the request, with a MAC computed on the card reader through generateMacWithPos, sends it, and
 * decodes the reply. Each outcome is posted as a message code to the main-thread handler, which
 * either shows the failure panel or moves on to the signature screen. For IC cards, the host's
 * reply is first passed back to the reader, and the chip data it returns is repacked for the
 * signature step. The `sending` flag, shared by the handler, the failure path and the back key,
 * keeps the user on the screen while a request is in flight.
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
import com.lansavex.bramelin.mobile.client.business.BusinessTransImpl;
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
import com.lansavex.bramelin.mobile.iso8583.utils.TlvModel;
import com.lansavex.bramelin.mobile.iso8583.utils.TlvTools;
import com.lansavex.bramelin.mobile.iso8583.utils.TransType;
import com.lansavex.bramelin.mobile.ui.UIRzSwipCardOne;
import com.lansavex.bramelin.mobile.ui.common.ConsumeScreen;
import com.lansavex.bramelin.mobile.ui.common.ConsumeScreenVip;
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
 * Also serves as the InteractWithPos callback that PosMessageEncoder and PosMessageDecoder receive
 * as `this`, so MAC generation happens on the reader during encoding and decoding.
 */
public class LDTrading extends Activity implements View.OnClickListener, InteractWithPos {
    /**
     * Message codes posted to `handler`. Each code selects one branch in handleMessage;
     * TRADE_FAILED and TRADE_AFTER_FAILED also carry the reason text in msg.obj.
     */
    private static final int TRADE_SUCCESS = 100;
    private static final int TRADE_FAILED = -100;
    private static final int TRADE_AFTER_FAILED = -101;
    private static final int TIME_OUT = -200;
    private static final int MAC_ERROR_PHONE = -600;
    private TextView tradeTitle;
    private TextView failReason;
    private TextView second;
    private TextView failLabel;
    private TextView secondLabel;
    private TextView countDownLabel;
    private RelativeLayout contentRL;
    private Button swipeContinue;
    private ImageView transactionResult;
    private ImageView contact;
    private String ICFlag = "";
    private int currentBusinessType;
    private MyCountDown mc;
    private static final int START_SIGN = 300;
    /**
     * Stays "99" until a host reply is decoded; it is passed to the reader as the authorisation
     * response code for IC cards.
     */
    private String responseCode = "99";
    private String retrievalReferenceNumber;
    private String dateSettlement;
    private String ICSystemRelated;
    private String field55ForSign;
    private String TCvalue;
    /**
     * Starts true, so the back key is blocked from the moment the screen opens. It is cleared by
     * every handler message, by both failure paths and by the countdown's onFinish (through
     * tradeFailedStatus).
     */
    private boolean sending = true;
    private static final int MAC_ERROR_MSG8583 = -700;
    /**
     * Last MAC handed back to the encoder. generateMacWithPos compares the next reader result
     * against it to tell a fresh callback from a stale one.
     */
    private String mac = null;
    /**
     * Written on the reader's callback thread and read by the polling loop in generateMacWithPos,
     * hence volatile.
     */
    private volatile String oldMac = null;
    /**
     * Set when the reader reports a MAC error; the polling loop then throws instead of waiting out
     * its full time.
     */
    private volatile boolean macFailed = false;

    /**
     * Created with the no-argument constructor during activity construction, so messages are
     * handled on the main thread. Every UI change triggered by the worker threads is routed
     * through here.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Cleared for every message, START_SIGN included, so once any result arrives the back
            // key leaves the screen instead of showing the "trading" toast.
            sending = false;
            switch (msg.what) {
                case TIME_OUT:
                    tradeFailedProcess(getString(R.string.error_operator_timeout,getString(R.string.error_net)));
                    break;
                case MAC_ERROR_PHONE:
                    tradeFailedProcess(getString(R.string.error_trade,getString(R.string.error_phone_mac)));
                    break;
                case MAC_ERROR_MSG8583:
                    tradeFailedProcess(getString(R.string.error_trade,getString(R.string.error_msg_8583_mac)));
                    break;
                case TRADE_SUCCESS:
                    tradeSuccessProcess();
                    break;
                case TRADE_FAILED:
                    // A missing msg.obj becomes an empty reason, so the failure panel still
                    // appears with a blank reason line.
                    String code = msg.obj == null ? "" : (String) msg.obj;
                    tradeFailedProcess(code);
                    break;
                case TRADE_AFTER_FAILED:
                    String codes = msg.obj == null ? "" : (String) msg.obj;
                    tradeFailedStatus(codes);
                    break;
                case START_SIGN:
                    beginSignProcess();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_transaction_layout);
        // The same two extras are read again in setupView, which runs right after, so both reads
        // give the same values.
        this.ICFlag = getIntent().getStringExtra("ICFlag");
        // 21 is the fallback when the caller sent no business type; onClick and onKeyDown only
        // single out 92.
        currentBusinessType = getIntent().getIntExtra("currentBusinessType", 21);
        setupView();
        startBusiness();

    }

    /**
     * Checks the network first and the reader link second. Either failure shows the failure panel
     * at once on the main thread, without starting the countdown or a request.
     */
    private void startBusiness() {
        if (MeTools.isNetAvail(this)) {
            if (MeTools.checkBtLink(MeDevizeType.M35)) {
                // Sixty-second countdown with one-second ticks. When it runs out, it shows a
                // timeout failure whether or not the request thread is still waiting.
                mc = new MyCountDown(60000L, 1000L);
                mc.start();
                sending = true;
                new Thread() {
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
     * Runs on the worker thread started by startBusiness. It fills the request bean, encodes it
     * and sends it synchronously. It then posts exactly one result code to `handler`:
     * TRADE_SUCCESS, TRADE_FAILED, TIME_OUT, MAC_ERROR_PHONE or MAC_ERROR_MSG8583.
     */
    private void sendTradeData() {
        ExtendPayBean extendPayBean = new ExtendPayBean();
        UnionPayBean unionPayBean = new UnionPayBean();
        extendPayBean.setTransType(TransType.PURCHASE);
        unionPayBean.setProcessCode("000000");

        // Amount, trace number, card data and PIN block are all taken from AppContext, so the
        // card-reading screens must have filled them before this activity starts.
        unionPayBean.setAmount(AppContext.amount);
        unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
        // Magnetic cards get an entry mode of "022" or "021" and IC cards "052" or "051",
        // depending on whether the PIN block equals the all-F value that the branch treats as no
        // PIN. Only the PIN branches set the PIN and the security control info.
        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock))//无PIN
                unionPayBean.setPosEntryModeCode("022");
            else {
                unionPayBean.setPosEntryModeCode("021");
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
        } else if ("IC_CARD".equals(AppContext.cardType)) {
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock))//无PIN
                unionPayBean.setPosEntryModeCode("052");
            else {
                unionPayBean.setPosEntryModeCode("051");
                unionPayBean.setPosPinCaptureCode("12");
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
            // PAN, expiry, card sequence number and field 55 chip data are set only for IC cards;
            // magnetic cards rely on track 2, set below for both card types.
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
        MeA.i("VIP标识----" + AppContext.getVipFlag());
        // For VIP flag "S" or "Y", a one-entry TLV with tag DF42 holding the single flag byte is
        // encoded and stored as hex in the cardholder ID check field. Any other flag leaves that
        // field unset.
        if (TextUtils.equals("S", AppContext.getVipFlag()))
        {
            BerTlvObject[] TLV51Array = new BerTlvObject[1];
            final BerTlvObject tlv51Tag2 = new BerTlvObject("DF42", "S".getBytes());
            TLV51Array[0] = tlv51Tag2;
            final BerTlvEncoder enc = new BerTlvEncoder();
            final byte[] byteData = enc.encode(TLV51Array);
            final String field51 = ISO8583Utile.bytesToHexString(byteData);
            unionPayBean.setCardholderIDCheck(field51);
        } else if (TextUtils.equals("Y", AppContext.getVipFlag()))
        {
            BerTlvObject[] TLV51Array = new BerTlvObject[1];
            final BerTlvObject tlv51Tag2 = new BerTlvObject("DF42", "Y".getBytes());
            TLV51Array[0] = tlv51Tag2;
            final BerTlvEncoder enc = new BerTlvEncoder();
            final byte[] byteData = enc.encode(TLV51Array);
            final String field51 = ISO8583Utile.bytesToHexString(byteData);
            unionPayBean.setCardholderIDCheck(field51);
        }

        unionPayBean.setMsgTypeCode("22");
        unionPayBean.setBatchNo(AppContext.batchNo);
        unionPayBean.setOperator("01 ");
        unionPayBean.setCustomField632(AppContext.getLocateData());
        extendPayBean.setUnionPayBean(unionPayBean);

        try {
            // Encoding needs `this` as InteractWithPos, so this call blocks on generateMacWithPos
            // while the reader computes the MAC.
            byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(sendData);
            BusinessTransImpl businessTransImpl = new BusinessTransImpl();
            // AppContext.timeTrace first holds the send start time, then is overwritten two lines
            // below with the elapsed milliseconds of the round trip.
            AppContext.timeTrace = System.currentTimeMillis();
            printLog(requestTransBean);
            ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);

            AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;

            // Two levels of response code. The outer "00" means the transport reply carries an
            // 8583 message. The inner 8583 response code "00" means the purchase was approved. An
            // outer "01" or "02" is reported with the phone MAC error text, and any other outer
            // code with the generic error text.
            if ("00".equals(responseTransBean.responseCode)) {
                // Decoding also takes `this`, so the reply's MAC is checked through the reader. A
                // mismatch surfaces as MacCheckException below.
                UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
                responseCode = resBean.responseCode;
                ICSystemRelated = resBean.ICSystemRelated;//55域IC数据

                if ("00".equals(responseCode)) {
                    dateSettlement = resBean.getDateSettlement();
                    // A missing settlement date or reference number is replaced by a fixed value,
                    // so the "uniqueSrc" built in beginSignProcess never contains the text "null".
                    dateSettlement = dateSettlement == null ? "1111" : dateSettlement;
                    retrievalReferenceNumber = resBean.getRetrievalReferenceNumber();
                    retrievalReferenceNumber = retrievalReferenceNumber == null ? "203671381757" : retrievalReferenceNumber;
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else {

                    // Declined replies show the message mapped from the host's response code in
                    // the shared code table.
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
        } catch (TimeOutException e) {
            MeA.e("Trading-2", e);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            MeA.e("Trading-3", e);
            // errorType 1 is reported as the phone-side MAC error; any other type is reported as
            // the 8583 message MAC error.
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
     * Always the last step after an approval. It marks orders for refresh, stops the countdown and
     * opens LDSign with the settlement date plus reference number as "uniqueSrc". This screen is
     * then closed.
     */
    private void beginSignProcess() {
        MeA.i("BBPOS-TRANS_SUCC-------");
        AppContext.updateOrders = true;

        Intent i = new Intent(this, LDSign.class);
        // The else binds to the inner if, so the field 55 extra is added only for IC cards. The
        // repacked chip data is preferred, and the request's field 55 is used when repacking
        // produced nothing.
        if ("IC_CARD".equals(AppContext.cardType))
            if (TextUtils.isEmpty(field55ForSign)) {
                i.putExtra("field55ForSign", AppContext.field55);
            } else
                i.putExtra("field55ForSign", field55ForSign);
        i.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
        i.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
        i.putExtra("ICFlag", ICFlag);
        i.putExtra("currentBusinessType", currentBusinessType);
        if (null != mc) mc.cancel();
        startActivity(i);
        LDTrading.this.finish();
    }

    /**
     * Runs on the main thread. IC cards first hand the host reply to the reader on a new thread,
     * because the reader call and its callbacks must not block the UI. Magnetic cards go straight
     * to signing.
     */
    private void tradeSuccessProcess() {

        if ("IC_CARD".equals(AppContext.cardType)) {
            new Thread() {
                public void run() {
                    try {
                        PBOCOnlineData onlineData = new PBOCOnlineData();
                        // The approval code and the reply's field 55 (hex) become the reader's
                        // online-processing input. If either conversion throws, the catch below
                        // still moves on to signing.
                        onlineData.setAuthRespCode(MeTools.getBytes(responseCode));
                        onlineData.setOnlineData(MeTools.toByteArray(ICSystemRelated));
                        MeA.i("responseCode:" + responseCode);
                        onlineProcessSucc(onlineData);

                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(handler, START_SIGN);
                    }
                }
            }.start();
        } else {
            beginSignProcess();
        }
    }

    /**
     * Used for results posted from the request thread. It also cancels the countdown, so onFinish
     * cannot later overwrite this reason with a timeout.
     */
    private void tradeFailedProcess(String errorMsg) {
        sending = false;
        tradeFailedStatus(errorMsg);
        if (null != mc) mc.cancel();
    }

    /**
     * Every outcome of the reader's online processing ends in START_SIGN: a reader error, no
     * returned chip data, or either result of stopping the session. A failure on the chip side
     * therefore never blocks the signature step.
     */
    private void onlineProcessSucc(PBOCOnlineData onlineData) {
        AppContext.landiMPOS.onlineDataProcess(onlineData, new PBOCOnlineDataProcessListener() {
            @Override
            public void onError(int i, String s) {
                UIHelper.sendMsgToHandler(handler, START_SIGN);
            }

            @Override
            public void onPBOCOnlineDataProcess(OnlineDataProcessResult result) {
                byte[] ICData = result.getICCardData();
                if (null == ICData) {
                    UIHelper.sendMsgToHandler(handler, START_SIGN);
                } else {
                    // TCvalue and field55ForSign are written on the reader's callback thread
                    // before START_SIGN is posted, so beginSignProcess on the main thread sees
                    // them.
                    TCvalue = ISO8583Utile.bytesToHexString(ICData);
                    MeA.i("onPBOCOnlineDataProcess");
                    field55ForSign = makeSignIC55();
                    AppContext.landiMPOS.PBOCStop(new PBOCStopListener() {
                        @Override
                        public void onError(int i, String s) {
                            MeA.i("交易失败2：" + i + s);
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


    @SuppressWarnings("unused")
    private String makeSignIC55() {
        String result;
        try {
            StringBuilder sb = new StringBuilder();
            Map<String, TlvModel> tlvmap = TlvTools.builderTlvMap(TCvalue);
            TlvModel tlv9F26 = tlvmap.get("9F26");
            if (null != tlv9F26) {
                // Most tags use a hard-coded length byte, so the value copied from the reader is
                // assumed to already have that length. Only 4F and 50 compute their length from
                // the value.
                sb.append("9F2608");
                sb.append(tlv9F26.getValue());
            } else {
                sb.append("9F2600");
            }
            TlvModel tlv95 = tlvmap.get("95");
            if (null != tlv95) {
                sb.append("9505");
                sb.append(tlv95.getValue());
            } else {
                sb.append("9500");
            }
            TlvModel tlv4f = tlvmap.get("4F");
            if (null != tlv4f) {
                String AID = tlv4f.getValue();
                // Length is counted in bytes from the hex value. For example, a 14-character AID
                // gives 7, which is written "07", for "4F07" followed by the AID.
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
            if (null != panSn) {
                sb.append("5F3402");
                // The card sequence value is left-padded to four hex digits under a fixed length
                // of 2 bytes, so "1" becomes "5F34020001".
                sb.append(ISO8583Utile.StringFillLeftZero(panSn, 4));
            } else {
                sb.append("5F3400");
            }
            TlvModel tlv9B = tlvmap.get("9B");
            String tsi = tlv9B == null ? null : tlv9B.getValue();
            if (null != tsi) {
                sb.append("9B02");
                sb.append(tsi);
            } else {
                sb.append("9B00");
            }
            TlvModel tlv9F36 = tlvmap.get("9F36");
            if (null != tlv9F36) {
                sb.append("9F3602");
                sb.append(tlv9F36.getValue());
            } else {
                sb.append("9F3600");
            }
            TlvModel tlv82 = tlvmap.get("82");
            if (null != tlv82) {
                sb.append("8202");
                sb.append(tlv82.getValue());
            } else {
                sb.append("8200");
            }
            TlvModel tlv9F37 = tlvmap.get("9F37");
            if (null != tlv9F37) {
                sb.append("9F3704");
                sb.append(tlv9F37.getValue());
            } else {
                sb.append("9F3700");
            }
            TlvModel tlvAppName = tlvmap.get("50");
            if (null != tlvAppName) {
                String appName = tlvAppName.getValue();
                // Odd hex lengths round up. For example, 9 characters count as 5 bytes and 10
                // characters as 5 bytes, so both write "5005" before the value.
                int len2 = appName.length();
                if (len2 % 2 == 0)
                    len2 = len2 / 2;
                else
                    len2 = len2 / 2 + 1;
                String len2Str = ISO8583Utile.StringFillLeftZero(Integer.toHexString(len2).toUpperCase(), 2);
                sb.append("50");
                sb.append(len2Str);
                sb.append(appName);
            } else {
                sb.append("5000");
            }
            result = sb.toString();
        } catch (Exception e) {
            result = "";
            MeA.e("TC value error data");
        }
        MeA.i("field55 for sign length:" + result.length());
        return result;
    }

    /**
     * Decides from the last saved location-send time whether base-station data should go out now.
     * It sends on the first run or on a new day. On the same day it waits for the next window
     * boundary at 12:00 or 18:00, and any send resets the saved time.
     */
    private boolean needSendBaseStationInfo() {
        String sendTime = AppContext.getLastLocateTime();
        MeA.i("field63 sendTime:" + sendTime);
        // An empty saved time means nothing was ever sent; the current time is stored and sending
        // is allowed.
        if (("").equals(sendTime)) {
            AppContext.setLastLocateTime(this);
            MeA.i("no send time saved! sending..");
            return true;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String nowDate = sdf.format(new Date());
        // The saved value is split on its first space: the date part here and the time part in the
        // parse below.
        String sendDate = sendTime.split(" ")[0];
        if (!nowDate.equals(sendDate)) {
            AppContext.setLastLocateTime(this);
            MeA.i("no current day! sending..");
            return true;
        }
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
        // A saved time later than 18:00 blocks further sends until the date changes.
        // Date.compareTo returning -1 means the first time is earlier than the argument.
        if (timeCompare18.compareTo(sendTimed) == -1) {
            MeA.i("send time > 18:00!");
            return false;
        }
        // Saved time between 12:00 and 18:00: send again only after 18:00. For example, saved at
        // 14:30:00 with now 19:00:00 gives true, and now 17:00:00 gives false.
        if (timeCompare12.compareTo(sendTimed) == -1) {
            // 12 - 18
            if (timeCompare18.compareTo(nowTimed) == -1) {
                //nowTime > 18
                // sending
                AppContext.setLastLocateTime(this);
                MeA.i("send time 12:00 - 18:00 and now time > 18:00 sending..");
                return true;
            } else {
                // no sending
                MeA.i("send time 12:00 - 18:00 and now time < 18:00");
                return false;
            }
        }
        // 6 - 12
        if (timeCompare06.compareTo(sendTimed) == -1) {
            if (timeCompare12.compareTo(nowTimed) == -1) {
                //nowTime > 12
                AppContext.setLastLocateTime(this);
                // sending
                MeA.i("send time 06:00 - 12:00 and now time > 12:00  sending..");
                return true;
            } else {
                // no sending
                MeA.i("send time 06:00 - 12:00 and now time < 12:00");
                return false;
            }
        }
        return false;
    }

    @Override
    public String generateMacWithPos(String macXORSource) {
        macFailed = false;
        AppContext.landiMPOS.calculateMac(
                MeTools.hexString2ByteArray(macXORSource + "0000000000000000"),
                new BasicReaderListeners.CalcMacListener() {
                    @Override
                    public void onError(int i, String s) {
                        MeA.i("计算mac失败:" + i + "," + s);
                        // Only sets the flag; the polling loop sees it on its next 200 ms tick and
                        // throws.
                        macFailed = true;
                    }

                    @Override
                    public void onCalcMacSucc(byte[] bytes) {
                        try {
                            oldMac = new String(bytes, "US-ASCII");
                        } catch (UnsupportedEncodingException e) {
                        }
                        MeA.i("get mac:" + oldMac);
                    }
                }
        );
        // poll until the reader callback delivers a new MAC; interrupted sleeps are not counted
        int time = 0;
        // Blocks the calling thread until the reader's MAC callback fires. There are at most 101
        // sleeps of 200 ms, so the wait is about 20 seconds. A MAC equal to the one returned last
        // time counts as not yet delivered. If the wait runs out, an exception is thrown.
        while (time <= 100) {
            try {
                Thread.sleep(200);
                MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);
                if (macFailed) {
                    throw new IllegalStateException("calculate mac failed");
                }
                // A null result or one equal to the MAC returned last time means the callback has
                // not yet delivered a new value.
                if (null != oldMac && !oldMac.equals(mac)) {
                    mac = oldMac;
                    break;
                }
                time++;
            } catch (InterruptedException e) {
            }
        }
        // The loop ends with time at 101 only when every poll ran without a new MAC, so this
        // distinguishes a timeout from the break above.
        if (time > 100) {
            throw new IllegalStateException("mac not returned by reader");
        }
        MeA.i("generate mac: " + mac);
        return mac;
    }

    /**
     * Must run on the main thread because it changes views; it is reached through the handler,
     * startBusiness or the countdown. It hides the countdown, shows the error icon, the reason and
     * the "continue swipe" button, and re-enables the back key.
     */
    private void tradeFailedStatus(String reason) {
        // Orders are marked for refresh on failure as well as on success.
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

    /**
     * Binds the layout's views and attaches this activity as click listener for the contact icon
     * and the continue button.
     */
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
        this.ICFlag = getIntent().getStringExtra("ICFlag");
        currentBusinessType = getIntent().getIntExtra("currentBusinessType", 21);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.swipe_continue:
                if (currentBusinessType == 92) {
                    Intent intent = new Intent(LDTrading.this, UIRzSwipCardOne.class);
                    // Unlike the back-key path in onKeyDown, this path passes "SMALL" as the
                    // posType extra.
                    intent.putExtra("posType", "SMALL");
                    startActivity(intent);
                } else {
                    if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
                        Intent vipIntent = new Intent(LDTrading.this, ConsumeScreenVip.class);
                        vipIntent.putExtra("content", AppContext.getVipContent());
                        startActivity(vipIntent);
                    } else
                        startActivity(new Intent(LDTrading.this, ConsumeScreen.class));
                }
                LDTrading.this.finish();
                break;
            case R.id.contact:
                ContactDialog contactDialog = new ContactDialog(LDTrading.this, R.style.check_device_dialog);
                contactDialog.show();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
            return true;
        else if (KeyEvent.KEYCODE_BACK == keyCode) {
            //正在交易，不能退出
            if (sending) {
                MeTools.showToast(this, getString(R.string.trading));
            } else {
                if (currentBusinessType == 92) {
                    startActivity(new Intent(this, UIRzSwipCardOne.class));
                } else {
                    if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
                        Intent vipIntent = new Intent(LDTrading.this, ConsumeScreenVip.class);
                        vipIntent.putExtra("content", AppContext.getVipContent());
                        startActivity(vipIntent);
                    } else
                        startActivity(new Intent(this, ConsumeScreen.class));
                }
                this.finish();
            }

            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    /**
     * Inner class so that its callbacks, which run on the thread that started the timer (the main
     * thread here), can update `second` and the failure panel directly.
     */
    class MyCountDown extends CountDownTimer {

        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates the remaining time; for example, 59980 ms shows as 59.
            long left = millisUntilFinished / 1000;
            second.setText(left + "");
        }

        @Override
        public void onFinish() {
            second.setText("0");
            if (null != mc) {
                mc.cancel();
            }
            // Shows the timeout failure even if the request thread has not finished; a later
            // result message from that thread will replace the panel's contents.
            tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
        }
    }

    @Override
    protected void onDestroy() {
        if (mc != null) {
            mc.cancel();
        }
        handler = null;
        super.onDestroy();
    }

    /**
     * Logs the operator code, device ID, batch, store, terminal, trace number and amount of the
     * request just before it is sent.
     */
    private void printLog(RequestTransBean requestTransBean) {
        StringBuffer sb = new StringBuffer();
        sb.append("requestTransBean.operatorCode:" + requestTransBean.operatorCode)
                .append(" requestTransBean.field5 " + requestTransBean.field5)
                .append(" .batchNo " + AppContext.batchNo)
                .append(" .getStoreCode " + AppContext.getStoreCode())
                .append(" .getTerminalCode " + AppContext.getTerminalCode())
                .append(" .systemTrackingNumber " + AppContext.systemTrackingNumber)
                .append(" .amount " + AppContext.amount);
        MeA.i(sb.toString());
    }
}
