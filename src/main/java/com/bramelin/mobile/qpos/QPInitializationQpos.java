/*
 * Runs the start-up sequence for a Bluetooth card terminal held in AppContext.qpos: a parameter
 * update against the server, an optional master-key injection, a sign-in exchange, a work-key
 * download to the device, and a write of the batch and trace numbers back to it. Network calls run
 * on short-lived worker threads and report to the handler as message codes. Device steps are
 * started by calls on AppContext.qpos and resume in MyQPOSServiceListener callbacks, so the chain
 * alternates between the two. The initing flag gates both the handler and the callbacks: once a
 * result screen is shown or the user backs out, later messages and callbacks are dropped. A failed
 * work-key update, or sign-in response 96 or 97, can rerun the parameter update with master-key
 * injection, counted by injectMkNum.
 */
package com.bramelin.mobile.qpos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dspread.xpos.QPOSService;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.AppLogger;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.request.RequestTransBean;
import com.bramelin.mobile.client.bean.request.RequestUpdateParamBean;
import com.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseUpdateParamBean;
import com.bramelin.mobile.client.business.BusinessTransImpl;
import com.bramelin.mobile.client.business.BusinessUpdateParamsImpl;
import com.bramelin.mobile.client.core1.TimeOutException;
import com.bramelin.mobile.iso8583.ExtendPayBean;
import com.bramelin.mobile.iso8583.PosMessageDecoder;
import com.bramelin.mobile.iso8583.PosMessageEncoder;
import com.bramelin.mobile.iso8583.UnionPayBean;
import com.bramelin.mobile.iso8583.utils.MacCheckException;
import com.bramelin.mobile.iso8583.utils.TransType;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.bramelin.mobile.utils.vo.DevizeInfo;
import com.bramelin.mobile.utils.vo.DevizeMode;
import com.bramelin.mobile.utils.vo.DevizeType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

/**
 * Screen shown during terminal initialisation. It holds the step state for one run and shows
 * either the progress layout or, through initResultStatus, a result layout.
 */
public class QPInitializationQpos extends Activity {
    /**
     * Handler message codes. Positive values advance or finish the chain. Negative ones end it
     * with a result screen, except SIGN_IN_FAILED_NEED_MK, which triggers a master-key retry.
     * Failure messages carry their text in msg.obj.
     */
    private static final int OPERATE_SUCCESS = 100;
    private static final int OPERATE_FAILED = -100;
    private static final int UPDATE_ARGS_SUCCESS = 1;
    private static final int UPDATE_ARGS_FAILED = -1;
    private static final int SIGN_IN_SUCCESS = 2;
    private static final int SIGN_IN_FAILED = -2;
    private static final int SIGN_IN_FAILED_NEED_MK = -3;

    /**
     * encMasterMsg comes from a successful parameter update and is injected only on a retry.
     * pinKey and macKey are the two halves of the sign-in response's switching data and are
     * consumed by processSignIn.
     */
    private String encMasterMsg, pinKey, macKey;
    private Button backBtn;
    private TextView initLabel;
    /**
     * Batch number from the sign-in response. processBatchNo compares it with AppContext.batchNo,
     * and it is written into the device's merchant ID field.
     */
    private String responseBatchNo;
    /**
     * Starts at 1 and is raised by each SIGN_IN_FAILED_NEED_MK message; retries run at 2 and 3,
     * and the next such message ends the run. buildSigninData stops asking for a retry once this
     * reads 3.
     */
    private int injectMkNum = 1;//密钥注入次数，最多3次
    /**
     * Set by each failure case in the handler; initResultStatus reads it together with its success
     * argument.
     */
    private boolean showLink = false;
    /**
     * Sent to the Bluetooth search screen both as the request code and as an extra, and checked
     * again in onActivityResult.
     */
    public static final int REQUEST_CODE = 904830; // 标识 是否返回的 requestCode

