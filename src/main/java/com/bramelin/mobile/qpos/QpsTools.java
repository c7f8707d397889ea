/*
 * Drives a Bluetooth card terminal through discovery, connection, binding and the key and batch
 * setup that sign-in needs, and reports progress and errors as UIHelper messages posted on
 * EventBus. Discovery posts one DevizeInfo per matching device. startOpenDev attaches the inner
 * listener to AppContext.qpos and connects on AppContext.mPool, and the connected callback runs
 * onDevOpen. Binding then reads the device id. Initialization runs a parameter update, an optional
 * master-key injection, a sign-in whose working keys are written to the device, and finally a
 * batch and trace number write. The shared field qpos_step tells onQposIdResult which flow asked
 * for the id, so it must be set before each getQposId call, and fields carry keys and the batch
 * number from one callback to the next.
 */
package com.bramelin.mobile.qpos;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.WorkerThread;

import com.dspread.xpos.QPOSService;
import com.zaldalia.p27.lib.lefu.CloseDeviceListener;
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

import org.greenrobot.eventbus.EventBus;

/**
 * 功能描述：QPos的功能
 */
public class QpsTools extends BaseBlueTools {

    /**
     * Activity used for string resources, for starting the enable-Bluetooth screen, for
     * registering the scan receiver and for persisting settings through AppContext.
     */
    private Activity mContext;
    /**
     * Gate read by the device callbacks: while it is true, an id result, a working-key success and
     * a master-key success each move initialization on to its next step.
     */
    private boolean initing = true;
    /**
     * Sent with the parameter update request, then chooses the branch in processUpdateArgs: "1"
     * goes straight to sign-in, and any other value injects encMasterMsg first. startInit sets "1"
     * and reloadArgs sets "0".
     */
    private String needUpdateMasterKey = "1";//默认更新主密钥
    /**
     * Set when a scan starts and cleared when it is stopped or its receiver is removed, so null
     * tells stopSearchBlueTooth there is nothing to cancel.
     */
    BluetoothAdapter mAdapter;
    /**
     * Encrypted master key value from a successful parameter update, consumed by injectMasterKey.
     */
    private String encMasterMsg;
    /**
     * Set by connect; after the device connects, true runs startInit and false reads the serial
     * through getSn.
     */
    private boolean isNotBind;
    private boolean isSearching;
    /**
     * Batch number returned by sign-in, compared with AppContext.batchNo in processBatchNo and
     * used to build the merchant id written to the device.
     */
    private String responseBatchNo;
    /**
     * Holds one half of the sign-in switching data, as does macKey; processSignIn writes both to
     * the device.
     */
    private String pinKey;
    private String macKey;
    /**
     * Counts reloadArgs calls; buildSigninData stops retrying a 96 or 97 reply once this reaches
     * 3.
     */
    private int injectMkNum =0;//请求主密钥的次数
    /**
     * Given to connect; startInit treats values 200 through 206 as a request that only needs the
     * device saved.
     */
    private int requestCode;
    /**
     * True while a connection is being opened; cleared on open failure, on the short path of
     * startInit and when onDevOpen fails.
     */
    private boolean isLinking;
    /**
     * Device being opened, saved to AppContext once its id is read in the binding flow.
     */
    private DevizeInfo choseDevice;
    /**
     * Device given at construction. connect opens it only when it is present, and the short path
     * of startInit logs its fields, so it must be non-null there.
     */
    private DevizeInfo mDevizeInfo;
    /** QPos设备监听 **/
    private QPOSService.QPOSServiceListener inlistener = new MyQPOSServiceListener();
    /** 获取SN的流程 **/
    public QPOS_STEP qpos_step = QPOS_STEP.QPOS_STEP_GET_INIT;

    /**
     * Receiver of the current scan, or null when none is registered; kept so it can be
     * unregistered once.
     */
    private BroadcastReceiver recvBTScan = null;

    /**
     * Names the flow the next onQposIdResult belongs to; while it is still INIT, an id result only
     * records the keyboard flag.
     */
    enum QPOS_STEP{

        /** 初始状态 **/
        QPOS_STEP_GET_INIT,
        /** 获取序列号 **/
        QPOS_STEP_GET_QPOSID,
        /** 获取批次号 **/
        QPOS_STEP_GET_BATCN_NO
    }

