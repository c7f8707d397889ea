package com.zaldalia.p27.lib.lefu;

/**
 * Stand-in for the P27 reader SDK (not available here): callback of CDCSwiperControolerForLeFu.getTrackDataPlain.
 */
public interface GetTrackDataPlainListener {
    void onGetTrackDataPlainListener(String track1, String track2, String track3);

    void onError(int errorCode, String errorMsg);
}
