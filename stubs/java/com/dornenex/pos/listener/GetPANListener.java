package com.dornenex.pos.listener;

/**
 * Stand-in for the I21B reader SDK (not available here): callback of AcDeviceControl.acI21bGetPANPlain.
 */
public interface GetPANListener {
    void onGetPANSucc(String pan);

    void onError(int errorCode, String errorMsg);
}
