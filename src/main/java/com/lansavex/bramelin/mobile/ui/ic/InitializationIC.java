/*
 * Runs the IC card reader's setup as a chain of background threads, device callbacks and handler
 * messages. First it makes sure a Bluetooth reader is linked. Then it fetches terminal parameters
 * and a master key from the server, signs in with an ISO 8583 message to receive PIN and MAC keys,
 * loads those keys into the reader, and writes the batch and trace numbers back to it. Each
 * network or device step runs off the main thread and reports by posting a code to the handler,
 * which starts the next step or shows the result. The fields encMasterMsg, macKey, pinKey,
 * responseBatchNo and needUpdateMasterKey carry data from one step to the next, so the steps must
 * run in that order; clearing initing stops the chain.
 */
package com.lansavex.bramelin.mobile.ui.ic;

import android.annotation.SuppressLint;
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
import android.widget.Toast;

import com.elvotro.android.lib.Logger;
import com.dornenex.pos.listener.CloseDeviceListener;
import com.dornenex.pos.listener.GetUserDataListener;
import com.dornenex.pos.listener.LoadMacKeyListener;
import com.dornenex.pos.listener.LoadMasterKeyListener;
import com.dornenex.pos.listener.LoadPinKeyListener;
import com.dornenex.pos.listener.SetUserDataListener;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.client.bean.request.RequestTransBean;
import com.lansavex.bramelin.mobile.client.bean.request.RequestUpdateParamBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseUpdateParamBean;
import com.lansavex.bramelin.mobile.client.business.BusinessTransImpl;
import com.lansavex.bramelin.mobile.client.business.BusinessUpdateParamsImpl;
import com.lansavex.bramelin.mobile.client.core.TimeOutException;
import com.lansavex.bramelin.mobile.iso8583.ExtendPayBean;
import com.lansavex.bramelin.mobile.iso8583.PosMessageDecoder;
import com.lansavex.bramelin.mobile.iso8583.PosMessageEncoder;
import com.lansavex.bramelin.mobile.iso8583.UnionPayBean;
import com.lansavex.bramelin.mobile.iso8583.utils.MacCheckException;
import com.lansavex.bramelin.mobile.iso8583.utils.TransType;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeInfo;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeMode;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;

/**
 * 初始化，更新参数，签到
 * 
 */
public class InitializationIC extends Activity {
    /**
     * Request code passed to BtSearchIC both as an extra and to startActivityForResult;
     * onActivityResult acts only when a result comes back with this value.
     */
    public static final int REQUEST_CODE = 904830;
    /**
     * Counts master-key rounds, starting at 1. Each SIGN_IN_FAILED_NEED_MK message raises it, and
     * the handler redoes parameters while it stays at 3 or below. Example: the first retry makes
     * it 2 and the second makes it 3, so a third 96/97 reply in buildSigninData ends with
     * SIGN_IN_FAILED instead of another retry.
     */
    private int injectMkNum = 1;
    /**
     * Set to true on each failure branch of the handler; it is read only in initResultStatus.
     */
    private boolean showLink = false;

    /**
     * Message codes posted to the handler. Positive values advance the chain or report success;
     * negative values report a failure and carry their error text in msg.obj, except
     * SIGN_IN_FAILED_NEED_MK, which carries none.
     */
    private final static int UPDATE_ARGS_FAILED = -1;
    private final static int UPDATE_ARGS_SUCCESS = 1;
    private final static int SIGN_IN_FAILED = -2;
    private final static int SIGN_IN_SUCCESS = 2;
    private final static int OPERATE_FAILED = -100;
    private final static int OPERATE_SUCCESS = 100;
    private final static int SIGN_IN_FAILED_NEED_MK = -3;

    // 更新参数之后返回的主密钥
    private String encMasterMsg;
    // 签到之后返回的MAC密钥
    private String macKey;
    // 签到之后返回的PIN密钥
    private String pinKey;
    /**
     * Batch number from the sign-in reply; processBatchNo compares it with the batch read from the
     * reader to decide whether the trace counter restarts.
     */
    private String responseBatchNo;
    // 签到次数计数器
    private int signInCount = 0;
    /**
     * Label and back button are looked up again in initResultStatus, because that method swaps in
     * another layout.
     */
    private TextView initLabel;
    private Button backBtn;
    /**
     * True while the chain may keep going. Any result, the back button or the back key clears it,
     * so late device callbacks and queued handler messages are ignored after that.
     */
    private boolean initing = true;

