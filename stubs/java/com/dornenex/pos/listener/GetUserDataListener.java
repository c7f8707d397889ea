package com.dornenex.pos.listener;

/**
 * Stand-in for the I21B reader SDK (not available here): callback of AcDeviceControl.acI21bGetUserData.
 */
public interface GetUserDataListener {
    void onGetUserDataSucc(String data);

    void onError(int errorCode, String errorMsg);
}
