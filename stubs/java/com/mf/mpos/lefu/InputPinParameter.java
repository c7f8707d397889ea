package com.mf.mpos.lefu;

import stubs.reader.PinEntry;

/**
 * Stand-in for the MF reader SDK (not available here): parameters of a PIN entry on the reader keypad.
 */
public class InputPinParameter extends PinEntry {
}
