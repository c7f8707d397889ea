/*
 * Runs one card-stored-value purchase and then moves the user on to signing or to a result screen.
 * onCreate checks the network and the card-reader link, starts a 60-second countdown, and runs
 * sendTradeData on a worker thread. sendTradeData fills an ISO 8583 purchase request from
 * AppContext, encodes it with this activity as its InteractWithPos, sends it through
 * BusinessKcAccountImol and decodes the reply. Every outcome is posted as a message code to
 * handler, which works on the main thread. On approval, IC cards first pass the issuer data back
 * to the reader, build the sign-slip field 55 from the returned TC data and stop the PBOC session
 * before ICSign opens; magnetic cards go straight to ICSign. The sending flag, shared by the
 * worker thread, handler and back key, blocks leaving the page while a request is in flight.
 */
package com.lansavex.bramelin.mobile.ui.ic;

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

import com.dornenex.pos.OnlineDataProcessResult;
import com.dornenex.pos.PBOCOnlineData;
import com.dornenex.pos.listener.CalcMacListener;
import com.dornenex.pos.listener.PBOCOnlineDataProcessListener;
import com.dornenex.pos.listener.PBOCStopListener;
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

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * 卡储交易状态页面
 *
 */
public class ICKcTrading extends Activity implements View.OnClickListener, InteractWithPos {

