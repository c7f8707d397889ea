package com.landicorp.mpos.reader.model;

/**
 * Stand-in for the Landi reader SDK (not available here): the chip application selected at the start of a chip transaction, with its card data.
 */
public class MPosSelectApplicationResult {
    public enum SelectApplication {
        SELECT_COMPLETE
    }

    private final String pan;
    private final String panSerial;
    private final String track2;
    private final String expireDate;

    public MPosSelectApplicationResult(String pan, String panSerial, String track2, String expireDate) {
        this.pan = pan;
        this.panSerial = panSerial;
        this.track2 = track2;
        this.expireDate = expireDate;
    }

    public SelectApplication getResult() {
        return SelectApplication.SELECT_COMPLETE;
    }

    public String getPan() {
        return pan;
    }

    public String getPanSerial() {
        return panSerial;
    }

    public String getTrack2() {
        return track2;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public String getCardHolderName() {
        return null;
    }
}
