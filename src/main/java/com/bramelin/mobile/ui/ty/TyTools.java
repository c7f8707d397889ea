/*
 * Drives a card-reader device reached through the lfMposApi SDK: Bluetooth search, opening, and
 * the terminal initialization that follows, with each outcome posted to the UI as an EventBus
 * message. After openDev succeeds, control goes to getSN when binding, or to startInit otherwise.
 * Full initialization updates parameters on the server (updateArgs), may load the master key,
 * reads batch and trace numbers from the device, sends an ISO 8583 sign-in, loads the returned MAC
 * and PIN keys in that order, and then stores batch and trace numbers back on the device. Each
 * step starts the next from its success callback, and the steps share state through this object's
 * fields and AppContext statics.
 */
package com.bramelin.mobile.ui.ty;

import android.app.Activity;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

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
import com.whty.lfmposlib.listener.CloseDeviceListener;
import com.whty.lfmposlib.listener.DeviceSearchListener;
import com.whty.lfmposlib.listener.GetUserDataListener;
import com.whty.lfmposlib.listener.LoadMacKeyListener;
import com.whty.lfmposlib.listener.LoadMasterKeyListener;
import com.whty.lfmposlib.listener.LoadPinKeyListener;
import com.whty.lfmposlib.listener.OpenDeviceListener;
import com.whty.lfmposlib.listener.SetUserDataListener;
import com.whty.lfmposlib.util.DeviceInfo;

import org.greenrobot.eventbus.EventBus;

public class TyTools extends BaseBlueTools {
    /**
     * When true, a successful open goes to startInit; when false it goes to getSN, which only
     * reads and saves the serial number.
     */
    private boolean isNotBind;
    /**
     * Read by startInit: the values 200 to 205 only reconnect the device, and every other value
     * runs full initialization.
     */
    private int requestCode;
    private Activity mContext;
    /**
     * Set while an open is in progress, and cleared on open failure, on a serial number result, or
     * at the end of a reconnect.
     */
    private boolean isLinking = false;
    /**
     * Device to open; when null, connect does nothing.
     */
    private DevizeInfo mDevizeInfo;
    /**
     * Set when a search starts and cleared on completion, on error, or when stopSearchBlueTooth
     * runs; it is the only guard stopSearchBlueTooth checks.
     */
    private boolean isSearching;
    /**
     * Starts at 1 and is raised by every reloadArgs call. When sign-in is answered with 96 or 97,
     * or a key load fails with a reload code, the code retries only while this is below 3, so it
     * reloads at most twice before it gives up.
     */
    private int injectMkNum = 1;//下载主密钥次数
    /**
     * Sent with the parameter update and read by processUpdateArgs: "1" goes straight to sign-in
     * after the update, and "0" (set by reloadArgs) loads the new master key first.
     */
    private String needUpdateMasterKey = "0";
    /** 主密钥 */
    private String encMasterMsg;
    /**
     * macKey and pinKey hold the two halves of the sign-in response's switching data until
     * processSignIn and injectPinkey load them.
     */
    private String macKey;
    private String pinKey;
    /**
     * Batch number returned by the sign-in response; processBatchNo compares it with the batch
     * read from the device.
     */
    private String responseBatchNo;
    /**
     * Leaves mDevizeInfo null, so connect on an instance built this way does not open a device.
     */
    public TyTools(Activity context){
        this.mContext = context;
    }

    public TyTools(Activity context, DevizeInfo info) {
        this.mContext = context;
        this.mDevizeInfo = info;
    }

    @Override
    public void connect(boolean isNotBind,int requestcode) {
        // Both values are only stored here, and take effect later in the open callback and in
        // startInit.
        this.isNotBind = isNotBind;
        this.requestCode = requestcode;
        AppLogger.error("mDevizeInfo===========" + mDevizeInfo);
        if(mDevizeInfo != null) {
            Tools.showConnecting(mContext);
            startOpenDev(mDevizeInfo);
        }
    }

