/*
 * Runs one card purchase from start to result screen. onCreate checks the network and the C821
 * link, starts a 60-second countdown and builds an ISO 8583 purchase message from AppContext
 * values on a worker thread. The worker sends it through LsyBusinessIshuaAPITransImpl, decodes the
 * reply and posts a result code to the main-thread handler. On approval, IC cards first finish
 * second authorization and end the PBOC session on AppContext.controller, then the sign screen
 * opens; magnetic cards go straight to signing. Failures close any IC session and switch the
 * layout to a failure view. The activity passes itself as InteractWithPos to the encoder and
 * decoder, and generateMacWithPos blocks until the device returns a MAC.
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

public class LsySTTrading extends Activity implements View.OnClickListener, InteractWithPos{

    private TextView tradeTitle;
    private TextView second;
    private TextView secondLabel;
    private Button swipeContinue;
    private ImageView transactionResult;
    private ImageView contact;
    private TextView countDownLabel;
    private RelativeLayout contentRL;

    private TextView failLabel;
    private TextView failReason;
    
    /**
     * Message codes posted to handler by the worker thread, the device callbacks and
     * tradeFailedProcess; each is matched by one case in handleMessage.
     */
    private final static int START_SIGN = 300;
    private final static int TIME_OUT = -200;
    private final static int TRADE_FAILED = -100;
    private final static int TRADE_SUCCESS = 100;
    private final static int TRADE_AFTER_FAILED = -101;
    private final static int MAC_ERROR_PHONE = -600;
    private final static int MAC_ERROR_MSG8583 = -700;
    /**
     * Inner ISO 8583 response code; it starts as "99" and is replaced by the decoded reply, then
     * handed to the card in startSecondPBOC.
     */
    private String responseCode = "99";
    private String retrievalReferenceNumber;
    private String ICSystemRelated;
    private MyCountDown countDownTimer;
    /**
     * True while a trade is in flight; onKeyDown blocks the back key while it is set, and every
     * handler message or tradeFailedStatus clears it.
     */
    private boolean sending = true;
    private String dateSettlement;
    
    // mac
    private String mac = null;
    /**
     * Volatile because the device callback writes these values while generateMacWithPos reads them
     * on its own thread in the polling loop.
     */
    private volatile String oldMac = null;
    private volatile boolean macFailed = false;

    /**
     * Hex text of the card's second-authorization data, set only in onSecondPbocSuc and parsed by
     * makeSignIC55.
     */
    private String TCvalue;

    /**
     * Tag-length-value data for the sign screen; when it stays empty, beginSignProcess sends
     * AppContext.field55 instead.
     */
    private String field55ForSign;

    
    /**
     * Created during activity construction, so it handles messages on the main thread, where the
     * view updates in its cases must run.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Any result ends the in-flight state and stops the countdown, so MyCountDown.onFinish
            // cannot report a second failure after a real result has arrived.
            sending = false;
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            switch (msg.what) {
                // Failure cases other than TRADE_AFTER_FAILED run tradeFailedProcess, which closes
                // the IC card session. Close failures report with TRADE_AFTER_FAILED, so a failed
                // close does not trigger another close.
                case TRADE_FAILED:
                    tradeFailedProcess();
                    tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
                    break;
                case TIME_OUT:
                    tradeFailedProcess();
                    tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
                    break;
                case TRADE_SUCCESS:
                    tradeSuccessProcess();
                    break;
                case START_SIGN:
                    beginSignProcess();
                    break;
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
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_transaction_layout);
        setupView();
        // setupView has to run first, because startBusiness can call tradeFailedStatus at once,
        // and that method uses the views it looks up.
        startBusiness();
    }

    /**
     * Checks the network first and then the device link; if either check fails, the failure view
     * is shown at once and no timer or thread is started.
     */
    private void startBusiness() {
        if (MeTools.isNetAvail(this)) {
            if (MeTools.checkBtLink(MeDevizeType.C821)) {
                // 60000 ms in total with a tick every 1000 ms; onTick shows whole seconds left, so
                // 59999 ms left shows 59.
                countDownTimer = new MyCountDown(60000, 1000);
                countDownTimer.start();
                this.sending = true;
                // Network and device I/O run off the main thread, and results come back only
                // through handler messages.
                new Thread() {
                    public void run() {
                        try {
                            sendTradeData();
                        } catch (Exception e) {
                            // Catches anything that escapes sendTradeData, so the screen always
                            // leaves the waiting state with a failure reason.
                            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E45");
                        }
                    }
                }.start();
            } else {
                tradeFailedStatus(this.getString(R.string.device_out));
            }
        } else {
            tradeFailedStatus(getString(R.string.network_not_connected));
        }
    }

    /**
     * Fills UnionPayBean from the card data in AppContext, encodes it, sends it and turns the two
     * levels of response code into one handler message. Runs on the worker thread, so it may
     * block.
     */
    private void sendTradeData() {
        ExtendPayBean extendPayBean = new ExtendPayBean();
        UnionPayBean unionPayBean = new UnionPayBean();
        extendPayBean.setTransType(TransType.PURCHASE);

        unionPayBean.setProcessCode("000000");
        unionPayBean.setAmount(AppContext.amount);
        unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
        // The entry mode depends on card type and on whether pinBlock is the all-F value; only
        // when it is not are the PIN block and security control info set.
        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
            // 磁条
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                unionPayBean.setPosEntryModeCode("022");
            } else {
                unionPayBean.setPosEntryModeCode("021");
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
        } else if ("IC_CARD".equals(AppContext.cardType)) {
            // IC
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                // IC cards also carry the PAN, expiry date, card sequence number and the chip data
                // from AppContext.field55, which magnetic cards do not send.
                unionPayBean.setPosEntryModeCode("052");
            } else {
                unionPayBean.setPosEntryModeCode("051");
                unionPayBean.setPosPinCaptureCode("12");
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
            unionPayBean.setPan(AppContext.debitCardNoField2);
            unionPayBean.setDateExpiration(AppContext.validity);
            unionPayBean.setCardSequenceNumber(AppContext.panSerial);
            unionPayBean.setICSystemRelated(AppContext.field55);
            unionPayBean.setNetMngInfoCode("000");
            unionPayBean.setTerminalAbility("5");
            unionPayBean.setCardConditionCode("0");
        }

        unionPayBean.setPosConditionCode("00");
        // Track 2 data is set for both card types.
        unionPayBean.setTrack2(AppContext.track2Data);

        unionPayBean.setCardAcceptorTerminalId(AppContext.getLsyTerminalCode());
        unionPayBean.setCardAcceptorId(AppContext.getLsyStoreCode());
        unionPayBean.setCurrencyCode("156");
        unionPayBean.setMsgTypeCode("22");
        unionPayBean.setBatchNo(AppContext.batchNo);
        unionPayBean.setOperator("01 ");

        unionPayBean.setCustomField632(AppContext.getLocateData());
        extendPayBean.setUnionPayBean(unionPayBean);
        
        try {
            // The encoder receives this activity as InteractWithPos, so generateMacWithPos can run
            // inside this call and block the worker thread.
            byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            BusinessInterface<ResponseTransBean, RequestTransBean> ishuaBiz = new LsyBusinessIshuaAPITransImpl();
            requestTransBean.setData(sendData, AppContext.extOrderNo, "B02|LSY");
            MeA.i("AppContext.extOrderNo--------->" + AppContext.extOrderNo);
            // After send returns, timeTrace holds the round-trip time in milliseconds rather than
            // a timestamp.
            AppContext.timeTrace = System.currentTimeMillis();
            ResponseTransBean responseTransBean = ishuaBiz.send(requestTransBean);
            AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;
            // Two levels of code: the outer one comes from the transport service, the inner one
            // from the decoded ISO 8583 reply. Only "00" at both levels counts as approval.
            if ("00".equals(responseTransBean.responseCode)) {
                UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
                responseCode = resBean.responseCode;
                ICSystemRelated = resBean.ICSystemRelated;
                if ("00".equals(responseCode)) {
                    // The amount is cleared only on approval, so a failed trade leaves it in place
                    // for another attempt.
                    AppContext.amount = "";// 交易成功后清空交易金额
                    AppContext.amountForShow = "";
                    dateSettlement = resBean.getDateSettlement();// 清算日期
                    // A missing settlement date or reference number is replaced by a fixed value,
                    // so the uniqueSrc built in beginSignProcess never contains the text "null".
                    dateSettlement = dateSettlement == null ? "1111" : dateSettlement;
                    AppContext.externalId = resBean.getRetrievalReferenceNumber();// 回单外部编号
                    AppContext.externalId = AppContext.externalId == null ? "203671381757" : AppContext.externalId;
                    retrievalReferenceNumber = AppContext.externalId;
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else {
                    // Maps the inner response code to a message text through mEMsgCodeMap, which
                    // becomes the failure reason shown to the user.
                    String errorMsg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
                    MeA.i("debug-98 errorMsg:" + errorMsg);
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
            if(1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception e) {
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
        }
    }


    /**
     * Called on the main thread when TRADE_SUCCESS arrives. IC cards must finish second
     * authorization before signing; other cards sign at once.
     */
    private void tradeSuccessProcess() {
        if ("IC_CARD".equals(AppContext.cardType)) {
            startSecondPBOC();
        } else {
            beginSignProcess();// 开始签名流程
        }
    }

    /**
     * Hands the host's response code and the reply's chip data, converted from hex to bytes, to
     * the card for second authorization. Every path leads to signing except a null result and a
     * failed session close after success.
     */
    private void startSecondPBOC() {
        AppContext.controller.secondPBOC(MeTools.getBytes(responseCode), MeTools.toByteArray(ICSystemRelated),
                new MPOSControllerCallback() {
                    @Override
                    public void onSecondPbocSuc(byte[] ICData) {// 二次授权调用成功

                        // A null result is treated as a device call failure. TRADE_FAILED also
                        // triggers tradeFailedProcess, which closes the card session.
                        if (ICData == null) {
                            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_call_dev,
                                    ":F531") + getString(R.string.error_conform_order));
                        } else {
                            TCvalue = ISO8583Utile.bytesToHexString(ICData);
                            MeA.i("PBOC二次授权结果：" + TCvalue);
                            // Keeps the same sign data in the field read by beginSignProcess and
                            // in AppContext.field55ForSign.
                            field55ForSign = makeSignIC55();
                            AppContext.field55ForSign = makeSignIC55();

                            AppContext.controller.endPBOC(0, new MPOSControllerCallback() {// 调用结束PBOC接口

                                @Override
                                public void onEndPBOCSuc() {
                                    MeA.i("emv end..");
                                    MeTools.c821Show(getString(R.string.pos_show_warning_03),
                                            getString(R.string.pos_show_warning_05), 3);
                                    UIHelper.sendMsgToHandler(handler, START_SIGN);
                                }

                                @Override
                                public void onError(int errCode, String errMsg) {
                                    // 结束PBOC失败
                                    MeA.i("二次授权结束err：" + errCode + errMsg);
                                    MeTools.c821Show(getString(R.string.pos_show_warning_04),
                                            getString(R.string.pos_show_warning_05), 3);
                                    // A failed close is reported with TRADE_AFTER_FAILED, so the
                                    // handler shows the error without trying to close the session
                                    // again; the error text comes from mEMsgCodeMap with
                                    // CodeType.ST.
                                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(
                                            R.string.error_call_dev, ":F53")
                                            + AppContext.mEMsgCodeMap.getByCode(errCode, CodeType.ST));
                                }
                            });
                        }
                    }

                    // The host has already approved, so a failed second authorization still ends
                    // the session and goes on to signing.
                    @Override
                    public void onError(int errCode, String errMsg) {
                        // 进行签名会用到的field55域信息
                        field55ForSign = makeSignIC55();
                        MeA.i(
                                "c821-----ic卡55域签名信息！-----error----" + field55ForSign);
                        AppContext.controller.endPBOC(0, new MPOSControllerCallback() {// 调用结束PBOC接口

                                    @Override
                                    public void onEndPBOCSuc() {
                                        MeA.i("emv end..");
                                        MeTools.c821Show(getString(R.string.pos_show_warning_03),
                                                getString(R.string.pos_show_warning_05), 3);
                                        UIHelper.sendMsgToHandler(handler, START_SIGN);
                                    }

                                    @Override
                                    public void onError(int errCode, String errMsg) {
                                        // 结束PBOC失败
                                        MeA.i("二次授权结束err：" + errCode + errMsg);
                                        // In this path a failed session close also proceeds to
                                        // signing rather than failing the trade.
                                        MeTools.c821Show(getString(R.string.pos_show_warning_03),
                                                getString(R.string.pos_show_warning_05), 3);
                                        UIHelper.sendMsgToHandler(handler, START_SIGN);
                                    }
                                });
                    }
                });
    }

    /**
     * Hands the sign data to LsySTSign and closes this screen. The uniqueSrc extra is settlement
     * date plus reference number, for example "0815" and "123456789012" give "0815123456789012".
     */
    private void beginSignProcess() {
        // Set on success and failure alike, so order data is flagged for update whatever the
        // outcome.
        AppContext.updateOrders = true;
        Intent i = new Intent(this, LsySTSign.class);
        if ("IC_CARD".equals(AppContext.cardType)) {
            if (TextUtils.isEmpty(this.field55ForSign)) {
                i.putExtra("field55ForSign", AppContext.field55);
            } else {
                i.putExtra("field55ForSign", field55ForSign);
            }
        }
        i.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
        i.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
        // The timer is stopped before leaving so that onFinish cannot run against a finished
        // activity.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        this.startActivity(i);
        finish();
    }

    /**
     * Closes the IC card session on a new thread after a failure; magnetic cards need nothing, so
     * the thread ends at once. Success only shows a message on the device, because the caller
     * already shows the failure view.
     */
    private void tradeFailedProcess() {
        new Thread() {
            @Override
            public void run() {
                try {
                    if ("IC_CARD".equals(AppContext.cardType)) {
                        AppContext.controller.endPBOC(0, new MPOSControllerCallback() {
                            public void onError(int errCode, String errMsg) {
                                UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev,
                                        ":F521") + errCode);
                            }

                            public void onEndPBOCSuc() {
                                MeTools.c821Show(getString(R.string.pos_show_warning_04),
                                        getString(R.string.pos_show_warning_05), 3);
                            }
                        });
                    }
                } catch (Exception e) {
                    MeA.e("onlineDataProcess error:", e);
                    // A thrown exception is also reported with TRADE_AFTER_FAILED, which updates
                    // the reason text only.
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":F51"));
                }
            }
        }.start();
    }

    /**
     * Builds the tag-length-value string for the sign screen from the card's second-authorization
     * result. Each tag is written with a fixed length byte, or with length 00 when the tag is
     * missing. Returns an empty string when TCvalue is null or anything throws.
     * beginSignProcess then falls back to AppContext.field55.
     */
    private String makeSignIC55() {
        String result = "";
        try {
            StringBuilder sb = new StringBuilder();
            if (TCvalue == null) {
                return result;
            }
            // Parses the hex result into a map keyed by tag text such as "9F26", so each needed
            // tag can be looked up on its own.
            Map<String, TlvModel> tlvmap = TlvTools.builderTlvMap(TCvalue);

            TlvModel tlv9F26 = tlvmap.get("9F26");
            if (tlv9F26 != null) {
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
                // The hex value is used as is, and the length is its byte count. A 14-character
                // value is 7 bytes, so the length field is "07".
                String AID = tlv4f.getValue();
                int len = AID.length() / 2;
                // The byte count is written as two upper-case hex digits, so a 16-byte value gets
                // the length "10".
                String lenStr = ISO8583Utile.StringFillLeftZero(Integer.toHexString(len).toUpperCase(), 2);
                sb.append("4F");
                sb.append(lenStr);
                sb.append(AID);
            } else {
                sb.append("4F00");
            }

            TlvModel tlv5F34 = tlvmap.get("5F34");
            String panSn = tlv5F34 == null ? null : tlv5F34.getValue();
            if (panSn != null) {
                sb.append("5F3402");
                // Pads the PAN sequence value on the left to 4 hex characters, for example "1"
                // becomes "0001", matching the fixed length 02.
                sb.append(ISO8583Utile.StringFillLeftZero(panSn, 4));
            } else {
                sb.append("5F3400");
            }

            TlvModel tlv9B = tlvmap.get("9B");
            String tsi = tlv9B == null ? null : tlv9B.getValue();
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
                // An odd number of hex characters rounds up to whole bytes, so 15 characters give
                // 8 bytes and the length "08", as do 16 characters.
                int len = appName.length();
                if (len % 2 == 0) {
                    len = len / 2;
                } else {
                    len = len / 2 + 1;
                }
                String len2Str = ISO8583Utile.StringFillLeftZero(Integer.toHexString(len).toUpperCase(), 2);
                sb.append("50");
                sb.append(len2Str);
                sb.append(appName);
            } else {
                sb.append("5000");
            }
            result = sb.toString();
        } catch (Exception e) {
            // Any parse or lookup failure gives an empty string, which makes beginSignProcess fall
            // back to AppContext.field55.
            result = "";
            MeA.e("TC value error data:" + TCvalue);
        }
        MeA.i("field55 for sign:" + result);
        return result;
    }

    /**
     * Decides from the last saved locate time whether base-station data should be sent now, and
     * saves the current time whenever it answers true. The saved text is expected to be a date and
     * a time separated by one space, formatted yyyy-MM-dd and HH:mm:ss.
     */
    private boolean needSendBaseStationInfo() {
        String sendTime = AppContext.getLastLocateTime();
        MeA.i("field63 sendTime:" + sendTime);
        // With no saved time, or with a saved date other than today, the answer is true.
        if ("".equals(sendTime)) {
            // 没有定位记录
            AppContext.setLastLocateTime(this);
            // 可以发送
            MeA.i("no send time saved! sending..");
            return true;
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String nowDate = sdf.format(new Date());
            String sendDate = sendTime.split(" ")[0];
            if (!nowDate.equals(sendDate)) {
                // 今天第一次发送
                AppContext.setLastLocateTime(this);
                MeA.i("no current day! sending..");
                return true;
            } else {
                // 今天之前有成功发送过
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
                // Date.compareTo returns -1 here when the saved time is strictly later. A send
                // after 18:00 today blocks further sends for the rest of the day.
                if (timeCompare18.compareTo(sendTimed) == -1) {
                    // 上次发送时戳大于18:00，说明是今天晚上，不必再发
                    MeA.i("send time > 18:00!");
                    return false;
                } else if (timeCompare12.compareTo(sendTimed) == -1) {
                    // 上次发送时戳大于12:00，小于18:00，说明是中午或者下午，看现在时戳
                    if (timeCompare18.compareTo(nowTimed) == -1) {
                        // 现在是18以后
                        AppContext.setLastLocateTime(this);
                        MeA.i("send time 12:00 - 18:00 and now time > 18:00 sending..");
                        return true;
                    } else {
                        // 现在是下午或中午
                        MeA.i("send time 12:00 - 18:00 and now time < 18:00");
                        return false;
                    }
                } else if (timeCompare06.compareTo(sendTimed) == -1) {
                    // 上次发送时戳大于06:00，小于12:00，说明是早上或者上午，看现在时戳
                    if (timeCompare12.compareTo(nowTimed) == -1) {
                        // 现在是12以后
                        AppContext.setLastLocateTime(this);
                        MeA.i("send time 06:00 - 12:00 and now time > 12:00  sending..");
                        return true;
                    } else {
                        // 现在是上午或早上
                        MeA.i("send time 06:00 - 12:00 and now time < 12:00");
                        return false;
                    }
                }
                // A saved time at or before 06:00 falls through every band and gives false.
                return false;
            }
        }
    }

    /**
     * Called through InteractWithPos with the MAC input as hex text. It asks the device to compute
     * a MAC and blocks the calling thread until the callback answers, fails, or the wait runs out.
     */
    @Override
    public String generateMacWithPos(String macXORSource) {
        // All three values are reset before each request, so a value left from an earlier call
        // cannot be returned as this call's MAC.
        oldMac = null;
        mac = null;
        macFailed = false;
        final byte[] maxSrc = StringUtil.hexStr2Bytes(macXORSource);
        AppContext.controller.calMac(0, maxSrc, new MPOSControllerCallback() {

            @Override
            public void onCalMACSuc(byte[] result) {
                try {
                    // The device result bytes are read as ASCII text, and that text is what the
                    // method returns.
                    oldMac = new String(result, "US-ASCII");
                } catch (UnsupportedEncodingException e) {

                }
                MeA.i("get mac:" + oldMac);
            }

            @Override
            public void onError(int errId, String errMsg) {
                macFailed = true;
                MeA.i("计算mac失败:" + errId + "," + errMsg);
            }
        });

        // 等待设备回调给出新的MAC，被中断时不计入等待次数
        int i = 0;
        // Polls every 200 ms until the device callback has stored a value. Both values are cleared
        // before the request, so after 101 misses, about 20 s, the wait ends and null is
        // returned.
        while (i <= 100) {
            try {
                Thread.sleep(200);
                // A failure callback ends the wait early. The exception is not caught here, so it
                // leaves this method and goes to the caller.
                if (macFailed) {
                    throw new IllegalStateException("MAC calculation failed");
                }
                MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);
                if (oldMac == null) {
                    i++;
                    continue;
                }
                // The first value seen is copied to mac, and the loop ends at the break below.
                mac = oldMac;
            } catch (InterruptedException e) {
                continue;
            }
            break;
        }
        MeA.i("generate mac: " + mac);
        return mac;
    }
    

    /**
     * Switches the layout to the failure view and shows the reason. It touches views, so it runs
     * on the main thread: from handler, from MyCountDown.onFinish, or from startBusiness during
     * onCreate.
     */
    private void tradeFailedStatus(String reason) {
        AppContext.updateOrders = true;
        // Clearing sending here lets the back key leave the screen once a failure is shown.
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
     * Looks up views from me_transaction_layout and registers this activity as the click listener
     * for the continue and contact views.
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
    }

    /**
     * Continue returns to UILeShouYin and closes this screen; contact opens ContactDialog without
     * leaving the screen.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.swipe_continue:
                startActivity(new Intent(this, UILeShouYin.class));
                finish();
                break;
            case R.id.contact:
                ContactDialog contactDialog = new ContactDialog(this, R.style.check_device_dialog);
                contactDialog.show();
                break;
            default:
                break;
        }
    }
    
    /**
     * Volume keys are consumed and do nothing. Back is refused with a toast while a trade is in
     * flight, and otherwise returns to UILeShouYin. All other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (this.sending) {
                MeTools.showToast(this, getString(R.string.trading));
            } else {
                startActivity(new Intent(this, UILeShouYin.class));
                finish();
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Clears the handler reference and stops the countdown, so onFinish cannot update views after
     * the activity is gone.
     */
    @Override
    protected void onDestroy() {
        this.handler = null;
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Shows the seconds left in the view named second and, once the time runs out, fails the trade
     * as a timeout.
     */
    class MyCountDown extends CountDownTimer {

        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the fraction, so 1500 ms left shows 1.
            long left = millisUntilFinished / 1000;
            second.setText("" + left);
        }

        @Override
        public void onFinish() {
            // 超时处理
            second.setText("0");
            // 倒计时结束
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            // Matches the TIME_OUT case in handleMessage: it closes any IC session and shows the
            // same timeout reason.
            tradeFailedProcess();
            tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
        }
    }
}
