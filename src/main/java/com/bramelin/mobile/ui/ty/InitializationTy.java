/*
 * Sets up a TY device over Bluetooth. It fetches parameters and an encrypted master key from the
 * server, loads keys into the device, performs an ISO 8583 sign-in and stores batch and trace
 * numbers on the device. Each stage runs on a background thread or in a device callback and
 * reports to the main-thread handler with a message code; the handler starts the next stage or
 * shows the result screen. The chain is updateArgs, then injectMasterKey unless
 * needUpdateMasterKey is "1", then startSignIn and buildSigninData, then processSignIn for the MAC
 * key, injectPinkey and processBatchNo. The fields encMasterMsg, pinKey, macKey and
 * responseBatchNo carry server data between stages, and the initing flag stops the chain once a
 * result is shown or the user leaves.
 */
package com.bramelin.mobile.ui.ty;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.AppLog;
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
import com.bramelin.mobile.iso8583.utils.ISO8583Utile;
import com.bramelin.mobile.iso8583.utils.MacCheckException;
import com.bramelin.mobile.iso8583.utils.TransType;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.bramelin.mobile.utils.vo.DevizeInfo;
import com.bramelin.mobile.utils.vo.DevizeMode;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.whty.lfmposlib.listener.CloseDeviceListener;
import com.whty.lfmposlib.listener.GetUserDataListener;
import com.whty.lfmposlib.listener.LoadMacKeyListener;
import com.whty.lfmposlib.listener.LoadMasterKeyListener;
import com.whty.lfmposlib.listener.LoadPinKeyListener;
import com.whty.lfmposlib.listener.SetUserDataListener;

@Deprecated
public class InitializationTy extends Activity {
    /**
     * Message codes for the handler: negative values are failures and positive ones successes.
     * Each stage thread or device callback sends one, and the handler decides the next step.
     */
    private static final int UPDATE_ARGS_FAILED = -1;
    private static final int OPERATE_FAILED = -100;
    private static final int SIGN_IN_FAILED = -2;
    private static final int SIGN_IN_FAILED_NEED_MK = -3;
    private static final int SIGN_IN_SUCCESS = 2;

    private static final int OPERATE_SUCCESS = 100;

    private static final int UPDATE_ARGS_SUCCESS = 1;

    /**
     * 请求码:这个跳转到请求码应该是一个没有用过的
     */
    public static final int REQUEST_CODE = 904830;

    /**
     * Counts master key download attempts, starting at 1. The handler raises it on each
     * SIGN_IN_FAILED_NEED_MK and gives up with code R1 once it passes 3; buildSigninData fails
     * outright on 96 or 97 when it equals 3.
     */
    private int injectMkNum = 1;
    private boolean showLink = false;


    private Button backBtn;
    private TextView initLabel;

    /**
     * True while the chain may still advance. The handler ignores every message once it is false,
     * and the device success callbacks check it before starting the next stage. Any result screen,
     * the back button or the back key clears it.
     */
    private boolean initing = true;
    /**
     * Hex strings from the server kept between stages: the master key from the parameter update,
     * and the PIN and MAC keys split from the sign-in response. Each is expanded by keyProcess
     * before it is loaded into the device.
     */
    private String encMasterMsg;
    private String pinKey;
    private String macKey;

    /**
     * Batch number from the sign-in response, compared with AppContext.batchNo in processBatchNo.
     */
    private String responseBatchNo;
    /**
     * Flag sent with the parameter request. processUpdateArgs skips master key loading when it is
     * "1", and redoUpdateArgs resets it to "0" so a retry loads the newly sent master key.
     */
    private String needUpdateMasterKey = "0";

