package com.lansavex.bramelin.mobile.bbpos;

/**
 * Set by startEMV. The amount itself is supplied through btBBPOScheckAmount.
 */
public abstract class  promptForAmountCallback {
    /**
     * callback method invoked when the reader asks for the amount
     * @param i result code
     */
    public abstract void callback(int i);
}
