package com.mf.mpos.lefu;

/**
 * Stand-in for the MF reader SDK (not available here): callback of MfMposApi.MfopenDevice.
 */
public interface OpenDeviceListener {
    void openSucc();

    void onError(int errorCode, String errorMsg);
}
