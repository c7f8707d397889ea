package com.mf.mpos.lefu;

/**
 * Stand-in for the MF reader SDK (not available here): card data read by the chip application.
 */
public class MPosEMVProcessResult {
    private String track2;
    private String panSerial;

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
}
