/*
 * Runs one card purchase against a Bluetooth payment device. On create it checks the network and
 * the device link, starts a 60-second countdown and, on a worker thread, builds an ISO 8583
 * purchase from AppContext values, sends it and decodes the reply. Outcomes come back as message
 * codes to the main-thread handler, which stops the countdown and then either shows a failure
 * screen or continues. An approved IC card goes through a second device authorization and a
 * session end before the signature screen opens, while a magnetic card goes straight to that
 * screen. The activity is passed to the encoder and decoder as the InteractWithPos implementation,
 * and its MAC method asks the device and polls shared volatile fields for the answer.
 */
package com.lansavex.bramelin.mobile.ui.newland;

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
import com.lansavex.bramelin.mobile.ui.common.MeOrderScreen;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.lansavex.bramelin.mobile.widget.ContactDialog;
import com.newland.controller.Listener.EndPBOCListener;
import com.newland.controller.Listener.GetMACListener;
import com.newland.controller.Listener.SecondPBOCListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Results from the worker and device threads reach the screen only as handler messages, so all
 * screen changes happen on the main thread.
 */
public class NLKcTrading extends Activity implements View.OnClickListener, InteractWithPos {

    /**
     * The negative codes and the two positive ones are the message "what" values the handler
     * switches on; they only need to be distinct from each other.
     */
    private static final int MAC_ERROR_PHONE = -600;
    private static final int MAC_ERROR_MSG8583 = -700;
    private String ICSystemRelated;
    /**
     * Starts as "99" and is replaced by the decoded reply code, which is later passed to the
     * device for the second authorization.
     */
    private String responseCode = "99";
    private static final int TRADE_AFTER_FAILED = -101;
    private static final int TRADE_SUCCESS = 100;
    private static final int TIME_OUT = -200;
    private static final int TRADE_FAILED = -100;
    private static final int START_SIGN = 300;

    /**
     * Blocks the back key while a request is in flight; the handler and the failure path clear it.
     */
    private boolean sending = true;

    private String dateSettlement;
    private String retrievalReferenceNumber;

    // 倒计时显示
    private TextView second;

    private MyCountDown mc;
    /**
     * Hex form of the data the device returns from the second authorization; makeSignIC55 parses
     * it as TLV.
     */
    private String TCvalue;
    private String field55ForSign;
    /**
     * These three fields are written by the device callback thread and read by the polling thread
     * in generateMacWithPos, hence volatile.
     */
    private volatile String mac = null;
    private volatile String oldMac = null;
    private volatile boolean macFailed = false;

    private Handler handler = new Handler() {

        // Each message first clears sending and cancels the countdown, so a late timer tick cannot
        // start a second failure screen after a result has been handled.
        @Override
        public void handleMessage(Message msg) {
            sending = false;
            if (mc != null) {
                mc.cancel();
            }
            switch (msg.what) {
                case TIME_OUT:
                    // Timeouts and decoded failures end any IC card session on the device before
                    // the failure screen is shown.
                    tradeFailedProcess();
                    tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
                    break;
                case TRADE_FAILED:
                    tradeFailedProcess();
                    tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
                    break;
                // Used after the approval path has begun on the device, so tradeFailedProcess is
                // not called again and no second session end is sent.
                case TRADE_AFTER_FAILED:
                    tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
                    break;
                case TRADE_SUCCESS:
                    tradeSuccessProcess();
                    break;
                case START_SIGN:
                    beginSignProcess();
                    break;
                case MAC_ERROR_PHONE:
                    tradeFailedProcess();
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                    break;
                case MAC_ERROR_MSG8583:
                    tradeFailedProcess();
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_transaction_layout);
        setupView();

        // The request starts at once, so the countdown is running before the user can interact
        // with the screen.
        startBusiness();
    }

    /**
     * Fails immediately without a thread or timer when there is no network or no device link, and
     * shows the matching reason.
     */
    private void startBusiness() {
        if (MeTools.isNetAvail(this)) {
            if (MeTools.checkBtLink(MeDevizeType.ME30)) {
                // Sixty seconds in one-second ticks; if it runs out, onFinish shows the same
                // timeout failure as a TIME_OUT message.
                mc = new MyCountDown(60000, 1000);
                mc.start();
                sending = true;
                // The network send blocks, so it runs off the main thread; any exception escaping
                // sendTradeData becomes a failure tagged ":D46".
                new Thread() {
                    public void run() {
                        try {
                            sendTradeData();
                        } catch (Exception e) {
                            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":D46");
                        }
                    }
                }.start();
            } else {
                // 交易前断开蓝牙
                sending = false;
                tradeFailedStatus(getString(R.string.device_out));
            }
        } else {
            // 交易前没有网络
            sending = false;
            tradeFailedStatus(getString(R.string.network_not_connected));
        }
    }

