package com.mf.mpos.lefu;

import stubs.reader.ChipCardData;

/**
 * Stand-in for the MF reader SDK (not available here): card data read by the chip application.
 */
public class MPosEMVProcessResult extends ChipCardData {
}
