package com.dornenex.pos.listener;

/**
 * Stand-in for the I21B reader SDK (not available here): callback of AcDeviceControl.acI21bGetTrackDataPlain.
 */
public interface GetTrackDataPlainListener {
    void GetTrackDataPlainListener(String track1, String track2, String track3);

    void onError(int errorCode, String errorMsg);
}
