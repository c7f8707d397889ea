package com.mf.mpos.lefu;

/**
 * Stand-in for the MF reader SDK (not available here): callback of MfMposApi.MfgetPANPlain.
 */
public interface GetPANListener {
    void onGetPANSucc(String pan);

    void onError(int errorCode, String errorMsg);
}
