/*
 * Runs one card purchase for the quick-trade flow. It checks the network and the card reader link,
 * builds an ISO 8583 purchase from values held in AppContext, sends it on a background thread and
 * routes the outcome back to the main thread through a Handler. A 60-second countdown runs
 * alongside and fails the trade if it expires first. On approval, IC cards go through a second
 * PBOC authorisation on the reader before the signature screen opens, while magnetic cards go
 * straight to it; failures end the reader session for IC cards and open the failure screen. Reply
 * values and chip data are stored in fields by the send thread or reader callbacks and read later
 * when the next screen is started.
 */
package com.bramelin.mobile.ui.dralero;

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

import com.dralero.lefumpos.MPOSControllerCallback;
import com.dralero.mpos.util.StringUtil;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.LefuLogger;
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
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 快捷交易
 */
public class STKcTrading extends Activity implements View.OnClickListener, InteractWithPos {

    //主线程消息
    private static final int START_SIGN = 300; //s开始签名
    /**
     * Message codes posted to handler; START_SIGN and TRADE_SUCCESS lead toward the signature
     * screen, and every negative code ends in tradeFailedStatus with its own reason text.
     */
    private static final int TRADE_SUCCESS = 100; // 交易成功
    private static final int TRADE_FAILED = -100; // 交易失败
    private static final int TRADE_AFTER_FAILED = -101; // 交易失败后处理
    private static final int MAC_ERROR_MSG8583 = -700; // 计算MAC异常
    private static final int MAC_ERROR_PHONE = -600; // 交易异常
    private static final int TIME_OUT = -200; // 超时交易失败


    /**
     * Keeps "99" until an ISO 8583 reply is decoded; its bytes are later handed to the reader in
     * the second PBOC step.
     */
    private String responseCode = "99"; // 交易返回应答码
    /**
     * Set from the decoded reply and converted to bytes for the second PBOC call, which only IC
     * cards make.
     */
    private String ICSystemRelated;// ic卡以其他字段
    /**
     * True while a request is outstanding, and the back key is refused while it is set;
     * handleMessage and tradeFailedStatus clear it.
     */
    private boolean sending = true;
    private String mac = null;
    /**
     * oldMac is written by the reader callback thread and polled by the thread waiting in
     * generateMacWithPos, so it is volatile; mac is the value that method returns.
     */
    private volatile String oldMac = null;

