package com.dornenex.pos.listener;

import com.dornenex.pos.MPosEMVProcessResult;

/**
 * Stand-in for the I21B reader SDK (not available here): callback of AcDeviceControl.acI21bStartPBOC (card data).
 */
public interface EMVProcessListener {
    void onEMVProcessSucc(MPosEMVProcessResult result);

    void onError(int errorCode, String errorMsg);
}
