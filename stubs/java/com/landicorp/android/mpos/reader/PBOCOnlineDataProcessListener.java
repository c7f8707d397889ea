package com.landicorp.android.mpos.reader;

import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult;

/**
 * Stand-in for the Landi reader SDK (not available here): callback of LandiMPOS.onlineDataProcess.
 */
public interface PBOCOnlineDataProcessListener {
    void onPBOCOnlineDataProcess(OnlineDataProcessResult result);

    void onError(int errorCode, String errorMsg);
}