    /**
     * Message codes handled by handler; TRADE_AFTER_FAILED covers a failure in the card-reader
     * step after the host has already approved.
     */
    private static final int TRADE_SUCCESS = 100;
    private static final int TRADE_FAILED = -100;
    private static final int TRADE_AFTER_FAILED = -101;
    private static final int TIME_OUT = -200;
    private static final int MAC_ERROR_PHONE = -600;
    private static final int MAC_ERROR_MSG8583 = -700;
    private static final int START_SIGN = 300;
    /**
     * Starts as "99" and is replaced only when a host reply is decoded; it is later passed to the
     * IC card as the authorisation response code.
     */
    private String responseCode = "99";
    /**
     * Field 55 data from the host reply, passed to the reader in tradeSuccessProcess as both
     * constructor arguments and the online data.
     */
    private String ICSystemRelated;
    /**
     * True while the request is in flight; onKeyDown reads it to block the back key, and handler
     * and every failure path set it false.
     */
    private boolean sending = true;
    private MyCountDown mc;
    private TextView countDown;
    private TextView second;
    /**
     * Together with dateSettlement, sent to ICSign both on its own and as part of uniqueSrc.
     */
    private String retrievalReferenceNumber;
    private String dateSettlement;
    /**
     * Hex form of the IC data the reader returns after online processing; makeSignIC55 parses it.
     */
    private String TCvalue;
    private String field55ForSign;
    private String mac = null;
    /**
     * Written by the reader's callback thread and read by the thread polling in
     * generateMacWithPos, so both fields are volatile to keep writes visible across threads.
     */
    private volatile String oldMac = null;
    private volatile boolean macFailed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_transaction_layout);
        // setupView must run first, because the countdown started in startBusiness writes to the
        // seconds label on every tick.
        setupView();
        startBusiness();
    }

    /**
     * Checks the network first and the IC reader link second; either failure opens the result
     * screen at once, without starting the timer or a thread.
     */
    private void startBusiness() {
        if (MeTools.isNetAvail(this)) {
            if (MeTools.checkBtLink(MeDevizeType.IC)) {
                // 60000 ms with a 1000 ms tick, so the label counts down once a second and
                // onFinish shows a timeout failure unless handler cancels the timer first.
                mc = new MyCountDown(60000, 1000);
                mc.start();
                sending = true;
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            sendTradeData();
                        }catch(Exception e){
                            // Any exception that escapes sendTradeData is reported as a failure
                            // carrying the code ":E45".
                            UIHelper.sendMsgToHandler(handler,TRADE_FAILED,":E45");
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
     * Runs on the worker thread and blocks on the network call; it only posts codes to handler and
     * never touches views directly.
     */
    private void sendTradeData() {
        ExtendPayBean extendPayBean = new ExtendPayBean();
        UnionPayBean   unionPayBean = new UnionPayBean();

        // Transaction Type
        extendPayBean.setTransType(TransType.PURCHASE);
        //3 Processing Code and sub-fields
        unionPayBean.setProcessCode("000000");

        //4 Amount, Transaction
        unionPayBean.setAmount(AppContext.amount);

        //11 System Trace Audit Number
        unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
        //22 Point of Service Entry Mode
        //磁条卡pin 021
        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
            //若没有PIN
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                // An all-F PIN block is treated as no PIN entered, so no PIN or security control
                // info is set.
                unionPayBean.setPosEntryModeCode("022");
            } else {
                // A PIN was entered, so the PIN block and security control info travel with the
                // request.
                unionPayBean.setPosEntryModeCode("021");
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
        } else if ("IC_CARD".equals(AppContext.cardType)) {
            //若没有PIN，无密码
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                unionPayBean.setPosEntryModeCode("052");
            } else {
                unionPayBean.setPosEntryModeCode("051");
                //固定参数12
                unionPayBean.setPosPinCaptureCode("12");
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
            // Only IC cards carry PAN, expiry, card sequence number and the card's field 55; a
            // card type other than MAGNETIC_CARD or IC_CARD gets no entry mode at all.
            unionPayBean.setPan(AppContext.debitCardNoField2);
            unionPayBean.setDateExpiration(AppContext.validity);
            unionPayBean.setCardSequenceNumber(AppContext.panSerial);
            unionPayBean.setICSystemRelated(AppContext.field55);
            unionPayBean.setNetMngInfoCode("000");
            unionPayBean.setTerminalAbility("5");
            unionPayBean.setCardConditionCode("0");
        }

        //25 Point of Service Condition Code
        unionPayBean.setPosConditionCode("00");
        // Track 2 Data
        unionPayBean.setTrack2(AppContext.track2Data);
        //41 Card Acceptor Terminal Identification
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        //42 Card Acceptor Identification
        unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
        //49 Currency Code
        unionPayBean.setCurrencyCode("156");
        //60 Basic Consumption Requests
        unionPayBean.setMsgTypeCode("22");
        // 批次号
        unionPayBean.setBatchNo(AppContext.batchNo);
        //Operator
        unionPayBean.setOperator("01 ");
        //63  Custom Field
        unionPayBean.setCustomField632(AppContext.getLocateData());

        // Both beans are built before encoding, so every field has to be set above this point.
        extendPayBean.setUnionPayBean(unionPayBean);
        try {
            // Passing this as the second argument is how the encoder reaches generateMacWithPos,
            // which blocks while the reader computes the MAC.
            byte[] sendData = PosMessageEncoder.encoding(extendPayBean,this);
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 =  AppContext.getDevUniqueID();
            requestTransBean.loginKey =  AppContext.getLoginKey();
            requestTransBean.macKey =  AppContext.getMacKey();
            requestTransBean.operatorCode=AppContext.getOperatorCode();

            requestTransBean.setData(sendData);
            BusinessKcAccountImol businessTransImpl = new BusinessKcAccountImol();
            // timeTrace first holds the start time and then becomes the elapsed time; a start of
            // 1000 ms and an end of 1350 ms leave 350.
            AppContext.timeTrace = System.currentTimeMillis();
            ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);
            AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;
            // Two response codes are checked: the outer one from the transport layer and the inner
            // one from the decoded 8583 message. The trade counts as approved only when both are
            // "00".
            if ("00".equals(responseTransBean.responseCode)) {
                UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583,this);
                responseCode = resBean.responseCode;
                ICSystemRelated = resBean.ICSystemRelated;
                if ("00".equals(responseCode)) {
                    dateSettlement = resBean.getDateSettlement();
                    // Missing settlement data or reference numbers are replaced with fixed
                    // literals, so uniqueSrc in beginSignProcess never contains "null".
                    dateSettlement = dateSettlement == null ? "1111" : dateSettlement;
                    retrievalReferenceNumber = resBean.getRetrievalReferenceNumber();
                    retrievalReferenceNumber = retrievalReferenceNumber == null ? "203671381757" : retrievalReferenceNumber;
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else {
                    // A host decline is turned into text through mEMsgCodeMap using the inner
                    // response code.
                    String errorMsg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
                    MeA.i("debug-98 errorMsg:" + errorMsg);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
                }
                //返回手机通讯错误
            } else if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)) {
                MeA.e("Trading-0");
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else {
                //其它
                MeA.e("Trading-1");
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
            }
        } catch (TimeOutException e) {
            MeA.e("Trading-2",e);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            MeA.e("Trading-3",e);
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception e) {
            MeA.e("Trading-4",e);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
        }
    }

    /**
     * 交易成功后的处理
     */
    private void tradeSuccessProcess() {
        // Called from handler on the main thread, so the reader call for IC cards is moved to a
        // new thread.
        if ("IC_CARD".equals(AppContext.cardType)) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        PBOCOnlineData onlineData = new PBOCOnlineData(ICSystemRelated, ICSystemRelated);
                        onlineData.setAuthRespCode(responseCode);
                        onlineData.setOnlineData(ICSystemRelated);
                        MeA.i("responseCode:" + responseCode + "ICSystemRelated:" + ICSystemRelated);
                        onlineProcessSucc(onlineData);
                    } catch (Exception e) {
                        // Only an exception thrown while the request is being set up reaches this
                        // point; errors the reader reports later go through the listener in
                        // onlineProcessSucc instead.
                        UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":E48") + getString(R.string.error_conform_order));
                    }
                }
            }.start();
        } else {
            beginSignProcess();
        }
    }

    /**
     * 执行交易结果给IC卡
     */
    private void onlineProcessSucc(PBOCOnlineData onlineData) {
        // Every listener outcome ends in START_SIGN, so signing still happens when the reader
        // reports an error or returns no data; field55ForSign is then left empty and
        // beginSignProcess falls back to AppContext.field55.
        AppContext.AcApi.acI21bOnlineDataProcess(onlineData,new PBOCOnlineDataProcessListener() {
            @Override
            public void onError(int i, String s) {
                UIHelper.sendMsgToHandler(handler, START_SIGN);
            }

            @Override
            public void onPBOCOnlineDataProcess(OnlineDataProcessResult data) {
                byte[] iCData = data.getiCCardData();
                if (iCData == null) {
                    UIHelper.sendMsgToHandler(handler, START_SIGN);
                } else {
                    // 获取到的值为TC的报文
                    TCvalue = ISO8583Utile.bytesToHexString(iCData);
                    MeA.i("onPBOCOnlineDataProcess,TCvalue length：" + TCvalue.length());
                    // 构造生成签购单的55域
                    field55ForSign = makeSignIC55();

                    // 调用此接口中止交易，然后启动签名
                    AppContext.AcApi.acI21bPBOCStop(new PBOCStopListener() {
                        @Override
                        public void onPBOCStopSuccess() {
                            MeA.i("emv end..");
                            UIHelper.sendMsgToHandler(handler, START_SIGN);
                        }

                        @Override
                        public void onError(int i, String s) {
                            MeA.i("交易失败2：" + i + s);
                            UIHelper.sendMsgToHandler(handler, START_SIGN);
                        }
                    });
                }
            }
        });
    }

    /**
     * 异常或成功时的签名
     */
    private void beginSignProcess() {
        // Reached only after host approval. updateOrders is set here and also on every failure
        // screen.
        AppContext.updateOrders = true;
        //进入签名页面
        Intent intent = new Intent(this, ICSign.class);
        if ("IC_CARD".equals(AppContext.cardType)) {
            // TextUtils.isEmpty covers both a null value (no TC data came back) and an empty
            // string (makeSignIC55 failed); in either case the field 55 read from the card is used
            // instead.
            if (TextUtils.isEmpty(field55ForSign)) {
                //加入判空处理
                intent.putExtra("field55ForSign", AppContext.field55);
            } else {
                intent.putExtra("field55ForSign", field55ForSign);
            }
        }
        // The two values are joined with no separator, so a 4-character settlement value and a
        // 12-character reference give a 16-character uniqueSrc.
        intent.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
        intent.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
        // The timer is cancelled before this activity finishes, so its onFinish cannot open a
        // timeout screen over ICSign.
        if (mc != null) mc.cancel();
        intent.putExtra("activity_flag", "kc");
        startActivity(intent);
        finish();
    }

    /**
     * Used for host and network failures; it clears sending and cancels the timer, then shows the
     * failure screen.
     */
    private void tradeFailedProcess(String errorMsg) {
        sending = false;
        tradeFailedStatus(errorMsg);
        if (mc != null) mc.cancel();
    }

    /*
     * 生成签名用的55域
     */
    private String makeSignIC55() {
        String field55 = "";
        try {
            StringBuilder sb = new StringBuilder();
            if (TCvalue == null) {
                return field55;
            }
            Map<String, TlvModel> tlvmap = TlvTools.builderTlvMap(TCvalue);
            TlvModel tlv9F26 = tlvmap.get("9F26");
            if (tlv9F26 != null) {
                // The fixed length bytes (08, 05, 02, 04) are written as given, and the value
                // taken from the map is appended after them.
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
                // The value is already hex, and the length prefix is its byte count. For example,
                // a value of "A0000003330101" gives the prefix "07".
                String AID = tlv4f.getValue();
                int len = AID.length() / 2;
                String lenStr = ISO8583Utile.StringFillLeftZero(Integer.toHexString(len).toUpperCase(), 2);
                sb.append("4F");
                sb.append(lenStr);
                sb.append(AID);
            } else {
                sb.append("4F00");
            }
            //卡序列号
            TlvModel tlv5F34 = tlvmap.get("5F34");
            String panSn = tlv5F34 == null ? null : tlv5F34.getValue();
            if (panSn != null) {//卡序列号固定字段长度补零
                sb.append("5F3402");
                // The card sequence number is left-filled with zeros to four hex characters, which
                // matches the declared length of 02: "1" becomes "0001".
                sb.append(ISO8583Utile.StringFillLeftZero(panSn, 4));
            } else {
                sb.append("5F3400");
            }
            TlvModel tlv9B = tlvmap.get("9B");
            String tsi = tlv9B == null ? null : tlv9B.getValue(); //此值本身就是hex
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
                // An odd hex length is rounded up to whole bytes, so 7 characters give 4 and 8
                // characters also give 4; 16 bytes is written as the length "10".
                int len = appName.length(); //hex串长度
                if (len % 2 == 0) {
                    len /= 2;
                } else {
                    len = len / 2 + 1;
                }
                String lenStr = ISO8583Utile.StringFillLeftZero(Integer.toHexString(len).toUpperCase(), 2);
                sb.append("50");
                sb.append(lenStr);
                sb.append(appName);
            } else {
                sb.append("5000");
            }
            field55 = sb.toString();
        } catch (Exception e) {
            // A TCvalue that cannot be parsed also gives "", which beginSignProcess treats the
            // same as no TC data.
            field55 = "";
            MeA.e("TC value error data");
        }
        MeA.i("field55 for sign length:" + field55.length());
        return field55;
    }

    /**
     * Returns true and saves the current time as the last locate time when no time is stored or
     * the stored date (the first space-separated part) is not today. On the same day, the result
     * depends on time of day: a send after 18:00 gives false, a send between 12:00 and 18:00 gives
     * true only once it is past 18:00, a send between 06:00 and 12:00 gives true only once it is
     * past 12:00, and an earlier send gives false.
     */
    private boolean needSendBaseStationInfo() {
        boolean b = true;
        String sendTime = AppContext.getLastLocateTime();
        MeA.i("field63 sendTime:" + sendTime);
        if ("".equals(sendTime)) {
            //没有时间保存，发送
            AppContext.setLastLocateTime(this);
            MeA.i("no send time saved! sending..");
        } else {
            // The date is compared as a yyyy-MM-dd string, so the stored value is expected in the
            // form date, space, then HH:mm:ss.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String nowDate = sdf.format(new Date());
            String sendDate = sendTime.split(" ")[0];
            SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss", Locale.US);
            Date sendTimed = null, nowTimed = null;
            Date timeCompare18 = null, timeCompare12 = null, timeCompare06 = null;
            if (!nowDate.equals(sendDate)) {
                //不是当前日，发送
                AppContext.setLastLocateTime(this);
                MeA.i("no current day! sending..");
            } else {
                //当前日
                try {
                    // Every time is parsed with the same HH:mm:ss format, so all of them fall on
                    // the same base day and compareTo compares time of day alone.
                    sendTimed = sdf1.parse(sendTime.split(" ")[1]);
                    String nowTime = sdf1.format(new Date());
                    nowTimed = sdf1.parse(nowTime);

                    timeCompare18 = sdf1.parse("18:00:00");
                    timeCompare12 = sdf1.parse("12:00:00");
                    timeCompare06 = sdf1.parse("06:00:00");
                } catch (ParseException e) {
                    MeA.e("Trading-6",e);
                }
                //compare返回-1小于，1大于
                if (timeCompare18.compareTo(sendTimed) == -1) {
                    //大于18点，不发
                    b = false;
                    MeA.i("send time > 18:00!");
                } else if (timeCompare12.compareTo(sendTimed) == -1) {
                    //是否大于18点
                    if (timeCompare18.compareTo(nowTimed) == -1) {
                        AppContext.setLastLocateTime(this);
                        MeA.i("send time 12:00 - 18:00 and now time > 18:00 sending..");
                    } else {
                        b = false;
                        MeA.i("send time 12:00 - 18:00 and now time < 18:00");
                    }
                } else if (timeCompare06.compareTo(sendTimed) == -1) {
                    //是否大于12点
                    if (timeCompare12.compareTo(nowTimed) == -1) {
                        AppContext.setLastLocateTime(this);
                        MeA.i("send time 06:00 - 12:00 and now time > 12:00  sending..");
                    } else {
                        b = false;
                        MeA.i("send time 06:00 - 12:00 and now time < 12:00");
                    }
                } else {
                    b = false;
                }
            }
        }
        return b;
    }

    /**
     * Created on the main thread, so its results are handled on the UI thread. Each message first
     * clears sending and cancels the countdown, so once a result arrives the timer can no longer
     * produce a timeout screen. A code not listed in the switch does only those two steps.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            sending = false;
            if (mc != null) mc.cancel();
            switch (msg.what) {
                case TRADE_FAILED:
                    tradeFailedProcess(msg.obj == null ? "" : (String) msg.obj);
                    break;
                case TRADE_SUCCESS:
                    // tradeSuccessProcess can post START_SIGN or TRADE_AFTER_FAILED back to this
                    // same handler, so one approval can lead to a second message.
                    tradeSuccessProcess();
                    break;
                case TRADE_AFTER_FAILED:
                    tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
                    break;
                case START_SIGN:
                    beginSignProcess();
                    break;
                case TIME_OUT:
                    tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
                    break;
                case MAC_ERROR_MSG8583:
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                    break;
                case MAC_ERROR_PHONE:
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                    break;
            }
        }
    };

    @Override
    public String generateMacWithPos(String macXORSource) {
        mac = null;
        oldMac = null;
        macFailed = false;
        AppContext.AcApi.acI21bCalculateMac(MeTools.hexString2ByteArray(macXORSource + "0000000000000000"), new CalcMacListener() {
            @Override
            public void onCalcMacSucc(byte[] bytes) {
                try {
                    // The reader's reply bytes are read as ASCII text, and that text is returned
                    // as the MAC.
                    oldMac = new String(bytes, "US-ASCII");
                } catch (UnsupportedEncodingException e) {
                }
                MeA.i("get mac:" + oldMac);
            }

            @Override
            public void onError(int i, String s) {
                MeA.i("计算mac失败:" + i + "," + s);
                macFailed = true;
            }
        });
        // 轮询等待设备回调返回新的mac
        int count = 0;
        // Polls every 200 ms for at most 101 rounds, so the calling thread blocks for up to about
        // 20 s and must not be the main thread, and stops early if the device reports an error.
        // If no MAC arrives, null is returned.
        while (count <= 100) {
            try {
                Thread.sleep(200);
                MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);
                // A MAC that has arrived is checked before the error flag, so if both are set the
                // MAC is returned.
                if (oldMac != null) {
                    mac = oldMac;
                    break;
                } else if (macFailed) {
                    break;
                } else {
                    count++;
                }
            } catch (InterruptedException e) {
                sending = false;
            }
        }
        MeA.i("generate mac: " + mac);
        return mac;
    }

    /**
     * Opens the result screen with state "fail" and the given message, then finishes this
     * activity. Every failure path, including timeout, ends here.
     */
    private void tradeFailedStatus(String errMsg) {
        AppContext.updateOrders = true;
        sending = false;
        Intent intent = new Intent(this, UIKcSuccessOrFail.class);
        intent.putExtra("state", "fail");
        intent.putExtra("errMsg", errMsg);
        startActivity(intent);
        finish();
    }


    /**
     * An inner class, so it can reach the seconds label and tradeFailedStatus of the activity that
     * created it.
     */
    class MyCountDown extends CountDownTimer {
        /**
         * @param millisInFuture    总计时长
         * @param countDownInterval 时间间隔
         */
        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            second.setText("0");
            if (mc != null) mc.cancel();
            // A timeout shows the same message as a TIME_OUT from the network layer, and
            // tradeFailedStatus also clears sending.
            tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the remainder, so 59500 ms shows as 59.
            long l = millisUntilFinished / 1000;
            second.setText(l + "");
        }

    }

    private void setupView() {
        second = (TextView) findViewById(R.id.second);
    }

    @Override
    public void onClick(View v) {
        // swipe_continue goes back to the purchase screen, using the VIP version with the stored
        // VIP content when the VIP flag is "S" or "Y".
        switch (v.getId()) {
            case R.id.swipe_continue:
                if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
                    Intent intent = new Intent(this, ConsumeScreenVip.class);
                    intent.putExtra("content", AppContext.getVipContent());
                    startActivity(intent);
                } else {
                    startActivity(new Intent(this, ConsumeScreen.class));
                }
                finish();
                break;
            case R.id.contact:
                ContactDialog contactDialog = new ContactDialog(this, R.style.check_device_dialog);
                contactDialog.show();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The volume keys are consumed and do nothing on this page.
        if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) {
            return true;
        }
        if (KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
            return true;
        }
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // While a request is in flight, the back key only shows a toast. After that it returns
            // to the same purchase screen as swipe_continue.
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
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer here stops onFinish from opening a failure screen after this
        // activity is gone.
        if (mc != null) mc.cancel();
        handler = null;
        super.onDestroy();
    }
}
