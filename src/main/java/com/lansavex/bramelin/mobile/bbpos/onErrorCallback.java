package com.lansavex.bramelin.mobile.bbpos;

import com.bbpos.wisepad.WisePadController;

/**
 * Only searchDevice registers this callback; connectBTv2 and getDeviceInfo ignore theirs.
 */
public abstract class onErrorCallback {
    /**
     * the callback method used to return reader errors
     * @param i result code
     * @param error the error information
     * @param message the error message
     */
    public abstract void callback(int i, WisePadController.Error error, String message);
}
