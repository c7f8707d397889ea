package com.dornenex.pos.listener;

/**
 * Stand-in for the I21B reader SDK (not available here): callback of AcDeviceControl.acI21bLoadMasterKey.
 */
public interface LoadMasterKeyListener {
    void onLoadMasterKeySucc();

    void onError(int errorCode, String errorMsg);
}
