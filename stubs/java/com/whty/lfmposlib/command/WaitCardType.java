package com.whty.lfmposlib.command;

/**
 * Stand-in for the TY reader SDK (not available here): kind of card a waiting-card call waits for.
 */
public enum WaitCardType {
    MAGNETIC_CARD, IC_CARD, MAGNETIC_IC_CARD
}
