package com.dornenex.pos.listener;

import com.dornenex.pos.StartPBOCResult;

/**
 * Stand-in for the I21B reader SDK (not available here): callback of AcDeviceControl.acI21bStartPBOC (field 55).
 */
public interface PBOCStartListener {
    void onPBOCStartSuccess(StartPBOCResult result);

    void onError(int errorCode, String errorMsg);
}
