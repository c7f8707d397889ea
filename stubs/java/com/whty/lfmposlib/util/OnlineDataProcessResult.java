package com.whty.lfmposlib.util;

import stubs.reader.ChipData;

/**
 * Stand-in for the TY reader SDK (not available here): chip data (TLV) of the second generation.
 */
public class OnlineDataProcessResult extends ChipData {
    public OnlineDataProcessResult(byte[] iCCardData) {
        super(iCCardData);
    }
}
