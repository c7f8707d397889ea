package com.zaldalia.p27.lib.lefu;

import stubs.reader.ReaderInfo;

/**
 * Stand-in for the P27 reader SDK (not available here): a reader found by a search (identifier = Bluetooth address).
 */
public class DeviceInfo extends ReaderInfo {
    private String devChannel;

    public void setDevChannel(String devChannel) {
        this.devChannel = devChannel;
    }
}
