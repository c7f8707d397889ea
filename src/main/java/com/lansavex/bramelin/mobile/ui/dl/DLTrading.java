/*
 * Runs one card purchase against a paired DL card device and shows its outcome. onCreate checks
 * the network and Bluetooth link, starts a 60-second countdown and sends an ISO 8583 purchase from
 * a worker thread. The worker reports each outcome to the main-thread handler as a message code,
 * and the handler chooses the next step. Success goes to the signing screen, with IC cards first
 * passing through the device's online processing. A failure shows the failure layout. Response
 * codes C1 or C2 pause for cardholder verification, whose input returns through onActivityResult
 * and is sent as an ID_RECOGNIZE message that can pause again or finish the trade. The worker
 * writes fields such as responseCode, ICSystemRelated, dateSettlement and retrievalReferenceNumber
 * before posting, and the main thread reads them when the message arrives.
 */
package com.lansavex.bramelin.mobile.ui.dl;

import android.annotation.SuppressLint;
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

import com.zaldalia.p27.lib.lefu.CalcMacListener;
import com.zaldalia.p27.lib.lefu.OnlineDataProcessResult;
import com.zaldalia.p27.lib.lefu.PBOCOnlineData;
import com.zaldalia.p27.lib.lefu.PBOCOnlineDataProcessListener;
import com.zaldalia.p27.lib.lefu.PBOCStopListener;
import com.zaldalia.p27.lib.util.DCCharUtils;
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
import com.lansavex.bramelin.mobile.ui.common.ConsumeScreen;
import com.lansavex.bramelin.mobile.ui.common.ConsumeScreenVip;
import com.lansavex.bramelin.mobile.ui.common.TransCardHolderVerify;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.lansavex.bramelin.mobile.utils.vo.DataContainer;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Implements InteractWithPos so the activity itself can be handed to PosMessageEncoder and
 * PosMessageDecoder, which gives them access to generateMacWithPos.
 */
public class DLTrading extends Activity implements View.OnClickListener, InteractWithPos {
    /**
     * Handler message codes. Every negative code ends in tradeFailedStatus's failure layout, while
     * the positive codes move the flow forward to success, signing, a pause or a resend.
     */
    private static final int TRADE_SUCCESS = 100;
    private static final int TRADE_FAILED = -100;
    private static final int TRADE_AFTER_FAILED = -101;
    private static final int TRADE_PAUSE = 50;
    private static final int TRADE_CONTINUE = 60;
    private static final int START_SIGN = 300;
    private static final int CHECK_START_SIGN = 400;
    private static final int TIME_OUT = -200;
    private static final int MAC_ERROR_PHONE = -600;
    private static final int MAC_ERROR_MSG8583 = -700;
    private RelativeLayout contentRL;
    private TextView tradeTitle;
    private ImageView transactionResult;
    private TextView countDownLabel;
    private TextView second;
    private TextView secondLabel;
    private Button swipeContinue;
    private TextView failLabel;
    private TextView failReason;
    /**
     * The current countdown; continueTrade replaces it with a fresh 60-second timer on each
     * verification round.
     */
    private MyCountDown mc;
    /**
     * Holds "99" until a response is decoded; afterwards it is the decoded 8583 response code,
     * which is passed to the device as authRespCode and picks the branch in startInputData.
     */
    private String responseCode = "99";
    /**
     * True while a request is in flight; the handler clears it on any message and onKeyDown uses
     * it to block Back.
     */
    private boolean sending = true;
    private String mac = null;
    /**
     * Written from the device's MAC callback and read by the polling loop in generateMacWithPos on
     * another thread, hence volatile.
     */
    private volatile String oldMac = null;
    private volatile boolean macFailed = false;

    /**
     * Set only on an approved response; beginSignProcess joins it with dateSettlement to form
     * uniqueSrc.
     */
    private String retrievalReferenceNumber;

    private String dateSettlement;
    /**
     * Signing copy of IC data built by makeSignIC55 from the device's TCvalue; passed to DLSign
     * for IC cards only.
     */
    private String field55ForSign;
    /**
     * IC data from the decoded response, handed back to the device as online data in
     * tradeSuccessProcess.
     */
    private String ICSystemRelated;
    private String TCvalue;

    /**
     * Last error code seen, used by tradeFailedStatus as the reason text when the supplied reason
     * is empty.
     */
    private String transErrCode;

