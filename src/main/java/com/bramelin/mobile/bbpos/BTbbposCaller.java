/*
 * Wraps a single WisePadController behind static state and splits each operation into two halves:
 * a method here registers its listeners on the shared BTbbposCallback and starts the controller
 * call, and the answer arrives later through that callback. getInstance must run first because it
 * creates the callback and the controller, and the Context is used only when the controller is
 * first created. When a starting call throws, most methods report RESULT_ERROR straight to the
 * listener they were given, while the reply methods used during a payment only log. Replies such
 * as the amount, PIN, confirmation and online result are sent by separate methods that listeners
 * call when the device asks.
 */
package com.bramelin.mobile.bbpos;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.bbpos.wisepad.WisePadController;
import com.bbpos.wisepad.WisePadController.CheckCardMode;
import com.bbpos.wisepad.WisePadController.CurrencyCharacter;
import com.bbpos.wisepad.WisePadController.EmvOption;
import com.bbpos.wisepad.WisePadController.TransactionType;
import com.bramelin.mobile.AppLogger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;

/**
 * BBPOS的单例调用
 */

public class BTbbposCaller {

	/**
	 * Created once and shared by every operation, so listeners registered by one method stay in
	 * place for later events of the same kind.
	 */
	private static BTbbposCallback bTbbposCallback;
	/**
	 * Name filter passed to the Bluetooth scan.
	 */
	protected static final String[] DEVICE_NAMES = new String[] { "M188" };
	private static WisePadController wisePadController;

	private static BTbbposCaller caller;

	private BTbbposCaller() {
	}

	/**
	 * Each static is created only if still null, in this order, because the controller takes the
	 * callback at creation. Later calls return the same caller and ignore their Context.
	 */
	public static BTbbposCaller getInstance(Context context) {
		if (bTbbposCallback == null) {
			bTbbposCallback = new BTbbposCallback();
		}
		if (wisePadController == null) {
			wisePadController = WisePadController.getInstance(context, bTbbposCallback);
		}
		if (caller == null) {
			caller = new BTbbposCaller();
		}
		return caller;
	}

	/**
	 * 扫描设备
	 * @param bTv2DeviceListRefreshCallback
	 * @param errorCallback
	 * @param bTv4ScanTimeoutCallback
	 */
	public void searchDevice(onBTv2DeviceListRefreshCallback bTv2DeviceListRefreshCallback,onErrorCallback errorCallback,onBTv2ScanTimeoutCallback bTv4ScanTimeoutCallback) {
		// Listeners are registered before the scan starts, so events raised as soon as scanning
		// begins already find them.
		bTbbposCallback.setBTv2DeviceLis(bTv2DeviceListRefreshCallback);
		bTbbposCallback.setonErrorCallback(errorCallback);
		bTbbposCallback.setonBTv2ScanTimeoutCallback(bTv4ScanTimeoutCallback);
		try {
			AppLogger.info("searchDevice--START");
			wisePadController.scanBTv2(DEVICE_NAMES,120);
		} catch (Exception e) {

			AppLogger.info("searchDevice--ERRR");
			// A scan that throws is reported through the device-list listener with RESULT_ERROR
			// and a null list, not through the error listener.
			bTv2DeviceListRefreshCallback.callback(BTbbposCallback.RESULT_ERROR,null);
		}
	}

	/**
	 * 连接设备
	 * @param bTv2ConnectedCallback
	 * @param bluetoothDevice
	 * @param errorCallback
	 */
	public void connectBTv2(onBTv2ConnectedCallback bTv2ConnectedCallback, BluetoothDevice bluetoothDevice, onErrorCallback errorCallback){
		bTbbposCallback.setonBTv2ConnectedCallback(bTv2ConnectedCallback);
		bTbbposCallback.setonErrorCallback(errorCallback);
		try {
			// Success is signalled later by BTbbposCallback.onBTv2Connected, which also sets
			// AppContext.btBbposConnectState.
			wisePadController.startBTv2(bluetoothDevice);
		} catch (Exception e) {
			bTv2ConnectedCallback.callback(BTbbposCallback.RESULT_ERROR);
		}
	}

	/**
	 * 获取设备信息
	 * @param deviceInfoCallback
	 * @param errorCallback
	 */
	public void  getDeviceInfo(onReturnDeviceInfoCallback deviceInfoCallback,onErrorCallback errorCallback){
		// The error listener argument is not registered here, so controller errors go to whichever
		// error listener was set last.
		bTbbposCallback.setonReturnDeviceInfoCallback(deviceInfoCallback);
		try {
			wisePadController.getDeviceInfo();
		} catch (Exception e) {
			deviceInfoCallback.callback(BTbbposCallback.RESULT_ERROR,null);
		}
	}

	/**
	 * 检测卡信息
	 * @param checkCardResultCallBack
	 */
	public void  checkCard(onReturnCheckCardResultCallback checkCardResultCallBack){
		bTbbposCallback.setCardResultCallback(checkCardResultCallBack);
		try {
			Hashtable<String, Object> data = new Hashtable<String, Object>();
			// Swipe and insert are both accepted; the result arrives through
			// onReturnCheckCardResult.
			data.put("checkCardMode", CheckCardMode.SWIPE_OR_INSERT);
			wisePadController.checkCard(data);
		} catch (Exception e) {
			checkCardResultCallBack.callback(BTbbposCallback.RESULT_ERROR,null,null);
		}
	}

