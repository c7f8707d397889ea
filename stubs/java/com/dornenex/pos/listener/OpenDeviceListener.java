package com.dornenex.pos.listener;

/**
 * Stand-in for the I21B reader SDK (not available here): callback of AcDeviceControl.acI21bOpenDevice.
 */
public interface OpenDeviceListener {
    void openSucc();

    void onError(int errorCode, String errorMsg);
}
