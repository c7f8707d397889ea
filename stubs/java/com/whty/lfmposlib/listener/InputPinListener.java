package com.whty.lfmposlib.listener;

import stubs.reader.ErrorListener;

/**
 * Stand-in for the TY reader SDK (not available here): callback of LfMposApi.TYMposInputPin.
 */
public interface InputPinListener extends ErrorListener {
    void onInputPinSucc(byte[] pinblock);
}
