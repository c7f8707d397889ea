package com.whty.lfmposlib.listener;

import com.whty.lfmposlib.util.StartPBOCResult;

/**
 * Stand-in for the TY reader SDK (not available here): callback of LfMposApi.TYMposStartPBOC (field 55).
 */
public interface PBOCStartListener {
    void onPBOCStartSuccess(StartPBOCResult result);

    void onError(int errorCode, String errorMsg);
}
