/*
 * Runs terminal initialization for a Bluetooth card reader. It checks the reader link, fetches
 * terminal parameters and an encrypted master key from the server, and signs in with an ISO 8583
 * message. It then loads the returned PIN and MAC working keys into the reader and writes the
 * batch and trace numbers back to it. Each network or device step runs off the main thread and
 * posts a message code to the handler, which chooses the next step. All steps share the initing
 * flag: once it turns false, later messages and callbacks are dropped. If sign-in returns 96 or
 * 97, or the reader rejects the keys with event 2001 or 2002, parameters are fetched again with a
 * master-key download, at most twice.
 */
package com.bramelin.mobile.ui.newland;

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
import com.bramelin.mobile.iso8583.PosMessageDecoder;
import com.bramelin.mobile.iso8583.PosMessageEncoder;
import com.bramelin.mobile.iso8583.UnionPayBean;
import com.bramelin.mobile.iso8583.utils.MacCheckException;
import com.bramelin.mobile.iso8583.utils.TransType;
import com.bramelin.mobile.ui.common.CommonWebShow;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.bramelin.mobile.utils.vo.DevizeInfo;
import com.bramelin.mobile.utils.vo.DevizeMode;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.newland.controller.Listener.CloseDeviceListener;
import com.newland.controller.Listener.DisperseTMKListener;
import com.newland.controller.Listener.DisperseWKeyListener;
import com.newland.controller.Listener.FetchUserDataListener;
import com.newland.controller.Listener.SaveUserDataListener;
import com.newland.mtype.util.ISOUtils;

/**
 * Flow state lives in instance fields written by background threads and device callbacks and read
 * by later steps, so each step relies on an earlier one having filled its field.
 */
public class InitializationNewLand extends Activity {
    /**
     * Codes posted to the handler. Positive values move the flow forward and negative values end
     * it or trigger a retry; OPERATE_SUCCESS and OPERATE_FAILED end the whole flow.
     */
    private static final int UPDATE_ARGS_SUCCESS = 1;
    private static final int SIGN_IN_SUCCESS = 2;
    private static final int UPDATE_ARGS_FAILED = -1;
    private static final int SIGN_IN_FAILED = -2;
    private static final int SIGN_IN_FAILED_NEED_MK = -3;
    private static final int OPERATE_SUCCESS = 100;
    private static final int OPERATE_FAILED = -100;
    /**
     * Request code passed both as an extra and to startActivityForResult; onActivityResult only
     * reacts when the same code comes back.
     */
    public static final int REQUEST_CODE = 83474;
    private Button backBtn;
    private TextView initLabel;
    /**
     * Hex text of the master key with its check value, set by updateArgs on response code 00 and
     * turned into bytes by injectMasterKey.
     */
    private String encMasterMsg;

    /**
     * First and second halves of the sign-in switching data, set by buildSigninData and read by
     * processSignIn, which hex-decodes them for the reader.
     */
    private String pinKey;
    private String macKey;
    /**
     * Batch number from the sign-in reply, compared in processBatchNo with the batch read from the
     * reader.
     */
    private String responseBatchNo;
    /**
     * Counts master-key retries, starting at 1. Each SIGN_IN_FAILED_NEED_MK raises it, so at most
     * two reloads run (values 2 and 3) before sign-in fails.
     */
    private int injectMkNum = 1;
    /**
     * Set true on server or device failures so the result screen shows the help link. Bluetooth
     * link failures from onActivityResult leave it false.
     */
    private boolean showLink = false;

    /**
     * Cleared by the back button, the back key and initResultStatus. The handler and device
     * callbacks check it, so work still in flight after the screen stops is ignored.
     */
    private boolean initing = true;

