package com.landicorp.mpos.reader.model;

/**
 * Stand-in for the Landi reader SDK (not available here): parameters of a PAN read.
 */
public class PANParameter {
    private byte manufacturerCode;
    private byte forceSwipe;
    private byte dataKeyIndex;

    public void setManufacturerCode(byte manufacturerCode) {
        this.manufacturerCode = manufacturerCode;
    }

    public void setForceSwipe(byte forceSwipe) {
        this.forceSwipe = forceSwipe;
    }

    public void setDataKeyIndex(byte dataKeyIndex) {
        this.dataKeyIndex = dataKeyIndex;
    }
}
