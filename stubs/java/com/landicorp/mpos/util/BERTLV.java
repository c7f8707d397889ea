package com.landicorp.mpos.util;

/**
 * Stand-in for the Landi reader SDK (not available here): one BER-TLV element (its value).
 */
public class BERTLV {
    private final byte[] value;

    public BERTLV(byte[] value) {
        this.value = value;
    }

    public byte[] getValueBytes() {
        return value;
    }
}
