package com.whty.lfmposlib.listener;

/**
 * Stand-in for the TY reader SDK (not available here): callback of LfMposApi.TYMposSetUserData.
 */
public interface SetUserDataListener {
    void onSetUserDataSucc();

    void onError(int errorCode, String errorMsg);
}
