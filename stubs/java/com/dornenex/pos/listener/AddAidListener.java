package com.dornenex.pos.listener;

/**
 * Stand-in for the I21B reader SDK (not available here): callback of AcDeviceControl.acI21bAddAid.
 */
public interface AddAidListener {
    void onAddAidSucc();

    void onError(int errorCode, String errorMsg);
}