    /**
     * Without a device, connect only records its arguments and opens nothing; reConnect can still
     * open a saved device.
     */
    public QpsTools(Activity context){
        this.mContext=context;
    }
    public QpsTools(Activity context, DevizeInfo devizeInfo){
        this.mContext=context;
        mDevizeInfo = devizeInfo;
    }

    /**
     * Records the flags for later steps, then, if a device was supplied, shows the connecting
     * indicator and opens it; progress continues in onRequestQposConnected.
     */
    @Override
    public void connect(boolean isNotBind,int requestcode) {
        this.isNotBind=isNotBind;
        requestCode = requestcode;
        if(mDevizeInfo!=null){
            Tools.showConnecting(mContext);
            startOpenDev(mDevizeInfo);
        }
    }


    /**
     * MAC key part set by processSignIn and saved through AppContext.setTck only after the device
     * reports the working-key update succeeded.
     */
    String tck="";

    /**
     * 描述: 停止扫描蓝牙设备
     */
    private void onStopScanBTPos() {
        // Unregistering an already removed receiver throws IllegalArgumentException, so the field
        // is cleared right after; the adapter is dropped too, so stopSearchBlueTooth will not
        // cancel a finished scan.
        if (recvBTScan != null) {
            mContext.unregisterReceiver(recvBTScan);

            recvBTScan = null;
            mAdapter = null;
        }
    }

