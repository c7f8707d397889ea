package com.whty.lfmposlib.listener;

/**
 * Stand-in for the TY reader SDK (not available here): callback of LfMposApi.TYMposOpenDevice.
 */
public interface OpenDeviceListener {
    void openSucc();

    void onError(int errorCode, String errorMsg);
}
