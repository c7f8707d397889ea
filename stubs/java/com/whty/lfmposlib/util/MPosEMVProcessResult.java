package com.whty.lfmposlib.util;

import stubs.reader.ChipCardData;

/**
 * Stand-in for the TY reader SDK (not available here): card data read by the chip application.
 */
public class MPosEMVProcessResult extends ChipCardData {
}
