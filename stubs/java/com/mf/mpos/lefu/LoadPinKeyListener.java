package com.mf.mpos.lefu;

/**
 * Stand-in for the MF reader SDK (not available here): callback of MfMposApi.MfloadPinKey.
 */
public interface LoadPinKeyListener {
    void onLoadPinKeySucc();

    void onError(int errorCode, String errorMsg);
}
