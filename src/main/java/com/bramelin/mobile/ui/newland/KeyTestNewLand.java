/*
 * Runs a test screen that fetches key material from the server and writes it into the connected
 * card reader, and that also reads device details, checks the Bluetooth link and pushes a kernel
 * file from the app assets to the reader. A key or AID run is one chain of steps. A start button
 * reads a value from the device for the batch number, a query thread lists the indexes, a download
 * thread fetches one entry, and a device callback writes it. Then either the next download or the
 * finish request follows. Background threads and device callbacks report only by posting codes to
 * handler, which runs on the main thread and starts the next step or shows the result. The chain
 * state lives in fields shared by these steps, and currBusiness, set before a run, picks public
 * keys (0) or AID parameters (1) in most of them.
 */
package com.bramelin.mobile.ui.newland;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dralero.mpos.util.HexUtil;
import com.bramelin.mobile.AppLogger;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.request.RequestTransBean;
import com.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.bramelin.mobile.client.business.BusinessTransImpl;
import com.bramelin.mobile.client.core1.TimeOutException;
import com.bramelin.mobile.iso8583.ExtendPayBean;
import com.bramelin.mobile.iso8583.PosMessageDecoder;
import com.bramelin.mobile.iso8583.PosMessageEncoder;
import com.bramelin.mobile.iso8583.UnionPayBean;
import com.bramelin.mobile.iso8583.utils.MacCheckException;
import com.bramelin.mobile.iso8583.utils.TlvModel;
import com.bramelin.mobile.iso8583.utils.TlvTools;
import com.bramelin.mobile.iso8583.utils.TransType;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.bramelin.mobile.utils.vo.NaviPage;
import com.newland.controller.Listener.AddAIDListener;
import com.newland.controller.Listener.AddPubKeyListener;
import com.newland.controller.Listener.ClearAIDListener;
import com.newland.controller.Listener.ClearPubKeyListener;
import com.newland.controller.Listener.FetchUserDataListener;
import com.newland.controller.Listener.PosDetailInfoListener;
import com.newland.controller.Listener.UpdateKernalListener;
import com.newland.controller.common.POSDetailInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

public class KeyTestNewLand extends Activity implements View.OnClickListener {

    /**
     * Message codes for the kernel update; the handler never treats them as ending a key or AID
     * run.
     */
    private static final int KERNAL_UPDATE_ING = 200;
    private static final int KERNAL_UPDATE_SUCCESS = 201;
    private static final int KERNAL_UPDATE_FAILED = 202;


    /**
     * READ_DEVICE_RESULT carries either the formatted device info or an error text in msg.obj. The
     * codes after it drive the key and AID chain: the QUERY codes come from the query thread and
     * the FINISH codes from the finish request.
     */
    private static final int READ_DEVICE_RESULT = 300;
    private static final int IC_PK_PARAM_QUERY_SUCCESS = 100;
    private static final int IC_PK_PARAM_QUERY_FAILED = 101;
    private static final int IC_PK_PARAM_QUERY_CONTINUE = 199;
    private static final int IC_PK_PARAM_FINISH_SUCCESS = 120;
    private static final int IC_PK_PARAM_FINISH_FAILED = 121;

    /**
     * Posted by the download thread when an entry arrives or fails. FAILED is also posted by the
     * device-write callbacks when the reader rejects a clear or an add.
     */
    private static final int IC_PK_PARAM_DNLOD_SUCCESS = 110;
    private static final int IC_PK_PARAM_DNLOD_FAILED = 111;
    private int currBusiness = 0;//0:公钥下载，1:ic参数下载
    /**
     * True from a start button press until the chain reports a final result.
     */
    private boolean isChainRunning = false;


    /**
     * Negative codes shared by all three request threads, one for a send timeout and two for the
     * MacCheckException kinds. The handler calls resetData for each of them.
     */
    private static final int TIME_OUT = -1;//超时处理
    private static final int MAC_ERROR_PHONE = -2;//接收报文验证mac失败
    private static final int MAC_ERROR_MSG8583 = -3;//8583报文验证mac失败

    /**
     * Parallel arrays: indexICPK[i] is the index string sent to fetch key i, and icPK[i] is the
     * key hex returned for it. Both start with three null slots and grow together in
     * processICPKindex. A null slot in indexICPK marks the end of the list for addPKey.
     */
    private String[] indexICPK = new String[3];
    private String[] icPK = new String[3];
    /**
     * Position of the key being downloaded and written; the value 0 also makes processICPK clear
     * the reader's keys before writing.
     */
    private int currPKindex = 0;

    /**
     * Sorted set of AID indexes still waiting to be downloaded. Duplicates from repeated queries
     * collapse into one entry, and downloadICPKorParams always takes the smallest string first.
     */
    private TreeSet<String> indexICParams = new TreeSet<>();
    /**
     * Holds only the parameter from the latest download; each download overwrites it before
     * processICParam writes it to the reader.
     */
    private String icParam;
    /**
     * Stays 0 until processICParam has run clearAID in this run, so the clear happens once per
     * run.
     */
    private int currParamIndex = 0;

