package stubs.reader;

/**
 * Stand-in helper shared by the card-reader SDK stand-ins (stubs/java), not a vendor class: the card data
 * the chip application reads (track 2, PAN sequence), as several vendors' MPosEMVProcessResult hold it.
 * Each vendor's class extends it under its own name.
 */
public class ChipCardData {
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
