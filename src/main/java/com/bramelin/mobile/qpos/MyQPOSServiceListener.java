/*
 * Implements the QPOSService listener callbacks as log markers. Each method with a body makes one
 * AppLogger.error call with a fixed string and never passes on its arguments, so no card, PIN, key
 * or transaction data from these callbacks reaches the log. The class has no fields, so callbacks
 * share no state and work the same in any order or number. Three callbacks have empty bodies and
 * write nothing.
 */
package com.bramelin.mobile.qpos;

import com.dspread.xpos.QPOSService;
import com.bramelin.mobile.AppLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

/**
 * Stateless, so one instance can serve any number of callbacks. Every marker goes out at error
 * level, including those for normal events such as a connection.
 */
public class MyQPOSServiceListener implements QPOSService.QPOSServiceListener {
    /**
     * Each callback has its own marker string, so a log line shows which callback fired even
     * though no argument values are printed.
     */
    @Override
    public void onRequestWaitingUser() {
        AppLogger.error("xxxxxxxxxxxxxxxxxxxxx");
    }

    @Override
    public void onQposInfoResult(Hashtable<String, String> hashtable) {
        // The device info table is discarded and only the marker is logged.
        AppLogger.error("eeeeeeeeeeeeeeeeeeeeeee");
    }

    @Override
    public void onQposIdResult(Hashtable<String, String> hashtable) {
        AppLogger.error("ddddddddddddddddddddddddddddddddddd");
    }

