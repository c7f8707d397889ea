/*
 * Declares a callback that gets a processing code with a reader update result.
 */
package com.lansavex.bramelin.mobile.qpos;

import com.dspread.xpos.QPOSService;

public abstract class OnrequestTransactionResult {
    public abstract void callback(int processingCode,QPOSService.UpdateInformationResult
            updateInformationResult);
}
