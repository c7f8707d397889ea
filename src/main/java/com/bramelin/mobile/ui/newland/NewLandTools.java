/*
 * Drives a Bluetooth card reader through AppContext.newLandPos and reports results as EventBus
 * posts: found devices as DevizeInfo objects, and progress and errors as UIHelper messages, where
 * negative codes mark failures. Searching keeps only devices whose name starts with a given
 * prefix. Connecting opens the reader on AppContext.mPool, then either reads its serial number or
 * starts initialisation, depending on isNotBind. Initialisation chains device callbacks and
 * synchronous server calls: a parameter update that may return an encrypted master key, then a
 * sign-in that reads the stored batch and trace numbers, sends an ISO 8583 sign-in and loads the
 * returned PIN and MAC keys, then a write-back of the new batch and trace numbers. Each step
 * starts the next one from its success branch, so fields carry data between steps, and the static
 * injectMkNum caps how often the chain restarts from the parameter update.
 */
package com.bramelin.mobile.ui.newland;

import android.app.Activity;
import android.support.annotation.MainThread;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.bramelin.mobile.A;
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
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.bramelin.mobile.utils.vo.DevizeInfo;
import com.bramelin.mobile.utils.vo.DevizeMode;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.newland.controller.Listener.CloseDeviceListener;
import com.newland.controller.Listener.DeviceSearchListener;
import com.newland.controller.Listener.DisperseTMKListener;
import com.newland.controller.Listener.DisperseWKeyListener;
import com.newland.controller.Listener.FetchUserDataListener;
import com.newland.controller.Listener.OpenDeviceListener;
import com.newland.controller.Listener.PosDetailInfoListener;
import com.newland.controller.Listener.SaveUserDataListener;
import com.newland.controller.common.DeviceInfo;
import com.newland.controller.common.POSDetailInfo;
import com.newland.mtype.util.ISOUtils;

import org.greenrobot.eventbus.EventBus;

public class NewLandTools extends BaseBlueTools {
    /**
     * Used for string resources in every error message and passed to the AppContext setters that
     * persist device, SN and init state.
     */
    private Activity mContext;
    /**
     * 主秘钥密文
     */
    private String encMasterMsg;
    /**
     * 响应报文中的终端批次号
     */
    private String responseBatchNo;
    /**
     * 主密钥更新标志："1"时直接签到，否则先注入主密钥
     */
    private String needUpdateMasterKey = "1";

    /**
     * Set only by the two-argument constructor; with the one-argument constructor it stays null
     * and connect does nothing.
     */
    private DevizeInfo mDevizeInfo;
    /**
     * True from startSearchBlueTooth until the search ends, fails or is stopped;
     * stopSearchBlueTooth calls the device only while it is true.
     */
    private boolean isSearching;
    /**
     * Stored by connect and read by startInit, which subtracts 200; the values 200 to 206 take the
     * reconnect shortcut.
     */
    private int requestCode;
    /**
     * Stored by connect; after a successful open, true leads to startInit and false leads to
     * getSn.
     */
    private boolean isNotBind;
    private static int injectMkNum = 1;
    /**
     * 签到返回的PIN密钥
     */
    private String pinKey;
    /**
     * 签到返回的MAC密钥
     */
    private String macKey;
    /**
     * Set true before the open is attempted; cleared when the open fails, when the SN read
     * finishes, and in the reconnect shortcut of startInit.
     */
    private boolean isLinking;

    /**
     * Leaves mDevizeInfo null, so this instance can search and close but connect will not open
     * anything.
     */
    public NewLandTools(Activity context) {
        mContext = context;
    }

    public NewLandTools(Activity context, DevizeInfo mDevizeInfo) {
        this.mContext = context;
        this.mDevizeInfo = mDevizeInfo;
    }

