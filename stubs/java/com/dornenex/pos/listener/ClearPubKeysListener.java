package com.dornenex.pos.listener;

/**
 * Stand-in for the I21B reader SDK (not available here): callback of AcDeviceControl.acI21bClearPubKey.
 */
public interface ClearPubKeysListener {
    void onClearPubKeySucc();

    void onError(int errorCode, String errorMsg);
}
