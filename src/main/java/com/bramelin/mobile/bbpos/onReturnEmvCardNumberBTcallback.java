package com.bramelin.mobile.bbpos;

/**
 * Uses the same result-code set as onReturnBatchDataCallback. The card number arrives as a plain
 * String alongside the code.
 */
public abstract class  onReturnEmvCardNumberBTcallback{

    /**
     * The callback method of btService, that is called when the getEmvCardNumber method
     * is executed the first way.
     *
     * @param initIFMsg The IF message indicating the result of getEmvCardNumber method is <br>
     * <ul>
     * <li> RESULT_SUCCESS                     The error code of the success condition. <br>
     * <li> RESULT_FAIL	 					The error code of the failure due to non-communication errors. <br>
     * <li> RESULT_TIMEOUT						The error code of the failure due to a time out. <br>
     * <li> RESULT_TRANS_IN_PROCESS			The error code of the failure due to the transaction is already in execution.. <br>
     * <li> NOT_ONLINE_TRANS		   	The error code of the failure due to the nono online transaction in progress. <br>
     * </ul>
     * @param cardNumber		The result of the cardNumber method where the card number is set.
     */
    public abstract void callback(int initIFMsg, String cardNumber);

}
