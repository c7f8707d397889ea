package com.zaldalia.p27.lib.lefu;

/**
 * Stand-in for the P27 reader SDK (not available here): parameters of a chip transaction (transactionType 0x02 sale, 0x04 balance).
 */
public class StartPBOCParam {
    public String authorizedAmount;
    public String otherAmount;
    public boolean forbidContactlessCard;
    public boolean forbidMagicCard;
    public boolean forceOnline;
    public String date;
    public String time;
    public Byte transactionType;
}
