/*
 * Runs terminal initialization for a connected card device when the activity opens. It checks a
 * master key slot on the device and requests terminal parameters from the server. It then verifies
 * or injects the master key, reads the batch and trace numbers from the device, and sends an ISO
 * 8583 sign-in. The MAC and PIN keys returned by sign-in are injected, and the updated batch and
 * trace numbers are written back. Device calls answer through listener callbacks and network calls
 * run on worker threads; both post results to one Handler, which moves the flow on or shows the
 * result screen. The initing flag is checked at each step and cleared on any final result or when
 * the user leaves, so late callbacks stop the flow.
 */
package com.lansavex.bramelin.mobile.ui.n38;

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
import android.widget.TextView;

import cn.welvimex.tech.api.dao.EventListener;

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
import com.lansavex.bramelin.mobile.ui.common.CommonWebShow;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;

/**
 * 初始化
 */
public class InitializationN38 extends Activity {

    /**
     * Message codes for the handler: positive codes move the flow on or report the final success,
     * and negative codes end it with a failure screen.
     */
    private static final int OPERATE_SUCCESS = 100;
    private static final int UPDATE_ARGS_SUCCESS = 1;
    private static final int UPDATE_ARGS_FAILED = -1;
    private static final int SIGN_IN_SUCCESS = 2;
    private static final int SIGN_IN_FAILED = -2;
    private static final int OPERATE_FAILED = -100;
    private TextView initLabel;
    private Button backBtn;

