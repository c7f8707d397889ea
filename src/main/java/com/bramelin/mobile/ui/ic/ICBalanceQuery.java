/*
 * Runs a bank card balance query on one screen. onCreate checks the network and the IC device
 * link, starts a 60-second countdown and hands requestTrxPurchase to a worker thread. That thread
 * builds ISO 8583 fields from card data in AppContext, encodes them with this activity as the
 * InteractWithPos, sends them through BusinessBSImpl, decodes the reply and posts one result code
 * to handler. handleMessage runs on the main thread and swaps in the success or failure layout;
 * for IC cards it also passes the response code back to the card device. The sending flag, shared
 * by these steps, keeps the Back key from leaving while a request is in flight.
 */
package com.bramelin.mobile.ui.ic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvotro.android.lib.Logger;
import com.dornenex.pos.OnlineDataProcessResult;
import com.dornenex.pos.PBOCOnlineData;
import com.dornenex.pos.listener.CalcMacListener;
import com.dornenex.pos.listener.PBOCOnlineDataProcessListener;
import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.request.RequestTransBean;
import com.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.bramelin.mobile.client.business.BusinessBSImpl;
import com.bramelin.mobile.client.core1.TimeOutException;
import com.bramelin.mobile.iso8583.ExtendPayBean;
import com.bramelin.mobile.iso8583.InteractWithPos;
import com.bramelin.mobile.iso8583.PosMessageDecoder;
import com.bramelin.mobile.iso8583.PosMessageEncoder;
import com.bramelin.mobile.iso8583.UnionPayBean;
import com.bramelin.mobile.iso8583.utils.MacCheckException;
import com.bramelin.mobile.iso8583.utils.TransType;
import com.bramelin.mobile.ui.UINavi;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.bramelin.mobile.utils.vo.NaviPage;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * @ClassName: ICBalanceQuery
 * @Description: IC卡余额查询
 */
public class ICBalanceQuery extends Activity implements InteractWithPos, View.OnClickListener {

    private TextView countDown;
    /**
     * Created only in startBusiness once both checks pass, so it stays null when the network or
     * device check fails; onFinish and onDestroy test it for null.
     */
    private MyCountDown mc;
    private RelativeLayout balancingLayout;
    private RelativeLayout balanceResultLayout;
    private TextView transactionResult;
    private Button resultBack;

    /**
     * Written by the device's MAC callback and read by the polling loop in generateMacWithPos on
     * another thread, which is why it is volatile.
     */
    private volatile String oldMac = null;
    private String mac = null;
    /**
     * Set true on the main thread just before the worker starts and cleared when a result or the
     * countdown deadline arrives; while true, onKeyDown shows a toast instead of leaving.
     */
    private boolean sending = false;
    /**
     * Set by the device's MAC error callback so the polling loop can stop before its full wait.
     */
    private volatile boolean macFailed = false;
    /**
     * Values of msg.what that the worker threads post and handleMessage switches on.
     */
    private static final int MAC_ERROR_MSG8583 = -7;
    private static final int MAC_ERROR_PHONE = -6;
    private static final int TRADE_FAILED = -1;
    private static final int TIME_OUT = -2;
    private static final int TRADE_AFTER_FAILED = -101;
    private static final int TRADE_SUCCESS = 0;
    /**
     * Filled from the decoded 8583 reply only when the server envelope code is "00"; it stays
     * null, or keeps an earlier value, on envelope-level failures, and processIcCard passes it to
     * the device as it stands.
     */
    private String responseCode;
    /**
     * Written on the worker thread before TRADE_SUCCESS is posted, so tradeSuccessStatus on the
     * main thread sees the formatted value.
     */
    private String cardBalance;

