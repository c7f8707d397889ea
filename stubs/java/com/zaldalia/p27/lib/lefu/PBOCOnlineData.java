package com.zaldalia.p27.lib.lefu;

/**
 * Stand-in for the P27 reader SDK (not available here): issuer answer handed back to the chip (answer code, issuer field 55 hex).
 */
public class PBOCOnlineData {
    public String authRespCode;
    public String onlineData;
}
