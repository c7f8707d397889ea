package com.dornenex.pos;

import stubs.reader.IssuerAnswer;

/**
 * Stand-in for the I21B reader SDK (not available here): issuer answer handed back to the chip (answer code, issuer field 55 hex).
 */
public class PBOCOnlineData extends IssuerAnswer {
    public PBOCOnlineData(String authRespCode, String onlineData) {
        setAuthRespCode(authRespCode);
        setOnlineData(onlineData);
    }
}
