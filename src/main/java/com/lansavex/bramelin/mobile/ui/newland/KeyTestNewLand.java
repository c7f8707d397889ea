/*
 * Screen that drives a card-reader device through AppContext.newLandPos and a host connection. It
 * loads IC public keys or IC parameter entries, updates the device kernel from a bundled asset,
 * reads device details and shows the link state. A load run goes from a button to fetchUserData
 * for the batch number, then a query request, then one download request and one device write per
 * returned index, then a finish request; currBusiness picks keys (0) or parameters (1) for the
 * whole run. Every host exchange runs on its own Thread and posts a message code to handler, which
 * runs on the UI thread and starts the next step or ends the run. The device listener callbacks of
 * a load run either chain straight to the next step or post a failure, and the fields from
 * indexICPK to currParamIndex are shared across these threads and put back to their start state by
 * resetData.
 */
package com.lansavex.bramelin.mobile.ui.newland;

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
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.client.bean.request.RequestTransBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.lansavex.bramelin.mobile.client.business.BusinessTransImpl;
import com.lansavex.bramelin.mobile.client.core.TimeOutException;
import com.lansavex.bramelin.mobile.iso8583.ExtendPayBean;
import com.lansavex.bramelin.mobile.iso8583.PosMessageDecoder;
import com.lansavex.bramelin.mobile.iso8583.PosMessageEncoder;
import com.lansavex.bramelin.mobile.iso8583.UnionPayBean;
import com.lansavex.bramelin.mobile.iso8583.utils.MacCheckException;
import com.lansavex.bramelin.mobile.iso8583.utils.TlvModel;
import com.lansavex.bramelin.mobile.iso8583.utils.TlvTools;
import com.lansavex.bramelin.mobile.iso8583.utils.TransType;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.lansavex.bramelin.mobile.utils.vo.MeNaviPage;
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

/**
 * Implements View.OnClickListener itself, so onClick receives the head back button and the five
 * action buttons registered in onCreate. The flags isChainRunning and isKeyAction guard against a
 * second load start and against leaving while a kernel update is in progress.
 */
public class KeyTestNewLand extends Activity implements View.OnClickListener{



    /**公钥、ic参数下载 0,1*/
    private int currBusiness = 0;
    /**
     * True from a start button press until the chain reports a final result.
     */
    private boolean isChainRunning = false;
    /**
     * Key indexes and downloaded keys, one slot per key, three to start with.
     */
    private String[] indexICPK = new String[3];
    /**
     * Downloaded key data for the slot of the same number in indexICPK, with the two leading
     * response characters already removed. processICPKindex grows both arrays together so their
     * lengths stay equal, and processICPK reads only the slot at currPKindex.
     */
    private String[] icPK = new String[3];
    /**
     * Slot of indexICPK and icPK being downloaded or written. It starts at 0, is raised only in
     * addPKey after the device accepts a key, and is put back to 0 by resetData. Slot 0 is also
     * the cue for processICPK to clear the device keys first.
     */
    private int currPKindex = 0;

    /**
     * Parameter entry indexes gathered by processICParamIndex across one or more query rounds.
     * Being a TreeSet, it drops repeats and hands entries out in string order through first().
     * downloadICPKorParams removes each one as it is sent, so an empty set means every entry has
     * been requested.
     */
    private TreeSet<String> indexICParams = new TreeSet<>();
    /**
     * Holds only the most recently downloaded parameter entry; each download overwrites it before
     * processICParam writes it to the device.
     */
    private String icParam;
    /**
     * 0 until the device's AID list has been cleared in this run, then 1, so clearAID runs once
     * per run before the first addAID; resetData sets it back to 0.
     */
    private int currParamIndex = 0;

    /**
     * Blocks the hardware back key while true. It is set when a kernel update is confirmed and by
     * each progress message, and handleMessage clears it first on every message, so any other
     * message, including a load-run result, lifts the block.
     */
    private boolean isKeyAction = false;
    private TextView prgsText;
    private ProgressBar progressBar;
    private TextView resultShow;

    /**
     * Transport outcomes shared by all three host exchanges: a timeout, and the two MAC check
     * failures picked by MacCheckException.errorType. Each of them resets the download state and
     * ends a load run.
     */
    private static final int TIME_OUT = -1;
    private static final int MAC_ERROR_PHONE = -2;
    private static final int MAC_ERROR_MSG8583 = -3;


    /**
     * Message codes posted to handler. They only need to be distinct from one another; which ones
     * end a load run is decided by the list at the top of handleMessage, not by their values.
     */
    private static final int IC_PK_PARAM_DNLOD_SUCCESS = 110;
    private static final int IC_PK_PARAM_DNLOD_FAILED = 111;

    private static final int IC_PK_PARAM_FINISH_SUCCESS = 120;
    private static final int IC_PK_PARAM_FINISH_FAILED = 121;

    private static final int IC_PK_PARAM_QUERY_SUCCESS = 100;
    private static final int IC_PK_PARAM_QUERY_FAILED = 101;

