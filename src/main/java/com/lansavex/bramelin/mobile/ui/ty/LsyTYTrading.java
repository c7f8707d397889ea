/*
 * Runs a card purchase against a card reader device. On create it checks the network and the
 * reader, starts a 60-second countdown, and on a worker thread builds an ISO 8583 purchase from
 * values held in AppContext, then encodes it, sends it and decodes the reply. The worker thread
 * never touches views: it posts result codes to the handler, which on the main thread moves to
 * signing, the failure view or a verification pause. For IC cards the online result is handed back
 * to the card module. Response codes C1/C2 start a verification loop that gathers input through an
 * activity result and resends an identity-check request.
 */
package com.lansavex.bramelin.mobile.ui.ty;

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

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.client.bean.request.RequestTransBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.lansavex.bramelin.mobile.client.business.BusinessTransImpl;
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
import com.lansavex.bramelin.mobile.ui.common.ConsumeScreen;
import com.lansavex.bramelin.mobile.ui.common.ConsumeScreenVip;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.lansavex.bramelin.mobile.utils.vo.DataContainer;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.whty.lfmposlib.listener.CalcMacListener;
import com.whty.lfmposlib.listener.PBOCOnlineDataProcessListener;
import com.whty.lfmposlib.listener.PBOCStopListener;
import com.whty.lfmposlib.util.OnlineDataProcessResult;
import com.whty.lfmposlib.util.PBOCOnlineData;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * 通用pos 交易页面
 */
public class LsyTYTrading extends Activity implements View.OnClickListener, InteractWithPos {

    /** 开始签名 */
    private static final int START_SIGN           = 300;

    /** 验证码交易，继续验证码输入与银行下联交易 */
    private static final int TRADE_CONTINUE       = 60;

    /** 验证码交易，此为暂停 */
    private static final int TRADE_PAUSE          = 50;

    /**
     * Message codes for the handler. Positive values lead on in the flow; negative values all end
     * in the failure view. TRADE_FAILED also notifies the card module for IC cards, and the other
     * negative codes do not.
     */
    private static final int TRADE_SUCCESS        = 100;
    private static final int TRADE_FAILED         = -100;
    /** 验证码交易，继续验证中，银行返回错误码 */
    private static final int TRADE_AFTER_FAILED   = -101;
    /** 交易超时 */
    private static final int TIME_OUT             = -200;
    /** 手机段MAC校验失败 */
    private static final int MAC_ERROR_PHONE      = -600;
    /** 8583包MAC校验失败 */
    private static final int MAC_ERROR_MSG8583    = -700;

    /**
     * Bound once in setupView. They are only touched from the main thread: by the handler, the
     * countdown and tradeFailedStatus.
     */
    private TextView         tradeTitle, second, secondLabel, countDownLabel,
            failLabel, failReason;
    private ImageView     transactionResult;
    private Button           swipeContinue;

    /**
     * True while a request is in flight, and onKeyDown then refuses Back. The handler clears it on
     * every message it receives. The failure and pause paths clear it too, and each new send sets
     * it again.
     */
    private boolean          sending              = true;

    /**
     * Replaced with a fresh 60 s timer on every send, in startBusiness and continueTrade.
     * Cancelling it before leaving a state keeps onFinish from later forcing the timeout failure
     * view.
     */
    private MyCountDown      countDown;

    private RelativeLayout   contentRL;

    /**
     * Field 55 from the last decoded response. On success it is passed to the card module as the
     * issuer's online data.
     */
    private String           ICSystemRelated;
    /**
     * Holds "99" until a reply is decoded, so it never reads as success before a response.
     * tradeFailedProcess, tradeSuccessProcess and startInputData read it after the worker thread
     * sets it.
     */
    private String           responseCode = "99";   //交易是否成功的应答码
    /**
     * Used by tradeFailedStatus as the fallback text when no message is given, e.g. "交易失败 ：" +
     * "51".
     */
    private String transErrCode;// 交易返回错误码

    //for sign
    private String           dateSettlement;
    /**
     * Filled from the verification response in sendVerifyData. It is put into the signing intent
     * on its own and also appended to dateSettlement as uniqueSrc.
     */
    private String           retrievalReferenceNumber;
    /**
     * Built by makeSignIC55 from the card's returned data after online processing.
     * beginSignProcess prefers it over AppContext.field55 when it is non-empty.
     */
    private String           field55ForSign;
    /**
     * Hex form of the IC card data returned by the module; makeSignIC55 parses it as TLV.
     */
    private String           TCvalue;

    /**
     * Stores the MAC returned by generateMacWithPos. Both fields are cleared at the start of each
     * call.
     */
    private String mac = null;
    /**
     * The device callback writes the raw MAC result here. The polling loop in
     * generateMacWithPos takes the first one it sees.
     */
    private volatile String oldMac = null;
    /**
     * Set by the device's error callback. The polling loop in generateMacWithPos checks it after
     * each sleep and throws out of the method when it is true.
     */
    private volatile boolean macFailed = false;

