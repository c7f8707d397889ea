package com.dralero.mpos.util;

/**
 * Stand-in for the C821 reader SDK's byte helper (the SDK is not available here).
 */
public class ByteUtil {

    public static byte[] cut(byte[] src, int offset, int len) {
        byte[] b = new byte[len];
        System.arraycopy(src, offset, b, 0, len);
        return b;
    }

    public static byte[] append(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    public static byte[] append(byte[] a, byte b) {
        return append(a, new byte[]{b});
    }
}
