package com.bramelin.mobile.bbpos;

import java.util.Hashtable;

/**
 * Device info arrives as a Hashtable of string pairs. Hashtable cannot hold null keys or values,
 * so a missing field shows up as an absent key, not a null entry.
 */
public abstract class  onReturnDeviceInfoCallback{


    /**
     * The callback method of deviceController, that is called when the getDeviceInfo method
     * is executed the first way.
     *
     * @param initIFMsg The IF message indicating the result of getDeviceInfo method is <br>
     * <ul>
     * <li> RESULT_SUCCESS                     The error code of the success condition. <br>
     * <li> RESULT_FAIL	 					The error code of the failure due to non-communication errors. <br>
     * <li> RESULT_TIMEOUT						The error code of the failure due to a time out. <br>
     * <li> RESULT_TRANS_IN_PROCESS			The error code of the failure due to the transaction is already in execution.. <br>
     * <li> NOT_ONLINE_TRANS		   	The error code of the failure due to the nono online transaction in progress. <br>
     * </ul>
     * @param deviceInfoData The device information, returned via hashtable.
     */
    public abstract void callback(int initIFMsg, Hashtable<String, String> deviceInfoData);

}
