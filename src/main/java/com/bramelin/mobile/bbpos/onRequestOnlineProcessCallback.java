package com.bramelin.mobile.bbpos;

/**
 * Receives the result code and raw TLV text. Per the parameter note, parse that text with
 * getOnlineProcessData.
 */
public abstract class onRequestOnlineProcessCallback {
    /**
     * The callback method of wisePadController, that is called when the requestOnlineProcess
     * method is executed the first way.
     *
     * @param errorState    The error or information state indicating the result of method or operation
     * @param tlvData       old version to parse (currently remember to use getOnlineProcessData method to parse data)
     */
    public abstract void callback(int errorState, String tlvData);


}
