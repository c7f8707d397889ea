package com.mf.mpos.lefu;

import stubs.reader.ChipData;

/**
 * Stand-in for the MF reader SDK (not available here): chip data (field 55 TLV) of the first generation.
 */
public class StartPBOCResult extends ChipData {
    public StartPBOCResult(byte[] iCCardData) {
        super(iCCardData);
    }
}