    //////////////////验证码交易变量////////////////////////////////////
    private DataContainer dataContainer = new DataContainer();

    /**
     * Created on the main thread, so every case here runs on the UI thread. It clears sending
     * first, so any result, success or failure, lets Back work again.
     */
    @SuppressLint("HandlerLeak")
    private Handler          handler = new Handler() {
                                         public void handleMessage(android.os.Message msg) {
                                             sending = false;
                                             switch (msg.what) {
                                                 case TRADE_SUCCESS:
                                                     tradeSuccessProcess();
                                                     break;
                                                 case START_SIGN:
                                                     beginSignProcess();
                                                     break;
                                                 case TRADE_FAILED:
                                                     // A null payload becomes "", which makes
                                                     // tradeFailedStatus fall back to transErrCode or its
                                                     // server-error text.
                                                     tradeFailedProcess((msg.obj == null ? "" : (String)msg.obj));
                                                     break;
                                                 case TRADE_AFTER_FAILED:
                                                     // TRADE_AFTER_FAILED goes straight to the failure
                                                     // view. Routing it through tradeFailedProcess would
                                                     // notify the card module a second time.
                                                     tradeFailedStatus((msg.obj == null ? "" : (String)msg.obj));
                                                     break;
                                                 case TIME_OUT:
                                                     tradeFailedStatus(getString(R.string.error_operator_timeout,
                                                                     getString(R.string.error_net)));
                                                     break;
                                                 case MAC_ERROR_PHONE:
                                                     tradeFailedStatus(getString(R.string.error_trade,
                                                                     getString(R.string.error_phone_mac)));
                                                     break;
                                                 case MAC_ERROR_MSG8583:
                                                     tradeFailedStatus(getString(R.string.error_trade,
                                                                     getString(R.string.error_msg_8583_mac)));
                                                     break;
                                                 //////////////////验证码交易change view///////////
                                                 case TRADE_PAUSE:
                                                     // The order matters: the timer is stopped first,
                                                     // then the response values are saved, and only then
                                                     // is the input screen opened, because the screen
                                                     // reads the saved container.
                                                     tradePause();
                                                     UnionPayBean resBean = (UnionPayBean)msg.obj;
                                                     remeberData(resBean);
                                                     startInputData(resBean); // start input cv code
                                                     break;
                                                 //////////////////
                                                 case TRADE_CONTINUE:
                                                     // 1024 matches the value onActivityResult passes for
                                                     // the change-code result. Any other arg1 resubmits
                                                     // with the code already entered.
                                                     if (1024 == msg.arg1) { //change verify code
                                                         reReqVerifyCode();
                                                     } else {
                                                         continueTrade();
                                                     }
                                                     break;
                                             }
                                         }
                                     };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views must be bound before startBusiness, because it can call tradeFailedStatus at once
        // when the network or device is missing.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.me_transaction_layout);
        setupView();
        startBusiness();
        dataContainer = new DataContainer();
    }

    /**
     * Nothing is sent unless both the network check and the reader link check pass; either failure
     * shows the failure view directly. The send runs on a new thread because it blocks on the
     * network and on the reader's MAC. Anything it throws is reported as TRADE_FAILED with ":E45".
     */
    private void startBusiness() {
        if (MeTools.isNetAvail(LsyTYTrading.this)) {
            if (MeTools.checkBtLink(MeDevizeType.TY)) {
                countDown = new MyCountDown(60 * 1000, 1000);
                countDown.start();
                sending = true;
                new Thread() {
                    public void run() {
                        try {
                            sendTradeData();
                        } catch (Exception e) {
                            UIHelper.sendMsgToHandler(handler,
                                    LsyTYTrading.TRADE_FAILED, ":E45");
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
     * Runs on the worker thread and reports only through the handler. The reply carries two codes:
     * responseTransBean.responseCode is the platform's status for the exchange, and
     * resBean.responseCode is the transaction's own answer. Only "00" at both levels is a success.
     */
    private void sendTradeData() {
        //组包
        ExtendPayBean extendPayBean = new ExtendPayBean();
        UnionPayBean unionPayBean = new UnionPayBean();

        extendPayBean.setTransType(TransType.PURCHASE);// 交易类型
        unionPayBean.setProcessCode("000000");// 处理码
        unionPayBean.setAmount(AppContext.amount); // 交易金额
        unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber); //sys
        // 磁条卡
        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
            // A PIN block equal to this constant means no PIN was entered, so entry mode "022" is
            // used and no PIN fields are set. Otherwise "021" is used and the PIN block and
            // security info are attached.
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                unionPayBean.setPosEntryModeCode("022"); //刷卡，不输密
            } else {
                unionPayBean.setPosEntryModeCode("021"); //刷卡 输密
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
        } else if ("IC_CARD".equals(AppContext.cardType)) {// 检卡
            // IC cards choose "051" or "052" in the same way and add a PIN capture code. Only IC
            // cards also carry PAN, expiry, card sequence number and field 55. Any other cardType
            // gets neither an entry mode nor a PIN.
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                unionPayBean.setPosEntryModeCode("052");//IC卡不输PIN
            } else {
                unionPayBean.setPosEntryModeCode("051");//IC卡输PIN
                unionPayBean.setPosPinCaptureCode("12");
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
            unionPayBean.setPan(AppContext.debitCardNoField2);
            unionPayBean.setDateExpiration(AppContext.validity);//卡有效期
            unionPayBean.setCardSequenceNumber(AppContext.panSerial);
            unionPayBean.setICSystemRelated(AppContext.field55);

            unionPayBean.setNetMngInfoCode("000");
            unionPayBean.setTerminalAbility("5");
            unionPayBean.setCardConditionCode("0"); //卡状态
        }
        // These fields are set for every card type, after the card-specific branch.
        unionPayBean.setPosConditionCode("00");
        unionPayBean.setTrack2(AppContext.track2Data); //2 磁道数据
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode()); //41
        unionPayBean.setCardAcceptorId(AppContext.getStoreCode());//42 商户号
        unionPayBean.setCurrencyCode("156");

        unionPayBean.setMsgTypeCode("22");
        unionPayBean.setBatchNo(AppContext.batchNo); //批次号
        unionPayBean.setOperator("01 "); //操作员识别码

        unionPayBean.setCustomField632(AppContext.getLocateData());

        extendPayBean.setUnionPayBean(unionPayBean);

        try {
            // Receives this activity as its context. The activity implements InteractWithPos, so
            // generateMacWithPos may be called on this worker thread during encoding.
            byte[] sendData = PosMessageEncoder
                    .encoding(extendPayBean, LsyTYTrading.this);
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            BusinessInterface<ResponseTransBean, RequestTransBean> ishuaBiz = new LsyBusinessIshuaAPITransImpl();
            // The packet is sent together with the external order number and a fixed channel tag.
            requestTransBean.setData(sendData, AppContext.extOrderNo, "B02|LSY");
            // timeTrace first holds the start time and is then replaced by the elapsed
            // milliseconds; for example, a start of 5000 and an end of 5420 leave 420.
            AppContext.timeTrace = System.currentTimeMillis();
            printLog(requestTransBean);
            ResponseTransBean responseTransBean = ishuaBiz.send(requestTransBean);
            AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;
            MeA.i("返回码-responseTransBean.responseCode----" + responseTransBean.responseCode);
            if ("00".equals(responseTransBean.responseCode)) {//联网交易报文发送应答码
                UnionPayBean resBean = PosMessageDecoder.decoding(
                        responseTransBean.msg8583, LsyTYTrading.this);
                responseCode = resBean.responseCode;//交易是否成功的应答码
                MeA.i("返回码-resBean.responseCode----" + responseCode);
                ICSystemRelated = resBean.ICSystemRelated;
                // On success the stored amount is cleared so it cannot be sent again. Missing
                // settlement date or reference number is replaced by fixed defaults before the
                // handler moves on.
                if ("00".equals(responseCode)) {
                    AppContext.TXisNeedrf = true;
                    AppContext.amount = "";
                    AppContext.amountForShow = "";
                    //将结算日期存 放
                    dateSettlement = resBean.getDateSettlement();
                    dateSettlement = (dateSettlement == null ? "1111"
                            : dateSettlement);
                    AppContext.externalId = resBean.getRetrievalReferenceNumber();//retrievalReferenceNumber
                    AppContext.externalId = (AppContext.externalId == null ? "203671381757" : AppContext.externalId);

                    //交易成功
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else {
					/*验证码交易分支*/
                    if ("C1".equals(responseCode)
                            || "C2".equals(responseCode)) { // C1 C2
                        // C1 or C2 does not end the trade. The decoded response goes to
                        // TRADE_PAUSE, which opens the verification input.
                        UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, resBean);
                    } else {
                        // The error text is looked up in two ways. With no errMsg, the response
                        // code is mapped through mEMsgCodeMap. Otherwise errMsg is hex-decoded
                        // into an error code, looked up in transErrMsgMap, and the response-code
                        // mapping is used if that lookup is empty.
                        if (TextUtils.isEmpty(resBean.errMsg)) {
                            transErrCode = responseCode;
                            String errorMsg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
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
                }
            } else if ("01".equals(responseTransBean.responseCode) ||
                    "02".equals(responseTransBean.responseCode)) {//mac有误
                // Platform codes 01 and 02 are shown as the phone-side MAC message; any other
                // non-"00" platform code is shown as a generic error.
                MeA.e("Trading-" + 0);
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else {
                MeA.e("Trading-" + 1);
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
            }
        } catch (TimeOutException e) {
            // The network timeout maps to TIME_OUT, which shows the operator-timeout text without
            // notifying the card module.
            MeA.e("Trading-" + 2, e);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            MeA.e("Trading-" + 3, e);
            // errorType 1 is the phone-side MAC check, and any other value the 8583 MAC check;
            // each has its own message code.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception e) {
            MeA.e("Trading-" + 4, e);
            // Any other failure, including one thrown out of generateMacWithPos, ends here as a
            // generic TRADE_FAILED.
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
        }

    }

    /**
     * Logs the request context. The MAC key, login key, track 2, PIN block, ID number, card number,
     * field 55 and validity are masked with ***, and the other values are written as they are.
     */
    private void printLog(RequestTransBean requestTransBean)
    {
        StringBuffer sb = new StringBuffer();
        sb.append("requestTransBean.operatorCode:" + requestTransBean.operatorCode).
                append("  requestTransBean.macKey : ***").
                append(" requestTransBean.loginKey ***").
                append(" requestTransBean.field5 " + requestTransBean.field5).
                append(" .idNoForCCPB ***").
                append(" .batchNo " + AppContext.batchNo).
                append(" .creditCardNoField48 ***").
                append(" .getStoreCode " + AppContext.getStoreCode()).
                append(" .getTerminalCode " + AppContext.getTerminalCode()).
                append(" .track2Data ***").
                append(" .systemTrackingNumber " + AppContext.systemTrackingNumber).
                append(" .amount " + AppContext.amount).
                append(" .field55 ***").
                append(" .panSerial " + AppContext.panSerial).
                append(" .validity ***").
                append(" .pinBlock ***");
        MeA.i(sb.toString());
    }

    /*开始签名*/
    private void beginSignProcess() {
        // Marks orders for refresh, then hands card data to the signing screen. The timer is
        // cancelled before finish() so its onFinish cannot redraw the failure view after this
        // screen has moved on.
        AppContext.updateOrders = true;

        Intent intent = new Intent();
        intent.setClass(LsyTYTrading.this, LsyTYSign.class);
        if ("IC_CARD".equals(AppContext.cardType)) {
            if (TextUtils.isEmpty(field55ForSign)) {
                intent.putExtra("field55ForSign", AppContext.field55);
            } else {
                intent.putExtra("field55ForSign", field55ForSign);
            }
        }
        // For example, dateSettlement "1111" and reference "000000000001" give uniqueSrc
        // "1111000000000001".
        intent.putExtra("uniqueSrc", dateSettlement
                + retrievalReferenceNumber);
        intent.putExtra("retrievalReferenceNumber",
                retrievalReferenceNumber);
        if (countDown != null) {
            countDown.cancel();
        }
        startActivity(intent);
        finish();
    }

    /*交易成功*/
    private void tradeSuccessProcess() {
        // An IC card must be given the issuer's response before signing. This runs on a new thread
        // because the module call is asynchronous and device-bound, and onlineProcessSucc posts
        // START_SIGN when it is done. Magnetic cards go straight to signing.
        if ("IC_CARD".equals(AppContext.cardType)) {
            // IC 卡交易成功：发送联机应答到刷卡模块
            new Thread() {
                public void run() {
                    try {
                        PBOCOnlineData onlineData = new PBOCOnlineData();
                        onlineData.setAuthRespCode(responseCode);//响应码
                        onlineData.setOnlineData(ICSystemRelated);
                        //调用刷卡模块，联机确认交易
                        onlineProcessSucc(onlineData);
                    } catch (Exception e) {
                        // A failure in the module call is reported as TRADE_AFTER_FAILED, which
                        // shows the failure view without another round to the card module.
                        UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":E48")
                                        + getString(R.string.error_conform_order)
                        );
                    }
                }

            }.start();
        } else {
            // 开始签名
            beginSignProcess();
        }
    }
    /*交易失败*/
    private void tradeFailedProcess(String errorMsg) {
        // For IC cards the failing response code is sent to the card module on a background
        // thread. The failure view below is shown at once on the main thread whatever the module
        // answers.
        if ("IC_CARD".equals(AppContext.cardType)) {
            //返回交易失败的数据给到刷卡端
            new Thread() {
                public void run() {
                    try {
                        PBOCOnlineData onlineData = new PBOCOnlineData();
                        MeA.e("-=-=-=-=-=-=error:" + responseCode);
                        onlineData.setAuthRespCode(responseCode);
                        //调用刷卡模块，确认交易失败
                        AppContext.lfMposApi.TYMposOnlineDataProcess(onlineData, new PBOCOnlineDataProcessListener() {

                            @Override
                            public void onError(final int errorCode, final String errorMsg) {
                                MeA.i("arg1++++++==" + errorMsg);
                                // A module error is posted as TRADE_AFTER_FAILED, not
                                // TRADE_FAILED, so it shows the failure view again without calling
                                // this method, and the card module, once more.
                                UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":E50#") + errorCode
                                                + getString(R.string.error_conform_order)
                                );
                            }

                            @Override
                            public void onPBOCOnlineDataProcess(
                                    OnlineDataProcessResult arg0) {
                            }
                        });
                    } catch (Exception e) {
                        MeA.e("onlineDataProcess error:", e);
                        UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":E51")
                                        + getString(R.string.error_conform_order)
                        );
                    }
                }
            }.start();
        }
        // Clears sending and cancels the timer so Back works and the timeout cannot later
        // overwrite this failure text.
        sending = false;
        tradeFailedStatus(errorMsg);
        if (countDown != null) {
            countDown.cancel();
        }
    }

    /**
     * Every callback path here, whether module error, no card data, or PBOC stop success or error,
     * ends by posting START_SIGN. The card's returned data only decides whether field55ForSign is
     * built first.
     */
    private void onlineProcessSucc(PBOCOnlineData onlineData) {
        AppContext.lfMposApi.TYMposOnlineDataProcess(onlineData, new PBOCOnlineDataProcessListener() {

            @Override
            public void onError(final int arg0, final String arg1) {
                UIHelper.sendMsgToHandler(handler, START_SIGN);
            }

            @Override
            public void onPBOCOnlineDataProcess(OnlineDataProcessResult result) {
                byte[] ICData = result.getICCardData();
                if (ICData == null) {
                    UIHelper.sendMsgToHandler(handler, START_SIGN);
                } else {
                    // TCvalue and field55ForSign are set before the stop request, so the
                    // START_SIGN handler already sees them when it builds the intent.
                    TCvalue = ISO8583Utile.bytesToHexString(ICData);
                    field55ForSign = makeSignIC55();
                    AppContext.lfMposApi.TYMposPBOCStop(new PBOCStopListener() {
                        @Override
                        public void onError(final int arg0, final String arg1) {
                            UIHelper.sendMsgToHandler(handler, START_SIGN);
                        }

                        @Override
                        public void onPBOCStopSuccess() {
                            UIHelper.sendMsgToHandler(handler, START_SIGN);
                        }
                    });
                }
            }
        });
    }

    /**
     * Rebuilds a TLV string in a fixed tag order: 9F26, 95, 4F, 5F34, 9B, 9F36, 82, 9F37, 50. Most
     * lengths are fixed constants, not measured from the value. A missing tag is written as the
     * tag plus "00" with no value. Any exception, including a parse failure of TCvalue, returns
     * "".
     */
    private String makeSignIC55() {
        String result;
        try {
            StringBuilder sb = new StringBuilder();
            Map<String, TlvModel> tlvmap = TlvTools.builderTlvMap(TCvalue);
            TlvModel tlv9F26 = tlvmap.get("9F26");
            if (tlv9F26 != null) {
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
                // The value is already hex; the length byte counts its bytes.
                String AID = tlv4f.getValue();
                // The AID is hex, so its byte count is half its length: "A0000001" has 8
                // characters, so the length is 4 and the prefix is "4F04".
                int len = AID.length() / 2;
                String lenStr = ISO8583Utile.StringFillLeftZero(
                        Integer.toHexString(len).toUpperCase(), 2);
                sb.append("4F").append(lenStr).append(AID);
            } else {
                sb.append("4F00");
            }

            String panSn = tlvmap.get("5F34") == null ? null : tlvmap.get("5F34").getValue();
            if (panSn != null) {
                // The sequence number is padded to four hex characters under length 02: "1"
                // becomes "0001", giving "5F34020001".
                sb.append("5F3402").append(
                        ISO8583Utile.StringFillLeftZero(panSn, 4));
            } else {
                sb.append("5F3400");
            }

            String tsi = tlvmap.get("9B") == null ? null : tlvmap.get("9B").getValue();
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

            //50
            TlvModel tlvAppName = tlvmap.get("50");
            if (tlvAppName != null) {
                String appName = tlvAppName.getValue();
                // An odd character count is rounded up: 7 characters give 4 bytes and "5004"; 8
                // characters also give "5004".
                int len = appName.length();
                if ((len % 2) == 0) {
                    len = len / 2;
                } else {
                    len = (len / 2) + 1;
                }
                String lenStr = ISO8583Utile.StringFillLeftZero(
                        Integer.toHexString(len).toUpperCase(), 2);
                sb.append("50").append(lenStr).append(appName);
            } else {
                sb.append("5000");
            }

            result = sb.toString();
        } catch (Exception e) {
            result = "";
            MeA.e("TC value error data");
        }
        // Only the length is logged, so the card data itself never reaches the log.
        MeA.i("field55 for sign length:" + result.length());
        return result;
    }

    /**
     * Decides whether location data is due, based on the stored last time, a date part and a time
     * part split by one space. An empty record or a different day stores the current time and
     * returns true. On the same day, a last send after 18:00, or at or before 06:00, returns
     * false. A send in 12:00–18:00 or 06:00–12:00 returns true, and stores the current time, only
     * once the next boundary has passed: sent at 13:00, true at 19:00 but false at 15:00.
     */
    private boolean needSendBaseStationInfo() {
        boolean needSend = true;
        String sendTime = AppContext.getLastLocateTime();
        if ("".equals(sendTime)) {
            AppContext.setLastLocateTime(LsyTYTrading.this);
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String nowDate = sdf.format(new Date());
            String sendDate = (sendTime.split(" "))[0];
            if (nowDate.equals(sendDate)) {
                SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss", Locale.US);
                Date sendTimed = null;
                Date nowTimed = null;
                Date timeCompare18 = null;
                Date timeCompare12 = null;
                Date timeCompare06 = null;
                try {
                    sendTimed = sdf1.parse((sendTime.split(" "))[1]);
                    nowTimed = sdf1.parse(sdf1.format(new Date()));
                    timeCompare18 = sdf1.parse("18:00:00");
                    timeCompare12 = sdf1.parse("12:00:00");
                    timeCompare06 = sdf1.parse("06:00:00");
                } catch (ParseException e) {
                    MeA.e("Trading-" + 6, e);
                }

                // Date.compareTo returns -1 when the boundary comes before the send time, so this
                // test means "sent after 18:00".
                if (timeCompare18.compareTo(sendTimed) == -1) {
                    needSend = false;
                } else if (timeCompare12.compareTo(sendTimed) == -1) {
                    if (timeCompare18.compareTo(nowTimed) == -1) {
                        AppContext.setLastLocateTime(LsyTYTrading.this);
                    } else {
                        needSend = false;
                    }
                } else if (timeCompare06.compareTo(sendTimed) == -1) {
                    if (timeCompare12.compareTo(nowTimed) == -1) {
                        AppContext.setLastLocateTime(LsyTYTrading.this);
                    } else {
                        needSend = false;
                    }
                } else {
                    needSend = false;
                }
            } else {
                AppContext.setLastLocateTime(LsyTYTrading.this);
            }
        }
        return needSend;
    }

    /**
     * Blocks its caller while the reader computes the MAC, so it must not run on the main thread;
     * here it is reached from the worker thread through encoding. Sixteen zero hex digits are
     * appended before conversion: source "AB" becomes "AB0000000000000000", which is 9 bytes.
     */
    @Override
    public String generateMacWithPos(String macXORSource) {

        macFailed = false;
        oldMac = null;
        mac = null;
        AppContext.lfMposApi.TYMposCalculateMac(MeTools.hexString2ByteArray(macXORSource + "0000000000000000"), new CalcMacListener() {
            @Override
            public void onError(int arg0, String arg1) {
                macFailed = true;
            }

            @Override
            public void onCalcMacSucc(byte[] mac) {
                try {
                    // The device's MAC bytes are turned into text as ASCII, and this string is
                    // what the method returns.
                    oldMac = new String(mac, "US-ASCII");
                } catch (UnsupportedEncodingException e) {
                    //do nothing
                }
            }
        });

        // 轮询等待设备回调新的MAC值
        int attempts = 0;
        // Polls every 200 ms for up to 101 rounds, about 20 s. Both fields are cleared first, so
        // only this call's result is accepted. If none arrives, null is returned.
        while (attempts <= 100) {
            try {
                Thread.sleep(200);
                // The IllegalStateException is not caught by the loop, so a device error ends the
                // call with an exception rather than null. An interrupt only skips the counter
                // increment, so interrupted rounds do not count toward the limit.
                if (macFailed) {
                    throw new IllegalStateException("MAC calculation failed");
                }
                if (oldMac != null) {
                    mac = oldMac;
                    break;
                }
                attempts = attempts + 1;
            } catch (InterruptedException e) {
                continue;
            }
        }

        return mac;
    }

    /**
     * The single path to the failure view, always run on the main thread. An empty reason falls
     * back to transErrCode or the server-error text. It stops the timer and clears sending, then
     * hides the countdown and shows the result icon, the reason and the continue-swipe button.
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
        if (countDown != null) {
            countDown.cancel();
        }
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

    /*交易暂停，状态切换*/
    private void tradePause() {
        // The trade is only paused while extra input is gathered. The timer is stopped and the
        // seconds reset to 0 so it cannot time out during input; continueTrade starts a new one.
        AppContext.updateOrders = true;
        sending = false;
        second.setText("0");
        if (countDown != null) {
            countDown.cancel();
        }
    }

    private void setupView() {
        contentRL = (RelativeLayout)findViewById(R.id.content);

        tradeTitle = (TextView)findViewById(R.id.title);
        transactionResult = (ImageView)findViewById(R.id.transaction_result);
        countDownLabel = (TextView)findViewById(R.id.count_down);
        second = (TextView)findViewById(R.id.second);
        secondLabel = (TextView)findViewById(R.id.secondLabel);
        swipeContinue = (Button)findViewById(R.id.swipe_continue);
        failLabel = (TextView)findViewById(R.id.fail_label);
        failReason = (TextView)findViewById(R.id.fail_reason);

        // This activity is the only click listener, and onClick acts only on this button.
        swipeContinue.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.swipe_continue:
                // Continuing starts a fresh swipe screen and finishes this one, so the next trade
                // starts from a new activity.
                startActivity(new Intent(this, UILeShouYin.class));
                finish();
                break;
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are always consumed. Back is refused with a toast while a request is in
        // flight. Otherwise it opens the VIP consume screen when the VIP flag is "S" or "Y", or
        // the normal consume screen, and finishes this one. Any other key goes to the default
        // handling.
        if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN
                && keyCode != KeyEvent.KEYCODE_VOLUME_UP) {
            if (KeyEvent.KEYCODE_BACK == keyCode) {
                if (sending) {
                    MeTools.showToast(this, getString(R.string.trading));
                } else {
                    if (TextUtils.equals("S", AppContext.getVipFlag())
                            || TextUtils.equals("Y", AppContext.getVipFlag())) {
                        Intent vipIntent = new Intent(this,
                                ConsumeScreenVip.class);
                        vipIntent.putExtra("content", AppContext.getVipContent());
                        startActivity(vipIntent);
                    } else {
                        startActivity(new Intent(this, ConsumeScreen.class));
                    }
                    finish();
                }
            } else {
                return super.onKeyDown(keyCode, event);
            }
            return true;
        } else {
            // 音量键被消费
            return true;
        }
    }

    /**
     * Counts down from 60 s in 1 s steps. Reaching zero is treated as a timeout and shows the
     * operator-timeout failure view.
     */
    class MyCountDown extends CountDownTimer {

        MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 59 800 ms left shows "59".
            long left = millisUntilFinished / 1000;
            second.setText("" + left);
        }

        @Override
        public void onFinish() {
            second.setText("0");
            if (countDown != null) {
                countDown.cancel();
            }
            tradeFailedStatus(getString(R.string.error_operator_timeout,
                    getString(R.string.error_net)));

        }
    }

    //////////////////////////////验证码交易相关/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * 验证码交易，下联之前记住重要数据
     */
    private void remeberData(UnionPayBean resBean) {
        // Keeps the amount, batch, reference and trace numbers from the paused response, because
        // sendVerifyData resends them. The process code starts as "000909" and startInputData may
        // change it.
        dataContainer.amount = resBean.amount;//交易金额
        dataContainer.batchNo = resBean.batchNo;
        dataContainer.retrievalReferenceNumber = resBean.retrievalReferenceNumber;
        dataContainer.systemsTraceAuditNumber = resBean.systemsTraceAuditNumber;
        dataContainer.processCode = "000909";
        // An empty validity leaves the container's own valid date unchanged.
        if (!TextUtils.isEmpty(AppContext.validity)) {
            dataContainer.setValidDate(AppContext.validity);
        }
    }

    /**
     * 准备好数据，并去获取验证码数据
     */
    private void startInputData(UnionPayBean resBean) {
        // C1 clears any earlier field 51 data. C2 and C3 load field 51 from the response into the
        // container, and a parse failure ends with TRADE_FAILED ":E67" before any screen opens. C2
        // and "00" switch to process code "000809" with an empty check code. The container then
        // goes to an activity started for request code 144.
        if ("C1".equals(responseCode)) { // C1
            dataContainer.reset51Data();
        }
        if ("C2".equals(responseCode)) { //C2
            String field51Hex = resBean.getCardholderIDCheck();
            boolean parseResult = dataContainer.pushInResetKey(field51Hex);
            if (!parseResult) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E67");
                return;
            }
            dataContainer.processCode = "000809";
            dataContainer.setCheckCode("");
        } else if ("C3".equals(responseCode)) { // C3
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

        Intent intent = new Intent(this, LsyTYTrading.class);
        intent.putExtra("dataContainer", dataContainer);
        startActivityForResult(intent, 144);
    }

    /**
     * 验证码交易，更换验证码重新交易，获取验证码银行返回包
     */
    private void reReqVerifyCode() {
        // Changing the verification code resends with "170809". A "00" reply to that process code
        // leads back to TRADE_PAUSE, not to success.
        dataContainer.processCode = "170809";
        continueTrade();
    }

    /**
     * 验证码交易：开启新线程交易
     */
    private void continueTrade() {
        // Follows startBusiness: network and reader checks, a fresh 60 s timer, and a worker
        // thread; anything it throws is reported as ":E68".
        if (MeTools.isNetAvail(LsyTYTrading.this)) {
            if (MeTools.checkBtLink(MeDevizeType.TY)) {
                countDown = new MyCountDown(60 * 1000, 1000);
                countDown.start();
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
     * 验证码交易：提交验证码
     */
    private void sendVerifyData() {
        // Builds the identity-check request only from values saved in dataContainer plus the card
        // data still in AppContext. Field 51 carries the collected input. It is sent through
        // BusinessTransImpl without an order number or channel tag.
        ExtendPayBean extendPayBean = new ExtendPayBean();
        UnionPayBean unionPayBean = new UnionPayBean();
        extendPayBean.setTransType(TransType.ID_RECOGNIZE); // 交易类型
        unionPayBean.setPan(AppContext.debitCardNoField2);
        unionPayBean.setProcessCode(dataContainer.processCode); // 处理码
        unionPayBean.setAmount(dataContainer.amount); // 交易金额
        unionPayBean.setSystemsTraceAuditNumber(dataContainer.systemsTraceAuditNumber);//sys 系统跟踪号
        unionPayBean.setDateExpiration(AppContext.validity);//卡有效期
        unionPayBean.setPosConditionCode("00");
        unionPayBean.setRetrievalReferenceNumber(dataContainer.retrievalReferenceNumber);//参考号
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode()); //41 终端号
        unionPayBean.setCardAcceptorId(AppContext.getStoreCode());//42 商户号
        unionPayBean.setCardholderIDCheck(dataContainer.getTLV51Array());//51 持卡人身份验证信息
        unionPayBean.setMsgTypeCode("22");
        unionPayBean.setBatchNo(dataContainer.batchNo); //批次号
        unionPayBean.setTerminalAbility("6");//终端能力
        unionPayBean.setCardConditionCode("0");
        unionPayBean.setOperator("01 ");

        unionPayBean.setCustomField632(AppContext.getLocateData());

        extendPayBean.setUnionPayBean(unionPayBean);
        try {
            byte[] sendData = PosMessageEncoder
                    .encoding(extendPayBean, LsyTYTrading.this);
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(sendData);
            BusinessTransImpl businessTransImpl = new BusinessTransImpl();
            AppContext.timeTrace = System.currentTimeMillis();
            ResponseTransBean responseTransBean = businessTransImpl
                    .send(requestTransBean);
            AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;
            if ("00".equals(responseTransBean.responseCode)) {
                UnionPayBean resBean = PosMessageDecoder.decoding(
                        responseTransBean.msg8583, LsyTYTrading.this);
                responseCode = resBean.responseCode;
                ICSystemRelated = resBean.ICSystemRelated;
                if ("00".equals(responseCode)) {
                    // A "00" reply to the change-code request means a new code was issued, so the
                    // flow pauses again for input. Any other process code with "00" is the final
                    // success.
                    if ("170809".equals(dataContainer.processCode)) {
                        UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, resBean);
                    } else {
                        AppContext.TXisNeedrf = true;
                        dateSettlement = resBean.getDateSettlement();
                        dateSettlement = (dateSettlement == null ? "1111"
                                : dateSettlement);
                        retrievalReferenceNumber = resBean.getRetrievalReferenceNumber();
                        retrievalReferenceNumber = (retrievalReferenceNumber == null ? "203671381757"
                                : retrievalReferenceNumber);
                        // 交易成功
                        UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                    }
                } else {
                    // C2 or C3 asks for more input, so the flow pauses again instead of failing.
                    if ("C2".equals(responseCode)
                            || "C3".equals(responseCode)) {
                        UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, resBean);
                    } else {
                        String errorMsg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
                        UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
                    }
                }
            } else if ("01".equals(responseTransBean.responseCode) ||
                    "02".equals(responseTransBean.responseCode)) {//mac有误
                MeA.e("Trading-" + 0);
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else {
                MeA.e("Trading-" + 1);
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
            }
        } catch (TimeOutException e) {
            MeA.e("Trading-" + 2, e);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            MeA.e("Trading-" + 3, e);
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception e) {
            MeA.e("Trading-" + 4, e);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
        }
    }

    /**
     * 验证码交易：更新验证码
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 144 is handled. Result 256 saves either the check code, on page 2, or the
        // card details, then continues. 1280 is the back button and fails the trade. 1024 asks for
        // a new code. Any other result code is ignored.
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
            } else if (1280 == resultCode) { // 返回按钮
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.cv_input_t6));
            } else if (1024 == resultCode) { // 更换验证码
                UIHelper.sendMsgToHandler(handler, TRADE_CONTINUE, 1024);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled so it cannot touch views after destroy, and the handler reference
        // is cleared as the activity goes away.
        if (countDown != null) {
            countDown.cancel();
        }
        handler = null;
        super.onDestroy();
    }

}
