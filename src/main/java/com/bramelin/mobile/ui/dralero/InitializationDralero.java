/*
 * Drives terminal initialization for a Bluetooth card reader. It sends a parameter-update request
 * to the server, optionally injects the master key into the reader, signs in over ISO 8583,
 * injects the work keys, and stores the batch and trace numbers on the reader. Each network or
 * device step runs on a background thread or inside a reader callback and reports its outcome as a
 * message to the handler, which starts the next step or shows the result layout. Shared state
 * lives in fields (master-key ciphertext, returned batch number, PIN and MAC key ciphertext, retry
 * counter) and in AppContext. The initing flag gates the chain: once a result is shown or the user
 * leaves, later steps are skipped and messages dropped.
 */
package com.bramelin.mobile.ui.dralero;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralero.lefumpos.MPOSControllerCallback;
import com.dralero.mpos.util.StringUtil;
import com.bramelin.mobile.AppLogger;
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
import com.bramelin.mobile.iso8583.InteractWithPos;
import com.bramelin.mobile.iso8583.PosMessageDecoder;
import com.bramelin.mobile.iso8583.PosMessageEncoder;
import com.bramelin.mobile.iso8583.UnionPayBean;
import com.bramelin.mobile.iso8583.utils.ISO8583Utile;
import com.bramelin.mobile.iso8583.utils.MacCheckException;
import com.bramelin.mobile.iso8583.utils.TransType;
import com.bramelin.mobile.ui.common.CommonWebShow;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.bramelin.mobile.utils.vo.DevizeInfo;
import com.bramelin.mobile.utils.vo.DevizeMode;
import com.bramelin.mobile.utils.vo.DevizeType;

/**
 * When sign-in or work-key injection asks for a new master key, the chain loops. It repeats the
 * parameter update with needUpdateMasterKey "0", injects the returned master key, then signs in
 * again, bounded by injectMkNum.
 */
public class InitializationDralero extends Activity {
    /**
     * Message codes for the handler's what field. The handler casts obj to String for the failure
     * codes other than SIGN_IN_FAILED_NEED_MK, so those messages must carry their text there.
     */
    private static final int UPDATE_ARGS_FAILED = -1;
    private static final int UPDATE_ARGS_SUCCESS = 1;

    /**
     * SIGN_IN_FAILED_NEED_MK asks the handler to download and inject the master key again instead
     * of ending the initialization.
     */
    private static final int SIGN_IN_FAILED_NEED_MK = -3;
    private static final int SIGN_IN_SUCCESS = 2;
    private static final int SIGN_IN_FAILED = -2;

    /**
     * Outcome of the final step, writing batch and trace numbers, and of device or thread errors
     * that occur outside the update and sign-in results.
     */
    private static final int OPERATE_SUCCESS = 100;
    private static final int OPERATE_FAILED = -100;

    /**
     * Used both as the request code and as an extra for the device search screen; onActivityResult
     * only acts on results for this code.
     */
    public static final int REQUEST_CODE = 83474;

    private TextView initLabel;
    private Button backBtn;

    private String encMasterMsg;//加密的主密钥
    private String responseBatchNo;//服务器响应的批次号
    private String pinKey;//PIN密钥密文
    private String macKey;//MAC密钥密文

    /**
     * Counts master-key attempts, starting at 1. Each SIGN_IN_FAILED_NEED_MK raises it; above 3
     * the handler reports failure T1. Separately, buildSigninData fails directly on response 96/97
     * once it equals 3.
     */
    private int injectMkNum = 1;

    private boolean showLink = false;//初始化失败时，是否显示修改密码链接

    /**
     * 是否正在初始化
     */
    private boolean initing = true;
    /**
     * "1" on the first pass from startInit, where a successful update goes straight to sign-in.
     * "0" on retries from redoUpdateArgs, where the update is followed by master-key injection.
     * The value is also sent to the server in the update request.
     */
    private String needUpdateMasterKey = "1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.initialization_layout);

        setupViews();

