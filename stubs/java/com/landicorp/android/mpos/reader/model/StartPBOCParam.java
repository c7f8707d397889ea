package com.landicorp.android.mpos.reader.model;

import stubs.reader.ChipStart;

/**
 * Stand-in for the Landi reader SDK (not available here): parameters of a chip transaction.
 */
public class StartPBOCParam extends ChipStart {
    public String getOtherAmount() {
        return otherAmount;
    }

    public boolean isForbidContactCard() {
        return forbidContactCard;
    }

    public boolean isForbidContactlessCard() {
        return forbidContactlessCard;
    }

    public boolean isForbidMagicCard() {
        return forbidMagicCard;
    }

    public Boolean getForceOnline() {
        return forceOnline;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public byte getTransactionType() {
        return transactionType;
    }
}
