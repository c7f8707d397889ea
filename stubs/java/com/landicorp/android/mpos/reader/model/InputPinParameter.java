package com.landicorp.android.mpos.reader.model;

import stubs.reader.PinEntry;

/**
 * Stand-in for the Landi reader SDK (not available here): parameters of a PIN entry on the reader keypad.
 */
public class InputPinParameter extends PinEntry {
    public long getTimeout() {
        return timeout;
    }

    public String getAmount() {
        return amount;
    }
}
