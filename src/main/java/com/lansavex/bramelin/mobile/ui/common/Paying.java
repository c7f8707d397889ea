/*
 * Runs a settlement request and then a sign-in request that loads new working keys into the
 * attached card reader and updates the batch and trace numbers. onCreate calls paying(), which
 * checks the network and reader, starts a 60-second countdown and sends the settlement on a worker
 * thread; an accepted reply leads to startSignIn, whose reply is split into a PIN key and a MAC
 * key. updateWorkingKeys then branches on AppContext.getMeCurrDevizeType() into a chain of
 * asynchronous device callbacks that load the keys and then write the batch and trace numbers back
 * to the device. Outcomes reach the screen as codes posted to handler, which clears sending, stops
 * the countdown and shows the text through payedResult; while sending is true, back() refuses to
 * leave. generateMacWithPos lets the message encoder get a MAC from the current device, blocking
 * its caller until a callback fills oldMac.
 */
package com.lansavex.bramelin.mobile.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.welvimex.tech.api.dao.EventListener;

import com.dralero.lefumpos.MPOSControllerCallback;
import com.dralero.mpos.util.StringUtil;
import com.dspread.xpos.QPOSService;
import com.zaldalia.p27.lib.lefu.LoadMacKeyListener;
import com.zaldalia.p27.lib.lefu.LoadPinKeyListener;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.dornenex.pos.listener.SetUserDataListener;
import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.client.bean.request.RequestTransBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.lansavex.bramelin.mobile.client.business.BusinessTransImpl;
import com.lansavex.bramelin.mobile.client.core.TimeOutException;
import com.lansavex.bramelin.mobile.iso8583.ExtendPayBean;
import com.lansavex.bramelin.mobile.iso8583.InteractWithPos;
import com.lansavex.bramelin.mobile.iso8583.PosMessageDecoder;
import com.lansavex.bramelin.mobile.iso8583.PosMessageEncoder;
import com.lansavex.bramelin.mobile.iso8583.UnionPayBean;
import com.lansavex.bramelin.mobile.iso8583.utils.MacCheckException;
import com.lansavex.bramelin.mobile.iso8583.utils.TransType;
import com.lansavex.bramelin.mobile.qpos.QPOSUtil;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.newland.controller.Listener.DisperseWKeyListener;
import com.newland.controller.Listener.GetMACListener;
import com.newland.controller.Listener.SaveUserDataListener;
import com.newland.mtype.util.ISOUtils;
import com.whty.lfmposlib.listener.CalcMacListener;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

/**
 * Implements InteractWithPos so the settlement encoder can ask this screen for a device MAC; the
 * click listener only serves the back button.
 */
public class Paying extends Activity implements View.OnClickListener, InteractWithPos {

    /**
     * Codes posted to handler. Only DEVICE_ERROR, PAYED_SUCCESS, PAYED_FAILED, SIGN_IN_FAILED,
     * TIME_OUT, POS_STANDBY and the two MAC codes have cases there; OPERATE_SUCCESS,
     * OPERATE_FAILED and SIGN_IN_FAILED_NEED_MK reach the default branch, which still clears
     * sending and cancels the countdown but leaves the screen on its in-progress layout.
     */
    private static final int OPERATE_SUCCESS = 100;
    private static final int OPERATE_FAILED = -100;
    private static final int PAYED_SUCCESS = 1;
    private static final int PAYED_FAILED = -1;
    private static final int SIGN_IN_FAILED = -2;
    private static final int TIME_OUT = -3;
    private static final int POS_STANDBY = -5;
    private static final int MAC_ERROR_PHONE = -6;
    private static final int MAC_ERROR_MSG8583 = -7;

    private static final int SIGN_IN_FAILED_NEED_MK = -101;
    private static final int DEVICE_ERROR = -102;

    /**
     * Receives QPOS reader events for the Qpos device type; registered on AppContext.qpos in
     * onResume, it carries the MAC result, the work-key update result and the merchant-ID data
     * back to this screen.
     */
    private QPOSService.QPOSServiceListener listener = new MyQPOSServiceListener();

    /**
     * 控件
     */
    private RelativeLayout contentArea, countArea;
    private TextView title, countDownLabel, second;
    private ImageView payingLine;
    private Button backBtn;
    /**
     * Countdown shown while work is in flight; created in paying() and cancelled by handler,
     * payedResult and its own tick and finish callbacks.
     */
    private MyCountDown mc;

    /**
     * 从上一个画面传入的，用于组账单数据的域信息
     */
    private String domain48;

    /**
     * pinKey and macKey are the two halves of the switching data in the sign-in reply;
     * responseBatchNo is that reply's batch number, compared with AppContext.batchNo to decide
     * whether the trace number restarts or is incremented.
     */
    private String pinKey;
    private String macKey;
    private String responseBatchNo;

    /**
     * 交易是否正在进行
     */
    private boolean sending;

    /**
     * 初始化
     */
    private boolean initing = true;

    /**
     * First 32 hex characters of the processed MAC key, set in processSignIn and saved through
     * AppContext.setTck only after the Qpos reader reports a successful work-key update.
     */
    private String tck;

    private int injectMkNum = 1;

    /**
     * Starts at QPOS_STEP_GET_INIT; onQposIdResult restarts the settlement only when this equals
     * QPOS_STEP_GET_BATCN_NO, otherwise a QPOS ID reply only refreshes the batch and trace
     * numbers.
     */
    public QPOS_STEP qpos_step = QPOS_STEP.QPOS_STEP_GET_INIT;


