package com.mf.mpos.lefu;

/**
 * Stand-in for the MF reader SDK (not available here): callback of MfMposApi.MfgetTrackDataCipher.
 */
public interface GetTrackDataCipherListener {
    void onGetTrackDataCipherSucc(String cardNoCipher, String track2, String track3);

    void onError(int errorCode, String errorMsg);
}