    /**
     * Created without a looper argument while the activity is constructed, so messages run on the
     * main thread, where the layout and result views are changed.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (initing) {
                switch (msg.what) {
                    case UPDATE_ARGS_FAILED: {
                        // 更新签到参数失败
                        String errorMsg = (String) msg.obj;
                        // Besides the failure screen, this records that parameters are not up to
                        // date, so the next startInit requests them again. It also stores the TY
                        // Bluetooth device info and closes the device in the background.
                        showLink = true;
                        initResultStatus(false, getString(R.string.params_update_failed, errorMsg));
                        AppContext.setUpdateArgsSucc(InitializationTy.this, false);
                        AppContext.setInitSuccess(InitializationTy.this, false);
                        initing = false;
                        DevizeInfo devizeInfo = new DevizeInfo(DevizeType.TY, DevizeMode.BLUETOOTH);
                        AppContext.setDeviceInfo(true, devizeInfo, InitializationTy.this);
                        closeDev();
                        break;
                    }
                    case UPDATE_ARGS_SUCCESS:
                        // Recording success lets a later startInit skip straight to sign-in. The
                        // next stage runs off the main thread because it talks to the device.
                        AppContext.setUpdateArgsSucc(InitializationTy.this, true);
                        processUpdateArgs();
                        break;
                    case SIGN_IN_FAILED: {
                        // 签到失败
                        String errorMsg = (String) msg.obj;
                        showLink = true;
                        initResultStatus(false, getString(R.string.init_sign_in_failed, errorMsg));
                        AppContext.setInitSuccess(InitializationTy.this, false);
                        initing = false;
                        break;
                    }
                    case SIGN_IN_FAILED_NEED_MK: {
                        // Worked count: injectMkNum starts at 1, so the first two such messages
                        // (making it 2 and 3) trigger a new parameter and master key download. The
                        // third makes it 4 and ends in a sign-in failure reported as R1.
                        injectMkNum++;
                        if (injectMkNum > 3) {
                            // Drops any queued retries so only the failure message below reaches
                            // the handler.
                            handler.removeMessages(SIGN_IN_FAILED_NEED_MK);
                            Message msg2 = new Message();
                            msg2.what = SIGN_IN_FAILED;
                            msg2.obj = "R1";
                            handler.sendMessage(msg2);
                        } else {
                            redoUpdateArgs();
                        }
                        break;
                    }
                    case SIGN_IN_SUCCESS:
                        // Keys from sign-in are loaded on a new thread, starting with the MAC key.
                        startProcessSignIn();
                        break;
                    case OPERATE_FAILED: {
                        // 操作失败
                        String error = (String) msg.obj;
                        showLink = true;
                        initResultStatus(false, getString(R.string.init_failed, error));
                        AppContext.setInitSuccess(InitializationTy.this, false);
                        initing = false;
                        break;
                    }
                    case OPERATE_SUCCESS:
                        // Success sets updateOrders and records TY as the current device type for
                        // the rest of the app.
                        initResultStatus(true, getString(R.string.init_success));
                        AppContext.updateOrders = true;
                        AppContext.setInitSuccess(InitializationTy.this, true);
                        AppContext.setCurrDevizeType(InitializationTy.this, DevizeType.TY);
                        initing = false;
                        break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.initialization_layout);

        setupViews();
        // Without a Bluetooth link to a TY device, or when the stored SN is empty, the Bluetooth
        // search screen opens first. onActivityResult resumes with startInit once it returns
        // connected.
        if (!Tools.checkBtLink(DevizeType.TY) || "".equals(AppContext.getSn())) {
            // 跳转到蓝牙
            Intent intent = new Intent(this, BtSearchTy.class);
            intent.putExtra("REQUEST_CODE", REQUEST_CODE);
            startActivityForResult(intent, REQUEST_CODE);
            return;
        }
        startInit();
    }

    // 开始初始化
    private void startInit() {
        // Network calls must stay off the main thread, so the first stage starts on its own
        // thread. If parameters were already updated successfully, the update is skipped and
        // sign-in starts by reading the stored numbers.
        new Thread() {
            public void run() {
                try {
                    if (!AppContext.isUpdateArgsSucc()) {
                        // 没有更新签到参数或更新失败，就更新签到参数
                        updateArgs();
                    } else {
                        // 更新过签到参数并且前面更新成功了，就开始签到
                        startSignIn();
                    }
                } catch (Exception e) {
                    // Exceptions thrown directly in this thread end as a general failure with code
                    // E07.
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E07"));
                }
            }
        }.start();
    }

    private void redoUpdateArgs() {
        new Thread() {
            public void run() {
                // Set on the retry thread before updateArgs reads it, so processUpdateArgs then
                // loads the master key sent in the new response.
                needUpdateMasterKey = "0";
                updateArgs();
            }
        }.start();
    }

    /**
     * Blocking call made on a worker thread. It sends the device ID, login key, MAC key, operator
     * code, SN and the master key flag, and maps the response code to a handler message. On "00"
     * it keeps the encrypted master key and saves the terminal and store codes, which
     * buildSigninData reads later; each other code becomes UPDATE_ARGS_FAILED with its own text.
     */
    private void updateArgs() {
        try {
            RequestUpdateParamBean requestUpdateParamBean = new RequestUpdateParamBean();
            requestUpdateParamBean.field5 = AppContext.getDevUniqueID();
            requestUpdateParamBean.loginKey = AppContext.getLoginKey();
            requestUpdateParamBean.macKey = AppContext.getMacKey();
            requestUpdateParamBean.operatorCode = AppContext.getOperatorCode();
            requestUpdateParamBean.setData(AppContext.getSn(), needUpdateMasterKey);
            AppLog.i("debug-2" + requestUpdateParamBean.toString());
            BusinessUpdateParamsImpl businessUpdateParamsImpl = new BusinessUpdateParamsImpl();

            ResponseUpdateParamBean responseUpdateParamBean = businessUpdateParamsImpl.send(requestUpdateParamBean);
            if ("00".equals(responseUpdateParamBean.responseCode)) {
                encMasterMsg = responseUpdateParamBean.masterKeyValue;
                AppLog.i("encMasterMsg-TY-- received");
                AppContext.setTerminalCode(this, responseUpdateParamBean.terminalCode);
                AppContext.setStoreCode(this, responseUpdateParamBean.shopCode);
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_SUCCESS);
            } else if ("01".equals(responseUpdateParamBean.responseCode)) {
                // 登陆状态不合法
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.login_overdue));
            } else if ("02".equals(responseUpdateParamBean.responseCode)) {
                // 手机的MAC不匹配
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
                        getString(R.string.error_request, getString(R.string.error_phone_mac)));
            } else if ("03".equals(responseUpdateParamBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
                        getString(R.string.params_update_failed_01));
            } else if ("04".equals(responseUpdateParamBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
                        getString(R.string.params_update_failed_02));
            } else if ("05".equals(responseUpdateParamBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
                        getString(R.string.params_update_failed_03));
            } else {
                // Unknown codes are reported as "01?" followed by the code, for example "01?99".
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, "01?" + responseUpdateParamBean.responseCode);
            }
        } catch (TimeOutException e1) {
            AppLog.e("Initialization-1", e1);
            UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
                    getString(R.string.network_not_connected));
        } catch (MacCheckException e2) {
            AppLog.e("Initialization-2", e2);
            // errorType 1 is reported with the phone MAC text, and any other value with the ISO
            // 8583 MAC text.
            if (1 == e2.errorType) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
                        getString(R.string.error_phone_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
                        getString(R.string.error_msg_8583_mac));
            }
        } catch (Exception e) {
            AppLog.e("Initialization-3", e);
            // Any other exception becomes the bare code E071 in the failure text.
            UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, ":E071");
        }
    }

    /**
     * Runs on its own thread after UPDATE_ARGS_SUCCESS. E08 covers exceptions thrown here, such as
     * keyProcess receiving a master key that is null or shorter than 16 characters.
     */
    private void processUpdateArgs() {
        new Thread() {
            @Override
            public void run() {
                try {
                    if ("1".equals(needUpdateMasterKey)) {
                        startSignIn();
                    } else {
                        injectMasterKey();
                    }
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E08"));
                }
            }
        }.start();
    }

    private void startProcessSignIn() {
        new Thread() {
            @Override
            public void run() {
                try {
                    processSignIn();
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E09"));
                }
            }
        }.start();
    }

    /**
     * Loads the MAC key with index 0. The PIN key loads only from this call's success callback, so
     * the callbacks fix the order as MAC, then PIN, then batch numbers. The three listed error
     * codes go to the master key retry path; any other code ends sign-in with E10 and the code.
     */
    protected void processSignIn() {
        byte[] mk = keyProcess(macKey);
        AppContext.lfMposApi.TYMposLoadMacKey((byte) 0, mk,
                new LoadMacKeyListener() {

                    @Override
                    public void onLoadMacKeySucc() {
                        AppLog.i("导入mac密钥成功");
                        if (initing)
                            injectPinkey();
                    }

                    @Override
                    public void onError(int errCode, String errDesc) {
                        AppLog.i("导入mac密钥失败:" + errCode + "," + errDesc);
                        if (51717 == errCode || 51714 == errCode || 36357 == errCode) {
                            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
                        } else {
                            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.error_call_dev, ":E10#") + errCode);
                        }
                    }
                });
    }

    /**
     * Follows the same pattern as processSignIn for the PIN key. Success goes on to processBatchNo
     * while initing holds, the same three codes request a master key retry, and any other code
     * fails with E11.
     */
    protected void injectPinkey() {
        byte[] pin = keyProcess(pinKey);
        AppContext.lfMposApi.TYMposLoadPinKey((byte) 0, pin,
                new LoadPinKeyListener() {

                    @Override
                    public void onLoadPinKeySucc() {
                        AppLog.i("导入Pin密钥成功");
                        if (initing)
                            processBatchNo();
                    }

                    @Override
                    public void onError(int errCode, String errDesc) {
                        AppLog.i("导入Pin密钥失败:" + errCode + "," + errDesc);
                        if (51717 == errCode || 51714 == errCode || 36357 == errCode) {
                            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
                        } else {
                            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.error_call_dev, ":E11#") + errCode);
                        }
                    }
                });
    }

    /**
     * Reconciles the device numbers with the server batch. Example: a stored batch "000001" and a
     * response "000002" reset the trace to "000001" and write both. If both are "000002" and the
     * trace is "000041", it becomes 42, formatted by Tools.formatSystemTrackingNo, and only the
     * trace is written. A non-numeric trace makes parseInt throw.
     */
    public void processBatchNo() {
        if (!AppContext.batchNo.equals(responseBatchNo)) {
            AppContext.systemTrackingNumber = "000001";// 系统跟踪号
            AppContext.batchNo = responseBatchNo;// 批次号
            writeBatchNo(responseBatchNo);

        } else {
            AppContext.systemTrackingNumber = Tools.formatSystemTrackingNo(Integer
                    .parseInt(AppContext.systemTrackingNumber) + 1);
            writeSystemNo(AppContext.systemTrackingNumber);
        }

    }

    /**
     * Stores the batch number under user data index 0, then chains to writeSystemNo, so
     * OPERATE_SUCCESS is sent only after both writes succeed.
     */
    private void writeBatchNo(String formatBatchNo) {
        AppContext.lfMposApi.TYMposSetUserData(0, formatBatchNo, new SetUserDataListener() {

            @Override
            public void onSetUserDataSucc() {
                AppLog.i("保存批次号成功");
                writeSystemNo(AppContext.systemTrackingNumber);
            }

            @Override
            public void onError(int errCode, String errDesc) {
                AppLog.i("12保存流水号失败errCode:" + errCode + ",errDesc:" + errDesc);
                UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E14#") + errCode);
            }
        }, 6000);
    }

    /**
     * Writes the trace number under index 1. Its success is the last step of the whole chain and
     * sends OPERATE_SUCCESS; an error ends with E13 and the device code.
     */
    private void writeSystemNo(String systemNo) {
        AppContext.lfMposApi.TYMposSetUserData(1, systemNo, new SetUserDataListener() {

            @Override
            public void onSetUserDataSucc() {
                AppLog.i("1保存流水号成功");
                UIHelper.sendMsgToHandler(handler, OPERATE_SUCCESS);

            }

            @Override
            public void onError(int errCode, String errDesc) {
                AppLog.i("保存批次号失败errCode:" + errCode + ",errDesc:" + errDesc);
                UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E13#") + errCode);
            }
        }, 6000);
    }

    /**
     * Loads the master key from the parameter response with index 0, and on success starts sign-in
     * from inside the device callback. A failure is sent as UPDATE_ARGS_FAILED, so the device is
     * closed and parameters are requested again next time.
     */
    public void injectMasterKey() {
        byte[] mk = keyProcess(encMasterMsg);
        AppContext.lfMposApi.TYMposLoadMasterKey((byte) 0, mk,
                new LoadMasterKeyListener() {

                    @Override
                    public void onLoadMasterKeySucc() {
                        if (initing) {
                            startSignIn();
                        }
                    }

                    @Override
                    public void onError(int errCode, String errDesc) {
                        AppLog.i("下载主密钥失败:" + errCode + "," + errDesc);
                        UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.error_call_dev, ":E15#") + errCode);
                    }
                });
    }

    /**
     * Reads user data index 0 as one string holding the batch number then the trace number, each
     * taking half. An empty value is treated as "000001000001", giving batch "000001" and trace
     * "000001"; with an odd length the extra character goes to the trace half. The ISO 8583
     * request then runs on a new thread because it waits on the network.
     */
    private void startSignIn() {
        AppContext.lfMposApi.TYMposGetUserData(0, new GetUserDataListener() {

            @Override
            public void onGetUserDataSucc(String batchNoSystemNo) {
                AppLog.i("读取批次号流水号成功" + batchNoSystemNo);
                if (TextUtils.isEmpty(batchNoSystemNo)) {
                    batchNoSystemNo = "000001000001";
                }

                int middleIndex = batchNoSystemNo.length() / 2;

                AppContext.batchNo = batchNoSystemNo.substring(0, middleIndex);// 批次号
                AppContext.systemTrackingNumber = batchNoSystemNo.substring(middleIndex,
                        batchNoSystemNo.length());// 系统跟踪号

                new Thread() {

                    public void run() {
                        AppLog.i("debug-6");
                        if (initing)
                            buildSigninData();
                    }
                }.start();
            }

            @Override
            public void onError(int errCode, String errDesc) {
                AppLog.i("读取批次号失败errCode:" + errCode + ",errDesc:" + errDesc);
                UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E16#") + errCode);
            }
        }, 6000);

    }

    /**
     * Builds a sign-in message from the current trace and batch numbers, the terminal and store
     * codes saved by updateArgs, and fixed type and network management codes. It encodes the
     * message and sends it wrapped with the login data. Two response codes are checked: the outer
     * one of the request, then the ISO 8583 one inside the decoded reply.
     */
    public void buildSigninData() {
        try {
            ExtendPayBean extendPayBean = new ExtendPayBean();
            UnionPayBean unionPayBean = new UnionPayBean();

            // 设置交易类型
            extendPayBean.setTransType(TransType.SIGN_IN);

            // 设置8583域
            unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
            unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
            unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
            unionPayBean.setMsgTypeCode("00");
            unionPayBean.setBatchNo(AppContext.batchNo);
            unionPayBean.setNetMngInfoCode("001");
            unionPayBean.setOperator("01 ");

            extendPayBean.setUnionPayBean(unionPayBean);

            byte[] msg8583 = PosMessageEncoder.encoding(extendPayBean, null);

            BusinessTransImpl businessTransImpl = new BusinessTransImpl();
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(msg8583);
            ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);

            if ("00".equals(responseTransBean.responseCode)) {
                byte[] resData = responseTransBean.msg8583;
                AppLog.i("resData length:" + (resData == null ? 0 : resData.length));

                UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(resData, null);

                if ("00".equals(resUnionPayBean.getResponseCode())) {
                    // 签到成功
                    responseBatchNo = resUnionPayBean.getBatchNo();
                    String switchData = resUnionPayBean.getSwitchingData();
                    AppLog.i("TY  liu shui -----" + responseBatchNo);
                    // 前半为PIN密钥，后半为MAC密钥
                    int lenLength = switchData.length() / 2;
                    pinKey = switchData.substring(0, lenLength).toString();
                    macKey = switchData.substring(lenLength, switchData.length());

                    AppLog.i("---pinkey--------mackey----- received");
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_SUCCESS);
                } else if ("97".equals(resUnionPayBean.getResponseCode()) || "96".equals(resUnionPayBean.getResponseCode())) {
                    // Codes 96 and 97 request a new master key through SIGN_IN_FAILED_NEED_MK,
                    // unless injectMkNum is already 3, in which case sign-in fails with the bind
                    // delay text.
                    if (injectMkNum == 3) {
                        UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.bind_dev_delay10));
                    } else {
                        UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);// 重新执行下载密钥的操作
                    }
                } else if ("03".equals(resUnionPayBean.getResponseCode())) {
                    // Code 03 clears the parameter success flag, so the next startInit downloads
                    // parameters again before signing in.
                    AppContext.setUpdateArgsSucc(InitializationTy.this, false);
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.init_sign_in_err_03));
                } else {
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "033?" + resUnionPayBean.getResponseCode());
                }
            } else if ("01".equals(responseTransBean.responseCode)) {
                // 登陆状态不合法
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.login_overdue));
            } else {
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "04f?" + responseTransBean.responseCode);
            }

        } catch (TimeOutException e4) {
            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.network_not_connected));
        } catch (MacCheckException e5) {
            AppLog.e("Initialization failed-2", e5);
            if (1 == e5.errorType) {
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.error_phone_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.error_msg_8583_mac));
            }
        } catch (Exception e) {
            AppLog.e("Initialization failed-2", e);
            // Any other exception ends sign-in with "055?" followed by its message, which reads
            // "null" when the exception has none.
            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "055?" + e.getMessage());
        }
    }

    /**
     * Binds the initial layout. The back button clears initing before finishing, so later device
     * callbacks and messages do not advance the chain.
     */
    private void setupViews() {
        ((ImageView) findViewById(R.id.title)).setImageResource(R.drawable.ty_face);
        initLabel = (TextView) findViewById(R.id.initialing_label);
        backBtn = (Button) findViewById(R.id.back);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initing = false;
                InitializationTy.this.finish();
            }
        });
    }

    /**
     * Replaces the whole layout with the result screen, so the views are looked up again and the
     * back button rebound. Clearing initing here makes the handler drop any later messages.
     */
    private void initResultStatus(boolean isSuccess, String msg) {
        initing = false;
        // 1.set content view
        setContentView(R.layout.initialization_result_layout);
        // 2.find views
        ((ImageView) findViewById(R.id.title)).setImageResource(R.drawable.ty_face);
        backBtn = (Button) findViewById(R.id.back);
        initLabel = (TextView) findViewById(R.id.initialing_label);
        initLabel.setText(msg);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InitializationTy.this.finish();
            }
        });
        if (!isSuccess && showLink) {

        }
    }

    /**
     * Closing runs on a new thread, and both outcomes are ignored.
     */
    private void closeDev() {
        new Thread() {
            public void run() {
                AppContext.lfMposApi.TYMposCloseDevice(new CloseDeviceListener() {

                    @Override
                    public void onError(int errCode, String errDesc) {

                    }

                    @Override
                    public void closeSucc() {

                    }
                });
            }
        }.start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed with no action; back clears initing before finishing, and other
        // keys get default handling.
        boolean r = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                break;
            case KeyEvent.KEYCODE_BACK:
                initing = false;
                finish();
                break;
            default:
                r = super.onKeyDown(keyCode, event);
                break;
        }
        return r;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the Bluetooth search result with code 904833 is handled here; every result still
        // reaches the superclass. If there is no intent, or no TY link after returning, the
        // connect tip is shown and the screen closes after one second; otherwise init starts. The
        // returned sn is only logged.
        if (requestCode == REQUEST_CODE && resultCode == 904833) {
            AppLog.i("data:" + data);
            if (data == null) {
                initing = false;
                initResultStatus(false, getString(R.string.conn_bt_divice_tips));
                closeThisDelay();
            } else if (!Tools.checkBtLink(DevizeType.TY)) {
                initResultStatus(false, getString(R.string.conn_bt_divice_tips));
                closeThisDelay();
            } else {
                String sn = data.getStringExtra("sn");
                AppLog.i("onActivityResult...from BtSearch, sn:" + sn);

                startInit();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Posted on the handler, so finish runs on the main thread 1000 ms later, after the result
     * text has been shown.
     */
    private void closeThisDelay() {

        handler.postDelayed(new Runnable() {
            public void run() {
                InitializationTy.this.finish();
            }
        }, 1000);
    }



    /**
     * Inserts 16 zero characters after the first 16 of the hex key before converting it to bytes,
     * so a 32-character key becomes 48 characters. A null key or one shorter than 16 characters
     * makes this throw; processUpdateArgs and startProcessSignIn report that as E08 and E09.
     */
    private byte[] keyProcess(String rawKey) {
        AppLog.i("rawKey----TY----");
        rawKey = rawKey.substring(0, 16) + "0000000000000000"
                + rawKey.substring(16, rawKey.length());
        AppLog.i("rawKey processed");
        byte[] key = Tools.hexString2ByteArray(rawKey);
        return key;
    }

    @Override
    protected void onDestroy() {
        // Drops the handler reference as the activity is torn down.
        handler = null;
        super.onDestroy();
    }
}
