package com.dralero.mpos.bluetooth;

/**
 * Stand-in for the C821 reader SDK's found-device entry (the SDK is not available here).
 */
public class MposDevice {
    private final String name;
    private final String address;

    public MposDevice(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }
}