    // 是否需要更新主密钥："1" 需要，"0" 不需要
    private String needUpdateMasterKey = "1";

    /**
     * The no-argument Handler binds to the Looper of the thread creating the activity, so
     * handleMessage runs on the main thread and may touch views; worker threads and device
     * callbacks only post codes to it.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Once initing is cleared, any message still queued is dropped, so a finished or
            // abandoned run cannot restart a step or redraw the screen.
            if (!initing) {
                return;
            }

            switch (msg.what) {

            // Parameters arrived: the flag is recorded in AppContext, which startInit reads
            // through isUpdateArgsSucc to choose between updating and signing in; the key or
            // sign-in step follows.
            case UPDATE_ARGS_SUCCESS:
                AppContext.setUpdateArgsSucc(InitializationIC.this, true);
                processUpdateArgs();
                break;
            // buildSigninData posts this only after filling pinKey and macKey, so the key-loading
            // thread can read them.
            case SIGN_IN_SUCCESS:
                // 签到：导入MAC密钥
                startProcessSignIn();
                break;
            // Final success: the reader is recorded as the current IC device and the initialized
            // flag is set before the result screen closes the activity.
            case OPERATE_SUCCESS:
                // 初始化成功
                initResultStatus(true, getString(R.string.init_success));
                AppContext.updateOrders = true;
                AppContext.setInitSuccess(InitializationIC.this, true);
                AppContext.setMeCurrDevizeType(InitializationIC.this, MeDevizeType.IC);
                MeA.e("艾创初始化成功--------------");
                initing = false;
                initResultStatus(true, getString(R.string.init_success));
                break;
            case SIGN_IN_FAILED_NEED_MK:
                // sign in failed,need master key
                injectMkNum++;
                // After more than three rounds, pending retry messages are dropped and the run
                // ends with the text R1 as its error. Otherwise parameters are fetched again with
                // needUpdateMasterKey set to 0, which leads through injectMasterKey back to
                // sign-in.
                if (injectMkNum > 3) {
                    handler.removeMessages(SIGN_IN_FAILED_NEED_MK);
                    Message msg2 = new Message();
                    msg2.what = SIGN_IN_FAILED;
                    msg2.obj = "R1";
                    handler.sendMessage(msg2);
                } else {
                    redoUpdateArgs();
                }
                break;
            // A parameter failure clears both success flags, stores an IC Bluetooth device record
            // and closes the reader on a separate thread before showing the error.
            case UPDATE_ARGS_FAILED:

                // 更新参数失败
                String errorMsg = (String) msg.obj;
                showLink = true;
                initResultStatus(false, getString(R.string.params_update_failed, errorMsg));
                AppContext.setUpdateArgsSucc(InitializationIC.this, false);
                /**
                 * 更新参数失败时清除初始化成功状态
                 */
                AppContext.setInitSuccess(InitializationIC.this, false);
                initing = false;
                MeDevizeInfo devizeInfo = new MeDevizeInfo(MeDevizeType.IC, MeDevizeMode.BLUETOOTH);
                AppContext.setMeDeviceInfo(true, devizeInfo, InitializationIC.this);
                closeDev();
                initResultStatus(false, getString(R.string.params_update_failed, errorMsg));
                break;
            // A sign-in failure clears only the initialized flag; the parameter flag stays as it
            // was unless buildSigninData cleared it for code 03.
            case SIGN_IN_FAILED:
                // 签到失败
                String errorMsg2 = (String) msg.obj;
                showLink = true;
                initResultStatus(false, getString(R.string.init_sign_in_failed, errorMsg2));
                /**
                 * 签到失败时清除初始化成功状态
                 */
                AppContext.setInitSuccess(InitializationIC.this, false);
                initing = false;
                initResultStatus(false, getString(R.string.init_sign_in_failed, errorMsg2));
                break;
            // Used for device or thread errors; apart from clearing the initialized flag, it
            // changes no stored state.
            case OPERATE_FAILED:
                // 初始化失败
                String error = (String) msg.obj;
                showLink = true;
                AppContext.setInitSuccess(InitializationIC.this, false);
                initing = false;
                initResultStatus(false, getString(R.string.init_failed, error));
                 