    @MainThread
    @Override
    public void startSearchBlueTooth(final String type) {
        // Set before searchDev so that a stop request issued while the search runs reaches
        // stopSearchDev.
        isSearching = true;
        try {
            // Passes 10 * 1000 as the search limit; the listener fires once per event until
            // eventId 1 or an error ends the search.
            AppContext.newLandPos.searchDev(new DeviceSearchListener() {

                @Override
                public void discoverOneDevice(DeviceInfo deviceInfo, int eventId) {
                    // eventId 0 reports one device. It is posted only when address and name are
                    // non-empty and the name starts with type: with type "X", a device named "X12"
                    // is posted and "Y1" is dropped.
                    if (eventId == 0) {
                        if (deviceInfo != null && !TextUtils.isEmpty(deviceInfo.address) && !TextUtils.isEmpty(deviceInfo.bluetoothName)) {
                            A.i("newland search bt:" + deviceInfo.bluetoothName + "address:" + deviceInfo.address);
                            if (deviceInfo.bluetoothName.startsWith(type)) {
                                // Each match is posted as an ME30 Bluetooth DevizeInfo whose id is
                                // the Bluetooth address; openDev later builds its DeviceInfo from
                                // the same name and id.
                                DevizeInfo devInfoTemp = new DevizeInfo(DevizeType.ME30, DevizeMode.BLUETOOTH);
                                devInfoTemp.id = deviceInfo.address;
                                devInfoTemp.name = deviceInfo.bluetoothName;
                                EventBus.getDefault().post(devInfoTemp);
                            }
                        }
                    } else if (eventId == 1) {
                        isSearching = false;
                        EventBus.getDefault().post(UIHelper.obtainMsg(200));
                    } else {
                        isSearching = false;
                        EventBus.getDefault().post(UIHelper.obtainMsg(-100, mContext.getString(R.string.error_call_dev, ":D00") + AppContext.msgCodeMap.getByCode(eventId, CodeType.NL)));
                    }
                }
            }, 10 * 1000);
        } catch (Exception e) {
            isSearching = false;
            A.e("searchDevice,error:", e);
            EventBus.getDefault().post(UIHelper.obtainMsg(100 * (-1), mContext.getString(R.string.error_call_dev, ":D01")));
        }
    }

    @MainThread
    @Override
    public void stopSearchBlueTooth(String deviceStype) {
        // Only an active search is stopped, so repeated calls are harmless and only the first
        // reaches the device.
        if (isSearching) {
            A.i("停止搜索..");
            try {
                AppContext.newLandPos.stopSearchDev(0);
            } catch (Exception e) {
                A.e("stopDev ,err:", e);
                EventBus.getDefault().post(UIHelper.obtainMsg(300 * (-1), mContext.getString(R.string.error_call_dev, ":D02")));
            }
            // Cleared even when stopSearchDev throws, after the -300 error has been posted.
            isSearching = false;
            A.i("停止搜索888");
        }
    }

    @MainThread
    @Override
    public void connect(boolean isNotBind, int requestCode) {
        this.isNotBind = isNotBind;
        this.requestCode = requestCode;
        A.e("mDevizeInfo===============" + mDevizeInfo);
        // Without a chosen device nothing happens and no message is posted, so callers see no
        // reply.
        if (mDevizeInfo != null) {
            Tools.showConnecting(mContext);
            startOpenDev(mDevizeInfo);
        }
    }

