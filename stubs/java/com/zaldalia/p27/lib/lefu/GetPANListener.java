package com.zaldalia.p27.lib.lefu;

/**
 * Stand-in for the P27 reader SDK (not available here): callback of CDCSwiperControolerForLeFu.getPANPlain.
 */
public interface GetPANListener {
    void onGetPANSucc(String pan);

    void onError(int errorCode, String errorMsg);
}