    /**
     * Builds the purchase fields, encodes them, sends them and turns every outcome into exactly
     * one handler message, success or a specific failure.
     */
    private void sendTradeData() {

        ExtendPayBean extendPayBean = new ExtendPayBean();
        UnionPayBean unionPayBean = new UnionPayBean();
        extendPayBean.setTransType(TransType.PURCHASE);

        unionPayBean.setProcessCode("000000");   //3域  消费000000
        unionPayBean.setAmount(AppContext.amount);   //4域金额
        unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);//11域系统跟踪号
        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
            // A PIN block of sixteen F characters means no PIN was entered, so the entry mode ends
            // in 2 and no PIN or security field is set; any other block uses mode 021 with the
            // PIN.
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {   //磁卡 免密
                unionPayBean.setPosEntryModeCode("022");  //22域 磁卡免密 022
            } else {   //磁卡 不免密021
                unionPayBean.setPosEntryModeCode("021");
                unionPayBean.setPin(AppContext.pinBlock);   //52域 pin加密信息
                unionPayBean.setSecurityControlInfo("2000000000000000");   //53域 安全控制信息
            }
        } else if ("IC_CARD".equals(AppContext.cardType)) {
            // IC cards use the same PIN rule with modes 052 and 051, and with a PIN they also set
            // a maximum PIN length of 12.
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {  //IC卡 免密 052
                unionPayBean.setPosEntryModeCode("052");    //22域 IC卡 052免密 051不免密
            } else {   //IC卡 不免密 051
                unionPayBean.setPosEntryModeCode("051");
                unionPayBean.setPosPinCaptureCode("12");    //IC卡POS输入最大密码长度12
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2000000000000000");

            }
            // Only IC cards carry the PAN, expiry, card sequence number and chip data; magnetic
            // cards rely on track 2 data, which is set for both types.
            unionPayBean.setPan(AppContext.debitCardNoField2);  //2域 主账号
            unionPayBean.setDateExpiration(AppContext.validity);  //14域 卡有效期
            unionPayBean.setCardSequenceNumber(AppContext.panSerial);  //23域 卡序列号
            unionPayBean.setICSystemRelated(AppContext.field55);   //55域 IC卡数据域
            unionPayBean.setNetMngInfoCode("000");   //60域 网络管理信息码
            unionPayBean.setTerminalAbility("5");  //终端读取能力(消费终端具备插卡读取和刷卡读取能力）
            unionPayBean.setCardConditionCode("0");
        }

        unionPayBean.setPosConditionCode("00");   // 25域 服务点条件码 普通消费
        unionPayBean.setTrack2(AppContext.track2Data);   // 35域 二磁道数据
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());   //41域终端号

        unionPayBean.setCardAcceptorId(AppContext.getStoreCode());   //42域 商户号
        unionPayBean.setCurrencyCode("156");   //49域 货币代码
        unionPayBean.setMsgTypeCode("22");   //MsgTypeCode 报文类型
        unionPayBean.setBatchNo(AppContext.batchNo);   //60.2 批次号
        unionPayBean.setOperator("01 ");
        unionPayBean.setCustomField632(AppContext.getLocateData());   //63域 自定义域
        extendPayBean.setUnionPayBean(unionPayBean);
        try {
            // 报文编码
            byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);
            // The encoded bytes travel inside a request that also carries the device ID and the
            // login and MAC keys from AppContext.
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(sendData);

            // 发送数据
            BusinessKcAccountImol businessTransImpl = new BusinessKcAccountImol();
            // timeTrace first holds the start time and then is replaced by the elapsed
            // milliseconds of the send.
            AppContext.timeTrace = System.currentTimeMillis();
            ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);
            AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;
            // Two response codes are checked: this one for the transport layer, then the one
            // inside the decoded 8583 reply.
            if ("00".equals(responseTransBean.responseCode)) {
                // 返回数据解码
                UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
                responseCode = resBean.responseCode;
                ICSystemRelated = resBean.ICSystemRelated;
                if ("00".equals(responseCode)) {
                    dateSettlement = resBean.getDateSettlement();
                    // Missing settlement date or reference number are replaced with fixed strings,
                    // so the sign key passed to the signature screen never contains "null".
                    dateSettlement = dateSettlement == null ? "1111" : dateSettlement;
                    retrievalReferenceNumber = resBean.getRetrievalReferenceNumber();
                    retrievalReferenceNumber = retrievalReferenceNumber == null ? "203671381757" : retrievalReferenceNumber;

                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else {
                    // A declined reply code is looked up in the transaction message map and shown
                    // as the failure reason.
                    String errorMsg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
                    MeA.i("debug-98 errorMsg:" + errorMsg);

                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
                }
            } else if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)) {
                MeA.e("Trading-0");
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else {
                // when other exception
                MeA.e("Trading-1");
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
            }
        } catch (TimeOutException te) {
            MeA.e("Trading-2", te);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            MeA.e("Trading-3", e);
            // errorType 1 is reported as a phone-side MAC error; every other type as an 8583 MAC
            // error.
            if (1 == e.errorType) {
                //手机端Mac番号错误
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                //8583格式Mac番号错误
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception e) {
            // when other exception
            MeA.e("Trading-4", e);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
        }
    }

    /**
     * Runs the device step on a new thread; a thrown exception becomes a TRADE_AFTER_FAILED
     * message tagged ":D49".
     */
    private void tradeSuccessProcess() {
        new Thread() {
            public void run() {
                try {
                    if ("IC_CARD".equals(AppContext.cardType)) {
                        startSecondPBOC();
                    } else {
                        beginSignProcess();
                    }
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":D49"));
                }
            }
        }.start();
    }

    /**
     * Passes the reply code and chip data to the device, then on success builds the sign data and
     * closes the session; only a successful close sends START_SIGN.
     */
    private void startSecondPBOC() {
        AppContext.newLandPos.secondPBOC(responseCode, ICSystemRelated, new SecondPBOCListener() {
            public void result(byte[] ICData, int eventId) {
                // Event 0 with null data is still a failure; event 4007 gets its own forced card
                // removal message, and other events map their code through the device message
                // table.
                if (eventId == 0) {
                    if (ICData == null) {
                        UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":D50") + getString(R.string.error_conform_order));
                    } else {
                        // The sign data must be built before endPBOC is called, because
                        // beginSignProcess reads field55ForSign once START_SIGN arrives.
                        TCvalue = ISO8583Utile.bytesToHexString(ICData);
                        MeA.i("PBOC二次授权结果：" + TCvalue);
                        field55ForSign = makeSignIC55();
                        AppContext.newLandPos.endPBOC(new EndPBOCListener() {
                            @Override
                            public void result(int eventId) {
                                if (eventId == 0) {
                                    MeA.i("emv end..");
                                    UIHelper.sendMsgToHandler(handler, START_SIGN);
                                } else {
                                    MeA.i("二次授权结束err：" + AppContext.mEMsgCodeMap.getByCode(eventId, CodeType.NL));
                                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":D53") + AppContext.mEMsgCodeMap.getByCode(eventId, CodeType.NL) + getString(R.string.error_conform_order));
                                }
                            }
                        });
                    }
                } else if (eventId == 4007) {
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_forced_out_card));
                } else {
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":D51") + AppContext.mEMsgCodeMap.getByCode(eventId, CodeType.NL) + getString(R.string.error_conform_order));
                }
            }
        });
    }

    /**
     * Can be reached from a worker thread for magnetic cards or through the handler for IC cards;
     * it flags orders for refresh and replaces this screen with the signature screen.
     */
    private void beginSignProcess() {
        AppContext.updateOrders = true;
        Intent i = new Intent(this, NLSign.class);

        // Only IC cards carry sign data; for magnetic cards field55ForSign stays null and is not
        // sent.
        if ("IC_CARD".equals(AppContext.cardType)) {
            i.putExtra("field55ForSign", field55ForSign);//要生成签名的数据（55域）
        }

        // The key joins the date and the reference number as given; a 4-character date and a
        // 12-character reference give a 16-character key.
        i.putExtra("uniqueSrc", (dateSettlement + retrievalReferenceNumber));// 日结日期MMDD+系统参考号
        i.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);// 系统参考号

        // The timer is stopped here as well, because the magnetic card path does not go through
        // the handler that cancels it.
        if (mc != null) {
            mc.cancel();
        }

        // finish() removes this screen, so back from the signature screen does not return to a
        // finished trade.
        i.putExtra("activity_flag", "kc");
        startActivity(i);
        finish();
    }

    /**
     * Only IC cards have a device session to end, and its result is ignored; an exception while
     * asking the device becomes a TRADE_AFTER_FAILED message.
     */
    private void tradeFailedProcess() {

        new Thread() {
            public void run() {
                try {
                    if ("IC_CARD".equals(AppContext.cardType)) {
                        AppContext.newLandPos.endPBOC(new EndPBOCListener() {
                            @Override
                            public void result(int i) {
                            }

                        });
                    }
                } catch (Exception e) {
                    MeA.e("onlineDataProcess error:", e);
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":D54") + getString(R.string.error_conform_order));
                }
            }
        }.start();
    }

    /**
     * Rebuilds a fixed-order TLV hex string from the second authorization data for the signature
     * screen; each absent tag is written with length 00, and any parse error yields an empty
     * string.
     */
    private String makeSignIC55() {
        String result;
        try {
            StringBuilder sb = new StringBuilder();
            // Tags are looked up by upper-case hex name, so the map keys must use that case for a
            // value to be found.
            Map<String, TlvModel> tlvmap = TlvTools.builderTlvMap(TCvalue);
            //9F26
            TlvModel tlv9F26 = tlvmap.get("9F26");
            // Most tags use a fixed length byte, so the stored value must already have that many
            // bytes; only 4F and 50 compute their lengths.
            if (tlv9F26 != null) {
                sb.append("9F2608");
                sb.append(tlv9F26.getValue());
            } else {
                sb.append("9F2600");
            }


            //95
            TlvModel tlv95 = tlvmap.get("95");
            if (tlv95 != null) {
                sb.append("9505");
                sb.append(tlv95.getValue());
            } else {
                sb.append("9500");
            }

            //4F
            TlvModel tlv4f = tlvmap.get("4F");
            // Example: a 16-digit value gives 8 bytes, written as "08".
            if (tlv4f != null) {
                // The value is already hex, and the length written is its byte count. For example,
                // an 8-digit value is written as "04".
                String AID = tlv4f.getValue();
                int len = AID.length() / 2;

                String lenStr = ISO8583Utile.StringFillLeftZero(Integer.toHexString(len).toUpperCase(), 2);

                sb.append("4F");
                sb.append(lenStr);
                sb.append(AID);
            } else {
                sb.append("4F00");
            }


            //5F34
            TlvModel tlv5F34 = tlvmap.get("5F34");
            // The card sequence value is padded on the left to four hex digits to match its fixed
            // length of 02; for example "1" becomes "0001".
            String panSn = tlv5F34 == null ? null : tlv5F34.getValue();
            if (panSn != null) {
                sb.append("5F3402");
                sb.append(ISO8583Utile.StringFillLeftZero(panSn, 4));
            } else {
                sb.append("5F3400");
            }


            //9B
            TlvModel tlv9B = tlvmap.get("9B");
            // The stored value is written with length 02 without padding, so it is expected to be
            // four hex digits already.
            String tsi = tlv9B == null ? null : tlv9B.getValue();
            if (tsi != null) {
                sb.append("9B02");
                sb.append(tsi);
            } else {
                sb.append("9B00");
            }


            //9F36
            TlvModel tlv9F36 = tlvmap.get("9F36");
            if (tlv9F36 != null) {
                sb.append("9F3602");
                sb.append(tlv9F36.getValue());
            } else {
                sb.append("9F3600");
            }


            //82
            TlvModel tlv82 = tlvmap.get("82");
            if (tlv82 != null) {
                sb.append("8202");
                sb.append(tlv82.getValue());
            } else {
                sb.append("8200");
            }


            //9F37
            TlvModel tlv9F37 = tlvmap.get("9F37");
            if (tlv9F37 != null) {
                sb.append("9F3704");
                sb.append(tlv9F37.getValue());
            } else {
                sb.append("9F3700");
            }


            //50
            TlvModel tlvAppName = tlvmap.get("50");
            // Unlike 4F, an odd-length value rounds the byte count up; for example, nine
            // characters give 5, written as "05".
            if (tlvAppName != null) {
                String appName = tlvAppName.getValue();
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

            // The tags appear in this order: 9F26, 95, 4F, 5F34, 9B, 9F36, 82, 9F37, 50.
            result = sb.toString();

        } catch (Exception e) {
            // An empty result still reaches the signature screen, since startSecondPBOC passes it
            // on without a check.
            result = "";
            MeA.e("TC value error data:" + TCvalue);
        }

        MeA.i("field55 for sign:" + result);
        return result;

    }

    /**
     * Allows one upload of base station data per time band: the first trade with no stored time,
     * the first of a new day, and then once after 12:00 and once after 18:00. Each time it returns
     * true, the stored time is updated.
     */
    private boolean needSendBaseStationInfo() {
        //同一时间段内只上传一次基站信息
        String sendTime = AppContext.getLastLocateTime();
        MeA.i("field63 sendTime:" + sendTime);
        boolean flag = false;
        // An empty stored time means nothing has been sent yet, so it is saved now and the upload
        // allowed.
        if ("".equals(sendTime)) {
            AppContext.setLastLocateTime(this);//更新位置信息采集时间
            flag = true;
            MeA.i("no send time saved! sending..");
        } else {
            //如果当前日期不等于上次交易日期，那么就可以传
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String nowDate = sdf.format(new Date());
            // The stored time is expected to be a date and a time separated by one space, matching
            // the formats used here.
            String sendDate = sendTime.split(" ")[0];
            if (!nowDate.equals(sendDate)) {
                AppContext.setLastLocateTime(this);
                MeA.i("no current day! sending..");
                flag = true;
            } else {
                //同一天，按上次发送时间与当前时间所在时间段判断
                SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss", Locale.US);
                Date sendTimed = null;
                Date nowTimed = null;
                Date timeCompare18 = null;
                Date timeCompare12 = null;
                Date timeCompare06 = null;

                try {
                    // Only times of day are compared; parsing both into the same format keeps the
                    // dates out of the comparison.
                    sendTimed = sdf1.parse(sendTime.split(" ")[1]);
                    nowTimed = sdf1.parse(sdf1.format(new Date()));
                    timeCompare18 = sdf1.parse("18:00:00");
                    timeCompare12 = sdf1.parse("12:00:00");
                    timeCompare06 = sdf1.parse("06:00:00");
                } catch (ParseException e) {
                    MeA.e("Trading-6", e);
                }
                // Date.compareTo returns -1 when the limit is earlier than the stored time. A send
                // after 18:00 blocks the rest of the day, and a send before 06:00 matches no
                // branch and leaves the result false.
                if (timeCompare18.compareTo(sendTimed) == -1) {
                    MeA.i("last send time > 18:00!, no send!");
                    flag = false;
                } else if (timeCompare12.compareTo(sendTimed) == -1) {
                    //每天的12：00点开始
                    if (timeCompare18.compareTo(nowTimed) == -1) {
                        AppContext.setLastLocateTime(this);
                        flag = true;
                        MeA.i("last send time 12:00 - 18:00 and now time > 18:00 sending..");
                    } else {
                        flag = false;
                        MeA.i("last send time 12:00 - 18:00 and now time < 18:00, no send!");
                    }
                } else if (timeCompare06.compareTo(sendTimed) == -1) {
                    //每天的6：00点开始
                    if (timeCompare12.compareTo(nowTimed) == -1) {
                        // Example: last send at 09:30 and now 13:00 gives true and stores the new
                        // time, while now at 11:00 gives false.
                        AppContext.setLastLocateTime(this);
                        flag = true;
                        MeA.i("last send time 06:00 - 12:00 and now time > 12:00  sending..");
                    } else {
                        flag = false;
                        MeA.i("last send time 06:00 - 12:00 and now time < 12:00, no send!");
                    }
                }
            }
        }
        return flag;
    }

    /**
     * Resets the shared fields, asks the device for a MAC and blocks the calling thread with
     * sleeps until an answer or error arrives, so it must not run on the main thread.
     */
    @Override
    public String generateMacWithPos(String macXORSource) {
        // Clearing the fields first keeps a MAC or error from an earlier call from ending this
        // wait.
        mac = null;
        oldMac = null;
        macFailed = false;
        AppContext.newLandPos.getMAC(macXORSource, new GetMACListener() {

            public void result(String mac, int eventId) {
                // Event 0 stores the MAC for the poll loop; any other event only sets the failure
                // flag, so the loop stops early and returns null.
                if (eventId == 0) {
                    oldMac = mac;
                    MeA.i("get mac:" + oldMac);
                } else {
                    macFailed = true;
                    MeA.i("计算mac失败:" + AppContext.mEMsgCodeMap.getByCode(eventId, CodeType.NL));
                }
            }
        });
        int i = 0;
        // 101 polls of 200 ms is about 20 s. It stops when a new mac arrives or the device
        // reports an error. On an error, or if nothing arrives, null is returned.
        while (i <= 5 * 20) {//最多等待约20秒钟来生成mac
            try {
                Thread.sleep(200);
                MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);
                // The device result is copied into mac only here, on the polling thread, so the
                // returned value is what the loop saw.
                if (oldMac != null) {
                    mac = oldMac;
                    break;
                }
                if (macFailed) {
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

    /**
     * 交易失败状态
     */
    private void tradeFailedStatus(String reason) {
        // ************************************ 一些收尾工作
        // 显示交易状态界面
        AppContext.updateOrders = true;
        // Clears sending and hides the countdown before the result screen replaces this activity.
        sending = false;
        second.setVisibility(View.GONE);
        // The failure screen receives state "fail" and the reason, which may be empty when a
        // message carried no text.
        Intent intent = new Intent(this, UIKcSuccessOrFail.class);
        intent.putExtra("state", "fail");
        intent.putExtra("errMsg", reason);
        startActivity(intent);
        finish();
    }

    /**
     * Only the countdown view is looked up; the click handler refers to swipe_continue and contact
     * ids.
     */
    private void setupView() {
        second = (TextView) findViewById(R.id.second);
    }

    /**
     * 注册事件
     */
    @Override
    public void onClick(View v) {
        // Both continue-swipe cases end this screen so a new trade starts fresh.
        switch (v.getId()) {
            //继续刷卡
            case R.id.swipe_continue:
                // Vip flags "S" and "Y" both open the VIP consume screen with the stored content;
                // any other value opens the normal one.
                if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
                    Intent vipIntent = new Intent(this, ConsumeScreenVip.class);
                    vipIntent.putExtra("content", AppContext.getVipContent());
                    startActivity(vipIntent);
                } else {
                    Intent intent = new Intent(this, ConsumeScreen.class);
                    startActivity(intent);
                }
                finish();
                break;
            case R.id.contact:
                ContactDialog contactDialog = new ContactDialog(this, R.style.check_device_dialog);
                contactDialog.show();
                break;
        }
    }

    /**
     * Volume keys are consumed with no action, and back is blocked while a request is in flight.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        if (KeyEvent.KEYCODE_VOLUME_UP == keyCode || KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) {
            // 屏蔽音量键
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            // When nothing is being sent, back goes to the order screen and finishes this one
            // instead of returning to earlier screens.
            if (sending) {
                MeTools.showToast(this, getString(R.string.trading));
            } else {
                Intent intent = new Intent(this, MeOrderScreen.class);
                startActivity(intent);
                finish();
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Inner class, so each tick writes to the enclosing activity's countdown view.
     */
    class MyCountDown extends CountDownTimer {

        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        // 计时过程显示
        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 59,500 ms remaining shows "59".
            long second = millisUntilFinished / 1000;
            NLKcTrading.this.second.setText("" + second);
        }

        // 计时完毕的方法
        @Override
        public void onFinish() {
            NLKcTrading.this.second.setText("0");
            // onFinish runs the same end steps as a TIME_OUT message, ending any IC session and
            // then showing the timeout failure.
            if (mc != null) {
                mc.cancel();
            }
            tradeFailedProcess();
            tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
        }
    }

    /**
     * Stops the timer so it cannot fire after the activity is gone, then drops the handler
     * reference.
     */
    @Override
    protected void onDestroy() {
        if (mc != null) {
            mc.cancel();
        }
        handler = null;
        super.onDestroy();
    }
}
