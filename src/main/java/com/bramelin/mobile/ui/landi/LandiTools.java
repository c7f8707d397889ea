/*
 * Drives a Bluetooth card reader through the reader SDK held in AppContext.landiMPOS. It scans for
 * devices, opens one, and then either reads its serial number for binding or runs terminal
 * initialization. Initialization is a chain of asynchronous steps: a parameter update request, an
 * optional master key load, reading the stored batch and trace numbers, a sign-in message, MAC and
 * PIN key loads, and writing the batch and trace numbers back. Each step starts the next one from
 * its success callback, and each outcome is posted as a message on the default EventBus.
 */
package com.bramelin.mobile.ui.landi;

import android.app.Activity;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;
import com.bramelin.mobile.AppLogger;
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

/**
 * Callers start with connect, which stores isNotBind and requestCode before the device is opened.
 * The open callback reads isNotBind to choose between binding and initialization, and startInit
 * reads requestCode. Fields such as the keys, the batch number and the retry count carry state
 * from one callback step to the next.
 */
public class LandiTools extends BaseBlueTools {
    private final Activity mContext;
    private DevizeInfo devizeInfo;
    /**
     * Chooses the branch in processUpdateArgs: "1" goes straight to sign-in and "0" loads the
     * master key first. startInit sets it to "1" and reloadArgs sets it to "0".
     */
    private String needUpdateMasterKey = "1";
    /**
     * Master key value from the last successful parameter update; injectMasterKey reads it, so
     * updateArgs must succeed before the master key is loaded.
     */
    private String encMasterMsg;
    /**
     * Batch number returned by sign-in; processBatchNo compares it with the batch number read from
     * the device.
     */
    private String responseBatchNo;
    /**
     * Counts reloadArgs calls; buildSigninData stops retrying on response 96 or 97 once the count
     * equals 3. Nothing in this class resets it, so the count lasts for the life of the instance.
     */
    private int injectMkNum = 0;
    /**
     * Set while an open is in progress so that startOpenDev ignores repeated calls. It is cleared
     * when the open fails, after either serial number outcome, and on the reconnect-only branch of
     * startInit.
     */
    private boolean isLinking;
    /**
     * Stored by connect; startInit subtracts 200 from it to decide whether to take the
     * reconnect-only branch.
     */
    private int requestCode;
    /**
     * First half of the sign-in switching data, loaded into the reader by injectPinkey.
     */
    private String pinKey;
    /**
     * Second half of the sign-in switching data, loaded into the reader by processSignIn.
     */
    private String macKey;
    /**
     * When true, a successful open goes on to startInit; when false, it reads the serial number
     * instead.
     */
    private boolean isNotBind;
    /**
     * Lets stopSearchBlueTooth skip the stop call when no search is running; discoverComplete also
     * clears it.
     */
    private boolean isSearching;

    /**
     * An instance built this way does nothing on connect, because connect only opens devizeInfo.
     */
    public LandiTools(Activity context) {
        this.mContext = context;
    }

    public LandiTools(Activity context, DevizeInfo devizeInfo) {
        this.mContext = context;
        this.devizeInfo = devizeInfo;
    }

    /**
     * Posts a DevizeInfo for each discovered device whose name begins with type, then a message
     * with code 200 when the search ends. The type prefix also sets the device type: type "LD18"
     * gives DevizeType.LD18, and any type not starting with "LD" keeps the default M35.
     */
    @Override
    @UiThread
    public void startSearchBlueTooth(final String type) {
        isSearching = true;
        AppContext.landiMPOS.startSearchDev(new CommunicationManagerBase.DeviceSearchListener() {
            @Override
            public void discoverOneDevice(DeviceInfo oneDevice) {
                //表示发现一个蓝牙设备
                if (oneDevice != null && oneDevice.getName() != null) {
                    AppLogger.info(oneDevice.getName());
                    // Plain case-sensitive prefix match on the advertised name; nameless devices
                    // were already skipped by the null check above.
                    if(oneDevice.getName().startsWith(type)) {
                        //发送事件
                        DevizeInfo newDevice = new DevizeInfo(DevizeType.M35, DevizeMode.BLUETOOTH);
                        if (type.startsWith("LD")) {
                            newDevice.setDevizeType(DevizeType.LD18);
                        }
                        newDevice.setId(oneDevice.getIdentifier()); //这里的蓝牙设备的MAC地址
                        newDevice.setName(oneDevice.getName());
                        EventBus.getDefault().post(newDevice);
                    }
                }
            }

            @Override
            public void discoverComplete() {
                //表示蓝牙设备的搜索完成
                isSearching = false;
                EventBus.getDefault().post(UIHelper.obtainMsg(200));
            }
        }, false, true, 10000L);
    }

