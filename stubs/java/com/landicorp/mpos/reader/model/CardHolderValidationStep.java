package com.landicorp.mpos.reader.model;

/**
 * Stand-in for the Landi reader SDK (not available here): step of the card holder verification.
 */
public enum CardHolderValidationStep {
    COMPLETE
}
