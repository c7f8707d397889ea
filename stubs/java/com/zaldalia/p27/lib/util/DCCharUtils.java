package com.zaldalia.p27.lib.util;

import android.util.Log;

import stubs.reader.CardReader;

/**
 * Stand-in for the P27 reader SDK (not available here): hex and log helpers.
 */
public class DCCharUtils {

    public static byte[] hexString2ByteArray(String hex) {
        return CardReader.hex(hex);
    }

    /** Upper-case hex of the bytes. */
    public static String showResult16Str(byte[] data) {
        return CardReader.hex(data);
    }

    /** One char for each byte. */
    public static char[] ByteToCharArray(byte[] data) {
        char[] chars = new char[data.length];
        for (int i = 0; i < data.length; i++) {
            chars[i] = (char) (data[i] & 0xFF);
        }
        return chars;
    }

    public static void showLogD(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void showLogE(String tag, String msg) {
        Log.e(tag, msg);
    }
}
