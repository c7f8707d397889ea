package com.zaldalia.p27.lib.lefu;

/**
 * Stand-in for the P27 reader SDK (not available here): callback of CDCSwiperControolerForLeFu.setUserData.
 */
public interface SetUserDataListener {
    void onSetUserDataSucc();

    void onError(int errorCode, String errorMsg);
}
