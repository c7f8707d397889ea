package com.landicorp.mpos.reader.model;

/**
 * Stand-in for the Landi reader SDK (not available here): reader information (the SNs are the
 * reader's SN; versions and product fields stay unset).
 */
public class MPosDeviceInfo {
    public String clientSN;
    public String deviceSN;
    public String hardwareSN;
    public String pinpadSN;
    public String productModel;
    public String productType;
    public String hardwareVer;
    public String bootSoftVer;
    public String ctrlSoftVer;
    public String userSoftVer;
    public String filesysSoftVer;
}
