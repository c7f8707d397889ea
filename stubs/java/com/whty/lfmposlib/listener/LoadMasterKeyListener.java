package com.whty.lfmposlib.listener;

/**
 * Stand-in for the TY reader SDK (not available here): callback of LfMposApi.TYMposLoadMasterKey.
 */
public interface LoadMasterKeyListener {
    void onLoadMasterKeySucc();

    void onError(int errorCode, String errorMsg);
}
