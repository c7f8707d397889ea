package com.whty.lfmposlib.listener;

/**
 * Stand-in for the TY reader SDK (not available here): callback of LfMposApi.TYMposPBOCStop.
 */
public interface PBOCStopListener {
    void onPBOCStopSuccess();

    void onError(int errorCode, String errorMsg);
}
