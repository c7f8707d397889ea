/*
 * Runs a mobile-recharge payment through a QPOS card reader and shows its outcome. On creation it
 * checks the network and the Bluetooth link, starts a 60-second countdown and launches a worker
 * thread. That thread builds an ISO 8583-style message from card and order data held in
 * AppContext, then encodes, sends and decodes it. The worker never touches views: each outcome is
 * posted as a message code to the handler, which swaps the sending layout for the result layout.
 * The reader listener answers device prompts and stores each device-computed MAC in oldMac, which
 * generateMacWithPos polls. The shared sending flag blocks the back key while a request is
 * pending.
 */
package com.bramelin.mobile.qpos;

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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dspread.xpos.QPOSService;
import com.bramelin.mobile.AppLog;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.request.RequestTransBean;
import com.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.bramelin.mobile.client.business.BusinessMRImpl;
import com.bramelin.mobile.client.core1.TimeOutException;
import com.bramelin.mobile.iso8583.ExtendPayBean;
import com.bramelin.mobile.iso8583.InteractWithPos;
import com.bramelin.mobile.iso8583.PosMessageDecoder;
import com.bramelin.mobile.iso8583.PosMessageEncoder;
import com.bramelin.mobile.iso8583.UnionPayBean;
import com.bramelin.mobile.iso8583.utils.MacCheckException;
import com.bramelin.mobile.iso8583.utils.TransType;
import com.bramelin.mobile.ui.UINavi;
import com.bramelin.mobile.ui.common.MobileRechargeScreen;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.bramelin.mobile.utils.vo.NaviPage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

/**
 * Lifecycle order matters: onCreate inflates the layout, binds views and starts the business flow,
 * and onResume then registers the reader listener. The class also serves as the InteractWithPos
 * passed to the encoder and decoder, supplying device MACs through generateMacWithPos.
 */
public class QPMRTrading extends Activity implements OnClickListener, InteractWithPos{
    /**
     * Codes used as msg.what for the handler: 0 means success and the negative values are distinct
     * failure kinds. Only TRADE_FAILED also resets the reader status.
     */
    private static final int TRADE_FAILED = -1;// 充值失败
    private static final int TIME_OUT = -2;// 连接超时
    private static final int MAC_ERROR_MSG8583 = -7;// 8583mac
    private static final int MAC_ERROR_PHONE = -6;// 手机MAC错误
    private static final int TRADE_SUCCESS = 0;// 充值成功
    private static final int TRADE_AFTER_FAILED = -101;// 充值交易后失败
    private RelativeLayout sjczSendingLayout, sjczResultLayout, rl_sjcz;// 充值中，充值结果，充值状态
    private TextView countDown, sjczResult,tv_state;// 倒计时，充值结果
    private ImageView imv_sjcz;// 成功或失败标志
    /**
     * Set by the worker thread once send returns. It stays null if send threw or has not yet
     * returned, and MyCountDown.onFinish reads it to decide whether to show the pending screen.
     */
    private ResponseTransBean responseTransBean;

    /**
     * Volatile so that a value written by the reader callback is seen by the worker thread polling
     * in generateMacWithPos. mac holds the last value that method returned and oldMac the latest
     * value the device reported.
     */
    private volatile String mac = null;
    private volatile String oldMac = null;
    /**
     * Registered with the shared reader in onResume, so device callbacks reach this screen.
     */
    private QPOSService.QPOSServiceListener listener = new MyQPOSServiceListener();
    /**
     * Most callbacks are left empty. Only the prompts the reader needs answered to continue are
     * handled, along with the MAC result and the batch and reversal data checks.
     */
    class MyQPOSServiceListener implements QPOSService.QPOSServiceListener {

        @Override
        public void onQposIdResult(Hashtable<String, String> posIdTable) {
        }

        @Override
        public void onQposInfoResult(Hashtable<String, String> posInfoTable) {
        }

        @Override
        public void onDoTradeResult(QPOSService.DoTradeResult result,
                Hashtable<String, String> decodeData) {
        }

