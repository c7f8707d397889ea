package com.dornenex.pos;

/**
 * Stand-in for the I21B reader SDK (not available here): issuer answer handed back to the chip (answer code, issuer field 55 hex).
 */
public class PBOCOnlineData {
    private String authRespCode;
    private String onlineData;

    public PBOCOnlineData(String authRespCode, String onlineData) {
        this.authRespCode = authRespCode;
        this.onlineData = onlineData;
    }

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
