package com.dornenex.pos;

import stubs.reader.ChipStart;

/**
 * Stand-in for the I21B reader SDK (not available here): parameters of a chip transaction.
 */
public class StartPBOCParam extends ChipStart {
}
