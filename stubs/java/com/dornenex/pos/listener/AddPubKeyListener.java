package com.dornenex.pos.listener;

/**
 * Stand-in for the I21B reader SDK (not available here): callback of AcDeviceControl.acI21bAddPubKey.
 */
public interface AddPubKeyListener {
    void onAddPubKeySucc();

    void onError(int errorCode, String errorMsg);
}
