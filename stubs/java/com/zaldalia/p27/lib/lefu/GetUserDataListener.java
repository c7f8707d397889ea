package com.zaldalia.p27.lib.lefu;

/**
 * Stand-in for the P27 reader SDK (not available here): callback of CDCSwiperControolerForLeFu.getUserData.
 */
public interface GetUserDataListener {
    void onGetUserDataSucc(String data);

    void onError(int errorCode, String errorMsg);
}
