package com.landicorp.mpos.reader.model;

/**
 * Stand-in for the Landi reader SDK (not available here): chip data of the first generation (ONLINE_DOL tags).
 */
public class MPosEMVContinueTradeResult {
    private byte[] dol;

    public MPosEMVContinueTradeResult(byte[] dol) {
        this.dol = dol;
    }

    public byte[] getDol() {
        return dol;
    }
}
