package com.zaldalia.p27.lib.lefu;

/**
 * Stand-in for the P27 reader SDK (not available here): listener type of CDCSwiperControolerForLeFu.getTrackDataCipher (never called back; nothing is read through it).
 */
public interface GetTrackDataCipherListener {
}
