/*
 * Runs one card purchase on a QPOS card reader against the payment backend and shows its outcome
 * on this screen. startBusiness checks the network and the reader link, starts a 60-second
 * countdown and sends an ISO 8583 purchase on a worker thread. Every result comes back to the main
 * thread as a Message to handler, which routes it to failure, pause, success or signing. A C1 or
 * C2 reply pauses the trade for the cardholder verification screen, and its result resends through
 * sendVerifyData, possibly over several rounds, with dataContainer carrying the reply data between
 * rounds. On success an IC card first reports the online result to the reader, whose callbacks
 * build the field 55 for signing and post START_SIGN; a magnetic card goes to signing at once.
 */
package com.lansavex.bramelin.mobile.qpos;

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

import com.dspread.xpos.QPOSService;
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
import com.lansavex.bramelin.mobile.ui.common.TransCardHolderVerify;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.lansavex.bramelin.mobile.utils.vo.DataContainer;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;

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
 * QPOS 刷卡交易界面
 */
public class LsyQPTrading extends Activity implements View.OnClickListener, InteractWithPos {
    /**
     * Message codes that worker threads and reader callbacks post to handler, which switches on
     * them; every negative value leads to a failure screen.
     */
    private static final int TRADE_FAILED = -100;
    private static final int TRADE_AFTER_FAILED = -101;
    private static final int MAC_ERROR_PHONE = -600;
    private static final int MAC_ERROR_MSG8583 = -700;
    private static final int TIME_OUT = -200;
    private static final int TRADE_SUCCESS = 100;
    private static final int TRADE_PAUSE = 50;
    private static final int TRADE_CONTINUE = 60;
    private static final int START_SIGN = 300;
    /**
     * responseCode holds the inner ISO response code of the latest decoded reply and later drives
     * startInputData. dateSettlement and retrievalReferenceNumber are set only on approval and are
     * joined into the uniqueSrc extra for the sign screen.
     */
    private String responseCode = "99",  dateSettlement, retrievalReferenceNumber;
    /**
     * Built by makeSignIC55 inside the reader's batch or reversal callback; when it is empty,
     * beginSignProcess falls back to AppContext.field55.
     */
    private String field55ForSign;
    /**
     * True while a request is in flight; the back key is refused while it is set, and
     * handleMessage clears it on every message.
     */
    private boolean sending = true;
    private TextView second, secondLabel, failLabel, countDownLabel, failReason, tradeTitle;
    private RelativeLayout contentRL;
    private ImageView transactionResult;
    private Button swipeContinue;
    /**
     * Countdown for the current request; it is replaced on each start and cancelled on every
     * failure, pause and sign path and in onDestroy.
     */
    private MyCountDown mc;
    /**
     * Text shown by tradeFailedStatus when no message is given; only sendTradeData's failure
     * branch sets it.
     */
    private String transErrCode;
    /**
     * IC data from the latest decoded reply; tradeSuccessProcess appends it to the online result
     * it sends to the reader.
     */
    private String ICSystemRelated;
    /**
     * Shared between the thread blocked in generateMacWithPos and the reader callback
     * onRequestCalculateMac, hence volatile. oldMac is the newest value from the reader, and mac
     * is the last value handed out.
     */
    private volatile String mac = null, oldMac = null;
    /**
     * Input for makeSignIC55; both reader callbacks copy AppContext.field55 into it just before
     * building.
     */
    private String TCvalue;
    /**
     * Carries amount, batch, trace and reference numbers, process code and field 51 answers across
     * the verification rounds, and travels to TransCardHolderVerify as an extra.
     */
    private DataContainer dataContainer = new DataContainer();