    @Override
    public void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult updateInformationResult) {
        AppLogger.error("zzzzzzzzzzzzzzzzzz94");
    }

    @Override
    public void onRequestDisplay(QPOSService.Display display) {
        AppLogger.error("iiiiiiiiiiiiiiiiiiii");
    }

    @Override
    public void onPinKey_TDES_Result(String s) {
        // The PIN key result string is neither logged nor stored.
        AppLogger.error("cccccccccccccccccccc");
    }

    @Override
    public void onReturnSetMasterKeyResult(boolean b) {
        AppLogger.error("zzzzzzzzzzzzzzzzzz98");
    }

    @Override
    public void onReturnSetSleepTimeResult(boolean b) {
        AppLogger.error("zzzzzzzzzzzzzzzzzz97");
    }

    @Override
    public void onGetPosComm(int i, String s, String s1) {
        // The int and both strings from this callback are ignored.
        AppLogger.error("aaaaaaaaaaaaaaaaaaaaaaaa");
    }

    @Override
    public void onRequestIsServerConnected() {
        AppLogger.error("kkkkkkkkkkkkkkkkkkkkk");
    }

    @Override
    public void onRequestFinalConfirm() {
        AppLogger.error("jjjjjjjjjjjjjjjjjjjjj");
    }

    @Override
    public void onRequestNoQposDetected() {
        AppLogger.error("llllllllllllllllllllll");
    }

    @Override
    public void onRequestQposConnected() {
        AppLogger.error("nnnnnnnnnnnnnnnnnnnnnnn");
    }

    @Override
    public void onRequestQposDisconnected() {
        AppLogger.error("oooooooooooooooooooooo");
    }

    @Override
    public void onError(QPOSService.Error error) {

    }

    @Override
    public void onRequestSetAmount() {
        // Does nothing beyond logging the marker.
        AppLogger.error("qqqqqqqqqqqqqqqqqqqqq");
    }

    @Override
    public void onRequestSignatureResult(byte[] bytes) {
        AppLogger.error("sssssssssssssssssssssss");
    }

    @Override
    public void onRequestSelectEmvApp(ArrayList<String> arrayList) {
        AppLogger.error("pppppppppppppppppppppp");
    }

    @Override
    public void onUpdateMasterKeyResult(boolean b, Hashtable<String, String> hashtable) {
        AppLogger.error("zzzzzzzzzzzzzzzzzz95");
    }

    /**
     * Bonding, bonded, failed and timeout each log a different run of digits, so the bond sequence
     * can be followed in the log.
     */
    @Override
    public void onBluetoothBonded() {
        AppLogger.error("3333333333343333333333");
    }

    @Override
    public void onWriteBusinessCardResult(boolean b) {
        AppLogger.error("zzzzzzzzzzzzzzzzzz93");
    }

    @Override
    public void onSetParamsResult(boolean b, Hashtable<String, Object> hashtable) {
        // This bare run of z's is the common prefix of every suffixed z marker, so a search for it
        // also matches the others. For example, a search for the run followed by 9 matches the
        // markers ending 9, 93, 94, 95, 96, 97, 98 and 99.
        AppLogger.error("zzzzzzzzzzzzzzzzzz");
    }

    @Override
    public void onReturnGetPinResult(Hashtable<String, String> hashtable) {
        // The PIN result table is dropped and only the marker reaches the log.
        AppLogger.error("zzzzzzzzzzzzzzzzzz5");
    }

    @Override
    public void onReturnCustomConfigResult(boolean b, String s) {
        AppLogger.error("zzzzzzzzzzzzzzzzzz3");
    }

    @Override
    public void onReturnPowerOffIccResult(boolean b) {
        AppLogger.error("zzzzzzzzzzzzzzzzzz7");
    }

    @Override
    public void onReturnPowerOffNFCResult(boolean b) {
        AppLogger.error("zzzzzzzzzzzzzzzzzz8");
    }

    @Override
    public void onReturnReversalData(String s) {

    }

    @Override
    public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult updateInformationResult) {
        AppLogger.error("wwwwwwwwwwwwwwwwwwww");
    }

    @Override
    public void onConfirmAmountResult(boolean b) {
        AppLogger.error("66666666666666666666666");
    }

    @Override
    public void onEmvICCExceptionData(String s) {
        AppLogger.error("888888888888888888888");
    }

    @Override
    public void onReadBusinessCardResult(boolean b, String s) {
        AppLogger.error("fffffffffffffffffffffffff");
    }

    @Override
    public void onBluetoothBondFailed() {
        AppLogger.error("1111111111111111111111111");
    }

    @Override
    public void onRequestTransactionLog(String s) {
        AppLogger.error("uuuuuuuuuuuuuuuuu");
    }

    @Override
    public void onRequestTransactionResult(QPOSService.TransactionResult transactionResult) {
        // The transaction result value is not inspected, so every outcome logs this same marker.
        AppLogger.error("vvvvvvvvvvvvvvvvvv");
    }

    @Override
    public void onRequestSetPin() {
        AppLogger.error("rrrrrrrrrrrrrrrr");
    }

    @Override
    public void onBluetoothBonding() {
        AppLogger.error("555555555555555555555");
    }

    @Override
    public void onGetInputAmountResult(boolean b, String s) {
        AppLogger.error("9999999999999999999999");
    }

    @Override
    public void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> linkedHashMap) {
        // The map of batch APDU responses is discarded.
        AppLogger.error("zzzzzzzzzzzzzzzzzz2");
    }

    @Override
    public void onReturnPowerOnIccResult(boolean b, String s, String s1, int i) {
        // The success flag, both returned strings and the int are all ignored, as in the NFC
        // power-on callback below.
        AppLogger.error("zzzzzzzzzzzzzzzzzz9");
    }

    @Override
    public void onBluetoothBondTimeout() {
        AppLogger.error("222222222222222222222222");
    }

    @Override
    public void onRequestBatchData(String s) {
        AppLogger.error("gggggggggggggggggggggg");
    }

    @Override
    public void onCbcMacResult(String s) {
        AppLogger.error("44444444444444444444");
    }

    @Override
    public void onReturnDownloadRsaPublicKey(HashMap<String, String> hashMap) {
        AppLogger.error("zzzzzzzzzzzzzzzzzz4");
    }

    @Override
    public void onRequestTime() {
        // Only logs; no time value is produced here.
        AppLogger.error("tttttttttttttttttttttt");
    }

    @Override
    public void onRequestOnlineProcess(String s) {
        // The online-process data string is neither forwarded nor logged.
        AppLogger.error("mmmmmmmmmmmmmmmmmmmmmmm");
    }

    @Override
    public void onReturnNFCApduResult(boolean b, String s, int i) {
        AppLogger.error("zzzzzzzzzzzzzzzzzz6");
    }

    @Override
    public void onLcdShowCustomDisplay(boolean b) {
        AppLogger.error("bbbbbbbbbbbbbbbbbbbbbbbbb");
    }

    @Override
    public void onRequestCalculateMac(String s) {
        AppLogger.error("hhhhhhhhhhhhhhhhhhhh");
    }

    @Override
    public void onGetCardNoResult(String s) {

    }

    @Override
    public void onReturnApduResult(boolean b, String s, int i) {
        AppLogger.error("yyyyyyyyyyyyyyyyyyy");
    }

    @Override
    public void onDoTradeResult(QPOSService.DoTradeResult doTradeResult, Hashtable<String, String> hashtable) {
        // Both the trade result kind and its data table are ignored, so every trade result logs
        // this same marker.
        AppLogger.error("7777777777777777777777777");
    }

    @Override
    public void onReturnPowerOnNFCResult(boolean b, String s, String s1, int i) {
        AppLogger.error("zzzzzzzzzzzzzzzzzz99");
    }

    @Override
    public void onReturniccCashBack(Hashtable<String, String> hashtable) {
        // The cash-back table is discarded and only the marker is logged.
        AppLogger.error("zzzzzzzzzzzzzzzzzz96");
    }
}