    /**
     * Encrypted master key taken from a successful parameter response; it is either compared with
     * the key check value read from the device or injected after all keys are cleared.
     */
    private String encMasterMsg;
    /**
     * Filled from the first half of the sign-in response switching data and injected by
     * injectPinkey, after the MAC key.
     */
    private String pinKey;
    /**
     * Filled from the second half of the sign-in response switching data and injected first, in
     * processSignIn.
     */
    private String macKey;
    /**
     * Batch number from the sign-in response; processBatchNo compares it with AppContext.batchNo
     * to decide whether the trace number continues or restarts.
     */
    private String responseBatchNo;
    /**
     * Must be true before initResultStatus runs for the failure screen to show the extra link.
     */
    private boolean showLink = false;
    /**
     * True while the flow may continue; every step and the handler check it, so once it is false,
     * later callbacks and messages are ignored.
     */
    private boolean initing = true;
    /**
     * "1" or "0", sent with the parameter request and read by processUpdateArgs. "1" means compare
     * the device key check value, and "0" means clear all keys and inject the master key.
     */
    private String needUpdateMasterKey = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_initialization_layout);
        // Views are bound before the flow starts because failure messages can reach
        // initResultStatus, which swaps the layout.
        setupViews();

        startInit();
    }

    /**
     * 初始化操作，步骤：
     * 1 更新终端参数
     * 2 比较主密钥是否加密数据一致
     * 3 注入主密钥
     * 4 签到
     * 5 写入流水与批次号
     */
    private void startInit() {
        // The flow starts only when a device is reported present and a serial number is stored;
        // otherwise a failure is posted and the activity closes after a second.
        if (AppContext.posExist){
            if (initing) {
                if (!TextUtils.isEmpty(AppContext.getSn())) {
                    initUpdateFlag();
                } else {
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.connect_device_tips));
                    closeThisDelay();
                }
            }
        }else{
            UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.connect_device_tips));
            closeThisDelay();
        }
    }

    /**
     * Finishes the activity one second after a device failure, leaving the failure message briefly
     * visible.
     */
    private void closeThisDelay() {
        // Posted on the same handler, so onDestroy's removeCallbacksAndMessages cancels it if the
        // activity is already being destroyed.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                InitializationN38.this.finish();
            }
        }, 1000);

    }

    /**
     * 检查终端中是否已经存在主密钥
     * 根据是否存在设定是否要更新主密钥的标志，然后就更新终端参数
     */
    private void initUpdateFlag() {
        // Asks the device whether the key in slot type 1, index 1 exists; the answer sets
        // needUpdateMasterKey before the parameter request is built.
        AppContext.deviceDao.queryKeyStateListener(1, 1, new EventListener.KeyStateListener() {
            @Override
            public void isTimeout(boolean isTimeOut) {
                if (isTimeOut) {
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.device_out));
                    closeThisDelay();
                }
            }

            @Override
            public void isKeyExist(int keyType, int index, boolean isExist) {
                // An existing key in slot 1/1 gives "1" and a missing key gives "0"; a callback
                // for any other type or index also gives "1".
                if (keyType == 1 && index == 1) {
                    if (isExist) {
                        needUpdateMasterKey = "1";
                    } else {
                        needUpdateMasterKey = "0";
                    }
                } else {
                    needUpdateMasterKey = "1";
                }
                // updateArgs blocks on a network send, so it runs on a new thread and not on the
                // device callback thread.
                new Thread() {
                    @Override
                    public void run() {
                        if (initing) {
                            updateArgs();
                        }
                    }
                }.start();
            }
        });
    }

    /**
     * Created without a Looper argument, so it uses the looper of the thread building the
     * activity; its messages are where the UI is changed. Once initing is false, all messages are
     * dropped, so only the first final result is shown.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (initing) {
                switch (msg.what) {
                    case UPDATE_ARGS_SUCCESS:
                        // The parameters and master key value are stored, so the flow moves on to
                        // checking or injecting the master key.
                        processUpdateArgs();
                        break;
                    case UPDATE_ARGS_FAILED:
                        // Update failures carry their reason text in msg.obj, which is inserted
                        // into the failure string.
                        String errorMsg = (String) msg.obj;
                        showLink = true;
                        initResultStatus(false, getString(R.string.params_update_failed, errorMsg));
                        AppContext.setInitSuccess(InitializationN38.this, false);
                        initing = false;
                        break;
                    case SIGN_IN_SUCCESS:
                        // Sign-in returned the keys, so the flow moves on to injecting the MAC key
                        // and then the PIN key.
                        processSignIn();
                        break;
                    case SIGN_IN_FAILED:
                        String errorMsg2 = (String) msg.obj;
                        showLink = true;
                        initResultStatus(false, getString(R.string.init_sign_in_failed, errorMsg2));
                        AppContext.setInitSuccess(InitializationN38.this, false);
                        initing = false;
                        break;
                    // Final success marks initialization done, records the device type as N38 and
                    // sets updateOrders.
                    case OPERATE_SUCCESS:
                        initResultStatus(true, getString(R.string.init_success));
                        AppContext.updateOrders = true;
                        AppContext.setInitSuccess(InitializationN38.this, true);
                        AppContext.setMeCurrDevizeType(InitializationN38.this, MeDevizeType.N38);
                        initing = false;
                        break;
                    case OPERATE_FAILED:
                        // startSignIn posts this code with no text when the device read fails, so
                        // a null obj becomes an empty reason.
                        String errorMsg3 = msg.obj == null ? "" : (String) msg.obj;
                        initResultStatus(false, getString(R.string.init_sign_in_failed, errorMsg3));
                        AppContext.setInitSuccess(InitializationN38.this, false);
                        showLink = true;
                        initing = false;
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * 更新终端参数
     */
    private void updateArgs() {
        try {
            // Builds the parameter request from stored login data, the device serial number and
            // the master key flag chosen earlier.
            RequestUpdateParamBean requestUpdateParamBean = new RequestUpdateParamBean();
            requestUpdateParamBean.field5 = AppContext.getDevUniqueID();
            requestUpdateParamBean.loginKey = AppContext.getLoginKey();
            requestUpdateParamBean.macKey = AppContext.getMacKey();
            requestUpdateParamBean.operatorCode = AppContext.getOperatorCode();
            requestUpdateParamBean.setData(AppContext.getSn(), needUpdateMasterKey);
            MeA.i("debug-2" + requestUpdateParamBean.toString());
            //http请求更新终端参数
            BusinessUpdateParamsImpl businessUpdateParamsImpl = new BusinessUpdateParamsImpl();
            // Blocking network call; transport and MAC problems come back as the exceptions caught
            // below.
            ResponseUpdateParamBean responseUpdateParamBean = businessUpdateParamsImpl.send(requestUpdateParamBean);

            // On "00" the master key, terminal code and shop code are stored; buildSigninData
            // later reads the terminal and store codes. Codes "01" to "05" map to fixed messages,
            // and any other code is shown as "N00#" plus the code, e.g. "N00#99".
            if ("00".equals(responseUpdateParamBean.responseCode)) {
                encMasterMsg = responseUpdateParamBean.masterKeyValue;
                AppContext.setTerminalCode(this,responseUpdateParamBean.terminalCode);
                AppContext.setStoreCode(this,responseUpdateParamBean.shopCode);
                //更新终端参数成功
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_SUCCESS);
            } else if ("01".equals(responseUpdateParamBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.login_overdue));
            } else if ("02".equals(responseUpdateParamBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.error_phone_mac));//MAC校验错
            } else if ("03".equals(responseUpdateParamBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.params_update_failed_01));
            } else if ("04".equals(responseUpdateParamBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.params_update_failed_02));
            } else if ("05".equals(responseUpdateParamBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.params_update_failed_03));
            } else {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, "N00#" + responseUpdateParamBean.responseCode);
            }

        } catch (TimeOutException e) {
            UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.network_not_connected));
        } catch (MacCheckException e) {
            MeA.e("Initialization-2", e);
            // errorType 1 and any other errorType give two different MAC error messages.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.error_phone_mac));//:MAC校验错
            } else {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.error_msg_8583_mac));
            }
        } catch (Exception e) {
            // Any other exception, including a null response, is reported with the short code
            // ":N01".
            MeA.e("fatal err:", e);
            UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, ":N01");
        }
    }


    /**
     * 更新终端参数完成，开始执行主密钥注入与签到
     */
    private void processUpdateArgs() {
        // "1" means the device already held a master key, so its check value is read and compared
        // with the server value, ignoring case.
        if ("1".equals(needUpdateMasterKey)) {
        	//比较主密钥是否加密数据一致
            AppContext.deviceDao.getKeyKVCListener(1, 1, new EventListener.KVCListener() {
                @Override
                public void isTimeout(boolean isTimeOut) {
                    if (isTimeOut) {
                        UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.device_out));
                        closeThisDelay();
                    }
                }

                @Override
                public void getKVC(String primaryKey) {
                    if (primaryKey != null) {
                    	MeA.i("debug-4"+primaryKey.equalsIgnoreCase(encMasterMsg));
                        if (initing) {
                            // On a mismatch the flag is set to "0" and the parameter request is
                            // sent again. Its success then reaches the else branch below and
                            // replaces the device keys. On a match the existing key is kept and
                            // sign-in starts.
                            if (!primaryKey.equalsIgnoreCase(encMasterMsg)) {
                                    needUpdateMasterKey = "0";
                                    MeA.i("\u91cd\u65b0\u53d1\u9001\u66f4\u65b0\u53c2\u6570\u8bf7\u6c42\uff0c\u66f4\u65b0\u4e3b\u5bc6\u94a5");
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            updateArgs();
                                        }
                                    }.start();
                            } else {
                                startSignIn();
                            }
                        }
                    }
                }
            });
        } else {
            injectMasterKey();
        }
    }

    /**
     * 签到，注入macKey、pinKey
     */
    protected void processSignIn() {
        // Injects the MAC key. Status 0 continues to the PIN key, and -4, -3 and -1 become
        // distinct failure codes. Any other status posts nothing, so the screen stays as it is.
        AppContext.deviceDao.injectKeyListener(1, 1, 3, 3, macKey, new EventListener.KeyListener() {
            @Override
            public void injectKeyResult(int status) {
                if (initing) {
                    final Message message = new Message();
                    switch (status) {
                        case 0:
                            injectPinkey();
                            break;
                        case -4:
                            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, ":N03");
                            break;
                        case -3:
                            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, ":N05");
                            break;
                        case -1:
                            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, ":N02");
                            break;
                        default:
                            break;
                    }
                }
            }

            @Override
            public void isTimeout(boolean isTimeOut) {
                if (isTimeOut) {
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.device_out));
                    closeThisDelay();
                }
            }
        });
    }

    protected void injectPinkey() {

        // Injects the PIN key with the same status mapping; only status 0 goes on to update and
        // write the batch and trace numbers.
        AppContext.deviceDao.injectKeyListener(1, 1, 2, 2, pinKey, new EventListener.KeyListener() {
            @Override
            public void injectKeyResult(int status) {
                if (initing) {
                    final Message message = new Message();
                    switch (status) {
                        case 0:
                            processBatchNo();
                            break;
                        case -4:
                            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, ":N07");
                            break;
                        case -3:
                            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, ":N08");
                            break;
                        case -1:
                            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, ":N06");
                            break;
                        default:
                            break;
                    }
                }
            }

            @Override
            public void isTimeout(boolean isTimeOut) {
                if (isTimeOut) {
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.device_out));
                    closeThisDelay();
                }
            }
        });
    }

    /**
     * 根据签到返回的批次号更新流水号与批次号，并写入终端
     */
    public void processBatchNo() {
        MeA.i("debug-12" + responseBatchNo + "," + responseBatchNo);
        // If the server batch equals the batch read from the device, the trace number moves on by
        // one, e.g. "000041" is parsed as 41 and 42 is formatted. Otherwise the trace restarts at
        // "000001" and the server batch is adopted.
        if (AppContext.batchNo.equals(responseBatchNo)) {
            AppContext.systemTrackingNumber = MeTools.formatSystemTrackingNo(Integer
                    .parseInt(AppContext.systemTrackingNumber) + 1);
        } else {
            AppContext.systemTrackingNumber = "000001";
            AppContext.batchNo = responseBatchNo;
        }
        // Batch followed by trace, e.g. "000123" and "000001" give "000123000001". This is written
        // at offset 0, the same place startSignIn reads and splits after six characters.
        String newBathchNOAndId = AppContext.batchNo + AppContext.systemTrackingNumber;
        //开始把流水号和批次号写入到pos机。
        AppContext.deviceDao.writeDataToTerminal(0, newBathchNOAndId, new EventListener.WriteDataListener() {

            @Override
            public void writeBytes(int status) {

                // Any status other than -1 counts as a successful write and ends the flow with
                // success.
                if (status != -1) {
                    MeA.i(" write system tracking number and batch number to pos successfully ! ");
                    UIHelper.sendMsgToHandler(handler, OPERATE_SUCCESS);
                } else {
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":N09"));
                }
            }

            @Override
            public void isTimeout(boolean isTimeOut) {
                if (isTimeOut) {
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_device_out));
                }
            }
        });
    }

    /**
     * Replaces the device keys: all keys are cleared first, and only after a confirmed clear is
     * the encrypted master key injected at index 1.
     */
    public void injectMasterKey() {
        //清除终端内所有密钥
        AppContext.deviceDao.cleanAllKeys(new EventListener.ClearAllKeysListener() {
            @Override
            public void isTimeout(boolean isTimeOut) {
                if (isTimeOut) {
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.device_out));
                    closeThisDelay();
                }
            }

            @Override
            public void isCleared(boolean isCleared) {
                if (isCleared) {
                    //注入加密的主密钥
                    AppContext.deviceDao.injectEncryptMasterKey(1, encMasterMsg, new EventListener.MasterKeyListener() {
                        @Override
                        public void isTimeout(boolean isTimeOut) {
                            if (isTimeOut) {
                                UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.device_out));
                                closeThisDelay();
                            }
                        }

                        @Override
                        public void injectMkResult(int mkIndex, boolean status) {
                            if (initing) {
                                // Success needs both the reported index 1 and a true status.
                                // Failures use UPDATE_ARGS_FAILED, so they appear as a parameter
                                // update failure with ":N11".
                                if (mkIndex == 1 && status) {
                                    startSignIn();
                                } else {
                                    UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, ":N11");
                                }
                            }

                        }
                    });
                } else {
                    UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, ":N12");
                }
            }
        });
    }

    private void startSignIn() {
        // 从终端读取批次号和流水号
        AppContext.deviceDao.readDataFromTerminal(0, 6, new EventListener.ReadDataListener() {
            @Override
            //处理从终端读取的数据(这里的data就是终端读取到数据
            public void readData(int status, String data) {
                if (status == 0 && data != null) {

                    AppContext.batchNo = data.substring(0, 6);
                    String systemNO = data.substring(6, data.length());

                    AppContext.systemTrackingNumber = MeTools.formatSystemTrackingNo(Integer.parseInt(systemNO));

                    // buildSigninData makes a blocking network call, so it runs on a new thread.
                    new Thread() {
                        @Override
                        public void run() {
                        	MeA.i("debug-6");
                            if (initing) {
                                buildSigninData();
                            }
                        }
                    }.start();
                } else {
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED);
                }
            }

            @Override
            public void isTimeout(boolean isTimeOut) {
                if (isTimeOut) {
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.device_out));
                    closeThisDelay();
                }
            }
        });
    }


    /**
     * 签到
     */
    public void buildSigninData() {
        try {
            // The sign-in message carries the trace and batch read from the device and the
            // terminal and store codes saved by updateArgs.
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

            // Encoded with a null second argument, and the resulting bytes are wrapped in the
            // transport request below.
            byte[] reqData = PosMessageEncoder.encoding(extendPayBean, null);

            // ------------------------------------------------------
            // 向服务器发起一个POS请求
            BusinessTransImpl businessTransImpl = new BusinessTransImpl();
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(reqData);
            MeA.i("debug-7"+requestTransBean.toString());
            ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);

            MeA.i("debug-8"+responseTransBean.toString());
            // Two response codes are checked: the transport code of the wrapper and then the code
            // inside the decoded 8583 reply.
            if ("00".equals(responseTransBean.responseCode)) {
                // 执行签到
                byte[] resData = responseTransBean.msg8583;
                MeA.i("resData length:" + resData.length);
                UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(resData, null);
                MeA.i("debug-9,responseCode:"+resUnionPayBean.getResponseCode());
                if ("00".equals(resUnionPayBean.getResponseCode())) {

                    // The switching data is split at half its length: the first half becomes the
                    // PIN key and the rest the MAC key. For example, 64 characters give 32 each,
                    // and with an odd length the MAC key gets the extra character.
                    responseBatchNo = resUnionPayBean.getBatchNo();
                    String switchData = resUnionPayBean.getSwitchingData();
                    MeA.i("switchData received");
                    int lenLength = switchData.length() / 2;
                    pinKey = switchData.substring(0, lenLength).toString();
                    macKey = switchData.substring(lenLength, switchData.length());

                    UIHelper.sendMsgToHandler(handler, SIGN_IN_SUCCESS);
                } else if ("97".equals(resUnionPayBean.getResponseCode()) || "96".equals(resUnionPayBean.getResponseCode())) {
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.bind_dev_delay10));
                } else if ("03".equals(resUnionPayBean.getResponseCode())){
                	AppContext.setSn(this, ""); //清理已经存在的SN
                	UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.init_sign_in_err_03));
                } else {
                	UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, ":N13#"+ resUnionPayBean.getResponseCode());
                }
            } else if ("01".equals(responseTransBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,getString(R.string.login_overdue));
            } else {
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, ":N14#"+responseTransBean.responseCode);
            }
        } catch (TimeOutException e) {
            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.network_not_connected));
        } catch (MacCheckException e) {
            // errorType 1 and any other errorType give the same two MAC messages as in updateArgs.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.error_phone_mac));//:MAC校验错
            } else {
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.error_msg_8583_mac));
            }
        } catch (Exception e) {
            // Other exceptions, such as a null response or reply, are reported as ":N15".
            MeA.e("fatal err:", e);
            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,":N15");
        }
    }

    private void setupViews() {
        initLabel = (TextView) findViewById(R.id.initialing_label);
        backBtn = (Button) findViewById(R.id.back);

        // Leaving clears initing first, so callbacks still pending from the device or network do
        // not move the flow on.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	initing = false;
                InitializationN38.this.finish();

            }
        });
    }

    /**
     * Clears initing so no later message changes the result. It swaps in the result layout and
     * looks the views up again, because the earlier references belong to the replaced layout.
     */
    private void initResultStatus(boolean isSuccess, String msg) {
    	initing = false;
        setContentView(R.layout.me_initialization_result_layout);
        backBtn = (Button) findViewById(R.id.back);
        initLabel = (TextView) findViewById(R.id.initialing_label);
        
        initLabel.setText(msg);
        
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InitializationN38.this.finish();
            }
        });

        //失败原因的键接操作
        if ((!isSuccess)) {
            // The underlined link appears only for a failure, and only if showLink was already set
            // before this call.
            if(showLink){
                TextView msgLink= (TextView) findViewById(R.id.initialing_failed_link);
                msgLink.setVisibility(View.VISIBLE);
                msgLink.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                msgLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens CommonWebShow with the extra type "changepwd".
                        Intent intent = new Intent(InitializationN38.this, CommonWebShow.class);
                        intent.putExtra("type","changepwd");
                        startActivity(intent);
                    }
                });
            }
        }

    }

    // 禁用音量键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed and do nothing. Back stops the flow by clearing initing before
        // finishing, just like the back button.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
        	initing = false;
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    
	@Override
	protected void onDestroy() {
		// Drops queued result messages and the delayed finish runnables so none run against a
		// destroyed activity.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
}
