/*
 * Drives setup of a Bluetooth card reader through a fixed chain of steps: open the link, update
 * parameters from the server, optionally inject a master key, sign in, load the working keys, then
 * save the batch and trace numbers back on the device. Each step runs on a worker thread or in a
 * controller callback and reports by posting a message code to `handler`. `handler` decides the
 * next step or shows the failure. Fields such as `encMasterMsg`, `pinKey`, `macKey`,
 * `responseBatchNo`, `needUpdateMasterKey` and the static `injectMkNum` carry data between these
 * asynchronous steps. `initing` stops the later continuations once a run has finished.
 */
package com.bramelin.mobile.ui.dralero;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.dralero.lefumpos.MPOSControllerCallback;
import com.dralero.mpos.bluetooth.BluetoothController;
import com.dralero.mpos.bluetooth.MposDevice;
import com.dralero.mpos.util.StringUtil;
import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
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
import com.bramelin.mobile.model.MobileExtraserverModel;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.bramelin.mobile.utils.vo.DevizeInfo;
import com.bramelin.mobile.utils.vo.DevizeMode;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.bramelin.okhttp.responseBean.BaseResponseBean;

import rx.Observer;

public class DraleroTools {

    /**
     * Device to connect to; set by a constructor or by `reConnect`. `onDevOpen` and the
     * device-info upload read its id and name, so those paths need it to be non-null.
     */
    private DevizeInfo devizeInfo;
    private Activity mContext;
    public static final int JUST_RECONN_DEV = 200;
    /**
     * Set while a connect attempt is in flight, and cleared on each failure state and when the
     * device opens.
     */
    private boolean isLinking = false;
    /**
     * When true, the result dialogs are skipped, the reconnect path still runs the full setup, and
     * device info is uploaded to the server after a successful init.
     */
    private boolean mIsUploadInfo;
    /**
     * Failure codes are negative and success codes positive; every code here is a `msg.what` value
     * that `handler` switches on.
     */
    private final int OPEN_DEVICE_FAILED = -300;
    private final int OPEN_DEVICE_SUCCESS = 300;
    private static final int UPDATE_ARGS_FAILED = -1;

    private static final int UPDATE_ARGS_SUCCESS = 1;

    private static final int OPERATE_FAILED = -100;

    private static final int OPERATE_SUCCESS = 100;
    private static final int SIGN_IN_FAILED = -2;
    private static final int SIGN_IN_SUCCESS = 2;

    private static final int SIGN_IN_FAILED_NEED_MK = -3;

    /**
     * Set to true on each failure branch of `handler`.
     */
    private boolean showLink = false;

    /**
     * 主密钥注入次数
     */
    private static int injectMkNum = 1;

    /**
     * Guards the asynchronous continuations (the sign-in build, the working-key result, the
     * master-key result). It is cleared after success or sign-in failure, so callbacks from a
     * finished run go no further.
     */
    private boolean initing = true;
    /**
     * Hex text of the encrypted master key from the parameter update response; `injectMasterKey`
     * converts it to bytes.
     */
    private String encMasterMsg;
    private String macKey;
    /**
     * `pinKey` and `macKey` are the two halves of the sign-in switching data, as hex;
     * `processSignIn` loads them into the device.
     */
    private String pinKey;
    /**
     * Batch number returned by sign-in; `processBatchNo` compares it with the stored one.
     */
    private String responseBatchNo;
    private Handler mHandler;

