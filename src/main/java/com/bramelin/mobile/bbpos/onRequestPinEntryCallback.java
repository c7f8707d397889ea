package com.bramelin.mobile.bbpos;

import com.bbpos.wisepad.WisePadController;

/**
 * Gets an error state and the PIN entry source. The source is an enum from the WisePad library
 * that tells which key position the PIN was entered on. Only the states listed below are
 * documented for this callback.
 */
public abstract class onRequestPinEntryCallback {
    /**
     * The callback method of wisePadController, that is called when the requestPinEntry method
     * is executed the first time.
     *
     * @param errorState            The IF message indicating the result of requestPinEntry method is <br>
     * <ul>
     * <li> PIN_ENTRY_INPUT            The requestPinEntry Input starts. <br>
     * <li> DEVICE_ERROR               The error code of the failure due to other errors.<br>
     * <li> COMM_ERROR                 The error code of the failure due to communication errors.<br>
     * <li> COMM_LINK_UNINITIALIZED	   The error code of the failure due to not connect audio jack.<br>
     * </ul>
     * @param wisePadPinEntrySource From the wisePadPinEntrySource variable, the position of the PIN entered
     * on the device can be distinguished <br>
     * <ul>
     * <li> WisePadPinEntrySource.TOP_KEY     The result of Pin entered on Top key. <br>
     * <li> WisePadPinEntrySource.BOTTOM_KEY  The result of Pin entered on Bottom key. <br>
     * </ul>
     */
    public abstract void callback(int errorState, WisePadController.PinEntrySource wisePadPinEntrySource);

}
