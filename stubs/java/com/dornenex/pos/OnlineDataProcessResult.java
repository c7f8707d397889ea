package com.dornenex.pos;

/**
 * Stand-in for the I21B reader SDK (not available here): chip data (TLV) of the second generation.
 */
public class OnlineDataProcessResult {
    private byte[] iCCardData;

    public OnlineDataProcessResult(byte[] iCCardData) {
        this.iCCardData = iCCardData;
    }

    public byte[] getiCCardData() {
        return iCCardData;
    }
}
