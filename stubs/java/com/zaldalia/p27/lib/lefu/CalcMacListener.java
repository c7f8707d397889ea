package com.zaldalia.p27.lib.lefu;

/**
 * Stand-in for the P27 reader SDK (not available here): callback of CDCSwiperControolerForLeFu.calculateMac.
 */
public interface CalcMacListener {
    void onCalcMacSucc(byte[] mac);

    void onError(int errorCode, String errorMsg);
}
