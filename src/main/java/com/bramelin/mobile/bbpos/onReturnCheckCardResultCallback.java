package com.bramelin.mobile.bbpos;

import com.bbpos.wisepad.WisePadController;

import java.util.Hashtable;

/**
 * cardData is a Hashtable, so it can never hold null keys or values. Look fields up by the key
 * names listed below; a key that is absent returns null from get.
 */
public abstract class onReturnCheckCardResultCallback {

    /**
     * The callback method of wisePadController, that is called when the resetWisePad method
     * is executed the first way.
     *
     * @param errorState   The error or information state indicating the result of method or operation
     * @param checkCardResult          The check Card Result which is like MAGNETIC, ICC, NFCTYPE1, NFCTYPE2, MSD
     * @param cardData     The cardData, return via hashtable, which the methed are cardData.get("maskedPAN"),
     *                     cardData.get("orderNo"),cardData.get("encryptData"),cardData.get("PAN")
     *                     cardData.get("expiryMonth"),cardData.get("expiryYear")
     */
    public abstract void callback(int errorState, WisePadController.CheckCardResult checkCardResult, Hashtable<String, String> cardData);

}