    /**
     * Runs on the main thread for each result posted by the send thread, the reader callbacks or
     * tradeFailedProcess. Clearing sending and cancelling the countdown first keeps the timer from
     * raising a second, timeout failure once a result has arrived.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            sending = false;
            if (mc != null) {
                mc.cancel();
            }
            switch (msg.what) {
                case START_SIGN:
                    beginSignProcess();
                    break;
                case TRADE_SUCCESS:
                    //银联交易成功
                    tradeSuccessProcess();
                    break;
                case TRADE_FAILED:
                    //银联交易失败，需要关闭交易设备
                    tradeFailedProcess();
                    // The error text travels in msg.obj; a null obj gives an empty reason.
                    tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
                    break;
                // Shows the failure without calling tradeFailedProcess again, so a failure while
                // ending the reader session does not start another end-session thread.
                case TRADE_AFTER_FAILED:
                    tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
                    break;
                case MAC_ERROR_PHONE:
                    tradeFailedProcess();
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                    break;
                case MAC_ERROR_MSG8583:
                    tradeFailedProcess();
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                    break;
                case TIME_OUT:
                    tradeFailedProcess();
                    tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
                    break;
            }
        }
    };
    /**
     * Field 55 rebuilt from the reader's TC data for the signature screen; stays null or empty
     * when no TC data came back.
     */
    private String field55ForSign;
    /**
     * Hex form of the TC data returned by the second PBOC step, parsed as TLV by makeSignIC55.
     */
    private String TCvalue;
    /**
     * Settlement date and retrieval reference number come only from an approved reply and are
     * joined into uniqueSrc for the signature screen.
     */
    private String dateSettlement;
    private String retrievalReferenceNumber; //检索参考号

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_layout);
        // setupView binds the countdown label before startBusiness starts the timer whose ticks
        // write to it.
        setupView();
        startBusiness();
    }

    private void startBusiness() {
        // Each precondition failure opens the failure screen directly, before any timer or thread
        // is started.
        if (!Tools.isNetAvail(this)) {
            tradeFailedStatus(getString(R.string.network_not_connected));
            return;
        }
        // The reader must be a C821 linked over Bluetooth.
        if (!Tools.checkBtLink(DevizeType.C821)) {
            tradeFailedStatus(getString(R.string.device_out));
            return;
        }
        // 60 000 ms in total with a tick every 1 000 ms; onFinish fails the trade if no result has
        // cancelled the timer by then.
        mc = new MyCountDown(60000, 1000);
        mc.start();
        sending = true;
        // The network send and the MAC polling block, so they run off the main thread; any
        // exception escaping sendTradeData is reported as TRADE_FAILED with the text ":E45".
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
    }

    private MyCountDown mc;

    private TextView countDown, second;

    /**
     * 发送交易数据
     */
    private void sendTradeData() {
        // Fills an ExtendPayBean that wraps a UnionPayBean purchase from AppContext values, sends
        // it, and posts one handler message describing the outcome.
        ExtendPayBean epb = new ExtendPayBean(); //请求银联层外围包
        UnionPayBean upb = new UnionPayBean(); // 银联报文
        epb.setTransType(TransType.PURCHASE);

        //设置交易类型
        upb.setProcessCode("000000");//消费
        upb.setAmount(AppContext.amount);//	交易金额
        upb.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);

        //磁条卡
        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
            // When the pin block equals the all-F value, no PIN or security control info is put in
            // the request.
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {   //鼓励刷卡
                upb.setPosEntryModeCode("022");
            } else {//非鼓励刷卡
                upb.setPosEntryModeCode("021");
                upb.setPin(AppContext.pinBlock);
                upb.setSecurityControlInfo("2000000000000000");
            }
        } else if ("IC_CARD".equals(AppContext.cardType)) {
            //ic卡
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {   //鼓励刷卡
                upb.setPosEntryModeCode("052");
            } else {//非鼓励刷卡
                upb.setPosEntryModeCode("051");
                upb.setPosPinCaptureCode("12");
                upb.setPin(AppContext.pinBlock);
                upb.setSecurityControlInfo("2000000000000000");
            }
            // IC cards also carry the PAN, expiry, card sequence number and the chip data held in
            // AppContext.field55.
            upb.setPan(AppContext.debitCardNoField2);
            upb.setDateExpiration(AppContext.validity);
            upb.setCardSequenceNumber(AppContext.panSerial);
            upb.setICSystemRelated(AppContext.field55);
            upb.setNetMngInfoCode("000");
            upb.setTerminalAbility("5");
            upb.setCardConditionCode("0");
        }
        // Fields set for every card type, including track 2, terminal and merchant codes, batch
        // number and location data.
        upb.setPosConditionCode("00");
        upb.setTrack2(AppContext.track2Data); // 磁道2
        upb.setCardAcceptorTerminalId(AppContext.getTerminalCode());    //POS机终端编号 8个字节
        upb.setCardAcceptorId(AppContext.getStoreCode());    //商户编号 15个字节
        upb.setCurrencyCode("156");//人民币
        upb.setMsgTypeCode("22");//消费类型
        upb.setBatchNo(AppContext.batchNo);  //批次号 6位
        upb.setOperator("01 ");  //操作员代码 4个字节 01操作员
        upb.setCustomField632(AppContext.getLocateData());  //基站定位信息
        epb.setUnionPayBean(upb); // 把银联报文设置到外围包


        try {
            // The encoder receives this activity as its InteractWithPos, and generateMacWithPos
            // blocks while polling the reader, which is another reason this method must stay off
            // the main thread.
            byte[] sendData = PosMessageEncoder.encoding(epb, this);
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(sendData);
            BusinessKcAccountImol businessTransImpl = new BusinessKcAccountImol();

            // timeTrace first holds the start time and is then replaced by the elapsed
            // milliseconds of send, for example 1500 when the call took 1.5 s.
            AppContext.timeTrace = System.currentTimeMillis();
            ResponseTransBean br = businessTransImpl.send(requestTransBean);
            AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;

            // Two response codes are checked: br.responseCode is the platform result, and only
            // when it is "00" is the ISO 8583 body decoded for the bank's own response code.
            if ("00".equals(br.responseCode)) {
                UnionPayBean resBean = PosMessageDecoder.decoding(br.msg8583, this);
                responseCode = resBean.responseCode;
                ICSystemRelated = resBean.ICSystemRelated;

                if ("00".equals(responseCode)) {
                    dateSettlement = resBean.getDateSettlement();
                    // Missing values are replaced by fixed defaults so the uniqueSrc built from
                    // them never contains the text "null".
                    dateSettlement = dateSettlement == null ? "1111" : dateSettlement;
                    retrievalReferenceNumber = resBean.getRetrievalReferenceNumber();//检索参考号，原第37域
                    retrievalReferenceNumber = retrievalReferenceNumber == null ? "203671381757" : retrievalReferenceNumber;
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else {  // 银联返回错误消息给手机
                    // A bank decline is turned into readable text through msgCodeMap and sent as
                    // the failure reason.
                    String errorMsg = AppContext.msgCodeMap.getByCode(responseCode, CodeType.TRANS);
                    LefuLogger.info("debug-98 errorMsg:" + errorMsg);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
                }
            } else {
                // Platform codes "01" and "02" get the phone MAC message; every other non-"00"
                // platform code gets the generic error text.
                if ("01".equals(br.responseCode) || "02".equals(br.responseCode)) {
                    LefuLogger.error("Trading-0");
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
                } else {
                    LefuLogger.error("Trading-1");
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
                }
            }
        } catch (TimeOutException e) {
            // Each failure kind maps to its own handler code; a MacCheckException with errorType 1
            // selects the phone MAC message, any other errorType the 8583 MAC message.
            LefuLogger.error("Trading-2", e);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            LefuLogger.error("Trading-3", e);
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception e) {
            LefuLogger.error("Trading-4", e);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
        }
    }

    /**
     * 交易成功后的操作
     */
    private void tradeSuccessProcess() {
        // IC cards must let the reader finish the chip transaction with the bank's reply before
        // signing; magnetic cards go straight to signing.
        if ("IC_CARD".equals(AppContext.cardType)) {
            startSecondPBOC();// 开始进行二次PBOC授权，这里可以考虑再开一个线程
        } else {
            beginSignProcess();
        }
    }

    private void startSecondPBOC() {
        // 传入银联返回值
        AppContext.controller.secondPBOC(Tools.getBytes(responseCode), Tools.toByteArray(ICSystemRelated), new MPOSControllerCallback() {
            @Override
            public void onSecondPbocSuc(byte[] ICData) {
                // 传回TC值
                if (ICData == null) {
                    UIHelper.sendMsgToHandler(handler, START_SIGN);
                } else {  // 发送TC值给终端
                    // The TC bytes are kept as a hex string so makeSignIC55 can parse them as TLV.
                    TCvalue = ISO8583Utile.bytesToHexString(ICData);
                    LefuLogger.info("PBOC二次授权结果：" + TCvalue);
                    field55ForSign = makeSignIC55();
                    AppContext.controller.endPBOC(0, new MPOSControllerCallback() {
                        @Override
                        public void onEndPBOCSuc() {
                            LefuLogger.info("emv end..");
                            // The same message is shown on the reader for 3 whether ending the
                            // session succeeds or fails.
                            Tools.c821Show(getString(R.string.pos_show_warning_03), getString(R.string.pos_show_warning_05), 3);
                            UIHelper.sendMsgToHandler(handler, START_SIGN);
                        }

                        @Override
                        public void onError(int errCode, String errMsg) {
                            LefuLogger.info("二次授权结束err：" + errCode + errMsg);
                            Tools.c821Show(getString(R.string.pos_show_warning_03), getString(R.string.pos_show_warning_05), 3);
                            UIHelper.sendMsgToHandler(handler, START_SIGN);
                        }
                    });

                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                UIHelper.sendMsgToHandler(handler, START_SIGN);
            }
        });
    }

    /**
     * 开始签名页面
     */
    private void beginSignProcess() {
        // Marks the order list for refresh, passes chip data and reference values to STSign, then
        // closes this screen.
        AppContext.updateOrders = true; // 更新本地订单列表
        Intent i = new Intent(this, STSign.class);
        if ("IC_CARD".equals(AppContext.cardType)) {
            // Falls back to the card's original field 55 when no TC data was processed or
            // makeSignIC55 returned an empty string.
            if (TextUtils.isEmpty(field55ForSign)) {
                i.putExtra("field55ForSign", AppContext.field55);
            } else {
                i.putExtra("field55ForSign", field55ForSign);
            }
        }
        // With the defaults from sendTradeData this is 4 characters of settlement date followed by
        // 12 of reference number, 16 in all.
        i.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
        i.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
        // The timer is cancelled before leaving so its onFinish cannot open a failure screen after
        // signing has started.
        if (mc != null) {
            mc.cancel();
        }
        i.putExtra("activity_flag", "kc");
        startActivity(i);
        finish();
    }

    /**
     * 交易失败后的操作
     */
    private void tradeFailedProcess() {
        // 结束本次银联交易
        new Thread() {
            // Runs on its own thread and does not wait for the reader's answer; magnetic cards
            // need no reader step. Only an exception while starting endPBOC posts
            // TRADE_AFTER_FAILED.
            @Override
            public void run() {
                try {
                    // 卡交易失败后中断交易,磁条卡不给二次授权的情况
                    if ("IC_CARD".equals(AppContext.cardType)) {
                        // 结束交易这里可以不等返回，手机端已经返回
                        AppContext.controller.endPBOC(0, new MPOSControllerCallback() {
                            @Override
                            public void onEndPBOCSuc() {
                                // Shows the end-of-trade warning on the reader for 3.
                                Tools.c821Show(getString(R.string.pos_show_warning_04), getString(R.string.pos_show_warning_05), 3);

                            }

                            @Override
                            public void onError(int errCode, String errMsg) {
                                // A reader error while ending the session is only logged,
                                // because the failure screen has already been shown.
                                LefuLogger.error("endPBOC error:" + errCode + "," + errMsg);
                            }
                        });
                    }


                } catch (Exception e) {
                    LefuLogger.error("onlineDataProcess error:", e);
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":F51"));
                }
            }
        }.start();
    }


    // 由TC值组装签名用的55域
    private String makeSignIC55() {
        // Builds a TLV string from the TC data in a fixed tag order: 9F26, 95, 4F, 5F34, 9B, 9F36,
        // 82, 9F37, 50. A tag missing from the TC data is still written with length 00, so a
        // successful build lists all nine tags; null TC data or any exception gives an empty
        // string.
        String result = "";
        try {
            StringBuilder field55 = new StringBuilder();
            if (TCvalue == null) {
                return result;
            }
            Map<String, TlvModel> tlvmap = TlvTools.builderTlvMap(TCvalue);

            TlvModel tlv9F26 = tlvmap.get("9F26");
            if (tlv9F26 != null) {
                // Fixed lengths are hex byte counts: 08 means 8 bytes, so a matching 9F26 value is
                // 16 hex characters; the value is appended as given without checking its length.
                field55.append("9F2608");
                field55.append(tlv9F26.getValue());
            } else {
                field55.append("9F2600");
            }
            TlvModel tlv95 = tlvmap.get("95");
            if (tlv95 != null) {
                field55.append("9505");
                field55.append(tlv95.getValue());
            } else {
                field55.append("9500");
            }
            TlvModel tlv4f = tlvmap.get("4F");
            if (tlv4f != null) {
                // This length counts bytes of the hex AID. A 14-character value gives length "07".
                String AID = tlv4f.getValue(); // 以hex格式组AID
                int len = AID.length() / 2;
                String lenStr = ISO8583Utile.StringFillLeftZero(Integer.toHexString(len).toUpperCase(), 2);
                field55.append("4F");
                field55.append(lenStr);
                field55.append(AID);
            } else {
                field55.append("4F00");
            }
            String panSn = tlvmap.get("5F34") == null ? null : tlvmap.get("5F34").getValue();
            if (panSn != null) {
                field55.append("5F3402");
                // The card sequence number is left-padded with zeros to 4 characters to fit the 02
                // length, so "1" becomes "0001".
                field55.append(ISO8583Utile.StringFillLeftZero(panSn, 4));
            } else {
                field55.append("5F3400");
            }
            String tsi = tlvmap.get("9B") == null ? null : tlvmap.get("9B").getValue();
            if (tsi != null) {
                field55.append("9B02");
                field55.append(tsi);
            } else {
                field55.append("9B00");
            }
            TlvModel tlv9F36 = tlvmap.get("9F36");
            if (tlv9F36 != null) {
                field55.append("9F3602");
                field55.append(tlv9F36.getValue());
            } else {
                field55.append("9F3600");
            }
            TlvModel tlv82 = tlvmap.get("82");
            if (tlv82 != null) {
                field55.append("8202");
                field55.append(tlv82.getValue());
            } else {
                field55.append("8200");
            }
            TlvModel tlv9F37 = tlvmap.get("9F37");
            if (tlv9F37 != null) {
                field55.append("9F3704");
                field55.append(tlv9F37.getValue());
            } else {
                field55.append("9F3700");
            }
            TlvModel tlvAppName = tlvmap.get("50");
            if (tlvAppName != null) {
                String appName = tlvAppName.getValue();
                // The length rounds up to whole bytes: a 15-character value gives 8, written "08",
                // and a 20-character value gives 10, written "0A".
                int len2 = appName.length();
                if (len2 % 2 == 0) {// 双数
                    len2 = len2 / 2;
                } else {//单数
                    len2 = len2 / 2 + 1;
                }
                String len2Str = ISO8583Utile.StringFillLeftZero(Integer.toHexString(len2).toUpperCase(), 2);
                field55.append("50");
                field55.append(len2Str);
                field55.append(appName);
            } else {
                field55.append("5000");
            }
            result = field55.toString();
        } catch (Exception e) {
            // A TC string that cannot be parsed yields an empty result, so beginSignProcess falls
            // back to AppContext.field55.
            result = "";
            LefuLogger.error("TC value error data:" + TCvalue);
        }
        LefuLogger.info("field55 for sign:" + result);
        return result;
    }

    /**
     * Decides whether location data should be sent, based on the last saved send time in "date
     * time" form. Every path that returns true first saves the current time as the new last send
     * time.
     */
    private boolean needSendBaseStationInfo() {
        String sendTime = AppContext.getLastLocateTime();
        LefuLogger.info("field63 sendTime:" + sendTime);
//        "".equals(sendTime)表示今天还没有上传定位信息
        if ("".equals(sendTime)) {
            // No saved time means nothing was sent today, so send now.
            AppContext.setLastLocateTime(this);
            LefuLogger.info("no send time saved! sending..");
            return true;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String nowDate = sdf.format(new Date());
        // Only the date part before the space is compared here; a different day always triggers a
        // send.
        String sendDate = sendTime.split(" ")[0];

//        if nowDate,sendDate不同则表示今天还没有定位信息，否则比较时间
        if (!nowDate.equals(sendDate)) {
            AppContext.setLastLocateTime(this);
            LefuLogger.info("no current day! sending..");
            return true;
        }

//        只有当天有上传时间时，才需要比较时间
        SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss", Locale.US);
        // Both the saved and current times are parsed as times of day only, so they compare
        // against the fixed 06:00, 12:00 and 18:00 boundaries.
        Date sendTimed = null,
                nowTimed = null,
                timeCompare18 = null,
                timeCompare12 = null,
                timeCompare06 = null;
        try {
            sendTimed = sdf1.parse(sendTime.split(" ")[1]);
            nowTimed = sdf1.parse(sdf1.format(new Date()));
            timeCompare18 = sdf1.parse("18:00:00");
            timeCompare12 = sdf1.parse("12:00:00");
            timeCompare06 = sdf1.parse("06:00:00");
        } catch (ParseException e) {
            LefuLogger.error("Trading-6", e);
        }

        // Date.compareTo returns -1 only when the first time is earlier, so each test means the
        // send time is strictly after that boundary. Sent after 18:00: no more sends today.
        if (timeCompare18.compareTo(sendTimed) == -1) {
            LefuLogger.info("send time > 18:00!");
            return false;
        } else if (timeCompare12.compareTo(sendTimed) == -1) {
            if (timeCompare18.compareTo(nowTimed) == -1) {
                AppContext.setLastLocateTime(this);
                LefuLogger.info("send time 12:00 - 18:00 and now time > 18:00 sending..");
                return true;
            } else {
                LefuLogger.info("send time 12:00 - 18:00 and now time < 18:00");
                return false;
            }
        } else if (timeCompare06.compareTo(sendTimed) == -1) {
            if (timeCompare12.compareTo(nowTimed) == -1) {
                AppContext.setLastLocateTime(this);
                LefuLogger.info("send time 06:00 - 12:00 and now time > 12:00  sending..");
                return true;
            } else {
                LefuLogger.info("send time 06:00 - 12:00 and now time < 12:00");
                return false;
            }
        } else {
            // Sent at or before 06:00: no resend today.
            return false;
        }
    }


    //计算mac,如果需要的话
    @Override
    public String generateMacWithPos(String macXORSource) {
        // Sends the hex source to the reader as bytes and waits on the calling thread for the
        // asynchronous callback.
        oldMac = null;
        mac = null;
        byte[] maxSrc = StringUtil.hexStr2Bytes(macXORSource);
        final AtomicBoolean macFailed = new AtomicBoolean(false);
        AppContext.controller.calMac(0, maxSrc, new MPOSControllerCallback() {
            @Override
            public void onCalMACSuc(byte[] result) {
                try {
                    // The reader's MAC bytes are taken as ASCII text.
                    oldMac = new String(result, "US-ASCII");
                } catch (UnsupportedEncodingException e) {

                }
                LefuLogger.info("get mac:" + oldMac);
            }

            @Override
            public void onError(int errId, String errMsg) {
                LefuLogger.info("计算mac失败:" + errId + "," + errMsg);
                // Checked on each poll, so a reader error ends the wait early with null.
                macFailed.set(true);
            }
        });
        // 轮询等待设备返回新的mac，被中断的轮次不计数
        int i = 0;
        // i runs from 0 to 100, so up to 101 counted sleeps of 200 ms, roughly 20 s of waiting.
        while (i <= 100) {
            try {
                Thread.sleep(200);
                LefuLogger.info("sleep oldMac" + oldMac + ",mac:" + mac);
                if (macFailed.get()) {
                    return null;
                }
                // Both values are cleared before the request, so any result is this one's. If
                // none arrives in time, null is returned.
                if (oldMac != null) {
                    mac = oldMac;
                    break;
                }
                i++;
            } catch (InterruptedException e) {
            }
        }
        LefuLogger.info("generate mac: " + mac);
        return mac;
    }

    /**
     * Opens the result screen in its fail state with the reason as errMsg and closes this screen;
     * it also marks the order list for refresh and clears sending.
     */
    private void tradeFailedStatus(String reason) {
        AppContext.updateOrders = true; // 更新本地订单列表
        sending = false;
        Intent intent = new Intent(this, UIKcSuccessOrFail.class);
        intent.putExtra("state", "fail");
        intent.putExtra("errMsg", reason);
        startActivity(intent);
        finish();
    }

    /**
     * 初始化界面
     */
    private void setupView() {
        // Only the seconds label is bound; MyCountDown writes to it.
        second = (TextView) findViewById(R.id.second);
    }

    @Override
    public void onClick(View v) {
        // Continue returns to the consume screen, the VIP one with its content when the VIP flag
        // is "S" or "Y"; contact opens a dialog and stays here.
        switch (v.getId()) {
            case R.id.swipe_continue:
                if (TextUtils.equals("S", AppContext.getVipFlag()) ||
                        TextUtils.equals("Y", AppContext.getVipFlag())) {
                    Intent i = new Intent(this, ConsumeScreenVip.class);
                    i.putExtra("content", AppContext.getVipContent());
                    startActivity(i);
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
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are swallowed; the back key is consumed too and leaves only when no request
        // is outstanding.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                // 屏蔽音量键
                return true;
            case KeyEvent.KEYCODE_BACK: {//返回键
                // When idle, back leaves the same way as the continue button; while sending it
                // only shows a toast.
                if (!sending) {
                    if (TextUtils.equals("S", AppContext.getVipFlag()) ||
                            TextUtils.equals("Y", AppContext.getVipFlag())) {
                        Intent i = new Intent(this, ConsumeScreenVip.class);
                        i.putExtra("content", AppContext.getVipContent());
                        startActivity(i);
                    } else {
                        startActivity(new Intent(this, ConsumeScreen.class));
                    }
                    finish();
                } else {
                    Tools.showToast(this, getString(R.string.trading));
                }
                return true;
            }
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Drives the on-screen countdown and turns expiry into the same timeout failure the send
     * thread reports.
     */
    class MyCountDown extends CountDownTimer {
        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Whole seconds left, truncated: 5900 ms shows 5.
            long left = millisUntilFinished / 1000;
            second.setText("" + left);
        }

        @Override
        public void onFinish() {
            second.setText("0");
            if (mc != null) {
                mc.cancel();
            }
            // Ends the reader session for IC cards and opens the failure screen, the same steps as
            // the TIME_OUT message.
            tradeFailedProcess();
            tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the timer so its onFinish cannot open a failure screen after this activity is
        // destroyed, and clears the handler reference.
        if (mc != null) {
            mc.cancel();
        }
        handler = null;
        super.onDestroy();
    }
}
