package com.whty.lfmposlib.listener;

/**
 * Stand-in for the TY reader SDK (not available here): callback of LfMposApi.TYMposGetEncPinblock.
 */
public interface GetEncPinblockListener {
    void GetEncPinblockSucc(byte[] pinblock);

    void onError(int errorCode, String errorMsg);
}
