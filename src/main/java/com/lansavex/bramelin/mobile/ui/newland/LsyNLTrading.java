/*
 * Runs one card purchase on a connected card reader. It builds an ISO 8583 sale message from the
 * card, amount and session data held in AppContext, sends it to the back end on a worker thread,
 * and posts each outcome to a Handler that updates the screen on the UI thread. An approval leads,
 * for IC cards, to a second authorization on the device and a signature field 55; for any card it
 * ends on the signature screen. Failures end the IC session on the device and switch the layout to
 * a failure view. A 60-second countdown runs while the request is pending, and the sending flag
 * blocks the back key until a result is handled. While encoding, the encoder calls back into
 * generateMacWithPos, which blocks the worker thread until the device returns a MAC or the wait
 * runs out.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.newland.controller.Listener.EndPBOCListener;
import com.newland.controller.Listener.GetMACListener;
import com.newland.controller.Listener.SecondPBOCListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Implements InteractWithPos so that PosMessageEncoder.encoding and PosMessageDecoder.decoding,
 * which receive this activity, can reach generateMacWithPos. The int constants below are the what
 * codes that worker threads and device callbacks post to handler, which switches on them.
 */
public class LsyNLTrading extends Activity implements View.OnClickListener, InteractWithPos {
    // 交易成功
    private static final int TRADE_SUCCESS = 100;
    // 交易失败（必须进行处理）
    private static final int TRADE_FAILED = -100;
    // 交易失败(不需处理)、主要用在二次授权环节的错误场景
    private static final int TRADE_AFTER_FAILED = -101;
    // 交易超时
    private static final int TIME_OUT = -200;
    // 手机MAC计算错误
    private static final int MAC_ERROR_PHONE = -600;
    // 8583mac校验失败
    private static final int MAC_ERROR_MSG8583 = -700;
    // 启动电子签名
    private static final int START_SIGN = 300;

    private RelativeLayout contentRL;           // 结算中文字布局
    private TextView secondLabel;               // "秒"label字符串
    private Button swipeContinue;               // 继续刷卡按钮
    private TextView tradeTitle;                // 交易结果title
    private ImageView transactionResult;        // 成功或失败图标
    private ImageView contact;          // 联系客服
    private TextView countDownLabel;            // 倒计时lable
    private TextView second;                    // 秒显示
    private TextView failLabel;                 // 失败原因label
    private TextView failReason;                // 失败原因

    private String ICSystemRelated;     // 后台返回的IC卡数据域，用于二次授权
    private String TCvalue;             // 二次授权后得到的TC值
    /**
     * Built by makeSignIC55 only when the second authorization returns IC data; while it is null
     * or empty, beginSignProcess falls back to AppContext.field55.
     */
    private String field55ForSign;
    /**
     * Settlement date from an approved response, defaulted to "1111" when absent; beginSignProcess
     * joins it with the reference number to form uniqueSrc.
     */
    private String dateSettlement;
    private String retrievalReferenceNumber;
    /**
     * Cancelled on every handler message, in beginSignProcess and in onDestroy, so its onFinish
     * only runs if no result arrived within 60 seconds.
     */
    private MyCountDown mc;
    /**
     * Stays "99" until an approved platform reply is decoded; startSecondPBOC hands this value to
     * the device along with ICSystemRelated.
     */
    private String responseCode = "99";
    /**
     * True from the start of a request until the first handler message or a failed pre-check;
     * onKeyDown refuses to leave while it is true.
     */
    private boolean sending = true;

