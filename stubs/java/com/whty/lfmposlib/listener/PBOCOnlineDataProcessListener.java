package com.whty.lfmposlib.listener;

import com.whty.lfmposlib.util.OnlineDataProcessResult;

/**
 * Stand-in for the TY reader SDK (not available here): callback of LfMposApi.TYMposOnlineDataProcess.
 */
public interface PBOCOnlineDataProcessListener {
    void onPBOCOnlineDataProcess(OnlineDataProcessResult result);

    void onError(int errorCode, String errorMsg);
}
