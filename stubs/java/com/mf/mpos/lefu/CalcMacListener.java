package com.mf.mpos.lefu;

/**
 * Stand-in for the MF reader SDK (not available here): callback of MfMposApi.MfcalculateMac.
 */
public interface CalcMacListener {
    void onCalcMacSucc(byte[] mac);

    void onError(int errorCode, String errorMsg);
}
