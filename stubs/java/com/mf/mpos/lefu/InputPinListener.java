package com.mf.mpos.lefu;

/**
 * Stand-in for the MF reader SDK (not available here): callback of MfMposApi.MfinputPin.
 */
public interface InputPinListener {
    void onInputPinSucc(byte[] pinblock);

    void onError(int errorCode, String errorMsg);
}
