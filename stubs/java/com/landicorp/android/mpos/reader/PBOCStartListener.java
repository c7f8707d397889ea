package com.landicorp.android.mpos.reader;

import com.landicorp.android.mpos.reader.model.StartPBOCResult;

/**
 * Stand-in for the Landi reader SDK (not available here): callback of LandiMPOS.startPBOC (field 55 and PIN block).
 */
public interface PBOCStartListener {
    void onPBOCStartSuccess(StartPBOCResult result);

    void onError(int errorCode, String errorMsg);
}
