package com.mf.mpos.lefu;

/**
 * Stand-in for the MF reader SDK (not available here): callback of MfMposApi.MfloadMasterKey.
 */
public interface LoadMasterKeyListener {
    void onLoadMasterKeySucc();

    void onError(int errorCode, String errorMsg);
}
