package com.whty.lfmposlib.listener;

import com.whty.lfmposlib.util.DeviceInfo;

/**
 * Stand-in for the TY reader SDK (not available here): callback of LfMposApi.TYMposStartSearchDev.
 */
public interface DeviceSearchListener {
    void discoverOneDevice(DeviceInfo deviceInfo);

    void discoverComplete();
}
