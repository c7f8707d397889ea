package com.mf.mpos.lefu;

import stubs.reader.ChipStart;

/**
 * Stand-in for the MF reader SDK (not available here): parameters of a chip transaction.
 */
public class StartPBOCParam extends ChipStart {
}
