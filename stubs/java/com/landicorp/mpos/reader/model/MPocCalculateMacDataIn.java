package com.landicorp.mpos.reader.model;

/**
 * Stand-in for the Landi reader SDK (not available here): data to compute a MAC over.
 */
public class MPocCalculateMacDataIn {
    private byte macKeyIndex;
    private byte[] macDataIn;
    private byte manufacturerCode;

    public void setMacKeyIndex(byte macKeyIndex) {
        this.macKeyIndex = macKeyIndex;
    }

    public byte[] getMacDataIn() {
        return macDataIn;
    }

    public void setMacDataIn(byte[] macDataIn) {
        this.macDataIn = macDataIn;
    }

    public void setManufacturerCode(byte manufacturerCode) {
        this.manufacturerCode = manufacturerCode;
    }
}
