package com.landicorp.mpos.reader.model;

import stubs.reader.ChipStart;

/**
 * Stand-in for the Landi reader SDK (not available here): parameters of a chip transaction.
 */
public class MPosEMVStartParameter extends ChipStart {
}
