/*
 * Initializes a Bluetooth reader reached through AppContext.mfapi. It makes sure a device is
 * linked, updates terminal parameters with the server, loads the master key, signs in with an ISO
 * 8583 message, loads the returned MAC and PIN keys and advances the batch and trace numbers kept
 * on the reader. Network and device work runs on plain background threads or in reader callbacks,
 * and most steps report back by posting a message code to the main-thread handler, which starts
 * the next step or shows the result layout. The fields encMasterMsg, responseBatchNo, pinKey and
 * macKey carry one step's response into a later step, so the steps only work in this order. The
 * shared initing flag stops the chain once the user backs out or a final result is shown.
 */
package com.lansavex.bramelin.mobile.ui.mf;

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
import com.mf.mpos.lefu.CloseDeviceListener;
import com.mf.mpos.lefu.GetUserDataListener;
import com.mf.mpos.lefu.LoadMacKeyListener;
import com.mf.mpos.lefu.LoadMasterKeyListener;
import com.mf.mpos.lefu.LoadPinKeyListener;
import com.mf.mpos.lefu.SetUserDataListener;

/**
 * 初始化界面
 */
public class InitializationMF extends Activity {

    /**
     * Message codes posted to handler; negative values are failures, positive values let the chain
     * continue or finish it.
     */
    private static final int UPDATE_ARGS_FAILED = -1;
    private static final int OPERATE_FAILED = -100;
    private static final int UPDATE_ARGS_SUCCESS = 1;// 参数更新成功
    private static final int SIGN_IN_FAILED = -2;// 签到失败
    /**
     * Posted when the reader reports a lost key or the server answers 96/97; the handler retries
     * the parameter update instead of failing outright.
     */
    private static final int SIGN_IN_FAILED_NEED_MK = -3;
    private static final int SIGN_IN_SUCCESS = 2;// 签到成功
    private static final int OPERATE_SUCCESS = 100;
    private Button backBtn;
    /**
     * Counts attempts at the master-key path: starts at 1, is incremented per
     * SIGN_IN_FAILED_NEED_MK, and the fourth such message ends in SIGN_IN_FAILED.
     */
    private int injectMkNum = 1;// 再次下载主密钥和支付密钥次数
    private TextView initLabel;
    /**
     * Encrypted master key text from the parameter-update response, consumed later by
     * injectMasterKey through keyProcess.
     */
    private String encMasterMsg;
    private String pinKey;
    private String macKey;
    /**
     * Batch number returned in the sign-in response; processBatchNo compares it to
     * AppContext.batchNo to decide whether the trace number restarts.
     */
    private String responseBatchNo;
    private boolean showLink = false;// 是否显示如何连接按钮
    /**
     * Cleared by the back button, the back key, initResultStatus and every final handler case;
     * callbacks test it before chaining and the handler ignores messages once it is false.
     */
    private boolean initing = true;// 是否开始初始化
    /**
     * Sent with the parameter update and read by processUpdateArgs: "1" skips master-key injection
     * and signs in directly, any other value injects the master key first.
     */
    private String needUpdateMasterKey = "0";
    /**
     * Passed both as the request code and as an extra, so onActivityResult can match the search
     * screen's reply.
     */
    public static final int REQUEST_CODE = 904830;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_initialization_layout);// 设置视图

        setupViews();

        // Both a live link and a known serial number are needed, because updateArgs sends
        // AppContext.getSn() to the server.
        if (!MeTools.checkBtLink(MeDevizeType.MF) || "".equals(AppContext.getSn())) {
            // 没有连接上，或者没获取sn码，则搜索蓝牙设备
            Intent intent = new Intent(this, BtSearchMF.class);
            intent.putExtra("REQUEST_CODE", REQUEST_CODE);
            startActivityForResult(intent, REQUEST_CODE);
        } else {
            // 开始初始化
            startInit();
        }
    }

    /**
     * 开始初始化
     */
    private void startInit() {
        new Thread() {
            public void run() {
                try {
                    // A parameter update that already succeeded is remembered in AppContext, so a
                    // later run goes straight to reading the batch and trace numbers from the
                    // reader.
                    if (!AppContext.isUpdateArgsSucc()) {
                        // 参数更新
                        updateArgs();
                    } else {
                        // 直接签到了
                        startSignIn();
                    }
                } catch (Exception e) {
                    // updateArgs catches its own exceptions, so this mostly covers failures raised
                    // while starting the reader read in startSignIn.
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E07"));
                }
            }
        }.start();
    }

    /**
     * 重新参数更新
     */
    private void redoUpdateArgs() {
        new Thread() {
            public void run() {
                // Resetting to "0" makes the next UPDATE_ARGS_SUCCESS lead to master-key injection
                // again, because the reader reported the key as lost.
                needUpdateMasterKey = "0";// 都要更新
                updateArgs();
            }
        }.start();
    }

    /**
     * 参数更新
     */
    private void updateArgs() {
        try {
            RequestUpdateParamBean requestUpdateParamBean = new RequestUpdateParamBean();
            requestUpdateParamBean.field5 = AppContext.getDevUniqueID();
            requestUpdateParamBean.loginKey = AppContext.getLoginKey();
            requestUpdateParamBean.macKey = AppContext.getMacKey();
            requestUpdateParamBean.operatorCode = AppContext.getOperatorCode();
            // The request carries the device serial number and the master-key flag alongside the
            // login and MAC values copied above.
            requestUpdateParamBean.setData(AppContext.getSn(), needUpdateMasterKey);

            MeA.i("debug-2" + requestUpdateParamBean.toString());
            BusinessUpdateParamsImpl businessUpdateParamsImpl = new BusinessUpdateParamsImpl();
            ResponseUpdateParamBean responseUpdateParamBean = businessUpdateParamsImpl.send(requestUpdateParamBean);

            // Only "00" continues the chain; every other code, known or not, becomes
            // UPDATE_ARGS_FAILED, which also closes the device in the handler.
            if ("00".equals(responseUpdateParamBean.responseCode)) {
                // 参数更新成功
                encMasterMsg = responseUpdateParamBean.masterKeyValue;
                AppContext.setTerminalCode(this, responseUpdateParamBean.terminalCode);
                AppContext.setStoreCode(this, responseUpdateParamBean.shopCode);
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_SUCCESS);
            } else if ("01".equals(responseUpdateParamBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.login_overdue));
            } else if ("02".equals(responseUpdateParamBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
                        getString(R.string.error_request, getString(R.string.error_phone_mac)));
            } else if ("03".equals(responseUpdateParamBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.params_update_failed_01));
            } else if ("04".equals(responseUpdateParamBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.params_update_failed_02));
            } else if ("05".equals(responseUpdateParamBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.params_update_failed_03));
            } else {
                // Unlisted codes are shown raw after the "01?" prefix, e.g. code 09 shows "01?09".
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, "01?" + responseUpdateParamBean.responseCode);
            }
        } catch (TimeOutException e) {
            MeA.e("Initialization-1", e);
            UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.network_not_connected));
        } catch (MacCheckException e) {
            MeA.e("Initialization-2", e);
            // errorType 1 gets the phone MAC message; any other type gets the 8583 MAC message.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.error_phone_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.error_msg_8583_mac));
            }
        } catch (Exception e) {
            MeA.e("Initialization-3", e);
            UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, ":E071");
        }
    }

    /**
     * 处理参数更新返回成功
     */
    private void processUpdateArgs() {
        new Thread() {
            public void run() {
                try {
                    // The branch is chosen from the flag sent in this update, so the reader gets a
                    // new master key whenever the server was asked for one.
                    if ("1".equals(needUpdateMasterKey)) {
                        // 只签到
                        startSignIn();
                    } else {
                        // 注入主秘钥
                        injectMasterKey();
                    }
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E08"));
                }
            }
        }.start();
    }

    /**
     * 签到成功后，开始导入工作密钥
     */
    private void startProcessSignIn() {
        new Thread() {
            public void run() {
                try {
                    processSignIn();
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E09"));
                }
            }
        }.start();
    }

    /**
     * 签到处理
     */
    protected void processSignIn() {
        // 下载mac密钥
        byte[] mac = keyProcess(macKey);

        // Runs on the thread started by startProcessSignIn; macKey must already be set by
        // buildSigninData, and the PIN key is loaded only after this load succeeds.
        AppContext.mfapi.MfloadMacKey((byte) 0x00, mac, new LoadMacKeyListener() {

            @Override
            public void onLoadMacKeySucc() {
                MeA.i("导入mac密钥成功");
                if (initing) {
                    // 成功了，开始下载pin密钥
                    injectPinkey();
                }
            }

            @Override
            public void onError(int errCode, final String errDesc) {
                MeA.i("导入mac密钥失败:" + errCode + "," + errDesc);
                // These three reader error codes are treated as a missing master key and sent to
                // the retry path; any other code ends sign-in with E10 and the code appended.
                if (51717 == errCode || 51714 == errCode || 36357 == errCode) {
                    // 主密钥丢失，需要重新参数更新和注入主密钥
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
                } else {
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.error_call_dev, ":E10#") + errCode);
                }
            }
        });
    }

    /**
     * 下载pinkey
     */
    protected void injectPinkey() {
        // Second key load of the chain; pinKey is the first half of the switching data split in
        // buildSigninData.
        byte[] pin = keyProcess(pinKey);

        AppContext.mfapi.MfloadPinKey((byte) 0x00, pin, new LoadPinKeyListener() {

            @Override
            public void onLoadPinKeySucc() {
                MeA.i("导入Pin密钥成功");
                if (initing) {
                    // 成功下载密钥了，开始流水号递增
                    processBatchNo();
                }
            }

            @Override
            public void onError(int errCode, String errDesc) {
                MeA.i("导入Pin密钥失败:" + errCode + "," + errDesc);
                if (51717 == errCode || 51714 == errCode || 36357 == errCode) {
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
                } else {
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.error_call_dev, ":E11#") + errCode);
                }
            }
        });
    }

    /**
     * 流水号和批次号递增
     */
    public void processBatchNo() {
        // A new batch from the server restarts the trace at 000001 and writes the batch first,
        // whose success callback then writes the trace; an unchanged batch only advances and
        // writes the trace.
        if ((!AppContext.batchNo.equals(responseBatchNo))) {// 批次号改变了,重置流水号1开始
            AppContext.systemTrackingNumber = "000001";
            AppContext.batchNo = responseBatchNo;
            // 保存到dev上
            writeBatchNo(responseBatchNo);
        } else {
            // Example: a stored trace of "000041" parses to 41, becomes 42 and is formatted by
            // MeTools.formatSystemTrackingNo before being written to the reader.
            AppContext.systemTrackingNumber = MeTools.formatSystemTrackingNo(Integer.parseInt(AppContext.systemTrackingNumber) + 1);
            writeSystemNo(AppContext.systemTrackingNumber);
        }
    }

    /**
     * 保存batch号到dev
     */
    private void writeBatchNo(String formatBatchNo) {
        // Stores the batch number in user-data slot 0 of the reader; the trace write is chained
        // from the success callback so the two writes never overlap.
        AppContext.mfapi.MfsetUserData(0, formatBatchNo, new SetUserDataListener() {

            @Override
            public void onSetUserDataSucc() {
                // 成功保存批次号了，流水号也要保存一次
                MeA.i("保存批次号成功");
                // Reads the shared field rather than a parameter; processBatchNo set it to 000001
                // just before writing the batch.
                writeSystemNo(AppContext.systemTrackingNumber);
            }

            @Override
            public void onError(int errCode, String errDesc) {
                MeA.i("12保存流水号失败errCode:" + errCode + ",errDesc:" + errDesc);
                // 操作失败
                UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E14#") + errCode);
            }
        }, 6000);

    }

    /**
     * 保存System号到dev
     */
    private void writeSystemNo(String systemNo) {
        // Stores the trace number in user-data slot 1; its success is the last step of the whole
        // chain.
        AppContext.mfapi.MfsetUserData(1, systemNo, new SetUserDataListener() {

            @Override
            public void onSetUserDataSucc() {
                MeA.i("1保存流水号成功");
                UIHelper.sendMsgToHandler(handler, OPERATE_SUCCESS);
            }

            @Override
            public void onError(int errCode, String errDesc) {
                MeA.i("保存批次号失败errCode:" + errCode + ",errDesc:" + errDesc);
                // 操作失败
                UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E13#") + errCode);
            }
        }, 6000);
    }

    /**
     * 注入主秘钥
     */
    public void injectMasterKey() {
        // Needs encMasterMsg from a successful parameter update; a null value or one shorter than
        // 16 characters makes keyProcess throw, which processUpdateArgs reports as E08.
        byte[] mk = keyProcess(encMasterMsg);

        AppContext.mfapi.MfloadMasterKey((byte) 0x00, mk, new LoadMasterKeyListener() {

            @Override
            public void onLoadMasterKeySucc() {
                // 成功下载主密钥了
                if (initing) {
                    // 开始签到操作
                    startSignIn();
                }
            }

            @Override
            public void onError(int errCode, String errDesc) {
                MeA.i("下载主密钥失败:" + errCode + "," + errDesc);
                // A failed master-key load is reported as a parameter-update failure, so the
                // handler also clears the update flag and closes the device.
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.error_call_dev, ":E15#") + errCode);
            }
        });
    }

    /**
     * 开始签到(1 读取流水号和批次号,2 用流水号组成8583)
     */
    private void startSignIn() {
        // Reads user-data slot 0, expected to hold the batch number followed by the trace number
        // in equal halves.
        AppContext.mfapi.MfgetUserData(0, new GetUserDataListener() {

            @Override
            public void onGetUserDataSucc(String batchNoSystemNo) {
                MeA.i("读取批次号流水号成功" + batchNoSystemNo);
                String buffNo = batchNoSystemNo;
                // An empty read, such as a reader with nothing stored yet, falls back to batch
                // 000001 and trace 000001.
                if (TextUtils.isEmpty(buffNo)) {
                    buffNo = "000001000001";
                }
                // Example: "000123000045" has length 12, so the batch becomes "000123" and the
                // trace "000045".
                int middleIndex = buffNo.length() / 2;
                AppContext.batchNo = buffNo.substring(0, middleIndex);
                AppContext.systemTrackingNumber = buffNo.substring(middleIndex, buffNo.length());
                // 签到处理
                new Thread() {
                    public void run() {
                        // 构造8583签到数据包
                        MeA.i("debug-6");
                        // The network request runs on its own thread; initing is checked so a
                        // cancelled screen sends no sign-in request.
                        if (initing) {
                            buildSigninData();
                        }
                    }
                }.start();
            }

            @Override
            public void onError(int errCode, String errDesc) {
                MeA.i("读取批次号失败errCode:" + errCode + ",errDesc:" + errDesc);
                // 操作失败
                UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E16#") + errCode);
            }
        }, 6000);
    }

    /**
     * 签到8583数据包构造
     */
    public void buildSigninData() {
        try {
            ExtendPayBean extendPayBean = new ExtendPayBean();
            UnionPayBean unionPayBean = new UnionPayBean();
            // Builds a sign-in request from the batch and trace just read from the reader and the
            // terminal and store codes saved by updateArgs.
            extendPayBean.setTransType(TransType.SIGN_IN);
            unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
            unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
            unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
            unionPayBean.setMsgTypeCode("00");
            unionPayBean.setBatchNo(AppContext.batchNo);
            unionPayBean.setNetMngInfoCode("001");
            unionPayBean.setOperator("01 ");
            extendPayBean.setUnionPayBean(unionPayBean);
            // The encoded 8583 bytes are wrapped in a RequestTransBean carrying the same login
            // fields as the parameter update.
            byte[] reqData = PosMessageEncoder.encoding(extendPayBean, null);
            /********************** 构造请求数据包结束 **********************/
            BusinessTransImpl businessTransImpl = new BusinessTransImpl();
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(reqData);

            ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);
            // Two levels of response codes: the outer transport code must be "00" before the
            // decoded 8583 response code is checked.
            if ("00".equals(responseTransBean.responseCode)) {
                byte[] resData = responseTransBean.msg8583;
                MeA.i("resData length:" + resData.length);
                UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(resData, null);
                if ("00".equals(resUnionPayBean.getResponseCode())) {
                    // 签到成功
                    responseBatchNo = resUnionPayBean.getBatchNo();// 8583返回的批次号
                    String switchData = resUnionPayBean.getSwitchingData();
                    MeA.i("MF  liu shui -----" + responseBatchNo);
                    // The switching data is split in half: the first half becomes pinKey and the
                    // second half macKey, both for later loading into the reader.
                    int lenLength = switchData.length() / 2;
                    pinKey = switchData.substring(0, lenLength).toString();
                    macKey = switchData.substring(lenLength, switchData.length());
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_SUCCESS);

                } else if ("97".equals(resUnionPayBean.getResponseCode()) || "96".equals(resUnionPayBean.getResponseCode())) {
                    // injectMkNum reaches 3 only after two retries, so a third 96/97 answer shows
                    // the wait message instead of retrying again.
                    if (injectMkNum == 3) {
                        // 重试三次后，还是报错， 则提示用户10分钟后再试
                        UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.bind_dev_delay10));
                    } else {
                        // 密钥丢失，需要重新参数更新
                        UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
                    }
                } else if ("03".equals(resUnionPayBean.getResponseCode())) {
                    // 强制重新参数更新
                    AppContext.setUpdateArgsSucc(this, false);
                    // Clearing the update flag above makes the next start perform a parameter
                    // update before signing in.
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.init_sign_in_err_03));
                } else {
                    // The "033?", "04f?" and "055?" prefixes show which branch failed, followed by
                    // the raw response code or exception message.
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "033?" + resUnionPayBean.getResponseCode());
                }
            } else if ("01".equals(responseTransBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.login_overdue));
            } else {
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "04f?" + responseTransBean.responseCode);
            }
        } catch (TimeOutException e) {
            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.network_not_connected));
        } catch (MacCheckException e) {
            MeA.e("Initialization failed-2", e);
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.error_phone_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.error_msg_8583_mac));
            }
        } catch (Exception e) {
            MeA.e("Initialization failed-2", e);
            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "055?" + e.getMessage());
        }
    }

    /**
     * Wires the progress layout; the back button cancels the chain through initing before closing
     * the screen.
     */
    private void setupViews() {
        ImageView titleImage = (ImageView) findViewById(R.id.title);
        titleImage.setImageResource(R.drawable.mf60_face);

        initLabel = (TextView) findViewById(R.id.initialing_label);
        backBtn = (Button) findViewById(R.id.back);
        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                initing = false;// 取消初始化
                finish();
            }
        });
    }

    /**
     * Created during construction on the main thread, so handleMessage runs there and can replace
     * the layout; background threads and reader callbacks only post message codes to it.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (initing) {// 需要初始化
                switch (msg.what) {
                    case OPERATE_FAILED:
                        String errMsgs = (String) msg.obj;
                        // OPERATE_FAILED, SIGN_IN_FAILED and UPDATE_ARGS_FAILED all show the
                        // result layout with the posted text and clear initing, so later messages
                        // are ignored.
                        showLink = true;
                        initResultStatus(false, getString(R.string.init_failed, errMsgs));

                        AppContext.setInitSuccess(InitializationMF.this, false);
                        initing = false;
                        break;
                    case SIGN_IN_FAILED:
                        String errMsg = (String) msg.obj;
                        showLink = true;
                        initResultStatus(false, getString(R.string.init_sign_in_failed, errMsg));

                        AppContext.setInitSuccess(InitializationMF.this, false);
                        initing = false;
                        break;
                    case UPDATE_ARGS_FAILED:
                        String errMsg1 = (String) msg.obj;
                        showLink = true;
                        initResultStatus(false, getString(R.string.params_update_failed, errMsg1));

                        // Unlike the other failures, a parameter-update failure also forgets the
                        // successful update, records the device as Bluetooth and closes it.
                        AppContext.setUpdateArgsSucc(InitializationMF.this, false);
                        AppContext.setInitSuccess(InitializationMF.this, false);
                        initing = false;

                        MeDevizeInfo devizeInfo = new MeDevizeInfo(MeDevizeType.MF, MeDevizeMode.BLUETOOTH);
                        AppContext.setMeDeviceInfo(true, devizeInfo, InitializationMF.this);

                        closeDev();
                        break;
                    case SIGN_IN_FAILED_NEED_MK:
                        // Example: the first loss raises the count to 2 and retries, the second to
                        // 3 and retries, the third to 4 and posts SIGN_IN_FAILED with text "R1".
                        injectMkNum++;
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
                    case UPDATE_ARGS_SUCCESS:// 参数更新成功
                        // Saved before continuing, so a later start skips the update and signs in
                        // directly.
                        AppContext.setUpdateArgsSucc(InitializationMF.this, true);
                        // 处理后续操作
                        processUpdateArgs();
                        break;
                    case SIGN_IN_SUCCESS:// 签到成功
                        startProcessSignIn();
                        break;
                    case OPERATE_SUCCESS:// 所有操作成功
                        // Reached only after the trace number is written; marks initialization
                        // done and this device type as current.
                        initResultStatus(true, getString(R.string.init_success));
                        AppContext.updateOrders = (true);
                        AppContext.setInitSuccess(InitializationMF.this, true);
                        AppContext.setMeCurrDevizeType(InitializationMF.this, MeDevizeType.MF);
                        initing = false;
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * 显示结果
     */
    private void initResultStatus(boolean isSuccess, String msg) {
        // Swaps to the result layout, so the view fields and back button are looked up again; this
        // button only finishes the screen.
        initing = false;
        setContentView(R.layout.me_initialization_result_layout);
        ImageView titleImage = (ImageView) findViewById(R.id.title);
        titleImage.setImageResource(R.drawable.mf60_face);
        backBtn = (Button) findViewById(R.id.back);
        initLabel = (TextView) findViewById(R.id.initialing_label);
        initLabel.setText(msg);
        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if (!isSuccess && showLink) {
        }
    }

    /**
     * 关闭读卡器,不用等回调
     */
    private void closeDev() {
        // The close runs on its own thread and both callbacks are empty, so the handler does not
        // wait for or react to the result.
        new Thread() {
            public void run() {
                AppContext.mfapi.MfcloseDevice(new CloseDeviceListener() {

                    @Override
                    public void onError(int errCode, String errDesc) {
                    }

                    @Override
                    public void closeSucc() {
                    }
                });
            }
        }.start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // ret stays true for the volume keys and the back key; only other keys reach the
        // superclass.
        boolean ret = true;
        if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode || KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
            // 音量可调
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            initing = false;// 取消初始化
            finish();
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only this request code together with BtSearchMF.RESULT_CODE from the search screen is
        // handled. A null Intent means no device was chosen.
        if (requestCode == REQUEST_CODE && resultCode == BtSearchMF.RESULT_CODE) {
            // 从搜索蓝牙界面返回来，判断是否搜索到了蓝牙
            MeA.i("data:" + data);
            // Both the no-result case and the lost-link case show the connection hint and finish
            // the screen one second later.
            if (data == null) {// 没搜索到蓝牙
                initing = false;// 取消初始化
                initResultStatus(false, getString(R.string.conn_bt_divice_tips));
                closeThisDelay();
            } else {
                if (!MeTools.checkBtLink(MeDevizeType.MF)) {
                    initResultStatus(false, getString(R.string.conn_bt_divice_tips));// 出现找不到设备的情况
                    closeThisDelay();
                } else {
                    // The serial number is only logged; startInit uses the one held in AppContext.
                    String sn = data.getStringExtra("sn");
                    MeA.i("onActivityResult...from BtSearch, sn:" + sn);
                    startInit();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Delays finish by 1000 ms so the result text stays visible briefly.
     */
    private void closeThisDelay() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 1000);
    }

    private byte[] keyProcess(final String src) {
        // Inserts sixteen zero characters after the first sixteen hex characters before
        // converting; example: a 32-character key becomes 48 characters. A shorter input makes
        // substring throw.
        String rawKey = src.substring(0, 16) + "0000000000000000" + src.substring(16, src.length());
        return MeTools.hexString2ByteArray(rawKey);
    }

    @Override
    protected void onDestroy() {
        // Drops this field's reference to the anonymous Handler, which holds an implicit reference
        // to this activity.
        handler = null;
        super.onDestroy();
    }
}
