/*
 * Runs a card purchase through a TY card reader and a payment server as an Android screen. A
 * worker thread builds and encodes an ISO 8583 request, sends it, decodes the reply and posts an
 * outcome code to the handler, which updates the UI on the main thread. On success, an IC card
 * first passes the server's chip data back to the reader and then the signing screen opens; on
 * failure a reason and a continue button are shown. Reply codes C1 and C2 pause the purchase,
 * collect extra cardholder input through a result-returning activity, and continue with an
 * identity request built from the shared DataContainer. A 60-second countdown guards each request.
 */
package com.bramelin.mobile.ui.ty;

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
import com.bramelin.mobile.LefuLogger;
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
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.bramelin.mobile.utils.vo.DataContainer;
import com.bramelin.mobile.utils.vo.DevizeType;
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
 * 天喻的交易流程
 */
public class TYTrading extends Activity implements View.OnClickListener, InteractWithPos {
    /**
     * Handler message codes: the negative values all end in the failure screen, while the positive
     * ones drive pause, continue, success and the signing step.
     */
    private static final int MAC_ERROR_MSG8583 = -700;
    private static final int MAC_ERROR_PHONE = -600;
    private static final int START_SIGN = 300;
    private static final int TIME_OUT = -200;
    private static final int TRADE_AFTER_FAILED = -101;
    private static final int TRADE_CONTINUE = 60;
    private static final int TRADE_FAILED = -100;
    private static final int TRADE_PAUSE = 50;
    private static final int TRADE_SUCCESS = 100;

    /**
     * Chip data from the last decoded reply; on success it is handed back to the reader as the
     * online data.
     */
    private String ICSystemRelated;
    /**
     * Hex form of the IC data the reader returns after online processing; makeSignIC55 parses it
     * into tags.
     */
    private String TCvalue;
    private RelativeLayout contentRL;
    private TextView countDownLabel;
    /**
     * Business type taken from the launching intent; 92 routes the continue and back actions to
     * UIRzSwipCardOne instead of the consume screens.
     */
    private int currentBusinessType;
    /**
     * Settlement date and retrieval reference from the success reply; beginSignProcess joins them
     * into the uniqueSrc extra.
     */
    private String dateSettlement;
    private TextView failLabel;
    private TextView failReason;
    /**
     * Field 55 rebuilt from the reader's post-online data; when empty, the sign screen gets
     * AppContext.field55 instead.
     */
    private String field55ForSign;
    private MyCountDown mc;
    private String retrievalReferenceNumber;
    private TextView second;
    private TextView secondLabel;
    private Button swipeContinue;
    private TextView tradeTitle;
    /**
     * Error code shown in tradeFailedStatus when no reason text is given, for example "交易失败 ："
     * followed by the code.
     */
    private String transErrCode;
    private ImageView transactionResult;
    /**
     * Inner ISO reply code; it stays "99" until a decoded reply overwrites it, and startInputData
     * reads it to decide how to prepare the next request.
     */
    private String responseCode = "99";
    /**
     * Starts true so the back key is refused before the first reply arrives; the handler and the
     * failure and pause paths reset it.
     */
    private boolean sending = true;
    /**
     * mac holds the value last returned by generateMacWithPos. oldMac is written by the device
     * callback. Both are cleared at the start of each call, so the wait loop takes the first
     * result it sees.
     */
    private String mac = null;
    private volatile String oldMac = null;
    /**
     * Set by the reader's MAC error callback on its own thread and polled by the waiting worker
     * thread, hence volatile.
     */
    private volatile boolean macFailed = false;
    /**
     * Launching intent's ICFlag, forwarded unchanged to the signing screen.
     */
    private String ICFlag = "";
    /**
     * Holds the amount, batch, trace and retrieval numbers and the field 51 input carried between
     * the pause and the identity request.
     */
    private DataContainer dataContainer = new DataContainer();

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Every message ends the in-flight state, so the back key works again whatever the
            // outcome.
            TYTrading.this.sending = false;

            switch (msg.what) {
                case MAC_ERROR_MSG8583:
                    TYTrading.this.tradeFailedStatus(TYTrading.this.getString(R.string.error_trade,
                            TYTrading.this.getString(R.string.error_msg_8583_mac)));
                    break;
                case MAC_ERROR_PHONE:
                    TYTrading.this.tradeFailedStatus(TYTrading.this.getString(R.string.error_trade,
                            TYTrading.this.getString(R.string.error_phone_mac)));
                    break;
                case TIME_OUT:
                    TYTrading.this.tradeFailedStatus(TYTrading.this
                            .getString(R.string.error_operator_timeout,
                                    TYTrading.this.getString(R.string.error_net)));
                    break;
                case TRADE_AFTER_FAILED:
                    // Post-reply failures go through tradeFailedProcess so an IC card also gets
                    // the decline reported to the reader; a null message becomes the empty string,
                    // which tradeFailedStatus replaces with its default text.
                    TYTrading.this.tradeFailedProcess(msg.obj == null ? "" : (String) msg.obj);
                    break;
                case TRADE_FAILED:
                    TYTrading.this.tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
                    break;

                // Pause stops the countdown before the input screen opens, so a long user entry
                // does not trip the timeout.
                case TRADE_PAUSE:
                    TYTrading.this.tradePause();

                    // The reply bean is read both for its trace data and, in startInputData, for
                    // field 51 when the code is C2 or C3.
                    UnionPayBean resBean = (UnionPayBean) msg.obj;

                    // This is to remember related data.
                    TYTrading.this.remeberData(resBean);

                    TYTrading.this.startInputData(resBean);
                    break;

                case TRADE_CONTINUE:

                    // arg1 0x400 (1024) marks a request for a fresh verify code; onActivityResult
                    // passes 1024 for that result, and every other continue resends the collected
                    // input.
                    if (msg.arg1 == 0x400) {
                        TYTrading.this.reReqVerifyCode();
                    } else {
                        TYTrading.this.continueTrade();
                    }
                    break;

                case TRADE_SUCCESS:

                    // Each successful purchase bumps the shared undo counter before chip
                    // completion and signing begin.
                    AppContext.undoCount++;
                    TYTrading.this.tradeSuccessProcess();
                    break;
                // Posted by every outcome of the reader's online processing, so signing opens
                // whether or not the reader's final step succeeds.
                case START_SIGN:
                    TYTrading.this.beginSignProcess();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_layout);

