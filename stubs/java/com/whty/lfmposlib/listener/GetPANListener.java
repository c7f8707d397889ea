package com.whty.lfmposlib.listener;

/**
 * Stand-in for the TY reader SDK (not available here): callback of LfMposApi.TYMposGetPANPlain.
 */
public interface GetPANListener {
    void onGetPANSucc(String pan);

    void onError(int errorCode, String errorMsg);
}
