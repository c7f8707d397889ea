/*
 * Drives a Bluetooth card reader through connection and terminal initialisation, with all state
 * held in static fields shared across worker threads. init stores the activity and opens the
 * device on a background thread, binding MyQPOSServiceListener to AppContext.qpos. Initialisation
 * either downloads parameters with updateArgs or goes straight to startSignIn. A parameter
 * download can also hand back an encrypted master key for injectMasterKey. buildSigninData
 * performs the network sign-in and splits the returned work keys, which processSignIn then writes
 * to the reader. Worker threads report each outcome as a message code to handler, which updates
 * AppContext flags and dialogs and starts the next step, so init must run first to set mContext.
 */
package com.bramelin.mobile.qpos;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.dspread.xpos.QPOSService;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.LogUtil;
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

public class QPTools {

    /**
     * Base for reconnect request codes; onDevOpen subtracts it from requestCode, so 200 to 205 map
     * to offsets 0 to 5.
     */
    public static final int JUST_RECONN_DEV = 200;

    /**
     * Message codes for handler; a step's failure code is the negative of its success code, such
     * as 2 and -2 for sign-in.
     */
    private static final int OPERATE_SUCCESS = 100;

    private static final int OPERATE_FAILED = -100;

    private static final int UPDATE_ARGS_FAILED = -1;

    private static final int UPDATE_ARGS_SUCCESS = 1;

    private static final int SIGN_IN_FAILED = -2;
    private static final int SIGN_IN_SUCCESS = 2;
    private static final int SIGN_IN_FAILED_NEED_MK = -3;

    private static final int OPEN_DEVICE_SUCCESS = 300;
    private static final int OPEN_DEVICE_FAILED = -300;

    private static final int NEXT_STEP_SUCCESS = 400;
    private static final int NEXT_STEP_FAILED = -400;

    /**
     * Set just before a connection attempt; cleared when the attempt throws or when onDevOpen
     * handles a reconnect request code.
     */
    private static boolean isLinking = false;

    private static boolean needInit = false;

    /**
     * Starts true and is set false by every handler outcome that ends initialisation, whether
     * success or failure.
     */
    private static boolean initing = true;

    /**
     * Compared against JUST_RECONN_DEV in onDevOpen to decide whether the open was only a
     * reconnect.
     */
    private static int requestCode;

    /**
     * Activity used for strings, dialogs and AppContext writes by every step, including those run
     * on background threads.
     */
    private static Activity mContext;


    private static QPBtSearchQpos.QPOS_STEP qpos_step = QPBtSearchQpos.QPOS_STEP.QPOS_STEP_GET_INIT;

    /**
     * Routes processUpdateArgs: "1" (set by startInit) goes straight to sign-in, and "0" (set by
     * redoUpdateArgs) injects the downloaded master key first.
     */
    private static String needUpdateMasterKey = "1";


    /**
     * Batch number from the last successful sign-in response, compared by processBatchNo and
     * written into the merchant ID.
     */
    private static String responseBatchNo;

    /**
     * PinKey
     */
    private static String pinKey;
    /**
     * MacKey
     */
    private static String macKey;

    /**
     * Encrypted master key hex from a successful parameter download, consumed by injectMasterKey.
     */
    private static String encMasterMsg;


    /**
     * Counts master key attempts after sign-in answers 96 or 97; starts at 1 and is raised in the
     * SIGN_IN_FAILED_NEED_MK case.
     */
    private static int injectMkNum = 1;



    /**
     * Set on each failure outcome handled below.
     */
    private static boolean showLink = false;


    /**
     * Worker threads post results here, so each step's dialogs, AppContext flags and follow-up
     * work start from handleMessage.
     */
    private static Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case OPERATE_SUCCESS:

                    // The success text also goes through showFailed, which swaps the bind-machines
                    // dialog for one showing this message.
                    showFailed(mContext.getString(R.string.init_success));

                    AppContext.updateOrders = true;

                    AppContext.setInitSuccess(mContext, true);
                    AppContext.setCurrDevizeType(mContext, DevizeType.Qpos);

                    initing = false;

                    break;
                case OPERATE_FAILED:

                    // The error text arrives in msg.obj, as posted by UIHelper.sendMsgToHandler
                    // from the worker thread.
                    String error = (String) msg.obj;

                    showLink = true;

                    showFailed(mContext.getString(R.string.init_failed, error));
                    AppContext.setInitSuccess(mContext, false);

