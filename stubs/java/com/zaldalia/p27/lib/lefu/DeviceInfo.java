package com.zaldalia.p27.lib.lefu;

/**
 * Stand-in for the P27 reader SDK (not available here): a reader found by a search (identifier = Bluetooth address).
 */
public class DeviceInfo {
    private String identifier;
    private String name;
    private String devChannel;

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

    public void setDevChannel(String devChannel) {
        this.devChannel = devChannel;
    }
}
