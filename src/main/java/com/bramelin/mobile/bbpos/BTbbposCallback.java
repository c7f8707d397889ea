/*
 * Receives every event the WisePadController reports and forwards a chosen subset to listener
 * objects that callers register one setter at a time. Each forwarded event has one field holding
 * its listener, and the setter overwrites it, so only the most recent registration for that event
 * is called. An event whose field is still null is dropped. Forwarding to listeners always passes
 * RESULT_OK as the status, while BTbbposCaller uses RESULT_ERROR when a controller call throws.
 * Connection events also update the shared AppContext.btBbposConnectState flag, and a
 * terminal-time request is answered through the caller held in AppContext.
 */
package com.bramelin.mobile.bbpos;

import android.bluetooth.BluetoothDevice;

import com.bbpos.wisepad.WisePadController;
import com.bbpos.wisepad.WisePadController.BatteryStatus;
import com.bbpos.wisepad.WisePadController.CheckCardMode;
import com.bbpos.wisepad.WisePadController.CheckCardResult;
import com.bbpos.wisepad.WisePadController.DisplayText;
import com.bbpos.wisepad.WisePadController.Error;
import com.bbpos.wisepad.WisePadController.PhoneEntryResult;
import com.bbpos.wisepad.WisePadController.PinEntryResult;
import com.bbpos.wisepad.WisePadController.PinEntrySource;
import com.bbpos.wisepad.WisePadController.PrintResult;
import com.bbpos.wisepad.WisePadController.StartEmvResult;
import com.bbpos.wisepad.WisePadController.TerminalSettingStatus;
import com.bbpos.wisepad.WisePadController.TransactionResult;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.AppLogger;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class BTbbposCallback implements WisePadController.WisePadControllerListener {

	/**
	 * One slot per forwarded event. Each slot stays null until its setter is called and is never
	 * cleared here, so a listener from an earlier operation keeps receiving that event until
	 * another registration replaces it.
	 */
	private onReturnCheckCardResultCallback cardResultCallback;
	private onErrorCallback errorCallback;
	private promptForAmountCallback amountCallback;
	private onReturnEmvCardNumberBTcallback cardNumberBTcallback;
	private onRequestFinalConfirmBTcallback confirmBTcallback;
	private onReturnBatchDataCallback batchDataCallback;
	private onRequestPinEntryCallback onRequestPinEntryCallback;
	private onRequestOnlineProcessCallback onlineProcessCallback;
	private onReturnDeviceInfoCallback deviceInfoCallback;
	private onBTv2ScanTimeoutCallback bTv2ScanTimeoutCallback;
	private onBTv2ConnectedCallback bTv2ConnectedCallback;
	private onBTv2DeviceListRefreshCallback bTv2DeviceListRefreshCallback;

	/**
	 * Status codes handed to listeners as the first argument: zero when the controller reported
	 * the event, RESULT_ERROR when the starting call in BTbbposCaller threw before the device
	 * could answer.
	 */
	public static final int RESULT_OK = 0;
	public static final int RESULT_ERROR = 39321;


	/**
	 * Registered by BTbbposCaller.searchDevice, so a second scan replaces the listener of the
	 * first.
	 */
	public void setBTv2DeviceLis(onBTv2DeviceListRefreshCallback bTv2DeviceListRefreshCallback) {
		this.bTv2DeviceListRefreshCallback = bTv2DeviceListRefreshCallback;
	}

	//扫描结果回调
	@Override
	public void onBTv2DeviceListRefresh(List<BluetoothDevice> deviceList) {
		// The list is passed on as the controller supplied it; with no listener registered the
		// refresh is ignored.
		if(bTv2DeviceListRefreshCallback!=null){
			bTv2DeviceListRefreshCallback.callback(RESULT_OK,deviceList);
		}
	}

	public void setonBTv2ConnectedCallback(onBTv2ConnectedCallback bTv2ConnectedCallback){
		this.bTv2ConnectedCallback = bTv2ConnectedCallback;
	}

	@Override
	public void onBTv2Connected(BluetoothDevice bluetoothDevice) {
		// The shared flag is set before the listener runs, so a listener that reads
		// AppContext.btBbposConnectState already sees true; it is set even when no listener is
		// registered.
		AppContext.btBbposConnectState = true;
		if(bTv2ConnectedCallback!=null)
			bTv2ConnectedCallback.callback(RESULT_OK);
	}

	/**
	 * Events with an empty body, here and below, satisfy the interface but reach no listener and
	 * change no state.
	 */
	@Override
	public void onBTv2Detected() {

	}

	@Override
	public void onBTv2DeviceNotFound() {
	}

	@Override
	public void onBTv2Disconnected() {
		AppLogger.info("BBPOS -BT--onBTv2Disconnected");
		// Only the flag is cleared and no listener is notified, so the flag is the only sign of
		// the drop that this class gives.
		AppContext.btBbposConnectState=false;
	}

	@Override
	public void onBTv2ScanStopped() {

	}

	@Override
	public void onBTv2ScanTimeout() {
		// The caller's searchDevice fills this slot through the setter below.
		if(bTv2ScanTimeoutCallback!=null){
			bTv2ScanTimeoutCallback.callback(RESULT_OK);
		}
	}

	@Override
	public void onBTv4Connected() {

	}

	@Override
	public void onBTv4DeviceListRefresh(List<BluetoothDevice> deviceList) {

	}

	@Override
	public void onBTv4Disconnected() {

	}

	@Override
	public void onBTv4ScanStopped() {

	}

	@Override
	public void onBTv4ScanTimeout() {

	}

	@Override
	public void onAudioDeviceNotFound() {

	}

	public void setonReturnDeviceInfoCallback(onReturnDeviceInfoCallback deviceInfoCallback){
		this.deviceInfoCallback =  deviceInfoCallback;
	}

	@Override
	public void onReturnDeviceInfo(Hashtable<String, String> deviceinfo) {
		// Device info is passed on untouched; BTbbposCaller.getDeviceInfo sends the same listener
		// RESULT_ERROR with a null table when the request throws.
		if(deviceInfoCallback!=null){
			deviceInfoCallback.callback(RESULT_OK,deviceinfo);
		}
	}

	@Override
	public void onReturnCancelCheckCardResult(boolean b) {

	}

	@Override
	public void onBatteryLow(BatteryStatus batteryStatus) {

	}

	public void setCardResultCallback(onReturnCheckCardResultCallback cardResultCallback){
		this.cardResultCallback = cardResultCallback;
	}
	@Override
	public void onReturnCheckCardResult(CheckCardResult checkCardResult, Hashtable<String, String> decodeData) {
		if(cardResultCallback != null){
			// Both the result kind and the decoded fields go straight to the listener; the error
			// path in BTbbposCaller.checkCard passes null for both, so a listener has to test the
			// status before reading them.
			cardResultCallback.callback(RESULT_OK,checkCardResult,decodeData);
		}
	}

	public void setpromptForAmountCallback(promptForAmountCallback amountCallback){
		this.amountCallback =amountCallback;
	}

	@Override
	public void onRequestSetAmount() {
		// Forwarded without arguments; the listener can answer through
		// BTbbposCaller.btBBPOScheckAmount, which hands the amount to the controller.
		if(amountCallback!=null){
			amountCallback.callback(RESULT_OK);
		}
	}

	@Override
	public void onReturnAmount(Hashtable<String, String> results) {

	}

	public void setonRequestPinEntryCallback(onRequestPinEntryCallback onRequestPinEntryCallback){
		this.onRequestPinEntryCallback = onRequestPinEntryCallback;
	}

	@Override
	public void onRequestPinEntry(PinEntrySource pinEntrySource) {
		if(onRequestPinEntryCallback!=null){
			// The PIN source is forwarded as is; BTbbposCaller.enterPin is the matching reply in
			// this package.
			onRequestPinEntryCallback.callback(RESULT_OK,pinEntrySource);
		}
	}

	public void setonRequestOnlineProcessCallback(onRequestOnlineProcessCallback onlineProcessCallback){
		this.onlineProcessCallback = onlineProcessCallback;
	}

	@Override
	public void onRequestOnlineProcess(String s) {
		if(onlineProcessCallback!=null){
			// The string from the controller is forwarded whole; BTbbposCaller.getBTICRandom can
			// decode it as TLV, and sendOnlineProcessResultBT sends the reply.
			onlineProcessCallback.callback(RESULT_OK,s);
		}
	}

	public void setonReturnBatchData(onReturnBatchDataCallback batchDataCallback){
		this.batchDataCallback = batchDataCallback;
	}

	@Override
	public void onReturnBatchData(String s) {
		if(batchDataCallback!=null){
			batchDataCallback.callback(RESULT_OK,s);
		}
	}

	/**
	 * Transaction results are dropped in both overloads, so no listener hears the outcome of a
	 * payment.
	 */
	@Override
	public void onReturnTransactionResult(TransactionResult transactionResult) {

	}

	@Override
	public void onReturnTransactionResult(TransactionResult transactionResult, Hashtable<String, String> hashtable) {

	}

	@Override
	public void onRequestTerminalTime() {
		// Answered here without any registered listener: the shared caller formats the current
		// time and sends it back. If AppContext.bTbbposCaller has not been set, the request goes
		// unanswered.
		if(AppContext.bTbbposCaller != null){
			AppContext.bTbbposCaller.sendTerminalTime();
		}
	}

	@Override
	public void onRequestDisplayText(DisplayText displayText) {

	}

	public void setonErrorCallback(onErrorCallback errorCallback){
		this.errorCallback = errorCallback;
	}


	@Override
	public void onError(Error error, String s) {
		if(errorCallback!=null){
			// The error and its message reach whichever error listener was registered last, which
			// may belong to an earlier scan or connection call rather than the current operation.
			errorCallback.callback(RESULT_OK,error,s);
		}
	}

	public void setonBTv2ScanTimeoutCallback(onBTv2ScanTimeoutCallback bTv2ScanTimeoutCallback){
		this.bTv2ScanTimeoutCallback =  bTv2ScanTimeoutCallback;
	}

	@Override
	public void onWaitingForCard(CheckCardMode checkCardMode) {

	}

	@Override
	public void onWaitingReprintOrPrintNext() {

	}

	@Override
	public void onPrintDataEnd() {

	}

	@Override
	public void onPrintDataCancelled() {

	}

	@Override
	public void onReturnPrintResult(PrintResult printResult) {

	}

	@Override
	public void onRequestClearDisplay() {

	}

	@Override
	public void onReturnEmvCardDataResult(boolean b, String s) {

	}

	@Override
	public void onReturnEmvCardBalance(boolean b, String s) {

	}

	@Override
	public void onReturnEmvLoadLog(String[] strings) {

	}

	@Override
	public void onReturnEmvTransactionLog(String[] strings) {

	}

	@Override
	public void onReturnReversalData(String s) {

	}

	public void setonRequestFinalConfirm(onRequestFinalConfirmBTcallback confirmBTcallback) {
		this.confirmBTcallback = confirmBTcallback;
	}
	@Override
	public void onRequestFinalConfirm() {
		// The listener can confirm through BTbbposCaller.confimamount, which always sends true.
		if (confirmBTcallback != null) {
			confirmBTcallback.callback(RESULT_OK);

		}
	}

	@Override
	public void onRequestAdviceProcess(String s) {

	}

	@Override
	public void onReturnTransactionLog(String s) {

	}

	@Override
	public void onRequestVerifyID(String s) {

	}

	@Override
	public void onReturnAmountConfirmResult(boolean b) {

	}

	public void setonReturnEmvCardNumberBTcallback(onReturnEmvCardNumberBTcallback cardNumberBTcallback){
		this.cardNumberBTcallback = cardNumberBTcallback;
	}

	@Override
	public void onReturnEmvCardNumber(String cardNumber) {
		if(cardNumberBTcallback!=null){
			// Requested by BTbbposCaller.getCardNum; if that request throws, this listener is
			// never called and only a log line is written.
			cardNumberBTcallback.callback(RESULT_OK,cardNumber);
		}
	}

	@Override
	public void onRequestSelectApplication(ArrayList<String> arrayList) {

	}

	@Override
	public void onRequestInsertCard() {

	}

	@Override
	public void onDevicePlugged() {

	}

	@Override
	public void onDeviceUnplugged() {

	}

	@Override
	public void onRequestPrintData(int i, boolean b) {

	}

	@Override
	public void onReturnPowerOnIccResult(boolean b, String s, String s1, int i) {

	}

	@Override
	public void onReturnPowerOffIccResult(boolean b) {

	}

	@Override
	public void onReturnApduResult(boolean b, String s, int i) {

	}

	@Override
	public void onReturnApduResultWithPkcs7Padding(boolean b, String s) {

	}

	@Override
	public void onReturnViposExchangeApduResult(String s) {

	}

	@Override
	public void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> hashtable) {

	}

	@Override
	public void onReturnReadTerminalSettingResult(TerminalSettingStatus terminalSettingStatus, String s) {

	}

	@Override
	public void onReturnUpdateTerminalSettingResult(TerminalSettingStatus terminalSettingStatus) {

	}

	@Override
	public void onReturnEncryptDataResult(boolean b, Hashtable<String, String> hashtable) {

	}

	@Override
	public void onReturnInjectSessionKeyResult(boolean b) {

	}

	@Override
	public void onReturnPhoneNumber(PhoneEntryResult phoneEntryResult, String s) {

	}

	/**
	 * Magnetic-stripe card numbers are dropped; only the EMV card number path reaches a listener.
	 */
	@Override
	public void onReturnMagStripeCardNumber(CheckCardResult checkCardResult, String s) {

	}

	@Override
	public void onReturnDisableInputAmountResult(boolean b) {

	}

	@Override
	public void onReturnEnableInputAmountResult(boolean b) {

	}

	@Override
	public void onRequestCheckServerConnectivity() {

	}

	/**
	 * The PIN entry outcome is not forwarded, so the reply sent by enterPin produces no event for
	 * listeners.
	 */
	@Override
	public void onReturnPinEntryResult(PinEntryResult pinEntryResult, Hashtable<String, String> hashtable) {

	}

	@Override
	public void onReturnStartEmvResult(StartEmvResult startEmvResult, String s) {

	}

	@Override
	public void onRequestReferProcess(String s) {

	}

}
