/*
 * Adapts the QPOS card-reader SDK's listener interface for the rest of the app. Five SDK events
 * are forwarded to optional listeners registered through setters: device id result, work-key
 * update result, no device detected, set-params result and device connected. Every forward passes
 * RESULTOK as its first argument. A setter must be called before the event arrives; until then, or
 * after null is set, that event is dropped. All other listener methods have empty bodies, so those
 * SDK events are discarded here.
 */
package com.lansavex.bramelin.mobile.qpos;

import com.dspread.xpos.QPOSService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

public class QposCallBack  implements QPOSService.QPOSServiceListener {
    //qpos存在
    private QposDetectedCallback detectedCallback ;
    //qpos连接
    private QposConnectedCallback qposConnectedCallback ;
    //获取qpos信息
    private QposGetDeiceInfoCallback deiceInfoCallback;
    //回调通知
    private OnrequestTransactionResult onrequestTransactionResult;

    /**
     * Result code passed by each forwarding handler below; it matches the "1 成功" documented on
     * QposConnectedCallback.
     */
    public static final int RESULTOK = 1 ;

    /**
     * Value 2, distinct from RESULTOK, for an error result code.
     */
    public static final int RESLULTERR = 2 ;
    //设置参数回调
    private SetParamsResultCallback setParamsResultCallback ;
    @Override
    public void onRequestWaitingUser() {

    }

    @Override
    public void onQposInfoResult(Hashtable<String, String> posInfoData) {

    }

    /**
     * Replaces any earlier device-info listener; passing null turns off forwarding of
     * onQposIdResult, because the handler checks for null before calling.
     */
    public void setQposDeviceInfoCallBack( QposGetDeiceInfoCallback qposGetDeiceInfoCallback){
        this.deiceInfoCallback = qposGetDeiceInfoCallback ;

    }
    @Override
    public void onQposIdResult(Hashtable<String, String> posIdTable) {
        // With no listener registered the id table is dropped; otherwise it is handed on exactly
        // as the SDK supplied it.
        if (null != deiceInfoCallback){
            //呼出qpos信息回调
            this.deiceInfoCallback.callback(RESULTOK,posIdTable);
        }

    }

