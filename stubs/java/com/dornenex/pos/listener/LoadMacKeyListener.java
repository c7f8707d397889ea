package com.dornenex.pos.listener;

/**
 * Stand-in for the I21B reader SDK (not available here): callback of AcDeviceControl.acI21bLoadMacKey.
 */
public interface LoadMacKeyListener {
    void onLoadMacKeySucc();

    void onError(int errorCode, String errorMsg);
}
