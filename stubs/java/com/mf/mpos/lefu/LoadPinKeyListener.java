package com.mf.mpos.lefu;

import stubs.reader.ErrorListener;

/**
 * Stand-in for the MF reader SDK (not available here): callback of MfMposApi.MfloadPinKey.
 */
public interface LoadPinKeyListener extends ErrorListener {
    void onLoadPinKeySucc();
}
