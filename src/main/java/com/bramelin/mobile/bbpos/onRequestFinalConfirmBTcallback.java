package com.bramelin.mobile.bbpos;

/**
 * Abstract so each caller supplies its own handling of the single requestFinalConfirmBT result
 * code.
 */
public abstract class  onRequestFinalConfirmBTcallback{

    /**
     * The callback method of btService, that is called when the requestFinalConfirmBT method
     * is executed the first way.
     *
     * @param initIFMsg The IF message indicating the result of requestFinalConfirmBT method is <br>
     *
     */
    public abstract void callback(int initIFMsg);

}
