package com.mf.mpos.lefu;

/**
 * Stand-in for the MF reader SDK (not available here): kind of card a waiting-card call waits for.
 */
public enum WaitCardType {
    MAGNETIC_CARD, IC_CARD, MAGNETIC_IC_CARD
}
