package com.bramelin.mobile.bbpos;

/**
 * Delivers the getBatchData result code together with the batch data as one String. The codes are
 * the RESULT_ and NOT_ONLINE_TRANS constants listed below.
 */
public abstract class  onReturnBatchDataCallback{

    /**
     * The callback method of btService, that is called when the getBatchData method
     * is executed the first way.
     *
     * @param initIFMsg The IF message indicating the result of getBatchData method is <br>
     * <ul>
     * <li> RESULT_SUCCESS                     The error code of the success condition. <br>
     * <li> RESULT_FAIL	 					The error code of the failure due to non-communication errors. <br>
     * <li> RESULT_TIMEOUT						The error code of the failure due to a time out. <br>
     * <li> RESULT_TRANS_IN_PROCESS			The error code of the failure due to the transaction is already in execution.. <br>
     * <li> NOT_ONLINE_TRANS		   	The error code of the failure due to the nono online transaction in progress. <br>
     * </ul>
     * @param batchData		The result of the batchData method where the data list is set.
     */
    public abstract void callback(int initIFMsg, String batchData);

}
