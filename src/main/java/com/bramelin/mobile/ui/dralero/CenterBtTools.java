/*
 * Drives a Bluetooth card reader through discovery, connection, serial lookup and terminal
 * initialization, and reports each stage to the UI by posting numeric messages on EventBus.
 * connect() runs a short discovery whose first reported device opens the stored device. Once
 * connected, the binding flow reads the serial number and posts 817 or 818, while the other flow
 * calls startInit. Full initialization goes: parameter update, then an optional master key
 * injection, reading the batch and trace numbers from the reader, an ISO 8583 sign-in, working key
 * injection, and finally writing the next batch and trace numbers back, which posts 100. Instance
 * fields carry state between these asynchronous steps, and failures post negative codes with a
 * text.
 */
package com.bramelin.mobile.ui.dralero;

import android.app.Activity;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.dralero.command.MPOSVersion;
import com.dralero.lefumpos.MPOSControllerCallback;
import com.dralero.mpos.bluetooth.BluetoothController;
import com.dralero.mpos.bluetooth.MposDevice;
import com.dralero.mpos.util.StringUtil;
import com.bramelin.mobile.AppLog;
import com.bramelin.mobile.AppContext;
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
import com.bramelin.mobile.iso8583.utils.MacCheckException;
import com.bramelin.mobile.iso8583.utils.TransType;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.bramelin.mobile.utils.vo.DevizeInfo;
import com.bramelin.mobile.utils.vo.DevizeMode;
import com.bramelin.mobile.utils.vo.DevizeType;

import org.greenrobot.eventbus.EventBus;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 升腾蓝牙设备工具类
 */
public class CenterBtTools extends BaseBlueTools {

    /**
     * Device that search() opens and that the startInit shortcut records; it is set only by the
     * two-argument constructor.
     */
    private DevizeInfo mDeviceInfo;
    private Activity mContext;
    /**
     * Starts true and is not changed in this class; it gates the step after master key injection,
     * after the batch read and after working key injection.
     */
    private boolean initing = true;
    /**
     * Hex master key from a successful parameter update; injectMasterKey turns it into bytes and
     * sends it to the reader.
     */
    private String encMasterMsg;
    /**
     * Batch number from a successful sign-in response; processBatchNo compares it with the batch
     * read from the reader.
     */
    private String responseBatchNo;
    /**
     * Sent to the server by updateArgs and read by processUpdateArgs: "1" goes straight to
     * sign-in, and any other value injects the master key first. startInit sets it to "1" and
     * reloadArgs sets it to "0".
     */
    private String needUpdateMasterKey = "1";
    /**
     * Set true while a connection is being opened and cleared on each failure path in this class.
     */
    private boolean isLinking;//是否正在连接中
    private boolean isSearching;//是否正在搜索中
    /**
     * Hex PIN key, the first half of the sign-in switching data.
     */
    private String pinKey;
    /**
     * Hex MAC key, the second half of the sign-in switching data.
     */
    private String macKey;
    /**
     * Chooses what happens once the connection succeeds: true runs startInit, false reads the
     * serial number for binding.
     */
    private boolean isNotBind;
    /**
     * Count of sign-in retries through reloadArgs. It is never reset, so the limit of three
     * applies to the whole life of this instance.
     */
    private int injectMkNum = 0;
    /**
     * Caller's request code; startInit treats 200 to 206 as requests that need no network
     * initialization.
     */
    private int requestCode;
    /**
     * Device passed to startOpenDev, stored as the current device once its serial number has been
     * read.
     */
    private DevizeInfo choseDevice;//选中的蓝牙设备


    /**
     * Leaves mDeviceInfo null, so search() opens nothing for an instance built this way.
     */
    public CenterBtTools(Activity context) {
        this.mContext = context;
    }

    /**
     * Supplies the device that connect() will open.
     */
    public CenterBtTools(Activity context, DevizeInfo devizeInfo) {
        this.mContext = context;
        this.mDeviceInfo = devizeInfo;
    }

    /**
     * Both values must be stored before search(), because the connection callback reads isNotBind
     * and startInit reads requestCode.
     */
    @Override
    public void connect(boolean isNotBind, int requestcode) {
        this.isNotBind = isNotBind;
        this.requestCode = requestcode;
        AppLog.error("devizeInfo=========" + mDeviceInfo);
        search();
    }

