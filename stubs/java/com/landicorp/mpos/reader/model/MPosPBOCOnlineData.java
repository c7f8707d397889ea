package com.landicorp.mpos.reader.model;

/**
 * Stand-in for the Landi reader SDK (not available here): issuer answer handed to the chip (answer code ASCII, issuer authentication data, scripts).
 */
public class MPosPBOCOnlineData {
    private byte[] authorizationRespCode;
    private byte[] issuerAuthentication;
    private byte[] script71;
    private byte[] script72;

    public byte[] getAuthorizationRespCode() {
        return authorizationRespCode;
    }

    public void setAuthorizationRespCode(byte[] authorizationRespCode) {
        this.authorizationRespCode = authorizationRespCode;
    }

    public byte[] getIssuerAuthentication() {
        return issuerAuthentication;
    }

    public void setIssuerAuthentication(byte[] issuerAuthentication) {
        this.issuerAuthentication = issuerAuthentication;
    }

    public void setScript71(byte[] script71) {
        this.script71 = script71;
    }

    public void setScript72(byte[] script72) {
        this.script72 = script72;
    }
}