    /**
     * Only QPOS_STEP_GET_BATCN_NO is acted on. onQposIdResult builds the sign-in request only when
     * this step is current, and startSignIn sets it before asking for the device ID.
     */
    enum QPOS_STEP { QPOS_STEP_GET_INIT, QPOS_STEP_GET_QPOSID, QPOS_STEP_GET_BATCN_NO }
    // 当前 QPOS 的操作步骤
    public QPOS_STEP qpos_step = QPOS_STEP.QPOS_STEP_GET_INIT;
    
    /**
     * True from creation until a result screen is shown or the user leaves. While false, the
     * handler ignores every message and the device callbacks skip their next step.
     */
    private boolean initing = true;
    /**
     * "1" (first run) makes a successful parameter update go straight to sign-in. "0", set by
     * redoUpdateArgs, makes it inject the new master key first. The value is also sent to the
     * server in the update request.
     */
    private String needUpdateMasterKey = "1";//是否需要更新密钥，默认需要更新密钥

    /**
     * One listener instance, registered with the shared AppContext.qpos in onCreate and again in
     * onResume.
     */
    private QPOSService.QPOSServiceListener listener = new MyQPOSServiceListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.initialization_layout);

        setupViews();
        AppLogger.info("A19初始化开始");

        // Attach the listener before any device call, so callbacks from the device reach this
        // screen.
        AppContext.qpos.initListener(listener);

        // Initialisation starts right away only when the Bluetooth link check passes and a serial
        // number is stored. Otherwise it waits for the search screen to return through
        // onActivityResult.
        if (Tools.checkBtLink(DevizeType.Qpos) && !"".equals(AppContext.getSn())) {
            startInit();
        } else {
            // 打开蓝牙搜索界面
            Intent intent = new Intent(this, QPBtSearchQpos.class);
            intent.putExtra("REQUEST_CODE", REQUEST_CODE);
            startActivityForResult(intent, REQUEST_CODE);
        }
    }

    /** 启动参数更新或签到 */
    private void startInit() {
        // Network work runs off the main thread. Every result, including an unexpected exception,
        // returns through the handler.
        new Thread() {
            public void run() {
                try {
                    // A stored parameter-update success skips straight to sign-in. A sign-in
                    // response of 03 clears that flag, so the next run updates again.
                    if (!AppContext.isUpdateArgsSucc()) {
                        needUpdateMasterKey = "1";
                        updateArgs();// 参数更新
                    } else {
                        startSignIn();// 开始签到
                    }
                } catch (Exception e) {
                    // 参数设置异常
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev,":E07"));
                }
            }
        }.start();
    }

    /** 密钥注入重试 */
    private void redoUpdateArgs() {
        new Thread() {
            public void run() {
                // Marks this as a retry, so that the UPDATE_ARGS_SUCCESS path injects the new
                // master key before signing in again.
                needUpdateMasterKey = "0";
                updateArgs();
            }
        }.start();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Registering again on each resume points the shared device's callbacks back to this
        // screen, for example after the Bluetooth search screen returns.
        AppContext.qpos.initListener(listener);
    }

    /** 调用服务器接口更新参数 */
    private void updateArgs() {
        try {
            RequestUpdateParamBean requestUpdateParamBean = new RequestUpdateParamBean();
            requestUpdateParamBean.field5 = AppContext.getDevUniqueID();
            requestUpdateParamBean.loginKey = AppContext.getLoginKey();
            requestUpdateParamBean.macKey = AppContext.getMacKey();
            requestUpdateParamBean.operatorCode = AppContext.getOperatorCode();
            // Serial number and the master-key flag go into the request body; the server's answer
            // decides the next step.
            requestUpdateParamBean.setData(AppContext.getSn(),needUpdateMasterKey);

            BusinessUpdateParamsImpl businessUpdateParamsImpl = new BusinessUpdateParamsImpl();
            ResponseUpdateParamBean responseUpdateParamBean = businessUpdateParamsImpl.send(requestUpdateParamBean);
            // Only "00" counts as success. It keeps the encrypted master key for a possible
            // injection and stores the terminal and shop codes, which buildSigninData later puts
            // into the sign-in request.
            if ("00".equals(responseUpdateParamBean.responseCode)) {
                encMasterMsg = responseUpdateParamBean.masterKeyValue;
                AppContext.setTerminalCode(QPInitializationQpos.this,responseUpdateParamBean.terminalCode);
                AppContext.setStoreCode(QPInitializationQpos.this,responseUpdateParamBean.shopCode);
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_SUCCESS);
            }else if("01".equals(responseUpdateParamBean.responseCode)){
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,getString(R.string.login_overdue));
            }else if("02".equals(responseUpdateParamBean.responseCode)){
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,getString(R.string.error_request, getString(R.string.error_phone_mac)));
            }else if("03".equals(responseUpdateParamBean.responseCode)){
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.params_update_failed_01));
            }else if("04".equals(responseUpdateParamBean.responseCode)){
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.params_update_failed_02));
            }else if("05".equals(responseUpdateParamBean.responseCode)){
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.params_update_failed_03));
            }else {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, "01?" + responseUpdateParamBean.responseCode);
            }
        } catch (TimeOutException e) {
            UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.network_not_connected));
        } catch (MacCheckException e) {
            // errorType 1 and any other value map to two different messages.
            if(1 == e.errorType){
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.error_phone_mac));
            }else{
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.error_msg_8583_mac));
            }
        } catch (Exception e) {
            // Other exceptions report a fixed code without the exception text, unlike
            // buildSigninData, which appends the message.
            UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, ":E071");
        }
    }

    /** 参数更新成功后，签到或注入主密钥 */
    private void processUpdateArgs() {
        new Thread() {
            public void run() {
                try {
                    // With the first-run flag the master key is not injected and sign-in starts
                    // directly. On a retry the key is injected, and its callback,
                    // onReturnSetMasterKeyResult, starts sign-in.
                    if("1".equals(needUpdateMasterKey)){
                        startSignIn();// 开始签到
                    }else{
                        injectMasterKey(); //注入主密钥
                    }
                } catch (Exception e) {
                    // 参数设置异常
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev,":E08"));
                }
            }
        }.start();
    }

    /**
     * Runs processSignIn on a worker thread after SIGN_IN_SUCCESS, mapping any exception to
     * OPERATE_FAILED.
     */
    private void startProcessSignIn() {
        new Thread() {
            public void run() {
                try {
                    processSignIn();// 签到
                } catch (Exception e) {
                    // 参数设置异常
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev,":E09"));
                }
            }
        }.start();
    }

    /**
     * Downloads the PIN and MAC work keys received at sign-in to the device; the outcome arrives
     * in onRequestUpdateWorkKeyResult.
     */
    protected void processSignIn() {
        // keyProcess inserts 16 zeros after the first 16 hex characters. For a 40-character key,
        // the hex text is therefore its first 16 characters, then 16 zeros, then the remaining 24.
        // The first 32 characters form the key and the next 8 the check value, which needs a key
        // of at least 24 characters.
        byte[] mac = keyProcess(macKey);
        byte[] pin = keyProcess(pinKey);

        // 下载 mac、pin 工作密钥
        String str_pin = QPOSUtil.byteArray2Hex(pin);
        String str_mac = QPOSUtil.byteArray2Hex(mac);

        String sb_mac = str_mac.substring(0, 32);
        String sb_mac_check = str_mac.substring(32, 40);

        String sb_pin = str_pin.substring(0, 32);
        String sb_pin_check = str_pin.substring(32, 40);
        // The MAC key part is kept in tck and saved to AppContext only after the device reports a
        // successful update.
        tck = sb_mac;
        // The PIN key and its check value fill the first two key slots and the MAC key the third.
        // Each 8-character check value is padded with eight zeros to 16 characters.
        AppContext.qpos.udpateWorkKey(sb_pin, sb_pin_check + "00000000", sb_pin, sb_pin_check + "00000000", sb_mac, sb_mac_check + "00000000", 0, 5);
    }
    /**
     * MAC key text from the last processSignIn, read by onRequestUpdateWorkKeyResult.
     */
    String tck = "";

    /** 处理当前的批次号 */
    public void processBatchNo() {
        // 批次号变化时重置流水号，否则流水号加一
        if (!AppContext.batchNo.equals(responseBatchNo)) {
            // Runs after a successful work-key download. A new batch from the server restarts the
            // trace number at 000001, and both are stored on the device.
            AppContext.systemTrackingNumber = "000001";
            AppContext.batchNo = responseBatchNo;
            writeBatchNo(responseBatchNo);
        } else {
            // Same batch: the trace number read from the device is advanced by one. For example,
            // "000041" is parsed to 41, and 42 is passed to Tools.formatSystemTrackingNo, then
            // written back.
            AppContext.systemTrackingNumber = Tools.formatSystemTrackingNo(Integer.parseInt(AppContext.systemTrackingNumber)+1);
            writeSystemNo(AppContext.systemTrackingNumber);
        }
    }

    /**
     * Packs the batch number, the trace number and a "000" suffix into the device's merchant ID
     * field as hex of their bytes. With six-character batch and trace numbers that is 15
     * characters, and onQposIdResult later reads characters 0–6 and 6–12 back.
     */
    private void writeBatchNo(String formatBatchNo) {
        String merchantID = formatBatchNo + AppContext.systemTrackingNumber + "000";
        // 签到存储
        AppContext.qpos.setMerchantID(QPOSUtil.byteArray2Hex(merchantID.getBytes()), 5);
    }

    /**
     * Same layout as writeBatchNo, built from responseBatchNo, which processBatchNo has just found
     * equal to the stored batch.
     */
    private void writeSystemNo(String systemNo) {
        String merchantID = responseBatchNo + AppContext.systemTrackingNumber + "000";
        // 签到存储
        AppContext.qpos.setMerchantID(QPOSUtil.byteArray2Hex(merchantID.getBytes()), 5);
    }

    /** 注入主密钥 */
    public void injectMasterKey() {
        // Uses the same key layout as processSignIn: the first 32 hex characters are the key, and
        // the next 8, padded with eight zeros, are the check value. The device answers in
        // onReturnSetMasterKeyResult.
        byte[] mk = keyProcess(encMasterMsg);
        String mkHex = QPOSUtil.byteArray2Hex(mk);
        String key = mkHex.substring(0, 32);
        String checkValue = mkHex.substring(32, 40) + "00000000";
        AppContext.qpos.setMasterKey(key, checkValue, 0, 5);
    }

       // 同时获取 终端id
    private void startSignIn() {
        // Set before the request, so that onQposIdResult goes on to build the sign-in packet. The
        // ID result also reloads the batch and trace numbers that the packet uses.
        qpos_step = QPOS_STEP.QPOS_STEP_GET_BATCN_NO;
        // 获取 终端id
        AppContext.qpos.getQposId();
    }

    /** 构建 签到包 */
    public void buildSigninData() {
        // Runs on a worker thread started by onQposIdResult. The trace and batch numbers read from
        // the device there go into the request; the terminal and shop codes come from the last
        // parameter update.
        try {
            ExtendPayBean extendPayBean = new ExtendPayBean();
            UnionPayBean unionPayBean = new UnionPayBean();
            extendPayBean.setTransType(TransType.SIGN_IN);
            unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
            unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
            unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
            unionPayBean.setMsgTypeCode("00");
            unionPayBean.setBatchNo(AppContext.batchNo);
            unionPayBean.setNetMngInfoCode("001");
            unionPayBean.setOperator("01 ");
            extendPayBean.setUnionPayBean(unionPayBean);
            // The ISO 8583 message is encoded first, then wrapped in the server request with the
            // same login and MAC credentials as the parameter update.
            byte[] reqData = PosMessageEncoder.encoding(extendPayBean, null);
            BusinessTransImpl businessTransImpl = new BusinessTransImpl();
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(reqData);

            ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);
            // There are two layers of response code: the outer one from the server wrapper and the
            // inner one from the decoded 8583 message. Both must be "00" for success.
            if ("00".equals(responseTransBean.responseCode)) {// 获取响应包
                UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(responseTransBean.msg8583, null);
                if("00".equals(resUnionPayBean.getResponseCode())){
                    responseBatchNo = resUnionPayBean.getBatchNo();
                    // 后台返回的 pinkey + macKey
                    String switchData = resUnionPayBean.getSwitchingData();
                    // The switching data is split in half. For 80 characters, pinKey takes 0–40
                    // and macKey 40–80; with an odd length, macKey gets the extra character.
                    int lenLength = switchData.length() /2 ;
                    // 拿到 pinkey
                    pinKey = switchData.substring(0, lenLength).toString();
                    // 拿到 macKey
                    macKey = switchData.substring(lenLength,switchData.length());
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_SUCCESS);
                }else if("97".equals(resUnionPayBean.getResponseCode()) || "96".equals(resUnionPayBean.getResponseCode())){
                    if(injectMkNum==3){//重试次数已用完
                        UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,getString(R.string.bind_dev_delay10));
                    }else{
                        UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
                    }
                }else if("03".equals(resUnionPayBean.getResponseCode())){
                    // Clears the stored update success, so the next initialisation starts from the
                    // parameter update again.
                    AppContext.setUpdateArgsSucc(QPInitializationQpos.this,false);
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.init_sign_in_err_03));
                }else{
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "033?" + resUnionPayBean.getResponseCode());
                }
            } else if("01".equals(responseTransBean.responseCode)){
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.login_overdue));
            } else {
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "04f?" + responseTransBean.responseCode);
            }
        }catch (TimeOutException e) {
            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.network_not_connected));
        }catch (MacCheckException e) {
            if(1 == e.errorType){
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.error_phone_mac));
            }else{
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.error_msg_8583_mac));
            }
        } catch (Exception e) {
            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "055?"+e.getMessage());
        }
    }
    /**创建控件*/
    private void setupViews() {
        if ("A19".equals(AppContext.getQposType())) {
            ((ImageView) findViewById(R.id.title)).setImageResource(R.drawable.qpos_a14);
        } else {
            ((ImageView) findViewById(R.id.title)).setImageResource(R.drawable.qpos_a14);
        }
        initLabel = (TextView) findViewById(R.id.initialing_label);
        backBtn = (Button) findViewById(R.id.back);
        // Leaving during the run clears initing, so messages and callbacks still in flight are
        // ignored.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initing = false;
                finish();
            }
        });
    }
    /**创建不同初始化界面*/
    private void initResultStatus(boolean isSuccess, String msg) {
        // Clears initing first, so this screen is shown at most once per run. Because the layout
        // is swapped, the views are looked up again.
        initing = false;
        setContentView(R.layout.initialization_result_layout);
        if ("A19".equals(AppContext.getQposType())) {
            ((ImageView) findViewById(R.id.title)).setImageResource(R.drawable.qpos_a14);
        } else {
            ((ImageView) findViewById(R.id.title)).setImageResource(R.drawable.qpos_a14);
        }
        backBtn = (Button) findViewById(R.id.back);
        initLabel = (TextView) findViewById(R.id.initialing_label);
        initLabel.setText(msg);
        // The result screen's back button only closes the activity; initing is already false here.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (!isSuccess && showLink) {}
    }

    /**
     * Disconnects Bluetooth off the main thread; it is called only after a failed parameter
     * update.
     */
    private void closeDev() {
        new Thread() {
            public void run() {
                AppContext.qpos.disconnectBT();
            }
        }.start();
    }
    /**界面消息处理*/
    private Handler handler = new Handler() {
        // The handler is created on the main thread, so every case runs there and may touch views.
        // Worker threads and device callbacks reach the UI only through it.
        public void handleMessage(Message msg) {
            if (initing) {
                switch (msg.what) {
                    case UPDATE_ARGS_FAILED: {
                        String errorMsg = (String) msg.obj;
                        showLink = true;
                        initResultStatus(false, getString(R.string.params_update_failed,errorMsg));
                        // A failed update also clears the stored update and init flags, records a
                        // Bluetooth Qpos as the device, and disconnects it.
                        AppContext.setUpdateArgsSucc(QPInitializationQpos.this,false);
                        AppContext.setInitSuccess(QPInitializationQpos.this, false);
                        initing = false;
                        DevizeInfo devizeInfo = new DevizeInfo(DevizeType.Qpos,
                                DevizeMode.BLUETOOTH);
                        AppContext.setDeviceInfo(true, devizeInfo,
                                QPInitializationQpos.this);
                        closeDev();
                        break;
                    }
                    case OPERATE_FAILED:// 其他操作失败
                        String error = (String) msg.obj;
                        showLink = true;
                        initResultStatus(false, getString(R.string.init_failed,error));
                        // The other failure cases clear only the init flag: they leave the update
                        // flag as it is and do not disconnect.
                        AppContext.setInitSuccess(QPInitializationQpos.this, false);
                        initing = false;
                        break;
                    case SIGN_IN_FAILED: {
                        String errorMsg2 = (String) msg.obj;
                        showLink = true;
                        initResultStatus(false, getString(R.string.init_sign_in_failed,errorMsg2));
                        AppContext.setInitSuccess(QPInitializationQpos.this, false);
                        initing = false;
                        break;
                    }
                    case SIGN_IN_FAILED_NEED_MK: //签到返回96或97，重新注入主密钥
                        // Counting goes 1→2 and 2→3, each rerunning the update with master-key
                        // injection. 3→4 exceeds 3, so the run ends with a SIGN_IN_FAILED message
                        // carrying "R1".
                        injectMkNum ++;
                        if(injectMkNum > 3){//最多重试两次
                            // The failure is re-posted rather than handled inline, so it goes
                            // through the SIGN_IN_FAILED case and its result screen.
                            handler.removeMessages(SIGN_IN_FAILED_NEED_MK);
                            Message msg2 = new Message();
                            msg2.what = SIGN_IN_FAILED;
                            msg2.obj = "R1";
                            handler.sendMessage(msg2);
                        }else{
                            redoUpdateArgs();
                        }
                        break;
                    case OPERATE_SUCCESS:
                        // Final step: the success screen, plus flags marking the Qpos as the
                        // current device and initialisation as done.
                        initResultStatus(true, getString(R.string.init_success));
                        AppContext.updateOrders = true;
                        AppContext.setInitSuccess(QPInitializationQpos.this, true);
                        AppContext.setCurrDevizeType(QPInitializationQpos.this,
                                DevizeType.Qpos);
                        initing = false;
                        break;

                    case UPDATE_ARGS_SUCCESS:
                        AppLogger.info("参数更新成功了！！");
                        // Persists the update success, so a later run skips the update.
                        // processUpdateArgs then picks injection or sign-in from
                        // needUpdateMasterKey.
                        AppContext.setUpdateArgsSucc(QPInitializationQpos.this,true);
                        processUpdateArgs();
                        break;
                    case SIGN_IN_SUCCESS:
                        // The sign-in keys are now in pinKey and macKey; they are downloaded to
                        // the device on a worker thread.
                        startProcessSignIn();// 得到信息签到
                        break;
                }
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are swallowed. 4 is KeyEvent.KEYCODE_BACK, which ends the run like the back
        // button.
        if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode
                || KeyEvent.KEYCODE_VOLUME_UP == keyCode) {// 音量减键和音量加键
            return true;
        } else if (4 == keyCode) {
            this.initing = false;
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /** 蓝牙搜索返回后开始初始化 */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only this request code together with QPBtSearchQpos.RESULT_CODE starts initialisation.
        // Any other return leaves the screen idle.
        if ((requestCode == REQUEST_CODE)&&(resultCode==QPBtSearchQpos.RESULT_CODE)) {
            startInit();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*** 延迟一秒关闭界面 **/
    private void closeThisDelay() {
        // Runs finish on the main thread after 1000 ms; onDestroy's removeCallbacksAndMessages
        // cancels it if the activity is destroyed first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                QPInitializationQpos.this.finish();
            }
        }, 1000);
    }

    /**
     * Example: for a 40-character hex string, the result is its first 16 characters, then 16
     * zeros, then its last 24, decoded to bytes. The input must be at least 16 characters long.
     */
    private byte[] keyProcess(String s) {
        return Tools.hexString2ByteArray(s.substring(0, 16) + "0000000000000000" + s.substring(16, s.length()));
    }

    @Override
    protected void onDestroy() {
        // Drops the messages and runnables queued so far, including a pending closeThisDelay.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /*** QPOS 回调监听 **/
    class MyQPOSServiceListener implements QPOSService.QPOSServiceListener {
        /**
         * Only four callbacks have bodies: the work-key, parameter-write, device-ID and master-key
         * results of the initialisation chain.
         */
        @Override
        public void onRequestWaitingUser() {
        }

        @Override
        public void onReturnGetPinResult(Hashtable<String, String> result) {
        }
        /*** 断开连接回调**/
        @Override
        public void onRequestQposDisconnected() {

        }
        /***连接回调**/
        @Override
        public void onRequestQposConnected() {

        }
        /***未检测到设备回调**/
        @Override
        public void onRequestNoQposDetected() {
        }

        @Override
        public void onError(QPOSService.Error errorState) {
        }

        @Override
        public void onRequestDisplay(QPOSService.Display arg0) {
        }

        @Override
        public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult result) {
            // On success, saves the MAC key part and, if still initialising, advances the batch
            // and trace numbers. Any other result asks for a master-key retry through the handler.
            if (result == QPOSService.UpdateInformationResult.UPDATE_SUCCESS) {
                AppContext.setTck(QPInitializationQpos.this,tck);
                if (initing)
                    processBatchNo();
            } else {
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
            }
        }

        @Override
        public void onDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> decodeData) {

        }
        /***设置终端信息回调**/
        @Override
        public void onSetParamsResult(boolean result,
                                      Hashtable<String, Object> returnParams) {
            // True posts OPERATE_SUCCESS, which shows the success screen. False ends the run with
            // an error text naming this callback.
            if (result) {
                UIHelper.sendMsgToHandler(handler, OPERATE_SUCCESS);
            } else {
                UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev,":E14#")+"onSetParamsResult");
            }

        }
        /***获取终端信息回调**/
        @Override
        public void onQposIdResult(Hashtable<String, String> posIdTable) {
            // Reads the batch and trace numbers back from the merchant ID field written by
            // writeBatchNo and writeSystemNo, as characters 0–6 and 6–12. A missing or empty field
            // starts both at "000000"; a non-empty one must be at least 12 characters long.
            AppContext.qposisKeyboard = posIdTable.get("isKeyboard");
            String merchantID = posIdTable.get("merchantId");
            if (null == merchantID || "".equals(merchantID)) {
                AppContext.batchNo = "000000";
                AppContext.systemTrackingNumber = "000000";
            } else {
                String sb_pc = merchantID.substring(0, 6);
                AppContext.batchNo = sb_pc;
                String sb_ls = merchantID.substring(6, 12);
                AppContext.systemTrackingNumber = sb_ls;
            }
            AppContext.qposisKeyboard = posIdTable.get("isKeyboard");
            // 得到 终端信息，进行获取
            if (qpos_step == QPOS_STEP.QPOS_STEP_GET_BATCN_NO) {// 构建签到包
                new Thread() {
                    public void run() {
                        if (initing)
                            buildSigninData();
                    }
                }.start();
            }
        }
        @Override
        public void onQposInfoResult(Hashtable<String, String> posInfoData) {
        }

        @Override
        public void onRequestIsServerConnected() {
        }

        @Override
        public void onRequestFinalConfirm() {
        }

        @Override
        public void onRequestSetAmount() {
        }

        @Override
        public void onRequestSetPin() {
        }

        @Override
        public void onRequestSignatureResult(byte[] arg0) {
        }

        @Override
        public void onRequestTime() {
        }

        /*** 主密钥下载回调 **/
        @Override
        public void onReturnSetMasterKeyResult(boolean result) {
            AppLogger.info("onReturnSetMasterKeyResult:---A19---- "+ result+",initing: "+initing);

            // Master-key injection result on a retry. Success restarts sign-in from the device-ID
            // step; failure ends the run through UPDATE_ARGS_FAILED, which also disconnects the
            // device.
            if (result) {
                if (initing)
                    startSignIn();
            } else {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.error_call_dev,":E15#")+"12");
            }
        }

        @Override
        public void onBluetoothBonding() {
        }

        @Override
        public void onBluetoothBonded() {
        }

        @Override
        public void onBluetoothBondFailed() {
        }

        @Override
        public void onBluetoothBondTimeout() {
        }

        @Override
        public void onRequestCalculateMac(String arg0) {
        }

        @Override
        public void onRequestOnlineProcess(String tlv) {
        }

        @Override
        public void onReturnCustomConfigResult(boolean isSuccess, String result) {
        }

        @Override
        public void onRequestTransactionResult(QPOSService.TransactionResult transactionResult) {
        }

        @Override
        public void onRequestTransactionLog(String tlv) {
        }

        @Override
        public void onRequestBatchData(String tlv) {
        }

        @Override
        public void onReturnPowerOnIccResult(boolean result, String ksn,
                                             String atr, int atrLen) {
        }

        @Override
        public void onReturnPowerOffIccResult(boolean result) {
        }

        @Override
        public void onReturnApduResult(boolean arg0, String arg1, int arg2) {
        }

        @Override
        public void onReturnPowerOnNFCResult(boolean result, String ksn,
                                             String atr, int atrLen) {
        }

        @Override
        public void onReturnPowerOffNFCResult(boolean result) {
        }

        @Override
        public void onReturnNFCApduResult(boolean arg0, String arg1, int arg2) {
        }

        @Override
        public void onReturnReversalData(String tlv) {
        }

        @Override
        public void onReturnSetSleepTimeResult(boolean isSuccess) {
        }

        @Override
        public void onGetCardNoResult(String cardNo) {
        }

        @Override
        public void onLcdShowCustomDisplay(boolean arg0) {
        }

        @Override
        public void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult result) {
        }

        @Override
        public void onReadBusinessCardResult(boolean canceled, String cardInfo) {
        }

        @Override
        public void onWriteBusinessCardResult(boolean canceled) {
        }

        @Override
        public void onConfirmAmountResult(boolean result) {
        }

        /** 输入金额回调 **/
        @Override
        public void onGetInputAmountResult(boolean success, String amounts) {
        }

        @Override
        public void onReturnDownloadRsaPublicKey(HashMap<String, String> map) {
        }

        @Override
        public void onGetPosComm(int mod, String amount, String posid) {
        }

        @Override
        public void onUpdateMasterKeyResult(boolean arg0,
                                            Hashtable<String, String> arg1) {
        }

        @Override
        public void onEmvICCExceptionData(String arg0) {
        }

        @Override
        public void onReturniccCashBack(Hashtable<String, String> arg0) {
        }

        @Override
        public void onReturnBatchSendAPDUResult(
                LinkedHashMap<Integer, String> batchAPDUResult) {
        }

        @Override
        public void onCbcMacResult(String result) {
        }

        @Override
        public void onPinKey_TDES_Result(String pinKeyValue) {
        }

        @Override
        public void onRequestSelectEmvApp(ArrayList<String> arrayList) {

        }
    }
}
