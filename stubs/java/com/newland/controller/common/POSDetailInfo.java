package com.newland.controller.common;

/**
 * Stand-in for the ME30 reader SDK's reader details (the SDK is not available here). The stand-in
 * reader reports the tester's serial number as CSN, SN and custom SN.
 */
public class POSDetailInfo {
    private final String sn;

    public POSDetailInfo(String sn) {
        this.sn = sn;
    }

    public String getCSN() {
        return sn;
    }

    public String getSN() {
        return sn;
    }

    public String getCustomSN() {
        return sn;
    }

    public String getKSN() {
        return sn;
    }

    public String getUdid() {
        return sn;
    }

    public String getVID() {
        return "";
    }

    public String getAppVer() {
        return "";
    }

    public String getBootVersion() {
        return "";
    }

    public String getFirmwareVer() {
        return "";
    }
}