    /**
     * Two values are used. "1" means sign in right after parameters arrive; "0" means download the
     * master key first. startInit sets "1" and redoUpdateArgs sets "0".
     */
    private String needUpdateMasterKey = "1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.initialization_layout);
        setupViews();
        // Init starts at once only when the reader is linked and a serial number is known, because
        // updateArgs sends that serial number. Otherwise the search screen runs first and
        // onActivityResult resumes.
        if (Tools.checkBtLink(DevizeType.ME30) && !"".equals(AppContext.getSn())) {
            startInit();
        } else {
            Intent intent = new Intent(this, BtSearchNewLand.class);
            intent.putExtra("REQUEST_CODE", REQUEST_CODE);
            startActivityForResult(intent, REQUEST_CODE);
        }
    }


    /**
     * Parameters are fetched only until they have succeeded once. After that, sign-in starts
     * directly from the batch and trace stored on the reader. The network call runs on this new
     * thread, not the main thread.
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
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":D08"));
                }
            }
        }.start();
    }

    /**
     * Retry path for SIGN_IN_FAILED_NEED_MK. The flag is set before updateArgs, so
     * processUpdateArgs then injects the new master key instead of signing in.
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
     * Runs on a worker thread. It sends the parameter request and maps each response code or
     * exception to one handler message. Only code 00 stores the master key, terminal code and
     * store code, which buildSigninData later puts into the sign-in message.
     */
    private void updateArgs() {
        try {
            RequestUpdateParamBean requestUpdateParamBean = new RequestUpdateParamBean();
            requestUpdateParamBean.field5 = AppContext.getDevUniqueID();// 设备唯一标识
            requestUpdateParamBean.loginKey = AppContext.getLoginKey();
            requestUpdateParamBean.macKey = AppContext.getMacKey();
            requestUpdateParamBean.operatorCode = AppContext.getOperatorCode();
            // needUpdateMasterKey travels with the serial number in the request, so the server
            // reply depends on which path called this.
            requestUpdateParamBean.setData(AppContext.getSn(), needUpdateMasterKey);
            AppLogger.error("sn------------" + AppContext.getSn());
            AppLogger.info("debug-2" + requestUpdateParamBean.toString());
            BusinessUpdateParamsImpl businessUpdateParamsImpl = new BusinessUpdateParamsImpl();
            ResponseUpdateParamBean responseUpdateParamBean = businessUpdateParamsImpl.send(requestUpdateParamBean);
            if ("00".equals(responseUpdateParamBean.responseCode)) {// 成功
                this.encMasterMsg = responseUpdateParamBean.masterKeyValue;
                AppLogger.error("主秘钥------------");
                AppContext.setTerminalCode(this, responseUpdateParamBean.terminalCode);
                AppContext.setStoreCode(this, responseUpdateParamBean.shopCode);
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_SUCCESS);
            } else if ("01".equals(responseUpdateParamBean.responseCode)) {// 登录过期
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.login_overdue));
            } else if ("02".equals(responseUpdateParamBean.responseCode)) {// 手机号MAC校验失败
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.error_request, getString(R.string.error_phone_mac)));
            } else if ("03".equals(responseUpdateParamBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.params_update_failed_01));
            } else if ("04".equals(responseUpdateParamBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.params_update_failed_02));
            } else if ("05".equals(responseUpdateParamBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.params_update_failed_03));
            } else {
                // Unlisted codes are shown raw after a short tag. For example, a code 09 gives
                // "01?09".
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, "01?" + responseUpdateParamBean.responseCode);
            }
        } catch (TimeOutException e) {
            AppLogger.error("Initialization-1", e);
            UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.network_not_connected));
        } catch (MacCheckException e) {
            AppLogger.error("Initialization-2", e);
            // errorType 1 picks the phone-MAC message; any other type picks the ISO 8583 MAC
            // message.
            if (1 == e.errorType) {// mac校验错误
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.error_phone_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.error_msg_8583_mac));
            }
        } catch (Exception e) {
            AppLogger.error("Initialization-3", e);
            UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, ":D071");
        }
    }

    /**
     * Runs after UPDATE_ARGS_SUCCESS. It branches on the flag set by whichever path fetched the
     * parameters.
     */
    private void processUpdateArgs() {

        new Thread() {
            @Override
            public void run() {

                try {
                    // With "1" (the first pass from startInit) the stored master key is not
                    // injected and sign-in runs at once. Only the retry path with "0" loads the
                    // new key into the reader.
                    if ("1".equals(needUpdateMasterKey)) {
                        startSignIn();
                    } else {
                        injectMasterKey();
                    }
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":D09"));
                }
            }
        }.start();

    }

    /**
     * Runs after SIGN_IN_SUCCESS, so pinKey, macKey and responseBatchNo are already set on the
     * sign-in thread.
     */
    private void startProcessSignIn() {
        new Thread() {
            public void run() {
                try {
                    processSignIn();
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":D10"));
                }
            }
        }.start();
    }

    /**
     * Loads both working keys into the reader. Success moves to processBatchNo. Events 2001 and
     * 2002 ask for a master-key reload; any other event ends sign-in with the event text.
     */
    protected void processSignIn() {
        byte[] macKeyAndKCV = ISOUtils.hex2byte(this.macKey);
        byte[] pinKeyAndKCV = ISOUtils.hex2byte(this.pinKey);
        // Both arrays are hex-decoded halves of the switching data, each holding a key followed by
        // its check value. The three int arguments are passed to the device library unchanged.
        AppContext.newLandPos.disperseWKey(macKeyAndKCV, pinKeyAndKCV, 0x01, 0x03, 0x02,
                new DisperseWKeyListener() {

                    @Override
                    public void result(int eventId) {
                        // 导入工作密钥成功
                        if (eventId == 0) {
                            AppLogger.info("导入工作密钥成功");
                            // The callback can arrive after the user has left, so the batch is
                            // only written while initialization is still active.
                            if (initing) {
                                InitializationNewLand.this.processBatchNo();
                            }
                        } else {
                            AppLogger.info("导入工作密钥失败:" + AppContext.msgCodeMap.getByCode(eventId, CodeType.NL));
                            // These two events go through the retry counter in the handler rather
                            // than failing at once.
                            if (2002 == eventId || 2001 == eventId) {
                                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
                            } else {
                                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.error_call_dev, ":D11") + AppContext.msgCodeMap.getByCode(eventId, CodeType.NL));
                            }
                        }
                    }
                });
    }

    /**
     * 处理批次号
     */
    public void processBatchNo() {
        // AppContext.batchNo must already hold the batch read in startSignIn. A new batch from the
        // server restarts the trace at 000001. The same batch advances it, for example 000012
        // becomes 13, formatted by Tools.
        if (!AppContext.batchNo.equals(responseBatchNo)) {// 批次号更新，流水号清零
            AppContext.systemTrackingNumber = "000001";
            AppContext.batchNo = responseBatchNo;
        } else {
            AppContext.systemTrackingNumber = Tools.formatSystemTrackingNo(Integer.parseInt(AppContext.systemTrackingNumber) + 1);//流水号++,并格式化
        }
        // Batch and trace are joined with no separator. startSignIn later splits the stored text
        // in half, so both parts must keep equal length.
        this.writeBatchNoSysNo(AppContext.batchNo + AppContext.systemTrackingNumber);
    }


    /**
     * Saves the joined batch and trace to reader user-data slot 1, the slot startSignIn reads.
     * Only a successful save posts OPERATE_SUCCESS and completes initialization.
     */
    private void writeBatchNoSysNo(String formatBatchNoSysNo) {
        AppContext.newLandPos.saveUserData(0x01, formatBatchNoSysNo, new SaveUserDataListener() {
            @Override
            public void result(int eventId) {
                if (eventId == 0) {
                    AppLogger.info("更新批次号+流水号，成功");
                    UIHelper.sendMsgToHandler(handler, OPERATE_SUCCESS);
                } else {
                    AppLogger.info("12保存流水号失败errCode:" + AppContext.msgCodeMap.getByCode(eventId, CodeType.NL));
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":D12") + AppContext.msgCodeMap.getByCode(eventId, CodeType.NL));
                }
            }
        });
    }

    /**
     * Writes the master key from updateArgs into the reader. On success it signs in again, so the
     * new master key is in place before the working keys from that sign-in are loaded.
     */
    public void injectMasterKey() {
        byte[] TMKAndKCV = ISOUtils.hex2byte(this.encMasterMsg);
        AppContext.newLandPos.disperseTMK(TMKAndKCV, 0x01, new DisperseTMKListener() {

            @Override
            public void result(int eventId) {
                if (eventId == 0) {// 下载成功
                    // 下载秘钥后重新签到
                    if (initing) {
                        // Called on the device callback's thread; startSignIn only asks the reader
                        // for data, and the network work moves to its own thread.
                        InitializationNewLand.this.startSignIn();
                    }
                    AppLogger.info("下载主密钥成功:");
                } else {
                    AppLogger.info("下载主密钥失败:" + AppContext.msgCodeMap.getByCode(eventId, CodeType.NL));
                    UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.error_call_dev, ":D14") + AppContext.msgCodeMap.getByCode(eventId, CodeType.NL));
                }
            }
        });
    }


    /**
     * Reads the last batch and trace from reader slot 1 to build the sign-in message. Any read
     * error ends the flow with OPERATE_FAILED.
     */
    private void startSignIn() {
        AppContext.newLandPos.fetchUserData(0x01, new FetchUserDataListener() {// 读取批次号+系统跟踪号
            @Override
            public void result(String batchNoSystemNo, int eventId) {
                if (eventId == 0) {
                    AppLogger.info("读取批次号流水号成功" + batchNoSystemNo);
                    // A blank slot, such as on a reader never initialized, is treated as batch
                    // 000001 with trace 000001.
                    if (TextUtils.isEmpty(batchNoSystemNo)) {
                        batchNoSystemNo = "000001000001";
                    }
                    // The text is split at half its length. For example, "000003000045" gives
                    // batch 000003 and trace 000045.
                    int middleIndex = batchNoSystemNo.length() / 2;
                    AppContext.batchNo = batchNoSystemNo.substring(0, middleIndex);
                    AppContext.systemTrackingNumber = batchNoSystemNo.substring(middleIndex, batchNoSystemNo.length());
                    // The sign-in network call runs on its own thread so the device callback
                    // returns at once.
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            AppLogger.info("debug-6");
                            if (InitializationNewLand.this.initing) {
                                InitializationNewLand.this.buildSigninData();
                            }
                        }
                    });
                    t.start();
                } else {
                    AppLogger.info("读取批次号失败errCode:" + AppContext.msgCodeMap.getByCode(eventId, CodeType.NL));
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":D15") + AppContext.msgCodeMap.getByCode(eventId, CodeType.NL));
                }
            }
        });
    }

    /**
     * 签到报文构造
     */
    public void buildSigninData() {
        // Builds the sign-in request from the batch and trace read in startSignIn and the terminal
        // and store codes saved by updateArgs. It wraps the request in the app's transport
        // request, sends it, and decodes the ISO 8583 reply.
        try {
            ExtendPayBean epb = new ExtendPayBean();
            UnionPayBean upb = new UnionPayBean();
            epb.setTransType(TransType.SIGN_IN);
            upb.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
            upb.setCardAcceptorTerminalId(AppContext.getTerminalCode());
            upb.setCardAcceptorId(AppContext.getStoreCode());
            upb.setMsgTypeCode("00");
            upb.setBatchNo(AppContext.batchNo);
            upb.setNetMngInfoCode("001");
            upb.setOperator("01 ");
            epb.setUnionPayBean(upb);
            // A null second argument is passed to both encoder and decoder; the sign-in message
            // goes out without that argument.
            byte[] reqData = PosMessageEncoder.encoding(epb, null);
            BusinessTransImpl businessTransImpl = new BusinessTransImpl();
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(reqData);
            ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);
            if ("00".equals(responseTransBean.responseCode)) {// 成功
                byte[] resData = responseTransBean.msg8583;
                AppLogger.info("resData length:" + resData.length);
                UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(resData, null);
                // Two response codes are checked: the transport code from the app server and,
                // inside it, the ISO 8583 reply code.
                if ("00".equals(resUnionPayBean.getResponseCode())) {
                    responseBatchNo = resUnionPayBean.getBatchNo();
                    String switchData = resUnionPayBean.getSwitchingData();
                    // The switching data is split at half its length. For example, 80 hex
                    // characters give a 40-character PIN part and a 40-character MAC part.
                    int lenLength = (switchData.length() / 2);
                    pinKey = switchData.substring(0, lenLength).toString();
                    macKey = switchData.substring(lenLength, switchData.length());
                    AppLogger.error("pinKey-----:");
                    AppLogger.error("macKey-----:");
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_SUCCESS);
                } else if ("97".equals(resUnionPayBean.getResponseCode()) || "96".equals(resUnionPayBean.getResponseCode())) {
                    // At the third attempt, codes 96 and 97 fail here directly instead of asking
                    // for another reload.
                    if (injectMkNum == 3) {
                        UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.bind_dev_delay10));
                    } else {
                        UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
                    }
                } else if ("03".equals(resUnionPayBean.getResponseCode())) {
                    // Clears the saved parameter success, so the next startInit fetches parameters
                    // again instead of signing in directly.
                    AppContext.setUpdateArgsSucc(this, false);
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.init_sign_in_err_03));
                } else {
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "033?" + resUnionPayBean.getResponseCode());
                }
            } else if ("01".equals(responseTransBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.login_overdue));
            } else {
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "04f?" + responseTransBean.responseCode);
            }
        } catch (TimeOutException e) {
            AppLogger.error("Initialization failed-22", e);
            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.network_not_connected));
        } catch (MacCheckException e) {
            AppLogger.error("Initialization failed-2", e);
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.error_phone_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.error_msg_8583_mac));
            }
        } catch (Exception e) {
            AppLogger.error("Initialization failed-2", e);
            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "055?" + e.getMessage());
        }
    }

    /**
     * Binds the in-progress layout. The back button clears initing before finishing so pending
     * callbacks do nothing.
     */
    private void setupViews() {
        ((ImageView) findViewById(R.id.title)).setImageResource(R.drawable.me30_face);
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
     * Created with no Looper argument, so it runs on the thread that builds the activity, the main
     * thread. Worker threads post codes here, and the next step starts from here.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Once a result is shown or the user leaves, messages still queued from worker threads
            // are dropped.
            if (!initing) {
                return;
            }
            switch (msg.what) {
                case OPERATE_SUCCESS:
                    initResultStatus(true, getString(R.string.init_success));
                    AppContext.updateOrders = true;
                    AppContext.setInitSuccess(InitializationNewLand.this, true);
                    AppContext.setCurrDevizeType(InitializationNewLand.this, DevizeType.ME30);
                    initing = false;
                    break;
                case OPERATE_FAILED:
                    String error = (String) msg.obj;
                    InitializationNewLand.this.showLink = true;
                    initResultStatus(false, getString(R.string.init_failed, error));
                    AppContext.setInitSuccess(InitializationNewLand.this, false);
                    initing = false;
                    break;
                case SIGN_IN_FAILED_NEED_MK:
                    // Trace: 1 becomes 2 and then 3, each followed by a reload. A third request
                    // makes 4, which fails below with tag "T1".
                    injectMkNum++;
                    if (injectMkNum > 3) {// 只尝试三次
                        // Pending retry requests are removed before the final failure is posted.
                        // The failure is posted as a new message, so it is handled on a later pass
                        // while initing is still true.
                        handler.removeMessages(SIGN_IN_FAILED_NEED_MK);
                        Message msg2 = new Message();
                        msg2.what = SIGN_IN_FAILED;
                        msg2.obj = "T1";
                        handler.sendMessage(msg2);
                        break;
                    }
                    redoUpdateArgs();
                    break;
                case SIGN_IN_FAILED:
                    String errorMsg2 = (String) msg.obj;
                    InitializationNewLand.this.showLink = true;
                    initResultStatus(false, getString(R.string.init_sign_in_failed, errorMsg2));
                    AppContext.setInitSuccess(InitializationNewLand.this, false);
                    initing = false;
                    break;
                case UPDATE_ARGS_FAILED:
                    String errorMsg = (String) msg.obj;
                    InitializationNewLand.this.showLink = true;
                    initResultStatus(false, getString(R.string.params_update_failed, errorMsg));
                    AppContext.setUpdateArgsSucc(InitializationNewLand.this, false);
                    AppContext.setInitSuccess(InitializationNewLand.this, false);
                    initing = false;
                    // A failed parameter fetch records the reader as the current Bluetooth device
                    // and closes the reader connection.
                    DevizeInfo devizeInfo = new DevizeInfo(DevizeType.ME30, DevizeMode.BLUETOOTH);
                    AppContext.setDeviceInfo(true, devizeInfo, InitializationNewLand.this);
                    closeDev();
                    break;
                case UPDATE_ARGS_SUCCESS:
                    // The success is saved before the next step, so a later startInit skips
                    // parameters unless a sign-in code 03 or a parameter failure clears it.
                    AppContext.setUpdateArgsSucc(InitializationNewLand.this, true);
                    processUpdateArgs();
                    break;
                case SIGN_IN_SUCCESS:
                    startProcessSignIn();// 导入到分散密钥
                    break;
            }
        }

    };

    /**
     * Shows the final screen on success or failure and sets initing false, so no later step runs.
     */
    private void initResultStatus(boolean isSuccess, String msg) {
        initing = false;
        // Replacing the layout discards the old views, so the title, back button and label are
        // looked up again in the new layout.
        setContentView(R.layout.initialization_result_layout);
        ((ImageView) findViewById(R.id.title)).setImageResource(R.drawable.me30_face);
        backBtn = (Button) findViewById(R.id.back);
        initLabel = (TextView) findViewById(R.id.initialing_label);
        initLabel.setText(msg);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The help link appears only on failure and only when showLink was set, so Bluetooth link
        // failures show no link.
        if (!isSuccess && InitializationNewLand.this.showLink) {
            TextView msgLink = (TextView) findViewById(R.id.initialing_failed_link);
            msgLink.setVisibility(View.VISIBLE);
            msgLink.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            msgLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(InitializationNewLand.this, CommonWebShow.class);
                    intent.putExtra("type", "changepwd");
                    InitializationNewLand.this.startActivity(intent);
                }
            });
        }
    }


    @Override
    protected void onDestroy() {
        // Background threads and device callbacks may still post after destruction; clearing the
        // field drops the activity's reference to the handler.
        handler = null;
        super.onDestroy();
    }

    /**
     * Closes the reader on a worker thread. A close error is only logged, because the failure
     * screen is already shown.
     */
    private void closeDev() {
        new Thread() {
            @Override
            public void run() {
                AppContext.newLandPos.closeDevice(new CloseDeviceListener() {

                    @Override
                    public void result(int eventId) {
                        if (eventId != 0) {
                            AppLogger.info("newLand closeDevice err, :" + AppContext.msgCodeMap.getByCode(eventId, CodeType.NL));
                        }
                    }
                });
            }
        }.start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Defaults to true, so volume and back presses count as handled.
        boolean result = true;
        // The volume keys are swallowed. Back also stops the flow
        // through initing before finishing.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {// 音量键，直接消费
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            initing = false;
            finish();
        } else {//其它键
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the search screen's expected request code and result code continue. Other results
        // go straight to the superclass.
        if (requestCode == REQUEST_CODE && resultCode == 904363) {//连接移动支付设备回调
            AppLogger.info("data:" + data);
            // Without returned data there is no linked reader, so a failure screen is shown.
            if (data == null) {
                initing = false;
                initResultStatus(false, getString(R.string.conn_bt_divice_tips));
            } else if (!Tools.checkBtLink(DevizeType.ME30)) {
                initResultStatus(false, getString(R.string.conn_bt_divice_tips));
            } else {
                // The returned serial number is only logged; startInit reads its values from
                // AppContext.
                String sn = data.getStringExtra("sn");
                AppLogger.info("onActivityResult...from BtSearchDralero, sn:" + sn);
                startInit();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
