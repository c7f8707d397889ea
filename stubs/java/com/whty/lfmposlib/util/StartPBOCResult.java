package com.whty.lfmposlib.util;

import stubs.reader.ChipData;

/**
 * Stand-in for the TY reader SDK (not available here): chip data (field 55 TLV) of the first generation.
 */
public class StartPBOCResult extends ChipData {
    public StartPBOCResult(byte[] iCCardData) {
        super(iCCardData);
    }
}
