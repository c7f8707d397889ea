package com.lansavex.bramelin.mobile.bbpos;

/**
 * Set by getCardNum. A failure there is only logged, so no call arrives.
 */
public abstract class onReturnEmvCardNumberBTcallback{
    /**
     * callback method used to return the emv card number
     * @param i result code
     * @param cardNumber emv card number
     */
    public abstract void callback(int i, String cardNumber);
}
