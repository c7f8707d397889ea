package com.landicorp.mpos.util;

import java.util.Arrays;
import java.util.Hashtable;

import stubs.reader.CardReader;

/**
 * Stand-in for the Landi reader SDK (not available here): BER-TLV parser.
 */
public class TlvUtils {

    /** Tag (upper-case hex) to element; parsing stops at the first element that does not fit. */
    public static Hashtable<String, BERTLV> parseTLV(byte[] data) {
        Hashtable<String, BERTLV> map = new Hashtable<String, BERTLV>();
        int i = 0;
        while (data != null && i < data.length) {
            int start = i;
            if ((data[i++] & 0x1F) == 0x1F) {
                while (i < data.length && (data[i++] & 0x80) != 0) {
                }
            }
            if (i >= data.length) {
                break;
            }
            String tag = CardReader.hex(Arrays.copyOfRange(data, start, i));
            int len = data[i++] & 0xFF;
            if (len > 0x80) {
                int n = len - 0x80;
                len = 0;
                for (int k = 0; k < n && i < data.length; k++) {
                    len = (len << 8) | (data[i++] & 0xFF);
                }
            }
            if (i + len > data.length) {
                break;
            }
            map.put(tag, new BERTLV(Arrays.copyOfRange(data, i, i + len)));
            i += len;
        }
        return map;
    }
}
