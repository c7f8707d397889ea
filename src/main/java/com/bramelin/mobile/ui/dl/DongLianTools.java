/*
 * Drives a card terminal through AppContext.dlController and the parameter and transaction
 * servers. It covers device discovery, opening a chosen device, then either reading its serial
 * number or running an initialization chain. That chain is: fetch parameters, optionally load the
 * master key, do an ISO 8583 sign-in, load the MAC and PIN working keys, and write batch and trace
 * numbers back to the device. Each step is asynchronous: device results arrive in listener
 * callbacks, server calls run on AppContext.mPool, and each step starts the next from its success
 * callback. Results go out as messages posted on the default EventBus. State passes between steps
 * in instance fields and in the static AppContext.batchNo and systemTrackingNumber.
 */
package com.bramelin.mobile.ui.dl;

import android.app.Activity;
import android.support.annotation.AnyThread;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.zaldalia.p27.lib.lefu.CloseDeviceListener;
import com.zaldalia.p27.lib.lefu.DeviceInfo;
import com.zaldalia.p27.lib.lefu.DeviceSearchListener;
import com.zaldalia.p27.lib.lefu.GetUserDataListener;
import com.zaldalia.p27.lib.lefu.LoadMacKeyListener;
import com.zaldalia.p27.lib.lefu.LoadMasterKeyListener;
import com.zaldalia.p27.lib.lefu.LoadPinKeyListener;
import com.zaldalia.p27.lib.lefu.OpenDeviceListener;
import com.zaldalia.p27.lib.lefu.SetUserDataListener;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.R;
import com.bramelin.mobile.base.machine.BaseBlueTools;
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

import org.greenrobot.eventbus.EventBus;

public class DongLianTools extends BaseBlueTools {

    private final Activity mContext;
    /**
     * Batch number returned in the sign-in reply; processBatchNo compares it with the batch read
     * from the device to choose between resetting and incrementing the trace number.
     */
    private String responseBatchNo;
    /**
     * Sent with the parameter request and read in processUpdateArgs: "1" goes straight to sign-in,
     * while "0", set by reloadArgs, loads the received master key first.
     */
    private String needUpdateMasterKey = "1";
    /**
     * Second half of the sign-in reply's switching data, loaded into the device by processSignIn.
     */
    private String macKey;
    /**
     * First half of the sign-in reply's switching data, loaded into the device by injectPinkey.
     */
    private String pinKey;
    /**
     * Master key value from a successful parameter reply, consumed by injectMasterKey.
     */
    private String encMasterMsg;
    /**
     * Device passed to startOpenDev, kept so getSn can store it once the serial number is read.
     */
    private DevizeInfo choseDevice;
    /**
     * Set true when an open attempt starts and cleared on the open and serial-number failure paths
     * and on the startInit shortcut.
     */
    private boolean isLinking;
    /**
     * Set by connect; after the device opens, true runs startInit and false only reads the serial
     * number.
     */
    private boolean isNotBind;
    private boolean isSearching;
    /**
     * Each key-load and sign-in callback continues the chain only while this is true.
     */
    private boolean initing = true;
    /**
     * Device given to the second constructor; connect does nothing without it, and the startInit
     * shortcut stores it as the current device.
     */
    private DevizeInfo mDeviceInfo;
    /**
     * Set by connect; startInit treats values 200 to 206 as requests that skip initialization.
     */
    private int requestCode;

    public DongLianTools(Activity context) {
        this.mContext = context;
    }

    public DongLianTools(Activity context, DevizeInfo info) {
        this.mContext = context;
        this.mDeviceInfo = info;
    }