    @Override
    public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult updateInformationResult) {
        // Work-key update results go to the transaction-result listener with RESULTOK whatever the
        // update outcome; the outcome itself travels only inside updateInformationResult.
        if (null != this.onrequestTransactionResult){
            this.onrequestTransactionResult.callback(RESULTOK,updateInformationResult);
            return;
        }


    }

    @Override
    public void onRequestDisplay(QPOSService.Display displayMsg) {

    }

    @Override
    public void onRequestSignatureResult(byte[] arg0) {

    }

    @Override
    public void onRequestOnlineProcess(String tlvData) {

    }

    /**
     * Later calls overwrite the earlier listener; only one detected listener is held at a time.
     */
    public void setQposDetectedCallback(QposDetectedCallback callback){
        this.detectedCallback = callback ;
    }


    @Override
    public void onRequestNoQposDetected() { // 未检测到qpos时回调
        // The listener receives RESULTOK here, so it tells this "no device" event apart only by
        // being the detected callback, not by the code.
        if (null != this.detectedCallback){
            this.detectedCallback.callback(RESULTOK);

        }

    }

    @Override
    public void onSetParamsResult(boolean b, Hashtable<String, Object> hashtable) {
        // Passes the SDK's flag b and its table through unchanged; the first argument is RESULTOK
        // even when b is false, so receivers must test isSuccess.
        if (null != this.setParamsResultCallback){
            this.setParamsResultCallback.callback(RESULTOK,b,hashtable);

        }

    }


    //检测qpos连接接口
    public void setQposConnectedCallback(QposConnectedCallback qposConnectedCallback1){
        this. qposConnectedCallback = qposConnectedCallback1 ;

    }
    @Override
    public void onRequestQposConnected() { // qpos已连接，回调
        // Fires once per SDK connect notification; nothing here de-duplicates repeated connects,
        // and disconnects are not forwarded.
        if (null != this.qposConnectedCallback){
            //回调通知
            this.qposConnectedCallback.callback(RESULTOK);
        }

    }

    @Override
    public void onRequestQposDisconnected() {

    }

    @Override
    public void onRequestTransactionResult(QPOSService.TransactionResult transactionResult) {

    }

    /**
     * Same listener receives work-key update results, the only event routed to it in this class.
     */
    public  void setOnrequestTransactionResult(OnrequestTransactionResult onrequestTransactionResult){
        this.onrequestTransactionResult = onrequestTransactionResult;
    }

    @Override
    public void onRequestSelectEmvApp(ArrayList<String> arrayList) {

    }

    @Override
    public void onRequestCalculateMac(String s) {

    }

    @Override
    public void onRequestSetAmount() {

    }

    @Override
    public void onRequestBatchData(String s) {

    }

    @Override
    public void onRequestTime() {

    }

    @Override
    public void onRequestFinalConfirm() {

    }

    @Override
    public void onRequestIsServerConnected() {

    }

    @Override
    public void onReturnCustomConfigResult(boolean b, String s) {

    }

    @Override
    public void onBluetoothBondFailed() {

    }

    @Override
    public void onBluetoothBondTimeout() {

    }

    @Override
    public void onBluetoothBonded() {

    }

    @Override
    public void onBluetoothBonding() {

    }

    @Override
    public void onReturnReversalData(String s) {

    }

    @Override
    public void onReturnGetPinResult(Hashtable<String, String> result) {

    }

    @Override
    public void onGetPosComm(int error,String message, String amount) {

    }

    @Override
    public void onReturnDownloadRsaPublicKey(HashMap<String, String> map) {

    }

    @Override
    public void onUpdateMasterKeyResult(boolean b, Hashtable<String, String> hashtable) {

    }

    @Override
    public void onEmvICCExceptionData(String tlv) {

    }

    @Override
    public void onConfirmAmountResult(boolean confirmed) {

    }

    @Override
    public void onPinKey_TDES_Result(String data) {

    }

    @Override
    public void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult updateInformationResult) {

    }

    @Override
    public void onGetCardNoResult(String cardNo) {

    }

    @Override
    public void onGetInputAmountResult(boolean b, String s) {

    }

    @Override
    public void onError(QPOSService.Error errorState) {

    }

    @Override
    public void onReturnPowerOffIccResult(boolean b) {

    }

    @Override
    public void onReturnPowerOnIccResult(boolean b, String s, String s1, int i) {

    }

    @Override
    public void onReturnApduResult(boolean b, String s, int i) {

    }

    @Override
    public void onReturnSetSleepTimeResult(boolean b) {

    }

    @Override
    public void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> response) {

    }

    @Override
    public void onDoTradeResult(QPOSService.DoTradeResult doTradeResult, Hashtable<String, String> decodeData) {

    }

    @Override
    public void onReturniccCashBack(Hashtable<String, String> result) {

    }

    @Override
    public void onLcdShowCustomDisplay(boolean b) {

    }

    @Override
    public void onWriteBusinessCardResult(boolean b) {

    }

    @Override
    public void onReadBusinessCardResult(boolean b, String businessName) {

    }

    @Override
    public void onReturnPowerOnNFCResult(boolean arg0, String arg1,
                                         String arg2, int arg3) {


    }

    @Override
    public void onReturnPowerOffNFCResult(boolean b) {

    }

    @Override
    public void onReturnNFCApduResult(boolean b, String s, int i) {

    }

    @Override
    public void onCbcMacResult(String result) {

    }

    @Override
    public void onRequestTransactionLog(String tlv) {

    }

    @Override
    public void onRequestSetPin() {

    }

    @Override
    public void onReturnSetMasterKeyResult(boolean arg0) {

    }

    /**
     * Listener read by onSetParamsResult; null disables that forwarding.
     */
    public void setSetParamsResultCallback(SetParamsResultCallback setParamsResultCallback) {
        this.setParamsResultCallback = setParamsResultCallback;
    }
}
