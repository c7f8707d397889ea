package com.lansavex.bramelin.mobile.bbpos;

import com.bbpos.wisepad.WisePadController;

import java.util.Hashtable;

/**
 * Set by checkCard. If checkCard throws, it receives 39321 with a null result and null data.
 */
public abstract class onReturnCheckCardResultCallback{
    /**
     * callback method invoked with the result of the card check
     * @param callBack result code
     * @param cardCallback the card check result
     * @param cardData the card data
     */
    public abstract void callback(int callBack, WisePadController.CheckCardResult cardCallback, Hashtable<String, String> cardData);
}
