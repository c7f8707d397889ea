/*
 * Runs a card balance inquiry: onCreate checks the network and the reader link, starts a 60-second
 * countdown and a worker thread that builds an ISO 8583 balance request from card data held in
 * AppContext, sends it and decodes the reply. The worker never touches views; it posts a result
 * code to handler, which stops the countdown, clears sending and shows the success or failure
 * layout. For IC cards the host response code is then passed back to the reader on another thread.
 * generateMacWithPos has the reader compute a MAC and blocks, polling volatile fields that the
 * reader callback fills.
 */
package com.bramelin.mobile.ui.landi;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landicorp.android.mpos.reader.PBOCOnlineDataProcessListener;
import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult;
import com.landicorp.android.mpos.reader.model.PBOCOnlineData;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.bramelin.mobile.AppLogger;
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
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.bramelin.mobile.utils.vo.DevizeType;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LDBalanceQuery extends Activity implements InteractWithPos, View.OnClickListener {
    /**
     * Values for msg.what posted to handler by worker threads. Zero takes the success path; each
     * negative value selects a failure text.
     */
    private static final int TRADE_FAILED = -1;
    private static final int TIME_OUT = -2;
    private static final int MAC_ERROR_PHONE = -6;
    private static final int MAC_ERROR_MSG8583 = -7;
    private static final int TRADE_SUCCESS = 0;

    /**
     * 基于刷卡结果的异常状态时的返回码
     */
    private static final int TRADE_AFTER_FAILED = -101;
    private RelativeLayout balanceResultLayout;
    private RelativeLayout balancingLayout;
    private TextView countDown;
    private TextView transactionResult;
    private Button resultBack;
    /**
     * Created only when startBusiness passes both checks, so it is null if the query never
     * started; onFinish and onDestroy check for null.
     */
    private MyCountDown mc;
    /**
     * Written by the reader's MAC callback on the reader's thread and read by the polling loop in
     * generateMacWithPos, so it is volatile.
     */
    private volatile String oldMac = null;
    /**
     * The MAC returned last time; a reader result is accepted only when it differs from this
     * value.
     */
    private String mac = null;
    /**
     * Set by the reader's error callback and reset at the start of each generateMacWithPos call.
     */
    private volatile boolean macFailed = false;
    /**
     * Host response code, kept so that processIcCard can return it to the reader after the handler
     * has run.
     */
    private String responseCode;
    private String cardBalance;
    /**
     * True while a request is in flight; the back key is refused while it is set.
     */
    private boolean sending = true;

    /**
     * Created while the activity is constructed, so messages are handled on the main thread, where
     * the views can be changed.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every result clears the in-flight flag and stops the timer first, so onFinish cannot
            // later replace the result screen.
            sending = false;
            mc.cancel();
            switch (msg.what) {
                case MAC_ERROR_PHONE:
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                    break;
                case MAC_ERROR_MSG8583:
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                    break;
                case TRADE_SUCCESS:
                    tradeSuccessProcess();
                    break;
                case TRADE_FAILED:
                    // A null obj becomes an empty string in the failure text.
                    tradeFailedProcess(msg.obj == null ? "" : (String) msg.obj);
                    break;
                case TIME_OUT:
                    tradeFailedStatus(getString(R.string.balance_out));
                    break;
                case TRADE_AFTER_FAILED:
                    // Goes straight to the failure screen and skips tradeFailedProcess. The reader
                    // errors that post this code come from processIcCard, and running
                    // tradeFailedProcess would call processIcCard again.
                    tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
                    break;
                default:
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.balance_query);
        setupView();
        // The query starts at once; nothing is needed from the user after the layout is shown.
        startBusiness();

    }

    private void setupView() {
        balancingLayout = (RelativeLayout) findViewById(R.id.balance_ing_layout);
        balanceResultLayout = (RelativeLayout) findViewById(R.id.balance_result_layout);
        countDown = (TextView) findViewById(R.id.second_change);
        transactionResult = (TextView) findViewById(R.id.transaction_result);
        resultBack = (Button) findViewById(R.id.result_back);
        resultBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Checks the network first, then the reader link. Either failure shows the failure layout
     * without starting the countdown or the worker.
     */
    private void startBusiness() {
        if (Tools.isNetAvail(this)) {
            if (Tools.checkBtLink(DevizeType.M35)) {
                // 开始倒计时
                mc = new MyCountDown(60000, 1000);
                // 60 s in total, with a tick each second to update the countdown text.
                mc.start();
                sending = true;
                // Sending the request and computing the MAC both block, so they run off the main
                // thread.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            requestTrxPurchase();
                        } catch (Exception e) {
                            // Any exception that escapes requestTrxPurchase is reported as a
                            // failure with the text ":E27".
                            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E27");
                        }
                    }
                }.start();
            } else
                tradeFailedStatus(getString(R.string.device_out));
        } else {
            tradeFailedStatus(getString(R.string.network_not_connected));
        }
    }

    /**
     * 发送余额查询请求
     */
    public void requestTrxPurchase() {
        // Card type and PIN block come from AppContext. An all-F PIN block selects the entry codes
        // that leave PIN and security info unset. Other values select the codes that send them.
        UnionPayBean unionPayBean = new UnionPayBean();
        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                unionPayBean.setPosEntryModeCode("022");
            } else {
                unionPayBean.setPosEntryModeCode("021");
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
        } else if ("IC_CARD".equals(AppContext.cardType)) {
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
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
        // The processing code, condition code, currency and message type are the same for every
        // card type.
        unionPayBean.setProcessCode("310000");
        unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
        // 00：正常服务点输入
        // 01：主机服务点自动应答
        // 02：主机脱机
        unionPayBean.setPosConditionCode("00");

        // 明文磁道数据
        unionPayBean.setTrack2(AppContext.track2Data);
        // 服务点终端号
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        // 服务点受卡方标识码
        unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
        // 货币代码
        unionPayBean.setCurrencyCode("156");
        // 消息类型码
        unionPayBean.setMsgTypeCode("01");
        // 批次号
        unionPayBean.setBatchNo(AppContext.batchNo);

        // The value is three characters, including a trailing space.
        unionPayBean.setOperator("01 ");

        ExtendPayBean extendPayBean = new ExtendPayBean();
        extendPayBean.setUnionPayBean(unionPayBean);
        extendPayBean.setTransType(TransType.BALANCE);

        try {
            // The activity is passed as InteractWithPos, which is how the MAC step can reach
            // generateMacWithPos.
            byte[] data8583 = PosMessageEncoder.encoding(extendPayBean, this);

            // Wraps the encoded 8583 bytes with the device id, login key, MAC key and operator
            // code for the transport call.
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(data8583);

            BusinessBSImpl businessBSImpl = new BusinessBSImpl();

            // Blocks this worker thread. A transport timeout surfaces as TimeOutException and is
            // caught below.
            ResponseTransBean responseTransBean = businessBSImpl.send(requestTransBean);

            // The outer code is the transport result, and only "00" carries an ISO 8583 reply to
            // decode. The decoded field 39 is the host's answer. Any other outer code is shown as
            // error_other_code.
            if ("00".equals(responseTransBean.responseCode)) {
                UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
                responseCode = resBean.getResponseCode();
                if ("00".equals(responseCode)) {
                    // The balance is stored before the message is posted, so the handler reads the
                    // value set here.
                    cardBalance = formatBalance(resBean.getAdditionalAmount());
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else {
                    // The text shown for a rejected query is looked up from the host code in the
                    // balance code table.
                    String errorMsg = AppContext.msgCodeMap.getByCode(responseCode, CodeType.BALANCE);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
                }
            } else if ("01".equals(responseTransBean.responseCode)
                    || "02".equals(responseTransBean.responseCode)) {
                // MAC 校验失败
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else if ("10".equals(responseTransBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_trade_time_out));
            } else {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
            }
        } catch (TimeOutException e) {
            AppLogger.error("Trading failed-2", e);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            AppLogger.error("Trading failed-2", e);
            // errorType 1 selects the phone-side MAC message; any other value selects the 8583 MAC
            // message.
            if (1 == e.errorType)
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            else
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
        } catch (Exception e) {
            AppLogger.error("Trading failed-2", e);
            // Other errors, such as a too-short balance field in formatBalance, end up here as
            // error_other_code.
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
        }
    }

    /**
     * 余额查询成功后的处理
     */
    private void tradeSuccessProcess() {
        sending = false;
        mc.cancel();
        // processIcCard runs on its own thread, so the success screen appears without waiting for
        // the reader. A reader error posted later replaces it with the failure screen.
        if ("IC_CARD".equals(AppContext.cardType)) {
            processIcCard();
        }
        tradeSuccessStatus();
    }

    private void processIcCard() {
        // 将应答码交给读卡器做联机数据处理
        new Thread() {
            @Override
            public void run() {
                try {
                    // The host's two-character response code is sent to the reader as the
                    // authorization response code.
                    PBOCOnlineData onlineData = new PBOCOnlineData();
                    onlineData.setAuthRespCode(Tools.getBytes(responseCode));
                    AppLogger.info("undo trading, responseCode:" + responseCode);
                    AppContext.landiMPOS.onlineDataProcess(onlineData, new PBOCOnlineDataProcessListener() {
                        // A successful reader result changes nothing on screen.
                        @Override
                        public void onPBOCOnlineDataProcess(OnlineDataProcessResult result) {
                        }

                        @Override
                        public void onError(int errCode, String errMsg) {
                            // The reader's numeric error code is appended after the formatted
                            // message.
                            UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
                                    getString(R.string.error_call_dev, ":E30#") + errCode);
                        }
                    });
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
                            getString(R.string.error_call_dev, ":E31"));
                    AppLogger.error("onlineDataProcess error:", e);
                }
            }

        }.start();
    }

    /**
     * 交易成功展示信息
     */
    private void tradeSuccessStatus() {
        // Switches to a different layout, so the views found by setupView are no longer shown. The
        // time shown is the device time when the result appears.
        setContentView(R.layout.balance_query_result);
        ((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.yecx_result_title));
        ((TextView) findViewById(R.id.balance)).setText(cardBalance);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ((TextView) findViewById(R.id.balance_time)).setText(sdf.format(new Date()));
        ((TextView) findViewById(R.id.balance_cardno)).setText(AppContext.debitCardNoForShow);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        // Both return buttons go through onClick, which finishes the activity.
        findViewById(R.id.main_head_back).setOnClickListener(this);
        findViewById(R.id.balance_return).setOnClickListener(this);
    }

    /**
     * @param balance 附加金额域，末12位为以分计的余额
     * @return 格式化后的金额
     */
    private String formatBalance(String balance) {
        // Example: "D000000012345" gives the last 12 characters "000000012345", so 12345 / 100
        // formats as "123.45". The character 13th from the end is 'D', so the result is
        // "￥-123.45". A string of exactly 12 characters is always positive. Fewer than 12
        // characters throws here.
        String balance1 = balance.substring(balance.length() - 12, balance.length());
        AppLogger.info("balance1=" + balance1);
        String formatBalance = String.format("%.2f", Double.parseDouble(balance1) / 100);
        if (balance.length() > 12 && balance.charAt(balance.length() - 13) == 'D') {
            formatBalance = "-" + formatBalance;
        }
        return "￥" + formatBalance;
    }

    /**
     * 交易失败处理
     */
    private void tradeFailedProcess(String errorCode) {
        // The handler has already cleared these. Failures also return the response code to the
        // reader for IC cards.
        sending = false;
        mc.cancel();
        if ("IC_CARD".equals(AppContext.cardType)) {
            processIcCard();
        }
        tradeFailedStatus(errorCode);
    }

    /**
     * 交易失败状态界面
     */
    private void tradeFailedStatus(String errorCode) {
        // Reloads the first layout and finds its views again, because tradeSuccessStatus or an
        // earlier call may have replaced the content view and left the old view fields detached.
        setContentView(R.layout.balance_query);
        setupView();
        balancingLayout.setVisibility(View.INVISIBLE);
        balanceResultLayout.setVisibility(View.VISIBLE);
        String transactionResultText = getResources().getString(R.string.balance_failed, errorCode);
        transactionResult.setText(transactionResultText);
        transactionResult.setTextColor(getResources().getColor(R.color.black));
    }

    @Override
    public String generateMacWithPos(String macXOR) {
        // Reset before each request so that an error from an earlier call does not abort this one.
        macFailed = false;
        // Sixteen hex zeros, that is eight zero bytes, are appended to the input before it is
        // turned into bytes for the reader.
        AppContext.landiMPOS.calculateMac(Tools.hexString2ByteArray(macXOR + "0000000000000000"),
                new BasicReaderListeners.CalcMacListener() {
            @Override
            public void onCalcMacSucc(byte[] val) {
                try {
                    // The reader's result is taken as US-ASCII text and compared as a string in
                    // the loop below.
                    oldMac = new String(val, "US-ASCII");
                } catch (UnsupportedEncodingException e) {
                }
                AppLogger.info("get mac:" + oldMac);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                AppLogger.info("计算mac失败:" + errCode + "," + errMsg);
                macFailed = true;
            }
        });
        // 等待读卡器回调返回新的 MAC
        int i = 0;
        // Polls every 200 ms for at most 101 counted waits, about 20 s. A reader result is
        // accepted only when it differs from the MAC returned last time. If none arrives, an
        // exception is thrown. Interrupted sleeps do not count toward the limit.
        while (i <= 100) {
            try {
                Thread.sleep(200);
                AppLogger.info("sleep oldMac" + oldMac + ",mac:" + mac);
                // A reader error is seen after at most one 200 ms sleep and is thrown to the
                // caller as IllegalStateException.
                if (macFailed) {
                    throw new IllegalStateException("calculate mac failed");
                }
                if (oldMac != null) {
                    // If the reader returns the same MAC as the previous call, the loop keeps
                    // waiting and ends in the timeout exception.
                    if (!oldMac.equals(mac)) {
                        mac = oldMac;

                        break;
                    }
                }
                i++;
            } catch (InterruptedException e) {
                // 被中断的等待不计入次数
            }
        }
        // i goes past 100 only when the loop ran out without reaching the break.
        if (i > 100) {
            throw new IllegalStateException("mac not returned by reader");
        }
        AppLogger.info("generate mac: " + mac);
        return mac;
    }

    @Override
    public void onClick(View v) {
        // Both ids close the result screen; any other view is ignored.
        switch (v.getId()) {
            case R.id.balance_return:
                finish();
                break;
            case R.id.main_head_back:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Shows the seconds left on the progress layout and fails the query if no result arrives
     * within the countdown.
     */
    class MyCountDown extends CountDownTimer {
        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the remainder, so 59,999 ms left shows as 59.
            long second = millisUntilFinished / 1000;
            countDown.setText(second + "");
        }

        @Override
        public void onFinish() {
            countDown.setText("0");
            if (mc != null) {
                mc.cancel();
            }
            // The worker thread is not stopped; a result that arrives later still reaches the
            // handler and replaces this screen.
            tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = true;

        // The volume keys are consumed by returning true, so they do not change the volume here.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // 音量键直接消费
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            // While the request is in flight, the back key only shows a toast.
            if (sending) {
                Tools.showToast(this, getString(R.string.trading));
            } else
                finish();
        } else {
            flag = super.onKeyDown(keyCode, event);
        }

        return flag;
    }

	@Override
	protected void onDestroy() {
		// Cancels the countdown so that onFinish does not run against a destroyed activity.
		if (mc != null) {
			mc.cancel();
		}
		handler = null;
		super.onDestroy();
	}


}
