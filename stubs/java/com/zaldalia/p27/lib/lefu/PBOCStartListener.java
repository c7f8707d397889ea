package com.zaldalia.p27.lib.lefu;

/**
 * Stand-in for the P27 reader SDK (not available here): callback of CDCSwiperControolerForLeFu.startPBOC (field 55).
 */
public interface PBOCStartListener {
    void onPBOCStartSuccess(StartPBOCResult result);

    void onError(int errorCode, String errorMsg);
}
