package com.landicorp.robert.comm.api;

import stubs.reader.ReaderInfo;

/**
 * Stand-in for the Landi reader SDK (not available here): a reader found by a search (identifier = Bluetooth address).
 */
public class DeviceInfo extends ReaderInfo {
    private CommunicationManagerBase.DeviceCommunicationChannel devChannel;

    public void setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel devChannel) {
        this.devChannel = devChannel;
    }
}