    /**
     * "1" means the parameter update is followed directly by sign-in; `redoUpdateArgs` sets "0" so
     * the next update is followed by master-key injection.
     */
    private String needUpdateMasterKey = "1";
    /**
     * Created with the no-arg constructor, so it is bound to the looper of the thread that
     * constructs this object. Worker threads and device callbacks post here, and UI work such as
     * toasts and dialogs runs on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case OPEN_DEVICE_FAILED:
                    Tools.closeDialog();
                    Tools.showToast(mContext, "打开设备失败");
                    if (!mIsUploadInfo)
                        showFailed(msg.obj == null ? "" : (String) msg.obj);
                    break;
                case OPERATE_FAILED:
                    showLink = true;
                    Tools.showToast(mContext, "终端初始化失败");
                    // Marks init as failed so later checks of the init flag treat the reader as
                    // not ready.
                    AppContext.setInitSuccess(mContext, false);
                    if (!mIsUploadInfo)
                        showFailed(msg.obj == null ? "" : (String) msg.obj);
                    break;
                case OPEN_DEVICE_SUCCESS:
                    onDevOpen();
                    break;
                case SIGN_IN_SUCCESS:// 进入签到步骤
                    startProcessSignIn();
                    break;
                case OPERATE_SUCCESS:
                    Tools.showToast(mContext, "刷卡器初始化成功！");
                    AppContext.updateOrders = true;
                    AppContext.setInitSuccess(mContext, true);
                    // Records the reader type and sends code 990 to `mHandler` to tell the owner
                    // that init finished.
                    AppContext.setCurrDevizeType(mContext, DevizeType.C821);
                    UIHelper.sendMsgToHandler(mHandler, 990);
                    if (!mIsUploadInfo)
                        showSuc();
                    // Clearing `initing` stops any late continuation from repeating the chain.
                    initing = false;
                    break;
                case UPDATE_ARGS_SUCCESS:// 参数更新成功
                    // Persisting update success makes the next `startInit` skip the parameter
                    // update and go straight to sign-in.
                    AppContext.setUpdateArgsSucc(mContext, true);
                    processUpdateArgs();
                    break;

                default:
                    break;
                case UPDATE_ARGS_FAILED:// 参数更新返回码非00或请求出错
                    // Cast without a null check; every sender of `UPDATE_ARGS_FAILED` in this
                    // class supplies a string.
                    String updateRes = (String) msg.obj;
                    showLink = true;
                    Tools.showToast(mContext, "参数更新失败！原因:" + updateRes);
                    if (!mIsUploadInfo)
                        showFailed(updateRes);
                    AppContext.setUpdateArgsSucc(mContext, false);
                    AppContext.setInitSuccess(mContext, false);
                    // Device info is saved even on failure, and the controller is then stopped on
                    // a background thread by `closeDev`.
                    DevizeInfo devizeInfo = new DevizeInfo(DevizeType.C821,
                            DevizeMode.BLUETOOTH);
                    AppContext.setDeviceInfo(true, devizeInfo, mContext);
                    closeDev();
                    break;
                case SIGN_IN_FAILED:
                    String signResMsg = (String) msg.obj;
                    showLink = true;
                    if (!mIsUploadInfo)
                        showFailed(mContext.getString(R.string.init_sign_in_failed,
                                signResMsg));
                    AppContext.setInitSuccess(mContext, false);
                    // Sign-in failure ends the run.
                    initing = false;
                    break;
                case SIGN_IN_FAILED_NEED_MK:
                    // 重新参数更新以注入主密钥，超过次数则签到失败
                    injectMkNum++;
                    // Trace from `startInit` (count 1): the first code 97/96 posts this, count
                    // becomes 2, redo; the second gives 3, redo; the third is caught by
                    // `buildSigninData` at count 3. Working-key errors post here without that
                    // check, so 3 becomes 4 and the run fails.
                    if (injectMkNum > 3) {
                        handler.removeMessages(SIGN_IN_FAILED_NEED_MK);
                        Message m = new Message();
                        m.what = SIGN_IN_FAILED;
                        m.obj = "T1";
                        handler.sendMessage(m);
                    } else {//再次进行参数更新操作
                        redoUpdateArgs();
                    }
                    break;
            }
        }
    };

    /**
     * `requestCode` selects the reconnect-only path in `onDevOpen`; constructors without it leave
     * it 0, which takes the full setup path.
     */
    public DraleroTools(Activity context, int requestcode) {
        mContext = context;
        requestCode = requestcode;
    }

