package com.lansavex.bramelin.mobile.bbpos;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.bbpos.wisepad.WisePadController;
import com.lansavex.bramelin.mobile.AppResultCodes;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Utils of bluetooth bbpos IC card reader
 */
public class MeBTbbposCaller {

    /**
     * Created lazily and shared by every caller. The controller is bound to bTbbposCallback once,
     * so all reader events go through that single callback object.
     */
    private static WisePadController wisePadController;
    private static MeBTbbposCaller caller;
    private static BTbbposCallback bTbbposCallback;
    /**
     * The scan reports only devices whose names match entries in this list.
     */
    protected static final String[] DEVICE_NAMES = new String[]{"M188"};

    private MeBTbbposCaller() {
    }

    /**
     * The callback is created before the controller because the controller is built around it. The
     * context is used only on the first call, and later calls reuse the existing controller.
     * Nothing here is synchronized.
     */
    public static MeBTbbposCaller getInstance(Context context) {
        if (bTbbposCallback == null) {
            bTbbposCallback = new BTbbposCallback();
        }
        if (wisePadController == null) {
            wisePadController = WisePadController.getInstance(context, bTbbposCallback);
        }
        if (caller == null) {
            caller = new MeBTbbposCaller();
        }
        return caller;
    }

    /**
     * search BBPOS M188 devices around
     *
     * @param callback      used to return the search result
     * @param errorCallback used to return the search error occur in some cases
     * @param scanTimeout   scan timeout callback
     */
    public void searchDevice(onBTv2DeviceListRefreshCallback callback,
                             onErrorCallback errorCallback, onBTv2ScanTimeoutCallback scanTimeout) {

        // Listeners are registered before the scan starts. Each call replaces the listener set by
        // the previous call.
        bTbbposCallback.setBTv2DeviceLis(callback);
        bTbbposCallback.setonErrorCallback(errorCallback);
        bTbbposCallback.setonBTv2ScanTimeoutCallback(scanTimeout);
        try {
            AppResultCodes.logInfo("searchDevice--START");
            // 120 is the scan timeout handed to the controller.
            wisePadController.scanBTv2(DEVICE_NAMES, 120);
        } catch (Exception ex) {
            AppResultCodes.logInfo("searchDevice--ERRR");
            // A failure is reported through the result callback as RESULT_ERROR with a null list,
            // not through errorCallback.
            callback.callback(BTbbposCallback.RESULT_ERROR, null);
        }
    }

    /**
     * connect the BBPOS device which user select from the device list
     *
     * @param conn    used to return the connect result
     * @param device  the device that can search from WisePadController
     * @param onError error callback (not registered here)
     */
    public void connectBTv2(onBTv2ConnectedCallback conn, BluetoothDevice device, onErrorCallback onError) {
        // Registered before starting so the connect result reaches conn and errors reach onError.
        bTbbposCallback.setonBTv2ConnectedCallback(conn);
        bTbbposCallback.setonErrorCallback(onError);
        try {
            wisePadController.startBTv2(device);
        } catch (Exception ex) {
            // Uses the same failure code as searchDevice.
            conn.callback(BTbbposCallback.RESULT_ERROR);
        }
    }

    /**
     * request the device information from the reader
     * @param callback
     * @param errorCallback
     */
    public void getDeviceInfo(onReturnDeviceInfoCallback callback
            , onErrorCallback errorCallback) {
        // errorCallback is not registered, so reader errors do not reach it.
        bTbbposCallback.setonReturnDeviceInfoCallback(callback);
        try {
            wisePadController.getDeviceInfo();
        } catch (Exception ex) {
            callback.callback(BTbbposCallback.RESULT_ERROR, null);
        }
    }

    /**
     * Registers the listener, then asks the reader to wait for a swiped or inserted card. A
     * failure is reported as RESULT_ERROR with a null result and null data.
     */
    public void checkCard(onReturnCheckCardResultCallback callBack) {

        bTbbposCallback.setCardResultCallback(callBack);
        try {
            Hashtable<String, Object> hashtable;
            hashtable = new Hashtable<>();
            hashtable.put("checkCardMode", WisePadController.CheckCardMode.SWIPE_OR_INSERT);
            wisePadController.checkCard(hashtable);
        } catch (Exception ex) {
            callBack.callback(BTbbposCallback.RESULT_ERROR, null, null);
        }
    }

    /**
     * this method is use to start the ic-card transaction
     *
     * @param promptForAmountCallback     call this method when reader need amount
     * @param onRequestPinEntryCallback   call this method when pin is needed to be entered.
     * @param onRequestFinalConfirmBTcallback call this method when amount is needed to be confirmed
     * @param onRequestOnlineProcessCallback  call this method when online processing is requested
     * @param onReturnBatchDataCallback       call this method to get batch data
     */
    public void startEMV(promptForAmountCallback promptForAmountCallback,
                         onRequestPinEntryCallback onRequestPinEntryCallback,
                         onRequestFinalConfirmBTcallback onRequestFinalConfirmBTcallback,
                         onRequestOnlineProcessCallback onRequestOnlineProcessCallback,
                         onReturnBatchDataCallback onReturnBatchDataCallback) {

        // All five EMV listeners are set before startEmv because the reader calls into them during
        // the transaction. Each one replaces any earlier listener.
        bTbbposCallback.setpromptForAmountCallback(promptForAmountCallback);
        bTbbposCallback.setonRequestPinEntryCallback(onRequestPinEntryCallback);
        bTbbposCallback.setonRequestFinalConfirm(onRequestFinalConfirmBTcallback);
        bTbbposCallback.setonRequestOnlineProcessCallback(onRequestOnlineProcessCallback);
        bTbbposCallback.setonReturnBatchData(onReturnBatchDataCallback);

        Hashtable<String, Object> hashtable;
        hashtable = new Hashtable<>();
        hashtable.put("emvOption", WisePadController.EmvOption.START);
        hashtable.put("checkCardMode", WisePadController.CheckCardMode.SWIPE_OR_INSERT);
        // A failure here is only logged and no callback is invoked, so the caller receives no
        // result.
        try {
            wisePadController.startEmv(hashtable);
        } catch (Exception e) {
            AppResultCodes.logError("startemv-BBPOS-BT--ERR");
        }
    }