    /**
     * Runs a discovery on the pool thread and posts a C821 DevizeInfo, with the address as id, for
     * each device whose name starts with type. It posts message 200 when the search stops;
     * exceptions are only logged.
     */
    @Override
    public void startSearchBlueTooth(final String type) {
        AppLog.error("C821进入搜索方法。。。。。。。。。。。。");
        AppContext.mPool.execute(new Thread() {
            @Override
            public void run() {
                try {
                    AppContext.controller.discovery(6,
                            new BluetoothController.BluetoothSearchListener() {
                                @Override
                                public void onSearchDevice(MposDevice mdev) {
                                    // Devices reported without an address or a name are skipped,
                                    // since both are needed to build the posted DevizeInfo.
                                    if (mdev == null || TextUtils.isEmpty(mdev.getAddress()) || TextUtils.isEmpty(mdev.getName())) {
                                        return;
                                    }
                                    AppLog.info("dralero search bt:" + mdev.getName() + "address:" + mdev.getAddress());
                                    if (mdev.getName().startsWith(type)) {
                                        DevizeInfo newDevice = new DevizeInfo(DevizeType.C821, DevizeMode.BLUETOOTH);
                                        newDevice.setId(mdev.getAddress());
                                        newDevice.setName(mdev.getName());
                                        EventBus.getDefault().post(newDevice);
                                    }
                                }

                                @Override
                                public void onStopSearch() {
                                    EventBus.getDefault().post(UIHelper.obtainMsg(200));
                                }
                            });
                } catch (Exception e) {
                    //蓝牙搜索异常
                    AppLog.error("searchDevice,error:", e);
                }
            }
        });
    }

    @Override
    public void stopSearchBlueTooth(String type) {
        //此方法无实现
    }

