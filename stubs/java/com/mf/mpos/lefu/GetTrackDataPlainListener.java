package com.mf.mpos.lefu;

/**
 * Stand-in for the MF reader SDK (not available here): callback of MfMposApi.MfgetTrackDataPlain.
 */
public interface GetTrackDataPlainListener {
    void onGetTrackDataPlainSucc(String track1, String track2, String track3);

    void onError(int errorCode, String errorMsg);
}
