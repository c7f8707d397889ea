package com.landicorp.mpos.reader.model;

/**
 * Stand-in for the Landi reader SDK (not available here): a working key to load.
 */
public class LoadKeyParameter {
    private Byte masterKeyIndex;
    private byte[] key;
    private byte keyID;

    public void setMasterKeyIndex(Byte masterKeyIndex) {
        this.masterKeyIndex = masterKeyIndex;
    }

    public byte[] getKey() {
        return key;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }

    public void setKeyID(byte keyID) {
        this.keyID = keyID;
    }
}
