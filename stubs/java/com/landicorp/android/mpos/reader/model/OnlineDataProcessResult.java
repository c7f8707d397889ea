package com.landicorp.android.mpos.reader.model;

import stubs.reader.ChipData;

/**
 * Stand-in for the Landi reader SDK (not available here): chip data (TLV) of the second generation.
 */
public class OnlineDataProcessResult extends ChipData {
}
