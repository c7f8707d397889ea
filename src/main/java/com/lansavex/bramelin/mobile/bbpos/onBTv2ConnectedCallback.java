package com.lansavex.bramelin.mobile.bbpos;

/**
 * Receives the connect result. It gets 39321 when startBTv2 throws.
 */
public abstract class onBTv2ConnectedCallback {
    /**
     * the callback method invoked to return result of connection attempt
     * @param i result code
     */
    public abstract void callback(int i);
}
