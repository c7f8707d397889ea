package com.dornenex.pos;

import stubs.reader.ReaderInfo;

/**
 * Stand-in for the I21B reader SDK (not available here): a reader found by a search (identifier = Bluetooth address).
 */
public class DeviceInfo extends ReaderInfo {
    public DeviceInfo() {
    }

    public DeviceInfo(String name, String identifier) {
        setName(name);
        setIdentifier(identifier);
    }
}
