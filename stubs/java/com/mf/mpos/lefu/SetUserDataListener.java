package com.mf.mpos.lefu;

/**
 * Stand-in for the MF reader SDK (not available here): callback of MfMposApi.MfsetUserData.
 */
public interface SetUserDataListener {
    void onSetUserDataSucc();

    void onError(int errorCode, String errorMsg);
}
