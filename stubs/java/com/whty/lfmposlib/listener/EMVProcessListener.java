package com.whty.lfmposlib.listener;

import com.whty.lfmposlib.util.MPosEMVProcessResult;

/**
 * Stand-in for the TY reader SDK (not available here): callback of LfMposApi.TYMposStartPBOC (card data).
 */
public interface EMVProcessListener {
    void onEMVProcessSucc(MPosEMVProcessResult result);

    void onError(int errorCode, String errorMsg);
}
