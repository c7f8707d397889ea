package com.whty.lfmposlib.util;

/**
 * Stand-in for the TY reader SDK (not available here): issuer answer handed back to the chip (answer code, issuer field 55 hex).
 */
public class PBOCOnlineData {
    private String authRespCode;
    private String onlineData;

    public String getAuthRespCode() {
        return authRespCode;
    }

    public void setAuthRespCode(String authRespCode) {
        this.authRespCode = authRespCode;
    }

    public String getOnlineData() {
        return onlineData;
    }

    public void setOnlineData(String onlineData) {
        this.onlineData = onlineData;
    }
}