    /**
     * this method called by startEMV callback when BBPOS device call for amount
     *
     * @param amount user input the amount to paid
     */
    public boolean btBBPOScheckAmount(String amount) {
        // Returns false if setAmount throws; otherwise returns whatever setAmount reports.
        boolean RSP;
        WisePadController.TransactionType transactionType = WisePadController.TransactionType.GOODS;
        WisePadController.CurrencyCharacter[] currency = new WisePadController.CurrencyCharacter[]{
                WisePadController.CurrencyCharacter.DOLLAR};
        // The code defaults to "840" and becomes "156" only when the default locale's country is
        // CN. The currency character is DOLLAR or YUAN to match the code.
        String currencyCode = "840";
        if (Locale.getDefault().getCountry().equalsIgnoreCase("CN")) {
            currencyCode = "156";
            currency = new WisePadController.CurrencyCharacter[]{
                    WisePadController.CurrencyCharacter.YUAN};
        }
        try {
            RSP = wisePadController.setAmount(amount, "", currencyCode, transactionType, currency);
        } catch (Exception e) {
            AppResultCodes.logError("wisePadControllerBT.setAmount---ERR");
            RSP = false;
        }
        return RSP;
    }

    /**
     * this method called by startEMV callback when BBPOS device call for pin input
     */
    public void enterPin() {
        try {
            // Always sends the fixed string "000000" as the PIN entry result.
            wisePadController.sendPinEntryResult("000000");
        } catch (Exception e) {
            AppResultCodes.logInfo("BT-BBPOS--enterPin--ERR");
        }
    }

    /**
     * this method called by startEMV callback when BBPOS device call for amount confirmation
     */
    public void confimamount() {
        try {
            // Always answers true, so no user decision is forwarded to the reader.
            wisePadController.sendFinalConfirmResult(true);
        } catch (Exception e) {
            AppResultCodes.logError("confimamount--bt--err");
        }
    }

    /**
     * this method called by startEMV callback to send the online process result to the reader
     */
    public void sendOnlineProcessResultBT() {
        // A fixed reply that is sent the same way on every call.
        String response = "8A023030";
        try {
            wisePadController.sendOnlineProcessResult(response);
        } catch (Exception e) {
            AppResultCodes.logError("sendOnlineProcessResultBT--ERR");
        }
    }

    /**
     * this stops the bluetooth scan
     */
    public void stopScanBTv2() {
        try {
            wisePadController.stopScanBTv2();
        } catch (Exception ex) {
            AppResultCodes.logError("stopScanBTv2-- ERR");
        }
    }

    /**
     * this method will disconnect the device and reset the controller
     */
    public void disconnectBTv2() {
        try {
            // resetDevices runs only if stopBTv2 does not throw.
            wisePadController.stopBTv2();
            resetDevices();
        } catch (Exception ex) {
            AppResultCodes.logError("disconnectBTv2-- err");
        }
    }

    /**
     * request the card number of the ic card
     *
     * @param onReturnEmvCardNumberBTcallback return the card number
     */
    public void getCardNum(onReturnEmvCardNumberBTcallback onReturnEmvCardNumberBTcallback) {
        // Replaces any previously registered card number listener. A failure is only logged, so no
        // callback arrives.
        bTbbposCallback.setonReturnEmvCardNumberBTcallback(onReturnEmvCardNumberBTcallback);
        try {
            wisePadController.getEmvCardNumber();
        } catch (Exception e) {
            AppResultCodes.logInfo("getCardNum-bbpos-bt---err");
        }
    }

    /**
     * get the ICRandom from the given tlv data
     *
     * @param tlc the tlv value
     * @return return ICRandom
     */
    public String getBTICRandom(String tlc) {
        // Returns "" if decoding throws or the table is null. Returns null if the key is absent
        // from the decoded table.
        Hashtable<?, ?> decodeData = null;
        String s = "";
        try {
            decodeData = WisePadController.decodeTlv(tlc);
            s = (String) decodeData.get("encTrack2EqRandomNumber");
        } catch (Exception e) {
            AppResultCodes.logError("getICRandom--" + e);
        }
        return s;
    }

    /**
     * this method will reset the WisePad controller
     */
    public void resetDevices() {
        // Exceptions are ignored so that callers can reset unconditionally.
        try {
            wisePadController.resetWisePadController();
        } catch (Exception e) {
            // Do Nothing
        }
    }

    /**
     * this method sends the current time to the reader
     */
    public void sendTerminalTime() {
        try {
            // Two digits each for year, month, day, hour, minute and second, giving 12 characters
            // in the default time zone.
            String strDateFormat2 = "yyMMddHHmmss";
            SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat2);
            String str = sdf.format(Calendar.getInstance().getTime());
            wisePadController.sendTerminalTime(str);
        } catch (Exception e) {
            // Do Nothing
        }
    }

    /**
     * this method will reset the WisePad controller
     */
    public void stopAu() {
        // Same effect as resetDevices.
        try {
            wisePadController.resetWisePadController();
        } catch (Exception e) {
            // Do Nothing
        }
    }
}
