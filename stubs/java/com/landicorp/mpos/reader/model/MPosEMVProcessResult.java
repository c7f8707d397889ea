package com.landicorp.mpos.reader.model;

/**
 * Stand-in for the Landi reader SDK (not available here): card data read by the chip application.
 */
public class MPosEMVProcessResult {
    public enum CardHolderAuthentication {
        ONLINE_PIN_AUTH
    }

    private String pan;
    private String track2;
    private String panSerial;
    private String expireData;
    private String cardHolderName;

    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public String getTrack2() {
        return track2;
    }

    public void setTrack2(String track2) {
        this.track2 = track2;
    }

    public String getPanSerial() {
        return panSerial;
    }

    public void setPanSerial(String panSerial) {
        this.panSerial = panSerial;
    }

    public void setExpireData(String expireData) {
        this.expireData = expireData;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }
}
