package com.dornenex.pos.listener;

/**
 * Stand-in for the I21B reader SDK (not available here): callback of AcDeviceControl.acI21bLoadPinKey.
 */
public interface LoadPinKeyListener {
    void onLoadPinKeySucc();

    void onError(int errorCode, String errorMsg);
}
