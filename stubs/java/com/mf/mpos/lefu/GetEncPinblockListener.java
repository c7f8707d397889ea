package com.mf.mpos.lefu;

import stubs.reader.ErrorListener;

/**
 * Stand-in for the MF reader SDK (not available here): callback of MfMposApi.MfgetEncPinblock.
 */
public interface GetEncPinblockListener extends ErrorListener {
    void GetEncPinblockSucc(byte[] pinblock);
}
