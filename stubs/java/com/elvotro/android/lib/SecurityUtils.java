package com.elvotro.android.lib;

import stubs.reader.CardReader;

/**
 * Stand-in for the I21B reader SDK (not available here): the session key that carries a PIN
 * block from the app to the reader (BLECommandController.transPin undoes it).
 */
public class SecurityUtils {

    /** Session key from a double-length key and 8 random bytes: 3DES(random) | 3DES(NOT random). */
    public byte[] subKey(byte[] key, byte[] random) {
        byte[] inverse = new byte[8];
        for (int i = 0; i < 8; i++) {
            inverse[i] = (byte) ~random[i];
        }
        byte[] session = new byte[16];
        System.arraycopy(CardReader.des3(key, random, true), 0, session, 0, 8);
        System.arraycopy(CardReader.des3(key, inverse, true), 0, session, 8, 8);
        return session;
    }

    /** 3DES-CBC (zero IV) of whole 8-byte blocks under a double-length key. */
    public byte[] encryptoCBCKey2(byte[] data, byte[] key) {
        byte[] out = new byte[data.length];
        byte[] block = new byte[8];
        for (int i = 0; i < data.length; i += 8) {
            for (int k = 0; k < 8; k++) {
                block[k] ^= data[i + k];
            }
            block = CardReader.des3(key, block, true);
            System.arraycopy(block, 0, out, i, 8);
        }
        return out;
    }
}
