package com.zaldalia.p27.lib.lefu;

/**
 * Stand-in for the P27 reader SDK (not available here): callback of CDCSwiperControolerForLeFu.getDeviceInfo.
 */
public interface GetDeviceInfoListener {
    void onGetDeviceInfoSucc(MPosDeviceInfo deviceInfo);

    void onError(int errorCode, String errorMsg);
}
