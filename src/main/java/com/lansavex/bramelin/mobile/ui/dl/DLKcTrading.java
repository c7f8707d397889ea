/*
 * Runs one card purchase from start to finish. On creation it checks the network and the reader
 * link and starts a 60-second countdown. A worker thread then builds an ISO 8583 purchase request
 * from values held in AppContext, sends it, and decodes the reply. Each outcome is posted as a
 * message code to a Handler on the main thread, which stops the countdown and opens either the
 * signature screen or a failure screen. For IC cards the host reply is first passed back to the
 * card reader controller, and the reader's returned data is rebuilt into a short TLV string for
 * signing. The class also implements InteractWithPos by supplying generateMacWithPos, which blocks
 * while polling for the reader's asynchronous MAC result.
 */
package com.lansavex.bramelin.mobile.ui.dl;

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

import com.zaldalia.p27.lib.lefu.CalcMacListener;
import com.zaldalia.p27.lib.lefu.OnlineDataProcessResult;
import com.zaldalia.p27.lib.lefu.PBOCOnlineData;
import com.zaldalia.p27.lib.lefu.PBOCOnlineDataProcessListener;
import com.zaldalia.p27.lib.util.DCCharUtils;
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
import com.lansavex.bramelin.mobile.iso8583.utils.BerTlvEncoder;
import com.lansavex.bramelin.mobile.iso8583.utils.BerTlvObject;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class DLKcTrading extends Activity implements View.OnClickListener, InteractWithPos {
    /**
     * Message codes for the handler. Negative codes end on the failure screen. TRADE_SUCCESS and
     * START_SIGN continue towards signing. TRADE_AFTER_FAILED opens the failure screen directly,
     * skipping the reader feedback that TRADE_FAILED triggers for IC cards.
     */
    private static final int MAC_ERROR_MSG8583 = -700;
    private static final int MAC_ERROR_PHONE = -600;
    private static final int TRADE_SUCCESS = 100;
    private static final int START_SIGN = 300;
    private static final int TIME_OUT = -200;
    private static final int TRADE_FAILED = -100;
    private static final int TRADE_AFTER_FAILED = -101;

    private TextView countDown, second;

    /**
     * Overall time limit for the transaction. It is cancelled by every handler message, by
     * beginSignProcess, by tradeFailedProcess and by onDestroy, so it cannot also fire a failure
     * after the flow has ended.
     */
    private MyCountDown mc;

    /**
     * Host response code. It keeps "99" when no reply was decoded, and that value is what
     * tradeFailedProcess then passes to the reader.
     */
    private String responseCode = "99";
    private String ICSystemRelated;

    /**
     * True while the request is in flight. onKeyDown reads it to block leaving the screen, and
     * every handler message clears it.
     */
    private boolean sending = true;

    /**
     * Both values are set only when the host approves. beginSignProcess joins them into the
     * uniqueSrc extra.
     */
    private String retrievalReferenceNumber;
    private String dateSettlement;
    /**
     * IC data returned by the reader after online processing. It is the only input to
     * makeSignIC55.
     */
    private String TCvalue;

    /**
     * TLV string built by makeSignIC55. When it is empty, beginSignProcess falls back to
     * AppContext.field55.
     */
    private String field55ForSign;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_transaction_layout);

        setupView();
        startBusiness();
    }

    /**
     * Fails straight to the failure screen when the network is down or the DL reader link is
     * missing. Otherwise it starts the countdown and runs the request off the main thread so the
     * blocking network call and MAC polling do not freeze the UI.
     */
    private void startBusiness() {
        if (MeTools.isNetAvail(this)) {
            if (MeTools.checkBtLink(MeDevizeType.DL)) {
                mc = new MyCountDown(60000, 1000);
                mc.start();
                sending = true;
                new Thread() {
                    public void run() {
                        try {
                            sendTradeData();
                        } catch (Exception e) {
                            // Any exception that escapes sendTradeData is reported as a generic
                            // failure tagged ":E45".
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
     * Written from the reader's MAC callback and read by the polling loop in generateMacWithPos.
     * Volatile makes each callback write visible to the polling thread.
     */
    private volatile String oldMac = null;
    private volatile boolean macFailed = false;
    private String mac = null;
    /**
     * Fills an UnionPayBean from AppContext, encodes it and sends it. The method never returns a
     * result. Every outcome, including each caught exception, is posted to the handler as a
     * message code.
     */
    private void sendTradeData() {

        ExtendPayBean extendPayBean = new ExtendPayBean();
        UnionPayBean unionPayBean = new UnionPayBean();

        extendPayBean.setTransType(TransType.PURCHASE);

        unionPayBean.setProcessCode("000000");
        unionPayBean.setAmount(AppContext.amount);
        unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
        // The entry mode depends on both the card type and the PIN block. When pinBlock equals the
        // sixteen-F marker only the entry mode is set. Otherwise the PIN block and the security
        // control info are also attached, and for IC cards the PIN capture code as well.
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
            // Only IC cards carry PAN, expiry, sequence number and the raw AppContext.field55.
            // Magnetic cards send only track 2 for card data.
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
        // For VIP flags "S" and "Y", the flag is wrapped as a single BER-TLV object under tag
        // DF42. It is hex-encoded and sent as the cardholder ID check field. Any other flag leaves
        // that field unset.
        if(TextUtils.equals("S", AppContext.getVipFlag())){
            //Tag
            BerTlvObject[] TLV51Array = new BerTlvObject[1];
            BerTlvObject t51 = new BerTlvObject("DF42", "S".getBytes());
            //Encoder
            TLV51Array[0] = t51;
            BerTlvEncoder tlv = new BerTlvEncoder();
            byte[] byteData = tlv.encode(TLV51Array);

            String field51 = ISO8583Utile.bytesToHexString(byteData);
            unionPayBean.setCardholderIDCheck(field51);
        }else if (TextUtils.equals("Y", AppContext.getVipFlag())){

            //Tag
            BerTlvObject[] TLV51Array = new BerTlvObject[1];
            BerTlvObject t51 = new BerTlvObject("DF42", "Y".getBytes());
            //Encoder
            TLV51Array[0] = t51;
            BerTlvEncoder tlv = new BerTlvEncoder();
            byte[] byteData = tlv.encode(TLV51Array);

            String field51 = ISO8583Utile.bytesToHexString(byteData);
            unionPayBean.setCardholderIDCheck(field51);
        }
        unionPayBean.setMsgTypeCode("22");

        unionPayBean.setBatchNo(AppContext.batchNo);

        unionPayBean.setOperator("01 ");

        unionPayBean.setCustomField632(AppContext.getLocateData());

        extendPayBean.setUnionPayBean(unionPayBean);

        try {
            // Passes this activity to the encoder, which gives it access to generateMacWithPos.
            byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);

            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(sendData);

            BusinessKcAccountImol businessTransImpl = new BusinessKcAccountImol();
            // timeTrace first holds the start time and is then overwritten with the round-trip
            // duration in milliseconds.
            AppContext.timeTrace = System.currentTimeMillis();
            ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);
            AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;
            // The outer response code comes from the transport layer. Only "00" means an ISO 8583
            // reply is present to decode. "01" and "02" are reported as a phone MAC error, and
            // anything else as a generic error.
            if ("00".equals(responseTransBean.responseCode)) {
                UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);

                responseCode = resBean.responseCode;
                ICSystemRelated = resBean.ICSystemRelated;
                // The decoded host response code decides approval. Any code other than "00" is
                // turned into a user message through mEMsgCodeMap.
                if ("00".equals(responseCode)) {
                    dateSettlement = resBean.getDateSettlement();
                    // Missing settlement date and reference number are replaced with fixed
                    // constants, so the concatenation in beginSignProcess never contains the text
                    // null.
                    dateSettlement = (dateSettlement == null ? "1111" : dateSettlement);
                    retrievalReferenceNumber = resBean.getRetrievalReferenceNumber();
                    retrievalReferenceNumber = (retrievalReferenceNumber == null ? "203671381757" : retrievalReferenceNumber);
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else {
                    String errorMsg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);

                    MeA.i("debug-98 errorMsg:" + errorMsg);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
                }
            } else if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)) {
                //phone mac error!
                MeA.e("Trading-0");

                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else {
                MeA.e("Trading-1");

                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
            }

        } catch (TimeOutException e) {
            // A network timeout becomes TIME_OUT and is shown as an operator timeout, without
            // reader feedback.
            MeA.e("Trading-2", e);

            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            MeA.e("Trading-3", e);

            // errorType 1 maps to the phone-side MAC message. Every other errorType maps to the
            // ISO 8583 MAC message.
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
     * Runs on the main thread, so all screen changes happen here even though sendTradeData posts
     * from the worker.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Done before dispatch so that every outcome, including unknown codes, stops the
            // countdown and re-enables the back key.
            sending = false;
            if (null != mc) {
                mc.cancel();
            }

            switch (msg.what) {
                case MAC_ERROR_PHONE:
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                    break;
                case MAC_ERROR_MSG8583:
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                    break;
                case TIME_OUT:
                    tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
                    break;
                case TRADE_SUCCESS:
                    tradeSuccessProcess();
                    break;
                case TRADE_FAILED:
                    // A message posted without text still reaches the failure screen, with an
                    // empty reason.
                    tradeFailedProcess(msg.obj == null ? "" : (String) msg.obj);
                    break;
                case START_SIGN:
                    beginSignProcess();
                    break;
                case TRADE_AFTER_FAILED:
                    tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Magnetic cards go straight to signing. IC cards first feed the host code and returned IC
     * data to the reader. If building that call throws, signing still starts through START_SIGN.
     */
    private void tradeSuccessProcess() {
        if ("IC_CARD".equals(AppContext.cardType)) {
            try {
                PBOCOnlineData onlineData = new PBOCOnlineData();//dl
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

    /**
     * The reader answers asynchronously. A reader error still proceeds to signing, and
     * beginSignProcess then uses the original field55. A result with no IC card data aborts to the
     * failure screen with ":E531". Any other result is stored and converted before signing.
     */
    private void onlineProcessSucc(PBOCOnlineData onlineData) {
        AppContext.dlController.onlineDataProcess(onlineData, new PBOCOnlineDataProcessListener() {

            @Override
            public void onError(int errCode, String arg1) {
                UIHelper.sendMsgToHandler(handler, START_SIGN);
            }

            @Override
            public void onPBOCOnlineDataProcess(OnlineDataProcessResult result) {
                String ICData = result.getICCardData();

                if (null == ICData) {
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":E531") + getString(R.string.error_conform_order));
                } else {
                    TCvalue = ICData;
                    // Must run before START_SIGN is posted, because beginSignProcess reads
                    // field55ForSign.
                    field55ForSign = makeSignIC55();
                    UIHelper.sendMsgToHandler(handler, START_SIGN);
                }
            }
        });
    }

    /**
     * Starts DLSign and finishes this screen. For IC cards it passes the rebuilt field 55, or
     * AppContext.field55 when rebuilding produced nothing. For example, a settlement date "0615"
     * and a reference "123456789012" give uniqueSrc "0615123456789012".
     */
    private void beginSignProcess() {
        AppContext.updateOrders = true;
        Intent i = new Intent(this, DLSign.class);

        if ("IC_CARD".equals(AppContext.cardType)) {
            if (TextUtils.isEmpty(field55ForSign)) {
                i.putExtra("field55ForSign", AppContext.field55);
            } else {
                i.putExtra("field55ForSign", field55ForSign);
            }
        }
        i.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
        i.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
        if (null != mc) {
            mc.cancel();
        }

        // Value "kc" is passed as activity_flag to DLSign.
        i.putExtra("activity_flag", "kc");
        startActivity(i);
        finish();
    }

    /**
     * For IC cards the host response code is still sent to the reader, and the reader's reply is
     * only logged. The failure screen opens at once, without waiting for that callback.
     */
    private void tradeFailedProcess(String errorMsg) {
        if ("IC_CARD".equals(AppContext.cardType)) {
            try {
                PBOCOnlineData onlineData = new PBOCOnlineData();//dl
                MeA.e("-=-=-=-=-=-=error+++:" + responseCode);
                onlineData.authRespCode = responseCode;
                AppContext.dlController.onlineDataProcess(onlineData, new PBOCOnlineDataProcessListener() {
                    @Override
                    public void onError(int errCode, String errorMsg) {
                        // Only logged, because the failure screen is shown below.
                        MeA.e("onlineDataProcess error:" + errCode + "," + errorMsg);
                    }

                    @Override
                    public void onPBOCOnlineDataProcess(OnlineDataProcessResult arg0) {
                    }
                });
            } catch (Exception e) {
                MeA.e("onlineDataProcess error:", e);
                // Posted to the handler, so it runs only after tradeFailedStatus below has already
                // started the failure screen.
                UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":E51") + getString(R.string.error_conform_order));
            }
        }
        sending = false;
        tradeFailedStatus(errorMsg);
        if (null != mc) {
            mc.cancel();
        }
    }

    /**
     * Rebuilds eight EMV tags from TCvalue into one hex TLV string in a fixed order. A tag that is
     * missing is written with length 00. Most lengths are fixed constants and are not measured
     * from the value. Only 4F and 50 compute their length. Any parsing exception yields "", so the
     * caller falls back to the original field 55.
     */
    private String makeSignIC55() {
        String result = "";
        try {
            StringBuilder sb = new StringBuilder();
            if (TCvalue == null) {
                return result;
            }
            TlvModel tlvModel;
            Map<String, TlvModel> tlvmap = TlvTools.builderTlvMap(TCvalue);

            // The fixed lengths here (08, 05, 02, 04) assume the reader returns values of those
            // sizes. A value of a different size keeps the stated length anyway.
            tlvModel = tlvmap.get("9F26");//TC
            if (tlvModel != null) {
                sb.append("9F2608").append(tlvModel.getValue());
            } else {
                sb.append("9F2600");
            }

            tlvModel = tlvmap.get("95");//TVR
            if (tlvModel != null) {
                sb.append("9505").append(tlvModel.getValue());
            } else {
                sb.append("9500");
            }

            tlvModel = tlvmap.get("4F");//AID
            if (tlvModel != null) {
                String AID = tlvModel.getValue();
                // The length is counted in bytes, i.e. hex characters divided by two. For example,
                // "A1B2C3D4E5F607" is 14 characters, which gives 7, hex "7", padded to "07",
                // producing "4F07A1B2C3D4E5F607".
                int len = AID.length() / 2;
                String lenStr = ISO8583Utile.StringFillLeftZero(Integer.toHexString(len).toUpperCase(), 2);
                sb.append("4F").append(lenStr).append(AID);
            } else {
                sb.append("4F00");
            }

            tlvModel = tlvmap.get("5F34");
            String panSn = tlvModel == null ? null : tlvModel.getValue();
            if (panSn != null) {
                // The sequence number is left-padded to four hex characters to match the stated
                // length of 02. For example, "1" becomes "5F34020001".
                sb.append("5F3402").append(ISO8583Utile.StringFillLeftZero(panSn, 4));//应用主账号序列号
            } else {
                sb.append("5F3400");
            }

            tlvModel = tlvmap.get("9B");
            String tsi = tlvModel == null ? null : tlvModel.getValue();
            if (tsi != null) {
                sb.append("9B02").append(tsi);//TSI
            } else {
                sb.append("9B00");
            }

            tlvModel = tlvmap.get("9F36");
            if (tlvModel != null) {
                sb.append("9F3602").append(tlvModel.getValue());//ATC
            } else {
                sb.append("9F3600");
            }

            tlvModel = tlvmap.get("82");
            if (tlvModel != null) {
                sb.append("8202").append(tlvModel.getValue());//AIP
            } else {
                sb.append("8200");
            }


            tlvModel = tlvmap.get("9F37");
            if (tlvModel != null) {
                sb.append("9F3704").append(tlvModel.getValue());//UN
            } else {
                sb.append("9F3700");
            }


            TlvModel tlvAppName = tlvmap.get("50");
            if (tlvAppName != null) {
                String appName = tlvAppName.getValue();
                int len = appName.length();
                // The length rounds up for an odd number of characters. For example, 9 characters
                // give a length of 5, written "05", while the value is appended unchanged.
                if (len % 2 == 0) {
                    len = len / 2;
                } else {
                    len = len / 2 + 1;
                }
                String len2Str = ISO8583Utile.StringFillLeftZero(Integer.toHexString(len).toUpperCase(), 2);
                sb.append("50").append(len2Str).append(appName);
            } else {
                sb.append("5000");
            }

            result = sb.toString();
        } catch (Exception e) {
            result = "";
            MeA.e("TC value error data:" + TCvalue);
        }
        MeA.i("field55 for sign:" + result);
        return result;
    }

    /**
     * Decides whether location data should be sent now, and records the current time as the last
     * send whenever it returns true. An empty saved time, or one from an earlier day, always
     * sends. The saved value is split on a space into a date part and a time part.
     */
    private boolean needSendBaseStationInfo() {
        String sendTime = AppContext.getLastLocateTime();
        MeA.i("field63 sendTime:" + sendTime);
        if ("".equals(sendTime)) {
            AppContext.setLastLocateTime(this);
            MeA.i("no send time saved! sending..");

            return true;
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String nowDate = sdf.format(new Date());

            String sendDate = sendTime.split(" ")[0];

            if (!nowDate.equals(sendDate)) {
                AppContext.setLastLocateTime(this);
                MeA.i("no current day! sending..");
                return true;
            } else {
                sdf = new SimpleDateFormat("HH:mm:ss", Locale.US);

                Date sendTimed = null;
                Date nowTimed = null;
                Date timeCompare18 = null;
                Date timeCompare12 = null;
                Date timeCompare06 = null;
                try {
                    // The time of day is reformatted and parsed on its own, so all five Dates
                    // share the same base day and compare by time alone.
                    sendTimed = sdf.parse(sendTime.split(" ")[1]);
                    nowTimed = sdf.parse(sdf.format(new Date()));
                    timeCompare18 = sdf.parse("18:00:00");
                    timeCompare12 = sdf.parse("12:00:00");
                    timeCompare06 = sdf.parse("06:00:00");
                } catch (ParseException e) {
                    MeA.e("Trading-6", e);
                }

                // Date.compareTo returns -1 when the threshold is earlier than the compared time.
                // For example, a last send at 10:30 falls past the 06:00 check, and a current time
                // of 13:00 is past 12:00, so it records and returns true. A last send exactly at
                // 18:00:00 is not after 18:00 and falls to the next check.
                if (timeCompare18.compareTo(sendTimed) == -1) {
                    MeA.i("send time > 18:00!");
                    return false;
                } else if (timeCompare12.compareTo(sendTimed) == -1) {
                    if (timeCompare18.compareTo(nowTimed) == -1) {
                        AppContext.setLastLocateTime(this);
                        MeA.i("send time 12:00 - 18:00 and now time > 18:00 sending..");
                        return true;
                    } else {
                        MeA.i("send time 12:00 - 18:00 and now time < 18:00");
                        return false;
                    }
                } else if (timeCompare06.compareTo(sendTimed) == -1) {
                    if (timeCompare12.compareTo(nowTimed) == -1) {
                        AppContext.setLastLocateTime(this);
                        MeA.i("send time 06:00 - 12:00 and now time > 12:00  sending..");
                        return true;
                    } else {
                        MeA.i("send time 06:00 - 12:00 and now time < 12:00");
                        return false;
                    }
                } else {
                    // A last send at or before 06:00 today never triggers another send today.
                    return false;
                }
            }
        }
    }

    /**
     * Clears the shared result fields and then asks the reader for a MAC over the source with
     * sixteen '0' hex digits (eight zero bytes) appended. It then blocks the calling thread while
     * polling. A reader error makes it throw the unchecked IllegalStateException. When no result
     * arrives within the limit, it returns null.
     */
    @Override
    public String generateMacWithPos(String macXORSource) {
        oldMac = null;
        mac = null;
        macFailed = false;
        byte[] ss = MeTools.hexString2ByteArray(macXORSource + "0000000000000000");

        AppContext.dlController.calculateMac(ss, new CalcMacListener() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                macFailed = true;
                MeA.i("计算mac失败:" + errorCode + "," + errorMsg);
            }

            @Override
            public void onCalcMacSucc(byte[] mac) {
                oldMac = DCCharUtils.showResult16Str(mac);
                MeA.i("get mac:" + oldMac);
            }
        });

        MeA.i("++++++++++++++++++ macXORSource MFTrading ------->  " + macXORSource + "  oldMac -----> " + oldMac);

        // Polls every 200 ms for up to 101 counted tries, about 20 s. Both values are cleared
        // first, so any result counts. Interrupted sleeps are not counted.
        int i = 0;
        while (i <= 100) {
            try {
                Thread.sleep(200);
                if (macFailed) {
                    throw new IllegalStateException("MAC calculation failed");
                }
                if (oldMac != null) {
                    // The result is copied into mac so that the value returned is the one seen by
                    // this poll, even if the callback fires again later.
                    mac = oldMac;
                    break;
                }
                i++;
            } catch (InterruptedException e) {
                // an interrupted wait is not counted
            }
        }

        return mac;
    }

    /**
     * Shows UIKcSuccessOrFail in the "fail" state with the given reason and closes this screen.
     * Several paths (handler, timer, startBusiness) end here.
     */
    private void tradeFailedStatus(String reason) {
        AppContext.updateOrders = true;
        sending = false;
        Intent intent = new Intent(this, UIKcSuccessOrFail.class);
        intent.putExtra("state", "fail");
        intent.putExtra("errMsg", reason);
        startActivity(intent);
        finish();
    }

    /**
     * Only the seconds label is bound. MyCountDown writes into it.
     */
    private void setupView() {
        second = (TextView) findViewById(R.id.second);
    }

    //点击刷卡继续
    @Override
    public void onClick(View v) {
        // swipe_continue returns to the card screen. VIP flags "S" and "Y" open the VIP variant
        // with its content text. contact only shows a dialog and stays on this screen.
        switch (v.getId()) {
            case R.id.swipe_continue:
                if(TextUtils.equals("S", AppContext.getVipFlag())||TextUtils.equals("Y", AppContext.getVipFlag())){
                    startActivity(new Intent(this, ConsumeScreenVip.class).putExtra("content", AppContext.getVipContent()));
                }else{
                    startActivity(new Intent(this, ConsumeScreen.class));
                }
                finish();
                break;
            case R.id.contact:
                ContactDialog contactDialog = new ContactDialog(this,R.style.check_device_dialog);
                contactDialog.show();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed and do nothing. Back shows a "trading" toast while a request is
        // in flight. Otherwise it returns to the card screen, using the same VIP rule as onClick.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                break;
            case KeyEvent.KEYCODE_BACK:
                if (sending) {
                    MeTools.showToast(DLKcTrading.this, getString(R.string.trading));
                } else {
                    if(TextUtils.equals("S", AppContext.getVipFlag())||TextUtils.equals("Y", AppContext.getVipFlag())){
                        startActivity(new Intent(this, ConsumeScreenVip.class).putExtra("content", AppContext.getVipContent()));
                    }else{
                        startActivity(new Intent(this, ConsumeScreen.class));
                    }
                    finish();
                }

                break;
            default:
                return super.onKeyDown(keyCode, event);
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        if (null != mc) {
            mc.cancel();
        }
        // Dropping the handler reference here means a message posted after destruction cannot
        // reach this activity's handleMessage.
        handler = null;
        super.onDestroy();
    }

    /**
     * Counts down once per second over the 60 seconds set in startBusiness, and fails the trade
     * with a timeout message when it reaches zero.
     */
    class MyCountDown extends CountDownTimer {
        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // The local variable shadows the second field, so the label is reached through
            // DLKcTrading.this. For example, 59400 ms remaining shows "59".
            long second = millisUntilFinished / 1000;

            DLKcTrading.this.second.setText("" + second);
        }

        @Override
        public void onFinish() {
            second.setText("0");
            if (null != mc) {
                mc.cancel();
            }
            tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
        }
    }
}