        // Views must be bound before startBusiness, because its no-network and no-device branches
        // write to them at once.
        setupView();

        startBusiness();

        dataContainer = new DataContainer();
    }

    /**
     * Checks the network first, then the Bluetooth link to the TY reader, and only then starts the
     * 60-second timer and the request thread; each missing precondition shows its own failure
     * message at once.
     */
    private void startBusiness() {
        if (Tools.isNetAvail(this)) {
            if (Tools.checkBtLink(DevizeType.TY)) {
                // 60000 ms in steps of 1000 ms gives one onTick per second, counting down from
                // about 59 to 0.
                mc = new MyCountDown(60000, 1000);
                mc.start();
                sending = true;

                new Thread() {
                    @Override
                    public void run() {
                        try {
                            TYTrading.this.sendTradeData();

                        } catch (Exception e) {
                            // Anything that escapes sendTradeData's own catch blocks is reported
                            // with the ":E45" tag.
                            UIHelper.sendMsgToHandler(TYTrading.this.handler,
                                    TYTrading.TRADE_FAILED, ":E45");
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

    // ======================= SEND REQUEST TO SERVER ===========================
    /**
     * 刷卡交易发送数据
     */
    private void sendTradeData() {
        // Builds a PURCHASE request from the amount, trace number, card data and PIN block stored
        // in AppContext, sends it on the calling worker thread and turns the reply into exactly
        // one handler message.
        ExtendPayBean extendPayBean = new ExtendPayBean();

        UnionPayBean unionPayBean = new UnionPayBean();

        LefuLogger.info(extendPayBean + "==天喻交易extendPayBean");
        LefuLogger.info(unionPayBean + "==天喻交易unionPayBean");

        extendPayBean.setTransType(TransType.PURCHASE);

        unionPayBean.setProcessCode("000000");
        unionPayBean.setAmount(AppContext.amount);
        unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);


        // we handle Magnetic and IC card differently here.
        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
            // A PIN block equal to the all-F literal is treated as no PIN entered: entry mode
            // "022" is set and no PIN or security control fields are added.
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                LefuLogger.info(AppContext.pinBlock + "==磁条天喻交易");
                unionPayBean.setPosEntryModeCode("022");

            } else {
                unionPayBean.setPosEntryModeCode("021");
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
        } else if ("IC_CARD".equals(AppContext.cardType)) {
            // For IC cards the same PIN-block test chooses "052" (no PIN, per the log) or "051"
            // with PIN capture code "12" and the PIN block.
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                LefuLogger.info(AppContext.pinBlock + "==天喻交易");

                unionPayBean.setPosEntryModeCode("052");

                LefuLogger.info("==天喻交易 无密码      052");
            } else {
                LefuLogger.info("==天喻交易  有密码      051  ");
                unionPayBean.setPosEntryModeCode("051");
                unionPayBean.setPosPinCaptureCode("12");
                unionPayBean.setPin(AppContext.pinBlock);

                unionPayBean.setSecurityControlInfo("2000000000000000");
            }

            // PAN, expiry, card sequence number and field 55 are sent only for IC cards; magnetic
            // cards rely on track 2 set below.
            unionPayBean.setPan(AppContext.debitCardNoField2);

            unionPayBean.setDateExpiration(AppContext.validity);
            unionPayBean.setCardSequenceNumber(AppContext.panSerial);

            // 55域
            unionPayBean.setICSystemRelated(AppContext.field55);
            unionPayBean.setNetMngInfoCode("000");

            // Purchase requests use terminal ability "5"; the identity request in sendVerifyData
            // uses "6".
            unionPayBean.setTerminalAbility("5");     //终端能力适用于上传IC卡数据的场景
            unionPayBean.setCardConditionCode("0");   //卡状况码适用于上传IC卡数据的场景


        }


        // 服务点条件码 (25)
        unionPayBean.setPosConditionCode("00");


        unionPayBean.setTrack2(AppContext.track2Data);

        // 受卡方终端标识码(41)
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        // 受卡方标识码(42)
        unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
        // 交易货币代码(49)
        unionPayBean.setCurrencyCode("156");
        LefuLogger.info("VIP标识----" + AppContext.getVipFlag());
        BerTlvObject[] TLV51Array = null;
        // Field 51 is a BER-TLV list encoded to hex: VIP flag "S" or "Y" adds tag DF42 holding
        // that letter before DF52, and otherwise only DF52 with the device unique ID is sent.
        if (TextUtils.equals("S", AppContext.getVipFlag())) {
            TLV51Array =
                    new BerTlvObject[] {
                            new BerTlvObject("DF42", "S".getBytes()),
                            new BerTlvObject("DF52", AppContext.getDevUniqueID().getBytes())
                    };

            byte[] byteData = new BerTlvEncoder().encode(TLV51Array);

            String field51 = ISO8583Utile.bytesToHexString(byteData);
            // 持卡人身份验证信息(51)
            unionPayBean.setCardholderIDCheck(field51);
        } else if (TextUtils.equals("Y", AppContext.getVipFlag())) {
            TLV51Array =
                    new BerTlvObject[] {
                            new BerTlvObject("DF42", "Y".getBytes()),
                            new BerTlvObject("DF52", AppContext.getDevUniqueID().getBytes())
                    };

            byte[] byteData = new BerTlvEncoder().encode(TLV51Array);

            String field51 = ISO8583Utile.bytesToHexString(byteData);
            // 持卡人身份验证信息(51)
            unionPayBean.setCardholderIDCheck(field51);

        } else {
            TLV51Array =
                    new BerTlvObject[] {new BerTlvObject("DF52", AppContext.getDevUniqueID()
                            .getBytes())};

            byte[] byteData = new BerTlvEncoder().encode(TLV51Array);

            String field51 = ISO8583Utile.bytesToHexString(byteData);
            // 持卡人身份验证信息(51)
            unionPayBean.setCardholderIDCheck(field51);

        }

        unionPayBean.setMsgTypeCode("22");
        unionPayBean.setBatchNo(AppContext.batchNo);
        // 操作员(57)
        unionPayBean.setOperator("01 ");
        unionPayBean.setCustomField632(AppContext.getLocateData());

        extendPayBean.setUnionPayBean(unionPayBean);

        try {
            // Passes this activity as the InteractWithPos, whose generateMacWithPos asks the
            // reader for a MAC.
            byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);

            RequestTransBean requestTransBean = new RequestTransBean();

            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();

            requestTransBean.setData(sendData);

            printLog(requestTransBean);

            BusinessTransImpl businessTransImpl = new BusinessTransImpl();

            // timeTrace first stores the start time and is then replaced by the elapsed
            // milliseconds of the send call.
            AppContext.timeTrace = System.currentTimeMillis();
            printLog(requestTransBean);
            ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);

            AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;

            LefuLogger.info("返回码-responseTransBean.responseCode----"
                    + responseTransBean.responseCode);

            // The outer code judges the transport reply; only "00" carries an ISO message to
            // decode, while "01" and "02" show the phone MAC error and any other value a generic
            // error.
            if ("00".equals(responseTransBean.responseCode)) {



                // parse to bean
                UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);

                responseCode = resBean.responseCode;
                LefuLogger.info("返回码-resBean.responseCode----" + responseCode);

                // 芯片数据
                ICSystemRelated = resBean.ICSystemRelated;

                // TXisNeedrf is raised only on approval; null settlement date or reference are
                // replaced by fixed defaults, so uniqueSrc never contains "null".
                if ("00".equals(responseCode)) {
                    AppContext.TXisNeedrf = true;

                    dateSettlement = resBean.getDateSettlement();
                    dateSettlement = (null == dateSettlement) ? "1111" : dateSettlement;

                    retrievalReferenceNumber = resBean.getRetrievalReferenceNumber();
                    retrievalReferenceNumber = (null == retrievalReferenceNumber) ? "203671381757"
                            : retrievalReferenceNumber;

                    UIHelper.sendMsgToHandler(this.handler, TRADE_SUCCESS);
                } else if ("C1".equals(responseCode) || "C2".equals(responseCode)) {
                    UIHelper.sendMsgToHandler(this.handler, TRADE_PAUSE, resBean);
                } else {

                    // With no error text, the reply code is looked up in msgCodeMap; otherwise the
                    // hex error text is converted to a string, used as the key into
                    // transErrMsgMap, and the reply-code lookup is the fallback when that yields
                    // nothing.
                    if (TextUtils.isEmpty(resBean.errMsg)) {
                        transErrCode = responseCode;
                        String errorMsg = AppContext.msgCodeMap.getByCode(responseCode,
                                CodeType.TRANS);
                        UIHelper.sendMsgToHandler(this.handler, TRADE_AFTER_FAILED, errorMsg);
                    } else {
                        transErrCode = Tools.convertHexToString(resBean.errMsg);
                        String errorMsg = AppContext.transErrMsgMap.get(transErrCode);
                        if (TextUtils.isEmpty(errorMsg)) {
                            errorMsg = AppContext.msgCodeMap.getByCode(responseCode,
                                    CodeType.TRANS);
                        }
                        LefuLogger.error("transErrCode---" + transErrCode);
                        UIHelper.sendMsgToHandler(this.handler, TRADE_AFTER_FAILED, errorMsg);
                    }

                }
            } else if ("01".equals(responseTransBean.responseCode)
                    || "02".equals(responseTransBean.responseCode)) {
                LefuLogger.error("Trading-0");
                UIHelper.sendMsgToHandler(this.handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else {
                LefuLogger.error("Trading-1");
                UIHelper.sendMsgToHandler(this.handler, TRADE_FAILED, getString(R.string.error_other_code));
            }
        } catch (TimeOutException e) {
            LefuLogger.error("Trading-2", e);
            UIHelper.sendMsgToHandler(this.handler, TIME_OUT);

            // 用户自定义的异常。检查mac错误或者PhoneMac错误
        } catch (MacCheckException e) {
            LefuLogger.error("Trading-3", e);
            // errorType 1 means the phone-side MAC check; every other type is reported as an ISO
            // message MAC error.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(this.handler, MAC_ERROR_PHONE);
            } else {
                UIHelper.sendMsgToHandler(this.handler, MAC_ERROR_MSG8583);
            }

        } catch (Exception e) {
            LefuLogger.error("Trading-4", e);
            UIHelper.sendMsgToHandler(this.handler, TRADE_FAILED,
                    getString(R.string.error_other_code));
        }
    }

    private void printLog(RequestTransBean requestTransBean) {
        StringBuffer sb = new StringBuffer();

        sb.append("requestTransBean.operatorCode:" + requestTransBean.operatorCode)
                .append(" requestTransBean.field5 " + requestTransBean.field5)
                .append(" .batchNo " + AppContext.batchNo)
                .append(" .getStoreCode " + AppContext.getStoreCode())
                .append(" .getTerminalCode " + AppContext.getTerminalCode())
                .append(" .systemTrackingNumber " + AppContext.systemTrackingNumber)
                .append(" .amount " + AppContext.amount);

        LefuLogger.info(sb.toString());
    }

    /**
     * Opens TYSign with the transaction identifiers, stops the countdown first so it cannot fire
     * onFinish on this screen, and finishes the activity so back does not return here.
     */
    private void beginSignProcess() {
        LefuLogger.info("BBPOS-TRANS_SUCC-------");
        AppContext.updateOrders = true;
        Intent i = new Intent(this, TYSign.class);

        if ("IC_CARD".equals(AppContext.cardType)) {

            // Prefers the rebuilt field 55; makeSignIC55 returns "" on a parse failure, and that
            // falls back to the request's field 55.
            if (TextUtils.isEmpty(field55ForSign)) {
                i.putExtra("field55ForSign", AppContext.field55);
            } else {
                i.putExtra("field55ForSign", field55ForSign);
            }
        }

        // uniqueSrc is the settlement date followed by the retrieval reference, e.g. "1111" plus
        // the default reference when both were missing.
        i.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
        i.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);

        i.putExtra("ICFlag", ICFlag);
        i.putExtra("currentBusinessType", currentBusinessType);

        if (mc != null) {
            mc.cancel();
        }

        startActivity(i);
        finish();
    }

    /**
     * 处理交易成功
     */
    private void tradeSuccessProcess() {

        // IC cards must first pass the approval code and chip data to the reader on a worker
        // thread; magnetic cards go straight to signing.
        if ("IC_CARD".equals(AppContext.cardType)) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        PBOCOnlineData onlineData = new PBOCOnlineData();
                        // 交易返回状态
                        onlineData.setAuthRespCode(TYTrading.this.responseCode);
                        // 返回的IC卡数据
                        onlineData.setOnlineData(TYTrading.this.ICSystemRelated);

                        // Runs on this worker thread; the reader's callbacks then post START_SIGN,
                        // so signing always waits for the reader to answer.
                        TYTrading.this.onlineProcessSucc(onlineData);
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(TYTrading.this.handler, TRADE_FAILED,
                                TYTrading.this.getString(R.string.error_call_dev, ":E48")
                                        + TYTrading.this.getString(R.string.error_conform_order));
                    }
                }
            }.start();

        } else {
            beginSignProcess();
        }
    }

    /**
     * 处理交易失败
     *
     * @param errorMsg
     */
    private void tradeFailedProcess(String errorMsg) {
        // For IC cards the decline code is passed to the reader on a background thread, while the
        // failure screen is shown right away without waiting for it.
        if ("IC_CARD".equals(AppContext.cardType)) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        PBOCOnlineData onlineData = new PBOCOnlineData();
                        // 交易返回状态
                        LefuLogger.error("-=-=-=-=-=-=error:"+responseCode);
                        onlineData.setAuthRespCode(TYTrading.this.responseCode);

                        AppContext.lfMposApi.TYMposOnlineDataProcess(onlineData,
                                new PBOCOnlineDataProcessListener() {

                                    @Override
                                    public void onError(int errCode, String errMsg) {
                                        LefuLogger.info("arg1++++++=="+errMsg);
                                        // A reader error replaces the shown reason with ":E50#"
                                        // and the device error code.
                                        UIHelper.sendMsgToHandler(
                                                TYTrading.this.handler,
                                                TRADE_FAILED,
                                                TYTrading.this
                                                        .getString(R.string.error_call_dev,
                                                                ":E50#")
                                                        + errCode
                                                        + TYTrading.this
                                                        .getString(R.string.error_conform_order));
                                    }

                                    @Override
                                    public void onPBOCOnlineDataProcess(OnlineDataProcessResult arg0) {

                                    }
                                });

                    } catch (Exception e) {
                        LefuLogger.error("onlineDataProcess error:", e);
                        UIHelper.sendMsgToHandler(TYTrading.this.handler, TRADE_FAILED,
                                TYTrading.this.getString(R.string.error_call_dev, ":E51")
                                        + TYTrading.this.getString(R.string.error_conform_order));
                    }
                }
            }.start();
        }
        this.sending = false;

        tradeFailedStatus(errorMsg);

        if (mc != null) {
            mc.cancel();
        }
    }

    /**
     * Hands the server's approval and chip data to the reader; when the reader returns IC data,
     * the TC hex is stored, field 55 for signing is rebuilt and the PBOC flow is stopped before
     * signing starts.
     */
    private void onlineProcessSucc(PBOCOnlineData onlineData) {
        AppContext.lfMposApi.TYMposOnlineDataProcess(onlineData,
                new PBOCOnlineDataProcessListener() {

                    @Override
                    public void onPBOCOnlineDataProcess(OnlineDataProcessResult result) {
                        // 获取到的IC55数据
                        byte[] ICData = result.getICCardData();
                        // No IC data means nothing to rebuild, so signing proceeds with
                        // AppContext.field55.
                        if (ICData == null) {
                            UIHelper.sendMsgToHandler(TYTrading.this.handler, START_SIGN);
                        } else {
                            // 获取到IC卡的tc值
                            TYTrading.this.TCvalue = ISO8583Utile.bytesToHexString(ICData);
                            TYTrading.this.field55ForSign = TYTrading.this.makeSignIC55();

                            // 交易结果状态 停止交易流程
                            AppContext.lfMposApi.TYMposPBOCStop(new PBOCStopListener() {
                                @Override
                                public void onError(int errCode, String arg1) {
                                    UIHelper.sendMsgToHandler(TYTrading.this.handler, START_SIGN);
                                }

                                @Override
                                public void onPBOCStopSuccess() {
                                    UIHelper.sendMsgToHandler(TYTrading.this.handler, START_SIGN);
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(int errCode, String arg1) {
                        UIHelper.sendMsgToHandler(TYTrading.this.handler, START_SIGN);
                    }
                });
    }

    /**
     * Parses the reader's TLV hex and emits tags 9F26, 95, 4F, 5F34, 9B, 9F36, 82, 9F37 and 50 in
     * that order. A present tag is written as tag, length and value; a missing tag is written as
     * the tag with length "00". Any exception yields "".
     */
    private String makeSignIC55() {

        String result = "";
        try {
            StringBuilder sb = new StringBuilder();

            Map<String, TlvModel> tlvmap = TlvTools.builderTlvMap(TCvalue);
            // 9F26
            TlvModel tlv9F26 = tlvmap.get("9F26");
            if (tlv9F26 != null) {

                // Fixed byte lengths are written here (8 for 9F26, 5 for 95, and likewise below)
                // regardless of the parsed value's real size.
                sb.append("9F2608");
                sb.append(tlv9F26.getValue());
            } else {
                sb.append("9F2600");
            }

            // 95
            TlvModel tlv95 = tlvmap.get("95");
            if (tlv95 != null) {
                sb.append("9505");
                sb.append(tlv95.getValue());
            } else {
                sb.append("9500");
            }

            // 4F
            TlvModel tlv4f = tlvmap.get("4F");
            if (tlv4f != null) {
                String AID = tlv4f.getValue();
                // The AID length is its hex length halved, as two upper-case hex digits: 14 hex
                // chars give 7, written "4F07" followed by the AID.
                int len = AID.length() / 2;
                String lenStr =
                        ISO8583Utile.StringFillLeftZero(Integer.toHexString(len).toUpperCase(), 2);

                sb.append("4F");
                sb.append(lenStr);
                sb.append(AID);
            } else {
                sb.append("4F00");
            }

            // 5F34
            String panSn = tlvmap.get("5F34") == null ? null : tlvmap.get("5F34").getValue();
            if (panSn != null) {

                sb.append("5F3402");
                // The card sequence number is left-padded to four hex chars to fit its 2-byte
                // length, e.g. "1" becomes "0001".
                sb.append(ISO8583Utile.StringFillLeftZero(panSn, 4));
            } else {
                sb.append("5F3400");
            }

            // 9B
            String tsi = tlvmap.get("9B") == null ? null : tlvmap.get("9B").getValue();
            if (tsi != null) {
                sb.append("9B02");
                sb.append(tsi);
            } else {
                sb.append("9B00");
            }

            // 9F36
            TlvModel tlv9F36 = tlvmap.get("9F36");
            if (tlv9F36 != null) {
                sb.append("9F3602");
                sb.append(tlv9F36.getValue());
            } else {
                sb.append("9F3600");
            }

            // 82
            TlvModel tlv82 = tlvmap.get("82");
            if (tlv82 != null) {
                sb.append("8202");
                sb.append(tlv82.getValue());
            } else {
                sb.append("8200");
            }

            // 9f37
            TlvModel tlv9F37 = tlvmap.get("9F37");
            if (tlv9F37 != null) {
                sb.append("9F3704");
                sb.append(tlv9F37.getValue());
            } else {
                sb.append("9F3700");
            }

            // 50
            TlvModel tlvAppName = tlvmap.get("50");
            if (tlvAppName != null) {
                String appName = tlvAppName.getValue();
                // The application label length rounds up to whole bytes: 9 chars give 9/2+1 = 5,
                // written "5005" before the label; 10 chars give "5005" as well.
                int len = appName.length();
                if (len % 2 == 0) {
                    len = len / 2;
                } else {
                    len = len / 2 + 1;
                }

                String len2Str =
                        ISO8583Utile.StringFillLeftZero(Integer.toHexString(len).toUpperCase(), 2);

                sb.append("50");
                sb.append(len2Str);
                sb.append(appName);
            } else {
                sb.append("5000");
            }

            result = sb.toString();
        } catch (Exception e) {
            result = "";
            LefuLogger.error("TC value error data");
        }

        return result;
    }

    /**
     * 判断是否要回传基站和IP信息
     *
     * @return
     */
    private boolean needSendBaseStationInfo() {
        // Decides whether location data should be resent, at most once per window: any first call
        // or a new day returns true and records the time. The same day returns true only when the
        // last send was after 06:00 and now is past 12:00, or after 12:00 and now is past 18:00.
        boolean result = true;

        // 中午12点和下午6点发送
        String sendTime = AppContext.getLastLocateTime();
        if ("".equals(sendTime)) {
            // 说明是新安装，存储一个发送时间
            AppContext.setLastLocateTime(this);
        } else {
            // 非新安装时候，进行判断
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String nowDate = sdf.format(new Date());
            // 当前时间和上次发送的时间比较，不是同一天，直接发送.
            String sendDate = sendTime.split(" ")[0];

            if (!nowDate.equals(sendDate)) {
                AppContext.setLastLocateTime(this);

            } else {
                // 同一天的时间段进行判断
                // 天的时间格式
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
                    LefuLogger.error("Trading-6", e);
                }

                // compareTo returning -1 means the left time is earlier, so this branch is a last
                // send after 18:00; e.g. a send at 13:30 with now 19:05 takes the next branch and
                // returns true.
                if (timeCompare18.compareTo(sendTimed) == -1) {
                    // 最后一次发送时间已经大于18点
                    result = false;
                } else if (timeCompare12.compareTo(sendTimed) == -1) {

                    // 最后一次发送时间中午12点
                    if (timeCompare18.compareTo(nowTimed) == -1) {
                        AppContext.setLastLocateTime(this);
                    } else {
                        result = false;
                    }

                } else if (timeCompare06.compareTo(sendTimed) == -1) {

                    // 最后一次发送早上6点
                    if (timeCompare12.compareTo(nowTimed) == -1) {
                        AppContext.setLastLocateTime(this);
                    } else {
                        result = false;
                    }

                } else {

                    // A last send at or before 06:00 gives false for the rest of that day.
                    result = false;
                }

            }
        }

        return result;
    }

    // ========================CALL BACK FUNCTION========================
    @Override
    public String generateMacWithPos(String macXORSource) {
        // Asks the reader to compute a MAC and blocks the calling thread until a result arrives;
        // it must not run on the main thread because it sleeps up to about 20 seconds.
        macFailed = false;
        oldMac = null;
        mac = null;
        AppContext.lfMposApi.TYMposCalculateMac(
                Tools.hexString2ByteArray(macXORSource + "0000000000000000"), new CalcMacListener() {
                    @Override
                    public void onError(int arg0, String arg1) {
                        macFailed = true;
                    }

                    @Override
                    public void onCalcMacSucc(byte[] mac) {
                        try {
                            oldMac = new String(mac, "US-ASCII");
                        } catch (UnsupportedEncodingException e) {
                        }
                    }
                });
        // 等待设备回调新的MAC值
        int i = 0;
        // Each pass sleeps 200 ms and counts only while no MAC has arrived: 101 empty passes,
        // about 20.2 seconds, end the wait. An interrupt restarts the pass without counting it,
        // and a reader error throws at once.
        while (i <= 100) {
            try {
                Thread.sleep(200);
                if (macFailed) {
                    throw new IllegalStateException("MAC calculation failed");
                }

                // Both fields are cleared first, so only this call's device result is recognised.
                // If nothing arrives in time, null is returned.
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
        return mac;
    }

    // ========================COMMON FUNCTION==========================
    private void tradeFailedStatus(String reason) {
        // An empty reason falls back to the stored transaction error code, or to a server-error
        // text when none is stored.
        if (TextUtils.isEmpty(reason)) {
            if (TextUtils.isEmpty(transErrCode)) {
                reason = "交易失败 ：server err";
            } else {
                reason = "交易失败 ：" + transErrCode;
            }
        }
        // Marks orders for refresh, clears the in-flight flag, stops the countdown, and switches
        // the layout to the error view with a continue button; it must run on the main thread
        // since it touches views.
        AppContext.updateOrders = true;
        this.sending = false;
        if (mc != null) {
            mc.cancel();
        }
        this.contentRL.setBackgroundResource(R.drawable.check_blank_bg);
        this.countDownLabel.setVisibility(View.GONE);
        this.second.setVisibility(View.GONE);
        this.secondLabel.setVisibility(View.GONE);
        this.swipeContinue.setVisibility(View.VISIBLE);
        this.transactionResult.setVisibility(View.VISIBLE);
        this.tradeTitle.setText(getString(R.string.transaction_error));
        this.swipeContinue.setText(R.string.btn_continue_swipe);

        this.failLabel.setVisibility(View.VISIBLE);
        this.failReason.setVisibility(View.VISIBLE);

        this.transactionResult.setImageResource(R.drawable.wrong);

        this.failReason.setText(reason);
    }

    /**
     * Stops the countdown and shows 0 but leaves the layout unchanged, since an input screen opens
     * next.
     */
    private void tradePause() {
        AppContext.updateOrders = true;
        this.sending = false;
        this.second.setText("0");
        if (mc != null) {
            mc.cancel();
        }
    }

    private void setupView() {

        this.contentRL = ((RelativeLayout) findViewById(R.id.content));

        this.tradeTitle = ((TextView) findViewById(R.id.title));
        this.transactionResult = ((ImageView) findViewById(R.id.transaction_result));

        this.countDownLabel = ((TextView) findViewById(R.id.count_down));
        this.second = ((TextView) findViewById(R.id.second));
        this.secondLabel = ((TextView) findViewById(R.id.secondLabel));

        this.swipeContinue = ((Button) findViewById(R.id.swipe_continue));

        this.failLabel = ((TextView) findViewById(R.id.fail_label));
        this.failReason = ((TextView) findViewById(R.id.fail_reason));

        this.swipeContinue.setOnClickListener(this);

        this.ICFlag = getIntent().getStringExtra("ICFlag");
        // Defaults to 21 when the intent has no business type.
        this.currentBusinessType = getIntent().getIntExtra("currentBusinessType", 21);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // Continue returns to the entry screen for the current mode: type 92 goes to
            // UIRzSwipCardOne with posType "SMALL", VIP flags S or Y go to ConsumeScreenVip with
            // the VIP content, and anything else goes to ConsumeScreen. This screen then finishes.
            case R.id.swipe_continue:
                if (this.currentBusinessType == 92) {
                    Intent intent = new Intent(this, UIRzSwipCardOne.class);
                    intent.putExtra("posType", "SMALL");
                    startActivity(intent);
                } else {
                    if (TextUtils.equals("S", AppContext.getVipFlag())
                            || TextUtils.equals("Y", AppContext.getVipFlag())) {
                        Intent vipIntent = new Intent(this, ConsumeScreenVip.class);
                        vipIntent.putExtra("content", AppContext.getVipContent());
                        startActivity(vipIntent);
                    } else {
                        startActivity(new Intent(this,
                                ConsumeScreen.class));
                    }
                }
                finish();
                break;
            default:
                break;

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;

        // Volume keys are consumed and do nothing, so they never reach the default handling.
        if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode || KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
            result = true;
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            // While a request is in flight, back only shows a toast; otherwise it leaves by the
            // same routes as continue, except that type 92 gets no posType extra.
            if (this.sending) {
                Tools.showToast(this, getString(R.string.trading));
            } else {
                if (currentBusinessType == 92) {
                    startActivity(new Intent(this,
                            UIRzSwipCardOne.class));
                } else if (TextUtils.equals("S", AppContext.getVipFlag())
                        || TextUtils.equals("Y", AppContext.getVipFlag())) {
                    Intent vipIntent = new Intent(this, ConsumeScreenVip.class);
                    vipIntent.putExtra("content", AppContext.getVipContent());
                    startActivity(vipIntent);
                } else {
                    startActivity(new Intent(this,
                            ConsumeScreen.class));
                }
                finish();

            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    // 继续交易
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only request code 144, used by startInputData, is handled here; other codes just reach
        // the superclass.
        if (144 == requestCode) {
            // Result 256 brings user input: page 2 of the container carries only the check code,
            // while other pages carry CVV2, expiry, ID card and phone numbers. Result 1280 fails
            // with the input-cancel text, and 1024 asks for a new verify code.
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
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        getString(R.string.cv_input_t6));
            } else if (1024 == resultCode) {
                UIHelper.sendMsgToHandler(handler, TRADE_CONTINUE,1024);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 这部分数据需要发送服务器，
     *
     * @param resBean
     */
    private void remeberData(UnionPayBean resBean) {
        // Copies the paused reply's amount, batch, reference and trace numbers so the follow-up
        // request refers to the same transaction, and sets the first process code "000909", which
        // startInputData may replace.
        this.dataContainer.amount = resBean.amount;
        this.dataContainer.batchNo = resBean.batchNo;
        this.dataContainer.retrievalReferenceNumber = resBean.retrievalReferenceNumber;
        this.dataContainer.systemsTraceAuditNumber = resBean.systemsTraceAuditNumber;
        this.dataContainer.processCode = "000909";

        // Keeps any expiry the container already holds when the card gave none.
        if (!TextUtils.isEmpty(AppContext.validity)) {
            this.dataContainer.setValidDate(AppContext.validity);
        }
    }

    /**
     * =================继续交易部分=========================
     *
     * @param resBean
     */
    private void startInputData(UnionPayBean resBean) {

        // C1 clears earlier field 51 input; C1 and C3 keep the process code as it is, which is
        // "000909" when the pause came through the handler.
        if ("C1".equals(responseCode)) {
            // reset TLV data
            dataContainer.reset51Data();
        }

        // C2 loads the field 51 keys the server sent; a parse failure ends the trade with ":E67"
        // and opens no input screen. It then switches to process code "000809" and clears the
        // check code so a new one is entered.
        if ("C2".equals(responseCode)) {
            // Parse all data.
            String field51Hex = resBean.getCardholderIDCheck();
            boolean parseResult = dataContainer.pushInResetKey(field51Hex);
            if (!parseResult) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E67");
                return;
            }

            // reset process code
            dataContainer.processCode = "000809";
            // reset check code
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

        // Starts an activity of this same class for a result under code 144, which
        // onActivityResult matches, passing the container as an extra.
        Intent intent = new Intent(this, TYTrading.class);

        intent.putExtra("dataContainer", dataContainer);

        startActivityForResult(intent, 144);
    }

    /**
     * 重新请求验证码
     */
    private void reReqVerifyCode() {
        // Process code "170809" makes sendVerifyData treat an approval as a pause rather than a
        // success, so the user enters the new code.
        dataContainer.processCode = "170809";
        continueTrade();
    }

    /**
     * 继续交易
     */
    private void continueTrade() {

        // Same preconditions and 60-second guard as startBusiness, but the worker thread sends the
        // identity request, and escaped exceptions are tagged ":E68".
        if (Tools.isNetAvail(this)) {
            if (Tools.checkBtLink(DevizeType.TY)) {

                mc = new MyCountDown(60000, 1000);
                mc.start();
                sending = true;

                new Thread() {
                    @Override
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
     * 验证码数据发送
     */
    private void sendVerifyData() {
        // Builds an ID_RECOGNIZE request from the container's stored transaction numbers and field
        // 51 TLV. Its reply is handled like the purchase reply, except that C2 and C3 pause, C1
        // counts as a failure, and error text comes only from the reply-code lookup.
        ExtendPayBean extendPayBean = new ExtendPayBean();
        UnionPayBean unionPayBean = new UnionPayBean();

        extendPayBean.setTransType(TransType.ID_RECOGNIZE);
        unionPayBean.setPan(AppContext.debitCardNoField2);
        unionPayBean.setProcessCode(this.dataContainer.processCode);
        unionPayBean.setAmount(this.dataContainer.amount);
        unionPayBean.setSystemsTraceAuditNumber(this.dataContainer.systemsTraceAuditNumber);
        unionPayBean.setDateExpiration(AppContext.validity);
        unionPayBean.setPosConditionCode("00");
        unionPayBean.setRetrievalReferenceNumber(this.dataContainer.retrievalReferenceNumber);
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
        // Field 51 now comes from the container's collected input instead of the device-ID TLV
        // built for the purchase.
        unionPayBean.setCardholderIDCheck(this.dataContainer.getTLV51Array());
        unionPayBean.setMsgTypeCode("22");
        unionPayBean.setBatchNo(this.dataContainer.batchNo);

        unionPayBean.setTerminalAbility("6");
        unionPayBean.setCardConditionCode("0");
        // 操作员(57)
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

            if ("00".equals(responseTransBean.responseCode)) {
                // parse to bean
                UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);

                responseCode = resBean.responseCode;

                ICSystemRelated = resBean.ICSystemRelated;

                if ("00".equals(responseCode)) {

                    // 重新请求验证码后需再次输入
                    if ("170809".equals(dataContainer.processCode)) {
                        UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, resBean);
                    } else {
                        AppContext.TXisNeedrf = true;
                        dateSettlement = resBean.getDateSettlement();
                        dateSettlement = (null == dateSettlement) ? "1111" : dateSettlement;

                        retrievalReferenceNumber = resBean.getRetrievalReferenceNumber();
                        retrievalReferenceNumber =
                                (null == retrievalReferenceNumber) ? "203671381757"
                                        : retrievalReferenceNumber;

                        UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                    }
                } else if ("C2".equals(responseCode) || "C3".equals(responseCode)) {
                    UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, resBean);
                } else {

                    String errorMsg = AppContext.msgCodeMap.getByCode(responseCode,
                            CodeType.TRANS);
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, errorMsg);

                }
            } else if ("01".equals(responseTransBean.responseCode)
                    || "02".equals(responseTransBean.responseCode)) {
                LefuLogger.error("Trading-0");
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else {
                LefuLogger.error("Trading-1");
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
            }

        } catch (TimeOutException e) {
            LefuLogger.error("Trading-2", e);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);

            // 用户自定义的异常。检查mac错误或者PhoneMac错误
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

    @Override
    protected void onDestroy() {
        // Stops the countdown so onFinish cannot touch the views of a destroyed screen.
        if (mc != null) {
            mc.cancel();
        }
        handler = null;
        super.onDestroy();
    }

    /**
     * Countdown for one request: it shows whole seconds left and, if it runs out before a reply,
     * shows the timeout failure.
     */
    class MyCountDown extends CountDownTimer {

        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            TYTrading.this.second.setText("0");
            if (mc != null) {
                mc.cancel();
            }
            // Shows the same network-timeout text that the TIME_OUT handler message shows.
            tradeFailedStatus(TYTrading.this.getString(R.string.error_operator_timeout,TYTrading.this.getString(R.string.error_net)));
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division floors the value, e.g. 59400 ms left displays 59.
            long i = millisUntilFinished / 1000;
            TYTrading.this.second.setText("" + i);
        }
    }

}
