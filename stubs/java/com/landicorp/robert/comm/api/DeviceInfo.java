package com.landicorp.robert.comm.api;

/**
 * Stand-in for the Landi reader SDK (not available here): a reader found by a search (identifier = Bluetooth address).
 */
public class DeviceInfo {
    private String identifier;
    private String name;
    private CommunicationManagerBase.DeviceCommunicationChannel devChannel;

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

    public void setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel devChannel) {
        this.devChannel = devChannel;
    }
}
