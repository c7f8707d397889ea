package com.newland.controller.common;

/**
 * Stand-in for the ME30 reader SDK's device description (the SDK is not available here).
 */
public class DeviceInfo {
    public String bluetoothName;
    public String address;

    public DeviceInfo(String bluetoothName, String address) {
        this.bluetoothName = bluetoothName;
        this.address = address;
    }
}
