package com.elvotro.android.bluetooth;

/**
 * Stand-in for the I21B reader SDK (not available here): a reader found by
 * BLECommandController.searchDevices (identifier = Bluetooth address).
 */
public class DeviceInfo {
    private final String name;
    private final String identifier;

    public DeviceInfo(String name, String identifier) {
        this.name = name;
        this.identifier = identifier;
    }

    public String getName() {
        return name;
    }

    public String getIdentifier() {
        return identifier;
    }
}
