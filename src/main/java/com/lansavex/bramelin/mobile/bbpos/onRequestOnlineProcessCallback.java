package com.lansavex.bramelin.mobile.bbpos;

/**
 * Set by startEMV. The reply is sent by sendOnlineProcessResultBT.
 */
public abstract class onRequestOnlineProcessCallback{
    /**
     * Callback method invoked when online processing is requested.
     * @param i result code
     * @param data the data returned by the reader
     */
    public abstract void callback(int i, String data);
}
