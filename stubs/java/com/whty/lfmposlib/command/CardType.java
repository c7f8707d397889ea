package com.whty.lfmposlib.command;

/**
 * Stand-in for the TY reader SDK (not available here): kind of card a waiting-card call found.
 */
public enum CardType {
    MAGNETIC_CARD, IC_CARD
}