    @Override
    public void startSearchBlueTooth(final String type) {
        isSearching = true;
        // The SDK search call runs on the shared pool; matches and the end of the search arrive
        // through the listener callbacks.
        AppContext.mPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    AppContext.lfMposApi.TYMposStartSearchDev(new DeviceSearchListener() {
                        @Override
                        public void discoverOneDevice(DeviceInfo deviceInfo) {
                            // Devices with no name are skipped, so only named devices can match
                            // the prefix.
                            if(deviceInfo != null && deviceInfo.getName() != null){
                                AppLogger.info(deviceInfo.getName());
                                // Prefix match on the given type, case-sensitive; an empty type
                                // matches every named device, because startsWith("") is true.
                                if(deviceInfo.getName().startsWith(type)){
                                    DevizeInfo newDevice = new DevizeInfo(DevizeType.TY, DevizeMode.BLUETOOTH);
                                    newDevice.id = deviceInfo.getIdentifier();
                                    newDevice.name = deviceInfo.getName();
                                    // Each match is posted on its own as a new DevizeInfo of type
                                    // TY over Bluetooth, with the SDK identifier as its id.
                                    EventBus.getDefault().post(newDevice);
                                }
                            }
                        }

                        @Override
                        public void discoverComplete() {
                            isSearching = false;
                            // Message 200 tells subscribers the search has ended, whether or not
                            // any device matched.
                            EventBus.getDefault().post(UIHelper.obtainMsg(200));
                        }
                    },false,true,6000L);
                }catch (Exception e) {
                    isSearching = false;
                    AppLogger.error("searchDevice,error:", e);
                    // An exception from starting the search is reported as -100 with code E00, and
                    // the searching flag is cleared so a later stop call does nothing.
                    EventBus.getDefault().post(UIHelper.obtainMsg(-100,mContext.getString(R.string.error_call_dev,":E00")));
                }
            }
        });

    }

    @Override
    public void stopSearchBlueTooth(String type) {
        // Only acts while a search is marked active, so a repeated stop call does nothing.
        if(isSearching) {
            AppLogger.info("停止搜索..");
            AppContext.mPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        AppContext.lfMposApi.TYMposStopSearchDev();
                    } catch (Exception e) {
                        AppLogger.error("stopDev ,err:", e);
                        EventBus.getDefault().post(UIHelper.obtainMsg(-300,mContext.getString(R.string.error_call_dev,":E01")));
                    }
                }
            });
            // Cleared on the calling thread right away, before the pool task has stopped the
            // search.
            isSearching = false;
            AppLogger.info("停止搜索888");
        }
    }

    @Override
    public void startOpenDev(final DevizeInfo di) {
        AppContext.mPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The flag is raised before the SDK call; synchronous exceptions from openDev
                    // are reported here as E02, and asynchronous failures come through onError as
                    // E03.
                    isLinking = true;
                    openDev(di);
                } catch (Exception e) {
                    isLinking = false;
                    AppLogger.error("openDev ,err:", e);
                    EventBus.getDefault().post(UIHelper.obtainMsg(-300,mContext.getString(R.string.bt_conn_fail)+":E02"));
                }
            }
        });
    }

    private void openDev(final DevizeInfo di) {
        // Converts the app's DevizeInfo into the SDK's DeviceInfo, using only its id and name.
        DeviceInfo device = new DeviceInfo();
        device.setIdentifier(di.id);
        device.setName(di.name);
        AppLogger.info("open device..." + di.getName());
        AppContext.lfMposApi.TYMposOpenDevice(device, new OpenDeviceListener() {

            @Override
            public void openSucc() {
                AppLogger.info("open device success");
                if(isNotBind) {
                    startInit();
                }else{
                    getSN(di);
                }
            }

            @Override
            public void onError(int errCode,String errDesc) {
                isLinking = false;
                AppLogger.info("open device failed  arg0"+errCode);
                AppLogger.info("open device failed  arg1"+errDesc);
                EventBus.getDefault().post(UIHelper.obtainMsg(-300,mContext.getString(R.string.bt_conn_fail)+":E03"));
            }
        });
    }

    @Override
    public void startInit() {
        // Request codes 200 to 205 map to 0 to 5 and only reconnect. For example, 203 gives 3 and
        // just saves the device and posts 100, while 206 gives 6 and runs full initialization.
        int isComeFromTrans = requestCode - 200;
        if(isComeFromTrans == 0
                ||isComeFromTrans == 1
                ||isComeFromTrans == 2
                ||isComeFromTrans == 3
                ||isComeFromTrans == 4
                ||isComeFromTrans == 5){
            //不重新绑定
            AppContext.setDeviceInfo(false, mDevizeInfo, mContext);
            AppLogger.info("InitializationLandi---->JUST_RECONN_DEV..success");
            isLinking = false;
            AppContext.setCurrDevizeType(mContext, DevizeType.TY);
            // Message 100 is the same success signal that writeSystemNo posts at the end of full
            // initialization.
            EventBus.getDefault().post(UIHelper.obtainMsg(100));
        }else{
            AppLogger.error("初始化");
            // The network and SDK calls block, so full initialization runs on the pool thread.
            AppContext.mPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // With no recorded successful parameter update, the master-key flag is set
                        // to "1" and the update runs first; otherwise sign-in starts directly.
                        if(!AppContext.isUpdateArgsSucc()) {
                            needUpdateMasterKey = "1";
                            updateArgs();
                        } else {
                            startSignIn();
                        }
                    } catch (Exception e) {
                        EventBus.getDefault().post(UIHelper.obtainMsg(-100,mContext.getString(R.string.error_call_dev,":E07")));
                    }
                }
            });
        }
    }

    private void getSN(final DevizeInfo chooseDevice) {
        // Reads user data slot 1 and takes the result as the serial number; success posts 817 and
        // failure posts 818 with E05# plus the SDK code.
        AppContext.lfMposApi.TYMposGetUserData(1, new GetUserDataListener() {

            @Override
            public void onError(int errCode, String errDesc) {
                AppLogger.info("get sn ,errCode:"+errCode+",:errDesc"+errDesc);
                isLinking = false;
                EventBus.getDefault().post(UIHelper.obtainMsg(818,mContext.getString(R.string.error_call_dev,":E05#" + errCode)));
            }

            @Override
            public void onGetUserDataSucc(String sn) {
                AppLogger.info("获取sn succ:"+sn);
                AppContext.setSn(mContext, sn);
                AppContext.setDeviceInfo(false, chooseDevice, mContext);
                EventBus.getDefault().post(UIHelper.obtainMsg(817));
                isLinking = false;
            }
        },6000);
    }

    /**
     * Sends the parameter update synchronously, so callers must be off the main thread. Only
     * response "00" continues the chain; every other outcome posts -1 with a message and ends
     * initialization.
     */
    private void updateArgs() {

        try{
            RequestUpdateParamBean requestUpdateParamBean = new RequestUpdateParamBean();
            requestUpdateParamBean.field5 = AppContext.getDevUniqueID();
            requestUpdateParamBean.loginKey = AppContext.getLoginKey();
            requestUpdateParamBean.macKey = AppContext.getMacKey();
            requestUpdateParamBean.operatorCode = AppContext.getOperatorCode();
            // The serial number saved by getSN and the current master-key flag go into the
            // request.
            requestUpdateParamBean.setData(AppContext.getSn(), needUpdateMasterKey);

            AppLogger.info("debug-2" +  requestUpdateParamBean.toString());
            BusinessUpdateParamsImpl businessUpdateParamsImpl = new BusinessUpdateParamsImpl();
            ResponseUpdateParamBean responseUpdateParamBean = businessUpdateParamsImpl.send(requestUpdateParamBean);
            // On "00", the encrypted master key is kept for injectMasterKey, and the terminal and
            // store codes are saved because buildSigninData later puts them in the sign-in
            // message.
            if("00".equals(responseUpdateParamBean.responseCode)){
                encMasterMsg = responseUpdateParamBean.masterKeyValue;
                AppLogger.info("encMasterMsg-TY-- received");
                AppContext.setTerminalCode(mContext, responseUpdateParamBean.terminalCode);
                AppContext.setStoreCode(mContext, responseUpdateParamBean.shopCode);
                // Message 1 reports progress after the parameter update; buildSigninData posts 2
                // after sign-in.
                EventBus.getDefault().post(UIHelper.obtainMsg(1));
                processUpdateArgs();

            }else if("01".equals(responseUpdateParamBean.responseCode)){
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.login_overdue)));
            }else if("02".equals(responseUpdateParamBean.responseCode)){
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.error_request, mContext.getString(R.string.error_phone_mac))));
            }else if("03".equals(responseUpdateParamBean.responseCode)){
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.params_update_failed_01)));
            }else if("04".equals(responseUpdateParamBean.responseCode)){
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.params_update_failed_02)));
            }else if("05".equals(responseUpdateParamBean.responseCode)){
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.params_update_failed_03)));
            }else{
                // An unrecognised response code is shown after the prefix "01?" so it can still be
                // told apart.
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, "01?"+ responseUpdateParamBean.responseCode));
            }
        }catch (TimeOutException e1){
            AppLogger.error("Initialization-1",e1);
            EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.network_not_connected)));
        }catch (MacCheckException e2){
            AppLogger.error("Initialization-2",e2);
            // errorType 1 gets the phone MAC message; any other MAC check failure gets the 8583
            // MAC message.
            if(1 == e2.errorType){
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.error_phone_mac)));
            }else{
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.error_msg_8583_mac)));
            }
        }catch (Exception e){
            AppLogger.error("Initialization-3",e);
            EventBus.getDefault().post(UIHelper.obtainMsg(-1, ":D071"+e.getMessage()));
        }
    }

    @WorkerThread
    private void processUpdateArgs(){
        try {
            // "1" skips the master key load, and "0" loads the master key, whose success callback
            // then starts sign-in.
            if ("1".equals(needUpdateMasterKey)) {
                startSignIn();
            } else {
                injectMasterKey();
            }
        }catch (Exception e){
            EventBus.getDefault().post(UIHelper.obtainMsg(-100,mContext.getString(R.string.error_call_dev,":E08")));
        }
    }

    @WorkerThread
    private void startProcessSignIn() {
        try {
            // Wraps processSignIn so that an exception thrown synchronously is posted as E09
            // rather than escaping the pool task.
            processSignIn();
        } catch (Exception e) {
            EventBus.getDefault().post(UIHelper.obtainMsg(-100,mContext.getString(R.string.error_call_dev,":E09")));
        }
    }

    @WorkerThread
    protected void processSignIn() {
        // The MAC key half is passed through keyProcess and loaded at index 0. Success chains to
        // the PIN key, so the two keys are always loaded in this order.
        byte[] mac = keyProcess(macKey);
        AppContext.lfMposApi.TYMposLoadMacKey((byte) 0, mac, new LoadMacKeyListener() {
            @Override
            public void onLoadMacKeySucc() {
                AppLogger.info("导入mac密钥成功");
                injectPinkey();
            }

            @Override
            public void onError(int errCode, String errDesc) {
                AppLogger.info("导入mac密钥失败:" + errCode + "," + errDesc);
                // These device error codes start a parameter reload and master-key reinjection
                // instead of failing with E10, while injectMkNum is below 3.
                if (injectMkNum < 3 && (51717 == errCode
                        || 51714 == errCode
                        || 36357 == errCode
                        || 52 == errCode)) {
                    // Starts the parameter update again on the pool, with the master key flag at
                    // "0", which leads to master key injection and a fresh sign-in.
                    reloadArgs();
                }else {
                    EventBus.getDefault().post(UIHelper.obtainMsg(-100,mContext.getString(R.string.error_call_dev,":E10" + errCode)));
                }
            }
        });
    }

    protected void injectPinkey() {
        // Same scheme as the MAC key: the PIN half from the sign-in response goes through
        // keyProcess and is loaded at index 0.
        byte[] pin = keyProcess(pinKey);
        AppContext.lfMposApi.TYMposLoadPinKey((byte) 0, pin, new LoadPinKeyListener() {
            @Override
            public void onLoadPinKeySucc() {
                AppLogger.info("导入Pin密钥成功");
                processBatchNo();
            }

            @Override
            public void onError(int errCode, String errDesc) {
                AppLogger.info("导入Pin密钥失败:" + errCode + "," + errDesc);
                // Uses the same error codes and the same injectMkNum limit as the MAC key load, so
                // both loads share one reload budget.
                if (injectMkNum < 3 && (51717 == errCode
                        || 51714 == errCode
                        || 36357 == errCode
                        || 52 == errCode)) {
                    reloadArgs();
                }else {
                    EventBus.getDefault().post(UIHelper.obtainMsg(-100,mContext.getString(R.string.error_call_dev,":E11" + errCode)));
                }
            }
        });
    }

    public void processBatchNo() {
        // The batch read from the device differs from the one the server returned: the trace
        // number restarts at "000001", and the batch is written before the trace number.
        if (!AppContext.batchNo.equals(responseBatchNo)) {
            AppContext.systemTrackingNumber = "000001";
            AppContext.batchNo = responseBatchNo;
            writeBatchNo(responseBatchNo);
        } else {

            // Same batch: the stored trace number is advanced by one. For example, "000041" parses
            // to 41 and becomes 42, which Tools.formatSystemTrackingNo formats. Only the trace
            // number is then written.
            AppContext.systemTrackingNumber = Tools.formatSystemTrackingNo(Integer.parseInt(AppContext.systemTrackingNumber) + 1);

            writeSystemNo(AppContext.systemTrackingNumber);

        }
    }

    private void writeBatchNo(final String formatBatchNo) {
        // The batch goes to user data slot 0; success chains to writeSystemNo so that both values
        // are stored before success is reported.
        AppContext.lfMposApi.TYMposSetUserData(0, formatBatchNo, new SetUserDataListener() {
            @Override
            public void onSetUserDataSucc() {
                AppLogger.info("保存批次号成功");
                writeSystemNo(AppContext.systemTrackingNumber);
            }

            @Override
            public void onError(int errCode, String errDesc) {
                AppLogger.info("12保存流水号失败errCode:" + errCode + ",errDesc:" + errDesc);
                EventBus.getDefault().post(UIHelper.obtainMsg(-100,mContext.getString(R.string.error_call_dev,":E14#") + errCode));
            }
        },6000);
    }

    private void writeSystemNo(final String systemNo) {
        // The trace number goes to user data slot 1, the same slot getSN reads.
        AppContext.lfMposApi.TYMposSetUserData(1, systemNo, new SetUserDataListener() {

            @Override
            public void onSetUserDataSucc() {
                AppLogger.info("1保存流水号成功");
                // The last step of full initialization: it marks init as done, records TY as the
                // current device type and posts 100.
                AppContext.updateOrders = true;
                AppContext.setInitSuccess(mContext, true);
                AppContext.setCurrDevizeType(mContext, DevizeType.TY);
                EventBus.getDefault().post(UIHelper.obtainMsg(100));
            }

            @Override
            public void onError(int errCode, String errDesc) {
                AppLogger.info("保存批次号失败errCode:" + errCode + ",errDesc:" + errDesc);
                // A failed write posts -100 with E13# and the SDK code, so initialization does not
                // report success.
                EventBus.getDefault().post(UIHelper.obtainMsg(-100,mContext.getString(R.string.error_call_dev,":E13#") + errCode));
            }
        },6000);
    }
    public void injectMasterKey() {
        // Loads the master key received in updateArgs at index 0. On success the chain goes back
        // to sign-in; a failure posts -1 with E15 and is not retried.
        byte[] mk = keyProcess(encMasterMsg);
        AppContext.lfMposApi.TYMposLoadMasterKey((byte) 0, mk, new LoadMasterKeyListener() {
            @Override
            public void onLoadMasterKeySucc() {
                startSignIn();
            }

            @Override
            public void onError(int errCode, String errDesc) {
                AppLogger.info("下载主密钥失败:" + errCode + "," + errDesc);
                EventBus.getDefault().post(UIHelper.obtainMsg(-1,mContext.getString(R.string.error_call_dev,":E15#") + errCode));
            }
        });
    }

    @WorkerThread
    private void startSignIn() {
        // Reads user data slot 0, which is expected to hold the batch number followed by the trace
        // number, and then builds and sends the sign-in from inside the callback.
        AppContext.lfMposApi.TYMposGetUserData(0, new GetUserDataListener() {
            @Override
            public void onGetUserDataSucc(String batchNoSystemNo) {
                AppLogger.info("读取批次号流水号成功" + batchNoSystemNo);
                if (TextUtils.isEmpty(batchNoSystemNo)) {
                    // With no stored value, the default string splits at index 6 into batch
                    // "000001" and trace "000001". With an odd length such as 11, the split is at
                    // 5 and the trace number gets the extra character.
                    batchNoSystemNo = "000001000001";
                }
                // first half is the batch number, second half the trace number
                int middleIndex = batchNoSystemNo.length() / 2;
                AppContext.batchNo = batchNoSystemNo.substring(0, middleIndex);

                AppContext.systemTrackingNumber = batchNoSystemNo.substring(middleIndex, batchNoSystemNo.length());

                AppLogger.info("debug-6");
                buildSigninData();
            }

            @Override
            public void onError(int errCode, String errDesc) {
                AppLogger.info("读取批次号失败errCode:" + errCode + ",errDesc:" + errDesc);
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.error_call_dev,":E16#") + errCode));
            }
        },6000);
    }
    /**
     * Builds an ISO 8583 sign-in from the batch and trace numbers read from the device and the
     * terminal and store codes from the parameter update, then sends it synchronously. Two
     * response codes are checked: the outer one of the transport and the inner one of the decoded
     * 8583 message.
     */
    public void buildSigninData() {
        try {
            ExtendPayBean extendPayBean = new ExtendPayBean();
            UnionPayBean unionPayBean = new UnionPayBean();
            extendPayBean.setTransType(TransType.SIGN_IN);
            unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
            unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
            unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
            unionPayBean.setMsgTypeCode("00");  // 银联定义交易标识
            unionPayBean.setBatchNo(AppContext.batchNo);
            // Network management information code "001" goes with TransType.SIGN_IN into the
            // sign-in message.
            unionPayBean.setNetMngInfoCode("001");
            unionPayBean.setOperator("01 ");  // 操作员代码
            extendPayBean.setUnionPayBean(unionPayBean);
            // The encoded 8583 bytes are carried inside a RequestTransBean that has the same login
            // fields as the parameter update request.
            byte[] reqData = PosMessageEncoder.encoding(extendPayBean, null);

            BusinessTransImpl businessTransImpl = new BusinessTransImpl();
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(reqData);
            ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);
            // 反馈码
            if ("00".equals(responseTransBean.responseCode)) {
                byte[] resData = responseTransBean.msg8583;
                AppLogger.info("resData length:" + (resData == null ? 0 : resData.length));
                UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(resData, null);

                if ("00".equals(resUnionPayBean.getResponseCode())) {
                    // The returned batch number is kept for processBatchNo, which runs after both
                    // keys have loaded.
                    responseBatchNo = resUnionPayBean.getBatchNo();
                    String switchData = resUnionPayBean.getSwitchingData();
                    AppLogger.info("switchData received, TY  liu shui -----" + responseBatchNo);
                    // first half is the PIN key, second half the MAC key
                    int lenLength = switchData.length() / 2;
                    pinKey = switchData.substring(0, lenLength);
                    macKey = switchData.substring(lenLength, switchData.length());
                    AppLogger.info("---pinkey--------mackey----- received");

                    EventBus.getDefault().post(UIHelper.obtainMsg(2));
                    // Runs on the current thread after progress message 2, starting the key loads
                    // with the keys just stored.
                    startProcessSignIn();
                } else if ("97".equals(resUnionPayBean.getResponseCode())||"96".equals(resUnionPayBean.getResponseCode())) {
                    // Inner 96 or 97 triggers a reload while the count is under 3. Starting at 1,
                    // the first such reply raises it to 2 and the second to 3, and a third posts
                    // the failure.
                    if(injectMkNum >= 3){
                        EventBus.getDefault().post(UIHelper.obtainMsg(-2, mContext.getString(R.string.init_sign_in_failed,mContext.getString(R.string.bind_dev_delay10))));
                    }else{
                        reloadArgs();
                    }
                } else if ("03".equals(resUnionPayBean.getResponseCode())) {
                    // Clearing the update flag makes the next startInit repeat the parameter
                    // update, and set the master-key flag to "1", before signing in again.
                    AppContext.setUpdateArgsSucc(mContext, false);

                    EventBus.getDefault().post(UIHelper.obtainMsg(-2, mContext.getString(R.string.init_sign_in_failed,mContext.getString(R.string.init_sign_in_err_03))));
                } else {
                    // Unrecognised inner codes are shown with the prefix "033?" and outer codes
                    // with "04f?"; all sign-in failures post -2, while parameter failures post -1.
                    EventBus.getDefault().post(UIHelper.obtainMsg(-2, "033?" + resUnionPayBean.getResponseCode()));
                }
            } else if ("01".equals(responseTransBean.responseCode)) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-2, mContext.getString(R.string.init_sign_in_failed,mContext.getString(R.string.login_overdue))));
            } else {
                EventBus.getDefault().post(UIHelper.obtainMsg(-2, "04f?" + responseTransBean.responseCode));
            }
        } catch (TimeOutException e1) {
            EventBus.getDefault().post(UIHelper.obtainMsg(-2, mContext.getString(R.string.init_sign_in_failed,mContext.getString(R.string.network_not_connected))));
        } catch (MacCheckException e2) {
            AppLogger.error("Initialization failed-2", e2);
            if (1 == e2.errorType) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-2, mContext.getString(R.string.init_sign_in_failed,mContext.getString(R.string.error_phone_mac))));
            } else {
                EventBus.getDefault().post(UIHelper.obtainMsg(-2, mContext.getString(R.string.init_sign_in_failed,mContext.getString(R.string.error_msg_8583_mac))));
            }
        } catch (Exception e) {
            AppLogger.error("Initialization failed-2", e);
            // Any other exception, including one from decoding or from splitting the switching
            // data, is posted with the prefix "055?" and its message.
            EventBus.getDefault().post(UIHelper.obtainMsg(-2, "055?" + e.getMessage()));
        }
    }

    /**
     * reload keys
     *
     */
    @WorkerThread
    private void reloadArgs(){
        // Counts this attempt toward the limit of 3 and sets the flag to "0", so that after a
        // successful update processUpdateArgs loads the master key before signing in again.
        injectMkNum++;
        needUpdateMasterKey = "0";
        // The update runs on the pool because this is called from SDK callbacks and from
        // buildSigninData, and updateArgs blocks on the network.
        AppContext.mPool.execute(new Runnable() {
            @Override
            public void run() {
                updateArgs();
            }
        });
    }

    @Override
    public void closeDev() {
            // The close request runs on the pool and its result is not acted on: both callbacks
            // are empty, and no field of this object is reset.
            AppContext.mPool.execute(new Runnable() {
                @Override
                public void run() {
                        AppContext.lfMposApi.TYMposCloseDevice(new CloseDeviceListener() {
                            @Override
                            public void closeSucc() {
                            }

                            @Override
                            public void onError(int errCode, String errDesc) {
                            }
                        });
                }
            });
    }
}
