package com.newland.mtype.util;

/**
 * Stand-in for the ME30 reader SDK's byte helper (the SDK is not available here).
 */
public class ISOUtils {

    /** "1A2B" -> {0x1A, 0x2B} */
    public static byte[] hex2byte(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
