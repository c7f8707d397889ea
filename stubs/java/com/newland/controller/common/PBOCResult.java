package com.newland.controller.common;

/**
 * Stand-in for the ME30 reader SDK's chip card read result (the SDK is not available here).
 */
public class PBOCResult {
    private final String track2;
    private final String cardSerialNumber;
    private final byte[] icData;
    private final String expirationDate;

    public PBOCResult(String track2, String cardSerialNumber, byte[] icData, String expirationDate) {
        this.track2 = track2;
        this.cardSerialNumber = cardSerialNumber;
        this.icData = icData;
        this.expirationDate = expirationDate;
    }

    /** Track 2 equivalent data, '=' between PAN and expiry. */
    public String getTrack_2_eqv_data() {
        return track2;
    }

    public String getCardSerialNumber() {
        return cardSerialNumber;
    }

    /** Field 55 TLV. */
    public byte[] getICData() {
        return icData;
    }

    public String getCardExpirationDate() {
        return expirationDate;
    }
}
