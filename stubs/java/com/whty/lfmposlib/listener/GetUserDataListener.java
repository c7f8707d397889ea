package com.whty.lfmposlib.listener;

/**
 * Stand-in for the TY reader SDK (not available here): callback of LfMposApi.TYMposGetUserData.
 */
public interface GetUserDataListener {
    void onGetUserDataSucc(String data);

    void onError(int errorCode, String errorMsg);
}
