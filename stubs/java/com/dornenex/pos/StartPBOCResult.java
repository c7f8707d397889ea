package com.dornenex.pos;

/**
 * Stand-in for the I21B reader SDK (not available here): chip data (field 55 TLV) of the first generation.
 */
public class StartPBOCResult {
    private byte[] iCCardData;

    public byte[] getiCCardData() {
        return iCCardData;
    }

    public void setiCCardData(byte[] iCCardData) {
        this.iCCardData = iCCardData;
    }
}
