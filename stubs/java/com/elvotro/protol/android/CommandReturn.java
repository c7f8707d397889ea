package com.elvotro.protol.android;

/**
 * Stand-in for the I21B reader SDK (not available here): answer of a BLECommandController command
 * (Return_Result 0 = done).
 */
public class CommandReturn {
    public int Return_Result;
    /** 0 or 2 magnetic card, 1 chip card */
    public int CardType;
    /** PAN, ASCII */
    public byte[] Return_CardNo;
    /** PAN field of the PIN block (8 bytes) */
    public byte[] Return_PAN;
    /** KSN (at least 8 bytes) */
    public byte[] Return_PSAMNo;
    /** track 2 (24 bytes BCD, 'D' separator, 'F' padding) followed by track 3 */
    public byte[] Return_PSAMTrack;
    public byte[] CardSerial;
    public byte[] cardexpiryDate;
    /** field 55 TLV */
    public byte[] emvDataInfo;
    /** MAC, ASCII */
    public byte[] Return_PSAMMAC;
    public byte[] transPin;
    public byte[] terminalParameters;
    public byte[] ksn;
    public byte[] Return_TerSerialNo;
    public int deviceType;
    public int resultIC;
    public byte[] resuiltScriptIC;
    public byte[] resuiltDataIC;
}
