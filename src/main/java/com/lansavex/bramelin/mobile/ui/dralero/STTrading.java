/*
 * Runs one card purchase. On create it checks the network and the C821 device link, starts a
 * 60-second countdown and, on a worker thread, builds an ISO 8583 purchase message from the card
 * data held in AppContext, sends it and decodes the reply. Results are posted as message codes to
 * the handler, which runs the next step on the main thread. On approval, IC cards complete a
 * second PBOC authorization and endPBOC on the device before the signature screen opens; on
 * failure, IC cards get an endPBOC call and the screen switches to an error layout. The encoder
 * receives this activity as InteractWithPos, whose generateMacWithPos asks the device for a MAC
 * and polls for the callback's result. The handler, the failure layout and the back key all share
 * the sending flag.
 */
package com.lansavex.bramelin.mobile.ui.dralero;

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

import com.dralero.lefumpos.MPOSControllerCallback;
import com.dralero.mpos.util.StringUtil;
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
 * pos机刷卡交易处理
 *
 */
public class STTrading extends Activity implements OnClickListener, InteractWithPos {

    /**
     * Message codes posted to the handler. The positive values lead on to the signature step and
     * the negative ones end in the failure layout. TRADE_AFTER_FAILED differs from TRADE_FAILED in
     * that it only updates the layout and makes no further endPBOC call.
     */
    private static final int TRADE_SUCCESS = 100;
    private static final int TRADE_FAILED = -100;
    private static final int TRADE_AFTER_FAILED = -101;
    private static final int START_SIGN = 300;
    private static final int TIME_OUT = -200;
    /**
     * Response code of the decoded 8583 reply. It stays "99" until a reply is decoded, and
     * startSecondPBOC passes it to the device as it is.
     */
    private String responseCode = "99";
    /**
     * Read from the launching intent in setupView and forwarded unchanged to the signature screen.
     * It is null if the extra is missing.
     */
    private String ICFlag = "";
    private int currentBusinessType;// 当前交易类型
    private RelativeLayout contentRL;
    private TextView tradeTitle;
    private ImageView transactionResult;
    private ImageView contact;
    private TextView countDownLabel;
    private TextView second;
    private TextView secondLabel;
    private Button swipeContinue;
    private TextView failLabel;
    private TextView failReason;
    private String dateSettlement;// 清算日期
    private String retrievalReferenceNumber;// 检索参考号

    private String field55ForSign;// 签名时候使用的55域
    private String ICSystemRelated;// 8583报文中55域

    private String TCvalue;// 第二次授权返回的TC值

    /**
     * Codes for a MacCheckException: errorType 1 maps to MAC_ERROR_PHONE and any other type maps
     * to MAC_ERROR_MSG8583.
     */
    private static final int MAC_ERROR_PHONE = -600;
    private static final int MAC_ERROR_MSG8583 = -700;

    /**
     * True from the start of a send until the handler receives any message or the failure layout
     * is shown. While it is true, the back key only shows a toast.
     */
    private boolean sending = true;

    /**
     * The 60-second countdown started with each send. Every handler message, beginSignProcess and
     * onDestroy cancel it, so onFinish fires only when no result has arrived in time.
     */
    private MyCountDown mc;

    /**
     * 最近一次采用的mac
     */
    private String mac = null;
    /**
     * pos回调返回的mac，每次请求前清空
     */
    private volatile String oldMac = null;
    /**
     * Set by the calMac error callback, which may run on a different thread from the polling loop
     * in generateMacWithPos. Declaring it volatile makes the change visible to that loop.
     */
    private volatile boolean macFailed = false;

