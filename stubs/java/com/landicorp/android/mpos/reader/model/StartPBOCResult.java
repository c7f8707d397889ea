package com.landicorp.android.mpos.reader.model;

/**
 * Stand-in for the Landi reader SDK (not available here): chip data (field 55 TLV) of the first generation and the PIN block keyed on the reader.
 */
public class StartPBOCResult {
    private byte[] ICCardData;
    private byte[] pwdData;

    public byte[] getICCardData() {
        return ICCardData;
    }

    public void setICCardData(byte[] ICCardData) {
        this.ICCardData = ICCardData;
    }

    public byte[] getPwdData() {
        return pwdData;
    }

    public void setPwdData(byte[] pwdData) {
        this.pwdData = pwdData;
    }
}
