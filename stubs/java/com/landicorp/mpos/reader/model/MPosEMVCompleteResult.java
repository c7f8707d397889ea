package com.landicorp.mpos.reader.model;

/**
 * Stand-in for the Landi reader SDK (not available here): chip data of the second generation (RESPONSE_DOL tags).
 */
public class MPosEMVCompleteResult {
    private byte[] responDOL;

    public MPosEMVCompleteResult(byte[] responDOL) {
        this.responDOL = responDOL;
    }

    public byte[] getResponDOL() {
        return responDOL;
    }
}