    /**
     * Posted when a parameter query answer asks for another round; the handler re-sends the same
     * query and the run keeps going.
     */
    private static final int IC_PK_PARAM_QUERY_CONTINUE = 199;

    /**
     * Kernel update and device info codes never change isChainRunning, so a load run and these
     * actions do not block one another.
     */
    private static final int KERNAL_UPDATE_ING = 200;
    private static final int KERNAL_UPDATE_SUCCESS = 201;
    private static final int KERNAL_UPDATE_FAILED = 202;
    private static final int READ_DEVICE_RESULT = 300;

    /**
     * Puts the load-run state back to a fresh start: slot 0, two new three-slot arrays even if the
     * last run grew them, an empty index set and an empty parameter string. It leaves currBusiness
     * and isChainRunning alone, and it is called only from handleMessage, on the timeout, MAC,
     * download-failure and finish outcomes.
     */
    private void resetData(){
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
        setContentView(R.layout.me_key_test_layout);
        ((TextView)findViewById(R.id.main_head_title)).setText("KEY TEST");


         resultShow = ((TextView)findViewById(R.id.result_show_01));
        // Lets the result text scroll when a long device info string is shown.
        resultShow.setMovementMethod(ScrollingMovementMethod.getInstance());

        prgsText = ((TextView)findViewById(R.id.dnld_prgs_text));
        progressBar = ((ProgressBar)findViewById(R.id.dnld_prgsbar));


        prgsText.setText("0%");

        // When the device link check fails, the Bluetooth search screen is opened on top; the
        // setup below still runs, so this screen is ready once the user comes back.
        if( ! MeTools.checkBtLink(MeDevizeType.ME30)) {
            startActivity(new Intent(this, BtSearchNewLand.class));
        }


        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);


