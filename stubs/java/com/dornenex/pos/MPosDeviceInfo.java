package com.dornenex.pos;

/**
 * Stand-in for the I21B reader SDK (not available here): reader information filled by AcDeviceControl.acI21bGetDeviceInfo.
 */
public class MPosDeviceInfo {
    private String productModel;
    private String hardwareSN;
    private String clientSN;

    public void setProductModel(String productModel) {
        this.productModel = productModel;
    }

    public void setHardwareSN(String hardwareSN) {
        this.hardwareSN = hardwareSN;
    }

    public void setClientSN(String clientSN) {
        this.clientSN = clientSN;
    }
}
