package stubs.reader;

/**
 * Stand-in helper shared by the card-reader SDK stand-ins (stubs/java), not a vendor class: the chip data
 * (TLV) of a generation, as several vendors' StartPBOCResult and OnlineDataProcessResult hold it. Each
 * vendor's class extends it under its own name.
 */
public class ChipData {
    private byte[] iCCardData;

    public ChipData() {
    }

    public ChipData(byte[] iCCardData) {
        this.iCCardData = iCCardData;
    }

    public byte[] getICCardData() {
        return iCCardData;
    }

    public void setICCardData(byte[] iCCardData) {
        this.iCCardData = iCCardData;
    }
}
