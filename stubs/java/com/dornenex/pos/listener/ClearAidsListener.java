package com.dornenex.pos.listener;

/**
 * Stand-in for the I21B reader SDK (not available here): callback of AcDeviceControl.acI21bClearAids.
 */
public interface ClearAidsListener {
    void onClearAidsSucc();

    void onError(int errorCode, String errorMsg);
}