        // All five action buttons share onClick, which branches on the view id.
        findViewById(R.id.add_pk_btn).setOnClickListener(this);
        findViewById(R.id.add_aid_btn).setOnClickListener(this);
        findViewById(R.id.remote_update_btn).setOnClickListener(this);
        findViewById(R.id.read_version_btn).setOnClickListener(this);
        findViewById(R.id.check_bt_link_status_btn).setOnClickListener(this);

    }



    /**
     * Created during activity construction on the main thread, so it handles messages on the UI
     * thread. Background threads and device callbacks only post codes here, and all view updates
     * and each next step of a load run start from this method.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Cleared on every message before the switch; only the KERNAL_UPDATE_ING case below
            // sets it again.
            isKeyAction = false;
            // Only the chain's final results end it; the success steps in between keep it running.
            if (msg.what != IC_PK_PARAM_QUERY_SUCCESS && msg.what != IC_PK_PARAM_QUERY_CONTINUE
                    && msg.what != IC_PK_PARAM_DNLOD_SUCCESS && msg.what != KERNAL_UPDATE_ING
                    && msg.what != KERNAL_UPDATE_SUCCESS && msg.what != KERNAL_UPDATE_FAILED
                    && msg.what != READ_DEVICE_RESULT) {
                isChainRunning = false;
            }
            switch (msg.what){
                case TIME_OUT:{
                    // A timeout from any of the three exchanges drops all gathered indexes and
                    // keys, so the next start begins again from slot 0.
                    resetData();
                    MeTools.showToast(KeyTestNewLand.this,getString(R.string.error_net));
                    break;
                }case MAC_ERROR_PHONE:{
                    resetData();
                    MeTools.showToast(KeyTestNewLand.this,getString(R.string.error_phone_mac));
                    break;
                }case MAC_ERROR_MSG8583:{
                    resetData();
                    MeTools.showToast(KeyTestNewLand.this,getString(R.string.error_msg_8583_mac));
                    break;
                }

                // The query has filled indexICPK or indexICParams; the first download starts from
                // slot 0 or from the smallest parameter index.
                case IC_PK_PARAM_QUERY_SUCCESS:{
                    downloadICPKorParams();
                    break;
                }case IC_PK_PARAM_QUERY_FAILED:{
                    MeTools.showToast(KeyTestNewLand.this, "IC_PK_QUERY_FAILED:"+((String)msg.obj));
                    break;
                }





                // A key or parameter entry is now in icPK[currPKindex] or icParam, and the device
                // write is issued from here on the UI thread.
                case IC_PK_PARAM_DNLOD_SUCCESS:{
                    if(currBusiness == 0){
                        processICPK();
                    }else{
                        processICParam();
                    }
                    break;
                }case IC_PK_PARAM_DNLOD_FAILED:{
                    resetData();
                    MeTools.showToast(KeyTestNewLand.this, "IC_PK_DNLOD_FAILED:"+((String)msg.obj));
                    break;
                }



                case IC_PK_PARAM_FINISH_SUCCESS:{
                    // The finish outcomes, like download and device write failures, reset the
                    // run state.
                    resetData();
                    // currBusiness still holds the value of the run that just ended, since
                    // resetData does not touch it.
                    if(currBusiness == 0){
                        MeTools.showToast(KeyTestNewLand.this, "IC_PK_FINISH_SUCCESS");
                    }else{
                        MeTools.showToast(KeyTestNewLand.this, "IC_PARAMS_FINISH_SUCCESS");
                    }

                    break;
                }case IC_PK_PARAM_FINISH_FAILED:{
                    resetData();
                    if(currBusiness == 0){
                        MeTools.showToast(KeyTestNewLand.this, "IC_PK_FINISH_FAILED:"+((String)msg.obj));
                    }else{
                        MeTools.showToast(KeyTestNewLand.this, "IC_PARAMS_FINISH_FAILED:"+((String)msg.obj));
                    }

                    break;
                }case IC_PK_PARAM_QUERY_CONTINUE:{
                    // Each round adds to the same index set, so indexes repeated across rounds
                    // collapse into one.
                    icPKorParamsQuery();
                    break;
                }

                case KERNAL_UPDATE_ING:{
                    // Puts back the back-key block cleared at the top of the method, because the
                    // update is still going.
                    isKeyAction = true;
                    progressBar.setProgress(msg.arg1);
                    progressBar.setMax(msg.arg2);
                    // Percentage from the posted counts: arg1 300 of arg2 1200 gives 300*100/1200
                    // = 25, shown as 25 %. arg2 must be non-zero, and arg1*100 must fit in an int.
                    int progressNum = (msg.arg1 * 100)/(msg.arg2);
                    prgsText.setText(progressNum+" %");
                    break;
                }

                case KERNAL_UPDATE_SUCCESS:{
                    // Forces the bar and the text to full, whatever the last progress message
                    // showed.
                    progressBar.setProgress(100);
                    progressBar.setMax(100);
                    prgsText.setText("100%");
                    resultShow.setText("kernal update success");
                    resultShow.invalidate();
                    break;
                }

                case KERNAL_UPDATE_FAILED:{
                    // msg.obj here is the text with the :D22 device tag built in remoteUpdate, or
                    // the :D25 tag from onClick, not a numeric code.
                    resultShow.setText("kernal update failed, code:"+(msg.obj));
                    break;
                }

                case READ_DEVICE_RESULT:{
                    // Shows the device info text or a device error text; the same code carries
                    // both outcomes and the link check failure too.
                    resultShow.setText((String)(msg.obj));
                    break;
                }
            }
        }
    };

    /**
     * Writes the key in icPK[currPKindex] to the device. For slot 0 it first calls clearPubKey(-1)
     * and adds the key only if that returns 0, while later slots go straight to addPKey; a failed
     * clear posts DNLOD_FAILED with the :D16 tag and the run ends. Either path ends in addPKey,
     * which decides the next step.
     */
    private void processICPK() {
        MeA.i("write pk:"+icPK[currPKindex]);

        // Converted once here and captured by the clear callback below, so both paths write the
        // same bytes.
        final byte[]data = HexUtil.toBCD(icPK[currPKindex]);

        if(currPKindex==0){

            AppContext.newLandPos.clearPubKey(-1, new ClearPubKeyListener() {
                @Override
                public void result(int retCode) {
                    if(retCode ==0){
                        MeA.i("清除公钥成功");
                        addPKey(data);
                    }else{
                        MeA.e("清除公钥失败:"+AppContext.mEMsgCodeMap.getByCode(retCode, CodeType.NL));
                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED,
                                getString(R.string.error_call_dev,":D16")+AppContext.mEMsgCodeMap.getByCode(retCode,CodeType.NL));
                    }
                }
            });
        }else{
            addPKey(data);
        }
    }

    private void addPKey(byte[] data) {
        AppContext.newLandPos.addPubKey(data, new AddPubKeyListener() {
            @Override
            public void result(int retCode) {
                if(retCode ==0){
                    MeA.i("添加公钥成功");
                    // One key is written per queried index. After the last, the finish request is
                    // sent instead of another download.
                    currPKindex++;
                    // Example: a query that returned two entries leaves indexICPK as [a, b, null].
                    // After b is written currPKindex is 2, that slot is null, and the finish
                    // request is sent. With four entries the arrays have length 4, and the index
                    // reaching 4 ends the loop the same way.
                    if(currPKindex < indexICPK.length && indexICPK[currPKindex] != null){
                        downloadICPKorParams();
                    }else{
                        finishDnlodICPKorParam();
                    }
                }else{
                    // Unlike the clear failure, this message appends the raw return code after the
                    // :D17 tag rather than its mapped text.
                    MeA.e("添加公钥失败:"+AppContext.mEMsgCodeMap.getByCode(retCode, CodeType.NL));
                    UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED,
                            getString(R.string.error_call_dev,":D17")+retCode);
                }
            }
        });
    }


    /**
     * Writes the entry in icParam to the device, clearing the AID list with clearAID on a single
     * zero byte the first time in a run. addParam then decides whether another entry is downloaded
     * or the finish request goes out.
     */
    private void processICParam() {
        MeA.i("write param:"+icParam);

        final byte[]data = HexUtil.toBCD(icParam);

        if(currParamIndex==0){

            AppContext.newLandPos.clearAID(new byte[]{(byte)0x00},new ClearAIDListener() {
                @Override
                public void result(int retCode) {
                    if(retCode ==0){
                        MeA.i("清除aids成功");
                        addParam(data);
                        // Set inside the success callback after addParam has been issued; a failed
                        // clear leaves it at 0, and that failure also ends the run.
                        currParamIndex = 1;
                    }else{
                        MeA.e("清除aids失败:"+AppContext.mEMsgCodeMap.getByCode(retCode, CodeType.NL));
                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED,
                                getString(R.string.error_call_dev,":D18")+AppContext.mEMsgCodeMap.getByCode(retCode,CodeType.NL));
                    }
                }
            });
        }else{
            addParam(data);
        }
    }

    private void addParam(byte[] data) {
        AppContext.newLandPos.addAID(data, new AddAIDListener() {
            @Override
            public void result(int retCode) {
                if(retCode ==0){
                    MeA.i("添加AID成功");

                    // downloadICPKorParams removes each index as it sends it, so an empty set here
                    // means the entry just written was the last one.
                    if(!indexICParams.isEmpty()){
                        downloadICPKorParams();
                    }else{
                        finishDnlodICPKorParam();
                    }
                }else{
                    MeA.e("添加AID失败:"+AppContext.mEMsgCodeMap.getByCode(retCode, CodeType.NL));
                    UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED,
                            getString(R.string.error_call_dev,":D19")+AppContext.mEMsgCodeMap.getByCode(retCode,CodeType.NL));
                }
            }
        });
    }


    /**
     *  流程完成
     */
    private void finishDnlodICPKorParam(){

        // Tells the host the run is complete, using the same header fields as the query and
        // download, net management code 371 for keys or 381 for parameters, and no switching data.
        // The outcome is posted back as finish success or failure, or as one of the transport
        // codes, and each of these ends the run.
        new Thread(){
            @Override
            public void run() {

                ExtendPayBean extendPayBean = new ExtendPayBean();
                UnionPayBean unionPayBean = new UnionPayBean();

                extendPayBean.setTransType(TransType.IC_PK_PARAM_FINISH);

                unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
                unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
                unionPayBean.setMsgTypeCode("00");
                unionPayBean.setBatchNo(AppContext.batchNo);
                if(currBusiness == 0){//公钥
                    unionPayBean.setNetMngInfoCode("371");
                }else{//参数
                    unionPayBean.setNetMngInfoCode("381");
                }


                extendPayBean.setUnionPayBean(unionPayBean);
                try {
                    byte[] sendData = PosMessageEncoder.encoding(extendPayBean, null);

                    RequestTransBean requestTransBean = new RequestTransBean();
                    requestTransBean.field5 = AppContext.getDevUniqueID();
                    requestTransBean.loginKey = AppContext.getLoginKey();
                    requestTransBean.macKey = AppContext.getMacKey();
                    requestTransBean.operatorCode = AppContext.getOperatorCode();
                    requestTransBean.setData(sendData);

                    BusinessTransImpl businessTransImpl = new BusinessTransImpl();
                    // The encoded message is wrapped with the device id, login key, MAC key and
                    // operator code held in AppContext. send returns the response directly, which
                    // is why this exchange is kept on its own thread instead of the UI thread.
                    ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);

                    MeA.i("debug-31 keyTest,phoneMsgReturnCode:"+responseTransBean.responseCode);
                    // Two result codes are checked. On the wrapper's responseCode, only 00 leads
                    // to decoding msg8583, and 01 or 02 are reported as the phone MAC error text.
                    // The decoded message's own responseCode, logged as f39, must then also be 00.
                    if("00".equals(responseTransBean.responseCode)){
                        UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(responseTransBean.msg8583, null);

                        if("00".equals(resUnionPayBean.responseCode)){
                            UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_SUCCESS);
                        }else{
                            MeA.i("debug-32 keyTest,field39:"+resUnionPayBean.responseCode);
                            UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_FAILED,"dld,f39:"+resUnionPayBean.responseCode);
                        }
                    }else if("01".equals(responseTransBean.responseCode)
                            || "02".equals(responseTransBean.responseCode)){
                        MeA.e("debug-33 keyTest...");
                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_FAILED, getString(R.string.error_phone_mac));
                    }else{//异常
                        MeA.e("debug-34 keyTest");
                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_FAILED, getString(R.string.error_other_code));
                    }
                } catch (TimeOutException e) {
                    MeA.e("debug-35 keyTest",e);
                    UIHelper.sendMsgToHandler(handler, TIME_OUT);
                } catch (MacCheckException e) {
                    MeA.e("debug-36 keyTest",e);
                    // errorType 1 maps to the phone MAC message; any other value maps to the 8583
                    // MAC message.
                    if (1 == e.errorType) {
                        UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
                    } else {
                        UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
                    }

                } catch (Exception e) {
                    MeA.e("debug-37 keyTest", e);
                    UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_FAILED, getString(R.string.error_other_code));
                }
            }
        }.start();
    }


    /**下载IC公钥/参数*/
    private void downloadICPKorParams(){

        // Requests one entry: for keys the index string in indexICPK[currPKindex] under code 370,
        // and for parameters the smallest index left in indexICParams under code 380. An answer
        // starting with 31 is stored in icPK or icParam, and DNLOD_SUCCESS hands it to the device
        // write. Every other outcome posts a failure or a transport code.
        new Thread(){
            @Override
            public void run() {

                ExtendPayBean extendPayBean = new ExtendPayBean();
                UnionPayBean unionPayBean = new UnionPayBean();

                extendPayBean.setTransType(TransType.IC_PK_PARAM_DOWNLOAD);

                unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
                unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
                unionPayBean.setMsgTypeCode("00");
                unionPayBean.setBatchNo(AppContext.batchNo);
                if(currBusiness == 0){//公钥
                    unionPayBean.setNetMngInfoCode("370");

                    // addPKey checks the next slot for null before calling here, and the first
                    // call uses slot 0 after a query success.
                    MeA.i("currPKindex:"+indexICPK[currPKindex]);
                    unionPayBean.setSwitchingData(indexICPK[currPKindex]);
                }else{//参数
                    unionPayBean.setNetMngInfoCode("380");
                    // Covers a query that produced no usable parameter indexes, for example when
                    // processICParamIndex skipped every piece; the run ends with the no aid. text.
                    if (indexICParams.isEmpty()) {
                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, "no aid.");
                        return;
                    }
                    String currParamdIndex = indexICParams.first();
                    MeA.i("currParamdIndex:"+currParamdIndex);
                    unionPayBean.setSwitchingData(currParamdIndex);

                    // Removed before the request is sent, so an index whose download fails is not
                    // offered again within the run.
                    indexICParams.remove(currParamdIndex);//移除处理过的
                }

                extendPayBean.setUnionPayBean(unionPayBean);
                try {
                    byte[] sendData = PosMessageEncoder.encoding(extendPayBean, null);

                    RequestTransBean requestTransBean = new RequestTransBean();
                    requestTransBean.field5 = AppContext.getDevUniqueID();
                    requestTransBean.loginKey = AppContext.getLoginKey();
                    requestTransBean.macKey = AppContext.getMacKey();
                    requestTransBean.operatorCode = AppContext.getOperatorCode();
                    requestTransBean.setData(sendData);

                    BusinessTransImpl businessTransImpl = new BusinessTransImpl();
                    ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);

                    MeA.i("debug-1 keyTest,phoneMsgReturnCode:"+responseTransBean.responseCode);
                    if("00".equals(responseTransBean.responseCode)){
                        UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(responseTransBean.msg8583, null);

                        if("00".equals(resUnionPayBean.responseCode)){
                            String keyinfo =  resUnionPayBean.getSwitchingData();
                            if(keyinfo != null){
                                if(currBusiness == 0){
                                    // The answer must start with 31, and those two characters are
                                    // dropped, so 31ABCD stores ABCD. Any other prefix, or null
                                    // switching data, fails the download.
                                    if(keyinfo.startsWith("31")){
                                        icPK[currPKindex] = keyinfo.substring(2,keyinfo.length());
                                        //唤醒设备，下载公钥
                                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_SUCCESS);
                                    }else{
                                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, "no pk. curr index:"+currPKindex);
                                    }
                                }else{
                                    if(keyinfo.startsWith("31")){
                                        icParam = keyinfo.substring(2,keyinfo.length());
                                        //唤醒设备，下载参数
                                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_SUCCESS);
                                    }else{
                                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, "no pk. curr index:"+currPKindex);
                                    }
                                }
                            }else{
                                UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, "no pk.. curr index:"+currPKindex);
                            }
                        }else{
                            MeA.i("debug-12 keyTest,field39:"+resUnionPayBean.responseCode);
                            UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED,"dld,f39:"+resUnionPayBean.responseCode);
                        }
                    }else if("01".equals(responseTransBean.responseCode)
                            || "02".equals(responseTransBean.responseCode)){
                        MeA.e("debug-13 keyTest...");
                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, getString(R.string.error_phone_mac));
                    }else{//异常
                        MeA.e("debug-14 keyTest");
                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, getString(R.string.error_other_code));
                    }
                } catch (TimeOutException e) {
                    MeA.e("debug-15 keyTest",e);
                    UIHelper.sendMsgToHandler(handler, TIME_OUT);
                } catch (MacCheckException e) {
                    MeA.e("debug-16 keyTest",e);
                    if (1 == e.errorType) {
                        UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
                    } else {
                        UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
                    }

                } catch (Exception e) {
                    MeA.e("debug-17 keyTest", e);
                    UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, getString(R.string.error_other_code));
                }
            }
        }.start();
    }

    /**新大陆设备，新批次*/
    private void startPublicKeyTrans(){

        // Calls fetchUserData(1) on the device to get the batch number, then starts the query. It
        // serves both keys and parameters, since onClick has already set currBusiness. A device
        // failure posts QUERY_FAILED with the :D20 tag, which ends the run.
        AppContext.newLandPos.fetchUserData(1,new FetchUserDataListener() {
            @Override
            public void result(String batchNoSystemNo, int retCode) {
                if(retCode==0){
                    // Only the first six characters are kept as the batch number, so 000123000456
                    // gives 000123; the returned string must hold at least six characters. Every
                    // later request in the run reads AppContext.batchNo.
                    AppContext.batchNo = batchNoSystemNo.substring(0,6);
                    new Thread(){
                        @Override
                        public void run() {
                            icPKorParamsQuery();
                        }
                    }.start();
                }
                else{
                    MeA.i("流水批次获取失败:"+AppContext.mEMsgCodeMap.getByCode(retCode,CodeType.NL));
                    UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED,
                            getString(R.string.error_call_dev,":D20")+AppContext.mEMsgCodeMap.getByCode(retCode,CodeType.NL));
                }
            }
        });
    }

    /**IC公钥/参数查询*/
    private void icPKorParamsQuery(){
        // Asks the host which entries exist, with code 372 for keys and 382 for parameters. For
        // keys, a 31 answer fills indexICPK. For parameters, 31 or 33 fills indexICParams and
        // moves on, while 32 adds its indexes and queues another identical query through
        // QUERY_CONTINUE. Anything else ends the run with QUERY_FAILED or a transport code.
        new Thread(){
            @Override
            public void run() {

                ExtendPayBean extendPayBean = new ExtendPayBean();
                UnionPayBean unionPayBean = new UnionPayBean();

                extendPayBean.setTransType(TransType.IC_PK_PARAM_QUERY);

                unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
                unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
                unionPayBean.setMsgTypeCode("00");
                unionPayBean.setBatchNo(AppContext.batchNo);
                if(currBusiness == 0){//公钥
                    unionPayBean.setNetMngInfoCode("372");
                }else{//参数
                    unionPayBean.setNetMngInfoCode("382");
                }

                // The same fixed switching data goes out on the first query and on every repeated
                // one.
                unionPayBean.setSwitchingData("313030");

                extendPayBean.setUnionPayBean(unionPayBean);
                try {
                    byte[] sendData = PosMessageEncoder.encoding(extendPayBean, null);

                    RequestTransBean requestTransBean = new RequestTransBean();
                    requestTransBean.field5 = AppContext.getDevUniqueID();
                    requestTransBean.loginKey = AppContext.getLoginKey();
                    requestTransBean.macKey = AppContext.getMacKey();
                    requestTransBean.operatorCode = AppContext.getOperatorCode();
                    requestTransBean.setData(sendData);

                    BusinessTransImpl businessTransImpl = new BusinessTransImpl();
                    ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);

                    MeA.i("debug-1 keyTest,phoneMsgReturnCode:"+responseTransBean.responseCode);
                    if("00".equals(responseTransBean.responseCode)){
                        UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(responseTransBean.msg8583, null);

                        if("00".equals(resUnionPayBean.responseCode)){
                            String keyinfo =  resUnionPayBean.getSwitchingData();
                            if(keyinfo != null){
                                if(currBusiness == 0){
                                    // Only 31 is accepted for keys; 32 and 33 count as failures
                                    // here.
                                    if(keyinfo.startsWith("31")){
                                        processICPKindex(keyinfo);
                                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_SUCCESS);
                                    }else{
                                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, "no pk.");
                                    }
                                }else{
                                    if(keyinfo.startsWith("31")||keyinfo.startsWith("33")){
                                        processICParamIndex(keyinfo);
                                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_SUCCESS);
                                    }else if(keyinfo.startsWith("32")){
                                        // more indexes follow, query again
                                        processICParamIndex(keyinfo);
                                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_CONTINUE);
                                    }else{
                                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, "no param.");
                                    }
                                }
                            }else{
                                UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, "no pk..");
                            }
                        }else{
                            MeA.i("debug-2 keyTest,field39:"+resUnionPayBean.responseCode);
                            UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, "f39:"+resUnionPayBean.responseCode);
                        }
                    }else if("01".equals(responseTransBean.responseCode)
                            || "02".equals(responseTransBean.responseCode)){
                        MeA.e("debug-3 keyTest...");
                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, getString(R.string.error_phone_mac));
                    }else{//异常
                        MeA.e("debug-4 keyTest");
                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, getString(R.string.error_other_code));
                    }
                } catch (TimeOutException e) {
                    MeA.e("debug-5 keyTest",e);
                    UIHelper.sendMsgToHandler(handler, TIME_OUT);
                } catch (MacCheckException e) {
                    MeA.e("debug-6 keyTest",e);
                    if (1 == e.errorType) {
                        UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
                    } else {
                        UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
                    }

                } catch (Exception e) {
                    MeA.e("debug-7 keyTest", e);
                    UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, getString(R.string.error_other_code));
                }
            }
        }.start();
    }

    /**获取公钥indexList*/
    private void processICPKindex(String resp) {
        // Rebuilds indexICPK from the TLV list after the two-character prefix. Example: tag 9F06
        // with value AABBCCDDEE followed by 9F22 with value 07 gives the entry
        // 9F0605AABBCCDDEE9F220107. The length parts are written as fixed 05 and 01 rather than
        // taken from the values, and entries are stored from slot 0, overwriting what was there.
        String data = resp.substring(2,resp.length());
        List<TlvModel> list = TlvTools.builderTlvList(data);

        int i=0;
        StringBuilder sb = new StringBuilder();
        for (TlvModel tm : list) {
            // A 9F06 value is only buffered, so a 9F06 with no 9F22 after it is carried into the
            // next entry or dropped at the end; all other tags are ignored.
            if("9F06".equals(tm.getTag())){
                sb.append("9F0605");
                sb.append(tm.getValue());
            }

            if("9F22".equals(tm.getTag())){

                sb.append("9F2201");
                sb.append(tm.getValue());

                // A 9F22 closes one entry, so each 9F06 must come before its 9F22. Each entry past
                // the third grows indexICPK and icPK by one slot.
                if(i >= indexICPK.length){
                    indexICPK = Arrays.copyOf(indexICPK, i + 1);
                    icPK = Arrays.copyOf(icPK, i + 1);
                }
                indexICPK[i] = sb.toString();
                i++;
                sb= new StringBuilder();
            }
        }
        MeA.i("indexICPK[]:"+ Arrays.toString(indexICPK));
    }

    /**获取参数indexlist*/
    private void processICParamIndex(String resp) {
        // Splits the data after the prefix on the text 9F06 and adds each piece back with 9F06 in
        // front. Example: 31 followed by 9F06AA9F06BB splits into an empty piece, AA and BB, which
        // gives 9F06AA and 9F06BB.
        String str09f06 = resp.substring(2,resp.length());

        String[]str04s = str09f06.split("9F06");
        for(int i=0;i<str04s.length;i++){

            if("".equals(str04s[i]) || str04s[i]==null||(str04s[i].contains("11223344"))){
                // skip empty entries and entries containing "11223344"
            }else{
                // Added to the existing set, so indexes from earlier 32 rounds stay and repeats
                // collapse.
                indexICParams.add("9F06"+str04s[i]);
            }
        }
        MeA.i("indexICParams[]:"+ indexICParams.toString());
    }


    /**
     * Asks the device for its detail record and posts READ_DEVICE_RESULT either way, with the
     * formatted info or with an error text tagged :D21.
     */
    private void fetchDeviceInfos(){

        AppContext.newLandPos.getPosDetailInfo(new PosDetailInfoListener() {
            @Override
            public void result(POSDetailInfo posDetailInfo, int retCode) {
                if (retCode == 0) {
                    UIHelper.sendMsgToHandler(handler,READ_DEVICE_RESULT,
                            makeDeviceInfo(posDetailInfo));
                } else {
                    MeA.e("getDeviceInfo,:" + AppContext.mEMsgCodeMap.getByCode(retCode, CodeType.NL));
                    UIHelper.sendMsgToHandler(handler,READ_DEVICE_RESULT,
                            getString(R.string.error_call_dev,":D21")+ AppContext.mEMsgCodeMap.getByCode(retCode, CodeType.NL));
                }
            }
        });
    }

    /**
     * One labelled line per POSDetailInfo getter, each after the first preceded by a comma and a
     * line break; a null value prints as null through StringBuilder.
     */
    private String makeDeviceInfo(POSDetailInfo posDetailInfo){
        StringBuilder sb = new StringBuilder();

        sb.append("sn:").append(posDetailInfo.getCSN());
        sb.append(",\nAppVer:").append(posDetailInfo.getAppVer());
        sb.append(",\nBootVersion:").append(posDetailInfo.getBootVersion());
        sb.append(",\nCustomSN:").append(posDetailInfo.getCustomSN());
        sb.append(",\nFirmwareVer:").append(posDetailInfo.getFirmwareVer());
        sb.append(",\nKSN:").append(posDetailInfo.getKSN());
        sb.append(",\nSN:").append(posDetailInfo.getSN());
        sb.append(",\nUdid:").append(posDetailInfo.getUdid());
        sb.append(",\nVID:").append(posDetailInfo.getVID());

        return sb.toString();
    }

    /**
     * Starts the kernel update on a new thread with the asset stream from getKernal, and posts
     * success, or a failure tagged :D22, from the listener.
     */
    private void remoteUpdate() {
        new Thread(){
            @Override
            public void run() {
                AppContext.newLandPos.updateKernal(getKernal(),new UpdateKernalListener() {
                    @Override
                    public void result(int retCode) {
                        if (retCode == 0) {
                            UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_SUCCESS);
                        } else {
                            MeA.e("enterFirmwareUpdateMode," + AppContext.mEMsgCodeMap.getByCode(retCode, CodeType.NL));
                            UIHelper.sendMsgToHandler(handler,KERNAL_UPDATE_FAILED,
                                    getString(R.string.error_call_dev,":D22"));
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Opens the kernel file bundled in the app assets. On IOException the trace is printed and
     * null is returned, and remoteUpdate passes that null on; this method does not close the
     * stream.
     */
    public InputStream getKernal() {
        InputStream in = null;
        try {
            in = this.getResources().getAssets().open("mapp_lefu_ME30.NLP");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return in;
    }


    /**
     * Asks the device object directly on the calling thread, with no message round trip.
     */
    private boolean checkBtLink() {
        return AppContext.newLandPos.isConnected();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.add_pk_btn:{//tag 0
                // A second start while a load run is going only shows the waiting toast; the
                // handler clears the flag when the run ends.
                if (isChainRunning) {
                    MeTools.showToast(KeyTestNewLand.this, getString(R.string.waiting));
                    break;
                }
                currBusiness = 0;
                // isChainRunning is set only when the network is available, so a refused start
                // leaves it false and the button can be pressed again.
                if(MeTools.isNetAvail(this)) {
                    isChainRunning = true;
                    try {
                        startPublicKeyTrans();
                    } catch (Exception e1) {
                        // Catches only exceptions thrown while starting fetchUserData.
                        // QUERY_FAILED is not one of the codes that keep a run going, so it clears
                        // isChainRunning.
                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED,
                                getString(R.string.error_call_dev,":D23"));
                    }
                }else{
                    MeTools.toastNoNetWork(this);
                }
                break;
            }

            // Same path as the key button, with currBusiness 1 and the :D24 tag.
            case R.id.add_aid_btn:{//tag 1
                if (isChainRunning) {
                    MeTools.showToast(KeyTestNewLand.this, getString(R.string.waiting));
                    break;
                }
                currBusiness = 1;
                if(MeTools.isNetAvail(this)) {
                    isChainRunning = true;
                    try {
                        startPublicKeyTrans();
                    } catch (Exception e1) {
                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED,
                                getString(R.string.error_call_dev,":D24"));
                    }
                }else{
                    MeTools.toastNoNetWork(this);
                }
                break;
            }

            case R.id.remote_update_btn:{//remote update
                // The update starts only from the dialog's positive button; dismissing the dialog
                // does nothing.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle("Are you sure?");

                builder.setPositiveButton("sure", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Set before the thread starts so the back key is blocked right away;
                            // the catch clears it again if starting the update throws.
                            isKeyAction = true;
                            remoteUpdate();
                        } catch (Exception e1) {
                            isKeyAction = false;
                            UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_FAILED,
                                    getString(R.string.error_call_dev,":D25"));
                        }
                    }
                });
                builder.create();
                builder.show();
                break;
            }

            case R.id.read_version_btn:{//read version
                try {
                    fetchDeviceInfos();
                } catch (Exception e1) {
                    MeA.e("KeyTest ,e:",e1);
                    UIHelper.sendMsgToHandler(handler,READ_DEVICE_RESULT,
                            getString(R.string.error_call_dev,":D26"));
                }
                break;
            }

            case R.id.check_bt_link_status_btn:{//confirm link status
                try {
                    boolean isLinked = checkBtLink();
                    resultShow.setText("BT is linked:"+isLinked);
                    MeA.i("BT is Linked:"+isLinked);
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler,READ_DEVICE_RESULT,
                            getString(R.string.error_call_dev,":D27"));
                }
                break;
            }


            case R.id.main_head_back:{
                // Records in AppContext the page to return to before closing; the hardware back
                // key in onKeyDown closes without setting it.
                AppContext.mEWhichPage = MeNaviPage.MERCHANT;
                finish();
                break;
            }

        }
    }





    /**
     * Consumes the volume keys and the back key by returning true, and back closes the screen only
     * when no kernel update is marked as running. All other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if(keyCode==KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
            // volume keys are consumed
        }else if(KeyEvent.KEYCODE_BACK == keyCode){
            if(isKeyAction){
                MeTools.showToast(this,getString(R.string.waiting));
            }else{
                finish();
            }
        }else{
            return super.onKeyDown(keyCode, event);
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        // Background threads and device callbacks read this field when they post, so any result
        // that arrives after destruction passes null to UIHelper.sendMsgToHandler.
        handler = null;
        super.onDestroy();
    }


}
