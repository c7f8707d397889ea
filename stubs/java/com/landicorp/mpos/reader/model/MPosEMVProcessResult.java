package com.landicorp.mpos.reader.model;

import stubs.reader.ChipCardData;

/**
 * Stand-in for the Landi reader SDK (not available here): card data read by the chip application.
 */
public class MPosEMVProcessResult extends ChipCardData {
    public enum CardHolderAuthentication {
        ONLINE_PIN_AUTH
    }

    private String pan;
    private String expireData;
    private String cardHolderName;

    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public void setExpireData(String expireData) {
        this.expireData = expireData;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }
}
