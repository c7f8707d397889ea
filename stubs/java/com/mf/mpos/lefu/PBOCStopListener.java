package com.mf.mpos.lefu;

/**
 * Stand-in for the MF reader SDK (not available here): callback of MfMposApi.MfPBOCStop.
 */
public interface PBOCStopListener {
    void onPBOCStopSuccess();

    void onError(int errorCode, String errorMsg);
}
