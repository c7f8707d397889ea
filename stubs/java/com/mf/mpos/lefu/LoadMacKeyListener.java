package com.mf.mpos.lefu;

import stubs.reader.ErrorListener;

/**
 * Stand-in for the MF reader SDK (not available here): callback of MfMposApi.MfloadMacKey.
 */
public interface LoadMacKeyListener extends ErrorListener {
    void onLoadMacKeySucc();
}