    /**
     * Created in a field initializer, so it binds to the main thread's looper and its
     * handleMessage runs on the UI thread, which is where the views may be touched.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Cleared for any message; TRADE_CONTINUE then sets it again through continueTrade.
            sending = false;
            switch (msg.what) {
                case TRADE_FAILED:
                    // A null obj becomes "", which tradeFailedStatus replaces with transErrCode or
                    // a generic server error.
                    tradeFailedProcess(msg.obj == null ? "" : (String) msg.obj);
                    break;
                case TRADE_AFTER_FAILED:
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
                case TRADE_PAUSE:
                    // The order matters: the timer stops first, then the response values are
                    // copied into dataContainer, and only then is that container handed to the
                    // verification screen.
                    tradePause();
                    UnionPayBean resBean = (UnionPayBean) msg.obj;
                    remeberData(resBean);
                    startInputData(resBean);
                    break;
                case TRADE_SUCCESS:
                    tradeSuccessProcess();
                    break;
                case TRADE_CONTINUE:
                    // onActivityResult posts TRADE_CONTINUE with 1024 when the verification screen
                    // returns result 1024; that case asks the server for a new code instead of
                    // resending the entered data.
                    if (msg.arg1 == 1024) {
                        reReqVerifyCode();
                    } else {
                        continueTrade();
                    }
                    break;

                case START_SIGN:
                    beginSignProcess();
                    break;

                case CHECK_START_SIGN:
                    checkStartSign();
                    break;
            }
        }
    };

    /**
     * Verification state carried across pause rounds and passed to TransCardHolderVerify as an
     * intent extra.
     */
    private DataContainer dataContainer = new DataContainer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_transaction_layout);

        // Views must be bound before startBusiness, because its failure branches call
        // tradeFailedStatus, which writes to them.
        setupView();
        startBusiness();
        // Replacing the container after startBusiness is harmless: the worker never touches it,
        // and handler messages only run after onCreate returns.
        dataContainer = new DataContainer();
    }

    private void startBusiness() {
        // Network is checked before the device link; either failing shows the failure layout
        // without starting the timer or a thread.
        if (MeTools.isNetAvail(this)) {
            if (MeTools.checkBtLink(MeDevizeType.DL)) {
                // Counts 60 s in 1 s ticks; if it finishes first, MyCountDown.onFinish shows the
                // timeout failure.
                mc = new MyCountDown(60 * 1000, 1000);
                mc.start();
                sending = true;
                // The network send runs off the UI thread; its results reach the screen only
                // through handler messages. Anything thrown past sendTradeData's own catches is
                // reported as ":E45".
                new Thread() {
                    public void run() {
                        try {
                            sendTradeData();
                        } catch (Exception e) {
                            MeA.e("异常------------" + e);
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
     * Logs the AppContext values that make up the purchase, masking PIN, expiry and track 2; the
     * parameter itself is not read.
     */
    private void printExtendPayBean(ExtendPayBean extendPayBean) {
        StringBuffer sb = new StringBuffer();
        sb.append("AppContext.amount : " + AppContext.amount)
        .append("  AppContext.systemTrackingNumber :  " + AppContext.systemTrackingNumber)
        .append(" systemTrackingNumber :  " + AppContext.systemTrackingNumber)
        .append(" pinBlock :  ***")
        .append(" debitCardNoField2 :  " + AppContext.debitCardNoField2)
        .append(" validity :  ***")
        .append(" panSerial :  " + AppContext.panSerial)
        .append(" field55 :  " + AppContext.field55)
        .append(" track2Data :  ***")

        .append(" AppContext.getTerminalCode() :  " + AppContext.getTerminalCode())
        .append(" AppContext.getStoreCode() :  " + AppContext.getStoreCode())
        .append(" field51 :  ")
        .append("AppContext.getLocateData():" + AppContext.getLocateData())
        .append("batchNo:" + AppContext.batchNo);
        MeA.i("+++++++++++++++++++" + sb.toString());
    }

    /**
     * Builds and sends the purchase message, then maps the server's reply onto one handler
     * message, except for the initialization cases, which start InitializationDL directly.
     */
    private void sendTradeData() {
        ExtendPayBean extendPayBean = new ExtendPayBean();
        UnionPayBean unionPayBean = new UnionPayBean();

        extendPayBean.setTransType(TransType.PURCHASE);        //交易类型
        unionPayBean.setProcessCode("000000");    //处理码
        unionPayBean.setAmount(AppContext.amount);//交易金额
        unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
        // The entry mode depends on card type and on whether pinBlock equals the sixteen-F string.
        // With that string no PIN fields are set ("022" or "052"); otherwise the PIN and security
        // control info are added ("021" or "051"). Any other card type gets no entry mode.
        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                unionPayBean.setPosEntryModeCode("022");
            } else {
                unionPayBean.setPosEntryModeCode("021");
                unionPayBean.setPin(AppContext.pinBlock);//设置个人标识子信息
                unionPayBean.setSecurityControlInfo("2000000000000000");//安全控制信息
            }
        } else if ("IC_CARD".equals(AppContext.cardType)) {

            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                unionPayBean.setPosEntryModeCode("052");
            } else {
                unionPayBean.setPosEntryModeCode("051");
                unionPayBean.setPosPinCaptureCode("12");    //PIN获取方式
                unionPayBean.setPin(AppContext.pinBlock);//设置个人标识子信息
                unionPayBean.setSecurityControlInfo("2000000000000000");//安全控制信息
            }

            // Only IC cards set PAN, expiry, sequence number and field 55 data here; magnetic
            // cards rely on the track 2 data set below.
            unionPayBean.setPan(AppContext.debitCardNoField2);   //主账号

            unionPayBean.setDateExpiration(AppContext.validity);//有效期
            unionPayBean.setCardSequenceNumber(AppContext.panSerial);//卡序列号
            unionPayBean.setICSystemRelated(AppContext.field55);//IC系统相关数据
            unionPayBean.setNetMngInfoCode("000");   //网络管理信息码
            unionPayBean.setTerminalAbility("5");    //终端输入能力
            unionPayBean.setCardConditionCode("0");  //卡条件代码
        }
        unionPayBean.setPosConditionCode("00");    //服务点条件
        unionPayBean.setTrack2(AppContext.track2Data);//（二磁道）
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
        unionPayBean.setCurrencyCode("156");
        MeA.i("VIP标识----" + AppContext.getVipFlag());
        // For vip flag "S" or "Y", the flag letter is wrapped as one BER-TLV with tag DF42, hex
        // encoded and sent as cardholderIDCheck. Any other flag leaves that field unset.
        if (TextUtils.equals("S", AppContext.getVipFlag())) {
            BerTlvObject TLV51Array[] = {new BerTlvObject("DF42", "S".getBytes())};
            byte[] byteData = new BerTlvEncoder().encode(TLV51Array);
            String field51 = ISO8583Utile.bytesToHexString(byteData);
            //设置cardholderIDCheck
            unionPayBean.setCardholderIDCheck(field51);
        } else if (TextUtils.equals("Y", AppContext.getVipFlag())) {
            BerTlvObject TLV51Array[] = {new BerTlvObject("DF42", "Y".getBytes())};
            byte[] byteData = new BerTlvEncoder().encode(TLV51Array);
            String field51 = ISO8583Utile.bytesToHexString(byteData);
            //设置cardholderIDCheck
            unionPayBean.setCardholderIDCheck(field51);
        }

        unionPayBean.setMsgTypeCode("22");
        unionPayBean.setBatchNo(AppContext.batchNo);
        unionPayBean.setOperator("01 ");
        //定位
        unionPayBean.setCustomField632(AppContext.getLocateData());
        extendPayBean.setUnionPayBean(unionPayBean);
        try {
            printExtendPayBean(extendPayBean);
            // Passing this lets the encoder reach generateMacWithPos, which blocks this worker
            // thread until the device returns a MAC.
            byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);     //调用处理8583
            RequestTransBean requestTransBean = new RequestTransBean();            //发送8583
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(sendData);

            printLog(requestTransBean);
            BusinessTransImpl businessTransImpl = new BusinessTransImpl();         //上传交易数据

            // timeTrace first holds the start time and is then overwritten with the elapsed time;
            // for example, a start of 1000 ms and an end of 3500 ms store 2500.
            AppContext.timeTrace = System.currentTimeMillis();
            ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);//接收数据
            AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;

            // There are two levels of result: responseTransBean.responseCode is the transport
            // reply, and only when it is "00" is the 8583 body decoded and its own responseCode
            // checked.
            if ("00".equals(responseTransBean.responseCode)) {

                UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
                // Called only to log the response as hex; the returned string is discarded.
                bytesToHexString(responseTransBean.msg8583);
                responseCode = resBean.responseCode;
                ICSystemRelated = resBean.ICSystemRelated;
                if ("00".equals(responseCode)) {

                    AppContext.TXisNeedrf = true;
                    // A null settlement date or reference number is replaced by a fixed fallback,
                    // so uniqueSrc in beginSignProcess never contains "null".
                    dateSettlement = resBean.getDateSettlement();
                    dateSettlement = dateSettlement == null ? "1111" : dateSettlement;
                    retrievalReferenceNumber = resBean.getRetrievalReferenceNumber();
                    retrievalReferenceNumber = retrievalReferenceNumber == null ? "203671381757" : retrievalReferenceNumber;
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);//交易成功
                } else if ("C1".equals(responseCode) || "C2".equals(responseCode)) {
                    UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, resBean);
                } else if ("A0".equals(responseCode)) {
                    Intent intent = new Intent(this, com.lansavex.bramelin.mobile.ui.dl.InitializationDL.class);
                    startActivity(intent);
                    finish();
                } else if (goInit(MeTools.convertHexToString(resBean.errMsg))) {
                    Intent intent = new Intent(this, com.lansavex.bramelin.mobile.ui.dl.InitializationDL.class);
                    startActivity(intent);
                    finish();
                } else {
                    // Without errMsg, the 8583 response code is looked up in mEMsgCodeMap. With
                    // errMsg, its hex-decoded code is looked up in transErrMsgMap first, with the
                    // response-code lookup as a fallback. Either way transErrCode keeps the code
                    // for tradeFailedStatus.
                    if (TextUtils.isEmpty(resBean.errMsg)) {
                        transErrCode = responseCode;
                        MeA.i("resBean.errMsg---NULL--" + responseCode);
                        String errorMsg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
                        MeA.i("errorMsg--" + errorMsg);
                        UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
                    } else {
                        transErrCode = MeTools.convertHexToString(resBean.errMsg);
                        String errorMsg = AppContext.transErrMsgMap.get(transErrCode);
                        if (TextUtils.isEmpty(errorMsg)) {
                            errorMsg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
                        }
                        MeA.e("transErrCode---" + transErrCode);
                        UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
                    }
                }

            } else if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else if ("08".equals(responseTransBean.responseCode)) {
                Intent intent = new Intent(this, com.lansavex.bramelin.mobile.ui.dl.InitializationDL.class);
                startActivity(intent);
                finish();
            } else {
                if (TextUtils.isEmpty(responseTransBean.errorMsg)) {
                    transErrCode = responseTransBean.responseCode;
                    MeA.i("resBean.errMsg---NULL--" + responseTransBean.responseCode);
                    String errorMsg = AppContext.mEMsgCodeMap.getByCode(responseTransBean.responseCode, CodeType.TRANS);
                    MeA.i("errorMsg--" + errorMsg);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
                } else {
                    transErrCode = MeTools.convertHexToString(responseTransBean.errorMsg);
                    String errorMsg = AppContext.transErrMsgMap.get(transErrCode);
                    if (TextUtils.isEmpty(errorMsg)) {
                        errorMsg = AppContext.mEMsgCodeMap.getByCode(responseTransBean.responseCode, CodeType.TRANS);
                    }
                    MeA.e("transErrCode---" + transErrCode);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
                }
            }
        } catch (TimeOutException e) {
            MeA.e("Trading-2", e);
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
     * Logs the request header fields and the card data from AppContext, masking keys, track 2,
     * expiry and PIN.
     */
    private void printLog(RequestTransBean requestTransBean) {
        StringBuffer sb = new StringBuffer();
        sb.append("requestTransBean.operatorCode:" + requestTransBean.operatorCode)
        .append("  requestTransBean.macKey : ***")
        .append(" requestTransBean.loginKey ***")
        .append(" requestTransBean.field5 " + requestTransBean.field5)
        .append(" .idNoForCCPB " + AppContext.idNoForCCPB)

        .append(" .batchNo " + AppContext.batchNo)
        .append(" .creditCardNoField48 " + AppContext.creditCardNoField48)

        .append(" .getStoreCode " + AppContext.getStoreCode())
        .append(" .getTerminalCode " + AppContext.getTerminalCode())
        .append(" .track2Data ***")

        .append(" .systemTrackingNumber " + AppContext.systemTrackingNumber)
        .append(" .amount " + AppContext.amount)
        .append(" .field55 " + AppContext.field55)
        .append(" .panSerial " + AppContext.panSerial)
        .append(" .validity ***")
        .append(" .pinBlock ***");
        MeA.i("+++++++++++++++++++" + sb.toString());
    }

    /**
     * Emits two uppercase hex digits per byte, padding single digits with a zero; for example,
     * bytes 0x0A and 0xFF give "0AFF". Masking with 0xFF stops negative bytes from widening to
     * eight digits.
     */
    @SuppressLint("DefaultLocale")
    public String bytesToHexString(byte[] bytes) {
        String str = "";
        for (int i = 0; i < bytes.length; i++) {
            String tmp = Integer.toHexString(bytes[i] & 0xFF);
            if (tmp.length() == 1) {
                tmp = "0" + tmp;
            }
            str += tmp.toUpperCase();
        }
        MeA.i("++++++++++++++++++" + str);
        return str;
    }

    /**
     * Hands off to DLSign. uniqueSrc is dateSettlement followed by retrievalReferenceNumber, so
     * "0315" and "123456789012" give "0315123456789012". The timer is cancelled because this
     * screen finishes.
     */
    private void beginSignProcess() {
        AppContext.updateOrders = true;
        Intent i = new Intent(DLTrading.this,
                DLSign.class);
        if ("IC_CARD".equals(AppContext.cardType)) {
            i.putExtra("field55ForSign", field55ForSign);
        }
        i.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
        i.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
        if (mc != null) {
            mc.cancel();
        }
        startActivity(i);
        finish();
    }

    private void tradeSuccessProcess() {
        // IC cards must first report the approval to the device. onlineProcessSucc then posts
        // START_SIGN, or TRADE_AFTER_FAILED when the device returns no IC data. An exception while
        // starting that call still goes on to signing.
        if ("IC_CARD".equals(AppContext.cardType)) {
            try {
                PBOCOnlineData onlineData = new PBOCOnlineData();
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
     * For IC cards the decline code is also reported to the device. Only a device error posts
     * TRADE_AFTER_FAILED, which later replaces the reason text. The failure layout is shown at
     * once, whatever the device answers.
     */
    private void tradeFailedProcess(String errorMsg) {

        if ("IC_CARD".equals(AppContext.cardType)) {
            try {

                PBOCOnlineData onlineData = new PBOCOnlineData();
                MeA.e("-=-=-=-=-=-=error+++:" + responseCode);
                onlineData.authRespCode = responseCode;
                AppContext.dlController.onlineDataProcess(onlineData, new PBOCOnlineDataProcessListener() {
                    public void onError(int errorCode, String arg1) {
                        UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev,
                                ":E50#") + errorCode + getString(R.string.error_conform_order));
                    }

                    public void onPBOCOnlineDataProcess(
                            OnlineDataProcessResult arg0) {

                    }
                });
            } catch (Exception e) {
                MeA.e("onlineDataProcess error:", e);
                UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev,
                        ":E51") + getString(R.string.error_conform_order));
            }
        }
        sending = false;
        tradeFailedStatus(errorMsg);

        if (mc != null) mc.cancel();
    }

    /**
     * On device success the returned IC data becomes TCvalue and is turned into field55ForSign
     * before signing; makeSignIC55 reads TCvalue, so that assignment must come first. A device
     * error still proceeds to signing.
     */
    private void onlineProcessSucc(PBOCOnlineData onlineData) {
        AppContext.dlController.onlineDataProcess(onlineData, new PBOCOnlineDataProcessListener() {
            public void onError(int arg0, String arg1) {
                UIHelper.sendMsgToHandler(handler, START_SIGN);
            }

            public void onPBOCOnlineDataProcess(OnlineDataProcessResult result) {
                String ICData = result.getICCardData();

                if (ICData == null) {
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev,
                            ":E531") + getString(R.string.error_conform_order));
                } else {
                    TCvalue = ICData;
                    field55ForSign = makeSignIC55();
                    UIHelper.sendMsgToHandler(handler, START_SIGN);
                }
            }
        });
    }

    /**
     * Asks the device to stop its PBOC flow. Success continues to signing, and an error shows the
     * failure reason with the device's error code.
     */
    private void checkStartSign() {
        AppContext.dlController.PBOCStop(new PBOCStopListener() {
            public void onError(int errorCode, String arg1) {
                UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string
                        .error_call_dev, ":E53#") + errorCode + getString(R.string.error_conform_order));
            }

            public void onPBOCStopSuccess() {
                UIHelper.sendMsgToHandler(handler, START_SIGN);
            }
        });
    }

    /**
     * Rebuilds a fixed list of tags from TCvalue as hex TLV. Most lengths are written as constants
     * (9F26 08, 95 05, 9F36 02, 82 02, 9F37 04) and values are appended as they are. A missing
     * 9F26, 95, 4F, 9F36, 82, 9F37 or 50 throws and yields "".
     */
    private String makeSignIC55() {
        String ret;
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
            // The 4F value is already hex, and the length written is its byte count as two hex
            // digits. For example, a 14-character hex string gives "07".
            int len = AID.length() / 2;
            String lenStr = Integer.toHexString(len).toUpperCase();
            lenStr = ISO8583Utile.StringFillLeftZero(lenStr, 2);
            sb.append(lenStr);
            sb.append(AID);

            // 5F34 is optional: its value is left-padded to four hex digits ("1" becomes "0001"),
            // and a missing tag is written with zero length as "5F3400"; 9B below is handled the
            // same way.
            TlvModel tlv5F34 = tlvmap.get("5F34");
            if (tlv5F34 != null) {
                sb.append("5F3402");
                sb.append(ISO8583Utile.StringFillLeftZero(tlv5F34.getValue(), 4));
            } else {
                sb.append("5F3400");
            }

            TlvModel tlv9B = tlvmap.get("9B");
            if (tlv9B != null) {
                sb.append("9B02");
                sb.append(tlv9B.getValue());
            } else {
                sb.append("9B00");
            }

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
            // The length of the 50 value is rounded up to whole bytes: 10 hex characters and 9 hex
            // characters both give 5, written as "05".
            len = appName.length();
            if (len % 2 == 0) {
                len = len / 2;
            } else {
                len = len / 2 + 1;
            }
            lenStr = Integer.toHexString(len).toUpperCase();
            lenStr = ISO8583Utile.StringFillLeftZero(lenStr, 2);
            sb.append(lenStr);
            sb.append(appName);

            ret = sb.toString();
        } catch (Exception e) {
            ret = "";
            MeA.e("TC value error data:" + TCvalue);
        }
        return ret;
    }

    /**
     * Expects the stored time as a date, a space and a time. An empty value, or one from another
     * day, records the current time and returns true. Within the same day it returns false once a
     * send happened after 18:00. A send after 12:00 needs the current time to be past 18:00, and a
     * send after 06:00 needs it past 12:00; then the time is recorded and true is returned.
     */
    private boolean needSendBaseStationInfo() {
        boolean isNeed = true;
        String sendTime = AppContext.getLastLocateTime();
        if ("".equals(sendTime)) {
            AppContext.setLastLocateTime(this);
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String nowDate = sdf.format(new Date());
            String sendDate = sendTime.split(" ")[0];
            if (nowDate.equals(sendDate)) {
                sdf = new SimpleDateFormat("HH:mm:ss", Locale.US);
                Date sendTimed = null;
                Date nowTimed = null;
                Date timeCompare18 = null;
                Date timeCompare12 = null;
                Date timeCompare06 = null;
                try {
                    sendTimed = sdf.parse(sendTime.split(" ")[1]);
                    nowTimed = sdf.parse(sdf.format(new Date()));
                    timeCompare18 = sdf.parse("18:00:00");
                    timeCompare12 = sdf.parse("12:00:00");
                    timeCompare06 = sdf.parse("06:00:00");
                } catch (ParseException e) {
                    MeA.e("Trading-6", e);
                }

                // Date.compareTo returns exactly -1 when the boundary is earlier, so this reads as
                // "sent after 18:00". For example, a send at 13:00 falls to the next branch, where
                // a current time of 19:00 gives true and 15:00 gives false.
                if (-1 == timeCompare18.compareTo(sendTimed)) {
                    isNeed = false;

                } else if (-1 == timeCompare12.compareTo(sendTimed)) {
                    if (-1 == timeCompare18.compareTo(nowTimed)) {
                        AppContext.setLastLocateTime(this);
                    } else {
                        isNeed = false;

                    }
                } else if (-1 == timeCompare06.compareTo(sendTimed)) {

                    if (-1 == timeCompare12.compareTo(nowTimed)) {
                        AppContext.setLastLocateTime(this);
                    } else {
                        isNeed = false;
                    }
                } else {
                    isNeed = false;

                }
            } else {
                AppContext.setLastLocateTime(this);
            }
        }
        return isNeed;
    }

    public String generateMacWithPos(String macXORSource) {
        oldMac = null;
        mac = null;
        macFailed = false;
        // Appends eight zero bytes to the source before converting it; for example, the source
        // "AB" becomes the nine bytes of "AB0000000000000000".
        byte[] ss = MeTools.hexString2ByteArray((macXORSource + "0000000000000000"));
        AppContext.dlController.calculateMac(ss, new CalcMacListener() {
            public void onError(int errorCode, String errorMsg) {
                // Only sets a flag; the polling loop below turns it into an IllegalStateException
                // that propagates to the caller of generateMacWithPos.
                macFailed = true;
                MeA.i("计算mac失败:" + errorCode + "," + errorMsg);
            }

            public void onCalcMacSucc(byte[] mac) {
                oldMac = DCCharUtils.showResult16Str(mac);
                MeA.i("get mac:" + oldMac);
            }

        });

        MeA.i("++++++++++++++++++ macXORSource MFTrading ------->  " + macXORSource + "  oldMac -----> " + oldMac);
        // Poll until the device callback delivers a new MAC; an interrupt retries without counting
        int i = 0;
        while (i <= 100) {
            try {
                Thread.sleep(200);
                if (macFailed) {
                    throw new IllegalStateException("MAC calculation failed");
                }
                // Both values are cleared before the request, so any MAC from the device callback
                // ends the wait.
                if (oldMac == null) {
                    i++;
                    continue;
                }
                mac = oldMac;
            } catch (InterruptedException e) {
                continue;
            }
            break;
        }
        // Both values are cleared before the request, so if nothing arrives within 101 counted
        // waits of 200 ms (about 20.2 s), this returns null.
        return mac;
    }

    /**
     * Updates the seconds label once per tick and shows the timeout failure when time runs out. It
     * does not stop the worker thread, so a later handler message can still change the screen.
     */
    class MyCountDown extends CountDownTimer {

        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Whole seconds are truncated, so 59400 ms left shows "59".
            long left = millisUntilFinished / 1000;
            second.setText("" + left);
        }

        @Override
        public void onFinish() {
            second.setText("0");
            if (mc != null) mc.cancel();
            tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
        }
    }

    /**
     * An empty reason falls back to transErrCode, or to "server err" when there is none. This
     * changes the layout to the failure state and cancels the countdown.
     */
    private void tradeFailedStatus(String reason) {

        if (TextUtils.isEmpty(reason)) {

            if (TextUtils.isEmpty(transErrCode)) {
                reason = "交易失败 ：server err";
            } else {
                reason = "交易失败 ：" + transErrCode;
            }
        }

        AppContext.updateOrders = true;
        sending = false;
        if (mc != null) mc.cancel();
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
        failReason.setText(reason);
    }

    /**
     * Stops the countdown and shows 0 but leaves the layout unchanged while the verification
     * screen is opened.
     */
    private void tradePause() {
        AppContext.updateOrders = true;
        sending = false;
        second.setText("0");
        if (mc != null) mc.cancel();
    }

    private void setupView() {
        contentRL = (RelativeLayout) findViewById(R.id.content);
        tradeTitle = (TextView) findViewById(R.id.title);
        transactionResult = (ImageView) findViewById(R.id.transaction_result);
        countDownLabel = (TextView) findViewById(R.id.count_down);
        second = (TextView) findViewById(R.id.second);
        secondLabel = (TextView) findViewById(R.id.secondLabel);
        swipeContinue = (Button) findViewById(R.id.swipe_continue);
        failLabel = (TextView) findViewById(R.id.fail_label);
        failReason = (TextView) findViewById(R.id.fail_reason);

        // Only the continue-swipe button has a listener; it becomes visible in tradeFailedStatus.
        swipeContinue.setOnClickListener(this);
    }

    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.swipe_continue:

                // Vip flags "S" and "Y" return to the vip consume screen with its content; any
                // other flag returns to the normal one. onKeyDown makes the same choice for Back.
                if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
                    intent = new Intent(this, ConsumeScreenVip.class);
                    intent.putExtra("content", AppContext.getVipContent());
                    startActivity(intent);
                } else {
                    intent = new Intent(this, ConsumeScreen.class);
                    startActivity(intent);
                }

                finish();
                break;
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;

        // Volume up/down are consumed. Back is blocked while a request is in flight;
        // otherwise it returns to the consume screen that matches the vip flag.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (sending) {
                MeTools.showToast(this, getString(R.string.trading));
            } else {
                Intent intent;
                if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
                    intent = new Intent(this, ConsumeScreenVip.class);
                    intent.putExtra("content", AppContext.getVipContent());
                    startActivity(intent);
                } else {
                    intent = new Intent(this, ConsumeScreen.class);
                    startActivity(intent);
                }

                finish();
            }
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 144 from startInputData is handled. Result 256 stores the entered data
        // and resends: on page 2 only the check code, otherwise CVV2, expiry, ID number and phone.
        // Result 1280 fails the trade and 1024 requests a new code. Any other result leaves the
        // paused screen with the timer stopped.
        if (144 == requestCode) {
            if (256 == resultCode) {
                if (dataContainer.pageNo == 2) {
                    dataContainer.setCheckCode(data.getStringExtra("checkCode"));
                } else {
                    dataContainer.setCvv2(data.getStringExtra("cvv2"));
                    dataContainer.setValidDate(data.getStringExtra("validDate"));
                    dataContainer.setIDCardNo(data.getStringExtra("IDCardNo"));
                    dataContainer.setPhoneNo(data.getStringExtra("phoneNo"));
                }
                UIHelper.sendMsgToHandler(handler, TRADE_CONTINUE);
            } else if (1280 == resultCode) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.cv_input_t6));
            } else if (1024 == resultCode) {
                UIHelper.sendMsgToHandler(handler, TRADE_CONTINUE, 1024);
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Copies the values the verification message must reuse. processCode starts as "000909", and
     * startInputData overwrites it for the C2 and 00 cases.
     */
    private void remeberData(UnionPayBean resBean) {
        dataContainer.amount = resBean.amount;
        dataContainer.batchNo = resBean.batchNo;
        dataContainer.retrievalReferenceNumber = resBean.retrievalReferenceNumber;
        dataContainer.systemsTraceAuditNumber = resBean.systemsTraceAuditNumber;
        dataContainer.processCode = "000909";
        if (!TextUtils.isEmpty(AppContext.validity)) {
            dataContainer.setValidDate(AppContext.validity);
        }
    }

    /**
     * C1 clears any earlier field 51 data and collects with "000909". C2 parses the response's
     * field 51 into the container, switches to "000809" and clears the check code. C3 parses
     * without changing the process code. "00" only follows a 170809 re-request and also switches
     * to "000809". A parse failure fails the trade with ":E67" and opens no screen.
     */
    private void startInputData(UnionPayBean resBean) {
        if ("C1".equals(responseCode)) {
            dataContainer.reset51Data();
        }
        if ("C2".equals(responseCode)) {
            String field51Hex = resBean.getCardholderIDCheck();

            boolean parseResult = dataContainer.pushInResetKey(field51Hex);
            if (!parseResult) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E67");
                return;
            }
            dataContainer.processCode = "000809";
            dataContainer.setCheckCode("");
        } else if ("C3".equals(responseCode)) {
            String field51Hex = resBean.getCardholderIDCheck();

            boolean parseResult = dataContainer.pushInResetKey(field51Hex);
            if (!parseResult) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E67");
                return;
            }
        } else if ("00".equals(responseCode)) {
            dataContainer.processCode = "000809";
            dataContainer.setCheckCode("");
        }

        Intent intent = new Intent(DLTrading.this, TransCardHolderVerify.class);
        intent.putExtra("dataContainer", dataContainer);
        startActivityForResult(intent, 144);
    }

    /**
     * Process code "170809" asks for a fresh verification code; an approved reply to it pauses
     * again rather than completing the trade.
     */
    private void reReqVerifyCode() {
        dataContainer.processCode = "170809";
        continueTrade();
    }

    /**
     * Uses the same network and device checks as startBusiness, with a new 60-second timer per
     * round. Anything thrown out of sendVerifyData is reported as ":E68".
     */
    private void continueTrade() {
        if (MeTools.isNetAvail(this)) {
            if (MeTools.checkBtLink(MeDevizeType.DL)) {
                mc = new MyCountDown(60 * 1000, 1000);
                mc.start();
                sending = true;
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
     * Sends the verification data as ID_RECOGNIZE, reusing the amount, trace number, reference
     * number and batch saved by remeberData, with terminal ability "6" where the purchase sends
     * "5".
     */
    private void sendVerifyData() {
        ExtendPayBean extendPayBean = new ExtendPayBean();
        UnionPayBean unionPayBean = new UnionPayBean();
        extendPayBean.setTransType(TransType.ID_RECOGNIZE);
        unionPayBean.setPan(AppContext.debitCardNoField2);
        unionPayBean.setProcessCode(dataContainer.processCode);
        unionPayBean.setAmount(dataContainer.amount);
        unionPayBean.setSystemsTraceAuditNumber(dataContainer.systemsTraceAuditNumber);
        unionPayBean.setDateExpiration(AppContext.validity);
        unionPayBean.setPosConditionCode("00");
        unionPayBean.setRetrievalReferenceNumber(dataContainer.retrievalReferenceNumber);
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
        unionPayBean.setCardholderIDCheck(dataContainer.getTLV51Array());
        unionPayBean.setMsgTypeCode("22");
        unionPayBean.setBatchNo(dataContainer.batchNo);
        unionPayBean.setTerminalAbility("6");
        unionPayBean.setCardConditionCode("0");
        unionPayBean.setOperator("01 ");
        unionPayBean.setCustomField632(AppContext.getLocateData());
        extendPayBean.setUnionPayBean(unionPayBean);
        try {
            byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(sendData);

            BusinessTransImpl businessTransImpl = new BusinessTransImpl();

            AppContext.timeTrace = System.currentTimeMillis();
            ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);
            AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;

            // "00" completes the trade, unless the request was the 170809 re-request, which pauses
            // for input. C2 and C3 pause again. Any other 8583 code is looked up in mEMsgCodeMap
            // only.
            if ("00".equals(responseTransBean.responseCode)) {

                MeA.i("++++++++++++++++++ macXORSource MFTrading ------->  ");
                UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);//解析8583数据
                responseCode = resBean.responseCode; //得到返回码
                ICSystemRelated = resBean.ICSystemRelated;
                if ("00".equals(responseCode)) {
                    if ("170809".equals(dataContainer.processCode)) {
                        UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, resBean);
                    } else {
                        AppContext.TXisNeedrf = true;
                        dateSettlement = resBean.getDateSettlement();
                        dateSettlement = dateSettlement == null ? "1111" : dateSettlement;
                        retrievalReferenceNumber = resBean.getRetrievalReferenceNumber();
                        retrievalReferenceNumber = retrievalReferenceNumber == null ? "203671381757" : retrievalReferenceNumber;
                        UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);//交易成功
                    }

                } else if ("C2".equals(responseCode) || "C3".equals(responseCode)) {
                    UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, resBean);
                } else {
                    String errorMsg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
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
     * Returns true only for the six listed codes; null or empty input returns false.
     */
    private boolean goInit(String code) {
        if (!TextUtils.isEmpty(code)) {
            if ("000035".equals(code) || "000038".equals(code)
                    || "000015".equals(code) || "000016".equals(code)
                    || "000037".equals(code) || "000105".equals(code)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        // Pending handler messages are dropped before the handler is cleared, so none of them runs
        // on a destroyed screen; the timer is cancelled so onFinish cannot fire afterwards.
        handler.removeCallbacksAndMessages(null);
        MeTools.closeDialog();
        if (mc != null) {
            mc.cancel();
        }
        handler = null;
        super.onDestroy();
    }

}