        // Without a live C821 Bluetooth link or a known serial number, the device search screen
        // opens first and initialization resumes in onActivityResult.
        if (!Tools.checkBtLink(DevizeType.C821) || "".equals(AppContext.getSn())) {
            Intent intent = new Intent(this, BtSearchDralero.class);
            intent.putExtra("REQUEST_CODE", REQUEST_CODE);
            startActivityForResult(intent, REQUEST_CODE);
        } else {
            startInit();
        }
    }

    /**
     * Entry point once a device is connected. It skips the parameter update if a previous update
     * already succeeded and goes directly to reading batch numbers and signing in. It runs on a
     * new thread because updateArgs makes a blocking network call; any exception becomes
     * OPERATE_FAILED with code F07.
     */
    private void startInit() {
        new Thread() {
            @Override
            public void run() {
                try {
                    if (!AppContext.isUpdateArgsSucc()) {
                        needUpdateMasterKey = "1";
                        updateArgs();
                    } else {
                        startSignIn();
                    }
                } catch (final Exception e) {
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":F07"));
                }
            }
        }.start();
    }

    /**
     * Retry path used when a new master key is needed. The update is repeated with
     * needUpdateMasterKey "0", so processUpdateArgs injects the freshly returned master key before
     * signing in again.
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
     * Blocking parameter update against the server, so it must run off the main thread. On
     * response code 00 it keeps the encrypted master key for injectMasterKey and stores the
     * terminal and shop codes that buildSigninData later puts into the sign-in message. Each
     * branch, including each caught exception, sends one handler message: UPDATE_ARGS_SUCCESS, or
     * UPDATE_ARGS_FAILED with a text.
     */
    private void updateArgs() {
        try {
            RequestUpdateParamBean requestUpdateParamBean = new RequestUpdateParamBean();
            requestUpdateParamBean.field5 = AppContext.getDevUniqueID();
            requestUpdateParamBean.loginKey = AppContext.getLoginKey();
            requestUpdateParamBean.macKey = AppContext.getMacKey();
            requestUpdateParamBean.operatorCode = AppContext.getOperatorCode();
            // The reader serial number and the master-key flag go into the request data.
            requestUpdateParamBean.setData(AppContext.getSn(), needUpdateMasterKey);
            AppLogger.info("debug-2-------" + requestUpdateParamBean.toString());
            AppLogger.info("debug-3-------" + AppContext.getSn());

            BusinessUpdateParamsImpl business = new BusinessUpdateParamsImpl();
            ResponseUpdateParamBean responseUpdateParamBean =  business.send(requestUpdateParamBean);

            if ("00".equals(responseUpdateParamBean.responseCode)) {
                encMasterMsg = responseUpdateParamBean.masterKeyValue;
                AppContext.setTerminalCode(this, responseUpdateParamBean.terminalCode);
                AppContext.setStoreCode(this, responseUpdateParamBean.shopCode);
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_SUCCESS);
            } else if("01".equals(responseUpdateParamBean.responseCode)) {//登录超时
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.login_overdue));
            } else if ("02".equals(responseUpdateParamBean.responseCode)) {//手机MAC异常
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.error_request, getString(R.string.error_phone_mac)));
            } else if ("03".equals(responseUpdateParamBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.params_update_failed_01));
            } else if ("04".equals(responseUpdateParamBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.params_update_failed_02));
            } else if ("05".equals(responseUpdateParamBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.params_update_failed_03));
            } else {
                // Unlisted response codes are shown as a fixed prefix plus the raw server code, so
                // the user still sees the value returned.
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, "01?" + responseUpdateParamBean.responseCode);
            }

        } catch (TimeOutException e) {
            AppLogger.error("Initialization-1", e);
            UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.network_not_connected));
        }catch (MacCheckException e){
            AppLogger.error("Initialization-2", e);
            // errorType 1 maps to the phone MAC message; every other type maps to the 8583 MAC
            // message.
            if(1 == e.errorType){
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.error_phone_mac));
            }else{
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.error_msg_8583_mac));
            }
        } catch (Exception e2) {
            AppLogger.error("Initialization-3", e2);
            UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, "F071");
        }
    }

    /**
     * Runs after the handler has recorded a successful update. With needUpdateMasterKey "1" it
     * signs in directly. With "0" it first injects encMasterMsg into the reader, whose success
     * callback then starts sign-in. Unexpected errors are reported as OPERATE_FAILED code F08.
     */
    private void processUpdateArgs() {
        new Thread() {
            @Override
            public void run() {
                try {
                    if ("1".equals(needUpdateMasterKey)) {
                        startSignIn();
                    } else {
                        //从下载主密钥开始流程
                        injectMasterKey();
                    }
                } catch (final Exception e) {
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":F08"));
                }
            }
        }.start();
    }

    /**
     * Called by the handler on SIGN_IN_SUCCESS; moves work-key injection off the main thread, with
     * F09 for unexpected errors.
     */
    private void startProcessSignIn() {
        new Thread() {
            @Override
            public void run() {
                try {
                    processSignIn();
                } catch (final Exception e) {
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":F09"));
                }
            }
        }.start();
    }

    /**
     * Converts the hex pinKey and macKey that buildSigninData split out of the sign-in reply into
     * bytes and loads them into the reader. On success, and only while still initializing, it goes
     * on to update the batch and trace numbers.
     */
    protected void processSignIn() {
        //导入工作密钥（MAC密钥、PIN密钥）
        byte[] mak = StringUtil.hexStr2Bytes(macKey);
        byte[] pik = StringUtil.hexStr2Bytes(pinKey);
        AppContext.controller.disperseWKey(0, null, mak, pik, new MPOSControllerCallback() {
            @Override
            public void onDisperseWKSuc() {
                AppLogger.info("\u5bfc\u5165\u5de5\u4f5c\u5bc6\u94a5\u6210\u529f");

                if (initing) {
                    //保存批次号流水号
                    processBatchNo();
                }
            }

            @Override
            public void onError(int errCode, String errDesc) {
                // Reader error codes 1, 3, 4 and 7 trigger a master-key download through
                // SIGN_IN_FAILED_NEED_MK. Any other code ends sign-in with F10 plus the text
                // mapped from the code.
                AppLogger.info("\u5bfc\u5165\u5de5\u4f5c\u5bc6\u94a5\u5931\u8d25:" + errCode + "," + errDesc);
                //这些错误码时，重新下载主密钥
                if (1 == errCode || 3 == errCode || 4 == errCode || 7 == errCode) {
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
                } else {
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.error_call_dev, ":F10")
                            + AppContext.msgCodeMap.getByCode(errCode, CodeType.ST));
                }
            }
        });
    }

    /**
     * Decides the trace number for the next transaction from the batch number returned by sign-in,
     * then persists both on the reader. A new batch restarts the trace at 000001, while the same
     * batch increments it. For example, batch 000001 with trace 000041 passes 41 + 1 = 42 to
     * Tools.formatSystemTrackingNo.
     */
    public void processBatchNo() {
        //保存批次号流水号
        if (!AppContext.batchNo.equals(responseBatchNo)) {
            AppContext.systemTrackingNumber = "000001";
            AppContext.batchNo = responseBatchNo;
        } else {
            AppContext.systemTrackingNumber = Tools
                    .formatSystemTrackingNo(Integer.parseInt(AppContext.systemTrackingNumber) + 1);
        }

        // Batch number first, then trace number: the layout startSignIn splits back at the
        // midpoint, so both parts need equal lengths for the split to recover them.
        String formatBatchNoSysNo = AppContext.batchNo + AppContext.systemTrackingNumber;
        writeBatchNoSysNo(formatBatchNoSysNo);
    }

    /**
     * 保存批次号、流水号
     *
     * @param formatBatchNoSysNo
     */
    private void writeBatchNoSysNo(String formatBatchNoSysNo) {
        // Final step. Success sends OPERATE_SUCCESS, which marks initialization done; failure
        // sends OPERATE_FAILED with F14.
        AppContext.controller.setUserDefinedDataOne(formatBatchNoSysNo, new MPOSControllerCallback() {
            @Override
            public void onSetDataOneSuc() {
                AppLogger.info("\u66f4\u65b0\u6279\u6b21\u53f7+\u6d41\u6c34\u53f7\uff0c\u6210\u529f");

                UIHelper.sendMsgToHandler(handler, OPERATE_SUCCESS);
            }

            @Override
            public void onError(int errCode, String errDesc) {
                AppLogger.info("12\u4fdd\u5b58\u6d41\u6c34\u53f7\u5931\u8d25errCode:" + errCode + ",errDesc:" + errDesc);
                UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":F14")
                        + AppContext.msgCodeMap.getByCode(errCode, CodeType.ST));
            }
        });
    }

    /**
     * 签到，8583协议
     */
    public void buildSigninData() {
        // Builds and sends the ISO 8583 sign-in (transaction type SIGN_IN, network management code
        // 001). It uses the batch and trace numbers read by startSignIn and the terminal and shop
        // codes stored by updateArgs. The call blocks and runs on the thread started in
        // startSignIn.
        try {
            //组装报文
            ExtendPayBean expayBean = new ExtendPayBean();
            UnionPayBean unionpayBean = new UnionPayBean();

            expayBean.setTransType(TransType.SIGN_IN);
            unionpayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
            unionpayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
            unionpayBean.setCardAcceptorId(AppContext.getStoreCode());
            // 设值报文类型
            unionpayBean.setMsgTypeCode("00");
            // 重要！设值批次号
            unionpayBean.setBatchNo(AppContext.batchNo);
            // 网络管理信息码
            unionpayBean.setNetMngInfoCode("001");
            unionpayBean.setOperator("01 "); // 操作员
            expayBean.setUnionPayBean(unionpayBean);
            // 签到8583报文
            InteractWithPos key = null;
            // The sign-in message is encoded with a null key object.
            byte[] reqData = PosMessageEncoder.encoding(expayBean, key);

            BusinessTransImpl business = new BusinessTransImpl();
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(reqData);

            // The 8583 bytes travel inside an app-level request. The wrapper's responseCode is
            // checked first (00 carries an 8583 reply, 01 means the login expired), then the
            // response code decoded from msg8583.
            ResponseTransBean responseTransBean = business.send(requestTransBean);
            if ("00".equals(responseTransBean.responseCode)) {
                byte[] resData = responseTransBean.msg8583;
                AppLogger.info("resData received");
                UnionPayBean eb = PosMessageDecoder.decoding(resData, null);
                if ("00".equals(eb.getResponseCode())) {

                    // Kept for processBatchNo, which compares it with the batch number read from
                    // the reader.
                    responseBatchNo = eb.getBatchNo();
                    String switchData = eb.getSwitchingData();
                    AppLogger.info("switchData received");
                    //pinKey + macKey
                    int lenLength = switchData.length() / 2;
                    // switchData holds the PIN key followed by the MAC key, each half of its
                    // length. For a 64-character value, characters 0 to 31 become pinKey and 32 to
                    // 63 macKey; with an odd length the extra character goes to macKey.
                    pinKey = switchData.substring(0, lenLength).toString();
                    macKey = switchData.substring(lenLength, switchData.length());

                    UIHelper.sendMsgToHandler(handler, SIGN_IN_SUCCESS);
                } else if("97".equals(eb.getResponseCode()) || "96".equals(eb.getResponseCode())) {
                    //重新下载主密钥
                    if(injectMkNum == 3){
                        // Responses 96 and 97 request a new master key, unless two downloads have
                        // already run (injectMkNum is 3), in which case sign-in fails with the
                        // delay message.
                        UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.bind_dev_delay10));
                    }else{
                        UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
                    }
                } else if ("03".equals(eb.getResponseCode())){
                    // Response 03 clears the stored update flag, so the next startInit repeats the
                    // parameter update.
                    AppContext.setUpdateArgsSucc(InitializationDralero.this, false);
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.init_sign_in_err_03));
                } else {
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "033?" + eb.getResponseCode());
                }
            } else if ("01".equals(responseTransBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.login_overdue));
            } else {
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "04f?" + responseTransBean.responseCode);
            }

        } catch (TimeOutException e) {
            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.network_not_connected));
        }catch (MacCheckException e){
            AppLogger.error("Initialization failed-2", e);
            if(1 == e.errorType){
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.error_phone_mac));
            }else{
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.error_msg_8583_mac));
            }
        } catch (Exception e) {
            AppLogger.error("Initialization failed-2", e);
            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "055?" + e.getMessage());
        }
    }

    /**
     * Loads the encrypted master key from the last update into the reader. On success it restarts
     * sign-in while still initializing. On failure it reports UPDATE_ARGS_FAILED with F15, which
     * also clears the update flag and stops the reader.
     */
    public void injectMasterKey() {
        AppContext.controller.disperseTMK(0, StringUtil.hexStr2Bytes(encMasterMsg),
                new MPOSControllerCallback() {

                    @Override
                    public void onDisperseTMKSuc() {
                        //与后台签到
                        if (initing) {
                            startSignIn();
                        }
                        AppLogger.info("\u4e0b\u8f7d\u4e3b\u5bc6\u94a5\u6210\u529f");
                    }

                    @Override
                    public void onError(int errCode, String errDesc) {
                        AppLogger.info("\u4e0b\u8f7d\u4e3b\u5bc6\u94a5\u5931\u8d25:" + errCode + "," + errDesc);
                        UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.error_call_dev, ":F15")
                                + AppContext.msgCodeMap.getByCode(errCode, CodeType.ST));
                    }
                });
    }

    /**
     * Reads the stored batch-and-trace string from the reader and splits it in half into
     * AppContext.batchNo and systemTrackingNumber. It then signs in on a new thread, because
     * buildSigninData blocks on the network. A read error ends with OPERATE_FAILED F16.
     */
    private void startSignIn() {
        // 读取批次号和流水号
        AppContext.controller.getUserDefinedDataOne(new MPOSControllerCallback() {
            @Override
            public void onGetDataOneSuc(String batchNoSystemNo) {
                AppLogger.info("\u8bfb\u53d6\u6279\u6b21\u53f7\u6d41\u6c34\u53f7\u6210\u529f" + batchNoSystemNo);
                // 为空时使用默认值
                if (TextUtils.isEmpty(batchNoSystemNo)) {
                    // An empty value falls back to batch 000001 and trace 000001: length 12,
                    // midpoint 6.
                    batchNoSystemNo = "000001000001";
                }
                int middleIndex = batchNoSystemNo.length() / 2;
                AppContext.batchNo = batchNoSystemNo.substring(0, middleIndex);
                AppContext.systemTrackingNumber = batchNoSystemNo.substring(middleIndex,
                        batchNoSystemNo.length());

                //与后台签到
                new Thread() {
                    @Override
                    public void run() {
                        AppLogger.info("debug-6");
                        // Checked again because the user may have left the screen while the reader
                        // was being read.
                        if (initing) {
                            buildSigninData();
                        }
                    };
                }.start();
            }

            @Override
            public void onError(int errCode, String errDesc) {
                AppLogger.info("\u8bfb\u53d6\u6279\u6b21\u53f7\u5931\u8d25errCode:" + errCode + ",errDesc:" + errDesc);
                UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":F16")
                        + AppContext.msgCodeMap.getByCode(errCode, CodeType.ST));
            }
        });
    }

    /**
     * Binds the initializing layout. The back button clears initing, so steps still in progress
     * stop starting new ones and their handler messages are ignored.
     */
    private void setupViews() {
        if("C821E".equals(AppContext.getLiandiType())) {
            ((ImageView) findViewById(R.id.title)).setImageResource(R.drawable.c821_face);
        }
        ((ImageView) findViewById(R.id.title)).setImageResource(R.drawable.c821_face);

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
     * Switches to the result layout, so the view fields are looked up again. It clears initing
     * first, so no further handler message is processed. The change-password link appears only for
     * failures reported through the handler, which set showLink first.
     */
    private void initResultStatus(boolean isSuccess, String msg) {
        initing = false;

        setContentView(R.layout.initialization_result_layout);
        if("C821E".equals(AppContext.getLiandiType())) {
            ((ImageView) findViewById(R.id.title)).setImageResource(R.drawable.c821_face);
        }
        ((ImageView) findViewById(R.id.title)).setImageResource(R.drawable.c821_face);

        backBtn = (Button) findViewById(R.id.back);
        initLabel = (TextView) findViewById(R.id.initialing_label);
        initLabel.setText(msg);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InitializationDralero.this.finish();
            }
        });

        if (!isSuccess && showLink) {
            TextView msgLink = (TextView) findViewById(R.id.initialing_failed_link);
            msgLink.setVisibility(View.VISIBLE);
            msgLink.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            msgLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(InitializationDralero.this, CommonWebShow.class);
                    intent.putExtra("type", "changepwd");
                    InitializationDralero.this.startActivity(intent);
                }
            });
        }
    }

    /**
     * 失败时，关闭设备
     */
    private void closeDev() {
        // Stops the reader off the main thread after a failed parameter update or master-key
        // injection.
        new Thread() {
            @Override
            public void run() {
                AppContext.controller.stop();
            }
        }.start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed. Back works like the back button, clearing initing before
        // finishing.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            initing = false;
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs on the thread that created the activity and sequences every step. Success codes start
     * the next step; failure codes show the result layout and record the outcome in AppContext.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after a result is shown or the user has left are dropped here.
            if (!initing){
                return;
            }
            switch (msg.what) {
                case OPERATE_SUCCESS:
                    initResultStatus(true, getString(R.string.init_success));
                    // Success marks initialization done and makes C821 the current device type.
                    AppContext.updateOrders = true;
                    AppContext.setInitSuccess(InitializationDralero.this, true);

                    //将当前连接的设备，设置为默认设备Type
                    AppContext.setCurrDevizeType(InitializationDralero.this, DevizeType.C821);
                    initing = false;
                    break;
                case UPDATE_ARGS_FAILED:
                    final String errorMsg = (String) msg.obj;
                    showLink = true;
                    initResultStatus(false, getString(R.string.params_update_failed, errorMsg));

                    // A failed update is recorded, so the next startInit repeats it. The default
                    // device info is then set to C821 over Bluetooth and the reader is stopped.
                    AppContext.setUpdateArgsSucc(InitializationDralero.this, false);

                    AppContext.setInitSuccess(InitializationDralero.this, false);

                    initing = false;
                    //设置默认设备
                    DevizeInfo deviceInfo2 = new DevizeInfo(DevizeType.C821, DevizeMode.BLUETOOTH);
                    AppContext.setDeviceInfo(true, deviceInfo2, InitializationDralero.this);
                    closeDev();

                    break;
                case UPDATE_ARGS_SUCCESS:
                    // The flag is stored before the next step, so a later startInit skips the
                    // update.
                    AppContext.setUpdateArgsSucc(InitializationDralero.this, true);
                    //根据是否要从后台取主密钥，执行不同的steps
                    processUpdateArgs();
                    break;
                case SIGN_IN_FAILED:
                    String errorMsg2 = (String) msg.obj;
                    showLink = true;
                    initResultStatus(false, getString(R.string.init_sign_in_failed, errorMsg2));

                    AppContext.setInitSuccess(InitializationDralero.this, false);
                    initing = false;
                    break;
                case SIGN_IN_SUCCESS:
                    //导入工作密钥
                    startProcessSignIn();
                    break;
                case SIGN_IN_FAILED_NEED_MK:
                    // Starting from 1: the first request makes it 2 and retries, the second makes
                    // it 3 and retries, and the third makes it 4 and posts SIGN_IN_FAILED with T1
                    // instead. Any other queued SIGN_IN_FAILED_NEED_MK is removed first.
                    injectMkNum++;
                    if(injectMkNum > 3){
                        handler.removeMessages(SIGN_IN_FAILED_NEED_MK);
                        Message msg2 = new Message();
                        msg2.what = SIGN_IN_FAILED;
                        msg2.obj = "T1";
                        handler.sendMessage(msg2);
                    }else{
                        redoUpdateArgs();
                    }
                    break;
                case OPERATE_FAILED:
                    final String errorMsg3 = (String) msg.obj;
                    showLink = true;
                    initResultStatus(false, getString(R.string.init_failed, errorMsg3));
                    AppContext.setInitSuccess(InitializationDralero.this, false);

                    initing = false;
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only this result code for REQUEST_CODE is handled; anything else leaves the initializing
        // screen as it is. Null data or a missing Bluetooth link shows a connection hint instead
        // of starting initialization.
        if (requestCode == REQUEST_CODE && resultCode == 904352) {
            AppLogger.info("data:" + data);
            if (data == null) {
                initing = false;
                initResultStatus(false, getString(R.string.conn_bt_divice_tips));
            } else {
                if (!Tools.checkBtLink(DevizeType.C821)) {
                    initResultStatus(false, getString(R.string.conn_bt_divice_tips));
                } else {
                    String sn = data.getStringExtra("sn");
                    AppLogger.info("onActivityResult...from BtSearchDralero, sn:" + sn);

                    startInit();
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Pending handler messages are discarded when the screen is destroyed.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        super.onDestroy();
    }
}
