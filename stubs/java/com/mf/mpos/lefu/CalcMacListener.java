package com.mf.mpos.lefu;

import stubs.reader.ErrorListener;

/**
 * Stand-in for the MF reader SDK (not available here): callback of MfMposApi.MfcalculateMac.
 */
public interface CalcMacListener extends ErrorListener {
    void onCalcMacSucc(byte[] mac);
}
