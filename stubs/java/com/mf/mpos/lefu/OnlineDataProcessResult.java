package com.mf.mpos.lefu;

import stubs.reader.ChipData;

/**
 * Stand-in for the MF reader SDK (not available here): chip data (TLV) of the second generation.
 */
public class OnlineDataProcessResult extends ChipData {
    public OnlineDataProcessResult(byte[] iCCardData) {
        super(iCCardData);
    }
}
