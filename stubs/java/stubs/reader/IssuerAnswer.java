package stubs.reader;

/**
 * Stand-in helper shared by the card-reader SDK stand-ins (stubs/java), not a vendor class: the issuer's
 * answer handed back to the chip (answer code, issuer field 55 hex), as several vendors' PBOCOnlineData
 * hold it. Each vendor's class extends it under its own name.
 */
public class IssuerAnswer {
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
