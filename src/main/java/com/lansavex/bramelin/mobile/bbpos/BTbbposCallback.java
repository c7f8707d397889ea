/*
 * Adapts the card reader SDK's listener interface to a set of optional single-method callbacks
 * that the app registers one per event through the setters. When the SDK fires an event that has a
 * slot here, the matching handler checks that slot for null and forwards the SDK arguments with
 * RESULT_OK as the leading code. Connection events also update the shared
 * AppContext.btBbposConnectState flag. Disconnect and terminal-time requests are handled through
 * the shared AppContext.mEBTbbposCaller instead of a registered callback. The remaining interface
 * methods are empty, so those events are dropped.
 */
package com.lansavex.bramelin.mobile.bbpos;

import android.bluetooth.BluetoothDevice;

import com.bbpos.wisepad.WisePadController;
import com.bbpos.wisepad.WisePadController.BatteryStatus;
import com.bbpos.wisepad.WisePadController.CheckCardMode;
import com.bbpos.wisepad.WisePadController.CheckCardResult;
import com.bbpos.wisepad.WisePadController.DisplayText;
import com.bbpos.wisepad.WisePadController.PhoneEntryResult;
import com.bbpos.wisepad.WisePadController.PinEntryResult;
import com.bbpos.wisepad.WisePadController.PinEntrySource;
import com.bbpos.wisepad.WisePadController.PrintResult;
import com.bbpos.wisepad.WisePadController.StartEmvResult;
import com.bbpos.wisepad.WisePadController.TerminalSettingStatus;
import com.bbpos.wisepad.WisePadController.TransactionResult;
import com.bbpos.wisepad.WisePadController.WisePadControllerListener;
import com.bramelin.mobile.AppContext;
import com.lansavex.bramelin.mobile.MeA;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class BTbbposCallback implements WisePadControllerListener {


	/**
	 * Each slot stays null until its setter runs, and every forwarding handler skips a null slot,
	 * so an event with no registered callback is silently ignored; one instance holds at most one
	 * callback per event.
	 */
	private promptForAmountCallback amountCallback;// 回调显示 是否金额正确
	private onReturnCheckCardResultCallback cardResultCallback;// 返回刷卡结果 成功
																// 失败
	private onReturnDeviceInfoCallback deviceInfoCallback;// 返回设备信息
	private onBTv2DeviceListRefreshCallback bTv2DeviceListRefreshCallback;// 搜索设备显示
	private onBTv2ConnectedCallback bTv2ConnectedCallback;// 连接设备
	private onReturnBatchDataCallback batchDataCallback;// 返回结算信息
	private onRequestOnlineProcessCallback onlineProcessCallback;// 请求联机处理
	private onRequestPinEntryCallback onRequestPinEntryCallback;// 提示输入PIN
	private onErrorCallback errorCallback;
	private onBTv2ScanTimeoutCallback bTv2ScanTimeoutCallback;
	private onRequestFinalConfirmBTcallback confirmBTcallback;

	private onReturnEmvCardNumberBTcallback cardNumberBTcallback;
	/**
	 * Every forwarding call in this class passes RESULT_OK, including onError, so receivers must
	 * inspect the other arguments rather than this code to detect failure.
	 */
	public static final int RESULT_OK = 0x0;
	public static final int RESULT_ERROR = 0x9999;

	// 回调去显示是否金额正确
	public void setpromptForAmountCallback(promptForAmountCallback amountCallback) {
		// Setters overwrite the previous callback without notice; passing null detaches the event
		// again.
		this.amountCallback = amountCallback;
	}

	// 返回刷卡结果
	public void setCardResultCallback(onReturnCheckCardResultCallback cardResultCallback) {
		this.cardResultCallback = cardResultCallback;
	}

	// 返回设备信息
	public void setonReturnDeviceInfoCallback(onReturnDeviceInfoCallback deviceInfoCallback) {
		this.deviceInfoCallback = deviceInfoCallback;
	}

	// 搜索到的蓝牙设备列表回调
	public void setBTv2DeviceLis(onBTv2DeviceListRefreshCallback bTv2DeviceListRefreshCallback) {
		this.bTv2DeviceListRefreshCallback = bTv2DeviceListRefreshCallback;
	}

	public void setonBTv2ConnectedCallback(onBTv2ConnectedCallback bTv2ConnectedCallback) {
		this.bTv2ConnectedCallback = bTv2ConnectedCallback;
	}

	// 返回结算信息
	public void setonReturnBatchData(onReturnBatchDataCallback batchDataCallback) {
		this.batchDataCallback = batchDataCallback;
	}
	
	// 请求联机处理时回调
	public void setonRequestOnlineProcessCallback(onRequestOnlineProcessCallback onlineProcessCallback) {
		this.onlineProcessCallback = onlineProcessCallback;
	}

	// 提示输入PIN
	public void setonRequestPinEntryCallback(onRequestPinEntryCallback onRequestPinEntryCallback) {
		this.onRequestPinEntryCallback = onRequestPinEntryCallback;
	}

	// 错误信息返回
	public void setonErrorCallback(onErrorCallback errorCallback) {
		this.errorCallback = errorCallback;
	}

	public void setonBTv2ScanTimeoutCallback(onBTv2ScanTimeoutCallback bTv2ScanTimeoutCallback) {
		this.bTv2ScanTimeoutCallback = bTv2ScanTimeoutCallback;
	}
	
	//返回二次确认结果
	public void setonRequestFinalConfirm(onRequestFinalConfirmBTcallback confirmBTcallback) {
		this.confirmBTcallback = confirmBTcallback;
	}
	
	//返回IC卡卡号
	public void setonReturnEmvCardNumberBTcallback(onReturnEmvCardNumberBTcallback cardNumberBTcallback) {
		this.cardNumberBTcallback = cardNumberBTcallback;
	}
	

	@Override
	public void onBTv2Connected(BluetoothDevice paramBluetoothDevice) {
		// The shared flag is set before the callback runs, so code reacting to the callback
		// already sees the device as connected.
		AppContext.btBbposConnectState = true;
		if (this.bTv2ConnectedCallback != null) {
			this.bTv2ConnectedCallback.callback(RESULT_OK);
		}
	}

	@Override
	public void onBTv2DeviceListRefresh(List<BluetoothDevice> deviceList) {
		if (this.bTv2DeviceListRefreshCallback != null) {
			// The SDK's list is handed on as-is, so the receiver sees exactly the devices found in
			// this refresh.
			this.bTv2DeviceListRefreshCallback.callback(RESULT_OK, deviceList);
		}
	}

	@Override
	public void onBTv2Disconnected() {
		MeA.i("BBPOS -BT--onBTv2Disconnected");
		// No registered callback is told about the disconnect; other code learns of it only
		// through this flag and the reset of the shared caller.
		AppContext.btBbposConnectState=false;
		// The shared caller may not exist yet, so the reset is skipped when it is null.
		if(AppContext.mEBTbbposCaller != null){
			AppContext.mEBTbbposCaller.resetDevices();
		}
	}

	@Override
	public void onRequestSetAmount() {
		// Only the fact of the request is forwarded; the amount itself must be supplied back to
		// the SDK by the receiver.
		if (this.amountCallback != null) {
			this.amountCallback.callback(RESULT_OK);
		}
	}

	/**
	 * Empty overrides like this one only satisfy the listener interface; the SDK's event and
	 * arguments are discarded.
	 */
	@Override
	public void onReturnInjectSessionKeyResult(boolean arg0) {

	}

	@Override
	public void onReturnDisableInputAmountResult(boolean arg0) {

	}

	@Override
	public void onAudioDeviceNotFound() {
	}

	@Override
	public void onBatteryLow(BatteryStatus paramBatteryStatus) {

	}

	@Override
	public void onBTv2DeviceNotFound() {
	}

	@Override
	public void onBTv2Detected() {
	}

	@Override
	public void onBTv2ScanStopped() {

	}

	@Override
	public void onBTv2ScanTimeout() {
		// Without the braces used elsewhere, only the next statement is guarded by this null
		// check.
		if (this.bTv2ScanTimeoutCallback != null)
			this.bTv2ScanTimeoutCallback.callback(RESULT_OK);
	}

	@Override
	public void onBTv4Connected() {

	}

	public void onBTv4DeviceListRefresh(List<BluetoothDevice> paramList) {

	}

	public void onBTv4Disconnected() {
	}

	public void onBTv4ScanStopped() {
	}

	public void onBTv4ScanTimeout() {
	}

	public void onDeviceUnplugged() {
	}

	public void onError(WisePadController.Error errorState, String errorMessage) {
		if(this.errorCallback != null){
			// The error enum and message go through unchanged; the receiver must branch on
			// errorState, since the code argument is the same as on success.
			this.errorCallback.callback(RESULT_OK, errorState, errorMessage);
		}
	}

	public void onDevicePlugged() {

	}

	@Override
	public void onPrintDataCancelled() {

	}

	@Override
	public void onPrintDataEnd() {

	}

	@Override
	public void onRequestDisplayText(DisplayText arg0) {

	}

	public void onReturnAmountConfirmResult(boolean arg0) {

	}

	public void onReturnApduResult(boolean arg0, String arg1, int arg2) {

	}

	public void onReturnApduResultWithPkcs7Padding(boolean arg0, String arg1) {

	}

	public void onReturnAmount(Hashtable<String, String> arg0) {

	}

	@Override
	public void onReturnCancelCheckCardResult(boolean arg0) {

	}

	@Override
	public void onReturnDeviceInfo(Hashtable<String, String> deviceinfo) {
		if(this.deviceInfoCallback != null){
			// The SDK's device-info table is passed by reference, not rebuilt, so its keys are
			// whatever the SDK put in it.
			this.deviceInfoCallback.callback(RESULT_OK, deviceinfo);
		}
	}

	@Override
	public void onReturnCheckCardResult(CheckCardResult checkCardResult, Hashtable<String, String> decodeData) {
		if(this.cardResultCallback != null){
			// Both the check result and the decoded-data table are forwarded; the table's contents
			// depend on which CheckCardResult was reported.
			this.cardResultCallback.callback(RESULT_OK, checkCardResult, decodeData);
		}
	}

	@Override
	public void onReturnEmvCardBalance(boolean arg0, String arg1) {

	}

	@Override
	public void onReturnEmvCardDataResult(boolean arg0, String arg1) {

	}

	@Override
	public void onReturnEmvCardNumber(String cardnum) {
		if(this.cardNumberBTcallback != null){
			// The chip card number string is forwarded unchanged.
			this.cardNumberBTcallback.callback(RESULT_OK, cardnum);
		}
	}

	@Override
	public void onReturnEmvLoadLog(String[] arg0) {

	}

	@Override
	public void onReturnEmvTransactionLog(String[] arg0) {

	}

	@Override
	public void onReturnEnableInputAmountResult(boolean arg0) {

	}

	@Override
	public void onReturnEncryptDataResult(boolean arg0, Hashtable<String, String> arg1) {

	}

	@Override
	public void onReturnMagStripeCardNumber(CheckCardResult arg0, String arg1) {

	}

	@Override
	public void onReturnPhoneNumber(PhoneEntryResult arg0, String arg1) {

	}

	@Override
	public void onReturnPinEntryResult(PinEntryResult arg0, Hashtable<String, String> arg1) {

	}

	@Override
	public void onReturnPowerOffIccResult(boolean arg0) {

	}

	@Override
	public void onReturnPowerOnIccResult(boolean arg0, String arg1, String arg2, int arg3) {

	}

	@Override
	public void onReturnPrintResult(PrintResult arg0) {

	}

	@Override
	public void onReturnReadTerminalSettingResult(TerminalSettingStatus arg0, String arg1) {

	}

	@Override
	public void onReturnReversalData(String arg0) {

	}

	@Override
	public void onReturnStartEmvResult(StartEmvResult arg0, String arg1) {

	}


	@Override
	public void onReturnTransactionLog(String arg0) {

	}

	@Override
	public void onReturnTransactionResult(TransactionResult arg0) {

	}

	@Override
	public void onReturnTransactionResult(TransactionResult arg0, Hashtable<String, String> arg1) {

	}

	@Override
	public void onReturnUpdateTerminalSettingResult(TerminalSettingStatus arg0) {

	}

	@Override
	public void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> arg0) {

	}

	@Override
	public void onReturnViposExchangeApduResult(String arg0) {

	}

	@Override
	public void onWaitingForCard(CheckCardMode arg0) {

	}

	@Override
	public void onWaitingReprintOrPrintNext() {

	}

	@Override
	public void onRequestPrintData(int i, boolean b) {

	}

	@Override
	public void onRequestPinEntry(PinEntrySource pinEntrySource) {
		if(this.onRequestPinEntryCallback != null){
			// The PIN entry source tells the receiver where the PIN is expected to be entered.
			this.onRequestPinEntryCallback.callback(RESULT_OK, pinEntrySource);
		}
	}

	@Override
	public void onRequestInsertCard() {

	}

	@Override
	public void onRequestTerminalTime() {
		// The answer to the device goes through the shared caller; if no caller has been set, the
		// request gets no reply from this class.
		if(AppContext.mEBTbbposCaller!= null){
			AppContext.mEBTbbposCaller.sendTerminalTime();
		}
	}

	@Override
	public void onReturnBatchData(String TLV) {
		if(this.batchDataCallback != null){
			// Batch data arrives as a single TLV string and is forwarded without parsing.
			this.batchDataCallback.callback(RESULT_OK, TLV);
		}
	}

	@Override
	public void onRequestSelectApplication(ArrayList<String> arg0) {

	}

	@Override
	public void onRequestOnlineProcess(String tlv) {
		if(this.onlineProcessCallback != null){
			// The TLV handed to the online-process callback is the data the receiver must send for
			// online authorisation.
			this.onlineProcessCallback.callback(RESULT_OK, tlv);
		}
	}

	@Override
	public void onRequestReferProcess(String arg0) {

	}

	@Override
	public void onRequestClearDisplay() {

	}

	@Override
	public void onRequestAdviceProcess(String paramString) {

	}

	
	@Override
	public void onRequestFinalConfirm() {
		if(this.confirmBTcallback!= null){
			// Only the request is signalled; the confirmation answer must be returned to the SDK
			// by the receiver.
			this.confirmBTcallback.callback(RESULT_OK);
		}
	}

	@Override
	public void onRequestVerifyID(String paramString) {

	}

	@Override
	public void onRequestCheckServerConnectivity() {

	}
}
