package com.landicorp.android.mpos.reader;

/**
 * Stand-in for the Landi reader SDK (not available here): callback of LandiMPOS.PBOCStop.
 */
public interface PBOCStopListener {
    void onPBOCStopSuccess();

    void onError(int errorCode, String errorMsg);
}
