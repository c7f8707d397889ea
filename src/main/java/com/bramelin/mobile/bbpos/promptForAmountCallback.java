package com.bramelin.mobile.bbpos;

/**
 * Only a state code comes back; the entered amount is not among this callback's arguments.
 */
public abstract class  promptForAmountCallback{
    /**
     * The callback method of wisePadController, that is called when the promptForAmount method
     * is executed the first way.
     *
     * @param errorState            The IF message indicating the result of promptForAmount method is <br>
     * <ul>
     * <li> DEVICE_RESET                   The error code of the device rests without waiting for a input.<br>
     * <li> INPUT_AMOUNT_CANCEL            The cancel is triggered when the input amount is on edit. <br>
     * <li> INPUT_AMOUNT_SUCCESS           The input amounts are successfully verified. <br>
     * </ul>
     */
    public abstract void callback(int errorState);

}