                    initing = false;

                    break;

                // A successful download marks the arguments as updated, so a later startInit skips
                // straight to sign-in.
                case UPDATE_ARGS_SUCCESS:

                    LogUtil.i("\u53c2\u6570\u66f4\u65b0\u6210\u529f\u4e86\uff01\uff01");

                    AppContext.setUpdateArgsSucc(mContext, true);

                    processUpdateArgs();

                    break;
                case UPDATE_ARGS_FAILED:

                    String errorMsg = (String) msg.obj;

                    showLink = true;

                    showFailed(mContext.getString(R.string.params_update_failed, errorMsg));

                    // Both flags are cleared so the next startInit downloads parameters again, and
                    // the reader is disconnected after the device info is recorded.
                    AppContext.setUpdateArgsSucc(mContext, false);
                    AppContext.setInitSuccess(mContext, false);

                    initing = false;

                    DevizeInfo devizeInfo = new DevizeInfo(DevizeType.Qpos, DevizeMode.BLUETOOTH);
                    AppContext.setDeviceInfo(true, devizeInfo, mContext);

                    closeDev();

                    break;
                case SIGN_IN_SUCCESS:

                    startProcessSignIn();

                    break;
                case SIGN_IN_FAILED:

                    String errorMsg2 = (String) msg.obj;

                    showLink = true;

                    showFailed(mContext.getString(R.string.init_sign_in_failed, errorMsg2));

                    AppContext.setInitSuccess(mContext, false);

                    initing = false;

                    break;

                case SIGN_IN_FAILED_NEED_MK:
                    // Retry trace: count 1 becomes 2 and triggers a master key download; a second
                    // 96 or 97 makes it 3 and another download; at 3, buildSigninData posts
                    // SIGN_IN_FAILED itself.
                    injectMkNum++;

                    // Past three attempts the failure is reported with the short code R1 instead
                    // of another download.
                    if (injectMkNum > 3) {

                        handler.removeMessages(SIGN_IN_FAILED_NEED_MK);

                        Message message = new Message();
                        message.what = SIGN_IN_FAILED;
                        message.obj = "R1";
                        handler.sendMessage(message);

                    } else {
                        redoUpdateArgs();
                    }

                    break;
                case OPEN_DEVICE_SUCCESS:

                    LogUtil.i("\u6253\u5f00\u8bbe\u5907\u6210\u529fA19");
                    QPTools.onDevOpen();
                    break;

                case OPEN_DEVICE_FAILED:

                    Tools.closeDialog();
                    // A null msg.obj is shown as an empty reason rather than being cast.
                    showFailed((String) (msg.obj == null ? "" : msg.obj));

                    break;

                // Confirms a successful connection, closes the progress dialog and records the
                // reader as the current device type.
                case NEXT_STEP_SUCCESS:


                    Tools.closeDialog();
                    Tools.showToast(mContext, mContext.getString(R.string.search_conn_succ));
                    AppContext.setCurrDevizeType(mContext, DevizeType.Qpos);

                    break;

                case NEXT_STEP_FAILED:

                    Tools.closeDialog();
                    showFailed((String) (msg.obj == null ? "" : msg.obj));

