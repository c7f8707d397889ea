package com.mf.mpos.lefu;

/**
 * Stand-in for the MF reader SDK (not available here): callback of MfMposApi.MfgetEncPinblock.
 */
public interface GetEncPinblockListener {
    void GetEncPinblockSucc(byte[] pinblock);

    void onError(int errorCode, String errorMsg);
}
