package com.lansavex.bramelin.mobile.bbpos;

import java.util.Hashtable;

/**
 * Set by getDeviceInfo. It receives 39321 and null info when the request throws.
 */
public abstract class onReturnDeviceInfoCallback{
    /**
     * callback method used to return the device information
     * @param callback result code
     * @param deviceInfo the device information
     */
    public abstract void callback(int callback, Hashtable<String, String> deviceInfo);
}