    public DraleroTools(Activity context) {
        mContext = context;
    }

    public DraleroTools(Activity context, DevizeInfo info, int requestcode) {
        mContext = context;
        devizeInfo = info;
        requestCode = requestcode;
    }

    public DraleroTools(Activity context, DevizeInfo info, boolean isupload) {
        mContext = context;
        devizeInfo = info;
        mIsUploadInfo = isupload;
    }

    /**
     * Discovery starts whether or not a device is known, and the connect starts only when
     * `devizeInfo` is set. The device info is saved even when it is null.
     */
    public void init() {
        A.e("升腾初始化");
        search();// 扫描
        if (devizeInfo != null) {
            showConnecting();
            startOpenDev(devizeInfo);
        }
        AppContext.setDeviceInfo(false, devizeInfo, mContext);
        AppContext.setCurrDevizeType(mContext, DevizeType.C821);
    }

    /**
     * 打开mpos设备。
     */
    public void startOpenDev(final DevizeInfo di) {
        A.i("开始打开设备..." + di.name + ",address:" + di.id);
        final String address = di.id;
        // `connect` is called on a fresh thread; any exception thrown directly by it becomes
        // `OPEN_DEVICE_FAILED` with reason F02, while later state changes arrive through the
        // listener.
        new Thread() {
            @Override
            public void run() {
                try {
                    isLinking = true;
                    openDev(address);
                } catch (Exception e) {
                    isLinking = false;
                    A.e("openDev ,err:", e);
                    UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,
                            mContext.getString(R.string.bt_conn_fail) + ":F02");
                }
            }
        }.start();
    }


    public void openDev(String address) {
        A.i("升腾实例对象" + AppContext.controller);
        AppContext.controller.connect(address,
                new BluetoothController.BluetoothStateListener() {
                    @Override
                    public void onStateChange(int state) {
                        A.i("conn state:" + state);
                        A.e("BluetoothController.STATE_CONNECTED=======3");
                        A.e("BluetoothController.STATE_CONNECTING=======2");
                        A.e("BluetoothController.STATE_NONE=======0");
                        A.e("BluetoothController.STATE_DISCONNECT=======4");
                        // Only states 3, 0 and 4 are acted on; any other state, such as 2, is
                        // ignored and the attempt stays pending.
                        switch (state) {
                            case 3:// 已连接
                                UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_SUCCESS);
                                break;
                            // State 0 means no device was found, and it is reported the same way
                            // as a dropped link in state 4.
                            case 0:
                                UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED, mContext.getString(R.string.search_bt_none));
                                isLinking = false;
                                Tools.showNotify(mContext, "机具没找到");
                                break;
                            case 4:// 已断开
                                Tools.showNotify(mContext, "机具未连接成功");
                                UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED, mContext.getString(R.string.search_bt_none));
                                isLinking = false;
                                break;
                        }


                    }
                });
    }

    private void onDevOpen() {
        // `requestCode` values 200 to 206 give offsets 0 to 6, which mark a reconnect-only
        // request. For example, 203 gives 3, so only the device is saved; the default 0 gives -200
        // and runs full init.
        final int isComeFromTrans = (requestCode - JUST_RECONN_DEV);
        A.e("是否是从交易界面发起的请求----" + isComeFromTrans);
        if (isComeFromTrans == 0
                || isComeFromTrans == 1
                || isComeFromTrans == 2
                || isComeFromTrans == 3
                || isComeFromTrans == 4
                || isComeFromTrans == 5
                || isComeFromTrans == 6) {
            AppContext.setDeviceInfo(false, devizeInfo, mContext);
            A.e("chooseDevice.id================" + devizeInfo.id);
            A.e("chooseDevice.name================" + devizeInfo.name);
            A.e("chooseDevice.mode================" + devizeInfo.devizeMode);
            A.e("chooseDevice.type================" + devizeInfo.devizeType);
            A.i("InitializationDralero---->JUST_RECONN_DEV..success");
            isLinking = false;
            AppContext.setCurrDevizeType(mContext, DevizeType.C821);
            A.e("到这就结束了");
            // For a plain reconnect the device is ready once opened; in upload mode the full setup
            // runs anyway so the upload happens after init.
            if (!mIsUploadInfo)
                showSuc();
            else {
                isLinking = false;
                startInit();
            }

        } else {
            isLinking = false;
            startInit();
            A.e("连接蓝牙后的处理");
        }
    }

    /**
     * Resets the master-key retry count, then chooses the first step on a worker thread, since
     * `updateArgs` blocks on the network.
     */
    private void startInit() {
        injectMkNum = 1;
        new Thread() {
            @Override
            public void run() {
                try {
                    if (!AppContext.isUpdateArgsSucc()) {//是否参数更新
                        A.e("参数更新,不需要主密钥");
                        needUpdateMasterKey = "1";
                        updateArgs();//参数更新
                    } else {
                        A.e("否则直接签到,将要使用终端号和店铺号");
                        startSignIn();// 签到
                    }
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, mContext.getString(R.string.error_call_dev, ":F07"));
                }
            }
        }.start();
    }

    /**
     * 读取批次号和流水号后发起签到。
     */
    private void startSignIn() {
        // Reads the stored batch+trace string from the device's user-defined data area; the result
        // arrives in a callback.
        AppContext.controller.getUserDefinedDataOne(
                new MPOSControllerCallback() {
                    @Override
                    public void onGetDataOneSuc(String batchNoSystemNo) {
                        A.i("读取批次号流水号成功"
                                + batchNoSystemNo);
                        if (TextUtils.isEmpty(batchNoSystemNo)) {//判断是否为空
                            // When nothing is stored yet, this default splits into batch "000001"
                            // and trace "000001".
                            batchNoSystemNo = "000001000001";
                        }
                        // The string is split at its midpoint. "000123000456" gives batch "000123"
                        // and trace "000456"; for an odd length the first half is the shorter one.
                        int middleIndex = batchNoSystemNo.length() / 2;
                        AppContext.batchNo = batchNoSystemNo.substring(0, middleIndex);
                        AppContext.systemTrackingNumber = batchNoSystemNo.substring(middleIndex, batchNoSystemNo.length());

                        // The blocking sign-in exchange runs on its own thread instead of inside
                        // the device callback, and only while `initing` holds.
                        new Thread() {
                            @Override
                            public void run() {
                                A.i("debug-6");
                                if (initing) {
                                    buildSigninData();
                                }
                            }
                        }.start();
                    }

                    @Override
                    public void onError(int errCode, String errDesc) {
                        A.i("读取批次号失败errCode:" + errCode + ",errDesc:" + errDesc);
                        // Device read errors end the run with F16 plus the text mapped from the
                        // error code.
                        UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, mContext.getString(R.string.error_call_dev, ":F16")
                                + AppContext.msgCodeMap.getByCode(errCode, CodeType.ST));
                    }


                });
    }

    /**
     * Blocking server call, run on the `startInit` thread or the `redoUpdateArgs` thread. Success
     * code "00" stores the master key ciphertext and the terminal and store codes, then posts
     * `UPDATE_ARGS_SUCCESS`; codes "01" to "05" map to specific messages.
     */
    private void updateArgs() {
        A.e("参数更新");
        try {
            RequestUpdateParamBean requestUpdateParamBean = new RequestUpdateParamBean();
            requestUpdateParamBean.field5 = AppContext.getDevUniqueID();
            requestUpdateParamBean.loginKey = AppContext.getLoginKey();
            requestUpdateParamBean.macKey = AppContext.getMacKey();
            requestUpdateParamBean.operatorCode = AppContext.getOperatorCode();

            // `needUpdateMasterKey` travels with the request, so the server can include a master
            // key when it is "0".
            requestUpdateParamBean.setData(AppContext.getSn(), needUpdateMasterKey);
            A.e("responseUpdateParamBean.field5===========" + requestUpdateParamBean.field5);
            A.e("responseUpdateParamBean.operatorCode===========" + requestUpdateParamBean.operatorCode);
            A.e("debug-2-------" + requestUpdateParamBean.toString());
            A.e("debug-3-------" + AppContext.getSn());
            BusinessUpdateParamsImpl businessUpdateParamsImpl = new BusinessUpdateParamsImpl();
            ResponseUpdateParamBean responseUpdateParamBean = businessUpdateParamsImpl.send(requestUpdateParamBean);
            A.e("responseUpdateParamBean.responseCode===========" + responseUpdateParamBean.responseCode);
            if ("00".equals(responseUpdateParamBean.responseCode)) {
                encMasterMsg = responseUpdateParamBean.masterKeyValue;//主秘钥密文
                AppContext.setTerminalCode(mContext, responseUpdateParamBean.terminalCode);
                AppContext.setStoreCode(mContext, responseUpdateParamBean.shopCode);
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_SUCCESS);
            } else if ("01".equals(responseUpdateParamBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, mContext.getString(R.string.login_overdue));
            } else if ("02".equals(responseUpdateParamBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, mContext.getString(R.string.error_request,
                        mContext.getString(R.string.error_phone_mac)));
            } else if ("03".equals(responseUpdateParamBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, mContext.getString(R.string.params_update_failed_01));
            } else if ("04".equals(responseUpdateParamBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, mContext.getString(R.string.params_update_failed_02));
            } else if ("05".equals(responseUpdateParamBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, mContext.getString(R.string.params_update_failed_03));
            } else {
                // Any other response code is reported with the raw code appended.
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, "01?" + responseUpdateParamBean.responseCode);
            }
        } catch (TimeOutException ex) {
            // A timeout is shown as a network connection error.
            A.e("Initialization-1", ex);
            UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, mContext.getString(R.string.network_not_connected));
        } catch (MacCheckException ex) {
            A.e("Initialization-2", ex);
            // A MAC failure of `errorType` 1 is reported as a phone MAC error; other types are
            // reported as an 8583 message MAC error.
            if (1 == ex.errorType) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, mContext.getString(R.string.error_phone_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, mContext.getString(R.string.error_msg_8583_mac));
            }
        } catch (Exception e) {
            A.e("Initialization-3", e);
            UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, "F071");
        }
    }

    /**
     * 签到消息构建
     */
    public void buildSigninData() {
        // Builds a sign-in ISO 8583 message from the stored trace and batch numbers and the
        // terminal and store codes, then sends it wrapped in a server request. The outcome is
        // posted to `handler`: keys on success, a master-key retry on 97/96, otherwise failure.
        try {
            // 构建已及报文bean
            ExtendPayBean extendPayBean = new ExtendPayBean();
            UnionPayBean unionPayBean = new UnionPayBean();
            extendPayBean.setTransType(TransType.SIGN_IN);
            unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
            unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());// 终端号
            unionPayBean.setCardAcceptorId(AppContext.getStoreCode());// 商户号
            // Message type, network management code and operator values fixed for sign-in; "01 "
            // keeps its trailing space.
            unionPayBean.setMsgTypeCode("00");
            unionPayBean.setBatchNo(AppContext.batchNo);// 批次号
            unionPayBean.setNetMngInfoCode("001");
            unionPayBean.setOperator("01 ");
            extendPayBean.setUnionPayBean(unionPayBean);
            // 构建8583报文

            byte[] reqData = PosMessageEncoder.encoding(extendPayBean, null);
            BusinessTransImpl businessTransImpl = new BusinessTransImpl();
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            /**
             * 签到
             */
            requestTransBean.setData(reqData);
            ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);
            A.e("responseTransBean.responseCode=======" + responseTransBean.responseCode);
            // There are two levels of response code: first the server wrapper's code, then the
            // 8583 response field decoded from `msg8583`.
            if ("00".equals(responseTransBean.responseCode)) {
                byte[] resData = responseTransBean.msg8583;
                A.i("resData length:" + resData.length);
                UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(resData, null);
                if ("00".equals(resUnionPayBean.getResponseCode())) {
                    // 签到成功
                    responseBatchNo = resUnionPayBean.getBatchNo();// 返回批次号
                    String switchData = resUnionPayBean.getSwitchingData();
                    A.i("switchData received");
                    // The switching data splits in half: the first half is the PIN key and the
                    // second the MAC key, so 64 hex characters give 32 each.
                    int lenLength = (switchData.length()) / 2;
                    pinKey = switchData.substring(0, lenLength).toString();
                    macKey = switchData.substring(lenLength, switchData.length());
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_SUCCESS);
                } else if ("97".equals(resUnionPayBean.getResponseCode()) ||
                        "96".equals(resUnionPayBean.getResponseCode())) {
                    //主密钥错误，需要重新注入主密钥
                    if (injectMkNum == 3) {//主密钥注入3次了
                        // The third 97/96 response fails here with the retry message instead of
                        // starting another injection; see the count trace in `handler`.
                        UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, mContext.getString(R.string.bind_dev_delay10));
                    } else
                        UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
                } else if ("03".equals(resUnionPayBean.getResponseCode())) {
                    // Code 03 clears the update flag so the next init runs the parameter update
                    // again before signing in.
                    AppContext.setUpdateArgsSucc(mContext, false);
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, mContext.getString(R.string.init_sign_in_err_03));
                } else {
                    // Any other 8583 response code is reported with the raw code appended.
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "033?" + resUnionPayBean.getResponseCode());
                }
            } else if ("01".equals(responseTransBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, mContext.getString(R.string.login_overdue));
            } else {
                // Any other server wrapper code is reported with the raw code appended.
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "04f?" + responseTransBean.responseCode);
            }
        } catch (TimeOutException en) {
            // 网络错误
            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, mContext.getString(R.string.network_not_connected));
        } catch (MacCheckException ex) {
            A.e("Initialization failed-2", ex);
            if (1 == ex.errorType) {
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, mContext.getString(R.string.error_phone_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, mContext.getString(R.string.error_msg_8583_mac));
            }
        } catch (Exception e) {
            A.e("Initialization failed-2", e);
            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "055?" + e.getMessage());
        }
    }

    /**
     * Runs `processSignIn` on a worker thread; any exception it throws becomes `OPERATE_FAILED`
     * with reason F09.
     */
    private void startProcessSignIn() {
        new Thread() {
            @Override
            public void run() {
                try {
                    processSignIn();
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, mContext.getString(R.string.error_call_dev, ":F09"));
                }
            }
        }.start();
    }

    /**
     * Converts the hex keys saved by `buildSigninData` to bytes and loads them into the device; it
     * must run after a successful sign-in has set both keys.
     */
    protected void processSignIn() {
        byte[] mak = StringUtil.hexStr2Bytes(macKey); //mac key
        byte[] pik = StringUtil.hexStr2Bytes(pinKey); //工作密钥
        AppContext.controller.disperseWKey(0, null, mak, pik,
                new MPOSControllerCallback() {
                    @Override
                    public void onDisperseWKSuc() {
                        A.i("导入工作密钥成功");
                        if (initing)
                            processBatchNo();
                    }

                    @Override
                    public void onError(int errCode, String errDesc) {
                        A.i("导入工作密钥失败:" + errCode + "," + errDesc);
                        // Key load errors 1, 3, 4 or 7 request master-key reinjection through
                        // `handler` without checking the retry count; other errors end sign-in
                        // with F10 and the mapped text.
                        if (1 == errCode || 3 == errCode || 4 == errCode || 7 == errCode) {//密钥不对应的错误，再get一遍主密钥
                            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);//主密钥不对，要注入主密钥
                        } else {
                            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, mContext.getString(R.string.error_call_dev, ":F10")
                                    + AppContext.msgCodeMap.getByCode(errCode, CodeType.ST));
                        }
                    }

                });
    }

    /**
     * A new batch from the server restarts the trace at "000001"; the same batch moves the trace
     * on by one. For example, batch "000123" with trace "000009" becomes trace 10, formatted by
     * `Tools`.
     */
    public void processBatchNo() {
        if (!AppContext.batchNo.equals(responseBatchNo)) {
            AppContext.systemTrackingNumber = "000001";
            AppContext.batchNo = responseBatchNo;
        } else {
            AppContext.systemTrackingNumber = Tools.formatSystemTrackingNo(Integer
                    .parseInt(AppContext.systemTrackingNumber) + 1);
        }
        // Saves batch+trace as one string; the next `startSignIn` splits it at the midpoint, which
        // returns the two parts unchanged only when they have equal length.
        writeBatchNoSysNo(AppContext.batchNo + AppContext.systemTrackingNumber);
    }

    /**
     * 写入批次号以及流水号到用户自定义数据一。
     *
     * @param formatBatchNoSysNo 按一定格式组装好的批次号+流水号
     */
    private void writeBatchNoSysNo(String formatBatchNoSysNo) {
        // Writes the string to the device's user-defined data area. Success posts
        // `OPERATE_SUCCESS`, which completes init, and errors post `OPERATE_FAILED` with F14.
        AppContext.controller.setUserDefinedDataOne(formatBatchNoSysNo, new MPOSControllerCallback() {
            @Override
            public void onSetDataOneSuc() {
                A.i("更新批次号+流水号，初始化成功");
                // Success is posted before the optional upload, so the upload result affects only
                // the toasts, not the init state.
                UIHelper.sendMsgToHandler(handler, OPERATE_SUCCESS);
                if (mIsUploadInfo) {
                    // In upload mode, sends the serial number, customer number and device id and
                    // name to the server; the observer only shows toasts and logs.
                    MobileExtraserverModel mMesModel = new MobileExtraserverModel(mContext);
                    mMesModel.updateDevice(AppContext.getSn(),
                            AppContext.getCustomerNo(),
                            devizeInfo.getId(), devizeInfo.getName(), new Observer<BaseResponseBean>() {
                                @Override
                                public void onCompleted() {

                                }

                                @Override
                                public void onError(Throwable e) {
                                    Toast.makeText(mContext, "初始化成功---上传失败", Toast.LENGTH_SHORT).show();
                                    A.e("上传设备信息成功");
                                }

                                @Override
                                public void onNext(BaseResponseBean baseResponseBean) {
                                    A.e("上传设备信息成功");
                                    Toast.makeText(mContext, "初始化成功---上传成功---" + baseResponseBean.success, Toast.LENGTH_SHORT).show();
                                }
                            }
                    );
                } else Toast.makeText(mContext, "初始化成功", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(int errCode, String errDesc) {
                A.i("12保存流水号失败errCode:" + errCode + ",errDesc:" + errDesc);
                UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, mContext.getString(R.string.error_call_dev, ":F14")
                        + AppContext.msgCodeMap.getByCode(errCode, CodeType.ST));
            }
        });
    }


    /**
     * Chooses the step after a successful update from `needUpdateMasterKey`: "1" goes to sign-in,
     * and otherwise the master key is injected first, which then leads to sign-in.
     */
    private void processUpdateArgs() {
        new Thread() {
            @Override
            public void run() {
                try {
                    if ("1".equals(needUpdateMasterKey)) {
                        A.e("处理参数更新不需要更新主密钥开始签到");
                        //不用下载主密钥 直接签到
                        startSignIn();// 签到
                    } else {
                        injectMasterKey();// 下载主密钥
                        A.e("处理参数更新需要更新主密钥开始签到");
                    }
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, mContext.getString(R.string.error_call_dev, ":F08"));
                }
            }
        }.start();

    }

    /**
     * 注入主密钥
     */
    public void injectMasterKey() {
        // Loads the encrypted master key into the device; success continues to sign-in only while
        // `initing` holds, and failure is treated as a parameter update failure with F15.
        AppContext.controller.disperseTMK(0,
                StringUtil.hexStr2Bytes(encMasterMsg),
                new MPOSControllerCallback() {
                    @Override//下载主密钥
                    public void onDisperseTMKSuc() {
                        if (initing)
                            startSignIn();
                        A.i("下载主密钥成功");
                    }

                    @Override
                    public void onError(int errCode, String errDesc) {
                        A.i("下载主密钥失败:" + errCode + "," + errDesc);
                        UIHelper
                                .sendMsgToHandler(
                                        handler,
                                        UPDATE_ARGS_FAILED,
                                        mContext.getString(R.string.error_call_dev,
                                                ":F15")
                                                + AppContext.msgCodeMap
                                                .getByCode(errCode, CodeType.ST));
                    }
                });
    }

    /**
     * Stops the controller on a background thread so the handler thread does not wait for the
     * device.
     */
    private void closeDev() {// 关闭设备。
        new Thread() {
            @Override
            public void run() {
                AppContext.controller.stop();
            }
        }.start();
    }

    /**
     * Rebuilds the connection from the saved Bluetooth device info; if none is saved, only
     * discovery runs and nothing connects.
     */
    public void reConnect() {
        search();
        Tools.closeBindMachinesDialog();
        devizeInfo = AppContext.getDevizeInfo(mContext, DevizeType.C821, DevizeMode.BLUETOOTH);
        if (devizeInfo != null) {
            /**
             * 如果本地已经连接过，并初始化过，则直接连接蓝牙设备
             */
            A.e("如果本地已经连接过，并初始化过，则直接连接蓝牙设备");
            Tools.bindMachinesDialogConnecting(mContext, AppContext.getSn());
            startOpenDev(devizeInfo);
        }
    }

    /**
     * Starts discovery on the app thread pool. Its callbacks take no action, and any exception is
     * logged and does not reach the connect path.
     */
    private void search() {
        A.e("进入搜索方法。。。。。。。。。。。。");
        AppContext.mPool.execute(new Thread() {
            @Override
            public void run() {
                try {
                    AppContext.controller
                            .discovery(
                                    6,
                                    new BluetoothController.BluetoothSearchListener() {

                                        @Override
                                        public void onStopSearch() {
                                        }

                                        @Override
                                        public void onSearchDevice(MposDevice mdev) {

                                        }

                                    });
                } catch (Exception err) {
                    A.e("searchDevice,error:", err);
                }
            }
        });
    }

    /**
     * Sets the flag before the update so its success leads to `injectMasterKey` instead of direct
     * sign-in.
     */
    private void redoUpdateArgs() {
        new Thread() {
            @Override
            public void run() {
                needUpdateMasterKey = "0";
                updateArgs();
            }
        }.start();
    }

    /**
     * Stays 0 unless a constructor sets it; `onDevOpen` subtracts `JUST_RECONN_DEV` from it.
     */
    private int requestCode;

    /**
     * Replaces any open bind dialog with the failure dialog, showing the serial number and reason.
     */
    private void showFailed(String reason) {
        Tools.closeBindMachinesDialog();
        Tools.bindMachinesDialogCut(mContext, AppContext.getSn(), reason);
    }

    /**
     * Replaces any open bind dialog with the success dialog.
     */
    private void showSuc() {
        Tools.closeBindMachinesDialog();
        Tools.bindMachinesDialogSuc(mContext, AppContext.getSn());
    }

    /**
     * The dialog swap is posted through a new Handler, so it runs later on the calling thread's
     * looper instead of inline.
     */
    private void showConnecting() {
        new Handler().post(new Runnable() {

            @Override
            public void run() {
                Tools.closeBindMachinesDialog();
                Tools.bindMachinesDialogConnecting(mContext, AppContext.getDevName());
            }
        });
    }

}
