package com.dralero.mpos.util;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the C821 reader SDK's BER-TLV helper (the SDK is not available here). Tags and
 * values are upper-case hex.
 */
public class TlvUtil {

    /** All primitive tags; the content of constructed tags (templates) is read as well. */
    public static Map<String, String> tlvToMap(byte[] tlv) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        parse(tlv, 0, tlv.length, true, map);
        return map;
    }

    /** The top-level tags only: templates such as issuer scripts (71, 72) stay whole. */
    public static Map<String, String> SpecialtlvToMap(byte[] tlv) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        parse(tlv, 0, tlv.length, false, map);
        return map;
    }

    /** Tags with a null value are left out. */
    public static byte[] mapToTlv(Map<String, String> map) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, String> e : map.entrySet()) {
            if (e.getKey() == null || e.getValue() == null) {
                continue;
            }
            byte[] tag = HexUtil.toBCD(e.getKey());
            byte[] value = HexUtil.toBCD(e.getValue());
            out.write(tag, 0, tag.length);
            if (value.length < 0x80) {
                out.write(value.length);
            } else if (value.length < 0x100) {
                out.write(0x81);
                out.write(value.length);
            } else {
                out.write(0x82);
                out.write(value.length >> 8);
                out.write(value.length);
            }
            out.write(value, 0, value.length);
        }
        return out.toByteArray();
    }

    private static void parse(byte[] b, int from, int to, boolean descend, Map<String, String> map) {
        int i = from;
        while (i < to) {
            if (b[i] == 0x00 || b[i] == (byte) 0xFF) {
                i++;
                continue;
            }
            int tagStart = i;
            boolean constructed = (b[i] & 0x20) != 0;
            if ((b[i++] & 0x1F) == 0x1F) {
                while (i < to && (b[i++] & 0x80) != 0) {
                }
            }
            String tag = HexUtil.toString(ByteUtil.cut(b, tagStart, i - tagStart));
            if (i >= to) {
                return;
            }
            int len = b[i++] & 0xFF;
            if (len > 0x80) {
                int n = len - 0x80;
                len = 0;
                for (int k = 0; k < n; k++) {
                    len = (len << 8) | (b[i++] & 0xFF);
                }
            }
            if (i + len > to) {
                return;
            }
            if (constructed && descend) {
                parse(b, i, i + len, true, map);
            } else {
                map.put(tag, HexUtil.toString(ByteUtil.cut(b, i, len)));
            }
            i += len;
        }
    }
}
