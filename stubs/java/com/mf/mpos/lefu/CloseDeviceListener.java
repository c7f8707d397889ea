package com.mf.mpos.lefu;

/**
 * Stand-in for the MF reader SDK (not available here): callback of MfMposApi.MfcloseDevice.
 */
public interface CloseDeviceListener {
    void closeSucc();

    void onError(int errorCode, String errorMsg);
}
