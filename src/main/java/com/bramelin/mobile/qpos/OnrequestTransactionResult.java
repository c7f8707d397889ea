/*
 * Abstract callback that receives a numeric code and a QPOSService update result.
 */
package com.bramelin.mobile.qpos;

import com.dspread.xpos.QPOSService;

public abstract class OnrequestTransactionResult {
    public abstract void callback(int code, QPOSService.UpdateInformationResult content);
}
