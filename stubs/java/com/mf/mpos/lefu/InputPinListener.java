package com.mf.mpos.lefu;

import stubs.reader.ErrorListener;

/**
 * Stand-in for the MF reader SDK (not available here): callback of MfMposApi.MfinputPin.
 */
public interface InputPinListener extends ErrorListener {
    void onInputPinSucc(byte[] pinblock);
}
