package com.zaldalia.p27.lib.bluetooth4;

/**
 * Stand-in for the P27 reader SDK (not available here): a Bluetooth reader found by
 * BlueManager.startDiscovery.
 */
public class DcBleDevice {
    private final String address;
    private final String deviceName;

    public DcBleDevice(String address, String deviceName) {
        this.address = address;
        this.deviceName = deviceName;
    }

    public String getAddress() {
        return address;
    }

    public String getDeviceName() {
        return deviceName;
    }
}