    /**
     * Created while the activity is built on the main thread, so handleMessage runs there and may
     * touch views; worker threads report through UIHelper.sendMsgToHandler with this handler.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Every result clears sending and stops the countdown, so the Back key can leave the
            // screen afterwards and the shown result stays.
            sending = false;
            mc.cancel();
            switch (msg.what) {

                // 交易成功后的处理
                case TRADE_SUCCESS:
                    tradeSuccessProcess();
                    break;
                // 交易失败后的处理
                case TRADE_FAILED:
                    // A null reason becomes an empty string so the failure text still formats.
                    tradeFailedProcess(msg.obj == null ? "" : (String) msg.obj);
                    break;
                // 余额查询超时的处理
                case TIME_OUT:
                    // Timeouts and the two MAC errors go straight to the failure screen, skipping
                    // the IC follow-up that TRADE_FAILED triggers.
                    tradeFailedStatus(getString(R.string.balance_out));
                    break;
                case MAC_ERROR_PHONE:
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                    break;
                case MAC_ERROR_MSG8583:
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                    break;
                case TRADE_AFTER_FAILED:
                    // Comes from processIcCard itself, so it only redraws the failure screen;
                    // routing it through tradeFailedProcess would start processIcCard again.
                    tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.balance_query);
        Logger.getInstance(ICBalanceQuery.class).setDebug(true);
        // 初始化各控件
        setupView();
        // Views are bound first because the countdown's onTick writes into countDown as soon as it
        // starts.
        startBusiness();
    }

    /**
     * 方法名: setupView<br>
     * 描述: 初始化各控件<br>
     */
    private void setupView() {
        // These fields point at views of the current content view, so setupView must run again
        // after every setContentView(R.layout.balance_query).
        balancingLayout = (RelativeLayout) findViewById(R.id.balance_ing_layout);
        balanceResultLayout = (RelativeLayout) findViewById(R.id.balance_result_layout);
        countDown = (TextView) findViewById(R.id.second_change);
        transactionResult = (TextView) findViewById(R.id.transaction_result);
        resultBack = (Button) findViewById(R.id.result_back);
        resultBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent i = new Intent(ICBalanceQuery.this, UINavi.class);
                AppContext.whichPage = NaviPage.TOOL;
                startActivity(i);
                finish();
            }
        });
    }

    /**
     * 方法名: startBusiness<br>
     * 描述: 开始业务<br>
     */
    private void startBusiness() {
        // The network is checked before the device link; if either fails, neither the countdown
        // nor the worker starts, sending stays false and Back can leave the failure screen.
        if (Tools.isNetAvail(this)) {
            // 检查连接
            if (Tools.checkBtLink(DevizeType.IC)) {
                // 60000 ms in 1000 ms ticks gives the 60-second countdown shown in countDown.
                mc = new MyCountDown(60000, 1000);
                mc.start();

                // Set before the thread starts so Back is already blocked when the request begins.
                sending = true;
                new Thread() {
                    public void run() {
                        try {
                            requestTrxPurchase();
                        } catch (Exception e) {
                            // ":E27" becomes the reason text inside the failure message.
                            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E27");
                        }
                    }
                }.start();

            } else {
                tradeFailedStatus(getString(R.string.device_out));
            }
        } else {
            // 无网络提示
            tradeFailedStatus(getString(R.string.network_not_connected));
        }
    }

    /**
     * Runs on the worker thread and ends each path by posting a result code for handleMessage; it
     * never touches views directly.
     */
    public void requestTrxPurchase() {
        // 抽取8583数据类
        UnionPayBean unionPayBean = new UnionPayBean();
        // The card type and PIN block choose the POS entry mode: magnetic stripe uses "022"
        // without a PIN and "021" with one, IC uses "052" and "051"; an all-F pin block means no
        // PIN was entered. For any other cardType none of these card-specific fields are set.
        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
            // 如果是磁条卡，判读是否有密码
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {// 无密码
                unionPayBean.setPosEntryModeCode("022");
            } else {// 有密码
                unionPayBean.setPosEntryModeCode("021");
                // The PIN and security control info are sent only when a PIN was entered.
                unionPayBean.setPin(AppContext.pinBlock);
                // 安全控制信息
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
        } else if ("IC_CARD".equals(AppContext.cardType)) {
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {// 无密码
                unionPayBean.setPosEntryModeCode("052");
            } else {
                unionPayBean.setPosEntryModeCode("051");
                unionPayBean.setPosPinCaptureCode("12");// 设置最大输入密码长度
                unionPayBean.setPin(AppContext.pinBlock);
                // 安全控制信息
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
            // PAN, expiry, card sequence number and IC data are set only for IC cards; both card
            // types carry the track 2 data set below.
            unionPayBean.setPan(AppContext.debitCardNoField2);
            unionPayBean.setDateExpiration(AppContext.validity);
            // 卡片序列号
            unionPayBean.setCardSequenceNumber(AppContext.panSerial);
            // IC卡数据
            unionPayBean.setICSystemRelated(AppContext.field55);
            // 网络管理信息码
            unionPayBean.setNetMngInfoCode("000");
            // 终端读取能力
            unionPayBean.setTerminalAbility("5");
            // 卡片状态
            unionPayBean.setCardConditionCode("0");
        }
        // 余额查询处理码
        unionPayBean.setProcessCode("310000");
        // 系统跟踪号
        unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
        // 服务点条件码
        unionPayBean.setPosConditionCode("00");
        // 二磁道数据
        unionPayBean.setTrack2(AppContext.track2Data);
        // 终端号
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        // 商户号
        unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
        // 交易货币代码
        unionPayBean.setCurrencyCode("156");
        // 消息类型
        unionPayBean.setMsgTypeCode("01");
        // 批次号
        unionPayBean.setBatchNo(AppContext.batchNo);
        // 操作员号
        unionPayBean.setOperator("01 ");

        // 抽取扩展支付类
        ExtendPayBean extendPayBean = new ExtendPayBean();
        extendPayBean.setUnionPayBean(unionPayBean);
        // 交易类型
        extendPayBean.setTransType(TransType.BALANCE);// 余额查询
        try {
            // 由8583数据生成8583报文
            byte[] data8583 = PosMessageEncoder.encoding(extendPayBean, this);
            // 抽取和服务器交互数据类
            RequestTransBean requestTransBean = new RequestTransBean();
            // The server envelope carries device and session keys next to the encoded 8583 bytes.
            requestTransBean.field5 = AppContext.getDevUniqueID();// 设备唯一id
            requestTransBean.loginKey = AppContext.getLoginKey();// 登入密钥
            requestTransBean.macKey = AppContext.getMacKey();// Mac密钥
            requestTransBean.operatorCode = AppContext.getOperatorCode();// 操作员编号
            requestTransBean.setData(data8583);// 8583报文封装成二进制字符数组

            BusinessBSImpl businessBSImpl = new BusinessBSImpl();
            ResponseTransBean responseTransBean = businessBSImpl.send(requestTransBean);
            // There are two response codes: the envelope code from the server, and the 8583
            // response code inside the decoded reply; only "00" at both levels counts as success.
            if ("00".equals(responseTransBean.responseCode)) {
                // 解码8583报文
                UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
                responseCode = resBean.getResponseCode();
                if ("00".equals(responseCode)) {
                    // Formatting happens here so that a malformed amount throws into the generic
                    // catch below and ends as TRADE_FAILED rather than a success screen.
                    cardBalance = formatBalance(resBean.getAdditionalAmount());
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else {
                    // 显示服务器反馈的错误
                    String errorMsg = AppContext.msgCodeMap.getByCode(responseCode, CodeType.BALANCE);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
                }

            } else {
                // Envelope codes "01" and "02" show the phone MAC error, "10" a timeout, and any
                // other code a generic error; all go through TRADE_FAILED, so IC cards still get
                // the device follow-up.
                if ("01".equals(responseTransBean.responseCode)
                        || "02".equals(responseTransBean.responseCode)) {
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                            getString(R.string.error_phone_mac));
                } else if ("10".equals(responseTransBean.responseCode)) {
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                            getString(R.string.error_trade_time_out));
                } else {
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                            getString(R.string.error_other_code));
                }
            }
        } catch (TimeOutException e) {
            LefuLogger.error("Trading failed-2", e);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            LefuLogger.error("Trading failed-2", e);
            // errorType 1 means the phone-side MAC check; any other value is reported as an 8583
            // MAC error.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception e) {
            LefuLogger.error("Trading failed-2", e);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
        }
    }

    /**
     * 方法名: tradeSuccessProcess<br>
     * 描述: 交易成功后的处理<br>
     */
    private void tradeSuccessProcess() {
        sending = false;
        mc.cancel();
        // For IC cards the reply is passed back to the device on a separate thread while the
        // result screen is drawn right away; a later device error arrives as TRADE_AFTER_FAILED
        // and replaces this screen with the failure layout.
        if ("IC_CARD".equals(AppContext.cardType)) {
            processIcCard();
        }
        tradeSuccessStatus();
    }

    /**
     * Runs the device call off the main thread; the success callback is empty, so only errors come
     * back, posted as TRADE_AFTER_FAILED with ":E30#" plus the device error code, or ":E31" if the
     * call throws.
     */
    private void processIcCard() {
        new Thread() {
            public void run() {
                try {
                    PBOCOnlineData onlineData = new PBOCOnlineData(responseCode, null);
                    LefuLogger.info("undo trading, responseCode:" + responseCode);
                    AppContext.AcApi.acI21bOnlineDataProcess(onlineData,
                            new PBOCOnlineDataProcessListener() {
                                public void onError(int errorCode, String arg1) {
                                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
                                            getString(R.string.error_call_dev, ":E30#") + errorCode);
                                }

                                public void onPBOCOnlineDataProcess(OnlineDataProcessResult arg0) {
                                }
                            });

                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
                            getString(R.string.error_call_dev, ":E31"));
                    LefuLogger.error("onlineDataProcess error:", e);
                }
            }
        }.start();
    }

    /**
     * 方法名: tradeSuccessStatus<br>
     * 描述: 跳转到交易成功页面<br>
     */
    private void tradeSuccessStatus() {
        // Replaces the whole content view, so the countdown views from balance_query are gone from
        // here on; the time shown is the phone's clock when the result is drawn.
        setContentView(R.layout.balance_query_result);
        ((TextView) findViewById(R.id.main_head_title))
                .setText(getString(R.string.yecx_result_title));
        ((TextView) findViewById(R.id.balance)).setText(cardBalance);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ((TextView) findViewById(R.id.balance_time)).setText(sdf.format(new Date()));
        ((TextView) findViewById(R.id.balance_cardno)).setText(AppContext.debitCardNoForShow);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        findViewById(R.id.balance_return).setOnClickListener(this);
    }

    private String formatBalance(String balance) {
        // The last 12 characters are the amount in cents, and a 'D' just before them marks a
        // negative balance. Example: "D000000012345" gives 12345 / 100 = "￥-123.45", and
        // "C000000012345" gives "￥123.45". A null value or one shorter than 12 characters throws,
        // which ends in the generic catch as TRADE_FAILED.
        String balance1 = balance.substring(balance.length() - 12, balance.length());
        LefuLogger.info("balance1=" + balance1);
        // String.format uses the default locale, so the decimal separator follows the device
        // settings.
        String cardBalance = String.format("%.2f", Double.parseDouble(balance1) / 100);
        if (balance.length() > 12 && balance.charAt(balance.length() - 13) == 'D') {
            cardBalance = "-" + cardBalance;
        }
        return "￥" + cardBalance;
    }

    /**
     * 方法名: tradeFailedProcess<br>
     * 描述: 交易状态失败后的处理<br>
     */
    private void tradeFailedProcess(String reason) {
        // Mirrors tradeSuccessProcess, so IC cards get the same device follow-up after a failed
        // query.
        sending = false;
        mc.cancel();
        if ("IC_CARD".equals(AppContext.cardType)) {
            processIcCard();
        }
        tradeFailedStatus(reason);
    }

    /**
     * 方法名: tradeFailedStatus<br>
     * 描述: 交易失败统一页面<br>
     * 
     * @param reason
     */
    private void tradeFailedStatus(String reason) {
        // The layout is reloaded and rebound because an earlier screen, such as the success
        // result, may have replaced it; the progress part is hidden and the result part shown.
        setContentView(R.layout.balance_query);
        setupView();

        balancingLayout.setVisibility(View.INVISIBLE);
        balanceResultLayout.setVisibility(View.VISIBLE);

        // The reason is inserted into the balance_failed format string.
        String string = getResources().getString(R.string.balance_failed, reason);
        transactionResult.setText(string);
        transactionResult.setTextColor(getResources().getColor(R.color.black));
    }

    /**
     * 通过设备计算MAC，并等待结果返回
     */
    @Override
    public String generateMacWithPos(String macXORSource) {
        // Reset before each request so a MAC or error left from an earlier call cannot end this
        // wait.
        mac = null;
        oldMac = null;
        macFailed = false;
        AppContext.AcApi.acI21bCalculateMac(
                Tools.hexString2ByteArray(macXORSource + "0000000000000000"),
                new CalcMacListener() {

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        LefuLogger.info("计算mac失败:" + errorCode + "," + errorMsg);
                        macFailed = true;
                    }

                    @Override
                    public void onCalcMacSucc(byte[] mac) {
                        try {
                            // The device's MAC bytes are read as ASCII text; if decoding fails,
                            // oldMac stays null and the loop below waits out its full time.
                            oldMac = new String(mac, "US-ASCII");
                        } catch (UnsupportedEncodingException e) {
                        }
                        LefuLogger.info("get mac:" + oldMac);
                    }
                });
        // 轮询等待新的MAC，被中断时不计次数
        int i = 0;
        // Polls every 200 ms for up to 101 counted rounds, about 20 s in all. The wait ends when
        // this call's result arrives or the device reports an error. If no result arrives, null
        // is returned.
        while (i <= 100) {
            try {
                Thread.sleep(200);
                LefuLogger.info("sleep oldMac" + oldMac + ",mac:" + mac);
                // On a device error mac is still null from the reset above, so null is returned.
                if (macFailed) {
                    break;
                }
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

    @Override
    public void onClick(View v) {

        // Both buttons lead back to the UINavi tool page and close this screen.
        switch (v.getId()) {
        case R.id.balance_return:
            Intent intent = new Intent(this, UINavi.class);
            AppContext.whichPage = NaviPage.TOOL;
            startActivity(intent);
            finish();
            break;
        case R.id.main_head_back:
            Intent intent1 = new Intent(this, UINavi.class);
            AppContext.whichPage = NaviPage.TOOL;
            startActivity(intent1);
            finish();
            break;

        default:
            break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the key: the volume keys are swallowed with no action, and Back
        // is always consumed, either with a toast or by leaving.
        boolean b = true;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // 音量键被消费，不做处理
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (sending) {
                Tools.showToast(this, getString(R.string.trading));
            } else {
                Intent i = new Intent(ICBalanceQuery.this, UINavi.class);
                AppContext.whichPage = NaviPage.TOOL;
                startActivity(i);
                finish();
            }
        } else {
            b = super.onKeyDown(keyCode, event);
        }

        return b;
    }

    /**
     * 
     * @ClassName: MyCountDown
     * @Description: 60s 倒计时
     */
    class MyCountDown extends CountDownTimer {

        /**
         * Callbacks run on the thread that starts the timer, here the main thread, so they may
         * update views.
         */
        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Whole seconds are truncated: 59999 ms left shows "59".
            long i = millisUntilFinished / 1000;
            countDown.setText(i + "");
        }

        @Override
        public void onFinish() {
            // Reaching the 60-second deadline shows an operator-timeout failure; a reply that
            // still arrives later reaches handleMessage and redraws the screen.
            countDown.setText("0");
            sending = false;
            if (mc != null) {
                mc.cancel();
            }
            tradeFailedStatus(getString(R.string.error_operator_timeout,
                    getString(R.string.error_net)));
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops ticks and onFinish from touching the views of a destroyed activity.
        if (mc != null) {
            mc.cancel();
        }
        handler = null;
        super.onDestroy();
    }

}
