package com.whty.lfmposlib.listener;

import stubs.reader.ErrorListener;

/**
 * Stand-in for the TY reader SDK (not available here): callback of LfMposApi.TYMposGetEncPinblock.
 */
public interface GetEncPinblockListener extends ErrorListener {
    void GetEncPinblockSucc(byte[] pinblock);
}
