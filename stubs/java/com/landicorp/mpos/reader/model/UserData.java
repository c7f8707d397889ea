package com.landicorp.mpos.reader.model;

/**
 * Stand-in for the Landi reader SDK (not available here): batch or trace number to store in the reader.
 */
public class UserData {
    private String batchNo;
    private String traceNo;

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public String getTraceNo() {
        return traceNo;
    }

    public void setTraceNo(String traceNo) {
        this.traceNo = traceNo;
    }
}
