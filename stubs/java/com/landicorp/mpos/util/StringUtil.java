package com.landicorp.mpos.util;

import stubs.reader.CardReader;

/**
 * Stand-in for the Landi reader SDK (not available here): hex helper.
 */
public class StringUtil {

    public static byte[] hexStringToBytes(String hex) {
        return CardReader.hex(hex);
    }
}
