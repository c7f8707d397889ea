package com.zaldalia.p27.lib.lefu;

/**
 * Stand-in for the P27 reader SDK (not available here): callback of CDCSwiperControolerForLeFu.getEncPinblock.
 */
public interface GetEncPinblockListener {
    void GetEncPinbockSucc(byte[] pinblock);

    void onError(int errorCode, String errorMsg);
}
