package com.zaldalia.p27.lib.lefu;

/**
 * Stand-in for the P27 reader SDK (not available here): chip data (TLV hex) of the second generation.
 */
public class OnlineDataProcessResult {
    private String iCCardData;

    public String getICCardData() {
        return iCCardData;
    }

    public void setICCardData(String iCCardData) {
        this.iCCardData = iCCardData;
    }
}
