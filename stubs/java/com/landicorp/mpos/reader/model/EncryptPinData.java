package com.landicorp.mpos.reader.model;

/**
 * Stand-in for the Landi reader SDK (not available here): a PIN typed in the app, to be encrypted by the reader.
 */
public class EncryptPinData {
    private String pinData;
    private String cardNO;
    private byte pinKeyIndex;

    public String getPinData() {
        return pinData;
    }

    public void setPinData(String pinData) {
        this.pinData = pinData;
    }

    public String getCardNO() {
        return cardNO;
    }

    public void setCardNO(String cardNO) {
        this.cardNO = cardNO;
    }

    public void setPinKeyIndex(byte pinKeyIndex) {
        this.pinKeyIndex = pinKeyIndex;
    }
}
