package com.dornenex.pos.listener;

/**
 * Stand-in for the I21B reader SDK (not available here): callback of AcDeviceControl.acI21bPBOCStop.
 */
public interface PBOCStopListener {
    void onPBOCStopSuccess();

    void onError(int errorCode, String errorMsg);
}
