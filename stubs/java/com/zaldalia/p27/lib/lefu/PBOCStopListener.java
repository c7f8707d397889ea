package com.zaldalia.p27.lib.lefu;

/**
 * Stand-in for the P27 reader SDK (not available here): callback of CDCSwiperControolerForLeFu.PBOCStop.
 */
public interface PBOCStopListener {
    void onPBOCStopSuccess();

    void onError(int errorCode, String errorMsg);
}
