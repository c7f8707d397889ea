package com.dornenex.pos;

/**
 * Stand-in for the I21B reader SDK (not available here): kind of card a waiting-card call waits for (AcDeviceControl reads the ordinal).
 */
public enum WaitCardType {
    MAGNETIC_CARD, IC_CARD, MAGNETIC_IC_CARD
}
