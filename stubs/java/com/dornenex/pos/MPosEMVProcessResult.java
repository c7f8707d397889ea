package com.dornenex.pos;

/**
 * Stand-in for the I21B reader SDK (not available here): card data read by the chip application.
 */
public class MPosEMVProcessResult {
    private String tTrack2;
    private String panSerial;
    private String expireData;

    public String gettTrack2() {
        return tTrack2;
    }

    public void settTrack2(String tTrack2) {
        this.tTrack2 = tTrack2;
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
}
