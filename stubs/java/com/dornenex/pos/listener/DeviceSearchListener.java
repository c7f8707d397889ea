package com.dornenex.pos.listener;

import com.dornenex.pos.DeviceInfo;

/**
 * Stand-in for the I21B reader SDK (not available here): callback of AcDeviceControl.acI21bStartSearchDev.
 */
public interface DeviceSearchListener {
    void discoverOneDevice(DeviceInfo deviceInfo);

    void discoverComplete();
}