                    break;
            }
        }
    };


    /**
     * Entry point: mContext must be set here before any handler message runs, since every case
     * reads it.
     */
    public static void init(Activity context, DevizeInfo devizeInfo) {
        mContext = context;
        LogUtil.e("\u6253\u5f00\u8bbe\u5907");
        startOpenDev(devizeInfo);
    }

    private static void startOpenDev(DevizeInfo di) {

        LogUtil.e("\u6253\u5f00\u8bbe\u5907id" + di.id);
        LogUtil.e("\u6253\u5f00\u8bbe\u5907\u540d\u5b57" + di.name);
        LogUtil.e("\u6253\u5f00\u8bbe\u5907\u6a21\u5f0f" + di.devizeMode);
        LogUtil.e("\u6253\u5f00\u8bbe\u5907\u7c7b\u578b" + di.devizeType);
        // The argument is copied to a final local so the anonymous thread can capture it.
        final DevizeInfo dd = di;
        new Thread() {
            @Override
            public void run() {
                try {
                    // Any exception from openDev, including a null AppContext.qpos, is reported as
                    // OPEN_DEVICE_FAILED with code E02.
                    isLinking = true;
                    openDev(dd);

                } catch (Exception e) {
                    isLinking = false;
                    UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED, mContext.getString(R.string.bt_conn_fail) + ":E02");
                }
            }
        }.start();
    }

    // Request codes JUST_RECONN_DEV..JUST_RECONN_DEV + 5 only mark the device as reconnected
    private static void onDevOpen() {

        // For example, requestCode 203 gives offset 3 and takes the reconnect branch, while 0
        // gives -200 and does not.
        int isComeFromTrans = requestCode - JUST_RECONN_DEV;

        if (isComeFromTrans != 0 && isComeFromTrans != 1 && isComeFromTrans != 2 && isComeFromTrans != 3
                && isComeFromTrans != 4 && isComeFromTrans != 5) {
            new Thread() {
                @Override
                public void run() {
                }
            }.start();

        }
        else {

            LogUtil.i("InitializationLandi---->JUST_RECONN_DEV..success");
            isLinking = false;
            AppContext.setCurrDevizeType(mContext, DevizeType.Qpos);

        }
    }

    private static void openDev(DevizeInfo di) {

        LogUtil.e("\u6253\u5f00\u8bbe\u5907\u6216\u8005\u91cd\u65b0\u8fde\u63a5");
        QPOSService.QPOSServiceListener inlistener = new MyQPOSServiceListener();
        // The listener is bound only when the reader service exists; connectBluetoothDevice is
        // called regardless, using the device id as the address.
        if (AppContext.qpos != null && inlistener != null)
        {
            LogUtil.e("Qpos\u84dd\u7259\u7ed1\u5b9a\u76d1\u542c");
            AppContext.qpos.initListener(inlistener);
        }
        AppContext.qpos.connectBluetoothDevice(true,25,di.id);
    }

    /**
     * Closes any open bind-machines dialog and opens a new one showing the terminal serial number
     * and the given text.
     */
    private static void showFailed(String reason) {

        Tools.closeBindMachinesDialog();

        Tools.bindMachinesDialogCut(mContext, AppContext.getSn(), reason);
    }

    private static void startInit() {
        new Thread() {
            @Override
            public void run() {
                try {

                    // If arguments were never downloaded successfully, the download runs with the
                    // master key flag "1"; otherwise sign-in starts at once.
                    if (!AppContext.isUpdateArgsSucc()) {

                        needUpdateMasterKey = "1";
                        updateArgs();

                    } else {
                        startSignIn();
                    }
                } catch (Exception e) {

                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, mContext.getString(R.string.error_call_dev, ":E07"));
                }
            }
        }.start();
    }

    private static String tck = "";
    private static void startSignIn() {

        // Only issues the reader's id request on AppContext.qpos; no network call is made here.
        AppContext.qpos.getQposId();
        LogUtil.i("\u6b63\u5f0f\u7684\u5f00\u59cb\u7b7e\u5230");
    }



    /**
     * Runs on the caller's thread, which is always a worker thread here, and reports only through
     * handler messages.
     */
    private static void updateArgs() {

        try {

            RequestUpdateParamBean requestUpdateParamBean = new RequestUpdateParamBean();
            requestUpdateParamBean.field5 = AppContext.getDevUniqueID();
            requestUpdateParamBean.loginKey = AppContext.getLoginKey();
            requestUpdateParamBean.macKey = AppContext.getMacKey();
            requestUpdateParamBean.operatorCode = AppContext.getOperatorCode();
            // The serial number and the master key flag go into the request payload together with
            // the session credentials set above.
            requestUpdateParamBean.setData(AppContext.getSn(), needUpdateMasterKey);

            BusinessUpdateParamsImpl businessUpdateParamsImpl = new BusinessUpdateParamsImpl();
            ResponseUpdateParamBean responseUpdateParamBean = businessUpdateParamsImpl.send(requestUpdateParamBean);

            // Code 00 stores the master key, terminal code and shop code before reporting success,
            // so processUpdateArgs can read them.
            if ("00".equals(responseUpdateParamBean.responseCode)) {
                encMasterMsg = responseUpdateParamBean.masterKeyValue;
                AppContext.setTerminalCode(mContext, responseUpdateParamBean.terminalCode);
                AppContext.setStoreCode(mContext, responseUpdateParamBean.shopCode);
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_SUCCESS);

            } else if ("01".equals(responseUpdateParamBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, mContext.getString(R.string.login_overdue));
            } else if ("02".equals(responseUpdateParamBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, mContext.getString(R.string.error_request, mContext.getString(R.string.error_phone_mac)));
            } else if ("03".equals(responseUpdateParamBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, mContext.getString(R.string.params_update_failed_01));
            } else if ("04".equals(responseUpdateParamBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, mContext.getString(R.string.params_update_failed_02));
            } else if ("05".equals(responseUpdateParamBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, mContext.getString(R.string.params_update_failed_03));
            } else {
                // Unknown codes are reported as "01?" followed by the raw code, such as "01?99".
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, "01?" + responseUpdateParamBean.responseCode);
            }
        } catch (TimeOutException e) {
            UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, mContext.getString(R.string.network_not_connected));
        } catch (MacCheckException e) {
            // errorType 1 is reported as a phone-side MAC error; any other type as an 8583 message
            // MAC error.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, mContext.getString(R.string.error_phone_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, mContext.getString(R.string.error_msg_8583_mac));
            }
        } catch (Exception e) {
            UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, ":E071");
        }
    }

    private static void processBatchNo() {

        // A new batch from the server resets the trace number to 000001 and writes both to the
        // reader.
        if (!AppContext.batchNo.equals(responseBatchNo)) {

            AppContext.systemTrackingNumber = "000001";
            AppContext.batchNo = responseBatchNo;
            writeBatchNo(responseBatchNo);
        }
        // Same batch: advance the system tracking number by one
        else {
            AppContext.systemTrackingNumber = Tools.formatSystemTrackingNo(Integer.parseInt(AppContext.systemTrackingNumber) + 1);
            writeSystemNo(AppContext.systemTrackingNumber);
        }
    }


    private static void processUpdateArgs() {
        new Thread() {
            @Override
            public void run() {
                try {

                    // After a normal download ("1"), sign-in follows; after a retry download
                    // ("0"), the master key is injected first.
                    if ("1".equals(needUpdateMasterKey)) {
                        startSignIn();

                    }
                    else {
                        injectMasterKey();

                    }

                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, mContext.getString(R.string.error_call_dev, ":E08"));
                }
            }
        }.start();

    }

    public static void injectMasterKey() {

        // Worked example: a 24-digit key ABCD... gives 56 hex digits after keyProcess, so
        // encMasterMsg needs at least 24 hex digits for the substrings below.
        byte[] mk = keyProcess(encMasterMsg);
        String mkHex = QPOSUtil.byteArray2Hex(mk);

        // The first 32 digits are the original first 16 digits followed by the 16 inserted zeros.
        String key = mkHex.substring(0, 32);

        // Digits 32 to 40 are the original digits 16 to 24, padded with eight zeros to form a
        // 16-digit check value.
        String checkValue = mkHex.substring(32, 40) + "00000000";
        LogUtil.i(checkValue + "-----checkValue\u662f\u4ec0\u4e48\u5462\uff1f");
        AppContext.qpos.setMasterKey(key, checkValue, 0, 5);

    }

    // Inserts 16 zero hex digits after the first 16 hex digits of the key
    private static byte[] keyProcess(String str) {

        // Needs at least 16 characters and an even total length for byte conversion; a 24-digit
        // input becomes 40 digits, or 20 bytes.
        str = str.substring(0, 16) + "0000000000000000" + str.substring(16, str.length());
        return Tools.hexString2ByteArray(str);

    }

    enum QPOS_STEP {
        QPOS_STEP_GET_INIT, QPOS_STEP_GET_QPOSID, QPOS_STEP_GET_BATCN_NO

    }

    private static void closeDev() {

        // The Thread object is only used as a Runnable, so disconnectBT runs on a pool thread and
        // the Thread is never started itself.
        AppContext.mPool.execute(new Thread() {

            @Override
            public void run() {
                AppContext.qpos.disconnectBT();
            }
        });
    }

    /**
     * Runs processSignIn on its own thread; any exception is reported as OPERATE_FAILED with code
     * E09.
     */
    private static void startProcessSignIn() {

        new Thread() {
            @Override
            public void run() {
                try {

                    processSignIn();

                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, mContext.getString(R.string.error_call_dev, ":E09"));
                }
            }
        }.start();
    }

    private static void redoUpdateArgs() {

        new Thread() {
            @Override
            public void run() {

                // The flag "0" makes the next successful download inject the master key before
                // signing in again.
                needUpdateMasterKey = "0";
                updateArgs();
            }
        }.start();


    }

    private static void writeBatchNo(String batchNo) {
        // For example, batch 000123 and trace 000001 form "000123000001000", whose character bytes
        // are hex-encoded for setMerchantID.
        String merchantId = batchNo + AppContext.systemTrackingNumber + "000";
        AppContext.qpos.setMerchantID(QPOSUtil.byteArray2Hex(merchantId.getBytes()), 5);
    }

    /**
     * Builds the same string from responseBatchNo and the current trace number, which
     * processBatchNo has just advanced.
     */
    private static void writeSystemNo(String systemNo) {
        String merchantId = responseBatchNo + AppContext.systemTrackingNumber + "000";
        AppContext.qpos.setMerchantID(QPOSUtil.byteArray2Hex(merchantId.getBytes()), 5);
    }

    protected static void processSignIn() {

        // pinKey and macKey are the halves of the sign-in switching data; each needs at least 24
        // hex digits for the substrings below.
        byte[] mac = keyProcess(macKey);
        byte[] pin = keyProcess(pinKey);

        String str_pin = QPOSUtil.byteArray2Hex(pin);
        String str_mac = QPOSUtil.byteArray2Hex(mac);

        // As in injectMasterKey, each key is its first 16 digits plus 16 zeros, and its check is
        // the next 8 original digits.
        String sb_mac = str_mac.substring(0, 32);
        String sb_mac_check = str_mac.substring(32, 40);
        String sb_pin = str_pin.substring(0, 32);
        String sb_pin_check = str_pin.substring(32, 40);
        tck = sb_mac;
        // The PIN key and its check fill the first two key slots; each 8-digit check value is
        // padded with eight zeros to 16 digits.
        AppContext.qpos.udpateWorkKey(sb_pin, sb_pin_check + "00000000", sb_pin, sb_pin_check + "00000000", sb_mac,
                sb_mac_check + "00000000", 0, 5);
    }

    /**
     * Builds and sends the 8583 sign-in message, then turns the reply into one of the sign-in
     * handler codes.
     */
    public void buildSigninData() {
        try {
            ExtendPayBean extendPayBean = new ExtendPayBean();
            UnionPayBean unionPayBean = new UnionPayBean();

            // The request carries the current trace number, terminal and shop codes from the
            // parameter download, batch number and network code 001.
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
            // The outer code is the transport result; only on 00 is the 8583 reply decoded and its
            // own response code checked.
            if ("00".equals(responseTransBean.responseCode)) {
                UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(responseTransBean.msg8583, null);

                if ("00".equals(resUnionPayBean.getResponseCode())) {
                    responseBatchNo = resUnionPayBean.getBatchNo();
                    String switchData = resUnionPayBean.getSwitchingData();
                    // The switching data is split in half: 48 digits give a 24-digit PIN key and a
                    // 24-digit MAC key, and an odd length leaves the MAC half one digit longer.
                    int lenLength = switchData.length() / 2;
                    pinKey = switchData.substring(0, lenLength).toString();
                    macKey = switchData.substring(lenLength, switchData.length());
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_SUCCESS);

                } else if ("97".equals(resUnionPayBean.getResponseCode()) || "96".equals(resUnionPayBean.getResponseCode())) {
                    // Codes 96 and 97 ask for a new master key; at the third attempt the sign-in
                    // fails with the delay message instead.
                    if (injectMkNum == 3) {
                        UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, mContext.getString(R.string.bind_dev_delay10));
                    } else {
                        UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
                    }
                } else if ("03".equals(resUnionPayBean.getResponseCode())) {
                    // Code 03 clears the update flag, so the next startInit downloads parameters
                    // again before signing in.
                    AppContext.setUpdateArgsSucc(mContext, false);
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, mContext.getString(R.string.init_sign_in_err_03));
                } else {
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "033?" + resUnionPayBean.getResponseCode());
                }

            } else if ("01".equals(responseTransBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, mContext.getString(R.string.login_overdue));
            } else {
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "04f?" + responseTransBean.responseCode);
            }

        } catch (TimeOutException e) {
            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, mContext.getString(R.string.network_not_connected));
        } catch (MacCheckException e) {
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, mContext.getString(R.string.error_phone_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, mContext.getString(R.string.error_msg_8583_mac));
            }
        } catch (Exception e) {
            // Any other exception is reported as "055?" followed by its message.
            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "055?" + e.getMessage());
        }
    }
}
