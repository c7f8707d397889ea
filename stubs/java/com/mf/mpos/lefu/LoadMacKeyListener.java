package com.mf.mpos.lefu;

/**
 * Stand-in for the MF reader SDK (not available here): callback of MfMposApi.MfloadMacKey.
 */
public interface LoadMacKeyListener {
    void onLoadMacKeySucc();

    void onError(int errorCode, String errorMsg);
}
