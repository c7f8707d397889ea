package com.dralero.mpos.util;

import java.io.UnsupportedEncodingException;

/**
 * Stand-in for the C821 reader SDK's string helper (the SDK is not available here).
 */
public class StringUtil {

    /** "12AB" -> {0x12, 0xAB} */
    public static byte[] hexStr2Bytes(String s) {
        return HexUtil.toBCD(s);
    }

    /** "000000000100" -> {0, 0, 0, 0, 1, 0} */
    public static byte[] hexStringToByte(String s) {
        return HexUtil.toBCD(s);
    }

    public static String byte2HexStr(byte[] b) {
        return HexUtil.toString(b);
    }

    public static String byteTostrGBK(byte[] b) throws UnsupportedEncodingException {
        return new String(b, "GBK");
    }

    /** 4 bytes, high byte first. */
    public static byte[] intToByteArray(int v) {
        return new byte[]{(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
    }

    public static int byteArrayToInt(byte[] b) {
        int v = 0;
        for (byte x : b) {
            v = (v << 8) | (x & 0xFF);
        }
        return v;
    }
}
