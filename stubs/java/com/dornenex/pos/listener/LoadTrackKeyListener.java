package com.dornenex.pos.listener;

/**
 * Stand-in for the I21B reader SDK (not available here): callback of AcDeviceControl.acI21bLoadTrackKey.
 */
public interface LoadTrackKeyListener {
    void onLoadTrackKeySucc();

    void onError(int errorCode, String errorMsg);
}
