package com.whty.lfmposlib.listener;

/**
 * Stand-in for the TY reader SDK (not available here): callback of LfMposApi.TYMposLoadMacKey.
 */
public interface LoadMacKeyListener {
    void onLoadMacKeySucc();

    void onError(int errorCode, String errorMsg);
}
