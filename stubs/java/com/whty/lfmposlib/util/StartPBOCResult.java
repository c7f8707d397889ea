package com.whty.lfmposlib.util;

/**
 * Stand-in for the TY reader SDK (not available here): chip data (field 55 TLV) of the first generation.
 */
public class StartPBOCResult {
    private byte[] iCCardData;

    public StartPBOCResult(byte[] iCCardData) {
        this.iCCardData = iCCardData;
    }

    public byte[] getICCardData() {
        return iCCardData;
    }
}
