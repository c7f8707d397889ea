/*
 * Runs the QPOS card purchase screen. On creation it checks network and Bluetooth, starts a
 * 60-second countdown, and on a worker thread encodes an ISO 8583 purchase from AppContext card
 * data, sends it and decodes the reply. Worker threads and reader callbacks report only through
 * handler message codes, which update views on the main thread. A C1 or C2 reply pauses the trade
 * and opens a cardholder verification page; its result drives sendVerifyData, which can lead to
 * another pause or to approval. On approval a chip card result goes to the reader first, and its
 * callback builds the signature field 55 and posts START_SIGN; magnetic cards go straight to
 * signing.
 */
package com.bramelin.mobile.qpos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dspread.xpos.QPOSService;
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
import com.bramelin.mobile.ui.common.TransCardHolderVerify;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.bramelin.mobile.utils.vo.DataContainer;
import com.bramelin.mobile.utils.vo.DevizeType;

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
 * QPOS 消费交易页面：发送交易报文，处理二次验证，成功后进入签名
 */

public class QPTrading extends Activity implements OnClickListener, InteractWithPos {
    // 交易状态

    private final static int MAC_ERROR_MSG8583 = -700;
    /**
     * Handler message codes: every negative value leads to a failure display, and the positive
     * values move the trade forward (approval, pause for verification, continue, start signing).
     */
    private final static int MAC_ERROR_PHONE = -600;
    private static final int TIME_OUT = -200;
    private static final int TRADE_SUCCESS = 100;
    private static final int TRADE_PAUSE = 50;
    private final static int TRADE_AFTER_FAILED = -101;
    private static final int TRADE_FAILED = -100;
    private static final int TRADE_CONTINUE = 60;
    private static final int START_SIGN = 300;
    // UI组件
    private RelativeLayout contentRL;
    // 倒计时和失败原因的布局
    private TextView countDownLabel, failReason, second, secondLabel, tradeTitle, failLabel;
    // 操作按钮
    private Button swipeContinue;
    // 图片
    private ImageView transactionResult;
    // 倒计时类
    private MyCountDown mc;
    // 刷卡类型（刷卡、插卡）
    private String ICFlag = "";
    // 后台返回的响应码
    private String responseCode = "99";
    // 不可退出的标志位：正在发送交易
    private boolean sending = true;
    /**
     * Read from the intent in setupView with 21 as the default; the value 92 sends back and
     * continue-swipe navigation to UIRzSwipCardOne, and the value is passed on to QPSign.
     */
    private int currentBusinessType;
    /**
     * mac
     */
    private volatile String mac = null;
    /**
     * Both MAC fields are volatile so the polling loop in generateMacWithPos sees the value
     * written by onRequestCalculateMac without locking.
     */
    private volatile String oldMac = null;
    // QPOS 回调监听
    private QPOSService.QPOSServiceListener initlistener = new MyQPOSServiceListener();
    // 用于缓存交易中需要用到的数据：比如二次确认数据
    private DataContainer dataContainer = new DataContainer();
    // 检索参考号
    private String retrievalReferenceNumber;
    // 清算日期
    private String dateSettlement;
    /**
     * Source TLV string for makeSignIC55; the reader callbacks copy AppContext.field55 into it
     * just before building the signature data.
     */
    private String TCvalue;
    /**
     * Output of makeSignIC55; when null or empty, beginSignProcess sends AppContext.field55 to the
     * sign page instead.
     */
    private String field55ForSign;
    /**
     * Field 55 from the most recently decoded host reply, overwritten by both sendTradeData and
     * sendVerifyData.
     */
    private String ICSystemRelated;
    /**
     * Set only on the purchase failure path; tradeFailedStatus shows it when the failure text it
     * receives is empty.
     */
    private String transErrCode;
    /**
     * Both send threads, the reader listener and onActivityResult post here through
     * UIHelper.sendMsgToHandler, so every view change happens on the main thread.
     */
    private Handler handler = new Handler() {
        // Runs on the main thread, so worker threads report here instead of touching views. Every
        // message clears sending first, which means the back key works again as soon as any result
        // or pause arrives, except a chip card approval, which stays in progress until the device answers.
        @Override
		public void handleMessage(Message msg) {
            sending = msg.what == TRADE_SUCCESS && "IC_CARD".equals(AppContext.cardType);
            switch (msg.what) {
                case TRADE_FAILED:
                    String transErrorMsg = msg.obj == null ? "" : (String) msg.obj;
                    tradeFailedProcess(transErrorMsg);
                    break;
                case TRADE_SUCCESS:
                    // The counter goes up for each approval, from the purchase or from the
                    // verification step, before the sign flow starts.
                    AppContext.undoCount++;
                    tradeSuccessProcess();
                    break;
                case TRADE_AFTER_FAILED:
                    transErrorMsg = msg.obj == null ? "" : (String) msg.obj;
                    tradeFailedStatus(transErrorMsg);
                    break;
                case TIME_OUT:
                    tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
                    break;
                case TRADE_PAUSE:
                    tradePause();
                    // obj is the decoded reply posted by sendTradeData or sendVerifyData;
                    // remeberData must run first because startInputData hands the filled
                    // dataContainer to the next page.
                    UnionPayBean userInputPb = (UnionPayBean) msg.obj;
                    remeberData(userInputPb);
                    startInputData(userInputPb);
                    break;
                case TRADE_CONTINUE:
                    // 1024 matches the resend-code result that onActivityResult forwards; any
                    // other TRADE_CONTINUE sends the entered verification data.
                    if (msg.arg1 == 1024) {
                        reReqVerifyCode();
                    } else {
                        continueTrade();
                    }
                    break;
                case MAC_ERROR_PHONE:
                    tradeFailedStatus(getString(R.string.error_trade,
                            getString(R.string.error_phone_mac)));
                    break;
                case MAC_ERROR_MSG8583:
                    tradeFailedStatus(getString(R.string.error_trade,
                            getString(R.string.error_msg_8583_mac)));
                    break;
                case START_SIGN:
                    beginSignProcess();
                    break;
                default:
                    break;
            }
        }
    };


