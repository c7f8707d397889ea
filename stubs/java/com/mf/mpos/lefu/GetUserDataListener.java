package com.mf.mpos.lefu;

/**
 * Stand-in for the MF reader SDK (not available here): callback of MfMposApi.MfgetUserData.
 */
public interface GetUserDataListener {
    void onGetUserDataSucc(String data);

    void onError(int errorCode, String errorMsg);
}
