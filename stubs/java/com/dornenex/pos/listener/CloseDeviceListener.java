package com.dornenex.pos.listener;

/**
 * Stand-in for the I21B reader SDK (not available here): callback of AcDeviceControl.acI21bCloseDevice.
 */
public interface CloseDeviceListener {
    void closeSucc();
}
