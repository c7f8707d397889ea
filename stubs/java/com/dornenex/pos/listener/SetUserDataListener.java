package com.dornenex.pos.listener;

/**
 * Stand-in for the I21B reader SDK (not available here): callback of AcDeviceControl.acI21bSetUserData.
 */
public interface SetUserDataListener {
    void onSetUserDataSucc();

    void onError(int errorCode, String errorMsg);
}