    /**
     * The stop call runs on the shared pool, while isSearching is cleared at once on the calling
     * thread, so a second call made right after returns without stopping again. If the stop call
     * fails, an error message is posted and nothing else happens.
     */
    @Override
    @UiThread
    public void stopSearchBlueTooth(String type) {
        if (isSearching) {
            AppLogger.info("停止搜索..");
            AppContext.mPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        AppContext.landiMPOS.stopSearchDev();
                    } catch (Exception e) {
                        AppLogger.error("stopDev ,err:", e);
                        EventBus.getDefault().post(UIHelper.obtainMsg(-300, mContext.getString(R.string.error_call_dev,
                                ":E01")));
                    }
                }
            });
            isSearching = false;
            AppLogger.info("停止搜索888");
        }
    }

    /**
     * Records in AppContext whether the chosen device is an LD18 ("0") or another device ("1"),
     * stops the search for that type, and opens the device on a pool thread. writeSystemNo later
     * reads this tag to set the current device type. Does nothing while isLinking is set.
     */
    @Override
    @UiThread
    public void startOpenDev(final DevizeInfo chooseDevice) {
        if (!isLinking) {
            AppLogger.error("chooseDevice==========" + chooseDevice.toString());
            if(chooseDevice.getName().startsWith("LD18")) {
                AppContext.setLd18tag(mContext,"0");
                stopSearchBlueTooth("LD18");
            }else {
                AppContext.setLd18tag(mContext,"1");
                stopSearchBlueTooth("M35");
            }
            AppLogger.info("click device:" + chooseDevice.getName() + ",mac:" + chooseDevice.getId());
            AppContext.mPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Set inside the pool task, so it becomes true only once the task runs.
                        isLinking = true;
                        AppLogger.info("打开设备！");
                        openDev(chooseDevice);
                    } catch (Exception e) {
                        // Cleared after an exception so the user can try again; openFail clears it
                        // when the SDK reports a failure.
                        isLinking = false;
                        AppLogger.error("openDev ,err:", e);
                        EventBus.getDefault().post(UIHelper.obtainMsg(-300, mContext.getString(R.string.bt_conn_fail1, ":E02")));
                    }
                }
            });
        }
    }

    /**
     * Builds the SDK's DeviceInfo from the identifier recorded during search and the device name,
     * then opens the device over Bluetooth. The success callback branches on the isNotBind value
     * stored by connect.
     */
    @UiThread
    private void openDev(final DevizeInfo di) {
        DeviceInfo device = new DeviceInfo();
        device.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH);
        device.setIdentifier(di.getId());
        device.setName(di.getName());
        AppLogger.info("open device..." + device.getName());
        AppContext.landiMPOS.openDevice(device, new BasicReaderListeners.OpenDeviceListener() {
            @Override
            public void openSucc() {
                AppLogger.info("open device success");
                if (isNotBind) {
                    startInit();
                } else {
                    getSN(di);
                }
            }

            @Override
            public void openFail() {
                isLinking = false;
                AppLogger.info("open device failed");
                EventBus.getDefault().post(UIHelper.obtainMsg(-300, mContext.getString(R.string.bt_conn_fail1, ":E03")));
            }
        });
    }

    /**
     * Reads user data slot 1 from the reader with a 6000 timeout and saves it as the serial
     * number, then saves the chosen device and posts 817. An error posts 818 with the error code
     * appended. isLinking is cleared on both outcomes.
     */
    private void getSN(DevizeInfo chooseDevice) {
        AppContext.mPool.execute(new Runnable() {
            @Override
            public void run() {
                AppContext.landiMPOS.getUserData(1, new BasicReaderListeners.GetUserDataListener() {

                    @Override
                    public void onError(int errCode, String errDesc) {
                        AppLogger.info("获取 sn ,errCode:" + errCode + ",:errDesc" + errDesc);
                        isLinking = false;
                        EventBus.getDefault().post(UIHelper.obtainMsg(818, mContext.getString(R.string.error_call_dev,
                                ":E05#" + errCode)));
                    }

                    @Override
                    public void onGetUserDataSucc(String sn) {
                        AppLogger.info("获取sn succ:" + sn);
                        AppContext.setSn(mContext, sn);
                        AppContext.setDeviceInfo(false, chooseDevice, mContext);
                        EventBus.getDefault().post(UIHelper.obtainMsg(817));
                        isLinking = false;
                    }
                }, 6000);//超时时间
            }
        });
    }

    /**
     * A requestCode from 200 to 206 takes the reconnect-only path: it saves devizeInfo, sets the
     * type to M35 and posts 100, with no network or key step. For example, 203 gives 3 and only
     * reconnects, while the default 0 gives -200 and runs the full flow on the pool. Without a
     * recorded successful parameter update, the full flow requests parameters first; otherwise it
     * signs in directly.
     */
    @Override
    public void startInit() {
        int isComeFromTrans=requestCode-200;
        if(isComeFromTrans==0||isComeFromTrans==1||isComeFromTrans==2||isComeFromTrans==3
                ||isComeFromTrans==4||isComeFromTrans==5||isComeFromTrans==6){
            AppContext.setDeviceInfo(false,devizeInfo, mContext);
            AppLogger.info("InitializationNewLand---->JUST_RECONN_DEV..success");
            AppContext.setCurrDevizeType(mContext, DevizeType.M35);
            isLinking = false;
            EventBus.getDefault().post(UIHelper.obtainMsg(100));
        }else{
            AppContext.mPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!AppContext.isUpdateArgsSucc()) {
                            // 未更新满足条件的密钥，直接进行注册 下载全部密钥
                            needUpdateMasterKey = "1";
                            // With the flag at "1", processUpdateArgs skips the master key load
                            // after the update and goes on to sign-in.
                            updateArgs();
                        } else {
                            // 参数完整 直接登录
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
     * Sends a parameter update carrying the device ID, login key, MAC key, operator code, serial
     * number and needUpdateMasterKey, and blocks on the worker thread until the reply arrives.
     * Only response code "00" continues the flow. Every other code, a timeout, a MAC check failure
     * or any other exception ends it with a message coded -1.
     */
    @WorkerThread
    private void updateArgs() {
        try {
            RequestUpdateParamBean requestUpdateParamBean = new RequestUpdateParamBean();
            requestUpdateParamBean.field5 = AppContext.getDevUniqueID();
            requestUpdateParamBean.loginKey = AppContext.getLoginKey();
            requestUpdateParamBean.macKey = AppContext.getMacKey();
            requestUpdateParamBean.operatorCode = AppContext.getOperatorCode();
            requestUpdateParamBean.setData(AppContext.getSn(), needUpdateMasterKey);
            AppLogger.info("debug-2");
            BusinessUpdateParamsImpl businessUpdateParamsImpl = new BusinessUpdateParamsImpl();
            ResponseUpdateParamBean responseUpdateParamBean = businessUpdateParamsImpl.send(requestUpdateParamBean);
            if ("00".equals(responseUpdateParamBean.responseCode)) {
                // Kept for injectMasterKey. The terminal and shop codes are saved because
                // buildSigninData reads them back from AppContext.
                encMasterMsg=responseUpdateParamBean.masterKeyValue;
                AppContext.setTerminalCode(mContext,responseUpdateParamBean.terminalCode);
                AppContext.setStoreCode(mContext,responseUpdateParamBean.shopCode);
                EventBus.getDefault().post(UIHelper.obtainMsg(1));
                processUpdateArgs();
            } else if ("01".equals(responseUpdateParamBean.responseCode)) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.login_overdue)));
            } else if ("02".equals(responseUpdateParamBean.responseCode)) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.error_request,
                        mContext.getString(R.string.error_phone_mac))));
            } else if ("03".equals(responseUpdateParamBean.responseCode)) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.params_update_failed_01)));
            } else if ("04".equals(responseUpdateParamBean.responseCode)) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.params_update_failed_02)));
            } else if ("05".equals(responseUpdateParamBean.responseCode)) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.params_update_failed_03)));
            } else {
                // An unknown code is shown as it came, after the "01?" prefix.
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, "01?" + responseUpdateParamBean.responseCode));
            }
        } catch (TimeOutException e) {
            AppLogger.error("Initialization-1", e);
            EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.network_not_connected)));
        } catch (MacCheckException e) {
            AppLogger.error("Initialization-2", e);
            // A MacCheckException with errorType 1 gets its own message; any other type gets the
            // generic 8583 MAC message.
            if (1 == e.errorType) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.error_phone_mac)));
            } else {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.error_msg_8583_mac)));
            }
        } catch (Exception e) {
            AppLogger.error("Initialization-3", e);
            EventBus.getDefault().post(UIHelper.obtainMsg(-1, ":E071"));
        }
    }

    /**
     * Picks the next step from needUpdateMasterKey: "1" signs in at once, and "0", set by
     * reloadArgs, loads the master key first. Any exception ends the flow with -100 and ":E08".
     */
    @WorkerThread
    private void processUpdateArgs() {
        try {
            if ("1".equals(needUpdateMasterKey)) {
                startSignIn();
            }else {
                injectMasterKey();
            }
        } catch (Exception e) {
            EventBus.getDefault().post(UIHelper.obtainMsg(-100, ":E08"));
        }
    }

    /**
     * Passes encMasterMsg through keyProcess and loads the result at key index 0. Success
     * continues to sign-in; failure posts -1 with the error code appended after ":E15#".
     */
    @WorkerThread
    public void injectMasterKey() {
        byte[] mk = keyProcess(encMasterMsg);
        //下载主密钥 keyIndex 密钥索引
        AppContext.landiMPOS.loadMasterKey((byte) 0, mk, new BasicReaderListeners.LoadMasterKeyListener() {
            @Override
            public void onError(int errCode, String errDesc) {
                AppLogger.info("下载主密钥失败:" + errCode + "," + errDesc);
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.error_call_dev, ":E15#") + errCode));
            }

            @Override
            public void onLoadMasterKeySucc() {
                // 注入主密钥成功，接着进行签到
                startSignIn();
            }
        });
    }

    /**
     * Reads user data slot 0 and treats it as the batch number followed by the trace number. It
     * splits the value into AppContext.batchNo and systemTrackingNumber before building the
     * sign-in message. A read error ends the flow with -100.
     */
    @WorkerThread
    private void startSignIn() {
            AppContext.landiMPOS.getUserData(0, new BasicReaderListeners.GetUserDataListener() {
                    @Override
                    public void onError(int errCode, String errDesc) {
                        AppLogger.info("读取批次号失败errCode:" + errCode + ",errDesc:" + errDesc);
                        EventBus.getDefault().post(UIHelper.obtainMsg(-100, mContext.getString(R.string.error_call_dev, ":E16#") + errDesc));
                    }

                    @Override
                    public void onGetUserDataSucc(String batchNoSystemNo) {
                        AppLogger.info("读取批次号流水号成功" + batchNoSystemNo);
                    // An empty value falls back to "000001000001", which gives batch 000001 and
                    // trace 000001.
                    if (TextUtils.isEmpty(batchNoSystemNo)) {
                        batchNoSystemNo = "000001000001";
                    }
                    // Splits at half the length. The 12-character default gives index 6, so
                    // batchNo is "000001" and trace is "000001". With an odd length the first part
                    // is one character shorter; for example, 11 characters give 5 and 6.
                    int middleIndex = (batchNoSystemNo.length() / 2);
                    AppContext.batchNo = batchNoSystemNo.substring(0, middleIndex);
                    AppContext.systemTrackingNumber = batchNoSystemNo.substring(middleIndex, batchNoSystemNo.length());
                    AppLogger.info("debug-6");
                    buildSigninData();
                }
        },6000);
    }

    /**
     * Encodes an ISO 8583 sign-in message from the device's trace and batch numbers plus the
     * stored terminal and shop codes. It wraps the message with the session credentials and sends
     * it synchronously. Two response codes are checked: first the outer transport code, and, when
     * that is "00", the code inside the decoded 8583 reply.
     */
    @WorkerThread
    public void buildSigninData() {
        try {
            ExtendPayBean extendPayBean = new ExtendPayBean();
            UnionPayBean unionPayBean = new UnionPayBean();
            extendPayBean.setTransType(TransType.SIGN_IN);  //签到
            unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
            unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
            unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
            unionPayBean.setMsgTypeCode("00");
            unionPayBean.setBatchNo(AppContext.batchNo);
            unionPayBean.setNetMngInfoCode("001");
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
            ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);
            if ("00".equals(responseTransBean.responseCode)) {
                byte[] resData = responseTransBean.msg8583;
                AppLogger.info("resData length:" + (resData == null ? 0 : resData.length));
                UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(resData, null);
                if ("00".equals(resUnionPayBean.getResponseCode())) {
                    responseBatchNo = resUnionPayBean.getBatchNo();
                    String switchData = resUnionPayBean.getSwitchingData();
                    AppLogger.info("switchData received");
                    // The switching data is split in half, PIN key first and MAC key second; for
                    // example, 64 characters give 32 for each. A null value would throw here and
                    // be reported by the last catch with "055?".
                    int lenLength = (switchData.length() / 2);
                    pinKey = switchData.substring(0, lenLength);
                    macKey = switchData.substring(lenLength, switchData.length());
                    EventBus.getDefault().post(UIHelper.obtainMsg(2));
                    startProcessSignIn();
                } else if ("97".equals(resUnionPayBean.getResponseCode()) || "96".equals(resUnionPayBean.getResponseCode())) {
                    // Responses 96 and 97 call reloadArgs, which fetches parameters again, loads
                    // the master key and signs in once more. Once three reloads have happened, the
                    // user is told to try again later instead.
                    if (injectMkNum == 3) {
                        // 连续三次签到失败时提示稍后再试
                        EventBus.getDefault().post(UIHelper.obtainMsg(-2, mContext.getString(R.string.init_sign_in_failed,
                                mContext.getString(R.string.bind_dev_delay10))));
                    } else {
                        reloadArgs();
                    }
                } else if ("03".equals(resUnionPayBean.getResponseCode())) {
                    // 更新参数标识设为未更新
                    AppContext.setUpdateArgsSucc(mContext, false);
                    // Because the update flag was cleared just above, the next startInit goes
                    // through updateArgs again.
                    EventBus.getDefault().post(UIHelper.obtainMsg(-2, mContext.getString(R.string.init_sign_in_failed,
                            mContext.getString(R.string.init_sign_in_err_03))));
                } else {
                    EventBus.getDefault().post(UIHelper.obtainMsg(-2, "033?" + resUnionPayBean.getResponseCode()));
                }
            } else if ("01".equals(responseTransBean.responseCode)) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-2, mContext.getString(R.string.init_sign_in_failed,
                        mContext.getString(R.string.login_overdue))));
            } else {
                EventBus.getDefault().post(UIHelper.obtainMsg(-2, "04f?" + responseTransBean.responseCode));
            }
        } catch (TimeOutException e) {
            EventBus.getDefault().post(UIHelper.obtainMsg(-2, mContext.getString(R.string.init_sign_in_failed,
                    mContext.getString(R.string.network_not_connected))));
        } catch (MacCheckException e) {
            AppLogger.error("Initialization failed-2", e);
            if (1 == e.errorType) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-2, mContext.getString(R.string.init_sign_in_failed,
                        mContext.getString(R.string.error_phone_mac))));
            } else {
                EventBus.getDefault().post(UIHelper.obtainMsg(-2, mContext.getString(R.string.init_sign_in_failed,
                        mContext.getString(R.string.error_msg_8583_mac))));
            }
        } catch (Exception e) {
            AppLogger.error("Initialization failed-2", e);
            EventBus.getDefault().post(UIHelper.obtainMsg(-2, "055?" + e.getMessage()));
        }
    }

    /**
     * Wraps the key load chain so that an exception thrown while starting it posts -100 with
     * ":E09" instead of escaping the worker thread.
     */
    @WorkerThread
    private void startProcessSignIn() {
        try {
            processSignIn();
        } catch (Exception e) {
            EventBus.getDefault().post(UIHelper.obtainMsg(-100, mContext.getString(R.string.error_call_dev, ":E09")));
        }
    }

    /**
     * Loads the MAC key at index 0 and, on success, moves on to the PIN key. For the three listed
     * error codes it calls reloadArgs directly, without checking injectMkNum here. Any other code
     * ends the flow with -2.
     */
    @WorkerThread
    protected void processSignIn() {
        byte[] mac = keyProcess(macKey);
        //导入M35设备上的 mac工作密钥 keyIndex 密钥索引
        AppContext.landiMPOS.loadMacKey((byte) 0, mac, new BasicReaderListeners.LoadMacKeyListener() {
            @Override
            public void onError(int errCode, String errDesc) {
                AppLogger.info("导入mac密钥失败:" + errCode + "," + errDesc);
                if (51717 == errCode || 51714 == errCode || 36357 == errCode) {
                    reloadArgs();
                } else {
                    EventBus.getDefault().post(UIHelper.obtainMsg(-2, mContext.getString(R.string.init_sign_in_failed,
                            mContext.getString(R.string.error_call_dev, ":E10#") + errCode)));
                }
            }

            @Override
            public void onLoadMacKeySucc() {
                AppLogger.info("导入mac密钥成功");
                injectPinkey();
            }
        });
    }

    /**
     * Works like processSignIn, but for the PIN key. Success moves on to processBatchNo, which
     * writes the batch and trace numbers back to the reader.
     */
    @WorkerThread
    protected void injectPinkey() {
        byte[] pin = keyProcess(pinKey);
        AppContext.landiMPOS.loadPinKey((byte) 0, pin, new BasicReaderListeners.LoadPinKeyListener() {
            @Override
            public void onError(int errCode, String errDesc) {
                AppLogger.info("导入Pin密钥失败:" + errCode + "," + errDesc);
                if (51717 == errCode || 51714 == errCode || 36357 == errCode) {
                    reloadArgs();
                } else {
                    EventBus.getDefault().post(UIHelper.obtainMsg(-2, mContext.getString(R.string.init_sign_in_failed,
                            mContext.getString(R.string.error_call_dev, ":E11#") + errCode)));
                }
            }

            @Override
            public void onLoadPinKeySucc() {
                AppLogger.info("导入Pin密钥成功");
                processBatchNo();
            }
        });
    }

    /**
     * Increments the retry count and sets "0" so that processUpdateArgs takes the master key
     * branch. It then reruns updateArgs as a new pool task instead of inside the current callback.
     */
    @WorkerThread
    private void reloadArgs() {
        // 在签到过程中出现其中一把密钥无法使用 更新参数并下载所有密钥
        injectMkNum++;
        needUpdateMasterKey = "0";
        AppContext.mPool.execute(new Runnable() {
            @Override
            public void run() {
                updateArgs();
            }
        });
    }
    /**
     * 处理返回的批次号
     */
    public void processBatchNo() {
        // When the sign-in batch number differs from the device's, the trace number restarts at
        // "000001" and both numbers are written, batch first. Otherwise the trace number goes up
        // by one and only it is written: "000041" parses to 41, and 42 is passed to
        // Tools.formatSystemTrackingNo. parseInt needs the trace number to be decimal digits.
        if (!AppContext.batchNo.equals(responseBatchNo)) {
            AppContext.systemTrackingNumber = "000001";
            AppContext.batchNo = responseBatchNo;
            // 签到返回的批次号和设备上的批次号不一致时保存新批次号并重置流水号
            writeBatchNo(responseBatchNo);
        } else {
            AppContext.systemTrackingNumber = Tools.formatSystemTrackingNo(Integer.parseInt(AppContext.systemTrackingNumber) + 1);
            writeSystemNo(AppContext.systemTrackingNumber);
        }
    }

    /**
     * 保存批次号
     */
    private void writeBatchNo(String formatBatchNo) {
        // Stores the batch number in user data slot 0. Only on success does it go on to
        // writeSystemNo, using the trace number already reset in processBatchNo.
        AppContext.landiMPOS.setUserData(0, formatBatchNo, new BasicReaderListeners.SetUserDataListener() {
            @Override
            public void onSetUserDataSucc() {
                AppLogger.info("保存批次号成功");
                writeSystemNo(AppContext.systemTrackingNumber);
            }

            @Override
            public void onError(int errorCode, String errMsg) {
                AppLogger.info("保存批次号失败errCode:" + errorCode + ",errDesc:" + errMsg);
                EventBus.getDefault().post(UIHelper.obtainMsg(-100, mContext.getString(R.string.error_call_dev, ":E13#") + errorCode));
            }
        }, 6000);
    }

    /**
     * 保存流水号
     */
    private void writeSystemNo(String systemNo) {
        // Last step of initialization: it stores the trace number in slot 1 and marks both
        // initialization and the order update as done. It sets the current device type from the
        // tag saved by startOpenDev, where "0" means LD18 and any other value M35, and posts 100.
        AppContext.landiMPOS.setUserData(1, systemNo, new BasicReaderListeners.SetUserDataListener() {
            @Override
            public void onSetUserDataSucc() {
                AppLogger.info("1保存流水号成功");
                AppContext.updateOrders = true;
                AppContext.setInitSuccess(mContext, true);
                if (AppContext.getLd18tag(mContext).trim().equals("0")) {
                    AppContext.setCurrDevizeType(mContext, DevizeType.LD18);
                } else {
                    AppContext.setCurrDevizeType(mContext, DevizeType.M35);
                }
                EventBus.getDefault().post(UIHelper.obtainMsg(100));
            }

            @Override
            public void onError(int errorCode, String errMsg) {
                AppLogger.info("12保存流水号失败errCode:" + errorCode + ",errDesc:" + errMsg);
                EventBus.getDefault().post(UIHelper.obtainMsg(-100,mContext.getString(R.string.error_call_dev, ":E14#") +errorCode));
            }
        }, 6000);
    }

    /**
     * Closes the reader on a pool thread; success is only logged, and no message is posted.
     */
    @Override
    public void closeDev() {
        AppContext.mPool.execute(new Runnable() {
            @Override
            public void run() {
                AppContext.landiMPOS.closeDevice(new BasicReaderListeners.CloseDeviceListener() {
                    @Override
                    public void closeSucc() {
                        AppLogger.info("close the M35 bluetooth --");
                    }
                });
            }
        });
    }

    /**
     * Stores the two values that the open flow reads later, then shows the connecting indicator
     * and opens devizeInfo. Nothing happens when the instance was built without a DevizeInfo.
     */
    @Override
    public void connect(boolean isNotBind, int requestcode) {
        this.isNotBind = isNotBind;
        this.requestCode = requestcode;
        if (devizeInfo != null) {
            Tools.showConnecting(mContext);
            startOpenDev(devizeInfo);
        }
    }
}
