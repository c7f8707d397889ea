package com.elvotro.android.ftf;

import java.text.SimpleDateFormat;
import java.util.Date;

import stubs.reader.CardReader;

/**
 * Stand-in for the I21B reader SDK (not available here): hex, binary and date helpers.
 */
public class Util {

    public static String BinToHex(byte[] data) {
        return CardReader.hex(data);
    }

    public static String BinToHex(byte[] data, int offset, int length) {
        byte[] part = new byte[length];
        System.arraycopy(data, offset, part, 0, length);
        return CardReader.hex(part);
    }

    public static byte[] HexToBin(String hex) {
        return CardReader.hex(hex);
    }

    public static byte[] hexStringToByteArray(String hex) {
        return CardReader.hex(hex);
    }

    /** "00011000" -> 24 */
    public static int binaryStr2Byte(String bits) {
        return Integer.parseInt(bits, 2);
    }

    /** yyMMdd */
    public static String getCurrentDate() {
        return new SimpleDateFormat("yyMMdd").format(new Date());
    }

    /** HHmmss */
    public static String getCurrentTime() {
        return new SimpleDateFormat("HHmmss").format(new Date());
    }
}
