package com.whty.lfmposlib.util;

import stubs.reader.ReaderInfo;

/**
 * Stand-in for the TY reader SDK (not available here): a reader found by a search (identifier = Bluetooth address).
 */
public class DeviceInfo extends ReaderInfo {
}