    /**
     * 初始化方法
     */
    @Override
    public void startInit() {
        // Maps the request code to an offset: for example, 203 gives 3 and takes the shortcut
        // below, while 210 gives 10 and runs the full initialization.
        int isComeFromTrans = requestCode - 200;
        AppLog.error("是从交易界面发起的请求----" + isComeFromTrans);
        if (isComeFromTrans == 0
                || isComeFromTrans == 1
                || isComeFromTrans == 2
                || isComeFromTrans == 3
                || isComeFromTrans == 4
                || isComeFromTrans == 5
                || isComeFromTrans == 6) {
            // Shortcut path: it records the device, marks the type as C821 and posts 100 straight
            // away, with no parameter update, key loading or sign-in.
            AppContext.setDeviceInfo(false, mDeviceInfo, mContext);
            AppLog.error("chooseDevice.id================" + mDeviceInfo.id);
            AppLog.error("chooseDevice.name================" + mDeviceInfo.name);
            AppLog.error("chooseDevice.mode================" + mDeviceInfo.devizeMode);
            AppLog.error("chooseDevice.type================" + mDeviceInfo.devizeType);
            AppLog.info("InitializationDralero---->JUST_RECONN_DEV..success");
            isLinking = false;
            AppContext.setCurrDevizeType(mContext, DevizeType.C821);
            EventBus.getDefault().post(UIHelper.obtainMsg(100));
        } else {
            // Full initialization runs on the pool because updateArgs and the sign-in send
            // blocking requests; only exceptions thrown synchronously here reach the catch that
            // posts -100 ":E07".
            AppContext.mPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // When an earlier parameter update is recorded as successful, the flow
                        // goes straight to reading the batch numbers and signing in.
                        if (!AppContext.isUpdateArgsSucc()) {
                            // Resets the flag that a previous retry may have left at "0", so the
                            // first update asks for the master key flag "1" and goes straight to
                            // sign-in afterwards.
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

    /**
     * Stores the device for getSn before the pool thread starts, because the serial callback reads
     * choseDevice when it saves the device.
     */
    @Override
    public void startOpenDev(final DevizeInfo di) {
        this.choseDevice = di;
        AppLog.info("开始打开设备..." + di.name + ",address:" + di.id);
        AppContext.mPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    isLinking = true;
                    // Exceptions thrown while starting the connection clear isLinking and post
                    // -300 with the ":F02" suffix.
                    openDev(di);
                } catch (Exception e) {
                    isLinking = false;
                    AppLog.error("openDev ,err:", e);
                    EventBus.getDefault().post(UIHelper.obtainMsg(-300,
                            mContext.getString(R.string.bt_conn_fail) + ":F02"));
                }
            }
        });
    }

    /**
     * Starts the connection and turns each state change into a next step: NONE and DISCONNECT post
     * -300 with the no-device text, CONNECTED continues the flow, and CONNECTING is ignored.
     */
    private void openDev(final DevizeInfo devizeInfo) {
        AppLog.info("升腾实例对象" + AppContext.controller);
        AppContext.controller.connect(devizeInfo.getId(), new BluetoothController.BluetoothStateListener() {
            @Override
            public void onStateChange(int state) {
                AppLog.info("conn state:" + state);
                AppLog.error("BluetoothController.STATE_CONNECTED=======" + BluetoothController.STATE_CONNECTED);
                AppLog.error("BluetoothController.STATE_CONNECTING=======" + BluetoothController.STATE_CONNECTING);
                AppLog.error("BluetoothController.STATE_NONE=======" + BluetoothController.STATE_NONE);
                AppLog.error("BluetoothController.STATE_DISCONNECT=======" + BluetoothController.STATE_DISCONNECT);
                switch (state) {
                    case BluetoothController.STATE_NONE:
                        EventBus.getDefault().post(UIHelper.obtainMsg(-300, mContext.getString(R.string.search_bt_none)));
                        break;
                    case BluetoothController.STATE_CONNECTED:
                        // A connection made outside the binding flow runs startInit, using
                        // mDeviceInfo and requestCode; the binding flow reads the serial number
                        // instead.
                        if (isNotBind) {
                            startInit();
                        } else {
                            try {
                                getSn();
                            } catch (Exception e) {
                                isLinking = false;
                                EventBus.getDefault().post(UIHelper.obtainMsg(818, "POS异常，错误码:E04"));
                            }
                        }

                        break;
                    case BluetoothController.STATE_DISCONNECT:
                        EventBus.getDefault().post(UIHelper.obtainMsg(-300, mContext.getString(R.string.search_bt_none)));
                        break;
                    case BluetoothController.STATE_CONNECTING:
                        break;
                }
            }
        });
    }

    /**
     * Asks the reader for its version and derives the serial number from the CMPOS serial, posting
     * 817 on success and 818 with a reason on failure.
     */
    private void getSn() {
        AppContext.controller.getMPOSVerion(new MPOSControllerCallback() {
            @Override
            public void onGetMPOSVersionSuc(MPOSVersion mVer) {
                String cmpossn = mVer.getCMPOSSN();
                AppLog.info("get the cmpossn:" + cmpossn);
                String sn = "";
                try {
                    // Keeps the first 13 characters, or the first 16 when they start with "22".
                    // For example, a 20-character value starting "22" gives 16 characters, and one
                    // starting "12" gives 13. A value that is too short or null throws, and the
                    // catch posts 818 "sn号错误".
                    sn = cmpossn.substring(0, 13);
                    String substring = sn.substring(0, 2);
                    if ("22".equals(substring)) {
                        sn = cmpossn.substring(0, 16);
                    }
                    AppLog.info("get the sn succ:" + sn);
                } catch (Exception e) {
                    EventBus.getDefault().post(UIHelper.obtainMsg(818, "sn号错误"));
                    isLinking = false;
                    return;
                }
                // These lines run only when the serial was read without error.
                AppContext.setSn(mContext, sn);
                // The stored serial is later read by updateArgs through AppContext.getSn().
                AppContext.setDeviceInfo(false, choseDevice, mContext);
                EventBus.getDefault().post(UIHelper.obtainMsg(817));

            }

            @Override
            public void onError(int errCode, String errDesc) {
                AppLog.info("get sn ,errCode:" + errCode + ",:errDesc" + errDesc);
                // Posts the reader's own error description with code 818 and ends the connection
                // attempt.
                EventBus.getDefault().post(UIHelper.obtainMsg(818, "打开设备失败，原因：" + errDesc));
                isLinking = false;
            }
        });
    }

    /**
     * Sends the parameter update request synchronously, so it must run off the UI thread; both of
     * its callers use the pool. Code "00" saves the master key, terminal code and shop code, posts
     * 1 and continues. Codes "01" to "05" and any other code post -1 with a matching text.
     */
    private void updateArgs() {
        try {
            RequestUpdateParamBean requestUpdateParamBean = new RequestUpdateParamBean();
            requestUpdateParamBean.field5 = AppContext.getDevUniqueID();
            requestUpdateParamBean.loginKey = AppContext.getLoginKey();
            requestUpdateParamBean.macKey = AppContext.getMacKey();
            requestUpdateParamBean.operatorCode = AppContext.getOperatorCode();
            // Sends the serial number saved by getSn and the current master key flag.
            requestUpdateParamBean.setData(AppContext.getSn(), needUpdateMasterKey);
            AppLog.info("debug-2-------" + requestUpdateParamBean.toString());
            AppLog.info("debug-3-------" + AppContext.getSn());
            BusinessUpdateParamsImpl businessUpdateParamsImpl = new BusinessUpdateParamsImpl();
            ResponseUpdateParamBean responseUpdateParamBean = businessUpdateParamsImpl.send(requestUpdateParamBean);
            if ("00".equals(responseUpdateParamBean.responseCode)) {
                encMasterMsg = responseUpdateParamBean.masterKeyValue;
                // The terminal and shop codes saved here fill the terminal and acceptor fields of
                // the sign-in message in buildSigninData.
                AppContext.setTerminalCode(mContext, responseUpdateParamBean.terminalCode);
                AppContext.setStoreCode(mContext, responseUpdateParamBean.shopCode);
                EventBus.getDefault().post(UIHelper.obtainMsg(1));
                processUpdateArgs();
            } else if ("01".equals(responseUpdateParamBean.responseCode)) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1,
                        mContext.getString(R.string.login_overdue)));
            } else if ("02".equals(responseUpdateParamBean.responseCode)) {
                EventBus.getDefault().post(
                        UIHelper.obtainMsg(-1, mContext.getString(R.string.error_request,
                                mContext.getString(R.string.error_phone_mac))));
            } else if ("03".equals(responseUpdateParamBean.responseCode)) {

                EventBus.getDefault().post(UIHelper.obtainMsg(-1,
                        mContext.getString(R.string.params_update_failed_01)));

            } else if ("04".equals(responseUpdateParamBean.responseCode)) {
                EventBus.getDefault().post(
                        UIHelper.obtainMsg(-1,
                                mContext.getString(R.string.params_update_failed_02)));

            } else if ("05".equals(responseUpdateParamBean.responseCode)) {
                EventBus.getDefault().post(
                        UIHelper.obtainMsg(-1,
                                mContext.getString(R.string.params_update_failed_03)));

            } else {
                EventBus.getDefault().post(
                        UIHelper.obtainMsg(-1, "01?"
                                + responseUpdateParamBean.responseCode));
            }
        } catch (TimeOutException e) {
            AppLog.error("Initialization-1", e);
            EventBus.getDefault().post(
                    UIHelper.obtainMsg(-1,
                            mContext.getString(R.string.network_not_connected)));
        } catch (MacCheckException e) {
            AppLog.error("Initialization-2", e);
            // MAC errors with errorType 1 are shown as the phone MAC error; every other type is
            // shown as the 8583 MAC error.
            if (1 == e.errorType) {
                EventBus.getDefault().post(
                        UIHelper.obtainMsg(-1,
                                mContext.getString(R.string.error_phone_mac)));
            } else {
                EventBus.getDefault().post(
                        UIHelper.obtainMsg(-1,
                                mContext.getString(R.string.error_msg_8583_mac)));

            }
        } catch (Exception e) {
            AppLog.error("Initialization-3", e);
            EventBus.getDefault().post(UIHelper.obtainMsg(-1, ":E071"));
        }
    }

    /**
     * With the flag at "1", which is the first pass from startInit, it signs in directly. With
     * "0", set by reloadArgs, it injects the master key first, and the success callback then signs
     * in.
     */
    private void processUpdateArgs() {
        try {
            if ("1".equals(needUpdateMasterKey)) {
                startSignIn();
            } else {
                injectMasterKey();
            }
        } catch (Exception e) {
            EventBus.getDefault().post(UIHelper.obtainMsg(-100, ":E08"));
        }
    }

    /**
     * Decodes the hex master key from the last parameter update and sends it to the reader. On
     * success it continues to sign-in, and on a reader error it posts -1 with ":E15#" and the
     * error code.
     */
    public void injectMasterKey() {
        AppContext.controller.disperseTMK(0, StringUtil.hexStr2Bytes(encMasterMsg), new MPOSControllerCallback() {

            @Override
            public void onDisperseTMKSuc() {
                if (initing) {
                    startSignIn();
                }
                AppLog.info("下载主密钥成功");
            }

            @Override
            public void onError(int errCode, String errDesc) {
                AppLog.info("下载主密钥失败:" + errCode + "," + errDesc);
                EventBus.getDefault().post(
                        UIHelper.obtainMsg(-1, mContext.getString(R.string.error_call_dev, ":E15#") + errCode));
            }

        });
    }

    /**
     * Reads the batch and trace numbers stored together on the reader, splits them, and starts the
     * sign-in request on a new thread.
     */
    private void startSignIn() {
        AppContext.controller.getUserDefinedDataOne(new MPOSControllerCallback() {
            @Override
            public void onGetDataOneSuc(String batchNoSystemNo) {
                AppLog.info("读取批次号流水号成功" + batchNoSystemNo);
                if (TextUtils.isEmpty(batchNoSystemNo)) {
                    // An empty value is treated as batch 000001 and trace 000001.
                    batchNoSystemNo = "000001000001";
                }
                // Splits the text at half its length: "000001000001" has length 12, so the batch
                // is "000001" and the trace is "000001". An odd length such as 13 gives the extra
                // character to the trace.
                int middleIndex = batchNoSystemNo.length() / 2;
                AppContext.batchNo = batchNoSystemNo.substring(0, middleIndex);
                AppContext.systemTrackingNumber = batchNoSystemNo.substring(middleIndex, batchNoSystemNo.length());

                // buildSigninData sends a blocking request, so it runs on its own thread rather
                // than in the reader callback.
                new Thread() {
                    @Override
                    public void run() {
                        AppLog.info("debug-6");
                        if (initing) {
                            buildSigninData();
                        }
                    }
                }.start();
            }

            @Override
            public void onError(int errCode, String errDesc) {
                AppLog.info("读取批次号失败errCode:" + errCode + ",errDesc:" + errDesc);
                EventBus.getDefault()
                        .post(UIHelper.obtainMsg(-100,
                                mContext.getString(R.string.error_call_dev, ":E16#") + errCode));
            }
        });

    }

    /**
     * Builds and sends the ISO 8583 sign-in message, then handles the reply in two layers. The
     * outer response code covers the transport and the inner 8583 code covers the sign-in itself.
     * An inner "00" loads the working keys, while "96" or "97" retries through reloadArgs until
     * three retries have been used.
     */
    public void buildSigninData() {
        try {
            ExtendPayBean extendPayBean = new ExtendPayBean();
            UnionPayBean unionPayBean = new UnionPayBean();
            extendPayBean.setTransType(TransType.SIGN_IN);
            // The trace and batch numbers come from the split made in startSignIn, and the
            // terminal and acceptor ids come from the last parameter update.
            unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
            unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
            unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
            unionPayBean.setMsgTypeCode("00");
            unionPayBean.setBatchNo(AppContext.batchNo);
            // 001 代表签到
            unionPayBean.setNetMngInfoCode("001");
            // The operator value is three characters long and includes the trailing space.
            unionPayBean.setOperator("01 ");
            extendPayBean.setUnionPayBean(unionPayBean);
            byte[] reqData = PosMessageEncoder.encoding(extendPayBean, null);
            BusinessTransImpl businessTransImpl = new BusinessTransImpl();
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(reqData);
            ResponseTransBean responseTransBean = businessTransImpl
                    .send(requestTransBean);
            if ("00".equals(responseTransBean.responseCode)) {
                byte[] resData = responseTransBean.msg8583;
                AppLog.info("resData length:" + resData.length);
                UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(resData, null);
                if ("00".equals(resUnionPayBean.getResponseCode())) {
                    responseBatchNo = resUnionPayBean.getBatchNo();
                    String switchData = resUnionPayBean.getSwitchingData();
                    AppLog.info("switchData received");
                    // Splits the switching data in half: for example, 64 hex characters give a
                    // 32-character PIN key and a 32-character MAC key. Missing switching data ends
                    // in the generic catch that posts "055?".
                    int lenLength = switchData.length() / 2;
                    pinKey = switchData.substring(0, lenLength).toString();
                    macKey = switchData.substring(lenLength, switchData.length());
                    EventBus.getDefault().post(UIHelper.obtainMsg(2));
                    startProcessSignIn();
                } else if ("97".equals(resUnionPayBean.getResponseCode())
                        || "96".equals(resUnionPayBean.getResponseCode())) {
                    if (injectMkNum >= 3) {
                        EventBus.getDefault().post(
                                UIHelper.obtainMsg(-2, mContext.getString(R.string.init_sign_in_failed,
                                        mContext.getString(R.string.bind_dev_delay10))));
                    } else {
                        reloadArgs();
                    }
                } else if ("03".equals(resUnionPayBean.getResponseCode())) {

                    // Clears the update-success flag so that the next startInit runs the parameter
                    // update again instead of signing in directly.
                    AppContext.setUpdateArgsSucc(mContext, false);
                    EventBus.getDefault().post(
                            UIHelper.obtainMsg(-2, mContext.getString(
                                    R.string.init_sign_in_failed,
                                    mContext.getString(R.string.init_sign_in_err_03))));
                } else {
                    EventBus.getDefault().post(
                            UIHelper.obtainMsg(-2, "033?"
                                    + resUnionPayBean.getResponseCode()));
                }
            } else if ("01".equals(responseTransBean.responseCode)) {
                EventBus.getDefault().post(
                        UIHelper.obtainMsg(-2,
                                mContext.getString(R.string.init_sign_in_failed,
                                        mContext.getString(R.string.login_overdue))));
            } else {
                EventBus.getDefault().post(UIHelper.obtainMsg(-2,
                        "04f?" + responseTransBean.responseCode));
            }
        } catch (TimeOutException e) {
            EventBus.getDefault().post(
                    UIHelper.obtainMsg(-2,
                            mContext.getString(R.string.init_sign_in_failed,
                                    mContext.getString(R.string.network_not_connected))));
        } catch (MacCheckException e) {
            AppLog.error("Initialization failed-2", e);
            if (1 == e.errorType) {
                EventBus.getDefault().post(
                        UIHelper.obtainMsg(-2,
                                mContext.getString(R.string.init_sign_in_failed,
                                        mContext.getString(R.string.error_phone_mac))));
            } else {
                EventBus.getDefault().post(
                        UIHelper.obtainMsg(-2,
                                mContext.getString(R.string.init_sign_in_failed,
                                        mContext.getString(R.string.error_msg_8583_mac))));
            }
        } catch (Exception e) {
            AppLog.error("Initialization failed-2", e);
            EventBus.getDefault().post(UIHelper.obtainMsg(-2, "055?" + e.getMessage()));
        }
    }


    /**
     * 重新更新参数
     */
    private void reloadArgs() {
        // The count is raised before the retry is queued. The limit of three is checked in
        // buildSigninData's 96/97 branch and in processSignIn's error handling.
        injectMkNum++;
        // Besides going to the server, "0" makes processUpdateArgs inject the new master key
        // before signing in again.
        needUpdateMasterKey = "0";
        // Runs on the pool because updateArgs blocks, and reloadArgs is called from the sign-in
        // thread or a reader callback.
        AppContext.mPool.execute(new Runnable() {
            @Override
            public void run() {
                updateArgs();
            }
        });
    }

    /**
     * Only exceptions thrown before the reader callback, such as those from hex decoding, are
     * caught here; they post -100 with ":E09".
     */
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
     * Decodes both hex keys from the sign-in response and loads them into the reader, passing null
     * as the second argument. On success it moves on to updating the batch and trace numbers.
     */
    protected void processSignIn() {
        byte[] mak = StringUtil.hexStr2Bytes(macKey);
        byte[] pik = StringUtil.hexStr2Bytes(pinKey);
        AppContext.controller.disperseWKey(0, null, mak, pik, new MPOSControllerCallback() {
            @Override
            public void onDisperseWKSuc() {
                AppLog.info("导入工作密钥成功");
                if (initing) {
                    processBatchNo();
                }
            }

            @Override
            public void onError(int errCode, String errDesc) {
                AppLog.info("导入工作密钥失败:" + errCode + "," + errDesc);
                // These device error codes retry through updateArgs with the master key flag
                // cleared, up to three times. Other codes end sign-in with an error.
                if ((1 == errCode || 3 == errCode || 4 == errCode || 7 == errCode) && injectMkNum < 3) {
                    reloadArgs();
                } else {
                    EventBus.getDefault().post(
                            UIHelper.obtainMsg(-2,
                                    mContext.getString(R.string.init_sign_in_failed,
                                            mContext.getString(R.string.error_call_dev, ":E10#") + errCode)));
                }
            }
        });
    }

    /**
     * Works out the next batch and trace numbers. If the reader's batch differs from the server's,
     * it takes the server batch and restarts the trace at 000001; otherwise it adds one to the
     * trace. For example, with a stored trace of 000005 and a matching batch, it formats 6 through
     * formatSystemTrackingNo. With a new server batch 000002, it writes 000002 with trace 000001.
     */
    public void processBatchNo() {
        if (!AppContext.batchNo.equals(responseBatchNo)) {
            AppContext.systemTrackingNumber = "000001";
            AppContext.batchNo = responseBatchNo;
        } else {
            AppContext.systemTrackingNumber = Tools
                    .formatSystemTrackingNo(Integer
                            .parseInt(AppContext.systemTrackingNumber) + 1);
        }
        // Writes batch then trace back as one string, the same layout that startSignIn splits in
        // half.
        writeBatchNoSysNo(AppContext.batchNo + AppContext.systemTrackingNumber);
    }

    /**
     * Last step of initialization. On success it sets the order-update flag, marks initialization
     * as successful, records the device type and posts 100; on a reader error it posts -100 with
     * ":E13#".
     */
    private void writeBatchNoSysNo(String formatBatchNoSysNo) {
        AppContext.controller.setUserDefinedDataOne(formatBatchNoSysNo, new MPOSControllerCallback() {

            @Override
            public void onSetDataOneSuc() {
                AppLog.info("更新批次号+流水号，成功");
                AppContext.updateOrders = true;
                AppContext.setInitSuccess(mContext, true);
                AppContext.setCurrDevizeType(mContext, DevizeType.C821);
                EventBus.getDefault().post(UIHelper.obtainMsg(100));
            }

            @Override
            public void onError(int errCode, String errDesc) {
                AppLog.info("12保存流水号失败errCode:" + errCode + ",errDesc:" + errDesc);
                EventBus.getDefault()
                        .post(UIHelper.obtainMsg(-100,
                                mContext.getString(R.string.error_call_dev, ":E13#") + errCode));
            }
        });
    }

    /**
     * 关闭设备
     */
    @Override
    public void closeDev() {
        AppContext.mPool.execute(new Runnable() {
            @Override
            public void run() {
                AppContext.controller.stop();
            }
        });
    }

    /**
     * Runs a one-unit discovery only to trigger opening mDeviceInfo. onStopSearch is empty, so if
     * no device is reported nothing is opened and no message is posted. Exceptions are only
     * logged.
     */
    private void search() {
        AppLog.error("进入搜索方法。。。。。。。。。。。。");
        // Created on each call, so each search opens the device at most once.
        final AtomicBoolean opened = new AtomicBoolean(false);
        AppContext.mPool.execute(new Thread() {
            @Override
            public void run() {
                try {
                    AppContext.controller.discovery(1, new BluetoothController.BluetoothSearchListener() {
                        @Override
                        public void onSearchDevice(MposDevice mdev) {
                            // The first reported device triggers opening mDeviceInfo, once per
                            // search. The found device is not compared, and nothing happens when
                            // mDeviceInfo is null.
                            if (mDeviceInfo != null && opened.compareAndSet(false, true)) {
                                Tools.showConnecting(mContext);
                                startOpenDev(mDeviceInfo);
                            }
                        }

                        @Override
                        public void onStopSearch() {

                        }
                    });
                } catch (Exception e) {
                    //蓝牙搜索异常
                    AppLog.error("searchDevice,error:", e);
                }
            }
        });
    }
}
