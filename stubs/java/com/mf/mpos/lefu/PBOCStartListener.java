package com.mf.mpos.lefu;

/**
 * Stand-in for the MF reader SDK (not available here): callback of MfMposApi.MfstartPBOC (field 55).
 */
public interface PBOCStartListener {
    void onPBOCStartSuccess(StartPBOCResult result);

    void onError(int errorCode, String errorMsg);
}
