package com.dornenex.pos;

/**
 * Stand-in for the I21B reader SDK (not available here): a reader found by a search (identifier = Bluetooth address).
 */
public class DeviceInfo {
    private String name;
    private String identifier;

    public DeviceInfo() {
    }

    public DeviceInfo(String name, String identifier) {
        this.name = name;
        this.identifier = identifier;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }
}
