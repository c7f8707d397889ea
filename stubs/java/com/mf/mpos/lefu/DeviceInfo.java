package com.mf.mpos.lefu;

import stubs.reader.ReaderInfo;

/**
 * Stand-in for the MF reader SDK (not available here): a reader found by a search (identifier = Bluetooth address).
 */
public class DeviceInfo extends ReaderInfo {
}
