/*
 * Receives every event of the QPOS SDK listener and passes five of them on to callbacks the app
 * registers through setters. All other events are accepted and ignored. Each forwarded event sends
 * RESULTOK as its code. The device ID table goes to the device-info callback and the work-key
 * update result goes to the OnrequestTransactionResult receiver. The connection event, the
 * no-device event and the set-parameters outcome (with its flag and table) each go to their own
 * callback. Each event has at most one receiver, which is null until its setter runs, so an event
 * that arrives before then is dropped.
 */
package com.bramelin.mobile.qpos;

import com.dspread.xpos.QPOSService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

public class QposCallBack implements
		com.dspread.xpos.QPOSService.QPOSServiceListener {
	
	/**
	 * This is the code sent as the first argument of each forwarded event.
	 */
	public static final int RESULTOK=1;
	public static final int RESLULTERR =2;
	/**
	 * This receiver is fed by onRequestUpdateWorkKeyResult, not by onRequestTransactionResult,
	 * whose body is empty.
	 */
	private  OnrequestTransactionResult onrequestTransactionResult;
	
	
	private  QposGetDeiceInfoCallback deiceInfoCallback;
	/**
	 * Each setter in this class replaces the previous receiver, and passing null stops forwarding
	 * for that event.
	 */
	public  void setQposDeviceInfoCallBack(QposGetDeiceInfoCallback callback){
		this.deiceInfoCallback = callback;
	}

	@Override
	public void onRequestWaitingUser() {
	}

	@Override
	public void onQposInfoResult(Hashtable<String, String> arg0) {
		
	}

	@Override
	public void onQposIdResult(Hashtable<String, String> posId) {
		if(null != deiceInfoCallback){
			deiceInfoCallback.callback(RESULTOK, posId);
		}
	}

	@Override
	public void onDoTradeResult(QPOSService.DoTradeResult result,
			Hashtable<String, String> decodeData) {
	}

	@Override
	public void onRequestSelectEmvApp(ArrayList<String> appList) {
	}

	@Override
	public void onRequestSetPin() {
	}

	@Override
	public void onRequestIsServerConnected() {
	}

	@Override
	public void onRequestFinalConfirm() {
	}

	@Override
	public void onRequestOnlineProcess(String tlv) {
	}

	@Override
	public void onRequestTime() {
	}

	@Override
	public void onRequestDisplay(QPOSService.Display displayMsg) {
	}

	@Override
	public void onRequestSetAmount() {
	}

	/**
	 * SDK errors end here, and none of the registered callbacks is told about them.
	 */
	@Override
	public void onError(QPOSService.Error errorState) {
	}

	@Override
	public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult result) {
		if(null != onrequestTransactionResult){
			// The UpdateInformationResult from the SDK is passed on unchanged beside RESULTOK.
			onrequestTransactionResult.callback(RESULTOK, result);
		}
	}

	@Override
	public void onReturnGetPinResult(Hashtable<String, String> result) {
	}

	@Override
	public void onRequestSignatureResult(byte[] arg0) {
		
	}

	@Override
	public void onRequestCalculateMac(String calMac) {
		
	}

	/**
	 * Transaction outcomes are ignored, so a receiver set through setOnrequestTransactionResult
	 * never sees them.
	 */
	@Override
	public void onRequestTransactionResult(
			QPOSService.TransactionResult transactionResult) {
		
	}

	@Override
	public void onRequestTransactionLog(String tlv) {

	}

	@Override
	public void onRequestBatchData(String tlv) {

	}

	@Override
	public void onRequestQposConnected() {
		
		// Only connection is reported, because onRequestQposDisconnected below does nothing.
		if(null != qposConnectedCallback){
			qposConnectedCallback.callback(RESULTOK);
		}
		
	}

	@Override
	public void onRequestQposDisconnected() {

	}

	@Override
	public void onRequestNoQposDetected() {
		
		// The code here is RESULTOK even though no device was found, so the receiver must read the
		// call itself as the not-found signal.
		if(null != detectedCallback){
			detectedCallback.callback(RESULTOK);
		}
	}

	/**
	 * This field is null until setQposDetectedCallback runs, and until then no-device events are
	 * dropped.
	 */
	private  QposDetectedCallback detectedCallback;
	
	public void setQposDetectedCallback(QposDetectedCallback callback){
		this.detectedCallback = callback;
	}
	
	
	//此处定义一个通用的 关于Qpos设备是否连接的回调接口
	private QposConnectedCallback qposConnectedCallback;
	
	public void  setQposConnectedCallback(QposConnectedCallback callback){
		this.qposConnectedCallback = callback;
	}
	
	@Override
	public void onPinKey_TDES_Result(String arg0) {
		
	}

	@Override
	public void onEmvICCExceptionData(String arg0) {
		
	}

	@Override
	public void onSetParamsResult(boolean isSuccess, Hashtable<String, Object> result) {
		if(null != setParamsResultCallback){
			// The code is always RESULTOK; isSuccess carries whether the parameters were actually set.
			setParamsResultCallback.callback(RESULTOK, isSuccess, result);
		}
	}

	@Override
	public void onGetInputAmountResult(boolean arg0, String arg1) {
		
	}

	@Override
	public void onReturnDownloadRsaPublicKey(HashMap<String, String> arg0) {
		
	}

	@Override
	public void onUpdateMasterKeyResult(boolean arg0,
			Hashtable<String, String> arg1) {
		
	}

	@Override
	public void onGetCardNoResult(String arg0) {
		
	}

	@Override
	public void onCbcMacResult(String result) {
		
	}

	@Override
	public void onReturnReversalData(String arg0) {
		
	}

	/**
	 * This receiver gets the SDK's success flag and parameter table as given.
	 */
	private  SetParamsResultCallback setParamsResultCallback;
	public void setSetParamsResultCallback(SetParamsResultCallback callback){
		this.setParamsResultCallback = callback;
	}

	@Override
	public void onReturnPowerOnIccResult(boolean arg0, String arg1,
			String arg2, int arg3) {
			
	}

	@Override
	public void onReturnPowerOffIccResult(boolean arg0) {
	
	}

	@Override
	public void onReturnApduResult(boolean arg0, String arg1, int arg2) {
	
	}

	@Override
	public void onReturnSetSleepTimeResult(boolean arg0) {
	
	}

	@Override
	public void onReturnCustomConfigResult(boolean arg0, String arg1) {
		
	}

	@Override
	public void onReturnSetMasterKeyResult(boolean result) {
		
	}

	@Override
	public void onConfirmAmountResult(boolean arg0) {
		
	}

	@Override
	public void onReturnNFCApduResult(boolean arg0, String arg1, int arg2) {
		
	}

	@Override
	public void onReturnPowerOnNFCResult(boolean arg0, String arg1,
			String arg2, int arg3) {
		
	}

	@Override
	public void onReturnPowerOffNFCResult(boolean arg0) {
		
	}


	@Override
	public void onLcdShowCustomDisplay(boolean arg0) {
		
	}

	@Override
	public void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult result) {
	}

	@Override
	public void onReadBusinessCardResult(boolean b, String s) {

	}

	@Override
	public void onWriteBusinessCardResult(boolean b) {

	}
	@Override
	public void onReturnBatchSendAPDUResult(
			LinkedHashMap<Integer, String> batchAPDUResult) {
		
	}

	@Override
	public void onBluetoothBonding() {
		
	}

	@Override
	public void onBluetoothBonded() {
		
	}

	@Override
	public void onBluetoothBondFailed() {
		
	}

	@Override
	public void onBluetoothBondTimeout() {
		
	}
	public void setOnrequestTransactionResult(OnrequestTransactionResult onrequestTransactionResult)
	{
		this.onrequestTransactionResult = onrequestTransactionResult;
	}

	@Override
	public void onGetPosComm(int jinMi, String jinMi1, String jinMi2) {

	}

	@Override
	public void onReturniccCashBack(Hashtable<String, String> result) {
		
	}
}
