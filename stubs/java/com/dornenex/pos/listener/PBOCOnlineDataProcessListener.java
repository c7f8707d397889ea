package com.dornenex.pos.listener;

import com.dornenex.pos.OnlineDataProcessResult;

/**
 * Stand-in for the I21B reader SDK (not available here): callback of AcDeviceControl.acI21bOnlineDataProcess.
 */
public interface PBOCOnlineDataProcessListener {
    void onPBOCOnlineDataProcess(OnlineDataProcessResult result);

    void onError(int errorCode, String errorMsg);
}