    /**
     * The layout must be inflated and the views bound by setupView before startBusiness runs,
     * because the failure path writes to those views at once when the network or device check
     * fails.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_transaction_layout);
        setupView();
        startBusiness();
    }

    /**
     * 开始进行交易事务处理
     */
    private void startBusiness() {
        // The network is checked before the device link. If either check fails, the failure layout
        // is shown at once and neither the countdown nor the worker thread starts.
        if (MeTools.isNetAvail(STTrading.this)) {
            if (MeTools.checkBtLink(MeDevizeType.C821)) {
                mc = new MyCountDown(60000, 1000);
                mc.start();

                sending = true;
                // The send blocks on network and device I/O, so it runs off the main thread, and
                // results reach the UI only through handler messages. Any exception that escapes
                // sendTradeData becomes TRADE_FAILED with the text ":E45".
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
     * 发送交易数据
     */
    private void sendTradeData() {
        // 构造交易数据
        ExtendPayBean extendPayBean = new ExtendPayBean();
        // ExtendPayBean carries the transaction type and wraps the UnionPayBean, so the encoder
        // receives both through extendPayBean.
        UnionPayBean unionPayBean = new UnionPayBean();
        extendPayBean.setTransType(TransType.PURCHASE);

        unionPayBean.setProcessCode("000000");
        unionPayBean.setAmount(AppContext.amount);
        unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);

        // A PIN block of sixteen F digits is treated as no PIN, and only the entry mode is set
        // (022 for magnetic, 052 for IC). Otherwise the entry mode ends in 1 and the PIN block and
        // security control value are added; IC cards also set the PIN capture code. A card type
        // matching neither string gets no entry mode.
        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
            // 磁条卡
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                // 使用免密码支付
                unionPayBean.setPosEntryModeCode("022");

            } else {
                // 使用密码
                unionPayBean.setPosEntryModeCode("021");
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
        } else if ("IC_CARD".equals(AppContext.cardType)) {
            // IC卡
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                // 使用免密码支付
                unionPayBean.setPosEntryModeCode("052");

            } else {
                // 使用密码
                unionPayBean.setPosEntryModeCode("051");
                unionPayBean.setPosPinCaptureCode("12");
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }

            // Only IC cards carry the PAN, expiry, card sequence number and field 55 from the chip
            // read, plus the three fixed condition codes. Magnetic cards rely on the track 2 data
            // set below.
            unionPayBean.setPan(AppContext.debitCardNoField2); unionPayBean.setDateExpiration(AppContext.validity);
            unionPayBean.setCardSequenceNumber(AppContext.panSerial); unionPayBean.setICSystemRelated(AppContext.field55);
            unionPayBean.setNetMngInfoCode("000");
            unionPayBean.setTerminalAbility("5");
            unionPayBean.setCardConditionCode("0");
        }
        unionPayBean.setPosConditionCode("00");
        unionPayBean.setTrack2(AppContext.track2Data);
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
        unionPayBean.setCurrencyCode("156");

        // 如果是会员卡，则应添加标签到51域
        MeA.i("VIP标识----" + AppContext.getVipFlag());
        // Field 51 is a BER-TLV with tag DF42 whose one-byte value is the VIP flag letter, stored
        // as a hex string. Any other flag value leaves field 51 unset.
        if (TextUtils.equals("S", AppContext.getVipFlag())) {
            // 51域 一张小白卡（s），一张会员卡（y）
            BerTlvObject[] TLV51Array = {new BerTlvObject("DF42", "S".getBytes())};
            byte[] byteData = new BerTlvEncoder().encode(TLV51Array);
            String field51 = ISO8583Utile.bytesToHexString(byteData);
            unionPayBean.setCardholderIDCheck(field51);

        } else if (TextUtils.equals("Y", AppContext.getVipFlag())) {
            BerTlvObject[] TLV51Array = {new BerTlvObject("DF42", "Y".getBytes())};
            byte[] byteData = new BerTlvEncoder().encode(TLV51Array);
            String field51 = ISO8583Utile.bytesToHexString(byteData);
            unionPayBean.setCardholderIDCheck(field51);
        }

        unionPayBean.setMsgTypeCode("22");
        unionPayBean.setBatchNo(AppContext.batchNo);
        unionPayBean.setOperator("01 ");

        unionPayBean.setCustomField632(AppContext.getLocateData());
        extendPayBean.setUnionPayBean(unionPayBean);

        RequestTransBean requestTransBean;
        try {
            // Encoding receives this activity as InteractWithPos, so generateMacWithPos can run on
            // this worker thread during encoding and block it while it polls the device.
            byte[] sendData = PosMessageEncoder.encoding(extendPayBean, STTrading.this);
            requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();//注册 登录成功时的loginKey
            requestTransBean.macKey = AppContext.getMacKey(); // 注册登录成功后、pos密钥氛围成功，透传txkey给pos时返回的随机数
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(sendData);
            BusinessTransImpl businessTransImpl = new BusinessTransImpl();
            // timeTrace first holds the start time and, after the send, the elapsed milliseconds.
            // For example, a start of 1000 and an end of 3500 leave 2500.
            AppContext.timeTrace = System.currentTimeMillis();
            ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);
            AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;
            // Two response codes are checked: first the outer transport code, then, only when that
            // is "00", the 8583 response code in the decoded reply. An outer "01" or "02" is
            // reported with the phone MAC error text, and any other outer code with the generic
            // text.
            if ("00".equals(responseTransBean.responseCode)) {
                // 发送成功
                UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, STTrading.this);
                // Both values are kept in fields because startSecondPBOC later sends them to the
                // chip.
                responseCode = resBean.responseCode;
                ICSystemRelated = resBean.ICSystemRelated;
                if ("00".equals(responseCode)) {
                    // 交易成功
                    dateSettlement = resBean.getDateSettlement();
                    dateSettlement = (dateSettlement == null ? "1111" : dateSettlement);
                    retrievalReferenceNumber = resBean.getRetrievalReferenceNumber();
                    retrievalReferenceNumber = (retrievalReferenceNumber == null ? "203671381757" : retrievalReferenceNumber);
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else {
                    // 交易失败
                    String errorMsg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
                    MeA.i("debug-98 errorMsg:" + errorMsg);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
                }

            } else if ("01".equals(responseTransBean.responseCode)
                    || "02".equals(responseTransBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
            }
        } catch (TimeOutException e) {
            // Timeouts and MAC check failures get their own handler codes, so the failure text
            // names the cause.
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception e) {
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
        }

    }

