package com.zaldalia.p27.lib.lefu;

/**
 * Stand-in for the P27 reader SDK (not available here): chip data (field 55 TLV) of the first generation.
 */
public class StartPBOCResult {
    private byte[] iCCardData;

    public byte[] getICCardData() {
        return iCCardData;
    }

    public void setICCardData(byte[] iCCardData) {
        this.iCCardData = iCCardData;
    }
}
