package com.dralero.mpos.util;

/**
 * Stand-in for the C821 reader SDK's hex helper (the SDK is not available here).
 */
public class HexUtil {

    /** Upper-case hex of the bytes; null for null. */
    public static String toString(byte[] b) {
        if (b == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x & 0xFF));
        }
        return sb.toString();
    }

    /** "12AB" -> {0x12, 0xAB}; an odd length is padded with F. */
    public static byte[] toBCD(String s) {
        String h = s.length() % 2 == 0 ? s : s + "F";
        byte[] b = new byte[h.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
