package com.elvotro.android.bluetooth;

/**
 * Stand-in for the I21B reader SDK (not available here): search and disconnect events of
 * BLECommandController.
 */
public interface DeviceSearchListener {
    void discoverOneDevice(DeviceInfo deviceInfo);

    void discoverComplete();

    void disConnected();
}
