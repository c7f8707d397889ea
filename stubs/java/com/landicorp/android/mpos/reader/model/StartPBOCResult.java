package com.landicorp.android.mpos.reader.model;

import stubs.reader.ChipData;

/**
 * Stand-in for the Landi reader SDK (not available here): chip data (field 55 TLV) of the first generation and the PIN block keyed on the reader.
 */
public class StartPBOCResult extends ChipData {
    private byte[] pwdData;

    public byte[] getPwdData() {
        return pwdData;
    }

    public void setPwdData(byte[] pwdData) {
        this.pwdData = pwdData;
    }
}
