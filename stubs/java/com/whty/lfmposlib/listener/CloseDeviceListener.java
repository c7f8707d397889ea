package com.whty.lfmposlib.listener;

/**
 * Stand-in for the TY reader SDK (not available here): callback of LfMposApi.TYMposCloseDevice.
 */
public interface CloseDeviceListener {
    void closeSucc();

    void onError(int errorCode, String errorMsg);
}
