package com.dornenex.pos.listener;

import com.dornenex.pos.MPosDeviceInfo;

/**
 * Stand-in for the I21B reader SDK (not available here): callback of AcDeviceControl.acI21bGetDeviceInfo.
 */
public interface GetDeviceInfoListener {
    void onGetDeviceInfoSucc(MPosDeviceInfo deviceInfo);

    void onError(int errorCode, String errorMsg);
}
