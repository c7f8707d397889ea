package com.zaldalia.p27.lib.lefu;

/**
 * Stand-in for the P27 reader SDK (not available here): callback of CDCSwiperControolerForLeFu.loadPinKey.
 */
public interface LoadPinKeyListener {
    void onLoadPinKeySucc();

    void onError(int errorCode, String errorMsg);
}
