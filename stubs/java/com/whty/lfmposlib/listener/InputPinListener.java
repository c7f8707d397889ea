package com.whty.lfmposlib.listener;

/**
 * Stand-in for the TY reader SDK (not available here): callback of LfMposApi.TYMposInputPin.
 */
public interface InputPinListener {
    void onInputPinSucc(byte[] pinblock);

    void onError(int errorCode, String errorMsg);
}