        @Override
        public void onRequestSetAmount() {
            // Strips leading zeros from the stored amount, so "000000001000" becomes "1000". An
            // all-zero amount becomes the empty string.
            String replaceAll_amount = AppContext.amount.replaceAll("^(0+)", "");
            // Passes the trimmed amount with the transaction type GOODS and currency code "156".
            AppContext.qpos.setAmount(replaceAll_amount,"", "156", QPOSService.TransactionType.GOODS);

        }

        @Override
        public void onRequestSelectEmvApp(ArrayList<String> appList) {
            // Always picks the application at index 0, whatever the list contains.
            AppContext.qpos.selectEmvApp(0);
        }

        @Override
        public void onRequestOnlineProcess(String tlv) {
        }

        @Override
        public void onPinKey_TDES_Result(String result) {
        }

        @Override
        public void onGetPosComm(int command, String data, String extra) {
        }

        @Override
        public void onBluetoothBonding() {
        }

        @Override
        public void onBluetoothBonded() {
        }

        @Override
        public void onUpdateMasterKeyResult(boolean isSuccess,
                Hashtable<String, String> resultTable) {
        }

        @Override
        public void onRequestWaitingUser() {
        }

        @Override
        public void onRequestTransactionResult(QPOSService.TransactionResult transactionResult) {
        }

        @Override
        public void onRequestTransactionLog(String log) {
        }

        @Override
        public void onRequestTime() {
            // Formats the current time as fourteen digits (year, month, day, hour, minute and
            // second) in the default locale.
            String terminalTime = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
            AppContext.qpos.sendTime(terminalTime);

        }

        @Override
        public void onRequestSignatureResult(byte[] signature) {
        }

        @Override
        public void onRequestSetPin() {
            // Replies with the fixed string "000000" without prompting the user.
            AppContext.qpos.sendPin("000000");

        }

        @Override
        public void onRequestQposDisconnected() {
        }

        @Override
        public void onRequestQposConnected() {
        }

        @Override
        public void onRequestNoQposDetected() {
        }

        @Override
        public void onRequestIsServerConnected() {
            // Always reports the server as connected, so the reader does not stop at this step.
            AppContext.qpos.isServerConnected(true);

        }

        @Override
        public void onRequestFinalConfirm() {
            // Always confirms, so the reader never waits for the user at the final confirmation.
            AppContext.qpos.finalConfirm(true);

        }

        @Override
        public void onRequestDisplay(QPOSService.Display display) {
        }

        @Override
        public void onRequestCalculateMac(String calMac) {
            byte[] temp1 = QPOSUtil.HexStringToByteArray(calMac);
            byte[] temp2 = QPOSUtil.bcd2asc(temp1);
            QPOSUtil.byteArray2Hex(temp2);
            // Keeps only the first eight characters; a value shorter than eight characters makes
            // substring throw. generateMacWithPos picks up this field as the reply to its
            // calcMacSingleAll request.
            oldMac = calMac.substring(0, 8);

        }

        @Override
        public void onRequestBatchData(String batchData) {
            byte[] ICData = QPOSUtil.HexStringToByteArray(batchData);
            // A null from the hex conversion is reported as a post-trade failure carrying the E531
            // device message. Valid data triggers no further action here.
            if (ICData==null){
                UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,getString(R.string.error_call_dev,":E531")+getString(R.string.error_conform_order));
            }
        }

        @Override
        public void onReturnSetMasterKeyResult(boolean isSuccess) {
        }

        @Override
        public void onReturnGetPinResult(Hashtable<String, String> result) {
        }

        @Override
        public void onReturnDownloadRsaPublicKey(HashMap<String, String> keyMap) {
        }

        @Override
        public void onReturnCustomConfigResult(boolean isSuccess, String result) {
        }

        @Override
        public void onReturnBatchSendAPDUResult(
                LinkedHashMap<Integer, String> batchApduResult) {
        }

        @Override
        public void onReturnApduResult(boolean isSuccess, String apdu, int apduLen) {
        }

        @Override
        public void onLcdShowCustomDisplay(boolean isSuccess) {
        }

        @Override
        public void onError(QPOSService.Error error) {
        }

        @Override
        public void onEmvICCExceptionData(String tlv) {
        }

        @Override
        public void onBluetoothBondTimeout() {
        }

