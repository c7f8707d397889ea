package com.lansavex.bramelin.mobile.bbpos;

/**
 * Set by startEMV. confimamount sends the answer, which is always true.
 */
public abstract class onRequestFinalConfirmBTcallback{
    /**
     * callback method invoked to request a final confirmation.
     * @param i result code
     */
    public abstract void callback(int i);
}
