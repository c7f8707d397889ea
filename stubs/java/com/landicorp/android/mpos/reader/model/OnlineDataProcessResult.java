package com.landicorp.android.mpos.reader.model;

/**
 * Stand-in for the Landi reader SDK (not available here): chip data (TLV) of the second generation.
 */
public class OnlineDataProcessResult {
    private byte[] ICCardData;

    public byte[] getICCardData() {
        return ICCardData;
    }

    public void setICCardData(byte[] ICCardData) {
        this.ICCardData = ICCardData;
    }
}
