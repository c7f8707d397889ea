package com.zaldalia.p27.lib.lefu;

import stubs.reader.ChipData;

/**
 * Stand-in for the P27 reader SDK (not available here): chip data (field 55 TLV) of the first generation.
 */
public class StartPBOCResult extends ChipData {
}
