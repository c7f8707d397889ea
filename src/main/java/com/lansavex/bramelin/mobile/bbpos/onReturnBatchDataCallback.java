package com.lansavex.bramelin.mobile.bbpos;

/**
 * Set by startEMV together with the other four EMV listeners.
 */
public abstract class onReturnBatchDataCallback {
    /**
     * callback method used to return batch data
     * @param code result code
     * @param info batch data
     */
    public abstract void callback(int code,String info);
}