    @Override
    public void startOpenDev(final DevizeInfo di) {
        A.i("start open device..." + di.name + ",address:" + di.id);
        // The open runs on the shared pool, not on the calling thread; only exceptions thrown
        // while openDev is being called are caught here, and they post -300 with D3.
        AppContext.mPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    isLinking = true;
                    openDev(di);
                } catch (Exception e) {
                    isLinking = false;
                    A.e("openDev ,err:", e);
                    EventBus.getDefault().post(UIHelper.obtainMsg(300 * (-1), mContext.getString(R.string.bt_conn_fail) + ":D3"));
                }
            }
        });
    }

    /**
     * 在线程中异步执行
     */
    @WorkerThread
    private void openDev(final DevizeInfo devInfo) {
        // The device is addressed by the stored name and Bluetooth address (the id filled in
        // during search).
        DeviceInfo di = new DeviceInfo(devInfo.name, devInfo.id);

        AppContext.newLandPos.openDevice(di, new OpenDeviceListener() {
            @Override
            public void result(int eventId) {
                A.e("eventId===========" + eventId);
                // 0 means opened. 1001 is reported with the search_bt_none text. Any other code is
                // reported with "D4:" and the looked-up text. Only the failure branches clear
                // isLinking here; on success the next step clears it.
                if (eventId == 0) {
                    if (isNotBind) {
                        startInit();
                    } else {
                        getSn(devInfo);
                    }
                } else if (eventId == 1001) {
                    EventBus.getDefault().post(UIHelper.obtainMsg(-300, mContext.getString(R.string.search_bt_none)));
                    isLinking = false;
                } else {
                    EventBus.getDefault().post(UIHelper.obtainMsg(-300, "D4:" + AppContext.msgCodeMap.getByCode(eventId, CodeType.NL)));
                    isLinking = false;
                }
            }
        });

    }

    @WorkerThread
    private void getSn(final DevizeInfo chooseDevice) {
        // Reads the reader's detail info; the CSN becomes the app's SN, which updateArgs later
        // sends to the server.
        AppContext.newLandPos.getPosDetailInfo(new PosDetailInfoListener() {
            @Override
            public void result(POSDetailInfo posDetailInfo, int errCode) {
                if (errCode == 0) {
                    String sn = posDetailInfo.getCSN();
                    AppContext.setSn(mContext, sn);
                    AppContext.setDeviceInfo(false, chooseDevice, mContext);
                    isLinking = false;
                    // 817 reports that the SN and device were saved; 818 reports the failure
                    // together with the device error text.
                    EventBus.getDefault().post(UIHelper.obtainMsg(817));
                } else {
                    A.i("get sn ,errCode:" + errCode);
                    EventBus.getDefault().post(UIHelper.obtainMsg(818, mContext.getString(R.string.error_call_dev, ":D06") + AppContext.msgCodeMap.getByCode(errCode, CodeType.NL)));
                    isLinking = false;
                }

            }
        });
    }

    @MainThread
    @Override
    public void startInit() {
        //初始化流程中，如果从交易跳过来的。就不判断其它一些东西，比如主密钥等
        int isComeFromTrans = requestCode - 200;

        switch (isComeFromTrans) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                // The shortcut only records the device and type and posts 100, the same success
                // code as the full flow; no keys are loaded and no sign-in is sent.
                AppContext.setDeviceInfo(false, mDevizeInfo, mContext);
                A.i("InitializationNewLand---->JUST_RECONN_DEV..success");
                AppContext.setCurrDevizeType(mContext, DevizeType.ME30);
                isLinking = false;
                //eventbus返回
                EventBus.getDefault().post(UIHelper.obtainMsg(100));
                return;
        }
        // The full flow runs on the pool because updateArgs and buildSigninData block on network
        // calls.
        AppContext.mPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Starting at 1 allows two reloads in this run before a 96 or 97 response or a
                    // 2001 or 2002 device error becomes final.
                    injectMkNum = 1;
                    // With parameters not yet updated, "1" makes processUpdateArgs skip master-key
                    // injection on this first update. When they are already updated, the flow goes
                    // straight to reading batch data.
                    if (!AppContext.isUpdateArgsSucc()) {
                        needUpdateMasterKey = "1";
                        updateArgs();
                    } else {
                        startSignIn();
                    }
                } catch (Exception e) {
                    EventBus.getDefault().post(UIHelper.obtainMsg(100 * (-1), mContext.getString(R.string.error_call_dev, ":D08")));
                }

            }
        });
    }

    @WorkerThread
    private void updateArgs() {
        try {
            RequestUpdateParamBean requestUpdateParamBean = new RequestUpdateParamBean();
            requestUpdateParamBean.field5 = AppContext.getDevUniqueID();
            requestUpdateParamBean.loginKey = AppContext.getLoginKey();
            requestUpdateParamBean.macKey = AppContext.getMacKey();
            requestUpdateParamBean.operatorCode = AppContext.getOperatorCode();
            // The SN saved by getSn and the master-key flag go into the request; the flag decides
            // whether the server reply is used for key injection.
            requestUpdateParamBean.setData(AppContext.getSn(), needUpdateMasterKey);
            A.e("sn------------" + AppContext.getSn());
            A.i("debug-2" + requestUpdateParamBean.toString());

            BusinessUpdateParamsImpl businessUpdateParamsImpl = new BusinessUpdateParamsImpl();
            // send blocks until the server answers or throws; TimeOutException and
            // MacCheckException are reported separately below.
            ResponseUpdateParamBean responseUpdateParamBean = businessUpdateParamsImpl.send(requestUpdateParamBean);
            // Only "00" continues the chain; "01" to "05" map to fixed messages and any other code
            // is shown raw after "01?", all posted as -1.
            if ("00".equals(responseUpdateParamBean.responseCode)) {
                // Kept in the field because injectMasterKey reads it later, on the path where
                // needUpdateMasterKey is not "1".
                encMasterMsg = responseUpdateParamBean.masterKeyValue;
                A.e("主秘钥------------");
                // buildSigninData reads these terminal and store codes back into the sign-in
                // message.
                AppContext.setTerminalCode(mContext, responseUpdateParamBean.terminalCode);
                AppContext.setStoreCode(mContext, responseUpdateParamBean.shopCode);
                // Message 1 marks the parameter-update stage as done before the next step starts.
                EventBus.getDefault().post(UIHelper.obtainMsg(1));
                processUpdateArgs();
            } else if ("01".equals(responseUpdateParamBean.responseCode)) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.login_overdue)));
            } else if ("02".equals(responseUpdateParamBean.responseCode)) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1,
                        mContext.getString(R.string.error_request, mContext.getString(R.string.error_phone_mac))));
            } else if ("03".equals(responseUpdateParamBean.responseCode)) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.params_update_failed_01)));
            } else if ("04".equals(responseUpdateParamBean.responseCode)) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.params_update_failed_02)));
            } else if ("05".equals(responseUpdateParamBean.responseCode)) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.params_update_failed_03)));
            } else {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, "01?" + responseUpdateParamBean.responseCode));
            }

        } catch (TimeOutException e) {
            A.e("Initialization-1", e);
            EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.network_not_connected)));
        } catch (MacCheckException e) {
            A.e("Initialization-2", e);
            // errorType 1 selects the phone MAC message; any other errorType selects the ISO 8583
            // MAC message.
            if (1 == e.errorType) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.error_phone_mac)));
            } else {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.error_msg_8583_mac)));
            }
        } catch (Exception e) {
            A.e("Initialization-3", e);
            EventBus.getDefault().post(UIHelper.obtainMsg(-1, ":D071" + e.getMessage()));
        }
    }


    /**
     * 读取批次号和流水号
     */
    @WorkerThread
    private void startSignIn() {
        // Slot 1 holds the batch number followed by the trace number; writeBatchNoSysNo writes to
        // the same slot, so each sign-in resumes from the last saved pair.
        AppContext.newLandPos.fetchUserData(1, new FetchUserDataListener() {
            @Override
            public void result(String userData, int errCode) {
                if (errCode == 0) {
                    A.i("读取批次号流水号成功" + userData);
                    if (TextUtils.isEmpty(userData)) {
                        // With nothing stored yet, both numbers start at 000001.
                        userData = "000001000001";
                    }
                    // The text is split in half. Example: "000123000045" (12 chars) gives mid 6,
                    // batchNo "000123" and trace "000045". An odd length puts the extra character
                    // in the trace half.
                    int mid = userData.length() / 2;//1、batchNo
                    AppContext.batchNo = userData.substring(0, mid);
                    AppContext.systemTrackingNumber = userData.substring(mid, userData.length());
                    A.i("debug-6");
                    buildSigninData();
                } else {
                    A.i("读取批次号失败errCode:" + AppContext.msgCodeMap.getByCode(errCode, CodeType.NL));
                    EventBus.getDefault().post(UIHelper.obtainMsg(100 * (-1), mContext.getString(R.string.error_call_dev, ":D15") + AppContext.msgCodeMap.getByCode(errCode, CodeType.NL)));
                }
            }
        });
    }

    @WorkerThread
    public void buildSigninData() {
        try {
            ExtendPayBean mExtendPayBean = new ExtendPayBean();
            UnionPayBean unionPayBean = new UnionPayBean();
            // The sign-in message takes its trace and batch from the values just read from the
            // reader, and its terminal and store codes from the parameter update.
            mExtendPayBean.setTransType(TransType.SIGN_IN);
            unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);//1.系统跟踪号
            unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());//2.受卡方终端代码
            unionPayBean.setCardAcceptorId(AppContext.getStoreCode());//3.商户代码
            unionPayBean.setMsgTypeCode("00");//4.报文类型
            unionPayBean.setBatchNo(AppContext.batchNo);//5.批次号
            unionPayBean.setNetMngInfoCode("001");
            unionPayBean.setOperator("01 ");
            mExtendPayBean.setUnionPayBean(unionPayBean);
            // The encoded ISO 8583 bytes travel as the payload of a RequestTransBean signed with
            // the same login credentials as the parameter update.
            byte[] reqData = PosMessageEncoder.encoding(mExtendPayBean, null);

            BusinessTransImpl businessTransImpl = new BusinessTransImpl();
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(reqData);
            ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);

            // Two levels of result: the outer responseCode is the platform's answer to the
            // request, and the decoded 8583 response code is the host's answer to the sign-in.
            if ("00".equals(responseTransBean.responseCode)) {
                byte[] resData = responseTransBean.msg8583;
                A.i("resData length:" + resData.length);
                UnionPayBean responseUnionPayBean = PosMessageDecoder.decoding(resData, null);
                if ("00".equals(responseUnionPayBean.getResponseCode())) {
                    // Kept for processBatchNo, which compares it with the batch number read from
                    // the reader.
                    responseBatchNo = responseUnionPayBean.getBatchNo();
                    String switchingData = responseUnionPayBean.getSwitchingData();
                    // The switching data holds the PIN key then the MAC key, in equal halves of
                    // hex text. Example: 80 characters gives mid 40, so pinKey is the first 40 and
                    // macKey the last 40.
                    int mid = switchingData.length() / 2;
                    pinKey = switchingData.substring(0, mid);
                    macKey = switchingData.substring(mid, switchingData.length());
                    A.e("pinKey-----:");
                    A.e("macKey-----:");
                    // Message 2 marks the sign-in stage as done before the keys are loaded.
                    EventBus.getDefault().post(UIHelper.obtainMsg(2));

                    startProcessSignIn();
                } else if ("97".equals(responseUnionPayBean.getResponseCode())|| "96".equals(responseUnionPayBean.getResponseCode())) {
                    if (injectMkNum >= 3) {
                        EventBus.getDefault().post(UIHelper.obtainMsg(-2, mContext.getString(R.string.bind_dev_delay10)));
                    } else {
                        reloadArgs();
                    }

                } else if ("03".equals(responseUnionPayBean.getResponseCode())) {
                    EventBus.getDefault().post(UIHelper.obtainMsg(-2, mContext.getString(R.string.init_sign_in_err_03)));
                } else {
                    EventBus.getDefault().post(UIHelper.obtainMsg(-2, "033?" + responseUnionPayBean.getResponseCode()));
                }
            } else if ("01".equals(responseTransBean.responseCode)) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-2, mContext.getString(R.string.login_overdue)));
            } else {
                EventBus.getDefault().post(UIHelper.obtainMsg(-2, "04f?" + responseTransBean.responseCode));
            }
        } catch (TimeOutException e) {
            A.e("Initialization failed-22", e);
            EventBus.getDefault().post(UIHelper.obtainMsg(-2, mContext.getString(R.string.network_not_connected)));
        } catch (MacCheckException e) {
            A.e("Initialization failed-2", e);
            if (1 == e.errorType) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-2, mContext.getString(R.string.error_phone_mac)));
            } else {
                EventBus.getDefault().post(UIHelper.obtainMsg(-2, mContext.getString(R.string.error_msg_8583_mac)));
            }
        } catch (Exception e) {
            A.e("Initialization failed-2", e);
            EventBus.getDefault().post(UIHelper.obtainMsg(-2, "055?" + e.getMessage()));
        }
    }

    @WorkerThread
    private void processUpdateArgs() {
        try {
            // "1" is set by startInit for the first update and "0" by reloadArgs, so only a reload
            // injects the master key before signing in again.
            if ("1".equals(needUpdateMasterKey)) {
                startSignIn();
            } else {
                injectMasterKey();
            }
        } catch (Exception e) {
            EventBus.getDefault().post(UIHelper.obtainMsg(100 * (-1), mContext.getString(R.string.error_call_dev, ":D09")));
        }
    }

    public void injectMasterKey() {
        // The stored master key is hex text and is converted to bytes for the reader.
        byte[] TMKAndKCV = ISOUtils.hex2byte(encMasterMsg);
        AppContext.newLandPos.disperseTMK(TMKAndKCV, 1, new DisperseTMKListener() {
            @Override
            public void result(int errCode) {
                if (errCode == 0) {
                    // After injection the batch and trace numbers are read again from the reader,
                    // so the repeated sign-in uses fresh values.
                    startSignIn();
                    A.i("下载主密钥成功");
                } else {
                    A.i("下载主密钥失败:" + AppContext.msgCodeMap.getByCode(errCode, CodeType.NL));
                    EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.error_call_dev, ":D14") + AppContext.msgCodeMap.getByCode(errCode, CodeType.NL)));
                }
            }
        });
    }

    @MainThread
    @Override
    public void closeDev() {
        // Closing runs on the pool; failures are only logged and nothing is posted, so callers get
        // no completion message.
        AppContext.mPool.execute(new Runnable() {
            @Override
            public void run() {
                AppContext.newLandPos.closeDevice(new CloseDeviceListener() {
                    @Override
                    public void result(int eventId) {
                        if (eventId != 0) {
                            A.i("newLand closeDevice err, :" + AppContext.msgCodeMap.getByCode(eventId, CodeType.NL));
                        }
                    }
                });
            }
        });
    }

    @WorkerThread
    private void startProcessSignIn() {
        try {
            // Turns exceptions thrown while the keys are being converted or passed to the reader
            // into a -100 D10 message.
            processSignIn();
        } catch (Exception e) {
            EventBus.getDefault().post(UIHelper.obtainMsg(100 * (-1), mContext.getString(R.string.error_call_dev, ":D10")));
        }
    }

    @WorkerThread
    protected void processSignIn() {
        // Both keys are hex text split from the sign-in response and converted to bytes before
        // loading.
        byte[] macKeyAndKCV = ISOUtils.hex2byte(macKey);
        byte[] pinKeyAndKCV = ISOUtils.hex2byte(pinKey);
        AppContext.newLandPos.disperseWKey(macKeyAndKCV, pinKeyAndKCV, 1, 3, 2, new DisperseWKeyListener() {
            @Override
            public void result(int errCode) {
                if (errCode == 0) {
                    A.i("导入工作密钥成功");
                    // Batch handling follows only after the working keys have loaded successfully.
                    processBatchNo();
                } else {
                    A.i("导入工作密钥失败:" + AppContext.msgCodeMap.getByCode(errCode, CodeType.NL));
                    // Error codes 2001 and 2002 re-run the parameter update with master key
                    // injection, like a 96 or 97 sign-in response. Like that path, they check
                    // injectMkNum first.
                    if ((2002 == errCode || 2001 == errCode) && injectMkNum < 3) {
                        reloadArgs();
                    } else {
                        EventBus.getDefault().post(UIHelper.obtainMsg(-2, mContext.getString(R.string.error_call_dev, ":D11") + AppContext.msgCodeMap.getByCode(errCode, CodeType.NL)));
                    }
                }
            }
        });
    }

    @WorkerThread
    public void processBatchNo() {
        //处理批次号和流水号
        if (!AppContext.batchNo.equals(responseBatchNo)) {
            AppContext.systemTrackingNumber = "000001";
            AppContext.batchNo = responseBatchNo;
        } else {
            AppContext.systemTrackingNumber = Tools.formatSystemTrackingNo(Integer.parseInt(AppContext.systemTrackingNumber) + 1);
        }
        // The saved value has the same batch-then-trace layout that startSignIn splits in half.
        writeBatchNoSysNo(AppContext.batchNo + AppContext.systemTrackingNumber);
    }

    @WorkerThread
    private void writeBatchNoSysNo(String userData) {
        // Writes slot 1, the slot startSignIn reads, so the next sign-in starts from these
        // numbers.
        AppContext.newLandPos.saveUserData(1, userData, new SaveUserDataListener() {
            @Override
            public void result(int errCode) {
                if (errCode == 0) {
                    A.i("更新批次号+流水号，成功");
                    // Only this branch marks initialisation as successful and posts 100, ending
                    // the full flow.
                    AppContext.updateOrders = true;
                    AppContext.setInitSuccess(mContext, true);
                    AppContext.setCurrDevizeType(mContext, DevizeType.ME30);
                    EventBus.getDefault().post(UIHelper.obtainMsg(100));
                } else {
                    A.i("12保存流水号失败errCode:" + AppContext.msgCodeMap.getByCode(errCode, CodeType.NL));
                    EventBus.getDefault().post(UIHelper.obtainMsg(100 * (-1), mContext.getString(R.string.error_call_dev, ":D12") + AppContext.msgCodeMap.getByCode(errCode, CodeType.NL)));
                }

            }
        });
    }

    @WorkerThread
    private void reloadArgs() {
        // This counter is static, so it is shared by every instance; startInit sets it back to 1.
        // It goes up on each reload. After two reloads it is 3, and a further 96 or 97 response,
        // or 2001 or 2002 from the device, stops retrying instead of reloading.
        injectMkNum++;
        // "0" makes processUpdateArgs inject the master key returned by the repeated update before
        // signing in again.
        needUpdateMasterKey = "0";
        // The repeated update is queued as a new pool task rather than run inside the current
        // device or server callback.
        AppContext.mPool.execute(new Runnable() {
            @Override
            public void run() {
                updateArgs();
            }
        });
    }

}