    /**
     * Built with no Looper argument while the activity is constructed, so it runs on the main
     * thread; worker threads and device callbacks reach the UI only by posting codes here. Every
     * message first clears sending and cancels the countdown, even codes without a case.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            sending = false;
            if (mc != null) {
                mc.cancel();
            }
            switch (msg.what) {
                case DEVICE_ERROR:
                    // error_call_dev is formatted with an empty argument and the posted text, if
                    // any, is appended; for example an obj of ":F143" plus an error code shows the
                    // generic device-error text followed by ":F143" and that code.
                    String msg1 = getString(R.string.error_call_dev, "");
                    payedResult(msg1 + (msg.obj == null ? "" : (String) msg.obj));
                    break;
                case PAYED_SUCCESS:
                    payedResult(getString(R.string.payed_success));
                    break;
                case PAYED_FAILED:
                    // PAYED_FAILED and SIGN_IN_FAILED both show the posted text unchanged, or an
                    // empty line when no text was posted.
                    payedResult(msg.obj == null ? "" : (String) msg.obj);
                    break;
                case SIGN_IN_FAILED:
                    payedResult(msg.obj == null ? "" : (String) msg.obj);
                    break;
                // Network timeouts and device timeouts all end on this same message.
                case TIME_OUT:
                    payedResult(getString(R.string.error_code_68));
                    break;
                case POS_STANDBY:
                    payedResult(getString(R.string.pos_standby));
                    break;
                // Both MAC errors wrap a specific reason inside error_trade; which one is posted
                // depends on MacCheckException.errorType, where 1 selects the phone-side text.
                case MAC_ERROR_MSG8583:
                    payedResult(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                    break;
                case MAC_ERROR_PHONE:
                    payedResult(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                    break;
                default:
                    break;
            }
        }

        ;
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_paying_layout);
        setupViews();
        paying();
    }


    /**
     * 进行交易
     */
    private void paying() {
        if (MeTools.isNetAvail(this)) {// 判断网络是否正常
            if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38 && !AppContext.posExist) {
                sending = false;
                payedResult(getString(R.string.device_out));
            } else {
                mc = new MyCountDown(60 * 1000, 1 * 1000);
                mc.start();
                sending = true;
                new Thread() {
                    @Override
                    public void run() {
                        buildPayMsg();
                    }
                }.start();
            }
        } else {
            sending = false;
            payedResult(getString(R.string.network_not_connected));
        }
    }

    /**
     * Builds a SETTLE request from AppContext's trace, terminal, store and batch values plus
     * domain48, sends it and reads the reply. It runs on a worker thread because sending blocks;
     * every outcome, including exceptions, becomes either a handler message or a call to signIn().
     */
    private void buildPayMsg() {
        //1、组装交易bean
        ExtendPayBean extendPayBean = new ExtendPayBean();
        UnionPayBean unionPayBean = new UnionPayBean();

        extendPayBean.setTransType(TransType.SETTLE);
        unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);// 设置8583中 11 正在交易的流水号
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());//终端编号
        unionPayBean.setCardAcceptorId(AppContext.getStoreCode());//商户编号
        unionPayBean.setAdditionalData48(domain48);

        unionPayBean.setCurrencyCode("156");//货币代码,中国人民币
        unionPayBean.setMsgTypeCode("22");
        unionPayBean.setBatchNo(AppContext.batchNo);//批次号
        unionPayBean.setOperator("01 ");

        extendPayBean.setUnionPayBean(unionPayBean);
        MeA.i("extendPayBean--结算---" + extendPayBean);
        byte[] sendData = null;
        try {
            //2、编码报文
            sendData = PosMessageEncoder.encoding(extendPayBean, Paying.this);

            RequestTransBean requestTransBean = new RequestTransBean();

            // Device ID, login key, MAC key and operator code travel beside the encoded 8583
            // bytes; they are read from AppContext, not from the keys this screen receives at
            // sign-in.
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();

            A.e("field5--" + requestTransBean.field5 + "--operatorCode--" + requestTransBean.operatorCode);

            requestTransBean.setData(sendData);
            //调用发送请求的代码
            BusinessTransImpl businessTransImpl = new BusinessTransImpl();

            // Blocks until the server answers; TimeOutException and MacCheckException from sending
            // or decoding are sorted out by the catch blocks below.
            ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);
            // 9、解析数据
            if ("00".equals(responseTransBean.responseCode)) {
                UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(responseTransBean.msg8583, Paying.this);
                String filed48 = resUnionPayBean.getAdditionalData48();
                // Only the last character of field 48 decides the outcome: a value ending in "0"
                // or "1" continues to sign-in, any other ending fails with the text mapped from
                // the 8583 response code. An empty or null field 48 throws here and ends in the
                // generic Exception branch as PAYED_FAILED.
                String returnCode = filed48.substring(filed48.length() - 1, filed48.length());
                if ("0".equals(returnCode) || "1".equals(returnCode)) {
                    MeA.i("returnCode-结算---" + returnCode);
                    // A successful settlement does not end the screen: signIn() starts a second
                    // request and the countdown keeps running across it, so both requests share
                    // the 60 s budget.
                    signIn();
                } else {
                    String errorMsg = AppContext.mEMsgCodeMap.getByCode(
                            resUnionPayBean.getResponseCode(), CodeType.TRANS);
                    UIHelper.sendMsgToHandler(handler, PAYED_FAILED, errorMsg);
                }
            } else if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)) {
                MeA.e("PayingScreen-0");
                UIHelper.sendMsgToHandler(handler, PAYED_FAILED, getString(R.string.error_phone_mac));
            } else {
                MeA.e("PayingScreen-1" + "---responseTransBean.responseCode" + responseTransBean.responseCode);
                UIHelper.sendMsgToHandler(handler, PAYED_FAILED, getString(R.string.error_other_code));
            }
        } catch (TimeOutException e) {
            MeA.e("PayingScreen-2", e);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            MeA.e("PayingScreen-3", e);
            // errorType 1 is reported as a phone-side MAC error; every other value as an error in
            // the MAC of the 8583 message.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception e) {
            MeA.e("PayingScreen-4", e);
            UIHelper.sendMsgToHandler(handler, PAYED_FAILED, getString(R.string.error_other_code));
        }
    }

    /**
     * Binds the views payedResult later rewrites, makes this activity the back button's listener,
     * and reads the "domain48" extra, which is null when the intent has none.
     */
    private void setupViews() {
        contentArea = (RelativeLayout) findViewById(R.id.content);
        countArea = (RelativeLayout) findViewById(R.id.count_araa);
        title = (TextView) findViewById(R.id.title);
        payingLine = (ImageView) findViewById(R.id.line);
        countDownLabel = (TextView) findViewById(R.id.count_down);
        second = (TextView) findViewById(R.id.second);
        backBtn = (Button) findViewById(R.id.back);
        backBtn.setOnClickListener(this);
        domain48 = this.getIntent().getStringExtra("domain48");
    }

    /**
     * 签到
     */
    private void signIn() {
        new Thread() {
            @Override
            public void run() {
                sending = true;
                startSignIn();
            }
        }.start();
    }

    /**
     * 发送签到请求
     */
    private void startSignIn() {
        //1、组装交易bean
        ExtendPayBean extendPayBean = new ExtendPayBean();
        // Builds a SIGN_IN request with the same trace, terminal, store and batch values as the
        // settlement, message type "00" and network management code "001"; it is encoded with null
        // in place of this activity, so generateMacWithPos is not handed to the encoder.
        UnionPayBean unionPayBean = new UnionPayBean();

        extendPayBean.setTransType(TransType.SIGN_IN);
        String statNum = AppContext.systemTrackingNumber;
        unionPayBean.setSystemsTraceAuditNumber(statNum);// 设置8583中 11 正在交易的流水号
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());//终端编号
        unionPayBean.setCardAcceptorId(AppContext.getStoreCode());//商户编号
        unionPayBean.setMsgTypeCode("00");
        unionPayBean.setBatchNo(AppContext.batchNo);//批次号
        unionPayBean.setNetMngInfoCode("001");
        unionPayBean.setOperator("01 ");
        extendPayBean.setUnionPayBean(unionPayBean);
        byte[] reqData = null;
        try {
            //2、编码报文
            reqData = PosMessageEncoder.encoding(extendPayBean, null);

            //3、调用发送请求的代码
            BusinessTransImpl businessTransImpl = new BusinessTransImpl();

            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(reqData);
            ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);
            // 9、解析数据
            if ("00".equals(responseTransBean.responseCode)) {
                UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(responseTransBean.msg8583, null);
                String resopnseCode = resUnionPayBean.getResponseCode();
                // Two levels of status must both be "00": the outer transport code and the
                // response code inside the decoded 8583 message.
                if ("00".equals(resopnseCode)) {

                    responseBatchNo = resUnionPayBean.getBatchNo();//批次号

                    String switchData = resUnionPayBean.getSwitchingData();// 交换数据
                    // The switching data is cut into two halves, PIN key first. For an
                    // 80-character value pinKey gets characters 0 to 39 and macKey 40 to 79; with
                    // an odd length such as 81 the extra character goes to macKey, giving 40 and
                    // 41 characters.
                    int lenLength = switchData.length() / 2;
                    pinKey = switchData.substring(0, lenLength).toString();
                    macKey = switchData.substring(lenLength, switchData.length());

                    // Called on this worker thread; the per-device branches start their own
                    // threads or wait on callbacks, so this returns before any key is loaded.
                    updateWorkingKeys();
                } else {
                    String resCodeName = AppContext.mEMsgCodeMap.getByCode(resUnionPayBean.getResponseCode(), CodeType.TRANS);
                    // The reason text comes from mapping the inner response code through
                    // AppContext.mEMsgCodeMap with CodeType.TRANS.
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, resCodeName);
                }
            } else if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.error_phone_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.error_other_code));
            }
        } catch (TimeOutException e) {
            MeA.e("PayingScreen-5", e);
            handler.sendEmptyMessage(TIME_OUT);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);// 通知超时
        } catch (MacCheckException e) {
            MeA.e("PayingScreen-6", e);
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception e) {
            MeA.e("PayingScreen-7", e);
            // A sign-in exception is posted as PAYED_FAILED; on screen it looks the same as
            // SIGN_IN_FAILED, since both cases show the posted text.
            UIHelper.sendMsgToHandler(handler, PAYED_FAILED, getString(R.string.error_other_code));
        }
    }

    /**
     * 更新Ui
     */
    private void payedResult(String msg) {
        sending = false;
        AppContext.updateOrders = true;
        contentArea.setBackgroundResource(R.drawable.traded_success_bg);
        countArea.setVisibility(View.INVISIBLE);
        title.setVisibility(View.INVISIBLE);
        payingLine.setVisibility(View.INVISIBLE);

        countDownLabel.setText(msg);
        countDownLabel.setTextColor(Color.rgb(255, 108, 0));
        countDownLabel.setPadding(0, 0, 0, 50);
        backBtn.setVisibility(View.VISIBLE);
        if (mc != null) {
            mc.cancel();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                back();
                break;
        }
    }

    /**
     * While sending is true the user only gets a toast and stays; otherwise MeOrderScreen is
     * started and this activity finishes, so the paying screen does not stay on the back stack.
     */
    private void back() {
        if (sending) {
            MeTools.showToast(this, getString(R.string.trading));
        } else {
            startActivity(new Intent(this, MeOrderScreen.class));
            this.finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        switch (keyCode) {

            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                break;
            default:
                if (KeyEvent.KEYCODE_BACK == keyCode) {
                    back();// 退回上一个界面
                } else {
                    result = super.onKeyDown(keyCode, event);
                }
        }
        return result;
    }

    /**
     * Runs its callbacks on the main thread; each tick shows whole seconds left, e.g. 59 400 ms
     * left shows "59" because of integer division.
     */
    class MyCountDown extends CountDownTimer {


        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            second.setText("" + millisUntilFinished / 1000);
            // An N38 reader that disappears mid-flow ends the screen at the next tick with the
            // device_out message.
            if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38 && !AppContext.posExist) {
                payedResult(getString(R.string.device_out));
                if (mc != null) {
                    mc.cancel();
                }
            }
        }

        @Override
        public void onFinish() {
            if (mc != null) {
                mc.cancel();
            }
            payedResult(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
        }

    }

    /**
     * 将签到返回的工作密钥写入设备
     */
    protected void updateWorkingKeys() {
        if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
            if (AppContext.posExist) {
                // N38 loads the MAC key first, and only result code 0 moves on to injectPinkey.
                // Codes -4, -3 and -1 just clear sending without posting anything, so the screen
                // keeps counting down until the timer ends or the user leaves; other codes do
                // nothing.
                AppContext.deviceDao.injectKeyListener(1, 1, 3, 3,
                        macKey, new EventListener.KeyListener() {

                            @Override
                            public void isTimeout(boolean isTimeout) {
                                if (isTimeout) {
                                    UIHelper.sendMsgToHandler(handler, TIME_OUT);// 通知超时
                                }
                            }

                            @Override
                            public void injectKeyResult(int code) {
                                switch (code) {
                                    case -4:
                                        sending = false;
                                        break;
                                    case -3:
                                        sending = false;
                                        break;
                                    case -1:
                                        sending = false;
                                        break;
                                    case 0: //工作密钥写入成功
                                        injectPinkey();
                                        break;

                                }

                            }
                        });
            } else {
                payedResult(getString(R.string.device_out));
            }
        } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.M35 || AppContext.getMeCurrDevizeType() == MeDevizeType.LD18) {// 导入mac密钥
            // Each non-N38 branch runs its loader on a fresh thread and turns any exception thrown
            // while starting the device call into DEVICE_ERROR with no extra text.
            new Thread() {
                @Override
                public void run() {
                    try {
                        ldMacKeyAndPinKey();
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(handler, DEVICE_ERROR);
                    }

                }

            }.start();
        } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.C821) {// 导入mac密钥
            new Thread() {
                @Override
                public void run() {
                    try {
                        stMacKeyAndPinKey();
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(handler, DEVICE_ERROR);
                    }

                }

            }.start();
        } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.ME30) {// 导入mac密钥
            new Thread() {
                @Override
                public void run() {
                    try {
                        nlMacKeyAndPinKey();
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(handler, DEVICE_ERROR);
                    }

                }

            }.start();
        } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.TY) {// 导入mac密钥
            new Thread() {
                @Override
                public void run() {
                    try {
                        processTYSignIn();
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(handler, DEVICE_ERROR);

                    }

                }

            }.start();

        } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.MF) {// 导入mac密钥
            new Thread() {
                @Override
                public void run() {
                    try {
                        processMFSignIn();
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(handler, DEVICE_ERROR);

                    }

                }

            }.start();
        } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.Qpos) {// 导入mac密钥
            new Thread() {
                @Override
                public void run() {
                    try {
                        processSignIn();
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(handler, DEVICE_ERROR);

                    }

                }

            }.start();
        } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.IC) {
            // The IC and DL device types both go through processICSignIn.
            new Thread() {
                @Override
                public void run() {
                    try {
                        processICSignIn();
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(handler, DEVICE_ERROR);

                    }

                }

            }.start();
        }else if(AppContext.getMeCurrDevizeType() == MeDevizeType.DL){
            new Thread() {
                @Override
                public void run() {
                    try {
                        processICSignIn();
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(handler, DEVICE_ERROR);

                    }

                }

            }.start();
        }
    }

    /**
     * Loads the processed MAC key through AppContext.dlController with a first argument of 0. On
     * success, and only while initing is true, it continues with injectPinkey, the same PIN step
     * the N38 branch uses, which checks AppContext.posExist and talks to AppContext.deviceDao.
     * Other failures post SIGN_IN_FAILED with ":E10#" and the code.
     */
    protected void processICSignIn() {
        MeA.i("  ============ ============   zhixingdao processSignIn ");
        byte[] mac = keyProcess(macKey);
        AppContext.dlController.loadMacKey((byte) 0, mac,
                new LoadMacKeyListener() {
                    final long temp = System.currentTimeMillis();

                    @Override
                    public void onLoadMacKeySucc() {
                        MeA.i("导入mac密钥成功");
                        if (initing) {
                            injectPinkey();
                        }
                    }

                    @Override
                    public void onError(int errCode, String errDesc) {
                        MeA.i("导入mac密钥失败:" + errCode + "," + errDesc);
                        // These three codes post SIGN_IN_FAILED_NEED_MK, which has no handler
                        // case: the countdown stops and sending clears, but the screen stays on
                        // its in-progress layout with the back button hidden.
                        if ((51717 == errCode || 51714 == errCode
                                || 36357 == errCode)) {
                            UIHelper.sendMsgToHandler(handler,
                                    SIGN_IN_FAILED_NEED_MK);

                        } else {
                            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
                                    getString(R.string.error_call_dev, ":E10#")
                                            + errCode);
                        }
                    }
                });
    }

    /**
     * Loads the processed PIN key through AppContext.dlController; on success, while initing is
     * true, it continues with processBatchNo, the Qpos batch step. Errors are reported as in the
     * MAC step, with ":E11#" instead of ":E10#".
     */
    protected void icinjectPinkey() {
        MeA.i("  ============ ============   zhixingdao injectPinkey ");
        byte[] pin = keyProcess(pinKey);
        AppContext.dlController.loadPinKey((byte) 0, pin,
                new LoadPinKeyListener() {
                    long temp = System.currentTimeMillis();

                    @Override
                    public void onLoadPinKeySucc() {
                        MeA.i("导入Pin密钥成功");
                        if (initing) {
                            processBatchNo();
                        }
                    }

                    @Override
                    public void onError(int errCode, String errDesc) {
                        MeA.i("导入Pin密钥失败:" + errCode + "," + errDesc);
                        if (51717 == errCode || 51714 == errCode
                                || 36357 == errCode) {
                            UIHelper.sendMsgToHandler(handler,
                                    SIGN_IN_FAILED_NEED_MK);
                        } else {
                            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
                                    getString(R.string.error_call_dev, ":E11#")
                                            + errCode);
                        }
                    }
                });

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (AppContext.qpos != null && listener != null)
            AppContext.qpos.initListener(listener);
    }

    /**
     * C821 path: both keys are decoded from hex as they are, without keyProcess, and loaded in one
     * disperseWKey call; success goes straight to operateBatchNo, failure posts SIGN_IN_FAILED
     * with a "C821E01:" prefix.
     */
    protected void stMacKeyAndPinKey() {
        byte[] mak = StringUtil.hexStr2Bytes(macKey);
        byte[] pik = StringUtil.hexStr2Bytes(pinKey);

        AppContext.controller.disperseWKey(0x00, null, mak, pik,
                new MPOSControllerCallback() {

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        MeA.i("导入mac密钥失败:" + errorCode + "," + errorMsg);

                        UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "C821E01:" + getString(R.string.error_msg_8583_mac));
                    }

                    @Override
                    public void onDisperseWKSuc() {
                        MeA.i("导入密钥成功");
                        operateBatchNo();
                    }
                });
    }

    /**
     * ME30 path: both keys, decoded from hex as they are, go in one disperseWKey call with the
     * fixed arguments 1, 3 and 2. eventId 0 continues to operateBatchNo; any other eventId is
     * looked up with CodeType.NL for the log only and posted as SIGN_IN_FAILED with "ME30E01:".
     */
    protected void nlMacKeyAndPinKey() {
        byte[] macKeyAndKCV = ISOUtils.hex2byte(macKey);
        byte[] pinKeyAndKCV = ISOUtils.hex2byte(pinKey);
        AppContext.newLandPos.disperseWKey(macKeyAndKCV, pinKeyAndKCV,
                1, 3, 2,
                new DisperseWKeyListener() {

                    @Override
                    public void result(int eventId) {
                        if (eventId == 0) {
                            MeA.i("导入密钥成功");
                            operateBatchNo();
                        } else {
                            MeA.i("导入密钥失败:"
                                    + AppContext.mEMsgCodeMap.getByCode(
                                    eventId, CodeType.NL));

                            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "ME30E01:" + getString(R.string.error_msg_8583_mac));
                        }
                    }
                });

    }

    /**
     * M35/LD18 path, step one: the processed MAC key is loaded, then ldPinkey loads the PIN key
     * and calls operateBatchNo. Failures in either step post the same "M35E01:" SIGN_IN_FAILED
     * text.
     */
    protected void ldMacKeyAndPinKey() {
        byte[] mac = keyProcess(macKey);
        AppContext.landiMPOS.loadMacKey((byte) 0, mac,
                new BasicReaderListeners.LoadMacKeyListener() {

                    @Override
                    public void onError(int errCode, String errDesc) {
                        MeA.i("导入mac密钥失败:" + errCode + "," + errDesc);
                        UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "M35E01:" + getString(R.string.error_msg_8583_mac));
                    }

                    @Override
                    public void onLoadMacKeySucc() {
                        MeA.i("导入mac密钥成功");
                        ldPinkey();
                    }

                });
    }

    /**
     * MF path: loads the processed MAC key through AppContext.mfapi; on success, while initing is
     * true, it continues with TYinjectPinkey, which loads the PIN key through AppContext.lfMposApi
     * and then runs processTYBatchNo. Error codes are handled as in the other MAC steps.
     */
    protected void processMFSignIn() {
        byte[] mac = keyProcess(macKey);
        AppContext.mfapi.MfloadMacKey((byte) 0, mac,
                new com.mf.mpos.lefu.LoadMacKeyListener() {

                    @Override
                    public void onLoadMacKeySucc() {
                        MeA.i("导入mac密钥成功");
                        if (initing) {
                            TYinjectPinkey();
                        }

                    }

                    @Override
                    public void onError(int errCode, String errDesc) {
                        MeA.i("导入mac密钥失败:" + errCode + "," + errDesc);
                        if ((51717 == errCode || 51714 == errCode
                                || 36357 == errCode)) {
                            UIHelper.sendMsgToHandler(handler,
                                    SIGN_IN_FAILED_NEED_MK);
                        } else {
                            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
                                    getString(R.string.error_call_dev, ":E10#")
                                            + errCode);
                        }
                    }


                });
    }

    /**
     * TY path: MAC key through AppContext.lfMposApi, then TYinjectPinkey, then processTYBatchNo;
     * this chain never passes through operateBatchNo.
     */
    protected void processTYSignIn() {
        byte[] mac = keyProcess(macKey);
        AppContext.lfMposApi.TYMposLoadMacKey((byte) 0, mac, new com.whty.lfmposlib.listener.LoadMacKeyListener() {

            @Override
            public void onLoadMacKeySucc() {
                MeA.i("导入mac密钥成功");
                if (initing) {
                    TYinjectPinkey();
                }
            }

            @Override
            public void onError(int errCode, String errDesc) {
                MeA.i("导入mac密钥失败:" + errCode + "," + errDesc);
                if ((51717 == errCode || 51714 == errCode
                        || 36357 == errCode)) {
                    UIHelper.sendMsgToHandler(handler,
                            SIGN_IN_FAILED_NEED_MK);
                } else {
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
                            getString(R.string.error_call_dev, ":E10#")
                                    + errCode);
                }
            }

        });
    }

    /**
     * 处理交易中批次
     */
    public void processTYBatchNo() {
        // A batch number different from the sign-in reply starts a new batch: the trace resets to
        // "000001", AppContext.batchNo takes the reply's value and writeBatchNo stores the batch,
        // then the trace. An unchanged batch increments the trace instead, e.g. "000041" parses to
        // 41, becomes 42 and is formatted by MeTools.formatSystemTrackingNo before only the trace
        // is written. AppContext.batchNo must be non-null and the trace must parse as an int.
        if (!AppContext.batchNo.equals(responseBatchNo)) {
            AppContext.systemTrackingNumber = "000001";
            AppContext.batchNo = responseBatchNo;
            writeBatchNo(responseBatchNo);
        } else {
            AppContext.systemTrackingNumber = MeTools.formatSystemTrackingNo(Integer.parseInt(AppContext.systemTrackingNumber) + 1);
            writeSystemNo(AppContext.systemTrackingNumber);
        }
    }

    /**
     * Loads the processed PIN key through AppContext.lfMposApi; success, while initing is true,
     * runs processTYBatchNo. Error handling matches the MAC step, with ":E11#" in the text.
     */
    protected void TYinjectPinkey() {
        byte[] pin = keyProcess(pinKey);
        AppContext.lfMposApi.TYMposLoadPinKey((byte) 0, pin, new com.whty.lfmposlib.listener.LoadPinKeyListener() {

            @Override
            public void onLoadPinKeySucc() {
                MeA.i("导入Pin密钥成功");
                if (initing) {
                    processTYBatchNo();
                }
            }

            @Override
            public void onError(int errCode, String errDesc) {
                MeA.i("导入Pin密钥失败:" + errCode + "," + errDesc);
                if (51717 == errCode || 51714 == errCode
                        || 36357 == errCode) {
                    UIHelper.sendMsgToHandler(handler,
                            SIGN_IN_FAILED_NEED_MK);
                } else {
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
                            getString(R.string.error_call_dev, ":E11#")
                                    + errCode);
                }
            }

        });
    }

    /**
     * Second M35/LD18 step: the processed PIN key is loaded with a first argument of 0, and only
     * its success callback moves on to operateBatchNo.
     */
    protected void ldPinkey() {
        byte[] pin = keyProcess(pinKey);
        AppContext.landiMPOS.loadPinKey((byte) 0, pin,
                new BasicReaderListeners.LoadPinKeyListener() {

                    @Override
                    public void onError(int errCode, String errDesc) {
                        MeA.i("导入Pin密钥失败:" + errCode + "," + errDesc);
                        UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "M35E01:" + getString(R.string.error_msg_8583_mac));

                    }

                    @Override
                    public void onLoadPinKeySucc() {
                        MeA.i("导入Pin密钥成功");
                        operateBatchNo();
                    }

                });

    }

    /**
     * Loads pinKey unprocessed through AppContext.deviceDao with arguments 1, 1, 2, 2, where the
     * N38 MAC key used 1, 1, 3, 3. Code 0 continues to operateBatchNo; -4, -3 and -1 only clear
     * sending. If AppContext.posExist is false, PAYED_FAILED with the device_out text is posted
     * instead.
     */
    protected void injectPinkey() {
        if (AppContext.posExist) {
            AppContext.deviceDao.injectKeyListener(1, 1,
                    2, 2, pinKey,
                    new EventListener.KeyListener() {

                        @Override
                        public void isTimeout(boolean isTimeout) {
                            if (isTimeout) {
                                UIHelper.sendMsgToHandler(handler, TIME_OUT);// 通知UI请求超时
                            }
                        }

                        @Override
                        public void injectKeyResult(int code) {
                            switch (code) {
                                case -4:
                                    sending = false;
                                    break;
                                case -3:
                                    sending = false;
                                    break;
                                case -1:
                                    sending = false;
                                    break;
                                case 0: //工作密钥写入成功
                                    operateBatchNo();
                                    break;

                            }
                        }
                    });
        } else {
            UIHelper.sendMsgToHandler(handler, PAYED_FAILED, getString(R.string.device_out));
        }
    }

    /**
     * 处理交易中批次
     */
    public void operateBatchNo() {

        // Reached after the key loads in ldPinkey, stMacKeyAndPinKey, nlMacKeyAndPinKey and
        // injectPinkey. Each device block applies the same rule (a new batch from the reply resets
        // the trace to "000001", an unchanged batch increments it) and then writes through that
        // device's own method; the checks are separate ifs, so only the block matching
        // AppContext.getMeCurrDevizeType() acts. An absent N38 reader ends the screen instead.
        if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38 && !AppContext.posExist) {
            payedResult(getString(R.string.device_out));
        } else {
            //处理流水号与批次号--M35--开始
            if (AppContext.getMeCurrDevizeType() == MeDevizeType.M35 || AppContext.getMeCurrDevizeType() == MeDevizeType.LD18) {
                if (!AppContext.batchNo.equals(responseBatchNo)) {
                    AppContext.systemTrackingNumber = "000001";
                    AppContext.batchNo = responseBatchNo;
                    ldWriteBatchNo(responseBatchNo);
                } else {
                    AppContext.systemTrackingNumber = MeTools.formatSystemTrackingNo(Integer.parseInt(AppContext.systemTrackingNumber) + 1);
                    ldWriteSystemNo(AppContext.systemTrackingNumber);
                }


            }
            if (AppContext.getMeCurrDevizeType() == MeDevizeType.TY) {
                if (!AppContext.batchNo.equals(responseBatchNo)) {
                    AppContext.systemTrackingNumber = "000001";
                    AppContext.batchNo = responseBatchNo;
                    writeBatchNo(responseBatchNo);
                } else {
                    AppContext.systemTrackingNumber = MeTools.formatSystemTrackingNo(Integer.parseInt(AppContext.systemTrackingNumber) + 1);
                    writeSystemNo(AppContext.systemTrackingNumber);
                }
            }

            if (AppContext.getMeCurrDevizeType() == MeDevizeType.MF) {
                if (!AppContext.batchNo.equals(responseBatchNo)) {
                    AppContext.systemTrackingNumber = "000001";
                    AppContext.batchNo = responseBatchNo;
                    mfWriteBatchNo(responseBatchNo);
                } else {
                    AppContext.systemTrackingNumber = MeTools.formatSystemTrackingNo(Integer.parseInt(AppContext.systemTrackingNumber) + 1);
                    mfWriteSystemNo(AppContext.systemTrackingNumber);
                }

            } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38
                    || AppContext.getMeCurrDevizeType() == MeDevizeType.C821
                    || AppContext.getMeCurrDevizeType() == MeDevizeType.ME30) {
                //结算调用签到流程相同，主要是更新批次与流水
                if (!AppContext.batchNo.equals(responseBatchNo)) {
                    AppContext.systemTrackingNumber = "000001";
                    AppContext.batchNo = responseBatchNo;
                } else {
                    AppContext.systemTrackingNumber = MeTools.formatSystemTrackingNo(Integer.parseInt(AppContext.systemTrackingNumber) + 1);
                }


                // N38, C821 and ME30 store batch and trace as one string, batch first: batch
                // "000123" and trace "000045" give "000123000045".
                if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {//转码写入流水号与批次号
                    n38writeBatchNoSysNo(AppContext.batchNo + AppContext.systemTrackingNumber);


                } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.C821) {
                    writeBatchNoSysNo(AppContext.batchNo + AppContext.systemTrackingNumber);
                } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.ME30) {
                    nlWriteBatchNoSysNo(AppContext.batchNo + AppContext.systemTrackingNumber);
                }
            }

            if (AppContext.getMeCurrDevizeType() == MeDevizeType.Qpos) {
                if (!AppContext.batchNo.equals(responseBatchNo)) {
                    AppContext.systemTrackingNumber = "000001";
                    AppContext.batchNo = responseBatchNo;
                    qposwriteBatchNo(responseBatchNo);
                } else {
                    AppContext.systemTrackingNumber = MeTools.formatSystemTrackingNo(Integer.parseInt(AppContext.systemTrackingNumber) + 1);
                    qposwriteBatchNo(AppContext.systemTrackingNumber);
                }
            }

            if (AppContext.getMeCurrDevizeType() == MeDevizeType.IC) {
                icProcessBachNum();
            }

        }

    }

    /**
     * Same batch rule for the IC reader: a new batch writes the batch with first argument 0 and
     * then, from that write's success callback, the trace with 1; an unchanged batch writes only
     * the incremented trace.
     */
    public void icProcessBachNum() {
        if (!AppContext.batchNo.equals(responseBatchNo)) {
            AppContext.systemTrackingNumber = "000001";
            AppContext.batchNo = responseBatchNo;
            icwriteBatchNo(responseBatchNo);
        } else {
            AppContext.systemTrackingNumber = MeTools.formatSystemTrackingNo(Integer.parseInt(
                    AppContext.systemTrackingNumber) + 1);
            icwriteSystemNo(AppContext.systemTrackingNumber);
        }
    }

    /**
     * Failure posts OPERATE_FAILED, which has no handler case, so its text is never shown; success
     * chains into the trace write.
     */
    private void icwriteBatchNo(String responseBatchNo2) {
        AppContext.AcApi.acI21bSetUserData(0, responseBatchNo2, new SetUserDataListener() {


            @Override
            public void onError(int errCode, String errDesc) {
                MeA.i("保存批次号失败errCode:" + errCode + ",errDesc:" + errDesc);
                UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E13#") + errCode + "  :  " + errDesc);
            }

            @Override
            public void onSetUserDataSucc() {
                MeA.i("保存批次号成功");
                icwriteSystemNo(AppContext.systemTrackingNumber);
            }
        }, 6 * 1000);
    }

    /**
     * The success of this trace write is what finally posts PAYED_SUCCESS for the IC reader;
     * failure posts PAYED_FAILED with ":E14#", the code and the description.
     */
    private void icwriteSystemNo(String systemTrackingNumber) {
        AppContext.AcApi.acI21bSetUserData(1, systemTrackingNumber, new SetUserDataListener() {


            @Override
            public void onError(int errCode, String errDesc) {
                MeA.i("12保存流水号失败errCode:" + errCode + ",errDesc:" + errDesc);
                UIHelper.sendMsgToHandler(handler, PAYED_FAILED, getString(R.string.error_call_dev, ":E14#") + errCode + " : " + errDesc);
            }

            @Override
            public void onSetUserDataSucc() {
                MeA.i("1保存流水号成功");
                UIHelper.sendMsgToHandler(handler, PAYED_SUCCESS);
            }
        }, 6 * 1000);


    }

    /**
     * N38 --写入批次号与流水号
     *
     * @param batchNoSysNo
     */
    private void n38writeBatchNoSysNo(final String batchNoSysNo) {
        // writeBytes with -1 posts nothing, leaving the countdown to end the screen; any other
        // length posts PAYED_SUCCESS. A timeout posts DEVICE_ERROR with the device_out text
        // appended to the device-error message.
        AppContext.deviceDao.writeDataToTerminal(0x00, batchNoSysNo, new EventListener.WriteDataListener() {

            @Override
            public void writeBytes(int length) {
                //返回结果为-1表示操作错误
                if (length != -1) {
                    MeA.i(" write system tracking number and batch number to pos successfully ! ");
                    UIHelper.sendMsgToHandler(handler, PAYED_SUCCESS);
                }
            }

            @Override
            public void isTimeout(boolean isTimeout) {
                if (isTimeout) {

                    UIHelper.sendMsgToHandler(handler, DEVICE_ERROR, getString(R.string.device_out));
                }

            }


        });
    }

    /**
     * C821 --写入批次号与流水号
     *
     * @param formatBatchNoSysNo
     */
    private void writeBatchNoSysNo(String formatBatchNoSysNo) {
        // Stores the combined batch-and-trace string through setUserDefinedDataOne; failure posts
        // DEVICE_ERROR with ":F143" and the code, success posts PAYED_SUCCESS.
        AppContext.controller.setUserDefinedDataOne(formatBatchNoSysNo, new MPOSControllerCallback() {

            @Override
            public void onError(int errCode, String errDesc) {
                MeA.i("121保存流水号失败errCode:" + errCode + ",errDesc:" + errDesc);
                UIHelper.sendMsgToHandler(handler, DEVICE_ERROR, ":F143" + errCode);
            }

            @Override
            public void onSetDataOneSuc() {
                MeA.i("更新批次号+流水号，成功");
                UIHelper.sendMsgToHandler(handler, PAYED_SUCCESS);
            }

        });
    }

    /**
     * ME30 --写入批次号与流水号
     *
     * @param formatBatchNoSysNo
     */
    private void nlWriteBatchNoSysNo(String formatBatchNoSysNo) {
        // Saves the combined string with first argument 1; eventId 0 posts PAYED_SUCCESS, anything
        // else DEVICE_ERROR with ":D142" and the eventId.
        AppContext.newLandPos.saveUserData(1, formatBatchNoSysNo, new SaveUserDataListener() {

            @Override
            public void result(int eventId) {
                if (eventId == 0) {
                    MeA.i("更新批次号+流水号，成功");
                    UIHelper.sendMsgToHandler(handler, PAYED_SUCCESS);
                } else {
                    MeA.i("121保存流水号失败eventId:"
                            + AppContext.mEMsgCodeMap.getByCode(eventId, CodeType.NL));
                    UIHelper.sendMsgToHandler(handler, DEVICE_ERROR, ":D142" + eventId);
                }
            }
        });
    }

    /**
     * Writes the batch with first argument 0 and, on success, the trace with 1 through
     * ldWriteSystemNo, which reads AppContext.systemTrackingNumber when the callback runs; the two
     * writes post DEVICE_ERROR with different fixed suffixes, "9980" and "99850".
     */
    private void ldWriteBatchNo(String formatBatchNo) {
        AppContext.landiMPOS.setUserData(0, formatBatchNo, new BasicReaderListeners.SetUserDataListener() {

            @Override
            public void onSetUserDataSucc() {
                MeA.i("保存批次号成功");
                ldWriteSystemNo(AppContext.systemTrackingNumber);
            }

            @Override
            public void onError(int errCode, String errDesc) {
                MeA.i("保存批次号失败errCode:" + errCode + ",errDesc:" + errDesc);
                UIHelper.sendMsgToHandler(handler, DEVICE_ERROR, "M35E01:9980");
            }
        }, 6 * 1000);

    }

    private void ldWriteSystemNo(String systemNo) {
        AppContext.landiMPOS.setUserData(1, systemNo, new BasicReaderListeners.SetUserDataListener() {

            @Override
            public void onSetUserDataSucc() {
                MeA.i("11保存流水号成功");
                UIHelper.sendMsgToHandler(handler, PAYED_SUCCESS);
            }

            @Override
            public void onError(int errCode, String errDesc) {
                MeA.i("22保存流水号失败errCode:" + errCode + ",errDesc:" + errDesc);
                UIHelper.sendMsgToHandler(handler, DEVICE_ERROR, "M35E01:99850");
            }

        }, 6 * 1000);
    }

    /**
     * TY: once the batch is written, the trace write follows, and that write reports
     * PAYED_SUCCESS or PAYED_FAILED.
     */
    private void writeBatchNo(String formatBatchNo) {
        // A failed batch write posts OPERATE_FAILED, which has no handler case, so only the
        // countdown stops and no message appears.
        AppContext.lfMposApi.TYMposSetUserData(0, formatBatchNo, new com.whty.lfmposlib.listener.SetUserDataListener() {

            @Override
            public void onSetUserDataSucc() {
                MeA.i("保存批次号成功");
                writeSystemNo(AppContext.systemTrackingNumber);
            }

            @Override
            public void onError(int errCode, String errDesc) {
                MeA.i("12保存流水号失败errCode:" + errCode + ",errDesc:" + errDesc);
                UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E14#") + errCode);
            }
        }, 6 * 1000);
    }

    /**
     * On success this starts the trace write through writeSystemNo, which goes through
     * AppContext.lfMposApi, and posts PAYED_SUCCESS at once without waiting for that write's
     * callback. Failure posts OPERATE_FAILED.
     */
    private void mfWriteBatchNo(String formatBatchNo) {
        AppContext.mfapi.MfsetUserData(0, formatBatchNo, new com.mf.mpos.lefu.SetUserDataListener() {

            @Override
            public void onSetUserDataSucc() {
                MeA.i("保存批次号成功");
                writeSystemNo(AppContext.systemTrackingNumber);
                UIHelper.sendMsgToHandler(handler, PAYED_SUCCESS);
            }

            @Override
            public void onError(int errCode, String errDesc) {
                MeA.i("12保存流水号失败errCode:" + errCode + ",errDesc:" + errDesc);
                UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E14#") + errCode);
            }
        }, 6 * 1000);
    }

    /**
     * Stores batch and trace in the reader's merchant ID: the argument, then the current trace,
     * then "000", e.g. "000123" + "000045" + "000" = "000123000045000", which matches the slicing
     * in onQposIdResult. The string is sent as the hex of its bytes with a second argument of 5;
     * no result is read here, outcomes arrive only through listener callbacks.
     */
    private void qposwriteBatchNo(String formatBatchNo) {
        String merchantId = formatBatchNo + AppContext.systemTrackingNumber + "" + "000";
        AppContext.qpos.setMerchantID(QPOSUtil.byteArray2Hex(merchantId.getBytes()), 5);
    }

    /**
     * Success posts OPERATE_SUCCESS and failure OPERATE_FAILED; neither has a handler case, so the
     * screen only stops its countdown and clears sending.
     */
    private void mfWriteSystemNo(String systemNo) {
        AppContext.mfapi.MfsetUserData(1, systemNo, new com.mf.mpos.lefu.SetUserDataListener() {

            @Override
            public void onSetUserDataSucc() {
                MeA.i("1保存流水号成功");
                UIHelper.sendMsgToHandler(handler, OPERATE_SUCCESS);
            }

            @Override
            public void onError(int errCode, String errDesc) {
                MeA.i("保存批次号失败errCode:" + errCode + ",errDesc:" + errDesc);
                UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E13#") + errCode);

            }

        }, 6 * 1000);
    }

    /**
     * Writes the trace with first argument 1 through AppContext.lfMposApi; reached from both the
     * TY and the MF batch writes, and its callbacks post PAYED_SUCCESS or PAYED_FAILED.
     */
    private void writeSystemNo(String systemNo) {
        AppContext.lfMposApi.TYMposSetUserData(1, systemNo, new com.whty.lfmposlib.listener.SetUserDataListener() {

            @Override
            public void onSetUserDataSucc() {
                MeA.i("1保存流水号成功");
                UIHelper.sendMsgToHandler(handler, PAYED_SUCCESS);
            }

            @Override
            public void onError(int errCode, String errDesc) {
                MeA.i("保存批次号失败errCode:" + errCode + ",errDesc:" + errDesc);
                UIHelper.sendMsgToHandler(handler, PAYED_FAILED, getString(R.string.error_call_dev, ":E13#") + errCode);

            }

        }, 6 * 1000);
    }

    /**
     * oldMac is written by device callbacks on other threads. mac is the value generateMacWithPos
     * returns; both are cleared when a new call starts.
     */
    private String oldMac = null;
    private String mac = null;

    @Override
    public String generateMacWithPos(String macXORSource) {
        mac = null;
        oldMac = null;
        if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
            // N38 takes the hex source as is with argument 3; a timeout posts TIME_OUT, which ends
            // the screen while the loop below keeps waiting.
            AppContext.deviceDao.getMACValue(macXORSource, 3, new EventListener.MacListener() {


                @Override
                public void isTimeout(boolean isTimeout) {
                    if (isTimeout) {
                        UIHelper.sendMsgToHandler(handler, TIME_OUT);// 通知超时
                    }
                }


                @Override
                public void getMacValue(final String macValue) {
                    oldMac = macValue;
                    MeA.i("call back oldMac" + oldMac);
                }

            });
        } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.M35 || AppContext.getMeCurrDevizeType() == MeDevizeType.LD18) {
            // Sixteen '0' hex characters are appended before decoding, adding 8 zero bytes: a
            // 16-character source becomes 32 characters, i.e. 16 bytes. The M35/LD18, TY, MF, IC
            // and DL branches pad the same way; N38, C821, ME30 and Qpos do not.
            byte[] temp = MeTools.hexString2ByteArray(macXORSource + "0000000000000000");
            AppContext.landiMPOS.calculateMac(temp, new BasicReaderListeners.CalcMacListener() {

                @Override
                public void onError(int errCode, String errDesc) {
                    MeA.i("计算mac失败:" + errCode + "," + errDesc);

                }

                @Override
                public void onCalcMacSucc(byte[] mac) {
                    try {
                        // Every Java platform must support US-ASCII, so this catch is not reached
                        // in practice; the device's MAC bytes are read as text one byte per
                        // character.
                        oldMac = new String(mac, "US-ASCII");
                    } catch (UnsupportedEncodingException e) {
                    }
                    MeA.i("get mac:" + oldMac);
                }
            });

        } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.C821) {
            byte[] maxSrc = StringUtil.hexStr2Bytes(macXORSource);
            AppContext.controller.calMac(0x00, maxSrc, new MPOSControllerCallback() {

                @Override
                public void onError(int errCode, String errDesc) {
                    MeA.i("计算mac失败:" + errCode + "," + errDesc);

                }

                @Override
                public void onCalMACSuc(byte[] mac) {
                    try {
                        oldMac = new String(mac, "US-ASCII");
                    } catch (UnsupportedEncodingException e) {
                    }
                    MeA.i("get mac:" + oldMac);

                }
            });

        } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.ME30) {
            AppContext.newLandPos.getMAC(macXORSource, new GetMACListener() {

                @Override
                public void result(String mac, int eventId) {
                    if (eventId == 0) {
                        oldMac = mac;
                        MeA.i("get mac:" + oldMac);
                    } else {
                        MeA.i("计算mac失败:"
                                + AppContext.mEMsgCodeMap.getByCode(eventId, CodeType.NL));
                    }
                }
            });

        } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.TY) {
            AppContext.lfMposApi.TYMposCalculateMac(MeTools.hexString2ByteArray(macXORSource + "0000000000000000"), new CalcMacListener() {

                @Override
                public void onCalcMacSucc(byte[] mac) {
                    try {
                        oldMac = new String(mac, "US-ASCII");
                    } catch (UnsupportedEncodingException e) {
                    }
                    MeA.i("get mac:" + oldMac);
                }

                @Override
                public void onError(int errCode, String errDesc) {
                    MeA.i("计算mac失败:" + errCode + "," + errDesc);
                }
            });
        } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.MF) {
            AppContext.mfapi.MfcalculateMac(MeTools.hexString2ByteArray(macXORSource + "0000000000000000"),
                    new com.mf.mpos.lefu.CalcMacListener() {

                        @Override
                        public void onCalcMacSucc(byte[] mac) {
                            try {
                                oldMac = new String(mac, "US-ASCII");
                            } catch (UnsupportedEncodingException e) {

                            }
                            MeA.i("get mac:" + oldMac);
                        }

                        @Override
                        public void onError(int errCode, String errDesc) {
                            MeA.i("计算mac失败:" + errCode + "," + errDesc);
                        }
                    });
        } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.Qpos) {
            // Qpos: the hex source is decoded, passed through QPOSUtil.ecb and re-encoded as hex
            // for calcMacSingleAll with argument 5. The result comes back in
            // MyQPOSServiceListener.onRequestCalculateMac, which needs listener registered on
            // AppContext.qpos by onResume.
            byte[] bs = MeTools.hexString2ByteArray(macXORSource);
            MeA.e("generateMacWithPos: " + QPOSUtil.byteArray2Hex(bs));
            byte[] ecb = QPOSUtil.ecb(bs);
            MeA.e("ecb: " + QPOSUtil.byteArray2Hex(ecb));
            AppContext.qpos.calcMacSingleAll(QPOSUtil.byteArray2Hex(ecb), 5);
        } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.IC) {
            AppContext.AcApi.acI21bCalculateMac(MeTools.hexString2ByteArray(macXORSource + "0000000000000000"), new com.dornenex.pos.listener.CalcMacListener() {

                @Override
                public void onCalcMacSucc(byte[] mac) {
                    try {
                        oldMac = new String(mac, "US-ASCII");
                    } catch (UnsupportedEncodingException e) {
                    }
                    MeA.i("get mac:" + oldMac);

                }

                @Override
                public void onError(int errCode, String errDesc) {
                    MeA.i("计算mac失败:" + errCode + "," + errDesc);

                }
            });
        } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.DL) {
            AppContext.dlController.calculateMac(MeTools.hexString2ByteArray(macXORSource + "0000000000000000"), new com.zaldalia.p27.lib.lefu.CalcMacListener() {
                @Override
                public void onCalcMacSucc(byte[] mac) {
                    try {
                        oldMac = new String(mac, "US-ASCII");
                    } catch (UnsupportedEncodingException e) {
                    }
                    MeA.i("get mac:" + oldMac);
                }

                @Override
                public void onError(int errCode, String errDesc) {
                    MeA.i("计算mac失败:" + errCode + "," + errDesc);

                }
            });
        }


        // 轮询等待设备回调给出新的mac，被中断时不计入次数
        int i = 0;
        // Waits for a device callback to publish a MAC into oldMac, at 200 ms per counted pass and
        // at most 101 counted passes, so about 20.2 s. If nothing arrives, null is returned.
        while (i <= 100) {
            try {
                Thread.sleep(200);
                MeA.i("sleep oldMac:----" + oldMac + "-----,mac:---" + mac);
                // Both values are cleared before the request, so any result ends the wait.
                if (oldMac != null) {
                    mac = oldMac;
                    break;
                }
                i++;
            } catch (InterruptedException e) {
            }
        }
        MeA.i("generate mac: " + mac);
        return mac;
    }

    /**
     * Inserts sixteen '0' hex characters after the first 16 characters of rawKey and decodes the
     * result. A 40-character key becomes 16 + 16 + 24 = 56 characters, i.e. 28 bytes. rawKey must
     * have at least 16 characters, otherwise substring throws.
     */
    private byte[] keyProcess(String rawKey) {
        String end = "0000000000000000";
        String head = rawKey.substring(0, 16);
        String tail = rawKey.substring(16, rawKey.length());
        StringBuilder key = new StringBuilder(head);
        key.append(end);
        key.append(tail);
        MeA.i("rawKey length:" + key.length());
        return MeTools.hexString2ByteArray(key.toString());
    }

    @Override
    protected void onDestroy() {
        handler = null;
        super.onDestroy();
    }

    /**
     * Only a few callbacks act: onRequestCalculateMac feeds generateMacWithPos, onQposIdResult
     * reloads batch and trace, onRequestUpdateWorkKeyResult continues the Qpos sign-in and
     * onSetParamsResult posts the final result; apart from onError, the other methods have empty
     * bodies.
     */
    class MyQPOSServiceListener implements QPOSService.QPOSServiceListener {

        @Override
        public void onRequestWaitingUser() {

        }

        @Override
        public void onRequestTransactionResult(
                QPOSService.TransactionResult transactionResult) {

        }

        @Override
        public void onRequestTransactionLog(String tlv) {

        }

        @Override
        public void onRequestTime() {

        }

        @Override
        public void onRequestSignatureResult(byte[] arg0) {

        }

        @Override
        public void onRequestSetPin() {

        }

        @Override
        public void onRequestSetAmount() {

        }

        @Override
        public void onRequestSelectEmvApp(ArrayList<String> arg0) {

        }

        @Override
        public void onRequestQposDisconnected() {

        }

        @Override
        public void onRequestQposConnected() {

        }

        @Override
        public void onRequestOnlineProcess(String arg0) {

        }

        @Override
        public void onRequestNoQposDetected() {

        }

        @Override
        public void onRequestIsServerConnected() {

        }

        @Override
        public void onRequestFinalConfirm() {

        }

        @Override
        public void onRequestDisplay(QPOSService.Display displayMsg) {

        }

        @Override
        public void onRequestCalculateMac(String calMac) {

            MeA.i("calMac: " + calMac + ", temp3: " + "计算mac进来了");
            byte[] temp1 = QPOSUtil.HexStringToByteArray(calMac);
            byte[] temp2 = QPOSUtil.bcd2asc(temp1);
            String temp3 = QPOSUtil.byteArray2Hex(temp2);

            MeA.i("calMac: " + calMac + ", temp3: " + temp3);
            // The value kept is the full calMac string; setting oldMac to anything non-null is
            // what lets the polling loop in generateMacWithPos stop.
            oldMac = calMac.substring(0, 8);
            oldMac = new String(calMac);
        }

        @Override
        public void onRequestBatchData(String tlv) {

        }

        @Override
        public void onReadBusinessCardResult(boolean arg0, String arg1) {

        }

        @Override
        public void onQposInfoResult(Hashtable<String, String> posInfoData) {
        }

        @Override
        public void onQposIdResult(Hashtable<String, String> posIdTable) {
            // merchantId holds batch then trace, six characters each: "000123000045000" gives
            // batch "000123" and trace "000045". An absent or empty merchantId resets both to
            // "000000"; a non-empty value shorter than 12 characters throws.
            AppContext.qposisKeyboard = posIdTable.get("isKeyboard");
            String merchantId = posIdTable.get("merchantId");

            if (merchantId == null || "".equals(merchantId)) {
                AppContext.batchNo = "000000";
                AppContext.systemTrackingNumber = "000000";
            } else {
                String sb_pc = merchantId.substring(0, 6);
                AppContext.batchNo = sb_pc;

                String sb_ls = merchantId.substring(6, 12);
                AppContext.systemTrackingNumber = sb_ls;
            }

            AppContext.qposisKeyboard = posIdTable.get("isKeyboard");

            // Only in the QPOS_STEP_GET_BATCN_NO step, and while initing is true, does a fresh
            // thread rebuild and resend the settlement with the numbers just read.
            if (qpos_step == QPOS_STEP.QPOS_STEP_GET_BATCN_NO) {
                new Thread() {
                    @Override
                    public void run() {
                        if (initing) {
                            buildPayMsg();
                        }

                    }
                }.start();
            }
        }

        @Override
        public void onLcdShowCustomDisplay(boolean arg0) {

        }

        @Override
        public void onGetPosComm(int arg0, String arg1, String arg2) {

        }

        @Override
        public void onGetInputAmountResult(boolean arg0, String arg1) {

        }

        @Override
        public void onGetCardNoResult(String arg0) {

        }

        @Override
        public void onEmvICCExceptionData(String arg0) {

        }

        @Override
        public void onDoTradeResult(QPOSService.DoTradeResult arg0, Hashtable<String, String> arg1) {

        }

        @Override
        public void onConfirmAmountResult(boolean arg0) {

        }

        @Override
        public void onCbcMacResult(String result) {

        }

        @Override
        public void onBluetoothBonding() {

        }

        @Override
        public void onBluetoothBondTimeout() {

        }

        @Override
        public void onBluetoothBondFailed() {

        }

        @Override
        public void onBluetoothBonded() {

        }

        @Override
        public void onError(QPOSService.Error error) {
            MeA.i("arg0--paying----"+error);
        }

        @Override
        public void onPinKey_TDES_Result(String arg0) {

        }

        @Override
        public void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult arg0) {

        }

        @Override
        public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult result) {
            MeA.i("onRequestUpdateWorkKeyResult: " + result);
            if (result == QPOSService.UpdateInformationResult.UPDATE_SUCCESS) {
                AppContext.setTck(Paying.this, tck);
                if (initing) {
                    processBatchNo();
                }
            } else {
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
            }
        }

        @Override
        public void onReturnSetMasterKeyResult(boolean arg0) {

        }

        @Override
        public void onReturnSetSleepTimeResult(boolean arg0) {

        }

        @Override
        public void onReturnCustomConfigResult(boolean arg0, String arg1) {

        }

        @Override
        public void onReturnGetPinResult(Hashtable<String, String> arg0) {

        }

        @Override
        public void onReturnApduResult(boolean arg0, String arg1, int arg2) {

        }

        @Override
        public void onReturnPowerOffIccResult(boolean arg0) {

        }

        @Override
        public void onReturnPowerOnIccResult(boolean arg0, String arg1,
                                             String arg2, int arg3) {

        }

        @Override
        public void onReturnReversalData(String arg0) {

        }

        @Override
        public void onSetParamsResult(boolean isSuccess,
                                      Hashtable<String, Object> paramsValue) {
            // Posts the Qpos end result: PAYED_SUCCESS, or OPERATE_FAILED, whose text the handler
            // does not show.
            if (isSuccess) {
                UIHelper.sendMsgToHandler(handler, PAYED_SUCCESS);
            } else {
                UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E14#") + "onSetParamsResult");
            }
        }

        @Override
        public void onReturniccCashBack(Hashtable<String, String> arg0) {

        }

        @Override
        public void onUpdateMasterKeyResult(boolean arg0,
                                            Hashtable<String, String> mKey) {

        }

        @Override
        public void onReturnDownloadRsaPublicKey(
                HashMap<String, String> arg0) {

        }

        @Override
        public void onReturnPowerOnNFCResult(boolean arg0, String arg1,
                                             String arg2, int arg3) {

        }

        @Override
        public void onReturnPowerOffNFCResult(boolean arg0) {

        }

        @Override
        public void onReturnNFCApduResult(final boolean arg0, final String arg1, final int arg2) {

        }

        @Override
        public void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> batchAPDUResult) {

        }

        @Override
        public void onWriteBusinessCardResult(boolean writerResult) {

        }
    }

    ;

    /**
     * Steps of the Qpos flow; in this screen only QPOS_STEP_GET_BATCN_NO changes behaviour, inside
     * onQposIdResult.
     */
    enum QPOS_STEP {
        QPOS_STEP_GET_INIT, QPOS_STEP_GET_QPOSID, QPOS_STEP_GET_BATCN_NO
    }

    /**
     * Both keys go through keyProcess and back to hex; the first 32 hex characters are used as the
     * key and the next 8 as its check value, padded with "00000000". For a 40-character raw key,
     * characters 0 to 31 are its first 16 plus sixteen zeros and 32 to 39 are raw characters 16 to
     * 23, so the raw key needs at least 24. The PIN key is passed twice and the MAC key once; the
     * result arrives in onRequestUpdateWorkKeyResult.
     */
    protected void processSignIn() {
        MeA.i("注入mac密钥和pin密钥---结算--");
        byte[] mac = keyProcess(macKey);
        byte[] pin = keyProcess(pinKey);
        String str_pin = QPOSUtil.byteArray2Hex(pin);
        String str_mac = QPOSUtil.byteArray2Hex(mac);

        String sb_mac = str_mac.substring(0, 32);
        String sb_mac_check = str_mac.substring(32, 40);
        String sb_pin = str_pin.substring(0, 32);
        String sb_pin_check = str_pin.substring(32, 40);

        tck = sb_mac;
        AppContext.qpos.udpateWorkKey(sb_pin, sb_pin_check + "00000000", sb_pin, sb_pin_check + "00000000",
                sb_mac, sb_mac_check + "00000000", 0, 5);
    }

    /**
     * Qpos batch step: applies the same new-batch or increment rule and stores both numbers
     * through qposwriteBatchNo, passing the batch as the first part in either branch.
     */
    public void processBatchNo() {
        if (!AppContext.batchNo.equals(responseBatchNo)) {
            MeA.i("processBatchNo--1");
            AppContext.systemTrackingNumber = "000001";
            AppContext.batchNo = responseBatchNo;
            qposwriteBatchNo(responseBatchNo);
        } else {
            MeA.i("processBatchNo---2");
            AppContext.systemTrackingNumber = MeTools.formatSystemTrackingNo(Integer.parseInt(AppContext.systemTrackingNumber) + 1);
            qposwriteBatchNo(AppContext.batchNo);
            MeA.i(AppContext.systemTrackingNumber + "流水号---");
        }
    }

}
