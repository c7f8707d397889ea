package com.whty.lfmposlib.util;

import stubs.reader.PinEntry;

/**
 * Stand-in for the TY reader SDK (not available here): parameters of a PIN entry on the reader keypad.
 */
public class InputPinParameter extends PinEntry {
}
