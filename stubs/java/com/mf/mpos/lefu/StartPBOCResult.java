package com.mf.mpos.lefu;

/**
 * Stand-in for the MF reader SDK (not available here): chip data (field 55 TLV) of the first generation.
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
