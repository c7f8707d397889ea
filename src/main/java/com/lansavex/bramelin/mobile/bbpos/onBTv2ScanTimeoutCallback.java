package com.lansavex.bramelin.mobile.bbpos;

/**
 * searchDevice accepts this callback but does not register it.
 */
public abstract class onBTv2ScanTimeoutCallback {
    /**
     * callback method invoked when the bluetooth scan times out
     * @param i result code
     */
    public abstract void callback(int i);
}
