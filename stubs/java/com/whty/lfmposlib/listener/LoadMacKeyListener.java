package com.whty.lfmposlib.listener;

import stubs.reader.ErrorListener;

/**
 * Stand-in for the TY reader SDK (not available here): callback of LfMposApi.TYMposLoadMacKey.
 */
public interface LoadMacKeyListener extends ErrorListener {
    void onLoadMacKeySucc();
}