	/**
	 * 开始刷卡
	 * @param amountCallback
	 * @param onRequestPinEntryCallback
	 * @param confirmBTcallback
	 * @param onlineProcessCallback
	 * @param batchDataCallback
	 */
	public void startEMV(promptForAmountCallback amountCallback,onRequestPinEntryCallback onRequestPinEntryCallback,
						 onRequestFinalConfirmBTcallback confirmBTcallback,onRequestOnlineProcessCallback onlineProcessCallback,
						 onReturnBatchDataCallback batchDataCallback){
		bTbbposCallback.setpromptForAmountCallback(amountCallback);
		bTbbposCallback.setonRequestPinEntryCallback(onRequestPinEntryCallback);
		bTbbposCallback.setonRequestFinalConfirm(confirmBTcallback);
		bTbbposCallback.setonRequestOnlineProcessCallback(onlineProcessCallback);
		bTbbposCallback.setonReturnBatchData(batchDataCallback);

		// After this call, the amount, PIN, final confirmation and online processing requests
		// arrive through the listeners set above; each has a matching reply method here:
		// btBBPOScheckAmount, enterPin, confimamount and sendOnlineProcessResultBT.
		Hashtable<String, Object> data = new Hashtable<String, Object>();
		data.put("emvOption", EmvOption.START);
		data.put("checkCardMode", CheckCardMode.SWIPE_OR_INSERT);
		try {
			wisePadController.startEmv(data);
		} catch (Exception e) {
			// A throw here is only logged; none of the listeners hears of it.
			AppLogger.error("startemv-BBPOS-BT--ERR");
		}
	}

	/**
	 * 检测金额
	 * @param amount
	 * @return
	 */
	public boolean btBBPOScheckAmount(String amount){
		String amountBbposBT = amount;
		String currencyCode ="";
		// Currency depends only on the device locale's country: CN gives 156 and any other country
		// gives 840. The character list follows the code: YUAN or DOLLAR.
		String countryCode = Locale.getDefault().getCountry();
		CurrencyCharacter[] characters;
		if(countryCode.equalsIgnoreCase("CN")){
			currencyCode = "156";
			characters = new CurrencyCharacter[] { CurrencyCharacter.YUAN };
		}else{
			currencyCode = "840";
			//wisepos 货币为美元
			characters = new CurrencyCharacter[] { CurrencyCharacter.DOLLAR };
		}
		TransactionType transactionType = TransactionType.GOODS;
		boolean state = false;
		try {
			// false comes back both when the controller rejects the amount and when the call
			// throws.
			state = wisePadController.setAmount(amountBbposBT, "",currencyCode, transactionType, characters);
		} catch (Exception e) {
			AppLogger.error("wisePadControllerBT.setAmount---ERR");
		}
		return state; //如果返回true 代表可以继续执行下一步
	}


	/**
	 * 确认pin
	 * 无Pin输入直接000000
	 */
	public void enterPin(){
		try {
			// The same fixed value is sent for every PIN request, with no user input.
			wisePadController.sendPinEntryResult("000000");//无输入页面,直接调用这个接口进行的回掉
		} catch (Exception e) {
			AppLogger.info("BT-BBPOS--enterPin--ERR");
		}
	}

	/**
	 * 确认金额
	 */
	public void confimamount(){
		try {
			wisePadController.sendFinalConfirmResult(true);
		} catch (Exception e) {
			AppLogger.error("confimamount--bt--err");
		}
	}

	/**
	 * 返回TLV
	 */
	public void sendOnlineProcessResultBT(){
		try {
			// The same fixed TLV reply is sent for every online request, whatever data the device
			// supplied.
			wisePadController.sendOnlineProcessResult("8A023030");
		} catch (Exception e) {
			AppLogger.error("sendOnlineProcessResultBT--ERR");
		}
	}

	/**
	 * 停止蓝牙扫描
	 */
	public void stopScanBTv2(){
		try {
			wisePadController.stopScanBTv2();
		} catch (Exception e) {
			AppLogger.error("stopScanBTv2-- ERR");
		}
	}

	/**
	 *	断开连接
	 */
	public void disconnectBTv2(){
		try {
			// The reset runs only if stopping succeeds; the connection flag is cleared later by
			// onBTv2Disconnected, not here.
			wisePadController.stopBTv2();
			resetDevices();
		} catch (Exception e) {
			AppLogger.error("disconnectBTv2-- err");
		}
	}

	/**
	 * 获取卡号
	 *
	 * @param cardNumberBTcallback
	 */
	public void getCardNum(onReturnEmvCardNumberBTcallback cardNumberBTcallback) {
		bTbbposCallback.setonReturnEmvCardNumberBTcallback(cardNumberBTcallback);
		try {
			wisePadController.getEmvCardNumber();
		} catch (Exception e) {
			AppLogger.info("getCardNum-bbpos-bt---err");
		}
	}

    /**
     * 从TLV中获取IC卡随机数
     *
     * @param s
     * @return
     */
	public String getBTICRandom(String s){
		String random = "";
		try {
			// Returns the empty string only when decoding or the lookup throws.
			random = (String) WisePadController.decodeTlv(s).get("encTrack2EqRandomNumber");
		} catch (Exception e) {
			AppLogger.error("getICRandom--" + e);
		}
		return random;
	}

	/**
	 * 重置设备
	 */
	public void resetDevices() {

		try {
			wisePadController.resetWisePadController();
		} catch (Exception e) {

		}
	}


	public void sendTerminalTime() {
		try {
			// Twelve digits, two each for year, month, day, hour, minute and second in the default
			// time zone; this is the reply to onRequestTerminalTime.
			String dateString = new SimpleDateFormat("yyMMddHHmmss").format(Calendar.getInstance().getTime());
			wisePadController.sendTerminalTime(dateString);
		} catch (Exception e) {

		}
	}


	public void stopAu(){
		try {
			// Same reset as resetDevices, with any failure silently ignored.
			wisePadController.resetWisePadController();
		} catch (Exception e) {
		}

	}
}
