package com.whty.lfmposlib.listener;

/**
 * Stand-in for the TY reader SDK (not available here): callback of LfMposApi.TYMposLoadPinKey.
 */
public interface LoadPinKeyListener {
    void onLoadPinKeySucc();

    void onError(int errorCode, String errorMsg);
}