        @Override
        public void onBluetoothBondFailed() {
        }

        @Override
        public void onUpdatePosFirmwareResult(
                QPOSService.UpdateInformationResult result) {
        }

        @Override
        public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult result) {
        }

        @Override
        public void onReadBusinessCardResult(boolean isSuccess, String content) {
        }

        @Override
        public void onGetInputAmountResult(boolean isSuccess, String amount) {
        }

        @Override
        public void onGetCardNoResult(String cardNo) {
        }

        @Override
        public void onConfirmAmountResult(boolean confirmed) {
        }

        @Override
        public void onCbcMacResult(String result) {
        }

        @Override
        public void onWriteBusinessCardResult(boolean isSuccess) {
        }

        @Override
        public void onSetParamsResult(boolean isSuccess,
                Hashtable<String, Object> resultTable) {
        }

        @Override
        public void onReturnSetSleepTimeResult(boolean isSuccess) {
        }

        @Override
        public void onReturnReversalData(String reversalData) {
            byte[] ICData = QPOSUtil.HexStringToByteArray(reversalData);
            // Same check as for batch data: unconvertible reversal data is reported as a
            // post-trade failure.
            if (ICData==null){
                UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,getString(R.string.error_call_dev,":E531")+getString(R.string.error_conform_order));
            }
        }

        @Override
        public void onReturnPowerOnNFCResult(boolean isSuccess, String ksn,
                String atr, int atrLen) {
        }

        @Override
        public void onReturnPowerOnIccResult(boolean isSuccess, String ksn,
                String atr, int atrLen) {
        }

        @Override
        public void onReturnPowerOffNFCResult(boolean isSuccess) {
        }

        @Override
        public void onReturnPowerOffIccResult(boolean isSuccess) {
        }

        @Override
        public void onReturnNFCApduResult(boolean isSuccess, String apdu, int apduLen) {
        }

        @Override
        public void onReturniccCashBack(Hashtable<String, String> result) {
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must be set before setupView looks up views, and the views must exist before
        // startBusiness runs, because its failure branches update them at once.
        setContentView(R.layout.sjcz_sending_layout);
        setupView();
        startBusiness();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume so the reader keeps reporting to this activity after returning from
        // another screen.
        AppContext.qpos.initListener(listener);

    }

    private void setupView() {
        sjczSendingLayout = (RelativeLayout) findViewById(R.id.sjcz_ing_layout);
        sjczResultLayout = (RelativeLayout) findViewById(R.id.sjcz_result_layout);
        countDown = (TextView) findViewById(R.id.second_change);
        sjczResult = (TextView) findViewById(R.id.sjcz_result_001);
        tv_state = (TextView)findViewById(R.id.tv_state);
        imv_sjcz = (ImageView) findViewById(R.id.imv_sjcz);
        rl_sjcz = (RelativeLayout) findViewById(R.id.rl_sjcz);
        findViewById(R.id.swipe_continue).setOnClickListener(this);
        findViewById(R.id.result_back).setOnClickListener(this);
    }

    /**
     * Starts true, so the back key is blocked until some outcome or a precheck failure clears it.
     */
    private boolean sending = true; // 充值状态

    private void startBusiness() {
        // The network is checked first and then the reader link. Either failure shows the result
        // layout immediately, and mc stays null because no countdown is started.
        if (Tools.isNetAvail(this)) {
            if (Tools.checkBtLink(DevizeType.Qpos)) {
                // 60000 ms in total with a tick each 1000 ms; onTick shows the remaining whole
                // seconds.
                mc = new MyCountDown(60000, 1000);
                mc.start();
                sending = true;
                // The send runs off the main thread because it blocks on the network and on MAC
                // polling. A leaked exception is posted as TRADE_FAILED with ":E45".
                new Thread() {
                    public void run() {
                        try {
                            sendTradeData();
                        } catch (Exception e) {
                            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E45");
                        }
                    };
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
     * Reports every outcome through the handler rather than by return or throw. Transport timeout,
     * MAC check errors and any other exception each map to their own message code.
     */
    private void sendTradeData() {
        try {
            UnionPayBean unionPayBean = new UnionPayBean();
            unionPayBean.setAmount(AppContext.amount);
            unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
            // The entry mode depends on card type and on whether the PIN block equals the all-F
            // string: magnetic gives "022" or "021", IC gives "052" or "051". Only in the
            // non-all-F case are the PIN and security control info set. Any other card type sets
            // no entry mode.
            if ("MAGNETIC_CARD".equals(AppContext.cardType)){
                if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)){
                    unionPayBean.setPosEntryModeCode("022");
                }else{
                    unionPayBean.setPosEntryModeCode("021");
                    unionPayBean.setPin(AppContext.pinBlock);
                    unionPayBean.setSecurityControlInfo("2000000000000000");//security_information
                }
            }else if ("IC_CARD".equals(AppContext.cardType)){
                if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)){
                    unionPayBean.setPosEntryModeCode("052");
                }else{
                    unionPayBean.setPosEntryModeCode("051");
                    unionPayBean.setPosPinCaptureCode("12");//pos
                    unionPayBean.setPin(AppContext.pinBlock);
                    unionPayBean.setSecurityControlInfo("2000000000000000");//security_information
                }
                // These fields are set only for IC cards: PAN, expiry, sequence number, field-55
                // chip data and fixed condition values.
                unionPayBean.setPan(AppContext.debitCardNoField2);
                unionPayBean.setDateExpiration(AppContext.validity);
                unionPayBean.setCardSequenceNumber(AppContext.panSerial);
                unionPayBean.setICSystemRelated(AppContext.field55);
                unionPayBean.setNetMngInfoCode("000");
                unionPayBean.setTerminalAbility("5");
                unionPayBean.setCardConditionCode("0");
                AppLog.info("23---IC card data set");
            }
            // Set for every card type, including the phone number in field 48 and the recharge id
            // as retrieval reference.
            unionPayBean.setPosConditionCode("00");
            unionPayBean.setTrack2(AppContext.track2Data);
            unionPayBean.setRetrievalReferenceNumber(AppContext.rechargeId);
            unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
            unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
            unionPayBean.setAdditionalData48(AppContext.phonenumber);
            unionPayBean.setCurrencyCode("156");



            unionPayBean.setProcessCode("003000");//process_code
            unionPayBean.setMsgTypeCode("22"); // 22:手机充值
            unionPayBean.setBatchNo(AppContext.batchNo);

            ExtendPayBean extendPayBean = new ExtendPayBean();
            extendPayBean.setUnionPayBean(unionPayBean);
            extendPayBean.setTransType(TransType.MOBILE_CHARGE);

            // Passes this activity so the encoder can obtain device MACs through InteractWithPos.
            byte[] sendData = PosMessageEncoder.encoding(extendPayBean,this);

            // Wraps the encoded bytes with the device id, login key, MAC key and operator code for
            // the transport layer.
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(sendData);

            BusinessMRImpl businessMRImpl = new BusinessMRImpl();
            // Blocks until the server replies. A timeout surfaces as TimeOutException, caught
            // below.
            responseTransBean = businessMRImpl.send(requestTransBean);

            // There are two result layers: the outer response code comes from the transport, the
            // inner one from the decoded 8583 reply. Only when both are "00" is success posted.
            if ("00".equals(responseTransBean.responseCode)) { // 请求成功
                UnionPayBean resUnionBean = PosMessageDecoder.decoding(responseTransBean.msg8583,this); // 解析
                if ("00".equals(resUnionBean.responseCode)) {
                    handler.sendEmptyMessage(TRADE_SUCCESS); // 充值成功
                } else {
                    // Maps the inner code to display text through msgCodeMap under CodeType.RCG.
                    String errorMsg = AppContext.msgCodeMap.getByCode(resUnionBean.getResponseCode(), CodeType.RCG);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg); // 充值失败
                }
            } else { // 充值交易后失败
                // Outer codes other than "00", "01", "02" and "10" are shown as a failure at once.
                if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)) {
                    // Outer codes "01" and "02" both show the phone-MAC error text.
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED,getString(R.string.error_phone_mac)); // 手机MAC错误
                } else if ("10".equals(responseTransBean.responseCode)) { // 已超时
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_trade_time_out));
                } else {
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
                }
            }
        } catch (TimeOutException e) {
            // Posted without a message object; the handler chooses the text for TIME_OUT itself.
            UIHelper.sendMsgToHandler(handler, TIME_OUT); // 超时
        } catch (MacCheckException e) {
            // An errorType of 1 means a phone MAC error. Every other value is treated as an 8583
            // MAC error.
            if (1 == e.errorType) { // 手机MAC错误
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception e) {
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
        }
    }

    /**
     * Built on the main thread, so handleMessage runs there and may touch views. It clears sending
     * first, so after any outcome the back key leaves the screen.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            sending = false; // 失败或成功
            switch (msg.what) {
                case TRADE_SUCCESS: // 充值成功
                    tradeSuccessStatus();
                    break;
                case MAC_ERROR_MSG8583: //8583mac验证
                    tradeFailedStatus(getString(R.string.error_trade,getString(R.string.error_msg_8583_mac)));
                    break;
                case MAC_ERROR_PHONE: // 手机MAC错误
                    tradeFailedStatus(getString(R.string.error_trade,getString(R.string.error_phone_mac)));
                    break;
                case TIME_OUT: // 连接超时
                    tradeFailedStatus(getString(R.string.error_operator_timeout,getString(R.string.error_net)));
                    break;
                case TRADE_FAILED:// 充值失败
                    // Only this case resets the reader status. TRADE_AFTER_FAILED shows its
                    // message without a reset.
                    AppContext.qpos.resetPosStatus();
                    // A null object becomes the empty string before it is placed into the failure
                    // template.
                    String errorMsg = msg.obj == null ? "" : (String) msg.obj;

                    tradeFailedStatus(errorMsg);
                    break;
                case TRADE_AFTER_FAILED: //充值交易后失败
                    String errorStr = msg.obj == null ? "" : (String) msg.obj;
                    tradeFailedStatus(errorStr);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * @Title: tradeSuccessStatus
     * @Description: 交易成功
     */
    private void tradeSuccessStatus() {
        // Cancelling the countdown stops onFinish from later replacing this result with the
        // pending screen.
        sending = false;
        if (mc != null)
            mc.cancel();
        sjczSendingLayout.setVisibility(View.INVISIBLE);
        sjczResultLayout.setVisibility(View.VISIBLE);
        tv_state.setText("预计10分钟到帐，充值高峰可能会有延迟");
        imv_sjcz.setBackgroundResource(R.drawable.suc);
        sjczResult.setText(R.string.sjcz_pay_result_ok);
        sjczResult.setTextColor(getResources().getColor(R.color.login_orange));
        rl_sjcz.setBackgroundResource(R.drawable.traded_success_bg);
    }

    /**
     * @Title: tradeFailedStatus
     * @Description: 交易失败
     */
    private void tradeFailedStatus(String errorMsg) {
        sending = false;
        if (mc != null)
            mc.cancel();
        sjczSendingLayout.setVisibility(View.INVISIBLE);
        sjczResultLayout.setVisibility(View.VISIBLE);
        // Empty or null text becomes "", which is then inserted into the cz_result_failed
        // template; the template alone is shown in that case.
        errorMsg = TextUtils.isEmpty(errorMsg) ? "" : errorMsg;
        errorMsg = getString(R.string.cz_result_failed, errorMsg);
        sjczResult.setText(errorMsg);
        tv_state.setVisibility(View.INVISIBLE);
        imv_sjcz.setBackgroundResource(R.drawable.wrong);
        sjczResult.setTextColor(getResources().getColor(R.color.black));
        rl_sjcz.setBackgroundResource(R.drawable.check_blank_bg);
    }
    /**
     * Used on countdown expiry. It shows the success styling with the hint text and hides the
     * icon. It clears sending, so the back key leaves the screen.
     */
    private void tradeFailedStatusCZZ(String errorMsg) {
        // Also shows the in-progress text on the reader's own display.
        AppContext.DisplayDev("充值中...");
        sending = false;
        if (mc != null)
            mc.cancel();
        sjczSendingLayout.setVisibility(View.INVISIBLE);
        sjczResultLayout.setVisibility(View.VISIBLE);
        errorMsg = TextUtils.isEmpty(errorMsg) ? "" : errorMsg;
        sjczResult.setText(R.string.sjcz_pay_result_ok);
        tv_state.setText(errorMsg);
        imv_sjcz.setVisibility(View.GONE);
        sjczResult.setTextColor(getResources().getColor(R.color.login_orange));
        rl_sjcz.setBackgroundResource(R.drawable.traded_success_bg);
    }

    @Override
    public void onClick(View v) {
        Intent i;
        switch (v.getId()) {
            case R.id.swipe_continue:// 继续充值
                // Opens a new recharge screen, resets the reader for the next swipe and closes
                // this one.
                i = new Intent(QPMRTrading.this, MobileRechargeScreen.class);
                startActivity(i);
                Tools.resetDevice(DevizeType.Qpos);
                finish();
                break;
            case R.id.result_back: // 返回
                i = new Intent(this, UINavi.class);
                // whichPage is set before UINavi starts so that it opens on the tool page.
                AppContext.whichPage = NaviPage.TOOL;
                startActivity(i);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Defaults to true, so the volume keys are consumed and do nothing. Only unlisted keys go
        // to the superclass.
        boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN: // 音量减
                break;
            case KeyEvent.KEYCODE_VOLUME_UP: // 音量加
                break;
            case KeyEvent.KEYCODE_BACK: // 返回
                // While a request is pending, the back key only shows a toast and the screen
                // stays.
                if (sending) {
                    Tools.showToast(this, getString(R.string.trading));
                } else {
                    Intent i = new Intent(this, UINavi.class);
                    AppContext.whichPage = NaviPage.TOOL;
                    startActivity(i);
                    finish();
                }
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

    private MyCountDown mc;
    /**
     * Drives the on-screen seconds counter. It is cancelled by every result path, so onFinish runs
     * only if no result arrived within 60 seconds.
     */
    class MyCountDown extends CountDownTimer {

        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the remainder: 45500 ms shows as "45".
            long mi = millisUntilFinished / 1000;
            countDown.setText("" + mi);
        }

        @Override
        public void onFinish() {
            countDown.setText("0");
            if (mc != null)
                mc.cancel();
            // The pending screen is shown only if a response with a non-empty outer code was
            // stored. Otherwise the sending layout stays at "0".
            if(responseTransBean != null && !TextUtils.isEmpty(responseTransBean.responseCode))
                tradeFailedStatusCZZ("请致电客服查询最终状态");
        }
    }

    @Override
    public String generateMacWithPos(String macXORSource) {
        // Converts the hex source to bytes, runs QPOSUtil.ecb, and asks the reader to compute the
        // MAC over the hex result. The answer arrives only via onRequestCalculateMac, so this
        // blocks the calling worker thread while polling every 200 ms for up to 101 rounds, about
        // 20 seconds. If no new value appears, it throws.
        byte[] bs = Tools.hexString2ByteArray(macXORSource);
        byte[] ecb = QPOSUtil.ecb(bs);
        String xorMac = QPOSUtil.byteArray2Hex(ecb);
        AppContext.qpos.calcMacSingleAll(xorMac, 5);
        // 等待设备回调 onRequestCalculateMac 返回新的MAC
        int i = 0;
        while (i <= 100) {
            try {
                Thread.sleep(200);
                // A value counts as new only if it differs from mac, the value returned by the
                // previous call. On the first call mac is null, so any non-null oldMac is
                // accepted.
                if (oldMac == null || oldMac.equals(mac)) {
                    i++;
                    continue;
                }
                // Recording the accepted value in mac makes the next call wait for a value that
                // differs from this one.
                mac = oldMac;
                break;
            } catch (InterruptedException e) {
                // An interrupt during sleep clears sending and repeats the round without counting
                // it.
                sending = false;
            }
        }
        // i passes 100 only when all 101 rounds ended without a new value.
        if (i > 100) {
            throw new IllegalStateException("no MAC from device");
        }
        return mac;
    }
    @Override
    protected void onDestroy() {
        // Cancelling here stops the timer from updating views after the activity is destroyed.
        if (mc != null)
            mc.cancel();
        handler = null;
        super.onDestroy();
    }
}