    /**
     * 交易成功后需要进行二次授权
     */
    private void tradeSuccessProcess() {
        // Runs on the main thread after TRADE_SUCCESS. IC cards must first complete the chip's
        // second authorization using the host reply, while magnetic cards go straight to signing.
        if ("IC_CARD".equals(AppContext.cardType)) {
            // IC卡，需要二次授权
            startSecondPBOC();

        } else {
            // 磁条卡，进入签名处理
            beginSignProcess();
        }
    }

    /**
     * IC卡二次授权
     */
    private void startSecondPBOC() {

        // The device receives the 8583 response code as bytes and the host's field 55 converted to
        // bytes. Every callback path ends in START_SIGN, so signing proceeds whether the second
        // authorization or endPBOC succeeds or fails.
        AppContext.controller.secondPBOC(MeTools.getBytes(responseCode), MeTools.toByteArray(ICSystemRelated), new MPOSControllerCallback() {

            @Override
            public void onSecondPbocSuc(byte[] TCData) {
                // With no TC data the flow skips endPBOC and field55ForSign stays unset, so
                // beginSignProcess sends AppContext.field55 instead.
                if (TCData == null) {
                    UIHelper.sendMsgToHandler(handler, START_SIGN);
                } else {
                    TCvalue = ISO8583Utile.bytesToHexString(TCData);
                    MeA.i("PBOC二次授权结果：" + TCvalue);
                    // Built before endPBOC so that the value is ready when START_SIGN reaches
                    // beginSignProcess.
                    field55ForSign = makeSignIC55();// TC值用于组成签名时的55域

                    AppContext.controller.endPBOC(0, new MPOSControllerCallback() {

                        @Override
                        public void onError(int error, String message) {
                            MeA.i("二次授权结束err：" + error + message);
                            MeTools.c821Show(getString(R.string.pos_show_warning_04), getString(R.string.pos_show_warning_05), 3);
                            UIHelper.sendMsgToHandler(handler, START_SIGN);
                        }

                        @Override
                        public void onEndPBOCSuc() {
                            MeA.i("emv end..");
                            MeTools.c821Show(getString(R.string.pos_show_warning_03), getString(R.string.pos_show_warning_05), 3);

                            UIHelper.sendMsgToHandler(handler, START_SIGN);
                        }
                    });
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                // TCvalue may still be null here. In that case makeSignIC55 returns "" and
                // beginSignProcess again uses AppContext.field55.
                field55ForSign = makeSignIC55();// TC值用于组成签名时的55域
                MeA.i("c821-----ic卡55域签名信息！-----error----" + field55ForSign);
                AppContext.controller.endPBOC(0, new MPOSControllerCallback() {

                    @Override
                    public void onError(int error, String message) {
                        MeA.i("二次授权结束err：" + error + message);
                        MeTools.c821Show(getString(R.string.pos_show_warning_03), getString(R.string.pos_show_warning_05), 3);
                        UIHelper.sendMsgToHandler(handler, START_SIGN);
                    }

                    @Override
                    public void onEndPBOCSuc() {
                        MeA.i("emv end..");
                        MeTools.c821Show(getString(R.string.pos_show_warning_03), getString(R.string.pos_show_warning_05), 3);
                        UIHelper.sendMsgToHandler(handler, START_SIGN);
                    }
                });
            }
        });
    }

    /**
     * 进行签名过程
     */
    private void beginSignProcess() {
        // updateOrders is set on both the signing path and the failure path.
        AppContext.updateOrders = true;
        // 进行签名操作
        Intent intent = new Intent(STTrading.this, STSign.class);
        // The field 55 sent to the signature screen is the rebuilt TC-based value when
        // makeSignIC55 produced one, and otherwise the chip data captured before the purchase.
        if ("IC_CARD".equals(AppContext.cardType)) {
            // IC卡需要发送55域，用于签名

            if (TextUtils.isEmpty(field55ForSign)) {
                intent.putExtra("field55ForSign", AppContext.field55);
            } else {
                intent.putExtra("field55ForSign", field55ForSign);
            }

        }
        // uniqueSrc is the settlement date followed directly by the reference number. For example,
        // "0612" and "123456789012" give "0612123456789012".
        intent.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
        intent.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
        intent.putExtra("ICFlag", ICFlag);
        intent.putExtra("currentBusinessType", currentBusinessType);
        // Cancelling first keeps the countdown's onFinish from showing the failure layout after
        // the screen has moved on. finish then removes this screen from the back stack.
        if (null != mc) {
            mc.cancel();
        }
        startActivity(intent);
        finish();
    }

    /**
     * 交易失败
     */
    private void tradeFailedProcess() {
        // Only IC cards need endPBOC, so for magnetic cards the thread does nothing. Device errors
        // are posted as TRADE_AFTER_FAILED, which shows text but does not call back into this
        // method, so a failing device cannot cause a loop.
        new Thread() {

            @Override
            public void run() {
                try {
                    if ("IC_CARD".equals(AppContext.cardType)) {
                        AppContext.controller.endPBOC(0, new MPOSControllerCallback() {

                            @Override
                            public void onError(int errorCode, String message) {
                                UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":F521") + errorCode);
                            }

                            @Override
                            public void onEndPBOCSuc() {
                                MeTools.c821Show(getString(R.string.pos_show_warning_04), getString(R.string.pos_show_warning_05), 3);
                            }
                        });
                    }
                } catch (Exception e) {
                    MeA.e("onlineDataProcess error:", e);
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":F51"));
                }
            }
        }.start();

    }

    /**
     * Runs on the main thread and handles results from the worker thread and the device callbacks.
     * Every message clears sending and cancels the countdown before its branch runs, so a late
     * timer cannot overwrite a result. Codes not listed here get only those two steps.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            sending = false;
            if (mc != null) {
                mc.cancel();
            }
            switch (msg.what) {
                case TRADE_SUCCESS:// 发包成功，而且交易成功
                    tradeSuccessProcess();
                    break;
                case START_SIGN:// 二次授权结束 操作完成，开始进入签名过程
                    beginSignProcess();
                    break;
                case TIME_OUT:// 交易过程超时
                    tradeFailedProcess();
                    tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
                    break;
                case TRADE_FAILED:// 交易失败
                    tradeFailedProcess();
                    // The worker's text is shown as it is, and a null obj gives an empty reason.
                    tradeFailedStatus((String) (msg.obj == null ? "" : msg.obj));
                    break;
                case TRADE_AFTER_FAILED:
                    tradeFailedStatus((String) (msg.obj == null ? "" : msg.obj));
                    break;
                case MAC_ERROR_PHONE:// mac错误
                    tradeFailedProcess();
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                    break;
                case MAC_ERROR_MSG8583:// mac错误
                    tradeFailedProcess();
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                    break;
            }
        }
    };

    /**
     * 交易失败时更新界面
     *
     * @param errorInfo 失败原因
     */

    private void tradeFailedStatus(String errorInfo) {
        // sending is cleared here as well because this method is also reached from startBusiness
        // and from the countdown without any handler message. The layout then switches from the
        // countdown to the error view, with the retry button, result icon, contact icon and reason
        // text.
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
        failReason.setText(errorInfo);
    }

    /**
     * 准备签名 上送55域字段的信息数据。根据IC卡返回的TC值，重新组装 TC值转换中BCD码为ASC码，注意IC卡卡号和卡序列号的处理
     */
    private String makeSignIC55() {

        // Rebuilds a field 55 string from the TC TLV data for the signature screen. The tags are
        // appended in a fixed order, and a missing tag is written as the tag with length 00, so a
        // missing 95 gives "9500". If TCvalue is null or parsing throws, the result is "".
        String result = "";

        try {
            StringBuilder sb = new StringBuilder();
            if (TCvalue == null) {
                return result;
            }

            Map<String, TlvModel> tlvmap = TlvTools.builderTlvMap(TCvalue);

            TlvModel tlv9F26 = tlvmap.get("9F26");
            if (tlv9F26 != null) {// 应用密文
                // For this tag and for 95, 9B, 9F36, 82 and 9F37, the length byte is a fixed
                // constant and the tag's value is appended after it unchanged.
                sb.append("9F2608").append(tlv9F26.getValue());
            } else {
                sb.append("9F2600");
            }

            TlvModel tlv95 = tlvmap.get("95");// TVR
            if (tlv95 != null) {
                sb.append("9505").append(tlv95.getValue());
            } else {
                sb.append("9500");
            }

            TlvModel tlv4f = tlvmap.get("4F");// AID
            if (tlv4f != null) {
                // The length byte counts bytes of the hex value. For example, a value "A0" is 1
                // byte, so the length is "01".
                String AID = tlv4f.getValue();
                int len = AID.length() / 2;
                String lenStr = ISO8583Utile.StringFillLeftZero(Integer.toHexString(len).toUpperCase(), 2);
                sb.append("4F").append(lenStr).append(AID);
            } else {
                sb.append("4F00");
            }

            TlvModel tlv5F34 = tlvmap.get("5F34");
            String panSn = tlv5F34 == null ? null : tlv5F34.getValue();// 5F34 序列号
            if (panSn != null) {

                // The sequence number is left-padded with zeros to four hex digits, so "1" becomes
                // "0001", two bytes to match the length 02.
                sb.append("5F3402").append(ISO8583Utile.StringFillLeftZero(panSn, 4));
            } else {
                sb.append("5F3400");
            }

            TlvModel tlv9B = tlvmap.get("9B");
            String tsi = tlv9B == null ? null : tlv9B.getValue();// TSI
            if (tsi != null) {
                sb.append("9B02").append(tsi);
            } else {
                sb.append("9B00");
            }

            // IC卡交易序号
            TlvModel tlv9F36 = tlvmap.get("9F36");
            if (tlv9F36 != null) {
                sb.append("9F3602").append(tlv9F36.getValue());
            } else {
                sb.append("9F3600");
            }

            // AIP
            TlvModel tlv82 = tlvmap.get("82");
            if (tlv82 != null) {
                sb.append("8202").append(tlv82.getValue());
            } else {
                sb.append("8200");
            }

            // 9F 37
            TlvModel tlv9F37 = tlvmap.get("9F37");
            if (tlv9F37 != null) {
                sb.append("9F3704").append(tlv9F37.getValue());
            } else {
                sb.append("9F3700");
            }

            // 50
            TlvModel tlvAppName = tlvmap.get("50");
            if (tlvAppName != null) {
                String appName = tlvAppName.getValue();

                // The length rounds an odd count of hex digits up to whole bytes. A 7-character
                // value gives 3 + 1 = 4, written "04", and a 10-character value gives "05".
                int len = appName.length();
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
     * 判断本次交易是否需要上送基站信息，需要上送时同时记录上送时间
     */
    private boolean needSendBaseStationInfo() {
        boolean needSend = true;
        String sendTime = AppContext.getLastLocateTime();
        MeA.i("field63 sendTime:" + sendTime);
        if ("".equals(sendTime)) {
            // 没有保存过上送时间
            AppContext.setLastLocateTime(STTrading.this);
            MeA.i("no send time saved! sending..");
        } else {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String nowDate = dateFormat.format(new Date());
            String sendDate = sendTime.split(" ")[0];
            if (!nowDate.equals(sendDate)) {
                // 上次上送不是今天
                AppContext.setLastLocateTime(STTrading.this);
                MeA.i("no current day! sending..");
            } else {
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
                Date sendTimed = null;
                Date nowTimed = null;
                Date timeCompare18 = null;
                Date timeCompare12 = null;
                Date timeCompare06 = null;
                try {
                    sendTimed = timeFormat.parse(sendTime.split(" ")[1]);
                    nowTimed = timeFormat.parse(timeFormat.format(new Date()));
                    timeCompare18 = timeFormat.parse("18:00:00");
                    timeCompare12 = timeFormat.parse("12:00:00");
                    timeCompare06 = timeFormat.parse("06:00:00");
                } catch (ParseException e) {
                    MeA.e("Trading-6", e);
                }
                // 按 06:00、12:00、18:00 分段，每段最多上送一次
                if (timeCompare18.compareTo(sendTimed) == -1) {
                    MeA.i("send time > 18:00!");
                    needSend = false;
                } else if (timeCompare12.compareTo(sendTimed) == -1) {
                    if (timeCompare18.compareTo(nowTimed) == -1) {
                        AppContext.setLastLocateTime(STTrading.this);
                        MeA.i("send time 12:00 - 18:00 and now time > 18:00 sending..");
                    } else {
                        MeA.i("send time 12:00 - 18:00 and now time < 18:00");
                        needSend = false;
                    }
                } else if (timeCompare06.compareTo(sendTimed) == -1) {
                    if (timeCompare12.compareTo(nowTimed) == -1) {
                        AppContext.setLastLocateTime(STTrading.this);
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

        // ICFlag may be null here, and a missing currentBusinessType defaults to 21. Both values
        // are forwarded to the signature screen.
        ICFlag = getIntent().getStringExtra("ICFlag");
        currentBusinessType = getIntent().getIntExtra("currentBusinessType", 21);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.swipe_continue:
                // 继续刷卡交易
                if (currentBusinessType == 92) {
                    Intent intent = new Intent(this, UIRzSwipCardOne.class);
                    intent.putExtra("posType", "SMALL");// 普通pos机
                    startActivity(intent);
                } else {
                    if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
                        // 此处指是否为vip刷卡。s氛围一张小白卡，y氛围一张会员卡
                        Intent newIntent = new Intent(this, ConsumeScreenVip.class);
                        newIntent.putExtra("content", AppContext.getVipContent());
                        startActivity(newIntent);
                    } else {
                        startActivity(new Intent(this, ConsumeScreen.class));
                    }
                }
                finish();
                break;
            case R.id.contact: // 联系客服
                ContactDialog contactDialog = new ContactDialog(this, R.style.check_device_dialog);
                contactDialog.show();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean handled = false;
        // Volume keys are consumed so that they do nothing here. The back key never leaves
        // directly: while sending it shows a toast, and afterwards it opens the same entry screens
        // as the retry button, except that UIRzSwipCardOne gets no posType extra.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

            handled = true;

        } else if (KeyEvent.KEYCODE_BACK == keyCode) { // 屏蔽返回键按钮
            handled = true;
            if (sending) {
                MeTools.showToast(STTrading.this, getString(R.string.trading));
            } else {
                if (currentBusinessType == 92) {
                    startActivity(new Intent(this, UIRzSwipCardOne.class));
                } else {
                    if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
                        // 此处指是否为vip刷卡。s氛围一张小白卡，y氛围一张会员卡
                        Intent newIntent = new Intent(this, ConsumeScreenVip.class);
                        newIntent.putExtra("content", AppContext.getVipContent());
                        startActivity(newIntent);
                    } else {
                        startActivity(new Intent(this, ConsumeScreen.class));
                    }
                }
                finish();
            }
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * 交易倒计时
     */
    class MyCountDown extends CountDownTimer {

        /**
         * The countdown shown during the send. startBusiness creates it with 60000 ms in total and
         * a tick every 1000 ms.
         */
        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 59400 ms left shows "59".
            long sec = millisUntilFinished / 1000;
            second.setText(sec + "");
        }

        @Override
        public void onFinish() {
            // Reaching zero shows the same timeout failure as the TIME_OUT message, including the
            // endPBOC call for IC cards.
            second.setText("0");
            if (mc != null) {
                mc.cancel();
            }
            tradeFailedProcess();
            tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops the ticks and keeps onFinish from touching the views of a destroyed
        // activity.
        if (mc != null) {
            mc.cancel();
        }
        handler = null;
        super.onDestroy();
    }

    /**
     * 后台获取mac，等待pos返回新的mac
     */
    @Override
    public String generateMacWithPos(String macXORSource) {
        // Clearing all three values before calMac means a value left over from an earlier MAC
        // request cannot be returned for this one.
        oldMac = null;
        mac = null;
        macFailed = false;

        // The XOR source arrives as a hex string and is sent to the device as raw bytes. The
        // device's MAC bytes are read back as ASCII text.
        final byte[] maxSrc = StringUtil.hexStr2Bytes(macXORSource);

        AppContext.controller.calMac(0, maxSrc, new MPOSControllerCallback() {
            @Override
            public void onCalMACSuc(byte[] mac) {
                try {
                    oldMac = new String(mac, "US-ASCII");
                } catch (UnsupportedEncodingException e) {

                }
                MeA.i("get mac:" + oldMac);
            }

            @Override
            public void onError(int error, String message) {
                macFailed = true;

                MeA.i("计算mac失败:" + error + "," + message);
            }
        });
        int i = 0;
        // Both values are cleared before the request. If no device MAC arrives in time, the loop
        // ends and null is returned.
        while (i <= 100) {

            try {

                Thread.sleep(200);
                if (macFailed) {
                    throw new IllegalStateException("MAC calculation failed");
                }
                MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);
                if (oldMac != null) {
                    mac = oldMac;
                    break;
                }
                i++;
            } catch (InterruptedException e) {
                // 被中断时不计入等待次数
            }
        }
        MeA.i("generate mac: " + mac);
        return mac;
    }

}