    /**
     * Registered with the shared reader in onResume rather than once, so reader callbacks reach
     * this activity each time it comes to the front.
     */
    private QPOSService.QPOSServiceListener initlistener = new MyQPOSServiceListener();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_transaction_layout);
        MeA.i("LsyQPTrading----------onCreate------------");
        // Views must be bound before startBusiness, because a failed precheck writes the failure
        // straight onto them.
        setupView();
        startBusiness();
        dataContainer = new DataContainer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MeA.i("LsyQPTrading----------onResume------------");
        AppContext.qpos.initListener(initlistener);
    }

    /**
     * Both prechecks run on the main thread and show a failure directly, with no countdown. Only
     * when both pass do the 60-second timer and the blocking network send start, the send on a
     * worker thread. Any exception escaping sendTradeData becomes TRADE_FAILED with the ':E45'
     * text.
     */
    private void startBusiness() {
        MeA.i("LsyQPTrading----------startBusiness------------");
        MeA.e("checkBtLink---------startBusiness" + MeTools.checkBtLink(MeDevizeType.Qpos));
        if (!MeTools.isNetAvail(this)) {
            tradeFailedStatus(getString(R.string.network_not_connected));
        } else if (!MeTools.checkBtLink(MeDevizeType.Qpos)) {
            tradeFailedStatus(getString(R.string.device_out));
        } else {
            mc = new MyCountDown(60000, 1000);
            mc.start();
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
        }
    }

    /**
     * Builds a purchase message from the card data in AppContext, encodes it and sends it with the
     * session keys and order number. It turns the reply into exactly one handler message. Replies
     * are checked on two levels: first the transport code of ResponseTransBean, then, only when
     * that is '00', the responseCode inside the decoded ISO reply. This runs on a worker thread,
     * so it reaches the views only through handler.
     */
    private void sendTradeData() {
        ExtendPayBean extendPayBean = new ExtendPayBean();
        UnionPayBean unionPayBean = new UnionPayBean();
        extendPayBean.setTransType(TransType.PURCHASE);
        unionPayBean.setProcessCode("000000");
        unionPayBean.setAmount(AppContext.amount);
        unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
        // Entry mode depends on card type and on whether a PIN block was captured. An all-F or
        // empty PIN block counts as no PIN, and then neither the PIN nor the security control info
        // is set.
        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock) || TextUtils.isEmpty(AppContext.pinBlock)) {
                //free pwd
                unionPayBean.setPosEntryModeCode("022");
            } else {
                //input pwd
                unionPayBean.setPosEntryModeCode("021");
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
        } else if ("IC_CARD".equals(AppContext.cardType)) {
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock) || TextUtils.isEmpty(AppContext.pinBlock)) {
                //free pwd
                unionPayBean.setPosEntryModeCode("052");
            } else {
                //input pwd
                unionPayBean.setPosEntryModeCode("051");
                unionPayBean.setPosPinCaptureCode("12");
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
            // Only IC cards put PAN, expiry, card sequence number and field 55 into the request; a
            // magnetic card is identified by track 2 alone.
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
        // The Lsy terminal and store codes are used here, while sendVerifyData uses
        // getTerminalCode and getStoreCode.
        unionPayBean.setCardAcceptorTerminalId(AppContext.getLsyTerminalCode());
        MeA.e("AppContext.getLsyStoreCode()-------->" + AppContext.getLsyTerminalCode());
        unionPayBean.setCardAcceptorId(AppContext.getLsyStoreCode());
        unionPayBean.setCurrencyCode("156");
        unionPayBean.setMsgTypeCode("22");
        unionPayBean.setBatchNo(AppContext.batchNo);
        unionPayBean.setOperator("01 ");
        unionPayBean.setCustomField632(AppContext.getLocateData());
        extendPayBean.setUnionPayBean(unionPayBean);
        try {
            // The encoder is given this activity as its InteractWithPos, the interface through
            // which generateMacWithPos is exposed.
            byte[] sendData = PosMessageEncoder.encoding(extendPayBean, LsyQPTrading.this);
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            BusinessInterface<ResponseTransBean, RequestTransBean> ishuaBiz = new LsyBusinessIshuaAPITransImpl();
            MeA.e("AppContext.extOrderNo------------->"+AppContext.extOrderNo);
            requestTransBean.setData(sendData, AppContext.extOrderNo, "B02|LSY");
            // timeTrace first holds the start time and is then overwritten with the elapsed
            // milliseconds of the send.
            AppContext.timeTrace = System.currentTimeMillis();
            printLog(requestTransBean);
            ResponseTransBean responseTransBean = ishuaBiz.send(requestTransBean);
            AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;
            MeA.i("=-=-responseTransBean.responseCode=-==" + responseTransBean.responseCode);
            if ("00".equals(responseTransBean.responseCode)) {
                UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, LsyQPTrading.this);
                // Stored in fields because startInputData and tradeSuccessProcess read them later
                // on the main thread.
                responseCode = resBean.responseCode;
                ICSystemRelated = resBean.ICSystemRelated;
                if ("00".equals(responseCode)) {
                    AppContext.TXisNeedrf = true;
                    MeA.i("=-=-resBean.responseCode=-==" + resBean.responseCode);
                    // The amount is cleared only on approval, so paused or failed trades leave it
                    // in AppContext.
                    AppContext.amount = "";
                    AppContext.amountForShow = "";
                    dateSettlement = resBean.getDateSettlement();
                    dateSettlement = dateSettlement == null ? "1111" : dateSettlement;
                    retrievalReferenceNumber = resBean.getRetrievalReferenceNumber();
                    retrievalReferenceNumber = retrievalReferenceNumber == null ? "203671381757" : retrievalReferenceNumber;
                    AppContext.externalId = retrievalReferenceNumber;
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else if ("C1".equals(responseCode) || "C2".equals(responseCode)) {
                    UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, resBean);
                } else {
                    // Without error text, the message comes from mEMsgCodeMap by response code.
                    // With error text, the hex errMsg is converted to a string, kept as
                    // transErrCode and looked up in transErrMsgMap, falling back to the
                    // response-code message when that lookup is empty.
                    if (TextUtils.isEmpty(resBean.errMsg)) {
                        transErrCode = responseCode;
                        MeA.i("resBean.errMsg---NULL--" + responseCode);
                        String errorMsg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
                        MeA.i("errorMsg--" + errorMsg);
                        UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
                    } else {
                        //decode code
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
            // errorType 1 maps to the phone-side MAC error, and any other value maps to the ISO
            // message MAC error.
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
     * Hands over to LsyQPSign and closes this screen. IC cards pass field55ForSign, or
     * AppContext.field55 when the built value is empty, as when makeSignIC55 caught an exception.
     * The timer is cancelled before leaving so its onFinish cannot write a timeout onto a
     * finishing screen.
     */
    private void beginSignProcess() {
        AppContext.updateOrders = true;
        Intent i = new Intent(this, LsyQPSign.class);
        if ("IC_CARD".equals(AppContext.cardType)) {
            if (TextUtils.isEmpty(field55ForSign)) {
                i.putExtra("field55ForSign", AppContext.field55);
            } else {
                i.putExtra("field55ForSign", field55ForSign);
            }
        }
        // Both parts are defaulted when null, so the key never contains the text "null".
        i.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
        i.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
        if (mc != null)
            mc.cancel();
        startActivity(i);
        finish();
    }

    // 交易成功后的处理
    private void tradeSuccessProcess() {
        // For an IC card, the approval is first reported to the reader on a worker thread, and
        // signing waits for onRequestBatchData or onReturnReversalData to post START_SIGN. The
        // string sent is the fixed leading TLV followed by the IC data from the reply, or only the
        // fixed part when that was null. A magnetic card has no such step and goes straight to
        // beginSignProcess.
        if ("IC_CARD".equals(AppContext.cardType)) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        AppContext.qpos.sendOnlineProcessResult("8A023030" + (ICSystemRelated == null ? "" : ICSystemRelated));
                    }catch (Exception e){
                        // A reader error here posts TRADE_AFTER_FAILED, which only shows the
                        // message and does not reset the reader again.
                        UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev,":E48") + getString(R.string.error_conform_order));
                    }
                }
            }.start();
        } else {
            beginSignProcess();
        }
    }

    private void tradeFailedProcess(String errorMsg){
        // resetPosStatus runs on its own thread, so the failure screen and timer cancel below do
        // not wait for the reader; magnetic cards skip the reset.
        if ("IC_CARD".equals(AppContext.cardType)) {
            new Thread(){
                @Override
                public void run() {
                    try {
                        AppContext.qpos.resetPosStatus();
                    }catch (Exception e){
                        UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev,":E51") + getString(R.string.error_conform_order));
                    }
                }
            }.start();
        }
        sending = false;
        tradeFailedStatus(errorMsg);
        if (mc != null)
            mc.cancel();
    }

    //从TC数据里面生成用于签名的field55
    private String makeSignIC55() {
        String result = "";
        try {
            StringBuilder sb = new StringBuilder();
            Map<String, TlvModel> tlvmap = TlvTools.builderTlvMap(TCvalue);
            TlvModel tlv9F26 = tlvmap.get("9F26");
            if (tlv9F26 != null) {
                sb.append("9F2608");//1
                sb.append(tlv9F26.getValue());//2
            } else {
                sb.append("9F2600");//3
            }
            TlvModel tlv95 = tlvmap.get("95");
            if (tlv95 != null) {
                sb.append("9505");//4
                sb.append(tlv95.getValue());//5
            } else {
                sb.append("9500");//6
            }
            TlvModel tlv5F34 = tlvmap.get("5F34");
            String panSn = tlv5F34 == null ? null : tlv5F34.getValue();
            if (panSn != null) {
                sb.append("5F3402");//7
                // The card sequence number goes through StringFillLeftZero with width 4 to fill
                // the fixed two-byte length written just before it.
                sb.append(ISO8583Utile.StringFillLeftZero(panSn, 4));//8
            } else {
                sb.append("5F3400");//9
            }
            TlvModel tlv9F36 = tlvmap.get("9F36");
            if (tlv9F36 != null) {
                sb.append("9F3602");//10
                sb.append(tlv9F36.getValue());//11
            } else {
                sb.append("9F3600");//12
            }
            TlvModel tlv82 = tlvmap.get("82");
            if (tlv82 != null) {
                sb.append("8202");//13
                sb.append(tlv82.getValue());//14
            } else {
                sb.append("8200");//15
            }
            TlvModel tlv9F37 = tlvmap.get("9F37");
            if (tlv9F37 != null) {
                sb.append("9F3704");//16
                sb.append(tlv9F37.getValue());//17
            } else {
                sb.append("9F3700");//18
            }
            result = sb.toString();//19
        } catch (Exception e) {
            result = "";
        }
        return result;
    }

    ///**********手机基站处理逻辑**************///

    private boolean needSendBaseStationInfo() {
        boolean isNeed = true;
        String sendTime = AppContext.getLastLocateTime();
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
                Date sendHHmmss = null, nowHHmmss = null, timeCompare18 = null, timeCompare12 = null, timeCompare06 = null;
                try {
                    sendHHmmss = sdf1.parse(sendTime.split(" ")[1]);
                    nowHHmmss = sdf1.parse(sdf1.format(new Date()));
                    timeCompare18 = sdf1.parse("18:00:00");
                    timeCompare12 = sdf1.parse("12:00:00");
                    timeCompare06 = sdf1.parse("06:00:00");
                } catch (ParseException ignored) {
                }
                if (timeCompare18.compareTo(sendHHmmss) == -1) {
                    isNeed = false;
                } else if (timeCompare12.compareTo(sendHHmmss) == -1) {
                    if (timeCompare18.compareTo(nowHHmmss) == -1) {
                        AppContext.setLastLocateTime(this);
                    } else {
                        isNeed = false;
                    }
                } else if (timeCompare06.compareTo(sendHHmmss) == -1) {
                    if (timeCompare12.compareTo(nowHHmmss) == -1) {
                        AppContext.setLastLocateTime(this);
                    } else {
                        isNeed = false;
                    }
                } else {
                    isNeed = false;
                }
            }
        }
        return isNeed;
    }

    // 通过设备计算报文mac，轮询等待回调结果
    @Override
    public String generateMacWithPos(String macXORSource) {
        // Asks the reader to compute the MAC, then polls every 200 ms for up to 101 rounds (about
        // 20 s) until onRequestCalculateMac stores a value in oldMac that differs from the last
        // returned mac. If nothing new arrives in time, it throws.
        byte[] bs = MeTools.hexString2ByteArray(macXORSource);
        // The hex source becomes bytes, goes through QPOSUtil.ecb, and its hex form is sent to the
        // reader. The answer arrives asynchronously in onRequestCalculateMac, not as a return
        // value.
        byte[] ecb = QPOSUtil.ecb(bs);
        AppContext.qpos.calcMacSingleAll(QPOSUtil.byteArray2Hex(ecb), 5);
        int i = 0;
        while (i <= 100) {
            try {
                Thread.sleep(200);
                // A null oldMac, or one equal to the mac handed out last time, counts as no answer
                // yet.
                if (oldMac == null || oldMac.equals(mac)) {
                    i++;
                    continue;
                }
                mac = oldMac;
            } catch (InterruptedException e) {
                continue;
            }
            break;
        }
        // i only exceeds 100 when every round passed without an answer; the break path leaves i at
        // its last value.
        if (i > 100) {
            throw new IllegalStateException("no MAC from device");
        }
        return mac;
    }

    /**
     * The failure screen for every failure path, run on the main thread. An empty reason, which
     * handleMessage produces when msg.obj is null, is replaced with transErrCode, such as '交易失败
     * ：51' for code '51', or with the server error text when no code is known. It also marks
     * orders for refresh, clears sending and stops the timer, then swaps the countdown views for
     * the reason and a continue button.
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
        if (mc != null)
            mc.cancel();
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
     * Stops the countdown without showing a failure, because the flow continues on the
     * verification screen; the visible seconds are set to 0.
     */
    private void tradePause() {
        AppContext.updateOrders = true;
        sending = false;
        second.setText("0");
        if (mc != null)
            mc.cancel();
    }

    /**
     * Only the continue button gets a click listener, and it stays hidden until tradeFailedStatus
     * shows it.
     */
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
        swipeContinue.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.swipe_continue:
                // Continue-swipe restarts at UILeShouYin and closes this screen.
                startActivity(new Intent(this, UILeShouYin.class));
                finish();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed and do nothing. Back is refused with a toast while sending is
        // true; otherwise it leaves for UILeShouYin like the continue button. Every other key
        // falls through to the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:// 音量减
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:// 音量加
                break;
            case KeyEvent.KEYCODE_BACK:
                if (sending) {
                    MeTools.showToast(this, getString(R.string.trading));
                } else {
                    startActivity(new Intent(this, UILeShouYin.class));
                    finish();
                }
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    // 二次请求
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles results from TransCardHolderVerify, started with request code 144 in
        // startInputData. 256 stores the entered values in dataContainer and resends. On page 2
        // only the check code is taken; otherwise it takes CVV2, validity, ID number and phone
        // number. 1280 fails the trade with the cv_input_t6 text, 1024 asks for a new verify code,
        // and any other result code leaves the screen paused.
        if (144 == requestCode) {
            if (256 == resultCode) {
                // 签名确认密码验证码等返回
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
                // 重新获取签名确认密码验证码
                UIHelper.sendMsgToHandler(handler, TRADE_CONTINUE, 1024);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 保存交易数据
     */
    private void remeberData(UnionPayBean resBean) {
        // Copies the reply's amount, batch, reference and trace numbers so the follow-up request
        // repeats them. The process code set here may be overwritten by startInputData, which
        // handleMessage always calls right after this.
        dataContainer.amount = resBean.amount;
        dataContainer.batchNo = resBean.batchNo;
        dataContainer.retrievalReferenceNumber = resBean.retrievalReferenceNumber;
        dataContainer.systemsTraceAuditNumber = resBean.systemsTraceAuditNumber;
        dataContainer.processCode = "000909";
        // AppContext.validity only overwrites the container's validity when it is not empty.
        if (!TextUtils.isEmpty(AppContext.validity)) {
            dataContainer.setValidDate(AppContext.validity);
        }
    }

    /**
     * 开始输入交易数据
     */
    private void startInputData(UnionPayBean resBean) {
        // Reads the responseCode field, which the sender thread set before posting the pause. C1
        // resets the field 51 data and keeps 000909. C2 loads field 51 from the reply, switches to
        // 000809 and clears the check code. C3 loads field 51 and keeps 000909. 00, reached only
        // after a 170809 re-request, switches to 000809 and clears the check code. A field 51 that
        // pushInResetKey rejects fails with ':E67' instead of opening the screen.
        if ("C1".equals(responseCode)) {
            dataContainer.reset51Data();
        }
        if ("C2".equals(responseCode)) {
            //解析51域 设置二次请求码
            String field51Hex = resBean.getCardholderIDCheck();
            boolean parseResult = dataContainer.pushInResetKey(field51Hex);
            if (!parseResult) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E67");
                return;
            }
            dataContainer.processCode = "000809";
            dataContainer.setCheckCode("");// 中证码 清空
        } else if ("C3".equals(responseCode)) {
            //解析51域
            String field51Hex = resBean.getCardholderIDCheck();
            boolean parseResult = dataContainer.pushInResetKey(field51Hex);
            if (!parseResult) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E67");
                return;
            }
        } else if ("00".equals(responseCode)) {
            dataContainer.processCode = "000809";
            dataContainer.setCheckCode("");// 中证码 清空
        }
        Intent intent = new Intent(this, TransCardHolderVerify.class);
        intent.putExtra("dataContainer", dataContainer);
        startActivityForResult(intent, 144);
    }

    // 重新请求签名确认 密码中证码 带回1024
    private void reReqVerifyCode() {
        // Resends with process code 170809; sendVerifyData treats an approval of this code as
        // another pause rather than success.
        dataContainer.processCode = "170809";
        continueTrade();
    }

    /**
     * 继续交易
     */
    private void continueTrade() {
        // Same prechecks and 60-second timer as startBusiness, but it sends the verification
        // message from dataContainer; an escaping exception posts ':E68'.
        MeA.e("checkBtLink---------continueTrade" + MeTools.checkBtLink(MeDevizeType.Qpos));
        if (!MeTools.isNetAvail(this)) {
            tradeFailedStatus(getString(R.string.network_not_connected));
        } else if (!MeTools.checkBtLink(MeDevizeType.Qpos)) {
            tradeFailedStatus(getString(R.string.device_out));
        } else {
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
        }
    }

    /**
     * Builds an ID-recognition message from dataContainer and the card data and sends it through
     * BusinessTransImpl without the order number that the purchase carries. It maps the reply like
     * sendTradeData, except: approving a 170809 request pauses for new input, C2 and C3 pause, and
     * C1 and all other codes fail with the response-code message, ignoring any error text in the
     * reply.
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
        // The field 51 answers gathered on the verification screen travel in this field.
        unionPayBean.setCardholderIDCheck(dataContainer.getTLV51Array());
        unionPayBean.setMsgTypeCode("22");
        unionPayBean.setBatchNo(dataContainer.batchNo);
        unionPayBean.setTerminalAbility("6");
        unionPayBean.setCardConditionCode("0");
        unionPayBean.setOperator("01 ");
        unionPayBean.setCustomField632(AppContext.getLocateData());
        extendPayBean.setUnionPayBean(unionPayBean);

        try {
            byte[] sendData = PosMessageEncoder.encoding(extendPayBean, LsyQPTrading.this);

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
                UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, LsyQPTrading.this);
                responseCode = resBean.responseCode;
                ICSystemRelated = resBean.ICSystemRelated;
                if ("00".equals(responseCode)) {
                    if ("170809".equals(dataContainer.processCode)) {
                        UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, resBean);
                    } else {
                        AppContext.TXisNeedrf = true;
                        // On approval, the settlement date and reference number get the same null
                        // defaults as in sendTradeData, but AppContext.amount and externalId are
                        // left unchanged.
                        dateSettlement = resBean.getDateSettlement();
                        dateSettlement = dateSettlement == null ? "1111" : dateSettlement;
                        retrievalReferenceNumber = resBean.getRetrievalReferenceNumber();
                        retrievalReferenceNumber = retrievalReferenceNumber == null ? "203671381757" : retrievalReferenceNumber;
                        UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                    }
                } else if ("C2".equals(responseCode) || "C3".equals(responseCode)) {
                    UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, resBean);
                } else {
                    String errorMsg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
                }
            } else if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
            }
        } catch (TimeOutException e) {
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
     * Only the operator code and field5 come from the request itself; the other logged values are
     * read from AppContext.
     */
    private void printLog(RequestTransBean requestTransBean) {
        StringBuffer sb = new StringBuffer();
        // Keys, track 2, PIN block, ID and card numbers, field 55 and validity are masked.
        sb.append("requestTransBean.operatorCode:" + requestTransBean.operatorCode)
                .append("  requestTransBean.macKey : ***")
                .append(" requestTransBean.loginKey ***")
                .append(" requestTransBean.field5 " + requestTransBean.field5)
                .append(" .idNoForCCPB ***")
                .append(" .batchNo " + AppContext.batchNo)
                .append(" .creditCardNoField48 ***")
                .append(" .getStoreCode " + AppContext.getLsyStoreCode())
                .append(" .getTerminalCode " + AppContext.getLsyTerminalCode())
                .append(" .track2Data ***")
                .append(" .systemTrackingNumber " + AppContext.systemTrackingNumber)
                .append(" .amount " + AppContext.amount)
                .append(" .field55 ***")
                .append(" .panSerial " + AppContext.panSerial)
                .append(" .validity ***")
                .append(" .pinBlock ***");

        MeA.i(sb.toString());
    }

    /**
     * Created on the main thread as a field initialiser, so handleMessage runs there and may touch
     * views; worker threads and reader callbacks only post to it. Every message clears sending
     * first, including pause and continue, although continueTrade sets it again.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            sending = false;
            switch (msg.what) {
                case TRADE_SUCCESS:
                    tradeSuccessProcess();
                    break;
                case TRADE_AFTER_FAILED:
                    // Shows the message only; unlike TRADE_FAILED, it does not reset the reader.
                    tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
                    break;
                case TRADE_FAILED:
                    tradeFailedProcess(msg.obj == null ? "" : (String) msg.obj);
                    break;
                case TRADE_PAUSE:
                    tradePause();
                    // obj is the decoded reply posted with the pause. remeberData must run before
                    // startInputData, which may overwrite the process code it sets.
                    UnionPayBean resBean = (UnionPayBean) msg.obj;
                    remeberData(resBean);
                    startInputData(resBean);
                    break;
                case TRADE_CONTINUE:
                    if (msg.arg1 == 1024) {
                        reReqVerifyCode();
                    } else {
                        continueTrade();
                    }
                    break;
                case TIME_OUT:
                    // The timeout and both MAC errors go straight to the failure screen, without
                    // the reader reset that TRADE_FAILED gives IC cards.
                    tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
                    break;
                case MAC_ERROR_PHONE:
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                    break;
                case MAC_ERROR_MSG8583:
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                    break;
                case START_SIGN:
                    beginSignProcess();
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Cancelling here stops onFinish from firing on views of a destroyed screen.
        if (mc != null)
            mc.cancel();
        handler = null;
        super.onDestroy();
    }

    /**
     * Shows whole seconds left on each tick and fails the trade when time runs out. Integer
     * division truncates, so 59600 ms left shows 59.
     */
    class MyCountDown extends CountDownTimer {
        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Runs only if no path cancelled the timer first, and shows the same timeout text as
            // TIME_OUT.
            second.setText("0");
            if (mc != null)
                mc.cancel();
            tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
        }

        @Override
        public void onTick(long millisUntilFinished) {
            long left = millisUntilFinished / 1000;
            second.setText(left + "");
        }
    }

    //QPOS 回调
    class MyQPOSServiceListener implements QPOSService.QPOSServiceListener {

        @Override
        public void onRequestSetAmount() {
            // Leading zeros are stripped from the stored amount, so '000000001000' becomes '1000',
            // and an all-zero amount becomes an empty string.
            String replaceAll_amount = AppContext.amount.replaceAll("^(0+)", "");// 去掉金额前的0
            AppContext.qpos.setAmount(replaceAll_amount, "", "156", QPOSService.TransactionType.GOODS);
        }

        @Override
        public void onQposIdResult(Hashtable<String, String> posIdTable) {

        }

        @Override
        public void onRequestQposConnected() {

        }

        @Override
        public void onRequestQposDisconnected() {

        }

        @Override
        public void onRequestNoQposDetected() {

        }

        @Override
        public void onError(QPOSService.Error errorState) {

        }

        // 执行交易结果
        @Override
        public void onDoTradeResult(QPOSService.DoTradeResult result,
                                    Hashtable<String, String> decodeData) {

        }

        @Override
        public void onRequestWaitingUser() {

        }

        @Override
        public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult result) {

        }

        // mac计算回调
        @Override
        public void onRequestCalculateMac(String hash) {
            // The BCD-to-ASCII conversion only feeds the log line. oldMac takes the first eight
            // characters of the raw hash, which generateMacWithPos picks up on its next poll.
            byte[] temp1 = QPOSUtil.HexStringToByteArray(hash);
            byte[] temp2 = QPOSUtil.bcd2asc(temp1);
            String temp3 = QPOSUtil.byteArray2Hex(temp2);
            MeA.e("calMac: " + hash + ", temp3: " + temp3);
            oldMac = hash.substring(0, 8);
        }

        @Override
        public void onRequestTransactionResult(QPOSService.TransactionResult arg0) {

        }

        @Override
        public void onRequestOnlineProcess(String tlv) {
        }

        @Override
        public void onRequestTransactionLog(String tlv) {

        }

        @Override
        public void onReturnGetPinResult(Hashtable<String, String> data) {
        }

        @Override
        public void onSetParamsResult(boolean arg0, Hashtable<String, Object> arg1) {

        }

        // 选择EMV应用，默认第一个
        @Override
        public void onRequestSelectEmvApp(ArrayList<String> appList) {
            // Always selects the first application in the list, whatever its length.
            AppContext.qpos.selectEmvApp(0);
        }

        // 交易最终确认
        @Override
        public void onRequestFinalConfirm() {
            // Confirms without asking the user.
            AppContext.qpos.finalConfirm(true);
        }

        // 判断是否连接上后台
        @Override
        public void onRequestIsServerConnected() {
            // Reports the server as connected without checking it.
            AppContext.qpos.isServerConnected(true);
        }

        @Override
        public void onRequestDisplay(QPOSService.Display request) {

        }

        @Override
        public void onRequestSignatureResult(byte[] arg0) {

        }

        @Override
        public void onReadBusinessCardResult(boolean arg0, String arg1) {

        }

        @Override
        public void onLcdShowCustomDisplay(boolean arg0) {

        }

        @Override
        public void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult result) {

        }

        @Override
        public void onPinKey_TDES_Result(String data) {

        }

        @Override
        public void onUpdateMasterKeyResult(boolean arg0,
                                            Hashtable<String, String> arg1) {

        }

        @Override
        public void onReturnApduResult(boolean arg0, String arg1, int arg2) {

        }

        @Override
        public void onGetPosComm(int amount, String message, String coms) {

        }

        @Override
        public void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> batchAPDUResult) {

        }

        // 获取卡号
        @Override
        public void onGetCardNoResult(String cardNo) {

        }

        @Override
        public void onReturnSetSleepTimeResult(boolean isSuccess) {

        }

        @Override
        public void onQposInfoResult(Hashtable<String, String> posInfoData) {

        }

        // 发送默认密码
        @Override
        public void onRequestSetPin() {
            AppContext.qpos.sendPin("000000");
        }

        // 终端请求时间 格式：yyyyMMddHHmmss
        @Override
        public void onRequestTime() {
            // Uses the phone's current time and default locale in the yyyyMMddHHmmss layout the
            // reader asks for.
            String terminalTime = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
            AppContext.qpos.sendTime(terminalTime);
        }

        @Override
        public void onReturnPowerOffIccResult(boolean arg0) {

        }

        @Override
        public void onReturnSetMasterKeyResult(boolean arg0) {

        }

        @Override
        public void onGetInputAmountResult(boolean arg0, String arg1) {

        }

        // 生成签名用55域后开始签名
        @Override
        public void onRequestBatchData(String tlv) {
            // The tlv argument only decides whether field55ForSign is rebuilt; the tags themselves
            // are read from AppContext.field55 through TCvalue. START_SIGN is posted either way,
            // and when nothing was built beginSignProcess falls back to AppContext.field55.
            byte[] ICData = QPOSUtil.HexStringToByteArray(tlv);
            if (ICData == null) {
                UIHelper.sendMsgToHandler(handler, START_SIGN);
            } else {
                TCvalue = AppContext.field55;
                field55ForSign = makeSignIC55();
                UIHelper.sendMsgToHandler(handler, START_SIGN);
            }
        }

        @Override
        public void onEmvICCExceptionData(String arg0) {

        }

        // 生成签名用55域后开始签名
        @Override
        public void onReturnReversalData(String tlv) {
            // Handled like onRequestBatchData, so whichever of the two callbacks the reader sends
            // after the online result leads to START_SIGN.
            byte[] ICData = QPOSUtil.HexStringToByteArray(tlv);
            if (ICData == null) {
                UIHelper.sendMsgToHandler(handler, START_SIGN);
            } else {
                TCvalue = AppContext.field55;
                field55ForSign = makeSignIC55();
                UIHelper.sendMsgToHandler(handler, START_SIGN);
            }
        }

        @Override
        public void onReturniccCashBack(Hashtable<String, String> arg0) {

        }

        @Override
        public void onReturnPowerOffNFCResult(boolean arg0) {

        }

        @Override
        public void onReturnCustomConfigResult(boolean arg0, String result) {

        }

        @Override
        public void onBluetoothBondFailed() {

        }

        @Override
        public void onBluetoothBonded() {

        }

        @Override
        public void onBluetoothBonding() {

        }

        @Override
        public void onBluetoothBondTimeout() {

        }

        @Override
        public void onReturnPowerOnIccResult(boolean arg0, String arg1, String arg2, int arg3) {

        }

        @Override
        public void onReturnNFCApduResult(boolean arg0, String arg1, int arg2) {

        }

        @Override
        public void onReturnPowerOnNFCResult(boolean arg0, String arg1, String arg2, int arg3) {

        }

        @Override
        public void onCbcMacResult(String cbcMac) {

        }

        @Override
        public void onConfirmAmountResult(boolean arg0) {

        }

        @Override
        public void onReturnDownloadRsaPublicKey(HashMap<String, String> map) {

        }

        @Override
        public void onWriteBusinessCardResult(boolean arg0) {

        }
    }

}