    private TextView resultShow, prgsText;
    private ProgressBar progressBar;
    /**
     * True while a kernel update is starting or running. It blocks the back key in onKeyDown and
     * is cleared by every handler message except progress updates.
     */
    private boolean isKeyAction = false;

    /**
     * Clears the per-run indexes, data and counters so the next run starts at index 0 and clears
     * the device again. The handler calls it after a download or device write fails or times out,
     * and after the finish request has answered or failed.
     */
    private void resetData() {
        currPKindex = 0;
        indexICPK = new String[3];
        icPK = new String[3];

        indexICParams.clear();
        icParam = "";
        currParamIndex = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.key_test_layout);

        TextView titleText = (TextView) findViewById(R.id.main_head_title);
        titleText.setText("KEY TEST");
        resultShow = (TextView) findViewById(R.id.result_show_01);
        // Scrolling lets the longer device info text in resultShow be read in full.
        resultShow.setMovementMethod(ScrollingMovementMethod.getInstance());
        prgsText = (TextView) findViewById(R.id.dnld_prgs_text);
        progressBar = (ProgressBar) findViewById(R.id.dnld_prgsbar);
        prgsText.setText("0%");
        //检查是否连接设备,若无,则扫描连接
        if (!Tools.checkBtLink(DevizeType.ME30)) {
            // The search screen opens on top of this one, and the setup below still runs, so the
            // buttons are already wired when the user comes back.
            startActivity(new Intent(KeyTestNewLand.this, BtSearchNewLand.class));
        }
        // The header back control is shown here and handled in onClick, where it also records the
        // navigation page.
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        findViewById(R.id.add_pk_btn).setOnClickListener(this);
        findViewById(R.id.add_aid_btn).setOnClickListener(this);
        findViewById(R.id.remote_update_btn).setOnClickListener(this);
        findViewById(R.id.read_version_btn).setOnClickListener(this);
        findViewById(R.id.check_bt_link_status_btn).setOnClickListener(this);
    }

    //下载ic公钥
    private void processICPK() {
        AppLogger.info("write pk:" + icPK[currPKindex]);
        // The key hex is packed into bytes with HexUtil.toBCD before either branch runs, so the
        // clear path and the direct path write the same data.
        final byte[] data = HexUtil.toBCD(icPK[currPKindex]);
        // Only the first key of a run calls clearPubKey with -1, and it writes after that clear
        // reports success; later keys are added with no clear. A failed clear posts DNLOD_FAILED
        // tagged :D16 with the device's message text, and the handler then resets the run.
        if (currPKindex == 0) {
            AppContext.newLandPos.clearPubKey(-1, new ClearPubKeyListener() {
                @Override
                public void result(int eventId) {
                    if (0 == eventId) {
                        AppLogger.info("清除公钥成功");
                        addPKey(data);
                    } else {
                        AppLogger.error("清除公钥失败:" + AppContext.msgCodeMap.getByCode(eventId, CodeType.NL));
                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED,
                                getString(R.string.error_call_dev, ":D16") +
                                        AppContext.msgCodeMap.getByCode(eventId, CodeType.NL));
                    }
                }
            });
        } else {
            addPKey(data);
        }
    }

    /**
     * Writes one key to the reader. On success it either starts the download of the next index or,
     * when no index is left, sends the finish request. On failure it posts DNLOD_FAILED tagged
     * :D17 with the raw event id.
     */
    private void addPKey(final byte[] data) {
        AppContext.newLandPos.addPubKey(data, new AddPubKeyListener() {
            @Override
            public void result(int eventId) {
                if (0 == eventId) {
                    AppLogger.info("添加公钥成功");
                    // The counter advances only after the device accepted the key. The loop
                    // therefore runs one download per queried index, however many indexICPK holds.
                    currPKindex++;
                    // Example: with indexes in slots 0 and 1 and slot 2 null, writing key 1 makes
                    // currPKindex 2, the null slot ends the loop and the finish request goes out.
                    // With all three slots filled, the length check ends it at 3 instead.
                    if (currPKindex < indexICPK.length && indexICPK[currPKindex] != null) {
                        downloadICPKorParams();
                    } else {
                        finishDnlodICPKorParam();
                    }
                } else {
                    AppLogger.error("添加公钥失败:" + AppContext.msgCodeMap.getByCode(eventId, CodeType.NL));
                    UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED,
                            getString(R.string.error_call_dev, ":D17") + eventId);
                }
            }
        });


    }

    /**
     * Writes the latest downloaded AID parameter to the reader, calling clearAID with a one-byte
     * zero argument before the first write of a run. Once that call succeeds, addParam runs and
     * currParamIndex becomes 1, so later writes skip the clear. A failed clear posts DNLOD_FAILED
     * tagged :D18.
     */
    private void processICParam() {
        AppLogger.info("write param:" + icParam);
        final byte[] data = HexUtil.toBCD(icParam);
        if (currParamIndex == 0) {
            AppContext.newLandPos.clearAID(new byte[]{0}, new ClearAIDListener() {
                @Override
                public void result(int eventId) {
                    if (0 == eventId) {
                        AppLogger.info("清除aids成功");
                        addParam(data);
                        currParamIndex = 1;
                    } else {
                        AppLogger.error("清除aids失败:" + AppContext.msgCodeMap.getByCode(eventId, CodeType.NL));
                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED,
                                getString(R.string.error_call_dev, ":D18") +
                                        AppContext.msgCodeMap.getByCode(eventId, CodeType.NL));
                    }
                }
            });
        } else {
            addParam(data);
        }


    }

    /**
     * After a write succeeds, an empty indexICParams means the entry just written was the last one
     * queried, so the finish request follows; otherwise the next index is downloaded. A failed
     * write posts DNLOD_FAILED tagged :D19.
     */
    private void addParam(byte[] data) {
        AppContext.newLandPos.addAID(data, new AddAIDListener() {
            @Override
            public void result(int eventId) {
                if (0 == eventId) {
                    AppLogger.info("添加AID成功");
                    if (!indexICParams.isEmpty()) {
                        downloadICPKorParams();
                    } else {
                        finishDnlodICPKorParam();
                    }
                } else {
                    AppLogger.error("添加AID失败:" + AppContext.msgCodeMap.getByCode(eventId, CodeType.NL));
                    UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED,
                            getString(R.string.error_call_dev, ":D19") +
                                    AppContext.msgCodeMap.getByCode(eventId, CodeType.NL));
                }
            }
        });
    }

    /**
     * Sends the closing request of a run on a new thread and reports FINISH_SUCCESS,
     * FINISH_FAILED, TIME_OUT or one of the two MAC codes to handler. It uses the same terminal,
     * store, batch and session fields as the query and download requests. The network management
     * code is 371 for keys and 381 for AIDs.
     */
    private void finishDnlodICPKorParam() {
        new Thread() {
            @Override
            public void run() {
                ExtendPayBean extendPayBean = new ExtendPayBean();
                UnionPayBean unionPayBean = new UnionPayBean();

                extendPayBean.setTransType(TransType.IC_PK_PARAM_FINISH);
                unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
                unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
                unionPayBean.setMsgTypeCode("00");
                unionPayBean.setBatchNo(AppContext.batchNo);

                if (currBusiness == 0) {
                    unionPayBean.setNetMngInfoCode("371");
                } else {
                    unionPayBean.setNetMngInfoCode("381");
                }
                extendPayBean.setUnionPayBean(unionPayBean);

                byte[] sendData;
                ResponseTransBean responseTransBean;
                try {
                    // Encoding and sending can both throw. Each exception type is mapped to its
                    // own handler code below, and any other exception becomes FINISH_FAILED with
                    // the generic error text.
                    sendData = PosMessageEncoder.encoding(extendPayBean, null);
                    RequestTransBean requestTransBean = new RequestTransBean();
                    // The device id and the login, MAC and operator values come from AppContext
                    // and go with every request, alongside the encoded message bytes.
                    requestTransBean.field5 = AppContext.getDevUniqueID();
                    requestTransBean.loginKey = AppContext.getLoginKey();
                    requestTransBean.macKey = AppContext.getMacKey();
                    requestTransBean.operatorCode = AppContext.getOperatorCode();
                    requestTransBean.setData(sendData);

                    BusinessTransImpl businessTransImpl = new BusinessTransImpl();
                    responseTransBean = businessTransImpl.send(requestTransBean);

                    AppLogger.info("debug-31 keyTest,phoneMsgReturnCode:" + responseTransBean.responseCode);
                    // Success needs two checks, each requiring "00": first the transport reply's
                    // outer response code, then the response code of the decoded 8583 message,
                    // logged as field 39.
                    if ("00".equals(responseTransBean.responseCode)) {
                        UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(responseTransBean.msg8583, null);
                        if ("00".equals(resUnionPayBean.responseCode)) {
                            UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_SUCCESS);
                        } else {
                            AppLogger.info("debug-32 keyTest,field39:" + resUnionPayBean.responseCode);
                            UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_FAILED,
                                    "dld,f39:" + resUnionPayBean.responseCode);
                        }
                    } else if ("01".equals(responseTransBean.responseCode)
                            || "02".equals(responseTransBean.responseCode)) {
                        // Outer codes 01 and 02 are both reported with the phone MAC error text,
                        // and any other outer code is reported with the generic error text.
                        AppLogger.error("debug-33 keyTest...");
                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_FAILED,
                                getString(R.string.error_phone_mac));
                    } else {
                        AppLogger.error("debug-34 keyTest");
                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_FAILED,
                                getString(R.string.error_other_code));
                    }

                } catch (TimeOutException e) {
                    AppLogger.error("debug-35 keyTest", e);
                    //handler time out
                    UIHelper.sendMsgToHandler(handler, TIME_OUT);
                } catch (MacCheckException e) {
                    AppLogger.error("debug-36 keyTest", e);
                    // An errorType of 1 selects the phone MAC message, and any other value selects
                    // the 8583 MAC message.
                    if (1 == e.errorType) {
                        UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
                    } else {
                        UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
                    }
                } catch (Exception e) {
                    AppLogger.error("debug-37 keyTest", e);
                    UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_FAILED,
                            getString(R.string.error_other_code));
                }
            }
        }.start();
    }

    /**
     * Fetches one entry from the server on a new thread. For keys it sends the index at
     * currPKindex with code 370; for AIDs it sends the smallest remaining index in indexICParams
     * with code 380. The reply's switching data must begin with "31". What follows those two
     * characters is stored in icPK[currPKindex] or icParam, and DNLOD_SUCCESS is posted so the
     * handler writes it to the reader.
     */
    private void downloadICPKorParams() {
        new Thread() {
            @Override
            public void run() {
                ExtendPayBean extendPayBean = new ExtendPayBean();
                UnionPayBean unionPayBean = new UnionPayBean();

                extendPayBean.setTransType(TransType.IC_PK_PARAM_DOWNLOAD);
                unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
                unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
                unionPayBean.setMsgTypeCode("00");
                unionPayBean.setBatchNo(AppContext.batchNo);
                if (currBusiness == 0) {
                    unionPayBean.setNetMngInfoCode("370");
                    // currPKindex was advanced by the previous successful write in addPKey, and it
                    // is 0 on the first download of a run.
                    AppLogger.info("currPKindex:" + indexICPK[currPKindex]);
                    unionPayBean.setSwitchingData(indexICPK[currPKindex]);
                } else {
                    unionPayBean.setNetMngInfoCode("380");
                    // With no index left there is nothing to send, so the run fails with "no aid."
                    // and the handler resets it.
                    if (indexICParams.isEmpty()) {
                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, "no aid.");
                        return;
                    }
                    // The index is taken and removed before the request is sent. That way addParam
                    // can read an empty set as meaning the parameter just written was the last. A
                    // failed download does not put its index back.
                    String index = indexICParams.first();
                    AppLogger.info("currParamdIndex:" + index);
                    unionPayBean.setSwitchingData(index);
                    indexICParams.remove(index);
                }
                extendPayBean.setUnionPayBean(unionPayBean);

                byte[] sendData;
                ResponseTransBean responseTransBean;
                try {
                    sendData = PosMessageEncoder.encoding(extendPayBean, null);
                    RequestTransBean requestTransBean = new RequestTransBean();
                    requestTransBean.field5 = AppContext.getDevUniqueID();
                    requestTransBean.loginKey = AppContext.getLoginKey();
                    requestTransBean.macKey = AppContext.getMacKey();
                    requestTransBean.operatorCode = AppContext.getOperatorCode();
                    requestTransBean.setData(sendData);

                    BusinessTransImpl businessTransImpl = new BusinessTransImpl();
                    // send returns only with a reply; a timeout or MAC failure arrives as an
                    // exception, handled by the catch blocks below.
                    responseTransBean = businessTransImpl.send(requestTransBean);

                    AppLogger.info("debug-1 keyTest,phoneMsgReturnCode:" + responseTransBean.responseCode);
                    if ("00".equals(responseTransBean.responseCode)) {
                        UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(responseTransBean.msg8583, null);
                        if ("00".equals(resUnionPayBean.responseCode)) {
                            String keyinfo = resUnionPayBean.getSwitchingData();
                            if (keyinfo != null) {
                                if (currBusiness == 0) {
                                    if (keyinfo.startsWith("31")) {
                                        // Example: a reply of "31ABCD" stores "ABCD", because the
                                        // two-character prefix is dropped before the hex is
                                        // written to the reader.
                                        icPK[currPKindex] = keyinfo.substring(2, keyinfo.length());
                                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_SUCCESS);
                                    } else {
                                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, "no pk. curr index:" + currPKindex);
                                    }
                                } else {
                                    if (keyinfo.startsWith("31")) {
                                        icParam = keyinfo.substring(2, keyinfo.length());
                                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_SUCCESS);
                                    } else {
                                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, "no pk. curr index:" + currPKindex);
                                    }
                                }
                            } else {
                                // A reply with no switching data fails the same way as one with
                                // the wrong prefix, and the handler resets the run.
                                UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, "no pk.. curr index:" + currPKindex);
                            }
                        } else {
                            AppLogger.info("debug-12 keyTest,field39:" + resUnionPayBean.responseCode);
                            UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED,
                                    "dld,f39:" + resUnionPayBean.responseCode);
                        }
                    } else if ("01".equals(responseTransBean.responseCode)
                            || "02".equals(responseTransBean.responseCode)) {
                        AppLogger.error("debug-13 keyTest...");
                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED,
                                getString(R.string.error_phone_mac));
                    } else {
                        AppLogger.error("debug-14 keyTest");
                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED,
                                getString(R.string.error_other_code));
                    }

                } catch (TimeOutException e) {
                    AppLogger.error("debug-15 keyTest", e);
                    //handler time out
                    UIHelper.sendMsgToHandler(handler, TIME_OUT);
                } catch (MacCheckException e) {
                    AppLogger.error("debug-16 keyTest", e);
                    if (1 == e.errorType) {
                        UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
                    } else {
                        UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
                    }
                } catch (Exception e) {
                    AppLogger.error("debug-17 keyTest", e);
                    UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED,
                            getString(R.string.error_other_code));
                }
            }
        }.start();
    }

    /**
     * 添加或者更新本地公钥。
     */
    private void startPublicKeyTrans() {
        // Serves both the key button and the AID button, and currBusiness, set by the button,
        // decides which run follows. The first six characters of the device's value become
        // AppContext.batchNo, which every request of the run uses, so the value must have at least
        // six characters. The query starts only inside this callback, so the batch number is set
        // before any request is built. A failure posts QUERY_FAILED tagged :D20, which ends the
        // run.
        AppContext.newLandPos.fetchUserData(1, new FetchUserDataListener() {
            @Override
            public void result(String batchNoSystemNo, int eventId) {
                if (0 == eventId) {
                    batchNoSystemNo = batchNoSystemNo.substring(0, 6);
                    AppContext.batchNo = batchNoSystemNo;
                    new Thread() {
                        @Override
                        public void run() {
                            // icPKorParamsQuery starts its own thread, so this outer thread only
                            // launches it.
                            icPKorParamsQuery();
                        }
                    }.start();
                } else {
                    AppLogger.info("流水批次获取失败:" + AppContext.msgCodeMap.getByCode(eventId, CodeType.NL));
                    UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED,
                            getString(R.string.error_call_dev, ":D20") +
                                    AppContext.msgCodeMap.getByCode(eventId, CodeType.NL));
                }
            }
        });
    }

    /**
     * Asks the server which indexes exist, on a new thread, with code 372 for keys or 382 for
     * AIDs. For keys, a reply starting "31" fills indexICPK and posts QUERY_SUCCESS. For AIDs, a
     * reply starting "31" or "33" adds its indexes and posts QUERY_SUCCESS, while a reply starting
     * "32" adds them and posts QUERY_CONTINUE so the handler repeats this query.
     */
    private void icPKorParamsQuery() {
        new Thread() {
            @Override
            public void run() {
                ExtendPayBean extendPayBean = new ExtendPayBean();
                UnionPayBean unionPayBean = new UnionPayBean();

                extendPayBean.setTransType(TransType.IC_PK_PARAM_QUERY);
                unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
                unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
                unionPayBean.setMsgTypeCode("00");
                unionPayBean.setBatchNo(AppContext.batchNo);
                if (currBusiness == 0) {
                    unionPayBean.setNetMngInfoCode("372");
                } else {
                    unionPayBean.setNetMngInfoCode("382");
                }

                // The switching data sent with the query is a fixed value, the same for keys and
                // for AIDs.
                unionPayBean.setSwitchingData("313030");
                extendPayBean.setUnionPayBean(unionPayBean);

                byte[] sendData;
                ResponseTransBean responseTransBean;
                try {
                    sendData = PosMessageEncoder.encoding(extendPayBean, null);
                    RequestTransBean requestTransBean = new RequestTransBean();
                    requestTransBean.field5 = AppContext.getDevUniqueID();
                    requestTransBean.loginKey = AppContext.getLoginKey();
                    requestTransBean.macKey = AppContext.getMacKey();
                    requestTransBean.operatorCode = AppContext.getOperatorCode();
                    requestTransBean.setData(sendData);

                    BusinessTransImpl businessTransImpl = new BusinessTransImpl();
                    responseTransBean = businessTransImpl.send(requestTransBean);

                    AppLogger.info("debug-1 keyTest,phoneMsgReturnCode:" + responseTransBean.responseCode);
                    if ("00".equals(responseTransBean.responseCode)) {
                        UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(responseTransBean.msg8583, null);
                        if ("00".equals(resUnionPayBean.responseCode)) {
                            String keyinfo = resUnionPayBean.getSwitchingData();
                            if (keyinfo != null) {
                                if (currBusiness == 0) {
                                    if (keyinfo.startsWith("31")) {
                                        processICPKindex(keyinfo);
                                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_SUCCESS);
                                    } else {
                                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, "no pk.");
                                    }
                                } else {
                                    if (keyinfo.startsWith("31") || keyinfo.startsWith("33")) {//33->终末条件
                                        processICParamIndex(keyinfo);
                                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_SUCCESS);
                                    } else if (keyinfo.startsWith("32")) {
                                        processICParamIndex(keyinfo);
                                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_CONTINUE);
                                    } else {
                                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, "no param.");
                                    }

                                }

                            } else {
                                UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, "no pk..");
                            }
                        } else {
                            AppLogger.info("debug-2 keyTest,field39:" + resUnionPayBean.responseCode);
                            UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED,
                                    "f39:" + resUnionPayBean.responseCode);
                        }
                    } else if ("01".equals(responseTransBean.responseCode)
                            || "02".equals(responseTransBean.responseCode)) {
                        AppLogger.error("debug-3 keyTest...");
                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED,
                                getString(R.string.error_phone_mac));
                    } else {
                        AppLogger.error("debug-4 keyTest");
                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED,
                                getString(R.string.error_other_code));
                    }

                } catch (TimeOutException e) {
                    AppLogger.error("debug-5 keyTest", e);
                    //handler time out
                    UIHelper.sendMsgToHandler(handler, TIME_OUT);
                } catch (MacCheckException e) {
                    AppLogger.error("debug-6 keyTest", e);
                    if (1 == e.errorType) {
                        UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
                    } else {
                        UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
                    }
                } catch (Exception e) {
                    AppLogger.error("debug-7 keyTest", e);
                    UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED,
                            getString(R.string.error_other_code));
                }
            }
        }.start();
    }


    /**
     * Builds the key index list from a query reply, skipping its two-character "31" prefix. Each
     * 9F06 value is written back with a fixed length byte of 05 and each 9F22 value with 01. A
     * pair is stored only when its 9F22 arrives, so each 9F06 must come before its 9F22. With
     * values "0102030405" and "08" the stored entry is "9F06050102030405" followed by "9F220108".
     * The array starts with three slots, and each 9F22 past the third grows it and icPK by one.
     */
    private void processICPKindex(String keyinfo) {
        List<TlvModel> list = TlvTools.builderTlvList(keyinfo.substring(2, keyinfo.length()));
        // i counts completed 9F06/9F22 pairs and is the slot the next pair is stored in.
        int i = 0;
        StringBuilder sb = new StringBuilder();
        for (TlvModel tm : list) {
            if ("9F06".equals(tm.getTag())) {
                sb.append("9F0605");
                sb.append(tm.getValue());
            }
            if ("9F22".equals(tm.getTag())) {
                sb.append("9F2201");
                sb.append(tm.getValue());
                if (i >= indexICPK.length) {
                    indexICPK = Arrays.copyOf(indexICPK, i + 1);
                    icPK = Arrays.copyOf(icPK, i + 1);
                }
                indexICPK[i] = sb.toString();
                i++;
                // The builder is reset only after a 9F22. Tags other than 9F06 and 9F22 are
                // ignored, and a trailing 9F06 with no 9F22 after it is never stored.
                sb = new StringBuilder();
            }
        }
        AppLogger.info("indexICPK[]:" + Arrays.toString(indexICPK));
    }

    /**
     * Splits the reply, after its two-character prefix, on every "9F06" and puts that tag back on
     * each non-empty piece, skipping pieces that contain "11223344". Example: "31" +
     * "9F06A0009F06B000" splits into "", "A000" and "B000", and adds "9F06A000" and "9F06B000".
     * The set keeps them sorted and drops repeats, so an index returned by two queries is
     * downloaded once.
     */
    private void processICParamIndex(String paramInfo) {
        String[] values = paramInfo.substring(2, paramInfo.length()).split("9F06");
        for (int i = 0; i < values.length; i++) {
            if (!"".equals(values[i]) && values[i] != null && !values[i].contains("11223344"))
                indexICParams.add("9F06" + values[i]);
        }
        AppLogger.info("indexICParams[]:" + indexICParams.toString());
    }

    /**
     * 查询设备信息
     */
    private void fetchDeviceInfos() {
        // The result arrives in a device callback, so it reaches the screen through handler as
        // READ_DEVICE_RESULT. That is either the formatted info or the error text tagged :D21.
        AppContext.newLandPos.getPosDetailInfo(new PosDetailInfoListener() {
            @Override
            public void result(POSDetailInfo pdi, int eventId) {
                if (0 == eventId) {
                    UIHelper.sendMsgToHandler(handler, READ_DEVICE_RESULT, makeDeviceInfo(pdi));
                } else {
                    AppLogger.error("getDeviceInfo,:" + AppContext.msgCodeMap.getByCode(eventId, CodeType.NL));
                    UIHelper.sendMsgToHandler(handler, READ_DEVICE_RESULT,
                            getString(R.string.error_call_dev, ":D21") +
                                    AppContext.msgCodeMap.getByCode(eventId, CodeType.NL));
                }
            }
        });
    }

    /**
     * 处理接口返回的数据，组装成文本。
     *
     * @param pdi
     * @return 文本。
     */
    private String makeDeviceInfo(POSDetailInfo pdi) {
        // Joins nine fields as label:value lines, each followed by a comma and a line break except
        // the last one, VID. A null field shows as the text "null", since StringBuilder appends a
        // null string that way.
        StringBuilder sb = new StringBuilder();
        sb.append("sn:").append(pdi.getCSN()).append(",\n");
        sb.append("AppVer:").append(pdi.getAppVer()).append(",\n");
        sb.append("BootVersion:").append(pdi.getBootVersion()).append(",\n");
        sb.append("CustomSN:").append(pdi.getCustomSN()).append(",\n");
        sb.append("FirmwareVer:").append(pdi.getFirmwareVer()).append(",\n");
        sb.append("KSN:").append(pdi.getKSN()).append(",\n");
        sb.append("SN:").append(pdi.getSN()).append(",\n");
        sb.append("Udid:").append(pdi.getUdid()).append(",\n");
        sb.append("VID:").append(pdi.getVID());
        return sb.toString();
    }

    /**
     * 远程更新内核。
     */
    private void remoteUpdate() {
        // The update call is made on a new thread, and its result comes through the listener as
        // KERNAL_UPDATE_SUCCESS or KERNAL_UPDATE_FAILED. The failure text shown carries only the
        // :D22 tag, while the device's message goes to the log.
        new Thread() {
            @Override
            public void run() {
                AppContext.newLandPos.updateKernal(getKernal(), new UpdateKernalListener() {
                    @Override
                    public void result(int eventId) {
                        if (0 == eventId) {
                            UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_SUCCESS);
                        } else {
                            AppLogger.error("enterFirmwareUpdateMode," +
                                    AppContext.msgCodeMap.getByCode(eventId, CodeType.NL));
                            UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_FAILED,
                                    getString(R.string.error_call_dev, ":D22"));
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Opens the kernel file bundled in the app assets. If opening throws IOException, the stack
     * trace is printed and null is returned, and remoteUpdate passes that value on to updateKernal
     * as it is.
     */
    public InputStream getKernal() {
        InputStream in = null;
        try {
            in = getResources().getAssets().open("mapp_lefu_ME30.NLP");
        } catch (IOException e) {
            e.printStackTrace();

        }
        return in;
    }

    /**
     * Asks the reader connection directly; unlike the startup check in onCreate, a false result
     * here does not open the search screen.
     */
    private boolean checkBtLink() {
        return AppContext.newLandPos.isConnected();
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {

            // While a run is active, a press only shows the waiting toast and leaves currBusiness
            // alone, so the running chain keeps its mode.
            case R.id.add_pk_btn:
                if (isChainRunning) {
                    Tools.showToast(KeyTestNewLand.this, getString(R.string.waiting));
                    break;
                }
                // The mode is set before the network check, so it changes even when no run starts;
                // isChainRunning is set only when the network is available.
                currBusiness = 0;
                if (Tools.isNetAvail(this)) {
                    isChainRunning = true;
                    // If startPublicKeyTrans throws before the device call is made, handler gets
                    // QUERY_FAILED, which clears isChainRunning again.
                    try {
                        startPublicKeyTrans();
                    } catch (Exception e1) {
                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED,
                                getString(R.string.error_call_dev, ":D23"));
                    }
                } else {
                    Tools.toastNoNetWork(this);
                }
                break;

            case R.id.add_aid_btn:
                if (isChainRunning) {
                    Tools.showToast(KeyTestNewLand.this, getString(R.string.waiting));
                    break;
                }
                // Same flow as the key button, with mode 1 and error tag :D24.
                currBusiness = 1;
                if (Tools.isNetAvail(this)) {
                    isChainRunning = true;
                    try {
                        startPublicKeyTrans();
                    } catch (Exception e1) {
                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED,
                                getString(R.string.error_call_dev, ":D24"));
                    }
                } else {
                    Tools.toastNoNetWork(this);
                }
                break;
            case R.id.read_version_btn:
                // Device info is requested without the run guard, so it can be read while a key or
                // AID run is in progress, and its result does not end that run.
                try {
                    fetchDeviceInfos();
                } catch (Exception e1) {
                    AppLogger.error("KeyTest ,e:", e1);
                    UIHelper.sendMsgToHandler(handler, READ_DEVICE_RESULT,
                            getString(R.string.error_call_dev, ":D26"));
                }
                break;
            case R.id.remote_update_btn:
                // The kernel update starts only from the dialog's positive button.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Are you sure?");
                builder.setPositiveButton("sure", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // isKeyAction is set before the thread starts, so the back key is
                            // blocked at once. It is cleared if starting throws, and otherwise by
                            // the first handler message.
                            isKeyAction = true;
                            remoteUpdate();
                        } catch (Exception e) {
                            isKeyAction = false;
                            UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_FAILED,
                                    getString(R.string.error_call_dev, ":D25"));
                        }
                    }
                });
                builder.create();
                builder.show();
                break;
            case R.id.check_bt_link_status_btn:
                try {
                    // onClick runs on the main thread, so the link state is written to resultShow
                    // directly instead of through handler.
                    boolean isLinked = checkBtLink();
                    resultShow.setText("BT is linked:" + isLinked);
                    AppLogger.info("BT is Linked:" + isLinked);
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, READ_DEVICE_RESULT,
                            getString(R.string.error_call_dev, ":D27"));
                }
                break;
            case R.id.main_head_back:

                // Unlike the hardware back key, this control records the merchant page in
                // AppContext before closing.
                AppContext.whichPage = NaviPage.MERCHANT;
                finish();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed, so they have no effect while this screen is shown.
        if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode || KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
            return true;
        }
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // While a kernel update is running, the back key only shows the waiting toast;
            // otherwise it closes the screen without setting AppContext.whichPage.
            if (isKeyAction) {
                Tools.showToast(this, getString(R.string.waiting));
                return true;
            } else {
                finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Threads and device callbacks may still finish after this point, and they then pass a
        // null handler to UIHelper.sendMsgToHandler.
        handler = null;
        super.onDestroy();
    }

    /**
     * Created without a Looper argument while the activity is constructed, so it handles messages
     * on the main thread; this is what lets results from threads and device callbacks update
     * views.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Any message ends the back-key block, and only KERNAL_UPDATE_ING sets it again below.
            isKeyAction = false;
            // Only the chain's final results end it; the success steps in between keep it running.
            if (msg.what != IC_PK_PARAM_QUERY_SUCCESS && msg.what != IC_PK_PARAM_QUERY_CONTINUE
                    && msg.what != IC_PK_PARAM_DNLOD_SUCCESS && msg.what != KERNAL_UPDATE_ING
                    && msg.what != KERNAL_UPDATE_SUCCESS && msg.what != KERNAL_UPDATE_FAILED
                    && msg.what != READ_DEVICE_RESULT) {
                isChainRunning = false;
            }
            switch (msg.what) {
                case KERNAL_UPDATE_ING:
                    isKeyAction = true;
                    progressBar.setProgress(msg.arg1);
                    progressBar.setMax(msg.arg2);
                    // arg1 is the amount done and arg2 the total, and arg2 must be above zero
                    // because it is the divisor. Example: arg1 30 and arg2 120 give 3000 / 120 =
                    // 25, shown as "25 %".
                    int tempA = (msg.arg1 * 100) / msg.arg2;
                    prgsText.setText(tempA + " %");
                    break;
                case KERNAL_UPDATE_SUCCESS:
                    // Success forces the bar and the text to full, whatever the last progress
                    // values were.
                    progressBar.setProgress(100);
                    progressBar.setMax(100);
                    prgsText.setText("100%");
                    resultShow.setText("kernal update success");
                    resultShow.invalidate();
                    break;
                case KERNAL_UPDATE_FAILED:
                    resultShow.setText("kernal update failed, code:" + msg.obj);
                    break;

                case READ_DEVICE_RESULT:
                    resultShow.setText((String) msg.obj);
                    break;

                //ic卡公钥查询成功
                case IC_PK_PARAM_QUERY_SUCCESS:
                    // Starts the first download of the run: key slot 0, or the smallest AID index.
                    downloadICPKorParams();
                    break;
                case IC_PK_PARAM_QUERY_FAILED:
                    // msg.obj holds the reason text chosen by the poster, such as a device error
                    // or "no pk.".
                    Tools.showToast(KeyTestNewLand.this, "IC_PK_QUERY_FAILED:" + msg.obj);
                    break;
                case IC_PK_PARAM_QUERY_CONTINUE:
                    // Runs the query again. Indexes from earlier replies stay in indexICParams, so
                    // the set collects every page before the first download begins.
                    icPKorParamsQuery();
                    break;
                //ic卡公钥下载成功
                case IC_PK_PARAM_DNLOD_SUCCESS:
                    // The downloaded entry is already in icPK or icParam. This writes it to the
                    // reader, and the device callback then chooses the next step.
                    if (currBusiness == 0) {
                        processICPK();
                    } else {
                        processICParam();
                    }
                    break;
                case IC_PK_PARAM_DNLOD_FAILED:
                    resetData();
                    Tools.showToast(KeyTestNewLand.this, "IC_PK_DNLOD_FAILED:" + msg.obj);
                    break;

                case IC_PK_PARAM_FINISH_SUCCESS:
                    resetData();
                    // currBusiness still holds this run's mode here, because the start buttons do
                    // not change it while isChainRunning is true.
                    if (currBusiness == 0) {
                        Tools.showToast(KeyTestNewLand.this, "IC_PK_FINISH_SUCCESS");
                    } else {
                        Tools.showToast(KeyTestNewLand.this, "IC_PARAMS_FINISH_SUCCESS");
                    }
                    break;
                case IC_PK_PARAM_FINISH_FAILED:
                    resetData();
                    if (currBusiness == 0) {
                        Tools.showToast(KeyTestNewLand.this, "IC_PK_FINISH_FAILED:" + msg.obj);
                    } else {
                        Tools.showToast(KeyTestNewLand.this, "IC_PARAMS_FINISH_FAILED:" + msg.obj);
                    }
                    break;

                // All three request threads post these codes, so they end the run whether the
                // query, a download or the finish request failed.
                case TIME_OUT:
                    resetData();
                    Tools.showToast(KeyTestNewLand.this, getString(R.string.error_net));
                    break;
                case MAC_ERROR_PHONE:
                    resetData();
                    Tools.showToast(KeyTestNewLand.this, getString(R.string.error_phone_mac));
                    break;
                case MAC_ERROR_MSG8583:
                    resetData();
                    Tools.showToast(KeyTestNewLand.this, getString(R.string.error_msg_8583_mac));
                    break;

            }
        }
    };

}
