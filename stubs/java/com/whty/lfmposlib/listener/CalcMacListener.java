package com.whty.lfmposlib.listener;

/**
 * Stand-in for the TY reader SDK (not available here): callback of LfMposApi.TYMposCalculateMac.
 */
public interface CalcMacListener {
    void onCalcMacSucc(byte[] mac);

    void onError(int errorCode, String errorMsg);
}
