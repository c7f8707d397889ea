package com.landicorp.mpos.reader.model;

/**
 * Stand-in for the Landi reader SDK (not available here): a PIN entry on the reader keypad (the PAN the PIN block is made with).
 */
public class MPosInputPinDataIn {
    private String pan;

    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }
}