    // ========================================================
    // 系统方法
    // ========================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_layout);
        setupView();
        // The replacement container below is in place before any handler message is processed,
        // because messages are handled on this thread only after onCreate returns.
        startBusiness();
        dataContainer = new DataContainer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume, so after returning from the verification page the reader
        // callbacks again reach this activity's listener.
        AppContext.qpos.initListener(initlistener);
    }

    // ========================================================
    // 业务方法
    // ========================================================

    private void startBusiness() {
        // 检查是否有网络
        if (Tools.isNetAvail(this)) {
            // 检查是否连接蓝牙
            if (Tools.checkBtLink(DevizeType.Qpos)) {
                // 启动超时控制器
                mc = new MyCountDown(60000, 1000);
                mc.start();
                sending = true;
                // 启动发送交易线程
                new Thread() {
                    public void run() {
                        try {
                            sendTradeData();
                        } catch (Exception e) {
                            // Anything thrown outside sendTradeData's own catches is reported as a
                            // failure with the text ":E45".
                            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E45");
                        }
                    }
                }.start();
            } else {
                // Without a Bluetooth link no thread is started and the failure view is shown
                // directly on the calling thread.
                tradeFailedStatus(getString(R.string.device_out));
            }
        } else {
            tradeFailedStatus(getString(R.string.network_not_connected));
        }
    }

    // ========================================================
    // 主要方法
    // ========================================================

    private void sendTradeData() {
        // ExtendPayBean carries the transaction type and wraps the UnionPayBean whose setters fill
        // the individual 8583 fields.
        ExtendPayBean messageObject = new ExtendPayBean();
        UnionPayBean message = new UnionPayBean();
        messageObject.setTransType(TransType.PURCHASE); // 交易类型
        // 以下是8583数据域的封装
        message.setProcessCode("000000"); // 交易处理码
        message.setAmount(AppContext.amount); // 金额
        message.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
            // 磁卡交易
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock) || TextUtils.isEmpty(AppContext.pinBlock)) { // 没有密码
                // A PIN block that is empty or equal to the sixteen-F constant counts as no PIN,
                // so the entry mode ends in 2; with a PIN it ends in 1 and the PIN block and
                // security control info are added.
                message.setPosEntryModeCode("022");
            } else {
                message.setPosEntryModeCode("021");
                message.setPin(AppContext.pinBlock); // 密码密文
                message.setSecurityControlInfo("2000000000000000");
            }
        } else if ("IC_CARD".equals(AppContext.cardType)) {
            // IC卡交易
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock) || TextUtils.isEmpty(AppContext.pinBlock)) {
                // Chip entry follows the same PIN rule, but with 052 or 051, and also sets the PIN
                // capture code when a PIN is present.
                message.setPosEntryModeCode("052"); // 这个是没有密码
            } else {
                message.setPosEntryModeCode("051"); // 有密码
                message.setPosPinCaptureCode("12");
                message.setPin(AppContext.pinBlock);
                message.setSecurityControlInfo("2000000000000000");
            }
            // Only chip trades send PAN, expiry, card sequence number and field 55 here; magnetic
            // trades rely on track 2 alone.
            message.setPan(AppContext.debitCardNoField2);
            message.setDateExpiration(AppContext.validity);
            message.setCardSequenceNumber(AppContext.panSerial);
            message.setICSystemRelated(AppContext.field55);
            message.setNetMngInfoCode("000");
            message.setTerminalAbility("5");
            message.setCardConditionCode("0");

        }
        // 交易条件码
        message.setPosConditionCode("00");
        message.setTrack2(AppContext.track2Data);
        message.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        message.setCardAcceptorId(AppContext.getStoreCode()); // 加入商家编号

        message.setCurrencyCode("156"); // 货币代码
        //vip标识发给服务端
        LefuLogger.i("VIP标识----" + AppContext.getVipFlag());
        // 51域：VIP标识（DF42）和设备唯一标识（DF52）
        if (TextUtils.equals("S", AppContext.getVipFlag())) {
            // Field 51 is a BER-TLV list sent as hex: DF42 holds the VIP flag (only when it is S
            // or Y), and DF52 always holds the device unique ID.
            BerTlvObject[] TLV51Array = {
                    new BerTlvObject("DF42", "S".getBytes()),
                    new BerTlvObject("DF52", AppContext.getDevUniqueID().getBytes())};
            byte[] encoded = new BerTlvEncoder().encode(TLV51Array);
            String field51 = ISO8583Utile.bytesToHexString(encoded);
            message.setCardholderIDCheck(field51);
        } else if (TextUtils.equals("Y", AppContext.getVipFlag())) {
            BerTlvObject[] TLV51Array = {
                    new BerTlvObject("DF42", "Y".getBytes()),
                    new BerTlvObject("DF52", AppContext.getDevUniqueID().getBytes())};
            byte[] encoded = new BerTlvEncoder().encode(TLV51Array);
            String field51 = ISO8583Utile.bytesToHexString(encoded);
            message.setCardholderIDCheck(field51);
        } else {
            BerTlvObject[] TLV51Array = {
                    new BerTlvObject("DF52", AppContext.getDevUniqueID().getBytes())};
            byte[] encoded = new BerTlvEncoder().encode(TLV51Array);
            String field51 = ISO8583Utile.bytesToHexString(encoded);
            message.setCardholderIDCheck(field51);
        }
        // The remaining header values are fixed strings for every purchase; only batch number and
        // location data come from AppContext.
        message.setMsgTypeCode("22");
        message.setBatchNo(AppContext.batchNo);
        message.setOperator("01 ");
        message.setCustomField632(AppContext.getLocateData());
        messageObject.setUnionPayBean(message);
        try {
            // Encoding takes this activity as InteractWithPos, so it may call generateMacWithPos,
            // which blocks this worker thread for up to about 20 s.
            byte[] sendData = PosMessageEncoder.encoding(messageObject, this);
            // ========================================================
            // 组装后台报文中的PacketHead和MediaInfo
            // ========================================================
            RequestTransBean requestTransBean = new RequestTransBean();
            // The outer request adds device ID, login key, MAC key and operator code around the
            // encoded 8583 bytes.
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(sendData);
            // ========================================================
            // 发送交易到后台
            // ========================================================
            BusinessTransImpl businessTransImpl = new BusinessTransImpl();
            // timeTrace first holds the start time and, after send returns, the round-trip
            // duration in milliseconds.
            AppContext.timeTrace = System.currentTimeMillis();
            ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);
            AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;
            // This outer code reports the transport result; only when it is "00" is the 8583 reply
            // decoded and its own response code checked.
            if ("00".equals(responseTransBean.responseCode)) {
                UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
                responseCode = resBean.responseCode;
                ICSystemRelated = resBean.ICSystemRelated;

                // Approval marks that a reversal may be needed and keeps settlement date and
                // reference number for the sign page.
                if ("00".equals(responseCode)) {
                    AppContext.TXisNeedrf = true;// 需要处理冲正标志

                    dateSettlement = resBean.getDateSettlement();
                    // A null settlement date or reference number is replaced by a fixed literal,
                    // so the concatenated uniqueSrc never contains the text "null".
                    dateSettlement = (dateSettlement == null ? "1111" : dateSettlement);

                    retrievalReferenceNumber = resBean.getRetrievalReferenceNumber();
                    retrievalReferenceNumber = (retrievalReferenceNumber == null ? "203671381757"
                            : retrievalReferenceNumber);
                    // 交易成功:
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);

                } else if ("C1".equals(responseCode) || "C2".equals(responseCode)) {
                    // 需要输入二次验证数据
                    UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, resBean);
                } else {
                    // 交易失败:
                    if (TextUtils.isEmpty(resBean.errMsg)) {
                        // Without a host error text the 8583 response code is both the displayed
                        // code and the lookup key into msgCodeMap.
                        transErrCode = responseCode;
                        String transErrorMsg = AppContext.msgCodeMap.getByCode(responseCode, CodeType.TRANS);
                        UIHelper.sendMsgToHandler(handler, TRADE_FAILED, transErrorMsg);
                    } else {
                        // errMsg arrives hex-encoded; its decoded text is the key into
                        // transErrMsgMap, and when that has no entry the response code message is
                        // used instead.
                        transErrCode = Tools.convertHexToString(resBean.errMsg);
                        String transErrorMsg = AppContext.transErrMsgMap.get(transErrCode);
                        if (TextUtils.isEmpty(transErrorMsg))
                            transErrorMsg = AppContext.msgCodeMap.getByCode(responseCode, CodeType.TRANS);
                        UIHelper.sendMsgToHandler(handler, TRADE_FAILED, transErrorMsg);
                    }
                }
            } else if ("01".equals(responseTransBean.responseCode)
                    || "02".equals(responseTransBean.responseCode)) {
                // Outer codes "01" and "02" are both shown as the phone-side MAC error text; any
                // other outer code gets the generic error text.
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
            }
        } catch (TimeOutException e) {
            // 超时错误Message
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            // errorType 1 marks a phone-side MAC problem; every other value is treated as a MAC
            // problem in the 8583 reply.
            if (1 == (e.errorType)) {// 手机端Mac有问题
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {// 8583报文Mac有问题
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception e) {
            // 其他错误
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
        }
    }

    // ========================================================
    // 私有方法
    // ========================================================

    /**
     * 进入签名处理
     */
    private void beginSignProcess() {
        LefuLogger.i("BBPOS-TRANS_SUCC-------");
        // Set on approval, failure and pause alike, so any outcome marks the order list for
        // refresh.
        AppContext.updateOrders = true;
        Intent i = new Intent(this, QPSign.class);
        // Only chip trades pass field 55; magnetic trades leave the extra absent.
        if ("IC_CARD".equals(AppContext.cardType)) {
            if (TextUtils.isEmpty(field55ForSign)) {
                i.putExtra("field55ForSign", AppContext.field55);
            } else {
                i.putExtra("field55ForSign", field55ForSign);
            }
        }
        // uniqueSrc joins settlement date and reference number, for example "1111" and a 12-digit
        // reference give a 16-character string.
        i.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
        i.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
        i.putExtra("ICFlag", ICFlag);
        i.putExtra("currentBusinessType", currentBusinessType);
        // 关闭超时监控
        if (mc != null)
            mc.cancel();
        // The timer is cancelled before leaving; this activity finishes, so back from the sign
        // page does not return here.
        startActivity(i);
        finish();
    }

    /**
     * 交易成功的操作：IC卡先把联机结果发给设备，磁条卡直接进入签名
     */
    private void tradeSuccessProcess() {
        // IC插卡情况下:发送确认IC卡数据
        if ("IC_CARD".equals(AppContext.cardType)) {
            // The timer stops here and sending stays true until the reader answers through
            // onRequestBatchData or onReturnReversalData, which post START_SIGN.
            if (mc != null) mc.cancel();
            new Thread() {
                public void run() {
                    try {
                        // A fixed 8A TLV is placed ahead of the field 55 returned by the host. If
                        // the host sent no field 55, only the 8A TLV is sent.
                        AppContext.qpos.sendOnlineProcessResult("8A023030" + (ICSystemRelated == null ? "" : ICSystemRelated));
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
                                getString(R.string.error_call_dev, ":E48") + getString(R.string.error_conform_order));
                    }
                }
            }.start();
        }
        else {
            beginSignProcess();// 磁条卡直接签名
        }
    }

    /**
     * 交易失败后进行状态还原
     *
     * @param errorMsg 错误信息
     */
    private void tradeFailedProcess(final String errorMsg) {
        // Only chip trades reset the reader; the reset runs on its own thread and a failure there
        // posts TRADE_AFTER_FAILED, which shows the failure view again with a device error text.
        if ("IC_CARD".equals(AppContext.cardType)) {
            // IC插卡情况下:复位设备状态
            new Thread() {
                public void run() {
                    try {
                        AppContext.qpos.resetPosStatus();
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
                                getString(R.string.error_call_dev, ":E51") + getString(R.string.error_conform_order));
                    }
                }
            }.start();
        }
        // The failure view is shown right away, without waiting for the reader reset to finish.
        sending = false;
        tradeFailedStatus(errorMsg);
        if (mc != null)
            mc.cancel();
    }

    /**
     * 生成签名用的55域
     *
     * @return 签名用的数据
     */
    private String makeSignIC55() {
        // Builds six tags in a fixed order, 9F26, 95, 5F34, 9F36, 82, 9F37, each with a fixed
        // length byte; a tag missing from TCvalue is written with length 00 and no value.
        String result = "";
        try {
            StringBuilder sb = new StringBuilder();
            // TCvalue is parsed into a map from tag to TLV; a parse error falls through to the
            // empty catch, so the method returns an empty string.
            Map<String, TlvModel> tlvmap = TlvTools.builderTlvMap(TCvalue);
            TlvModel tlv9F26 = tlvmap.get("9F26");
            if (tlv9F26 != null) {
                // The value is appended as stored, with no check that it matches the fixed length
                // written before it.
                sb.append("9F2608");
                sb.append(tlv9F26.getValue());
            } else {
                // For example, with 9F26 and 95 missing, the output starts "9F26009500".
                sb.append("9F2600");
            }

            TlvModel tlv95 = tlvmap.get("95");
            if (tlv95 != null) {
                sb.append("9505");
                sb.append(tlv95.getValue());
            } else {
                sb.append("9500");
            }

            TlvModel tlv5F34 = tlvmap.get("5F34");
            String panSn = tlv5F34 == null ? null : tlv5F34.getValue();
            if (panSn != null) {
                sb.append("5F3402");
                // The card sequence number is left-padded to four characters, so a value "1"
                // becomes "0001" and the tag reads "5F34020001".
                sb.append(ISO8583Utile.StringFillLeftZero(panSn, 4));
            } else {
                sb.append("5F3400");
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

            // result is only assigned after all six tags are appended, so a failure partway
            // through still returns "".
            result = sb.toString();
        } catch (Exception e) {
        }
        // An empty result makes beginSignProcess fall back to AppContext.field55.
        return result;
    }

    /**
     * Returns true, and stores the current time as the new last locate time, when no time was
     * saved or the saved day differs from today; on the same day the saved clock time picks a
     * slot: after 18:00 never, between 12:00 and 18:00 only once now is past 18:00, between 06:00
     * and 12:00 only once now is past 12:00, and at or before 06:00 never.
     */
    private boolean needSendBaseStationInfo() {
        String sendTime = AppContext.getLastLocateTime();
        boolean result = true;
        // The saved value is split on a space into a yyyy-MM-dd part and an HH:mm:ss part, so it
        // must use that layout.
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
                try {
                    sendTimed = sdf1.parse(sendTime.split(" ")[1]);
                    nowTimed = sdf1.parse(sdf1.format(new Date()));
                    timeCompare18 = sdf1.parse("18:00:00");
                    timeCompare12 = sdf1.parse("12:00:00");
                    timeCompare06 = sdf1.parse("06:00:00");
                } catch (ParseException e) {
                }

                // compareTo returns -1 only when the bound is strictly earlier, so a saved time of
                // exactly 18:00:00 falls into the 12:00 slot.
                if (timeCompare18.compareTo(sendTimed) == -1) {
                    result = false;
                } else if (timeCompare12.compareTo(sendTimed) == -1) {
                    // For example, saved at 13:10 and now 18:30 gives true and stores the new
                    // time, while now 17:00 gives false.
                    if (timeCompare18.compareTo(nowTimed) == -1) {
                        AppContext.setLastLocateTime(this);
                    } else {
                        result = false;
                    }
                } else if (timeCompare06.compareTo(sendTimed) == -1) {
                    if (timeCompare12.compareTo(nowTimed) == -1) {
                        AppContext.setLastLocateTime(this);
                    } else {
                        result = false;
                    }
                } else {
                    // A saved time at or before 06:00 on the same day always yields false.
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Must not run on the main thread: it sleeps in 200 ms steps while the device answers through
     * onRequestCalculateMac. The loop allows at most 101 sleeps, about 20.2 s. If no new value
     * arrives in that time, an IllegalStateException is thrown.
     */
    @Override
    public String generateMacWithPos(String macXORSource) {
        // The MAC source arrives as a hex string and is turned into bytes before QPOSUtil.ecb
        // processes it.
        byte[] pt = Tools.hexString2ByteArray(macXORSource);

        byte[] ecb = QPOSUtil.ecb(pt);
        this.mac = null;
        this.oldMac = null;
        // Both MAC fields are cleared before the request, so a value from an earlier call cannot
        // end the wait below.
        AppContext.qpos.calcMacSingleAll(QPOSUtil.byteArray2Hex(ecb), 5);

        // 等待设备回调 onRequestCalculateMac 返回新的MAC
        int j = 0;
        // j runs from 0 to 100, which is 101 completed sleeps before giving up.
        while (j <= 100) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // An interrupted sleep skips the increment, so interruptions do not use up wait
                // steps and the interrupt is not kept.
                continue;
            }
            // A new device result is detected once oldMac is set; both values are cleared before
            // each request.
            if (oldMac != null) {
                this.mac = this.oldMac;
                break;
            }
            j++;
        }
        // mac stays null when the loop ran out, because it is only copied from oldMac inside the
        // loop.
        if (mac == null) {
            throw new IllegalStateException("no MAC from device");
        }
        return mac;
    }

    /**
     * Called from the handler, the countdown's onFinish and the startup checks, all on the main
     * thread, since it changes views.
     */
    private void tradeFailedStatus(String failedReason) {
        // An empty reason becomes "交易失败 ：" plus transErrCode, or "server err" when no code was
        // stored.
        if (TextUtils.isEmpty(failedReason)) {
            if (TextUtils.isEmpty(transErrCode)) {
                failedReason = "交易失败 ：server err";
            } else {
                failedReason = "交易失败 ：" + transErrCode;
            }

        }
        // Clearing sending lets the back key leave the screen; cancelling the timer keeps onFinish
        // from replacing the message shown here.
        AppContext.updateOrders = true;
        sending = false;
        if (mc != null)
            mc.cancel();
        // 调整显示
        contentRL.setBackgroundResource(R.drawable.check_blank_bg);// 设置背景
        // The countdown labels are hidden and the continue-swipe button, result image and failure
        // reason are shown.
        countDownLabel.setVisibility(View.GONE);// 隐藏倒计时字样
        second.setVisibility(View.GONE);// 隐藏倒计时数字
        secondLabel.setVisibility(View.GONE); // 隐藏秒字样
        swipeContinue.setVisibility(View.VISIBLE);// 显示刷卡继续按钮
        transactionResult.setVisibility(View.VISIBLE);// 显示结果标志
        tradeTitle.setText(getString(R.string.transaction_error));// 设置页面title
        swipeContinue.setText(R.string.btn_continue_swipe);// 设置按钮显示内容
        failLabel.setVisibility(View.VISIBLE);// 显示失败原因
        failReason.setVisibility(View.VISIBLE);// 显示失败原因
        transactionResult.setImageResource(R.drawable.wrong);// 设置失败图片
        failReason.setText(failedReason);// 设置失败原因文字
    }

    /**
     * 交易二次输入暂停时改变状态
     */
    private void tradePause() {
        // The timer is stopped and shows 0 while the verification page is open; continueTrade
        // starts a new 60-second timer.
        AppContext.updateOrders = true;
        sending = false;
        second.setText("0");
        if (mc != null)
            mc.cancel();
    }

    // 初始化视图
    private void setupView() {
        contentRL = (RelativeLayout) findViewById(R.id.content);// 整个页面布局
        tradeTitle = (TextView) findViewById(R.id.title);// 标题
        transactionResult = (ImageView) findViewById(R.id.transaction_result);// 交易结果图片
        // 获取倒计时布局
        countDownLabel = (TextView) findViewById(R.id.count_down);// “倒计时”label
        second = (TextView) findViewById(R.id.second);// 时间label
        secondLabel = (TextView) findViewById(R.id.secondLabel);// “秒”label
        // 获取继续刷卡按钮
        swipeContinue = (Button) findViewById(R.id.swipe_continue);
        // 获取刷卡失败布局
        failLabel = (TextView) findViewById(R.id.fail_label);
        failReason = (TextView) findViewById(R.id.fail_reason);
        swipeContinue.setOnClickListener(this);

        // ICFlag is only passed on to the sign page; currentBusinessType defaults to 21 when the
        // extra is missing.
        ICFlag = getIntent().getStringExtra("ICFlag");
        currentBusinessType = getIntent().getIntExtra("currentBusinessType", 21);
    }

    /**
     * 点击事件监听
     */
    @Override
	public void onClick(View v) {
        switch (v.getId()) {
            case R.id.swipe_continue:
                // The screen chosen here is the same one the back key opens once no send is in
                // progress.
                if (currentBusinessType == 92) {
                    Intent intent = new Intent(this, UIRzSwipCardOne.class);
                    intent.putExtra("posType", "SMALL");
                    startActivity(intent);
                } else if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
                    Intent intent = new Intent(this, ConsumeScreenVip.class);
                    intent.putExtra("content", AppContext.getVipContent());
                    startActivity(intent);
                } else {
                    startActivity(new Intent(this, ConsumeScreen.class));
                }
                finish();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys return true and so are consumed; every key other than volume and back goes
        // to the default handling.
        boolean stopSuper = true;
        // 屏蔽音量键，交易中屏蔽返回键
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            stopSuper = true;
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            // While sending is true the back key only shows a toast and is consumed, so the screen
            // cannot be left mid-send.
            if (sending) {
                Tools.showToast(this, getString(R.string.trading));
            } else {
                // Business type 92 returns to UIRzSwipCardOne; otherwise a VIP flag of S or Y
                // opens the VIP entry screen with its content, and anything else opens
                // ConsumeScreen.
                if (currentBusinessType == 92) {
                    startActivity(new Intent(this, UIRzSwipCardOne.class));
                } else {
                    if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
                        Intent intent = new Intent(this, ConsumeScreenVip.class);
                        intent.putExtra("content", AppContext.getVipContent());
                        startActivity(intent);
                    } else {
                        startActivity(new Intent(this, ConsumeScreen.class));
                    }
                }
                finish();
            }
        } else {
            stopSuper = super.onKeyDown(keyCode, event);
        }
        return stopSuper;
    }

    /**
     * 二次验证页面的返回：保存输入的数据后继续交易，或请求重发验证码
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 144 is the request code startInputData uses when it opens TransCardHolderVerify.
        if (144 == requestCode) {
            // 操作成功
            if (256 == resultCode) {
                // 是否是验证码页面传回（其他是输入卡片信息页面）
                if (dataContainer.pageNo == 2) {
                    // pageNo 2 returns only the check code; the other page returns CVV2, expiry,
                    // ID number and phone, each written into dataContainer for sendVerifyData.
                    dataContainer.setCheckCode(data.getStringExtra("checkCode"));
                } else {
                    dataContainer.setCvv2(data.getStringExtra("cvv2"));
                    dataContainer.setValidDate(data.getStringExtra("validDate"));
                    dataContainer.setIDCardNo(data.getStringExtra("IDCardNo"));
                    dataContainer.setPhoneNo(data.getStringExtra("phoneNo"));
                }
                // Result 256 continues with the stored data, 1280 fails the trade, 1024 asks for a
                // new code; any other result code posts nothing and the screen stays in its paused
                // state.
                UIHelper.sendMsgToHandler(handler, TRADE_CONTINUE);
            } else if (1280 == resultCode) {
                // 操作失败
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.cv_input_t6));
            } else if (1024 == resultCode) {
                // 请求重发二次验证码
                UIHelper.sendMsgToHandler(handler, TRADE_CONTINUE, 1024);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 超时控制器
     */
    class MyCountDown extends CountDownTimer {

        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the fraction, so 59500 ms left shows 59.
            long left = millisUntilFinished / 1000;
            second.setText("" + left);
        }

        @Override
        public void onFinish() {
            second.setText("0");
            // The timer is already at its end; onFinish then shows the same timeout text as a
            // network timeout from the send threads.
            if (mc != null)
                mc.cancel();
            tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
        }
    }

    /**
     * 保存卡片信息便于进入二次验证页面
     *
     * @param resBean
     */
    private void remeberData(UnionPayBean resBean) {
        // Amount, batch, reference number and trace number come from the host reply, so the
        // verification request repeats the host's values rather than the original input.
        dataContainer.amount = (resBean.amount);
        dataContainer.batchNo = (resBean.batchNo);
        dataContainer.retrievalReferenceNumber = (resBean.retrievalReferenceNumber);
        dataContainer.systemsTraceAuditNumber = (resBean.systemsTraceAuditNumber);
        // 000909 is the default; startInputData overwrites it with 000809 for C2 and for a "00"
        // reply.
        dataContainer.processCode = "000909"; // 返回验证时的新处理码
        if (!TextUtils.isEmpty(AppContext.validity))
            dataContainer.setValidDate(AppContext.validity);
    }

    /**
     * 启动输入数据页面
     *
     * @param resBean
     */
    private void startInputData(UnionPayBean resBean) {
        // 是否C1
        if ("C1".equals(responseCode)) {
            // C1 starts verification with empty field 51 data in the container.
            dataContainer.reset51Data();
        }
        // 是否C2
        if ("C2".equals(responseCode)) {
            // C2 and C3 carry a field 51 from the host that the container parses; a parse failure
            // posts ":E67" and no page is opened.
            String field51Hex = resBean.getCardholderIDCheck();
            boolean parseResult = dataContainer.pushInResetKey(field51Hex);
            if (!parseResult) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E67");
                return;
            }
            // For example, after a code resend (170809) the host answers "00", remeberData sets
            // 000909, and this branch then sets 000809 with an empty check code.
            dataContainer.processCode = "000809"; // 新处理码
            dataContainer.setCheckCode(""); // 重置验证码字符串
        } else if ("C3".equals(responseCode)) {
            // C3 refreshes the container from field 51 but keeps the processing code set by
            // remeberData.
            String field51Hex = resBean.getCardholderIDCheck();
            boolean parseResult = dataContainer.pushInResetKey(field51Hex);
            if (!parseResult) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E67");
                return;
            }
        } else if ("00".equals(responseCode)) {
            dataContainer.processCode = "000809"; // 新处理码
            dataContainer.setCheckCode(""); // 重置验证码字符串
        }
        // 启动页面
        Intent intent = new Intent(this, TransCardHolderVerify.class);
        intent.putExtra("dataContainer", dataContainer);
        // The page's result comes back through onActivityResult with request code 144.
        startActivityForResult(intent, 144);
    }

    /**
     * 重新获取短信验证码
     */
    private void reReqVerifyCode() {
        // sendVerifyData treats a "00" reply to 170809 as a new pause, not as an approval.
        dataContainer.processCode = "170809";
        continueTrade();
    }

    /**
     * 继续交易
     */
    private void continueTrade() {
        // 检查是否有网络
        if (Tools.isNetAvail(this)) {
            // 检查是否连接蓝牙
            if (Tools.checkBtLink(DevizeType.Qpos)) {
                // 启动超时控制器
                mc = new MyCountDown(60000, 1000);
                // Same network and Bluetooth checks as startBusiness, with a fresh 60-second timer
                // for each verification round.
                mc.start();
                sending = true;
                // 启动发送验证数据线程
                new Thread() {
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
     * 发送二次验证数据
     */
    private void sendVerifyData() {
        ExtendPayBean messageObject = new ExtendPayBean();
        UnionPayBean message = new UnionPayBean();
        // The verification request takes most values from dataContainer and card PAN and expiry
        // from AppContext, and sends no PIN or track data.
        messageObject.setTransType(TransType.ID_RECOGNIZE); // 交易类型
        message.setPan(AppContext.debitCardNoField2);

        // The processing code decides what the host does: 000909, 000809 or 170809, as set by
        // remeberData, startInputData or reReqVerifyCode.
        message.setProcessCode(dataContainer.processCode); // 交易处理码
        message.setAmount(dataContainer.amount); // 金额
        message.setSystemsTraceAuditNumber(dataContainer.systemsTraceAuditNumber);
        message.setDateExpiration(AppContext.validity); // 有效期

        // 交易条件码
        message.setPosConditionCode("00");
        message.setRetrievalReferenceNumber(dataContainer.retrievalReferenceNumber); // 交易参考号
        message.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        message.setCardAcceptorId(AppContext.getStoreCode()); // 加入商家编号
        // 二次确认的ID验证编码
        message.setCardholderIDCheck(dataContainer.getTLV51Array());
        message.setMsgTypeCode("22");
        message.setBatchNo(dataContainer.batchNo);
        // Terminal ability is "6" here, while the chip purchase sends "5".
        message.setTerminalAbility("6");
        message.setCardConditionCode("0");
        message.setOperator("01 ");

        message.setCustomField632(AppContext.getLocateData());

        messageObject.setUnionPayBean(message);
        try {
            byte[] sendData = PosMessageEncoder.encoding(messageObject, this);
            // ========================================================
            // 组装后台报文中的PacketHead和MediaInfo
            // ========================================================
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(sendData);

            // ========================================================
            // 发送交易到后台
            // ========================================================
            BusinessTransImpl businessTransImpl = new BusinessTransImpl();
            AppContext.timeTrace = System.currentTimeMillis();
            ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);
            AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;
            // Outer and inner response handling matches sendTradeData, except that a failed
            // verification is always looked up by response code in msgCodeMap and transErrCode is
            // left unchanged.
            if ("00".equals(responseTransBean.responseCode)) {
                UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
                responseCode = resBean.responseCode;
                ICSystemRelated = resBean.ICSystemRelated;
                if ("00".equals(responseCode)) {
                    // 根据处理码区分：170809为重发验证码，其他为交易完成
                    if ("170809".equals(dataContainer.processCode)) {
                        // 验证码已重发，暂停交易
                        UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, resBean);
                    } else {
                        // 交易成功
                        AppContext.TXisNeedrf = true;// 需要处理冲正标志
                        // On approval the same null fallbacks as the purchase path apply to
                        // settlement date and reference number.
                        dateSettlement = resBean.getDateSettlement();
                        dateSettlement = (dateSettlement == null ? "1111" : dateSettlement);

                        retrievalReferenceNumber = resBean.getRetrievalReferenceNumber();
                        retrievalReferenceNumber = (retrievalReferenceNumber == null ? "203671381757"
                                : retrievalReferenceNumber);
                        UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                    }
                } else if ("C2".equals(responseCode) || "C3".equals(responseCode)) {
                    // 需要继续输入二次验证信息
                    UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, resBean);
                } else {
                    // 二次复核失败
                    String transErrorMsg = AppContext.msgCodeMap.getByCode(responseCode, CodeType.TRANS);
                    // A verification reply other than 00, C2 or C3 ends the trade through
                    // tradeFailedProcess.
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, transErrorMsg);
                }
            } else if ("01".equals(responseTransBean.responseCode)
                    || "02".equals(responseTransBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
            }
        } catch (TimeOutException e) {
            // 超时错误Message
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            if (1 == (e.errorType)) {// 手机端Mac有问题
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {// 8583报文Mac有问题
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception e) {
            // 其他错误
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
        }
    }

    /**
     * 结束后将handler设置为null
     */
    @Override
    protected void onDestroy() {
        // The timer is stopped so onFinish cannot touch views after destruction, and the handler
        // reference is dropped.
        if (mc != null)
            mc.cancel();
        handler = null;
        super.onDestroy();
    }

    /**
     * Most callbacks are empty; the ones with bodies answer reader requests automatically or carry
     * the chip completion and MAC results back to the activity.
     */
    class MyQPOSServiceListener implements QPOSService.QPOSServiceListener {
    
        @Override
		public void onQposIdResult(Hashtable<String, String> posIdTable) {
        }
    
        @Override
		public void onQposInfoResult(Hashtable<String, String> posInfoData) {
        }
    
        @Override
		public void onRequestTransactionResult(QPOSService.TransactionResult transactionResult) {
        }
    
        @Override
		public void onRequestTransactionLog(String tlv) {
        }
    
        @Override
		public void onRequestBatchData(String tlv) {
            // Only a null conversion result is checked; the returned TLV itself is not used beyond
            // that check.
            byte[] ICData = QPOSUtil.HexStringToByteArray(tlv);
            if(ICData==(null)){
                UIHelper.sendMsgToHandler(handler, START_SIGN);
            }else{
                // The signature data is built from AppContext.field55, not from the TLV passed in,
                // and then START_SIGN is posted either way.
                TCvalue = AppContext.field55;

                field55ForSign = makeSignIC55();
                UIHelper.sendMsgToHandler(handler, START_SIGN);
            }

        }
    
        @Override
		public void onDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> decodeData) {
		
        }
    
        @Override
		public void onRequestSelectEmvApp(ArrayList<String> appList) {
            // The first application in the list is always chosen, without asking the user.
            AppContext.qpos.selectEmvApp(0);
        }
    
        @Override
		public void onRequestWaitingUser() {
        }
    
        @Override
		public void onError(QPOSService.Error errorState) {
        }
    
        @Override
		public void onRequestDisplay(QPOSService.Display displayMsg) {
        }
    
        @Override
		public void onRequestFinalConfirm() {
            // The final confirmation is always answered true.
            AppContext.qpos.finalConfirm(true);
        }
    
        @Override
		public void onRequestNoQposDetected() {
        }
    
        @Override
		public void onRequestQposDisconnected() {
        }
    
        @Override
		public void onRequestQposConnected() {
        }
    
        @Override
		public void onGetInputAmountResult(boolean arg0, String arg1) {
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
		public void onReadBusinessCardResult(boolean arg0, String arg1) {
        }
    
        @Override
		public void onWriteBusinessCardResult(boolean arg0) {
        }
    
        @Override
		public void onConfirmAmountResult(boolean arg0) {
        }
    
        @Override
		public void onSetParamsResult(boolean arg0, Hashtable<String, Object> arg1) {
        }
    
        @Override
		public void onReturnCustomConfigResult(boolean arg0, String arg1) {
        }
    
        @Override
		public void onGetCardNoResult(String cardNo) {
        }
    
        @Override
		public void onRequestIsServerConnected() {
        	// The reader is always told the server is connected.
        	AppContext.qpos.isServerConnected(true);
        }
    
        @Override
		public void onRequestOnlineProcess(String tlv) {
        }
    
        @Override
		public void onRequestTime() {
        	// Local time in yyyyMMddHHmmss form, 14 digits, so 14:05:09 ends in "140509".
        	String terminalTime =new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
        	AppContext.qpos.sendTime(terminalTime);
        }
    
        @Override
		public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult result) {
        }
    
        @Override
		public void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult result) {
        }
    
        @Override
		public void onReturnReversalData(String tlv) {
        	// Handled the same way as onRequestBatchData: START_SIGN is posted whether or not the
        	// conversion gives data.
        	byte[] ICData = QPOSUtil.HexStringToByteArray(tlv);
        	if(ICData==(null)){
        		UIHelper.sendMsgToHandler(handler, START_SIGN);
        	}else{
        		TCvalue = AppContext.field55;

        		field55ForSign = makeSignIC55();
        		UIHelper.sendMsgToHandler(handler, START_SIGN);
        	}
        	
        }
    
        @Override
		public void onReturniccCashBack(Hashtable<String, String> result) {
        }
    
        @Override
		public void onLcdShowCustomDisplay(boolean arg0) {
        }
    
        @Override
		public void onUpdateMasterKeyResult(boolean arg0,
                                            Hashtable<String, String> resultTable) {
        }
    
        @Override
		public void onGetPosComm(int arg0, String arg1, String arg2) {
        }
    
        @Override
		public void onPinKey_TDES_Result(String arg0) {
        }
    
        @Override
		public void onEmvICCExceptionData(String arg0) {
        }
    
        @Override
		public void onReturnSetSleepTimeResult(boolean arg0) {
        }
    
        @Override
		public void onReturnPowerOffIccResult(boolean arg0) {
        }
    
        @Override
		public void onReturnPowerOnIccResult(boolean arg0,
                                             String arg1, String arg2, int arg3) {
        }
    
        @Override
		public void onReturnApduResult(boolean arg0, String arg1, int arg2) {
        	
        }
    
        @Override
		public void onReturnSetMasterKeyResult(boolean arg0) {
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
		public void onReturnGetPinResult(Hashtable<String, String> arg0) {
        }
    
        @Override
		public void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> batchAPDUResult) {
        }
    
        @Override
		public void onReturnDownloadRsaPublicKey(HashMap<String, String> dowloadResult){
    
        }

        @Override
        public void onRequestSetPin() {
            // A fixed six-digit PIN string is sent whenever the reader asks for one.
            AppContext.qpos.sendPin("000000");
        }

        @Override
        public void onRequestCalculateMac(String calMac) {
            // The converted values are only logged; only the raw string feeds the MAC result.
            byte[] temp1 = QPOSUtil.HexStringToByteArray(calMac);
            byte[] temp2= QPOSUtil.bcd2asc(temp1);
            String temp3=QPOSUtil.byteArray2Hex(temp2);
            LefuLogger.e("calMac: " + calMac+", temp3: "+temp3);

            // The first 8 characters become the MAC, and setting oldMac is what ends the wait in
            // generateMacWithPos; a string shorter than 8 makes substring throw.
            oldMac=calMac.substring(0, 8);
        }

        @Override
        public void onRequestSetAmount() {
            // Leading zeros are stripped, so "000000001000" becomes "1000"; an all-zero amount
            // becomes an empty string.
            String replaceAll_amount= AppContext.amount.replaceAll("^(0+)", ""); // 去掉金额前导0
            AppContext.qpos.setAmount(replaceAll_amount,"", "156",
                    QPOSService.TransactionType.GOODS);
        }

        @Override
        public void onRequestSignatureResult(byte[] arg0) {

        }
    }

}
