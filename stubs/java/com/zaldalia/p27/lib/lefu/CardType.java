package com.zaldalia.p27.lib.lefu;

/**
 * Stand-in for the P27 reader SDK (not available here): kind of card a waiting-card call found.
 */
public enum CardType {
    MAGNETIC_CARD, IC_CARD
}
