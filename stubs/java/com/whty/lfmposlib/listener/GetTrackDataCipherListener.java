package com.whty.lfmposlib.listener;

/**
 * Stand-in for the TY reader SDK (not available here): callback of LfMposApi.TYMposGetTrackDataCipher.
 */
public interface GetTrackDataCipherListener {
    void onGetTrackDataCipherSucc(String track1, String track2, String track3, String otherData);

    void onError(int errorCode, String errorMsg);
}
