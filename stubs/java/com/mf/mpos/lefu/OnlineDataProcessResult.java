package com.mf.mpos.lefu;

/**
 * Stand-in for the MF reader SDK (not available here): chip data (TLV) of the second generation.
 */
public class OnlineDataProcessResult {
    private byte[] iCCardData;

    public OnlineDataProcessResult(byte[] iCCardData) {
        this.iCCardData = iCCardData;
    }

    public byte[] getICCardData() {
        return iCCardData;
    }
}
