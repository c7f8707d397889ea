package com.zaldalia.p27.lib.lefu;

/**
 * Stand-in for the P27 reader SDK (not available here): callback of CDCSwiperControolerForLeFu.startSearchDev.
 */
public interface DeviceSearchListener {
    void discoverOneDevice(DeviceInfo deviceInfo);

    void discoverComplete();
}
