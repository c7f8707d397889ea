package com.dornenex.pos.listener;

/**
 * Stand-in for the I21B reader SDK (not available here): callback of AcDeviceControl.acI21bCalculateMac.
 */
public interface CalcMacListener {
    void onCalcMacSucc(byte[] mac);

    void onError(int errorCode, String errorMsg);
}
