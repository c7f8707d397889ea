package com.whty.lfmposlib.util;

import stubs.reader.ChipStart;

/**
 * Stand-in for the TY reader SDK (not available here): parameters of a chip transaction.
 */
public class StartPBOCParam extends ChipStart {
}
