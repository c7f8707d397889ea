package com.whty.lfmposlib.listener;

import stubs.reader.ErrorListener;

/**
 * Stand-in for the TY reader SDK (not available here): callback of LfMposApi.TYMposLoadPinKey.
 */
public interface LoadPinKeyListener extends ErrorListener {
    void onLoadPinKeySucc();
}
