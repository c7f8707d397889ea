package com.zaldalia.p27.lib.lefu;

/**
 * Stand-in for the P27 reader SDK (not available here): callback of CDCSwiperControolerForLeFu.openDevice.
 */
public interface OpenDeviceListener {
    void openSucc();

    void onError(int errorCode, String errorMsg);
}
