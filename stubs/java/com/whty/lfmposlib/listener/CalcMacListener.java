package com.whty.lfmposlib.listener;

import stubs.reader.ErrorListener;

/**
 * Stand-in for the TY reader SDK (not available here): callback of LfMposApi.TYMposCalculateMac.
 */
public interface CalcMacListener extends ErrorListener {
    void onCalcMacSucc(byte[] mac);
}