    @Override
    public void startSearchBlueTooth(final String type) {
        LefuLogger.error("P27进入搜索方法。。。。。。。。。。。。");
        AppContext.mPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    AppContext.dlController.startSearchDev(new DeviceSearchListener() {
                        @Override
                        public void discoverOneDevice(DeviceInfo deviceInfo) {
                            if (deviceInfo != null && deviceInfo.getName() != null) {
                                LefuLogger.info(deviceInfo.getName());
                                if (deviceInfo.getName().startsWith(type)||deviceInfo.getName().startsWith("L0")){
                                    DevizeInfo devizeInfo = new DevizeInfo(DevizeType.DL,DevizeMode.BLUETOOTH);
                                    devizeInfo.id = deviceInfo.getIdentifier();
                                    devizeInfo.name = deviceInfo.getName();
                                    LefuLogger.info("蓝牙名=========="+devizeInfo.name);
                                    EventBus.getDefault().post(devizeInfo);
                                }
                            }
                        }

                        @Override
                        public void discoverComplete() {
                            LefuLogger.error("查找动联设备完成了");
                            EventBus.getDefault().post(UIHelper.obtainMsg(200));
                        }
                    }, false, true, 6000L);
                } catch (Exception e) {
                    LefuLogger.error("searchDevice,error:", e);
                }
            }
        });
    }

    @Override
    @UiThread
    public void stopSearchBlueTooth(String name) {
        // The stop call goes to the pool like the start call, so this returns at once.
        AppContext.mPool.execute(new Runnable() {
            @Override
            public void run() {
                AppContext.dlController.stopSearchDev();
            }
        });
    }

    @Override
    @UiThread
    public void startOpenDev(DevizeInfo di) {
        this.choseDevice = di;
        final DeviceInfo device = new DeviceInfo();
        device.setIdentifier(di.getId());
        device.setName(di.getName());
        LefuLogger.info("开始打开设备..." + di.name + "," + "address:" + di.id);
        final String id = di.id;
        AppContext.mPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    isLinking = true;
                    openDev(device);
                } catch (Exception e) {
                    isLinking = false;
                    LefuLogger.error("openDev ,err:", e);
                    EventBus.getDefault().post(UIHelper.obtainMsg(-300,mContext.getString(R.string.bt_conn_fail) + ":F02"));
                }
            }
        });
    }

    @WorkerThread
    private void openDev(final DeviceInfo device) {
        LefuLogger.info("open device..." + device.getName());
        AppContext.dlController.openDevice(device, new OpenDeviceListener() {
            @Override
            public void openSucc() {
                LefuLogger.info("open device success");
                try {
                    if (isNotBind) {
                        startInit();
                    } else {
                        getSn();
                    }
                } catch (Exception e) {
                    isLinking = false;
                    EventBus.getDefault().post(
                            UIHelper.obtainMsg(818,
                                    "POS异常，错误码:E04"));
                }
            }

            @Override
            public void onError(int code, String msg) {
                isLinking = false;
                LefuLogger.info("open device failed");
                EventBus.getDefault().post(
                        UIHelper.obtainMsg(818, mContext.getString(R.string.bt_conn_fail) + code + " ： " + msg));
            }
        });
    }

    private void getSn() {
        // Reads user-data slot 1 as the serial number with a 6000 timeout. On success it saves the
        // serial and choseDevice and posts 817; on failure it posts 818 with the library's
        // message.
        AppContext.dlController.getUserData(1, new GetUserDataListener() {

            @Override
            public void onError(int err, String errorMessage) {
                LefuLogger.info("get sn ,errCode:" + err + ",:errDesc" + errorMessage);
                EventBus.getDefault().post(
                        UIHelper.obtainMsg(818, "打开设备失败，原因：" + errorMessage));
                isLinking = false;
            }

            @Override
            public void onGetUserDataSucc(String sn) {
                LefuLogger.info("get the sn succ:" + sn);
                AppContext.setSn(mContext, sn);
                AppContext.setDeviceInfo(false, choseDevice,mContext);
                EventBus.getDefault().post(
                        UIHelper.obtainMsg(817));
            }
        }, 6000);
    }

    @Override
    @UiThread
    public void startInit() {
        int isComeFromTrans=requestCode-200;
        LefuLogger.error("是从交易界面发起的请求----"+isComeFromTrans);
        if (isComeFromTrans==0||isComeFromTrans==1||isComeFromTrans==2||isComeFromTrans==3||isComeFromTrans==4||isComeFromTrans==5||isComeFromTrans==6){
            // mDeviceInfo must be set here, which holds on the connect path because connect only
            // opens the device when it is non-null.
            AppContext.setDeviceInfo(false,mDeviceInfo,mContext);
            LefuLogger.error("chooseDevice.id================"+mDeviceInfo.id);
            LefuLogger.error("chooseDevice.name================"+mDeviceInfo.name);
            LefuLogger.error("chooseDevice.mode================"+mDeviceInfo.devizeMode);
            LefuLogger.error("chooseDevice.type================"+mDeviceInfo.devizeType);
            LefuLogger.info("InitializationDralero---->JUST_RECONN_DEV..success");
            isLinking = false;
            AppContext.setCurrDevizeType(mContext, DevizeType.DL);
            EventBus.getDefault().post(UIHelper.obtainMsg(100));
        }else{
            AppContext.mPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!AppContext.isUpdateArgsSucc()) {
                            needUpdateMasterKey = "1";
                            updateArgs();
                        } else {
                            startSignIn();
                        }
                    } catch (Exception e) {
                        EventBus.getDefault().post(UIHelper.obtainMsg(-100, ":E07"));
                    }
                }
            });
        }


    }

    @WorkerThread
    private void updateArgs() {
        try {
            RequestUpdateParamBean reqBean = new RequestUpdateParamBean();
            reqBean.field5 = AppContext.getDevUniqueID();
            reqBean.loginKey = AppContext.getLoginKey();
            reqBean.macKey = AppContext.getMacKey();
            reqBean.operatorCode = AppContext.getOperatorCode();
            reqBean.setData(AppContext.getSn(), needUpdateMasterKey);
            LefuLogger.info("debug-2-------" + reqBean.toString());
            LefuLogger.info("debug-3-------" + AppContext.getSn());
            BusinessUpdateParamsImpl updateService = new BusinessUpdateParamsImpl();
            ResponseUpdateParamBean resBean = updateService.send(reqBean);

            if ("00".equals(resBean.responseCode)) {
                // Kept for injectMasterKey, which runs only when needUpdateMasterKey is "0".
                encMasterMsg = resBean.masterKeyValue;
                AppContext.setTerminalCode(mContext, resBean.terminalCode);
                AppContext.setStoreCode(mContext, resBean.shopCode);
                // 更新终端信息成功
                EventBus.getDefault().post(UIHelper.obtainMsg(1));
                // 处理更新主密钥流程
                processUpdateArgs();
            } else if ("01".equals(resBean.responseCode)) {
                EventBus.getDefault().post(
                        UIHelper.obtainMsg(-1,
                                mContext.getString(R.string.login_overdue)));
            } else if ("02".equals(resBean.responseCode)) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1,
                        mContext.getString(R.string.error_request, mContext.getString(R.string.error_phone_mac))));
            } else if ("03".equals(resBean.responseCode)) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1,
                        mContext.getString(R.string.params_update_failed_01)));
            } else if ("04".equals(resBean.responseCode)) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1,
                        mContext.getString(R.string.params_update_failed_02)));
            } else if ("05".equals(resBean.responseCode)) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1,
                        mContext.getString(R.string.params_update_failed_03)));
            } else {
                // Unknown reply codes are shown raw after the "01?" prefix so the code itself
                // reaches the user.
                EventBus.getDefault().post(UIHelper.obtainMsg(-1,
                        "01?" + resBean.responseCode));
            }
        } catch (TimeOutException e) {
            LefuLogger.error("Initialization-1", e);
            EventBus.getDefault().post(UIHelper.obtainMsg(-1,
                    mContext.getString(R.string.network_not_connected)));
        } catch (MacCheckException e) {
            LefuLogger.error("Initialization-2", e);
            // errorType 1 gets the phone MAC message; every other errorType gets the 8583 MAC
            // message.
            if (1 == e.errorType) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1,
                        mContext.getString(R.string.error_phone_mac)));
            } else {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1,
                        mContext.getString(R.string.error_msg_8583_mac)));
            }
        } catch (Exception e) {
            LefuLogger.error("Initialization-3", e);
            EventBus.getDefault().post(
                    UIHelper.obtainMsg(-1,
                            ":E071#" + e.getMessage()));
        }
    }

    @WorkerThread
    private void processUpdateArgs() {
        try {
            if ("1".equals(needUpdateMasterKey)) {
                startSignIn();
            } else {
                injectMasterKey();
            }
        } catch (Exception e) {
            EventBus.getDefault().post(
                    UIHelper.obtainMsg(-100, ":E08"));
        }
    }

        @WorkerThread
        public void injectMasterKey(){
        LefuLogger.info("  ============ ============    loadMasterKey ");
        byte[] keyBytes = keyProcess(encMasterMsg);
            AppContext.dlController.loadMasterKey((byte) 0, keyBytes, new LoadMasterKeyListener() {

                @Override
                public void onLoadMasterKeySucc() {
                    if(initing){
                        startSignIn();
                    }

                    LefuLogger.info("下载主密钥成功");
                }

                @Override
                public void onError(int code, String msg) {
                    LefuLogger.info("下载主密钥失败:"+code+","+msg);
                    EventBus.getDefault().post(
                            UIHelper.obtainMsg(-1,
                                    mContext.getString(R.string.error_call_dev, ":E15#") + code));
                }
            });
    }
    @WorkerThread
    private void startSignIn() {
        LefuLogger.info("  ============ ============   zhixingdao startSignIn ");
        AppContext.dlController.getUserData(0, new GetUserDataListener() {

            @Override
            public void onError(int err, String errorMessage) {
                LefuLogger.info("读取批次号失败errCode:"+err+",errDesc:"+errorMessage);
                EventBus.getDefault().post(
                        UIHelper.obtainMsg(-100,
                                mContext.getString(R.string.error_call_dev, ":E16#") + err));
            }

            @Override
            public void onGetUserDataSucc(String batchNoSystemNo) {
                LefuLogger.info("读取批次号流水号成功"+batchNoSystemNo);
                if (TextUtils.isEmpty(batchNoSystemNo)){
                    batchNoSystemNo="000001000001";
                }
                int middleIndex = batchNoSystemNo.length() / 2;
                AppContext.batchNo = batchNoSystemNo.substring(0, middleIndex);
                AppContext.systemTrackingNumber = batchNoSystemNo.substring(middleIndex, batchNoSystemNo.length());
                // The sign-in blocks on a network call, so it is sent from the pool rather than
                // the device callback.
                AppContext.mPool.execute(new Runnable() {

                    @Override
                    public void run() {
                        LefuLogger.info("debug-6");
                        if (initing) {
                            buildSigninData();
                        }
                    }
                });
            }
        }, 6000);
    }

    @WorkerThread
    public void buildSigninData() {
        try {
            ExtendPayBean reqData = new ExtendPayBean();
            UnionPayBean unionPayBean = new UnionPayBean();
            reqData.setTransType(TransType.SIGN_IN);
            unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
            unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
            unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
            unionPayBean.setMsgTypeCode("00");
            unionPayBean.setBatchNo(AppContext.batchNo);
            unionPayBean.setNetMngInfoCode("001");
            unionPayBean.setOperator("01 ");
            reqData.setUnionPayBean(unionPayBean);
            byte[] request8583 = PosMessageEncoder.encoding(reqData, null);
            BusinessTransImpl transService = new BusinessTransImpl();
            RequestTransBean reqTransBean = new RequestTransBean();

            reqTransBean.field5 = AppContext.getDevUniqueID();
            reqTransBean.loginKey = AppContext.getLoginKey();
            reqTransBean.macKey = AppContext.getMacKey();
            reqTransBean.operatorCode = AppContext.getOperatorCode();
            reqTransBean.setData(request8583);
            // 签到发送
            ResponseTransBean resTransBean = transService.send(reqTransBean);
            if ("00".equals(resTransBean.responseCode)) {
                byte[] signinResData = resTransBean.msg8583;
                UnionPayBean unionPayResBean = PosMessageDecoder.decoding(signinResData, null);
                if ("00".equals(unionPayResBean.getResponseCode())) {
                    responseBatchNo = unionPayResBean.getBatchNo();
                    String switchingData = unionPayResBean.getSwitchingData();
                    // Example: 64 characters of switching data give startIndex 32, so characters 0
                    // to 31 become the PIN key and 32 to 63 the MAC key. Null switching data
                    // throws and is reported through the generic catch as "055#".
                    int startIndex = switchingData.length() / 2;
                    pinKey = switchingData.substring(0, startIndex).toString();
                    macKey = switchingData.substring(startIndex, switchingData.length());
                    EventBus.getDefault().post(UIHelper.obtainMsg(2));
                    startProcessSignIn();
                } else if ("97".equals(unionPayResBean.getResponseCode())
                        || "96".equals(unionPayResBean.getResponseCode())) {
                    // Replies 96 and 97 re-fetch parameters with a master key reload. After three
                    // reloads, counted by injectMkNum, the next such reply posts -2 instead of
                    // retrying.
                    if (injectMkNum >= 3){
                        // 主密钥已重新更新三次仍失败
                        EventBus.getDefault().post(
                                UIHelper.obtainMsg(-2,
                                        mContext.getString(R.string.init_sign_in_failed, mContext
                                                .getString(R.string.bind_dev_delay10))));
                    } else {
                        reloadArgs();
                    }
                } else if ("03".equals(unionPayResBean.getResponseCode())) {
                    // Clearing the flag makes the next startInit fetch parameters again instead of
                    // going straight to sign-in.
                    AppContext.setUpdateArgsSucc(mContext, false);
                    EventBus.getDefault().post(
                            UIHelper.obtainMsg(-2,
                                    mContext.getString(R.string.init_sign_in_failed, mContext
                                            .getString(R.string.init_sign_in_err_03))));
                } else {
                    EventBus.getDefault().post(
                            UIHelper.obtainMsg(-2,
                                    "033?"
                                            + unionPayResBean.getResponseCode()));
                }
            } else if ("01".equals(resTransBean.responseCode)) {
                EventBus.getDefault().post(
                        UIHelper.obtainMsg(-2,
                                mContext.getString(R.string.init_sign_in_failed,
                                        mContext.getString(R.string.login_overdue))));
            } else {
                EventBus.getDefault().post(
                        UIHelper.obtainMsg(-2,
                                "04f?"
                                        + resTransBean.responseCode));
            }
        } catch (TimeOutException e) {
            EventBus.getDefault().post(
                    UIHelper.obtainMsg(-2, mContext.getString(
                            R.string.init_sign_in_failed,
                            mContext.getString(R.string.network_not_connected))));
        } catch (MacCheckException e) {
            LefuLogger.error("Initialization failed-2", e);
            if (1 == e.errorType) {
                EventBus.getDefault().post(
                        UIHelper.obtainMsg(-2,
                                mContext.getString(R.string.init_sign_in_failed, mContext
                                        .getString(R.string.error_phone_mac))));
            } else {
                EventBus.getDefault().post(
                        UIHelper.obtainMsg(-2,
                                mContext.getString(R.string.init_sign_in_failed,
                                        mContext.getString(R.string.error_msg_8583_mac))));
            }
        } catch (Exception e) {
            LefuLogger.error("Initialization failed-2", e);
            EventBus.getDefault().post(
                    UIHelper.obtainMsg(-2,
                            "055#" + e.getMessage()));
        }
    }

    /**
     * Shared by the 96/97 sign-in branch and both key-load error handlers; it is only incremented,
     * so the three reloads are counted across all these paths for this instance.
     */
    private int injectMkNum = 0;

    @AnyThread
    private void reloadArgs() {
        injectMkNum++;
        needUpdateMasterKey = "0";
        AppContext.mPool.execute(new Runnable() {

            @Override
            public void run() {
                updateArgs();
            }
        });
    }

    @WorkerThread
    private void startProcessSignIn() {
        try {
            processSignIn();
        } catch (Exception e) {
            EventBus.getDefault().post(
                    UIHelper.obtainMsg(-100,
                            mContext.getString(R.string.error_call_dev, ":E09")));
        }
    }
    /**
     * 处理签到结果，把工作密钥写入POS机.
     */
    @WorkerThread
    protected void processSignIn() {
        // keyProcess output for macKey goes to key index 0; on success the PIN key is loaded next.
        LefuLogger.info("  ============ ============   zhixingdao processSignIn ");
        byte[] keyBytes = keyProcess(macKey);
        AppContext.dlController.loadMacKey((byte) 0, keyBytes, new LoadMacKeyListener() {

            @Override
            public void onLoadMacKeySucc() {
                LefuLogger.info("导入mac密钥成功");

                if(initing){
                    injectPinkey();
                }
            }

            @Override
            public void onError(int errCode, String errDesc) {
                LefuLogger.info("导入mac密钥失败:"+errCode+","+errDesc);
                // These device error codes lead to a parameter re-fetch with master key reload,
                // the same recovery as a 96 or 97 sign-in reply, up to three times. Any other code
                // ends the chain with an error message.
                if ((51717 == errCode || 51714 == errCode || 36357 == errCode || 2008 == errCode) && injectMkNum < 3) {
                    reloadArgs();
                } else {
                    EventBus.getDefault().post(
                            UIHelper.obtainMsg(-2,
                                    mContext.getString(
                                            R.string.init_sign_in_failed, mContext.getString(R.string.error_call_dev, ":E10#") + errCode)));
                }
            }
        });
    }
    @WorkerThread
    protected void injectPinkey() {
        // Loads pinKey into key index 0 after keyProcess; on success the batch and trace numbers
        // are reconciled with the device.
        LefuLogger.info("  ============ ============  injectPinkey ");
        byte[] keyBytes = keyProcess(pinKey);
        AppContext.dlController.loadPinKey((byte) 0, keyBytes, new LoadPinKeyListener() {

            @Override
            public void onLoadPinKeySucc() {
                LefuLogger.info("导入Pin密钥成功");
                if(initing){
                    processBatchNo();
                }
            }

            @Override
            public void onError(int errCode, String errDesc) {
                LefuLogger.info("导入Pin密钥失败:"+errCode+","+errDesc);
                // Same recovery codes as the MAC key load: these re-fetch parameters, up to three
                // times, and any other code ends the chain with an error message.
                if ((51717 == errCode || 51714 == errCode || 36357 == errCode || 2008 == errCode) && injectMkNum < 3) {
                    reloadArgs();
                } else {
                    EventBus.getDefault().post(
                            UIHelper.obtainMsg(-2,
                                    mContext.getString(
                                            R.string.init_sign_in_failed, mContext.getString(R.string.error_call_dev, ":E11#") + errCode)));
                }
            }
        });
    }
    /**
     * 处理批次号.POS机
     */
    public void processBatchNo() {
        // Example: device batch "000003" and reply batch "000004" reset the trace to "000001" and
        // write both values. Matching batches with trace "000125" parse to 125, add 1 and format
        // 126 before writing only the trace. A non-numeric trace makes parseInt throw.
        if (!AppContext.batchNo.equals(responseBatchNo)) {// 当两个批次号不等时。
            AppContext.systemTrackingNumber = "000001";
            AppContext.batchNo = responseBatchNo;
            writeBatchNo(responseBatchNo);
        } else {
            AppContext.systemTrackingNumber = Tools.formatSystemTrackingNo(Integer
                    .parseInt(AppContext.systemTrackingNumber) + 1);
            writeSystemNo(AppContext.systemTrackingNumber);
        }
    }

    /**
     * Writes the batch to user-data slot 0 and, only on success, writes the current trace number,
     * so the trace is never stored after a failed batch write.
     */
    private void writeBatchNo(String batchNo) {
        LefuLogger.info("  ============ ============   zhixingdao writeBatchNo ");
        AppContext.dlController.setUserData(0, batchNo, new SetUserDataListener() {

            long startTime = System.currentTimeMillis();

            @Override
            public void onSetUserDataSucc() {
                LefuLogger.info("保存批次号成功");
                writeSystemNo(AppContext.systemTrackingNumber);
            }

            @Override
            public void onError(int errCode, String errDesc) {
                LefuLogger.info("12保存流水号失败errCode:"+errCode+",errDesc:"+errDesc);

                EventBus.getDefault().post(
                        UIHelper.obtainMsg(-100,
                                mContext.getString(R.string.error_call_dev, ":E14#") + errCode));
            }
        }, 6000);
    }
    /**
     * Writes the trace to user-data slot 1. Success is the normal end of initialization: it marks
     * init success and order refresh, sets the current device type and posts 100, the same code as
     * the startInit shortcut.
     */
    private void writeSystemNo(String systemNo) {
        LefuLogger.info("  ============ ============   zhixingdao writeSystemNo ");
        AppContext.dlController.setUserData(1, systemNo, new SetUserDataListener() {
            @Override
            public void onSetUserDataSucc() {
                LefuLogger.info("1保存流水号成功");
                AppContext.updateOrders = true;
                AppContext.setInitSuccess(mContext, true);
                AppContext.setCurrDevizeType(mContext, DevizeType.DL);
                EventBus.getDefault().post(
                        UIHelper.obtainMsg(100));
            }

            @Override
            public void onError(int errCode, String errDesc) {
                LefuLogger.info("保存批次号失败errCode:"+errCode+",errDesc:"+errDesc);
                EventBus.getDefault().post(
                        UIHelper.obtainMsg(-100,
                                mContext.getString(R.string.error_call_dev, ":E13#") + errCode));
            }
        }, 6000);
    }
    @Override
    @UiThread
    public void connect(boolean b,int requestcode) {
        isNotBind = b;
        this.requestCode=requestcode;
        if (mDeviceInfo != null) {
            Tools.showConnecting(mContext);
            startOpenDev(mDeviceInfo);
        }
    }
    @Override
    public void closeDev() {
        AppContext.mPool.execute(new Runnable() {
            @Override
            public void run() {
                AppContext.dlController.closeDevice(new CloseDeviceListener() {
                    @Override
                    public void closeSucc() {
                    }
                });
            }
        });
    }
}
