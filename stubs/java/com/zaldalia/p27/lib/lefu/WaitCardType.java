package com.zaldalia.p27.lib.lefu;

/**
 * Stand-in for the P27 reader SDK (not available here): kind of card a waiting-card call waits for.
 */
public enum WaitCardType {
    MAGNETIC_CARD, IC_CARD, MAGNETIC_IC_CARD
}