    /**
     * mac holds the last MAC handed back to the encoder, and oldMac the last one the device
     * listener reported. generateMacWithPos clears both before each request.
     */
    private String mac = null;
    /**
     * Volatile so that a write made by the listener on another thread is seen by the polling loop
     * in generateMacWithPos.
     */
    private volatile String oldMac = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_transaction_layout);
        //根据状态绑定控件和事件
        setupView();
        startBusiness();
    }

    /**
     * 开始交易流程
     */
    private void startBusiness() {
        // 检测网络是否可用
        if (MeTools.isNetAvail(this)) {
            // 设备是否存在
            if (MeTools.checkBtLink(MeDevizeType.ME30)) {
                // 开始倒计时，60s超时
                mc = new MyCountDown(60 * 1000, 1000);
                mc.start();
                sending = true;
                // The request runs off the UI thread because sendTradeData blocks on the network
                // send and on the MAC polling loop.
                new Thread() {
                    public void run() {
                        try {
                            sendTradeData();
                        } catch (Exception e) {
                            // Catches anything escaping sendTradeData, including errors while the
                            // bean is filled before its own try block, and reports it with the tag
                            // ":D46".
                            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":D46");
                        }
                    }
                }.start();
            } else {
                sending = false;
                tradeFailedStatus(getString(R.string.device_out));
            }
        } else {
            sending = false;
            tradeFailedStatus(getString(R.string.network_not_connected));
        }
    }

    /**
     * Runs on the worker thread. It fills the bean, encodes it (which calls generateMacWithPos),
     * sends it, decodes any approved platform reply and posts one handler message for each
     * outcome.
     */
    private void sendTradeData() {
        // 构造 8583 实体对象并进行报文组装
        ExtendPayBean extendPayBean = new ExtendPayBean();
        UnionPayBean unionPayBean = new UnionPayBean();
        extendPayBean.setTransType(TransType.PURCHASE); //消费
        // 组装8583字段
        unionPayBean.setProcessCode("000000");      // 交易子类
        unionPayBean.setAmount(AppContext.amount); // 交易金额
        unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber); // 系统跟踪号
        // 根据相应类型的卡组装DE22和PIN字段
        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                unionPayBean.setPosEntryModeCode("022"); // 无PIN刷卡
            } else {
                unionPayBean.setPosEntryModeCode("021");
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
        } else if ("IC_CARD".equals(AppContext.cardType)) {
            // IC cards follow the same PIN test with "052" or "051"; the PIN branch also sets the
            // PIN capture code.
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                unionPayBean.setPosEntryModeCode("052"); // 无PIN卡片
            } else {
                unionPayBean.setPosEntryModeCode("051");
                unionPayBean.setPosPinCaptureCode("12");
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
            // 当卡片为IC卡时才需要55域相关字段
            unionPayBean.setPan(AppContext.debitCardNoField2);
            unionPayBean.setDateExpiration(AppContext.validity);
            unionPayBean.setCardSequenceNumber(AppContext.panSerial);
            unionPayBean.setICSystemRelated(AppContext.field55);
            unionPayBean.setNetMngInfoCode("000");// -网络管理信息码
            unionPayBean.setTerminalAbility("5");
            unionPayBean.setCardConditionCode("0");
        }
        // These fields are set for every card type; a card type that is neither of the two strings
        // above leaves the entry mode unset.
        unionPayBean.setPosConditionCode("00");// -POS 终端条件码
        unionPayBean.setTrack2(AppContext.track2Data);// 二磁道数据
        unionPayBean.setCardAcceptorTerminalId(AppContext.getLsyTerminalCode());
        unionPayBean.setCardAcceptorId(AppContext.getLsyStoreCode());
        unionPayBean.setCurrencyCode("156");
        unionPayBean.setMsgTypeCode("22");
        unionPayBean.setBatchNo(AppContext.batchNo);
        unionPayBean.setOperator("01 ");

        extendPayBean.setUnionPayBean(unionPayBean);

        try {
            // The encoder calls generateMacWithPos on this same thread, so this line can wait for
            // up to about 20 seconds for the device MAC.
            byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);
            // 将数据转成二级协议后发送
            RequestTransBean requestTransBean = new RequestTransBean();
            // Platform envelope fields: device identity and the session login and MAC keys, all
            // read from AppContext.
            requestTransBean.field5 = (AppContext.getDevUniqueID()); // 模块唯一标识
            requestTransBean.loginKey = (AppContext.getLoginKey());
            requestTransBean.macKey = (AppContext.getMacKey());
            requestTransBean.operatorCode = (AppContext.getOperatorCode());
            BusinessInterface<ResponseTransBean, RequestTransBean> ishuaBiz = new LsyBusinessIshuaAPITransImpl();
            requestTransBean.setData(sendData, AppContext.extOrderNo, "B02|LSY");
            // timeTrace first holds the start time; after send returns, it is replaced by the
            // elapsed milliseconds of the round trip.
            AppContext.timeTrace = System.currentTimeMillis();
            ResponseTransBean responseTransBean = ishuaBiz.send(requestTransBean);
            AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;
            // 如果平台返回成功，那么再对后台返回的数据进行组装，获取返回码等数据
            if ("00".equals(responseTransBean.responseCode)) {
                UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
                responseCode = resBean.responseCode;
                ICSystemRelated = resBean.ICSystemRelated;
                //验证报文正确性--responseCode00表示交易成功
                if ("00".equals(responseCode)) {
                    // The amount fields are cleared only on approval; declines and errors leave
                    // them set.
                    AppContext.amount = "";
                    AppContext.amountForShow = "";
                    dateSettlement = resBean.getDateSettlement();
                    // Missing settlement date or reference number are replaced by fixed defaults,
                    // so the uniqueSrc built in beginSignProcess is never made from null.
                    dateSettlement = dateSettlement == null ? "1111" : dateSettlement;
                    AppContext.externalId = resBean.getRetrievalReferenceNumber();
                    AppContext.externalId = (AppContext.externalId == null) ? "203671381757" : AppContext.externalId;
                    retrievalReferenceNumber = AppContext.externalId;
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else {
                    // Decline text comes from the code map keyed by the 8583 response code, and
                    // the whole text becomes the failure reason on screen.
                    String errorMsg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
                    MeA.i("debug-98 errorMsg:" + errorMsg);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
                }
            } else if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)) {
                MeA.e("Trading-0");
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else {
                MeA.e("Trading-1");
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
            }
            // 自定义异常处理
            // 平台返回超时异常处理
        } catch (TimeOutException e) {
            MeA.e("Trading-2", e);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
            // MAC 校验异常处理
        } catch (MacCheckException e) {
            MeA.e("Trading-3", e);
            // errorType 1 means the MAC computed on the phone side; any other value is treated as
            // a MAC failure on the 8583 message.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE); // 手机端计算MAC
            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);// 8583报文MAC
            }
            // 其它异常处理
        } catch (Exception e) {
            MeA.e("Trading-4", e);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
        }
    }

    // 交易成功后的处理
    private void tradeSuccessProcess() {
        // Device calls run on a new thread. An IC card must finish the second authorization before
        // signing; a magnetic card goes straight to beginSignProcess from this thread.
        new Thread() {
            public void run() {
                try {
                    if ("IC_CARD".equals(AppContext.cardType)) {
                        startSecondPBOC();
                    } else {
                        beginSignProcess();
                    }
                } catch (Exception e) {
                    // Reported as TRADE_AFTER_FAILED, so the handler shows the failure without
                    // calling tradeFailedProcess again.
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":D49"));
                }
            }
        }.start();
    }

    /**
     * IC卡二次授权
     */
    private void startSecondPBOC() {
        // Passes the approved response code and the returned IC data to the device. Event 0 with
        // no IC data skips TC handling, so field55ForSign stays null and signing uses
        // AppContext.field55.
        AppContext.newLandPos.secondPBOC(responseCode, ICSystemRelated, new SecondPBOCListener() {
            @Override
            public void result(byte[] ICData, int eventId) {
                //二次授权成功，生成TC
                if (eventId == 0) {
                    if (ICData == null) {
                        UIHelper.sendMsgToHandler(handler, START_SIGN);
                    } else {
                        TCvalue = ISO8583Utile.bytesToHexString(ICData);
                        MeA.i("PBOC\u4e8c\u6b21\u6388\u6743\u7ed3\u679c\uff1a" + TCvalue);
                        // 签名时发送IC卡域组装
                        field55ForSign = makeSignIC55();
                        // Both outcomes of endPBOC post START_SIGN, so signing goes ahead whether
                        // or not the session closes cleanly.
                        AppContext.newLandPos.endPBOC(new EndPBOCListener() {
                            @Override
                            public void result(int eventId) {
                                if (eventId == 0) {
                                    // 结束PBOC成功
                                    MeA.i("emv end..");
                                    UIHelper.sendMsgToHandler(handler, START_SIGN);
                                } else {
                                    UIHelper.sendMsgToHandler(handler, START_SIGN);
                                }
                            }
                        });
                    }
                } else if (eventId == 4007) {
                    // 卡片被强制拔出，交易失败
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_forced_out_card));
                } else {
                    // The failure text is built from three parts: the device error with tag
                    // ":D51", the device error text looked up by eventId, and a note asking the
                    // user to confirm the order.
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, (getString(R.string.error_call_dev, ":D51") + AppContext.mEMsgCodeMap.getByCode(eventId, CodeType.NL) + getString(R.string.error_conform_order)));
                }
            }
        });
    }

    // 交易完成，准备签字上传流程
    private void beginSignProcess() {
        // Reached through the START_SIGN message, or for magnetic cards directly from the thread
        // in tradeSuccessProcess. The activity finishes after handing off, so the back key cannot
        // return here.
        AppContext.updateOrders = true;
        Intent intent = new Intent(LsyNLTrading.this, LsyNLSign.class);
        if ("IC_CARD".equals(AppContext.cardType)) {
            if (TextUtils.isEmpty(field55ForSign)) {
                intent.putExtra("field55ForSign", AppContext.field55);
            } else {
                intent.putExtra("field55ForSign", field55ForSign);
            }
        }
        // For example, settlement date "1111" and reference "203671381757" give uniqueSrc
        // "1111203671381757".
        intent.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
        intent.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
        if (mc != null) {
            mc.cancel();
        }
        startActivity(intent);
        finish();
    }

    /**
     * 磁条卡和IC卡交易失败后进行的相关操作
     * <p>
     * 签字之前的交易失败流程
     * 1，如果是IC卡，需要endPBOC
     * 2，如果是磁条卡不进行处理
     */
    private void tradeFailedProcess() {
        // Fire-and-forget: for IC cards the device session is closed and its result ignored; for
        // magnetic cards nothing runs. The handler calls it next to tradeFailedStatus on every
        // failure path except TRADE_AFTER_FAILED.
        new Thread() {
            public void run() {
                try {
                    if ("IC_CARD".equals(AppContext.cardType)) {
                        AppContext.newLandPos.endPBOC(new EndPBOCListener() {
                            @Override
                            public void result(int eventId) {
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
     * 获取电子签名所需要的field55域
     * 由二次授权得到的TC数据按标记查找后组装，解析失败时返回空串
     */
    private String makeSignIC55() {
        // Writes tags in a fixed order: 9F26, 95, 4F, 5F34, 9B, 9F36, 82, 9F37, 50. Most tags get
        // a fixed length byte and their value appended as given; a missing tag is written as tag
        // plus "00" with no value, for example "9500".
        String result;
        try {
            // Any exception during parsing or building, not only a parse failure, lands in the
            // catch, and the partial output is thrown away.
            StringBuilder sb = new StringBuilder();
            Map<String, TlvModel> tlvmap;
            tlvmap = TlvTools.builderTlvMap(TCvalue);
            // --取9F26标记获取数据
            TlvModel tlv9F26 = tlvmap.get("9F26");
            if (tlv9F26 != null) {
                sb.append("9F2608");
                sb.append(tlv9F26.getValue());
            } else {
                sb.append("9F2600");
            }
            // --取95标记获取数据
            TlvModel tlv95 = tlvmap.get("95");
            if (tlv95 != null) {
                sb.append("9505");
                sb.append(tlv95.getValue());
            } else {
                sb.append("9500");
            }
            // --取4F标记获取数据
            TlvModel tlv4f = tlvmap.get("4F");
            if (tlv4f != null) {
                // The AID value is already hex, and the length byte is its byte count. For
                // example, a 16-character value gives the length "08".
                String AID = tlv4f.getValue();
                int len = AID.length() / 2;
                String lenStr = ISO8583Utile.StringFillLeftZero(Integer.toHexString(len).toUpperCase(), 2);
                sb.append("4F");
                sb.append(lenStr);
                sb.append(AID);
            } else {
                sb.append("4F00");
            }
            // --取5F34标记获取数据
            String panSn = tlvmap.get("5F34") == null ? null : tlvmap.get("5F34").getValue();
            if (panSn != null) {
                sb.append("5F3402");
                sb.append(ISO8583Utile.StringFillLeftZero(panSn, 4));
            } else {
                sb.append("5F3400");
            }
            // --取9B标记获取数据
            String tsi = tlvmap.get("9B") == null ? null : tlvmap.get("9B").getValue();
            if (tsi != null) {
                sb.append("9B02");
                sb.append(tsi);
            } else {
                sb.append("9B00");
            }
            // --取9F36标记获取数据
            TlvModel tlv9F36 = tlvmap.get("9F36");
            if (tlv9F36 != null) {
                sb.append("9F3602");
                sb.append(tlv9F36.getValue());
            } else {
                sb.append("9F3600");
            }
            // --取82标记获取数据
            TlvModel tlv82 = tlvmap.get("82");
            if (tlv82 != null) {
                sb.append("8202");
                sb.append(tlv82.getValue());
            } else {
                sb.append("8200");
            }
            // --取9F37标记获取随机数hex
            TlvModel tlv9F37 = tlvmap.get("9F37");
            if (tlv9F37 != null) {
                sb.append("9F3704");
                sb.append(tlv9F37.getValue());
            } else {
                sb.append("9F3700");
            }
            // --取50标记获取数据（交易的应用名称），长度按字节数计算
            TlvModel tlvAppName = tlvmap.get("50");
            if (tlvAppName != null) {
                String appName = tlvAppName.getValue();
                // The length byte counts bytes, rounding an odd character count up. For example, 7
                // characters give 4, 8 give 4, and 20 give 10, written as "0A".
                int len = appName.length();
                int lent;
                if (len % 2 == 0) {
                    lent = len / 2;
                } else {
                    lent = len / 2 + 1;
                }
                String lenStr = ISO8583Utile.StringFillLeftZero(Integer.toHexString(lent).toUpperCase(), 2);
                sb.append("50");
                sb.append(lenStr);
                sb.append(appName);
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
     * Decides whether location data should be sent again, and each path that returns true first
     * records the current time through setLastLocateTime. The rules are: no saved time or a
     * different day means send; on the same day, a last send after 18:00 blocks; one after 12:00
     * waits until now is past 18:00; one after 06:00 waits until past 12:00; anything at or before
     * 06:00 blocks. For example, a last send at 09:30 with now at 13:00 returns true.
     */
    private boolean needSendBaseStationInfo() {
        //判断是否需要同步基站数据
        boolean needSend = true;
        String sendTime = AppContext.getLastLocateTime();
        MeA.i("field63 sendTime:" + sendTime);
        if ("".equals(sendTime)) {
            AppContext.setLastLocateTime(this);
            MeA.i("no send time saved! sending..");
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String nowDate = sdf.format(new Date());
            // The saved time is expected as "yyyy-MM-dd HH:mm:ss"; only the date part is compared
            // here, as a string.
            String sendDate = sendTime.split(" ")[0];
            if (!nowDate.equals(sendDate)) {
                AppContext.setLastLocateTime(this);
                MeA.i("no current day! sending..");
            } else {
                SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss", Locale.US);
                Date sendTimed = null;
                Date nowTimed = null;
                Date timeCompare18 = null;
                Date timeCompare12 = null;
                Date timeCompare06 = null;
                try {
                    sendTimed = sdf1.parse(sendTime.split(" ")[1]);
                    // The current time is formatted and parsed again so that it lands on the same
                    // base day as the parsed constants and the saved time, leaving only time of
                    // day to compare.
                    nowTimed = sdf1.parse(sdf1.format(new java.util.Date()));
                    timeCompare18 = sdf1.parse("18:00:00");
                    timeCompare12 = sdf1.parse("12:00:00");
                    timeCompare06 = sdf1.parse("06:00:00");
                } catch (ParseException e) {
                    MeA.e("Trading-6", e);
                }
                // Date.compareTo returns -1 only when the constant is earlier, so each test means
                // strictly after that hour; exactly 18:00:00 falls into the next branch.
                if (timeCompare18.compareTo(sendTimed) == -1) {
                    MeA.i("last send time > 18:00!, no send!");
                    needSend = false;
                } else if (timeCompare12.compareTo(sendTimed) == -1) {
                    if (timeCompare18.compareTo(nowTimed) == -1) {
                        AppContext.setLastLocateTime(this);
                        MeA.i("last send time 12:00 - 18:00 and now time > 18:00 sending..");
                    } else {
                        MeA.i("last send time 12:00 - 18:00 and now time < 18:00, no send!");
                        needSend = false;
                    }
                } else if (timeCompare06.compareTo(sendTimed) == -1) {
                    if (timeCompare12.compareTo(nowTimed) == -1) {
                        AppContext.setLastLocateTime(this);
                        MeA.i("last send time 06:00 - 12:00 and now time > 12:00  sending..");
                    } else {
                        MeA.i("last send time 06:00 - 12:00 and now time < 12:00, no send!");
                        needSend = false;
                    }
                } else {
                    needSend = false;
                }
            }
        }
        return needSend;
    }

    // 由设备异步计算MAC，轮询等待结果
    @Override
    public String generateMacWithPos(String macXORSource) {
        // Both are cleared so that a MAC left over from an earlier call cannot be returned for
        // this message.
        mac = null;
        oldMac = null;
        AppContext.newLandPos.getMAC(macXORSource, new GetMACListener() {
            @Override
            public void result(String mac8583, int eventId) {
                if (eventId == 0) {
                    oldMac = mac8583;
                    MeA.i("get mac:" + oldMac);
                } else {
                    MeA.i("\u8ba1\u7b97mac\u5931\u8d25:" + AppContext.mEMsgCodeMap.getByCode(eventId, CodeType.NL));
                }
            }
        });
        // Polls every 200 ms for up to 101 rounds, about 20 seconds. A device error event leaves
        // oldMac null, so the loop waits out the full time. An interrupted sleep does not advance
        // the counter.
        int i = 0;
        // Whatever the outcome, the value returned is the one in mac, which is null unless a new
        // MAC arrived in time.
        while (i <= 100) {
            try {
                Thread.sleep(200);
                MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);
                if (oldMac == null) {
                    i++;
                } else {
                    mac = oldMac;
                    break;
                }
            } catch (InterruptedException e1) {
            }
        }

        MeA.i("generate mac: " + mac);
        return mac;
    }

    // 交易失败处理
    private void tradeFailedStatus(String reason) {
        // Must run on the UI thread because it changes views. It is reached from onCreate, from
        // handler and from the countdown's onFinish. Clearing sending lets the back key leave the
        // screen.
        AppContext.updateOrders = true;
        sending = false;
        // 设置背景
        contentRL.setBackgroundResource(R.drawable.check_blank_bg);
        // 设置控件
        countDownLabel.setVisibility(View.GONE);
        second.setVisibility(View.GONE);
        secondLabel.setVisibility(View.GONE);
        // 继续刷卡显示
        swipeContinue.setVisibility(View.VISIBLE);
        // 交易结果显示
        transactionResult.setVisibility(View.VISIBLE);
        tradeTitle.setText(getString(R.string.transaction_error));
        swipeContinue.setText(R.string.btn_continue_swipe);
        failLabel.setVisibility(View.VISIBLE);
        failReason.setVisibility(View.VISIBLE);
        transactionResult.setImageResource(R.drawable.wrong);
        // 设置联系客服显示
        contact.setVisibility(View.VISIBLE);
        // 设置失败原因
        failReason.setText(reason);
    }

    // 初始化布局
    private void setupView() {
        // The casts follow the widget types in me_transaction_layout; a mismatch would throw
        // ClassCastException here.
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
     * 点击事件
     */
    @Override
    public void onClick(View v) {
        // Retry and the back key both restart at UILeShouYin and finish this activity, so only one
        // instance stays on the stack.
        switch (v.getId()) {
            case R.id.swipe_continue: //点击再次刷卡
                startActivity(new Intent(this, UILeShouYin.class));
                finish();
                break;
            case R.id.contact: //点击联系客服
                ContactDialog contactDialog = new ContactDialog(this, R.style.check_device_dialog);
                contactDialog.show();
                break;
        }
    }


    /**
     * 屏蔽音量+、音量-按键事件，交易中屏蔽返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are always consumed. Back is always consumed too, either with a "trading"
        // toast while a request is pending or by returning to UILeShouYin.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:  //按下音量键不起作用
                return true;
            case KeyEvent.KEYCODE_BACK://返回
                if (sending) {
                    MeTools.showToast(this, getString(R.string.trading));
                } else {
                    startActivity(new Intent(this, UILeShouYin.class));
                    finish();
                }
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 交易倒计时
     */
    class MyCountDown extends CountDownTimer {
        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        public void onTick(long millisUntilFinished) {
            // Integer division drops the fraction, so 59500 ms remaining shows as 59.
            long left = millisUntilFinished / 1000;
            second.setText("" + left);
        }

        public void onFinish() {
            // Expiry is handled like a network timeout: it closes the IC session and shows the
            // same timeout message as TIME_OUT.
            second.setText("0");
            if (mc != null) {
                mc.cancel();
            }
            tradeFailedProcess();
            tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
        }
    }

    /**
     * 交易涉及到的界面处理统一放到UI线程处理
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            sending = false;
            if (mc != null) {
                mc.cancel();
            }
            switch (msg.what) {
                case START_SIGN:
                    beginSignProcess();
                    break;
                case TRADE_SUCCESS: //交易成功的处理
                    tradeSuccessProcess();
                    break;
                case TRADE_FAILED:
                    tradeFailedProcess();//有可能需要做EndPboc
                    // A message posted without an object shows an empty reason rather than failing
                    // on the cast.
                    tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
                    break;
                case TRADE_AFTER_FAILED:
                    // Errors after approval skip tradeFailedProcess, because endPBOC was either
                    // already attempted or the failure came from the device itself.
                    tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
                    break;
                case TIME_OUT://超时
                    tradeFailedProcess();
                    tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
                    break;
                case MAC_ERROR_MSG8583:
                    tradeFailedProcess();
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                    break;
                case MAC_ERROR_PHONE: //Mac错误
                    tradeFailedProcess();
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Cancelling here keeps onFinish from updating views or calling the device after the
        // activity is gone.
        if (mc != null) {
            mc.cancel();
        }
        handler = null;
        super.onDestroy();
    }


}
