package com.mf.mpos.lefu;

/**
 * Stand-in for the MF reader SDK (not available here): a reader found by a search (identifier = Bluetooth address).
 */
public class DeviceInfo {
    private String identifier;
    private String name;

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
