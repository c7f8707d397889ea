package com.dornenex.pos.listener;

/**
 * Stand-in for the I21B reader SDK (not available here): callback of AcDeviceControl.acI21bGetEncPinblock.
 */
public interface GetEncPinblockListener {
    void GetEncPinbockSucc(byte[] pinblock);

    void onError(int errorCode, String errorMsg);
}