                break;
            default:
                break;

            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setupViews must run after setContentView, since it looks up views in the progress
        // layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_initialization_layout);
        setupViews();
        // check bt link;
        Logger.getInstance(InitializationIC.class).setDebug(true);
        // An unlinked reader or an empty serial number sends the user to the Bluetooth search
        // screen first; initialization then starts from onActivityResult instead of here.
        if (!MeTools.checkBtLink(MeDevizeType.IC) || "".equals(AppContext.getSn())) {
            // 蓝牙设备未连接
            Intent intent = new Intent(this, BtSearchIC.class);
            intent.putExtra("REQUEST_CODE", REQUEST_CODE);
            startActivityForResult(intent, REQUEST_CODE);
            return;
        }

        startInit();

    }

    /**
     * Entry to the chain on a worker thread. Without saved parameters it fetches them and asks for
     * a new master key with "1"; otherwise it reads the batch data and signs in directly. An
     * exception while starting is reported as OPERATE_FAILED with E07.
     */
    private void startInit() {
        new Thread() {
            public void run() {
                try {
                    if (!AppContext.isUpdateArgsSucc()) {
                        needUpdateMasterKey = "1";
                        updateArgs();
                    } else {
                        startSignIn();
                    }
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
                            getString(R.string.error_call_dev, ":E07"));
                }
            }
        }.start();
    }

    /**
     * 重新更新参数
     */
    private void redoUpdateArgs() {
        // Second and later rounds, started by the handler after a key failure. The request is sent
        // with "0", and processUpdateArgs then loads the master key from the reply before signing
        // in again.
        new Thread() {
            public void run() {
                needUpdateMasterKey = "0";
                updateArgs();
            }
        }.start();
    }

    /**
     * Blocking network call, so every caller runs it off the main thread. Only code 00 stores the
     * master key and the terminal and store codes for later steps. Codes 01 to 05 map to fixed
     * messages, and any other code is reported as 01? followed by the code, so 07 gives 01?07.
     */
    private void updateArgs() {

        try {
            RequestUpdateParamBean requestBean = new RequestUpdateParamBean();
            requestBean.field5 = AppContext.getDevUniqueID();
            requestBean.loginKey = AppContext.getLoginKey();
            requestBean.macKey = AppContext.getMacKey();
            requestBean.operatorCode = AppContext.getOperatorCode();
            // setData receives the reader serial number and the master-key flag.
            requestBean.setData(AppContext.getSn(), needUpdateMasterKey);

            MeA.i("debug-2" + requestBean.toString());

            BusinessUpdateParamsImpl business = new BusinessUpdateParamsImpl();
            ResponseUpdateParamBean response = business.send(requestBean);

            // The constant is compared first, so a null response code matches no branch and is
            // reported as 01?null.
            if ("00".equals(response.responseCode)) {
                encMasterMsg = response.masterKeyValue;
                AppContext.setTerminalCode(this, response.terminalCode);
                AppContext.setStoreCode(this, response.shopCode);
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_SUCCESS);
            } else if ("01".equals(response.responseCode)) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
                        getString(R.string.login_overdue));
            } else if ("02".equals(response.responseCode)) {
                UIHelper.sendMsgToHandler(
                        handler,
                        UPDATE_ARGS_FAILED,
                        getString(R.string.error_request,
                                getString(R.string.error_phone_mac)));
            } else if ("03".equals(response.responseCode)) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
                        getString(R.string.params_update_failed_01));
            } else if ("04".equals(response.responseCode)) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
                        getString(R.string.params_update_failed_02));
            } else if ("05".equals(response.responseCode)) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
                        getString(R.string.params_update_failed_03));
            } else {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, "01?"
                        + response.responseCode);
            }

        } catch (TimeOutException e) {
            MeA.e("Initialization-1", e);
            UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
                    getString(R.string.network_not_connected));
        } catch (MacCheckException e) {
            MeA.e("Initialization-2", e);
            // errorType 1 is shown as a phone MAC error; any other type is shown as an 8583 MAC
            // error.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
                        getString(R.string.error_phone_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
                        getString(R.string.error_msg_8583_mac));
            }
        } catch (Exception e) {
            MeA.e("Initialization-3", e);
            UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, ":E071");
        }

    }

    /**
     * Chooses the step after parameters arrive. On the first round ("1") it signs in straight
     * away. On a redo round ("0") it first loads the master key held in encMasterMsg, whose
     * success callback then starts sign-in.
     */
    private void processUpdateArgs() {
        new Thread() {
            public void run() {
                try {
                    if ("1".equals(needUpdateMasterKey)) {
                        startSignIn();
                    } else {
                        injectMasterKey();
                    }
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
                            getString(R.string.error_call_dev, ":E08"));
                }
            }
        }.start();

    }

    /**
     * Runs MAC and PIN key loading on a worker thread; an exception there, for example from
     * keyProcess, becomes OPERATE_FAILED with E09.
     */
    private void startProcessSignIn() {
        new Thread() {
            public void run() {
                try {
                    processSignIn();
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
                            getString(R.string.error_call_dev, ":E09"));
                }
            }
        }.start();
    }

    /**
     * Loads the MAC key from the sign-in reply. On success it goes on to the PIN key only while
     * initing is set; on failure it asks the handler for another master-key round.
     */
    protected void processSignIn() {
        byte[] mk = keyProcess(macKey);

        AppContext.AcApi.acI21bLoadMacKey((byte) 0, mk, new LoadMacKeyListener() {

            @Override
            public void onLoadMacKeySucc() {
                MeA.i("导入mac密钥成功");
                if (initing)
                    injectPinkey();
            }

            @Override
            public void onError(int errCode, String errDesc) {
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
            }

        });
    }

    /**
     * Same pattern for the PIN key. On failure, the error code and text are also shown as a toast
     * before another master-key round is requested.
     */
    protected void injectPinkey() {

        byte[] pin = keyProcess(pinKey);

        AppContext.AcApi.acI21bLoadPinKey((byte) 0, pin, new LoadPinKeyListener() {

            @Override
            public void onLoadPinKeySucc() {
                MeA.i("导入Pin密钥成功");
                if (initing)
                    processBatchNo();
            }

            @Override
            public void onError(int errCode, String errDesc) {
                Toast.makeText(InitializationIC.this, errCode + " :  " + errDesc, Toast.LENGTH_LONG).show();
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
            }

        });
    }

    /**
     * 签到步骤3：对批次号进行校验并持久化 1.判断当前系统中存储的批次号与签到后响应的批次号是否相同，若不同，则重新开始计数；
     * 2.若相同，则将流水号加1后进行持久化
     */
    public void processBatchNo() {
        // Example: stored batch 000001 and reply batch 000002 reset the trace to 000001 and write
        // both values. Equal batches turn trace 000005 into the result of
        // formatSystemTrackingNo(6) and write only the trace. Either way, writeSystemNo ends the
        // chain with OPERATE_SUCCESS or OPERATE_FAILED.
        if (!AppContext.batchNo.equals(responseBatchNo)) {
            // 若不同，则重置计数器
            AppContext.systemTrackingNumber = "000001";
            AppContext.batchNo = responseBatchNo;
            writeBatchNo(responseBatchNo);
        } else {
            // 若相同，则将计数器的值自增1
            AppContext.systemTrackingNumber = MeTools.formatSystemTrackingNo(Integer
                    .parseInt(AppContext.systemTrackingNumber)
                    + 1);
            writeSystemNo(AppContext.systemTrackingNumber);
        }
    }

    /**
     * Writes the batch number to user-data entry 0 and writes the trace number only after that
     * succeeds, so on this path the two writes run one after the other.
     */
    private void writeBatchNo(String t) {

        AppContext.AcApi.acI21bSetUserData(0, t, new SetUserDataListener() {

            @Override
            public void onSetUserDataSucc() {
                MeA.i("保存批次号成功");
                writeSystemNo(AppContext.systemTrackingNumber);
            }

            @Override
            public void onError(int errCode, String errDesc) {
                MeA.i("保存批次号失败" + "errCode:" + errCode + ",errDesc:" + errDesc);
                UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(
                        R.string.error_call_dev, ":E13#") + errCode + "  :  " + errDesc);
            }
        }, 6000);
    }

    /**
     * Writes the trace number to user-data entry 1. Its success is the last step of the whole run
     * and posts OPERATE_SUCCESS.
     */
    private void writeSystemNo(String t) {

        AppContext.AcApi.acI21bSetUserData(1, t, new SetUserDataListener() {

            @Override
            public void onSetUserDataSucc() {
                MeA.i("1保存流水号成功");
                UIHelper.sendMsgToHandler(handler, OPERATE_SUCCESS);
            }

            @Override
            public void onError(int errCode, String errDesc) {
                MeA.i("12保存流水号失败" + "errCode:" + errCode + ",errDesc:" + errDesc);
                UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(
                        R.string.error_call_dev, ":E14#") + errCode + " : " + errDesc);
            }
        }, 6000);

    }

    /**
     * 签到步骤1：导入主密钥
     */
    public void injectMasterKey() {
        // Reached only on redo rounds, with the key from the last parameter reply. A load failure
        // is reported as a parameter failure (E15) rather than a sign-in failure, so the handler
        // also closes the reader.
        byte[] mk = keyProcess(encMasterMsg);

        AppContext.AcApi.acI21bLoadMasterKey((byte) 0, mk, new LoadMasterKeyListener() {

            @Override
            public void onLoadMasterKeySucc() {

                if (initing)
                    startSignIn();
            }

            @Override
            public void onError(int errCode, String errDesc) {
                MeA.i("下载主密钥失败:" + errCode + "," + errDesc);
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
                        getString(R.string.error_call_dev, ":E15#") + errCode + " : " + errDesc);
            }
        });
    }

    /**
     * 签到步骤2：读取批次号
     */
    private void startSignIn() {

        // Reads user-data entry 0 and splits it at its midpoint into batch and trace numbers. An
        // empty value becomes 000001000001, giving batch 000001 and trace 000001. With an odd
        // length the trace gets the extra character: 12345 gives batch 12 and trace 345.
        AppContext.AcApi.acI21bGetUserData(0, new GetUserDataListener() {

            @Override
            public void onGetUserDataSucc(String t) {
                MeA.i("读取批次号流水号成功" + t);
                if (TextUtils.isEmpty(t)) {
                    t = "000001000001";
                }

                int index = t.length() / 2;

                AppContext.batchNo = t.substring(0, index);
                AppContext.systemTrackingNumber = t.substring(index, t.length());

                // buildSigninData makes a blocking network call, so it gets its own thread rather
                // than running in this callback, and it runs only while initing is still set.
                new Thread() {
                    public void run() {
                        MeA.i("debug-6");
                        if (initing)
                            buildSigninData();
                    }
                }.start();

            }

            @Override
            public void onError(int errCode, String errDesc) {
                MeA.i("读取批次号失败" + "errCode:" + errCode + ",errDesc:" + errDesc);
                UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(
                        R.string.error_call_dev, ":E16#") + errCode + " : " + errDesc);
            }
        }, 6000);

    }

    /**
     * 签到步骤2：构建签到报文并发送
     */
    public void buildSigninData() {

        try {

            // Builds a sign-in 8583 message from the batch and trace numbers just read and the
            // terminal and store codes saved by updateArgs. It then sends the message wrapped in a
            // transaction request with the same login fields as updateArgs.
            ExtendPayBean extendPay = new ExtendPayBean();
            UnionPayBean unionPayBean = new UnionPayBean();

            extendPay.setTransType(TransType.SIGN_IN);
            unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
            unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
            unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
            unionPayBean.setMsgTypeCode("00");
            unionPayBean.setBatchNo(AppContext.batchNo);
            unionPayBean.setNetMngInfoCode("001");
            unionPayBean.setOperator("01 ");
            extendPay.setUnionPayBean(unionPayBean);

            byte[] data = PosMessageEncoder.encoding(extendPay, null);

            BusinessTransImpl business = new BusinessTransImpl();
            RequestTransBean requestBean = new RequestTransBean();
            requestBean.field5 = AppContext.getDevUniqueID();
            requestBean.loginKey = AppContext.getLoginKey();
            requestBean.macKey = AppContext.getMacKey();
            requestBean.operatorCode = AppContext.getOperatorCode();
            requestBean.setData(data);
            ResponseTransBean response = business.send(requestBean);

            // signInCount is used only in this log line and rises by one for each send that
            // returns a response.
            MeA.e("第" + signInCount++ + "次签到");
            // There are two levels of codes: the outer one belongs to the ResponseTransBean
            // wrapper, the inner one to the decoded message. Only 00 at both levels yields keys.
            if ("00".equals(response.responseCode)) {
                byte[] resData = response.msg8583;

                // 响应报文中含有密钥，只记录长度
                MeA.i("resData length:" + (resData == null ? 0 : resData.length));
                UnionPayBean upb = PosMessageDecoder.decoding(resData, null);

                if ("00".equals(upb.getResponseCode())) {
                    // 签到成功：保存批次号、MAC密钥、PIN密钥
                    responseBatchNo = upb.getBatchNo();
                    String switchData = upb.getSwitchingData();
                    MeA.i("switchData length:" + (switchData == null ? 0 : switchData.length()));

                    // Each half later goes through keyProcess, whose substring(0, 16) throws on a
                    // half shorter than 16 characters; a 64-character value splits into two
                    // 32-character keys. A null switchData throws here and is reported as 055?
                    // plus the exception message.
                    int index = switchData.length() / 2;
                    /**
                     * 前面的位置存的是PIN密钥，后面的是MAC密钥
                     */
                    pinKey = switchData.substring(0, index).toString();
                    macKey = switchData.substring(index, switchData.length());
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_SUCCESS);
                } else if ("97".equals(upb.getResponseCode())
                        || "96".equals(upb.getResponseCode())) {
                    // 失败重新注入密钥
                    if (injectMkNum == 3) {
                        // Codes 96 and 97 retry through a new master-key round until injectMkNum
                        // reaches 3, then end with the bind_dev_delay10 message.
                        UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
                                getString(R.string.bind_dev_delay10));
                    } else {
                        /*
                         * SIGN_IN_FAILED_NEED_MK,重新更新参数并注入主密钥后再签到
                         */
                        UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
                    }
                } else if ("03".equals(upb.getResponseCode())) {
                    // Code 03 clears the saved parameter flag, so the next startInit fetches
                    // parameters again instead of signing in directly.
                    AppContext.setUpdateArgsSucc(this, false);
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
                            getString(R.string.init_sign_in_err_03));
                } else {
                    // 其他响应码处理
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
                            "033?" + upb.getResponseCode());
                }
            } else if ("01".equals(response.responseCode)) {
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
                        getString(R.string.login_overdue));
            } else {
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
                        "04f?" + response.responseCode);
            }

        } catch (TimeOutException e) {
            // Exceptions map to SIGN_IN_FAILED: timeouts give the no-network message, MAC check
            // errors are split by errorType as in updateArgs, and anything else gives 055? plus
            // the exception message.
            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.network_not_connected));
        } catch (MacCheckException e) {
            MeA.e("Initialization failed-2", e);
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
                        getString(R.string.error_phone_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
                        getString(R.string.error_msg_8583_mac));
            }
        } catch (Exception e) {
            MeA.e("Initialization failed-2", e);
            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "055?" + e.getMessage());
        }
    }

    /**
     * Fills the progress layout. The title image depends on the stored Ld18 tag being 0, and the
     * back button stops the chain before closing.
     */
    private void setupViews() {

        ImageView img = (ImageView) findViewById(R.id.title);
        img.setImageResource(R.drawable.i21b_face);

        if (AppContext.getLd18tag(this).trim().equals("0")) {
            img.setImageResource(R.drawable.m18_face);
        }

        initLabel = (TextView) findViewById(R.id.initialing_label);
        backBtn = (Button) findViewById(R.id.back);
        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                initing = false;
                finish();
            }
        });
    }

    /**
     * Swaps in the result layout, shows msg, then calls finish at once, so the result is visible
     * only until the activity closes. It also clears initing, so every result path stops the
     * chain.
     */
    private void initResultStatus(boolean initR, String msg) {
        initing = false;
        setContentView(R.layout.me_initialization_result_layout);

        ImageView img = (ImageView) findViewById(R.id.title);
        img.setImageResource(R.drawable.i21b_face);

        if (AppContext.getLd18tag(this).trim().equals("0")) {
            img.setImageResource(R.drawable.i21b_face);
        }

        backBtn = (Button) findViewById(R.id.back);
        initLabel = (TextView) findViewById(R.id.initialing_label);

        initLabel.setText(msg);
        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                InitializationIC.this.finish();
            }
        });

        if ((initR == false) && (showLink)) {
        }

        finish();

    }

    /**
     * Closes the reader on a new thread. Only the success callback is handled, and it only logs.
     */
    private void closeDev() {

        new Thread() {
            public void run() {
                AppContext.AcApi.acI21bCloseDevice(new CloseDeviceListener() {

                    @Override
                    public void closeSucc() {
                        MeA.i("close the M35 bluetooth --");
                    }
                });
            };
        }.start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean result;
        switch (keyCode) {
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        case KeyEvent.KEYCODE_VOLUME_UP:
            result = true;
            break;
        // Back stops the run before closing, and the volume keys are
        // consumed without any effect.
        case KeyEvent.KEYCODE_BACK:
            initing = false;
            finish();
            result = true;
            break;
        default:
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // BtSearchIC.RESULT_CODE is taken to mean the search screen connected a device. Any other
        // code leaves the activity without starting initialization.
        if (requestCode == REQUEST_CODE && resultCode == BtSearchIC.RESULT_CODE) {
            // 扫描蓝牙连接成功
            MeA.i("data:" + data);
            // A missing result intent and a link that is still down both show the Bluetooth tip
            // and close the activity one second later. Otherwise the chain starts, and the
            // returned sn is only logged.
            if (data == null) {
                /**
                 * 防止有异常情况出现，直接返回，弹出提示信息
                 */
                initing = false;
                initResultStatus(false, getString(R.string.conn_bt_divice_tips));
                closeThisDelay();
            } else if (!MeTools.checkBtLink(MeDevizeType.IC)) {
                initResultStatus(false, getString(R.string.conn_bt_divice_tips));
                closeThisDelay();
            } else {
                String sn = data.getStringExtra("sn");
                MeA.i("onActivityResult...from BtSearch, sn:" + sn);
                startInit();
            }

        }

        // The superclass is called on every path, including for request codes this activity
        // ignores.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Finishes through the handler, so the call runs on the main thread after 1000 ms.
     */
    private void closeThisDelay() {

        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                finish();
            }
        }, 1000);
    }

    /**
     * Turns a hex key string into bytes for the reader by inserting 16 zero characters after its
     * first 16 characters. Example: a 32-character key becomes 48 characters, or 24 bytes, made of
     * its first half, 16 zeros and its second half. A string shorter than 16 characters throws
     * StringIndexOutOfBoundsException, and null throws NullPointerException.
     */
    private byte[] keyProcess(String src) {
        String key = src.substring(0, 16) + "0000000000000000"
                + src.substring(16, src.length());
        MeA.i("rawKey length:" + key.length());

        return MeTools.hexString2ByteArray(key);
    }

    /**
     * 页面暂停的时候休眠
     */
    protected void onPause() {
        // Thread.sleep is static, so this pauses the calling thread for one second, which in
        // onPause is the main thread; the new Thread is never started.
        try {
            new Thread().sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    protected void onDestroy() {
        // Dropping the reference releases the anonymous Handler, which holds the activity; threads
        // that post afterwards read this field and find null.
        handler = null;
        super.onDestroy();
    }

}
