package com.mf.mpos.lefu;

/**
 * Stand-in for the MF reader SDK (not available here): kind of card a waiting-card call found.
 */
public enum CardType {
    MAGNETIC_CARD, IC_CARD
}