    /**
     * 描述: 搜索QPOS设备（不需要配对）
     */
    @Override
    public void startSearchBlueTooth(final String type) {
        LefuLogger.e("Qpos进入搜索方法。。。。。。。。。。。。");
        // The scan runs on AppContext.mPool. Any exception there, such as the null adapter Android
        // returns on hardware without Bluetooth, is logged and posted as message -100 with code
        // E00.
        isSearching=true;
        AppContext.mPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Cancels a scan already in progress before a new one starts.
                    stopSearchBlueTooth("A19");

                    mAdapter = BluetoothAdapter.getDefaultAdapter();

                    // When Bluetooth is off, the system enable screen is opened without waiting
                    // for the user, and startDiscovery below runs right away.
                    if (!mAdapter.isEnabled()) {
                        Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        mContext.startActivity(enabler);
                    }
                    // Removes a receiver left from an earlier scan, so only one is registered at a
                    // time.
                    if (recvBTScan != null) {
                        mContext.unregisterReceiver(recvBTScan);
                    }
                    recvBTScan = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            String action = intent.getAction();
                            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                                BluetoothDevice oneDevice = intent
                                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                                // Only devices whose name is set and begins with the given type
                                // prefix are reported, each as a new DevizeInfo whose id is the
                                // device's Bluetooth address.
                                if (oneDevice != null && oneDevice.getName() != null && oneDevice.getName().startsWith(type)) {
                                    DevizeInfo newDevice = new DevizeInfo(DevizeType.Qpos, DevizeMode.BLUETOOTH);
                                    newDevice.setId(oneDevice.getAddress());
                                    newDevice.setName(oneDevice.getName());
                                    EventBus.getDefault().post(newDevice);
                                }
                            }else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
                                onStopScanBTPos();
                            }
                        }
                    };
                    IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                    filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                    mContext.registerReceiver(recvBTScan, filter);
                    mAdapter.startDiscovery();
                } catch (Exception e) {
                    LefuLogger.e("searchDevice,error:", e);
                    EventBus.getDefault().post(UIHelper
                            .obtainMsg(-100, mContext.getString(R.string.error_call_dev, ":E00")));
                }
            }
        });
    }

    /**
     * 描述: 打开QPOS设备
     * @param di the di
     */
    @Override
    public void startOpenDev(DevizeInfo di) {

        // Remembered so the binding flow can save this device once its id is read.
        choseDevice = di;
        // The listener is attached before connecting so that the connected callback reaches
        // onDevOpen. If AppContext.qpos is null, openDev fails on the pool thread and -300 with
        // code F02 is posted.
        if (AppContext.qpos != null && inlistener != null) {
            AppContext.qpos.initListener(inlistener);
        }
        final DevizeInfo dd = di;

        AppContext.mPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    isLinking = true;
                    openDev(dd);
                } catch (Exception e) {
                    isLinking = false;
                    LefuLogger.e("openDev ,err:", e);
                    EventBus.getDefault().post(UIHelper.obtainMsg(-300, mContext.getString(R.string.bt_conn_fail) + ":F02"));
                }
            }
        });
    }

    /**
     * 描述: 停止扫描蓝牙
     * @param type the type
     */
    @Override
    public void stopSearchBlueTooth(String type) {
        // Nothing is cancelled when no scan was started through this object or the scan has
        // already ended.
        if (mAdapter != null) {
            mAdapter.cancelDiscovery();
            mAdapter = null;
        }
    }

    /**
     * 描述: 启动初始化流程
     */
    @Override
    public void startInit() {
        // Example: requestCode 203 gives 3, which is in the range 0 to 6, so the device is only
        // saved and marked current and message 100 is posted. requestCode 100 gives -100 and runs
        // the full initialization.
        int isComeFromTrans = requestCode-200;
        LefuLogger.e("是从交易界面发起的请求----"+isComeFromTrans);
        if(isComeFromTrans == 0||isComeFromTrans ==1||isComeFromTrans == 2||
                isComeFromTrans == 3||isComeFromTrans == 4||isComeFromTrans == 5||isComeFromTrans==6){
            AppContext.setDeviceInfo(false, mDevizeInfo, mContext);

            LefuLogger.e("chooseDevice.id================" + mDevizeInfo.id);
            LefuLogger.e("chooseDevice.name================" + mDevizeInfo.name);
            LefuLogger.e("chooseDevice.mode================" + mDevizeInfo.devizeMode);
            LefuLogger.e("chooseDevice.type================" + mDevizeInfo.devizeType);


            LefuLogger.i("InitializationDralero---->JUST_RECONN_DEV..success");
            isLinking = false;
            AppContext.setCurrDevizeType(mContext, DevizeType.Qpos);
            EventBus.getDefault().post(UIHelper.obtainMsg(100));
        }else{
            LefuLogger.e("startInit()--初始化");
            AppContext.mPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A stored successful parameter update skips straight to sign-in;
                        // otherwise the update runs first with "1".
                        if (!AppContext.isUpdateArgsSucc()) {

                            needUpdateMasterKey = "1";
                            updateArgs();
                        } else {
                            startSignIn();
                        }

                    } catch (Exception e) {
                        // Any failure in the update or sign-in start is posted as -100 with code
                        // E07.
                        EventBus.getDefault().post(UIHelper.obtainMsg(-100, ":E07"));
                    }
                }
            });
        }
    }

    /**
     * 描述: 打开QPOS设备
     * @param di the di
     */
    private void openDev(DevizeInfo di) {
        LefuLogger.e("打开设备。。。。。"+di.id);
        // Connects to the device's Bluetooth address, passing the other two arguments unchanged to
        // the device service; success arrives later through onRequestQposConnected.
        AppContext.qpos.connectBluetoothDevice(true, 25, di.id);
    }

    /**
     * 描述: 获取QPOS设备的序列号
     */
    private void getSn() {
        // Set before the request so that onQposIdResult treats the answer as a binding read.
        qpos_step = QPOS_STEP.QPOS_STEP_GET_QPOSID;
        AppContext.qpos.getQposId();
    }

    /**
     * Runs on the caller's thread and waits for send to return. It builds the request from the
     * stored login data, the device serial and needUpdateMasterKey. On code 00 it keeps the master
     * key, stores the terminal and shop codes, posts message 1 and continues in processUpdateArgs.
     * Codes 01 to 05 and any other code end the flow with message -1 and a matching text.
     */
    private void updateArgs() {
        try {
            RequestUpdateParamBean requestUpdateParamBean = new RequestUpdateParamBean();
            requestUpdateParamBean.field5 = AppContext.getDevUniqueID();
            requestUpdateParamBean.loginKey = AppContext.getLoginKey();
            requestUpdateParamBean.macKey = AppContext.getMacKey();
            requestUpdateParamBean.operatorCode = AppContext.getOperatorCode();
            requestUpdateParamBean.setData(AppContext.getSn(), needUpdateMasterKey);

            LefuLogger.i("debug-2-------" + requestUpdateParamBean.toString());
            LefuLogger.i("debug-3-------" + AppContext.getSn());
            BusinessUpdateParamsImpl businessUpdateParamsImpl = new BusinessUpdateParamsImpl();
            ResponseUpdateParamBean responseUpdateParamBean = businessUpdateParamsImpl.send(requestUpdateParamBean);
            if ("00".equals(responseUpdateParamBean.responseCode)) {
                encMasterMsg = responseUpdateParamBean.masterKeyValue;
                AppContext.setTerminalCode(mContext, responseUpdateParamBean.terminalCode);
                AppContext.setStoreCode(mContext, responseUpdateParamBean.shopCode);
                EventBus.getDefault().post(UIHelper.obtainMsg(1));
                processUpdateArgs();
            } else if ("01".equals(responseUpdateParamBean.responseCode)) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.login_overdue)));
            } else if ("02".equals(responseUpdateParamBean.responseCode)) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.error_request, mContext.getString(R.string.error_phone_mac))));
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
            // A timeout is reported as a missing network connection.
            LefuLogger.e("Initialization-1", e);
            EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.network_not_connected)));
        } catch (MacCheckException e) {
            LefuLogger.e("Initialization-2", e);
            // errorType 1 selects the phone-side MAC error text; any other value selects the
            // message MAC error text.
            if (1 == e.errorType) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.error_phone_mac)));
            } else {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.error_msg_8583_mac)));
            }
        } catch (Exception e) {
            LefuLogger.e("Initialization-3", e);
            EventBus.getDefault().post(UIHelper.obtainMsg(-1, ":E071"));
        }
    }


    private void processUpdateArgs(){
        try {
            // "1" is the default and the value startInit sets, so a first run goes straight to
            // sign-in here; injection happens only after reloadArgs has set "0".
            if("1".equals(needUpdateMasterKey)){
                //跳过主密钥注入，直接签到
                startSignIn();
            }else{
                injectMasterKey();
            }

        }catch (Exception e) {
            EventBus.getDefault().post(UIHelper.obtainMsg(-100, ":E08"));
        }

    }

    /**
     * 描述: 主密钥注入
     */
    public void injectMasterKey() {

        // keyProcess must return at least 20 bytes, or the substrings below throw. Example: 20
        // bytes give 40 hex characters; characters 0 to 31 are the 16-byte key and 32 to 39 its
        // 4-byte check value, padded with eight zero characters. The device answers in
        // onReturnSetMasterKeyResult.
        byte[] mk = keyProcess(encMasterMsg);
        String mkHex = QPOSUtil.byteArray2Hex(mk);
        String key = mkHex.substring(0, 32);
        LefuLogger.i("-----key是什么呢？");
        String checkValue = mkHex.substring(32, 40) + "00000000";
        LefuLogger.i(checkValue+"-----checkValue是什么呢？");
        AppContext.qpos.setMasterKey(key, checkValue, 0, 5);
    }


    /**
     * 描述: 签到注册，请求工作密钥
     */
    private void startSignIn() {

        // Reuses the id request; with the step set to GET_BATCN_NO, onQposIdResult starts
        // buildSigninData on a new thread instead of binding.
        qpos_step = QPOS_STEP.QPOS_STEP_GET_BATCN_NO;
        AppContext.qpos.getQposId();
    }

    /**
     * 构建签到的数据
     */
    public void buildSigninData() {
        // Builds a sign-in message from the stored trace number, terminal code, shop code and
        // batch number, wraps it with the login data and waits for the reply. Two codes are
        // checked: the transport response code and the decoded message's own response code.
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
            byte[] reqData = PosMessageEncoder.encoding(extendPayBean, null);

            BusinessTransImpl businessTransImpl = new BusinessTransImpl();
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(reqData);

            ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);
            // Transport code 00 means msg8583 holds a reply message to decode.
            if ("00".equals(responseTransBean.responseCode)) {
                byte[] resData = responseTransBean.msg8583;
                LefuLogger.i("resData length:" + resData.length);
                UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(resData, null);
                if ("00".equals(resUnionPayBean.getResponseCode())) {
                    responseBatchNo = resUnionPayBean.getBatchNo();
                    String switchData = resUnionPayBean.getSwitchingData();
                    LefuLogger.i("switchData received");
                    // The switching data is split in half. For example, 80 characters give
                    // lenLength 40, so the first 40 become pinKey and the last 40 macKey; with an
                    // odd length such as 81, the MAC half gets the extra character.
                    int lenLength = switchData.length()/2;

                    pinKey = switchData.substring(0,lenLength).toString();
                    macKey  = switchData.substring(lenLength,switchData.length());
                    EventBus.getDefault().post(UIHelper.obtainMsg(2));
                    startProcessSignIn();
                } else if ("97".equals(resUnionPayBean.getResponseCode()) || "96".equals(resUnionPayBean.getResponseCode())) {
                    if(injectMkNum >= 3){
                        EventBus.getDefault().post(UIHelper.obtainMsg(-2, mContext.getString(R.string.init_sign_in_failed, mContext.getString(R.string.bind_dev_delay10))));
                    }else{
                        reloadArgs();
                    }

                } else if ("03".equals(resUnionPayBean.getResponseCode())) {
                    // Code 03 clears the stored update-success flag, so the next startInit runs a
                    // parameter update before signing in.
                    AppContext.setUpdateArgsSucc(mContext, false);
                    EventBus.getDefault().post(UIHelper.obtainMsg(-2, mContext.getString(R.string.init_sign_in_failed, mContext.getString(R.string.init_sign_in_err_03))));
                } else {
                    EventBus.getDefault().post(UIHelper.obtainMsg(-2, "033?" + resUnionPayBean.getResponseCode()));
                }
            } else if ("01".equals(responseTransBean.responseCode)) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-2, mContext.getString(R.string.init_sign_in_failed, mContext.getString(R.string.login_overdue))));
            } else {
                EventBus.getDefault().post(UIHelper.obtainMsg(-2, "04f?" + responseTransBean.responseCode));
            }
        } catch (TimeOutException e) {
            EventBus.getDefault().post(UIHelper.obtainMsg(-2, mContext.getString(R.string.init_sign_in_failed, mContext.getString(R.string.network_not_connected))));
        } catch (MacCheckException e) {
            LefuLogger.e("Initialization failed-2", e);
            if (1 == e.errorType) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-2, mContext.getString(R.string.init_sign_in_failed, mContext.getString(R.string.error_phone_mac))));
            } else {
                EventBus.getDefault().post(UIHelper.obtainMsg(-2, mContext.getString(R.string.init_sign_in_failed, mContext.getString(R.string.error_msg_8583_mac))));
            }
        } catch (Exception e) {
            LefuLogger.e("Initialization failed-2", e);
            EventBus.getDefault().post(UIHelper.obtainMsg(-2, "055?" + e.getMessage()));
        }
    }

    /**
     * 重新请求参数更新（不更新主密钥）
     */

    private void reloadArgs(){
        // The new update runs on the pool, so the calling thread returns at once. It uses "0",
        // which makes processUpdateArgs inject the master key before signing in again.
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
     * 描述: 处理签到请求返回
     */
    @WorkerThread
    private void startProcessSignIn() {
        try {
            processSignIn();
        } catch (Exception e) {
            // Any failure while writing the working keys is posted as -100 with code E09.
            EventBus.getDefault().post(UIHelper.obtainMsg(-100, mContext.getString(R.string.error_call_dev, ":E09")));
        }
    }

    /**
     * 描述: 将签到返回的工作密钥写入设备
     */
    protected void processSignIn() {

        // Uses the same layout as injectMasterKey: each keyProcess result must be at least 20
        // bytes, hex characters 0 to 31 are the key and 32 to 39 its check value, padded with
        // eight zeros. The PIN key and its check are passed twice, followed by the MAC key. The
        // device answers in onRequestUpdateWorkKeyResult.
        byte[] mac = keyProcess(macKey);
        byte[] pin = keyProcess(pinKey);

        String str_pin =  QPOSUtil.byteArray2Hex(pin);
        String str_mac =QPOSUtil.byteArray2Hex(mac);

        String sb_mac = str_mac.substring(0, 32);
        String sb_mac_check = str_mac.substring(32, 40);

        String sb_pin = str_pin.substring(0, 32);
        String sb_pin_check = str_pin.substring(32, 40);

        // Held until that callback reports success, when it is saved.
        tck = sb_mac;

        AppContext.qpos.udpateWorkKey(sb_pin,sb_pin_check+"00000000",sb_pin, sb_pin_check+"00000000",sb_mac,sb_mac_check+"00000000",0,5);



    }

    /**
     * Runs after the working keys are accepted. Example: a stored batch of 000012 and a returned
     * batch of 000013 differ, so the trace resets to 000001 and the new batch is written. If both
     * are 000012, a stored trace of 000041 becomes 42, formatted by Tools. A non-numeric stored
     * trace makes parseInt throw NumberFormatException.
     */
    public void processBatchNo() {

        if (!AppContext.batchNo.equals(responseBatchNo)) {
            // 批次号不同，流水重置为000001，写入设备
            AppContext.systemTrackingNumber = "000001";
            AppContext.batchNo = responseBatchNo;
            writeBatchNo(responseBatchNo);
        } else {
            // 批次号相同,流水+1,更新流水号
            AppContext.systemTrackingNumber = Tools.formatSystemTrackingNo(Integer.parseInt(AppContext.systemTrackingNumber) + 1);

            // 写入QPOS设备
            writeSystemNo(AppContext.systemTrackingNumber);
        }

    }

    private void writeBatchNo(String formatBatchNo) {
        // The device keeps batch and trace in its merchant id as batch, trace and "000" joined:
        // 000013, 000001 and 000 give 000013000001000. That string is sent as the hex of its bytes
        // in the platform default charset, and the device answers in onSetParamsResult.
        String merchantID = formatBatchNo + AppContext.systemTrackingNumber + "000";
        AppContext.qpos.setMerchantID(QPOSUtil.byteArray2Hex(merchantID.getBytes()),5);
    }

    private void writeSystemNo(String systemNo) {
        // Builds the same layout from responseBatchNo and the trace number that processBatchNo has
        // just incremented.
        String merchantID = responseBatchNo + AppContext.systemTrackingNumber + "000";
        AppContext.qpos.setMerchantID(QPOSUtil.byteArray2Hex(merchantID.getBytes()),5);
    }

    /**
     * 描述: 使用本地保存的设备重新连接
     */
    public void reConnect() {
        // Reopens the Bluetooth device saved for this terminal type; when none is saved, it only
        // closes the bind dialog.
        Tools.closeBindMachinesDialog();
        choseDevice = AppContext.getDevizeInfo(mContext, DevizeType.Qpos,DevizeMode.BLUETOOTH);
        if (choseDevice != null) {
            LefuLogger.e("如果本地已经连接过，并初始化过，则直接连接蓝牙设备");
            Tools.bindMachinesDialogConnecting(mContext,AppContext.getSn());
            startOpenDev(choseDevice);
        }
    }

    /**
     * 描述: 设备打开成功的处理
     */
    public void onDevOpen() {
        // Called from the connected callback; the next step is moved to AppContext.mPool. A
        // failure there clears isLinking and posts 818 with code E04.
        AppContext.setCurrDevizeType(mContext, DevizeType.Qpos);
        AppContext.mPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if(isNotBind){
                        // 连接好之后，直接进行初始化动作
                        startInit();
                    }else{
                        getSn();
                    }

                } catch (Exception e) {
                    isLinking = false;
                    EventBus.getDefault().post(UIHelper.obtainMsg(818, "POS异常，错误码:E04"));
                }
            }
        });
    }


    @Override
    public void closeDev() {
        // Removes any scan receiver first. Then, on the pool, it closes the device through
        // AppContext.dlController when that controller exists; the success callback does nothing.
        onStopScanBTPos();
        AppContext.mPool.execute(new Runnable() {
            @Override
            public void run() {
                if (AppContext.dlController != null) {
                    AppContext.dlController.closeDevice(new CloseDeviceListener() {
                        @Override
                        public void closeSucc() {
                        }
                    });
                }
            }
        });
    }

    /**
     * QPOS的回调
     */
    class MyQPOSServiceListener implements QPOSService.QPOSServiceListener {

        @Override
        public void onRequestWaitingUser() {
        }

        @Override
        public void onQposIdResult(Hashtable<String, String> posIdTable) {
            // The keyboard flag is stored on every id result, whichever step is active.
            AppContext.qposisKeyboard = posIdTable.get("isKeyboard");
            if(qpos_step == QPOS_STEP.QPOS_STEP_GET_QPOSID){

                LefuLogger.i("绑定pos成功 A 19");

                // posId must have at least 20 characters; characters 4 to 19 form the 16-character
                // serial.
                String sn = posIdTable.get("posId").substring(4,20);

                String merchantId = posIdTable.get("merchantId");
                AppContext.qposisKeyboard = posIdTable.get("isKeyboard");

                LefuLogger.i("get the sn succ:" + sn);
                LefuLogger.i(posIdTable + "--A19---qposisKeyboard++");
                LefuLogger.i(merchantId + "--A19---merchantId++");

                // A missing or empty merchant id resets batch and trace to 000000. Otherwise it
                // must hold at least 12 characters: 000013000041000 gives batch 000013 and trace
                // 000041.
                if (merchantId == null || "".equals(merchantId)) {
                    AppContext.batchNo = "000000";
                    AppContext.systemTrackingNumber = "000000";
                }else{
                    String sb_pc = merchantId.substring(0, 6);
                    AppContext.batchNo = sb_pc;
                    String sb_ls = merchantId.substring(6, 12);
                    AppContext.systemTrackingNumber = sb_ls;
                }

                LefuLogger.i("getSn --A19---"	+ AppContext.getSn() +  "SN-a19--" + sn);
                AppContext.setSn(mContext, sn);
                AppContext.setDeviceInfo(false, choseDevice, mContext);
                // Message 817 tells listeners that binding finished; initialization is not started
                // here.
                EventBus.getDefault().post(UIHelper.obtainMsg(817));
            }else if(qpos_step == QPOS_STEP.QPOS_STEP_GET_BATCN_NO){

                // buildSigninData waits on the network, so it runs on its own thread rather than
                // inside the callback.
                new Thread(){
                    @Override
                    public void run() {
                        LefuLogger.i("debug-6");
                        if(initing){
                            buildSigninData();
                        }
                    }
                }.start();

            }
        }

        @Override
        public void onQposInfoResult(Hashtable<String, String> hashtable) {

        }

        @Override
        public void onDoTradeResult(QPOSService.DoTradeResult doTradeResult, Hashtable<String, String> hashtable) {

        }

        @Override
        public void onRequestSetAmount() {

        }

        @Override
        public void onRequestSelectEmvApp(ArrayList<String> arrayList) {

        }

        @Override
        public void onRequestIsServerConnected() {

        }

        @Override
        public void onRequestFinalConfirm() {

        }

        @Override
        public void onRequestOnlineProcess(String s) {

        }

        @Override
        public void onRequestTime() {

        }

        @Override
        public void onRequestTransactionResult(QPOSService.TransactionResult transactionResult) {

        }

        @Override
        public void onRequestTransactionLog(String s) {

        }

        @Override
        public void onRequestBatchData(String s) {

        }

        @Override
        public void onRequestQposConnected() {
            LefuLogger.i("---11111---onRequestQposConnected--连接蓝牙后续");
            // Every successful connection, from connect or reConnect, continues in onDevOpen.
            onDevOpen();
        }

        @Override
        public void onRequestQposDisconnected() {

        }

        @Override
        public void onRequestNoQposDetected() {
            // A missing device is reported as -300 with code E03; isLinking keeps its value.
            EventBus.getDefault().post(UIHelper.obtainMsg(-300, "POS异常，错误码:E03"));
        }

        @Override
        public void onError(QPOSService.Error error) {

        }

        @Override
        public void onRequestDisplay(QPOSService.Display display) {

        }

        @Override
        public void onReturnReversalData(String data) {
        }

        @Override
        public void onReturnGetPinResult(Hashtable<String, String> hashtable) {

        }

        @Override
        public void onReturnPowerOnIccResult(boolean b, String s, String s1, int i) {

        }

        @Override
        public void onReturnPowerOffIccResult(boolean b) {

        }

        @Override
        public void onReturnApduResult(boolean b, String s, int i) {

        }

        @Override
        public void onReturnSetSleepTimeResult(boolean b) {

        }

        @Override
        public void onGetCardNoResult(String s) {

        }

        @Override
        public void onRequestSignatureResult(byte[] bytes) {

        }

        @Override
        public void onRequestCalculateMac(String s) {

        }

        @Override
        public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult updateInformationResult) {
            LefuLogger.i("onRequestUpdateWorkKeyResult: " + updateInformationResult);

            // On success the MAC key part is saved and, during initialization, the batch and trace
            // numbers are written next. Any other result starts a new parameter update through
            // reloadArgs, which counts it in injectMkNum.
            if (updateInformationResult == QPOSService.UpdateInformationResult.UPDATE_SUCCESS) {
                AppContext.setTck(mContext, tck);
                if(initing) {
                    processBatchNo();
                }
            } else {
                LefuLogger.i("导入工作密钥失败");
                reloadArgs();
            }
        }

        @Override
        public void onReturnCustomConfigResult(boolean b, String s) {
        }

        @Override
        public void onRequestSetPin() {

        }
        /**
         * 主密钥导入结果
         * @param onReturnMasterKeyResult 是否导入成功
         */
        @Override
        public void onReturnSetMasterKeyResult(boolean onReturnMasterKeyResult) {
            LefuLogger.i("onReturnSetMasterKeyResult:---A19---- " + onReturnMasterKeyResult+",initing: "+initing);
            // A successful injection leads to sign-in while initialization is running; a failure
            // ends the flow with -1 and code E15#.
            if(onReturnMasterKeyResult){

                if(initing){
                    // 签到动作
                    startSignIn();
                }

            }else{
                LefuLogger.i("注入主密钥失败:");
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.error_call_dev, ":E15#")));
            }
        }

        @Override
        public void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> linkedHashMap) {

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
        public void onReturniccCashBack(Hashtable<String, String> hashtable) {

        }

        @Override
        public void onLcdShowCustomDisplay(boolean b) {

        }

        @Override
        public void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult updateInformationResult) {

        }

        @Override
        public void onReturnDownloadRsaPublicKey(HashMap<String, String> hashMap) {

        }

        @Override
        public void onGetPosComm(int i, String s, String s1) {

        }

        @Override
        public void onUpdateMasterKeyResult(boolean b, Hashtable<String, String> hashtable) {

        }

        @Override
        public void onPinKey_TDES_Result(String s) {

        }

        @Override
        public void onEmvICCExceptionData(String s) {

        }

        @Override
        public void onSetParamsResult(boolean isSuccess, Hashtable<String, Object> arg1) {
            // Last step of initialization. Success flags orders for update, stores the
            // init-success flag and the device type, and posts 100; failure posts -100 with code
            // E14.
            if(isSuccess) {
                LefuLogger.i("更新批次号+流水号，成功");

                AppContext.updateOrders=true;
                AppContext.setInitSuccess(mContext, true);
                AppContext.setCurrDevizeType(mContext, DevizeType.Qpos);
                EventBus.getDefault().post(UIHelper.obtainMsg(100));
            }else {
                LefuLogger.i("更新批次号+流水号，失败");
                EventBus.getDefault().post(UIHelper.obtainMsg(-100, ":E14#onSetParamsResult"));
            }
        }

        @Override
        public void onGetInputAmountResult(boolean arg0, String arg1) {
        }

        @Override
        public void onConfirmAmountResult(boolean arg0) {

        }

        @Override
        public void onReturnNFCApduResult(boolean b, String s, int i) {

        }

        @Override
        public void onReturnPowerOnNFCResult(boolean b, String s, String s1, int i) {

        }

        @Override
        public void onReturnPowerOffNFCResult(boolean b) {

        }

        @Override
        public void onCbcMacResult(String s) {

        }

        @Override
        public void onReadBusinessCardResult(boolean b, String s) {

        }

        @Override
        public void onWriteBusinessCardResult(boolean b) {

        }



    }
}
