package stubs.server;

import com.bramelin.mobile.iso8583.utils.ISO8583Utile;

import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

/** Replacement server (stubs/): small helpers shared by its two sides. */
final class Util {

    private Util() {
    }

    /** 32 lower-case hex, as the app's Tools.md5 sends passwords. */
    static String md5(String s) {
        try {
            return ISO8583Utile.bytesToHexString(MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")))
                    .toLowerCase();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A JSON object of strings; a missing value is sent as "" (the app's parsers read "null" for null). */
    static Map<String, String> map(String... keyValues) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            m.put(keyValues[i], keyValues[i + 1] == null ? "" : keyValues[i + 1]);
        }
        return m;
    }

    /** A JSON object of mixed values (strings, lists, maps). */
    static Map<String, Object> obj(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            m.put((String) keyValues[i], keyValues[i + 1] == null ? "" : keyValues[i + 1]);
        }
        return m;
    }

    static String maskPan(String pan) {
        if (pan == null || pan.length() < 10) {
            return pan;
        }
        return pan.substring(0, 6) + "******" + pan.substring(pan.length() - 4);
    }

    /** Order status as the app's lists read it: SUCCESS, REPEAL (voided), SETTLED, FAIL. */
    static String status(Store.Order o) {
        return o.settled && "SUCCESS".equals(o.status) ? "SETTLED" : o.status;
    }

    /** Card authentication state as creditQualificationStatus: PASS, NO_PASS (failed), NOW_OPEN (may start). */
    static String credit(Store.Merchant m) {
        if (m == null) {
            return "NOW_OPEN";
        }
        String p = m.creditProcess;
        return "02".equals(p) || "05".equals(p) ? "PASS" : "06".equals(p) || "07".equals(p) ? "NO_PASS" : "NOW_OPEN";
    }

    /**
     * Hands the operator a new set of login keys (the old ones stop working); pk is the double-length 3DES key the
     * NFC screens encrypt the PIN block with.
     */
    static void issueKeys(Store.Operator o) {
        o.mk = Keys.random(8);
        o.llk = Keys.random(16);
        o.ilk = Keys.random(16);
        // the NFC PIN key: UINfcPay 3DES-encrypts the PIN block with it (ISO8583Utile.compute3DES wants 16 bytes)
        o.pk = Keys.random(16);
    }

    /** Bank of a card number by the seed's bank rows (bin = leading digits), or "". */
    static Map<String, String> bank(Store store, String pan) {
        for (Map<String, String> b : store.banks) {
            if (pan != null && b.get("bin") != null && pan.startsWith(b.get("bin"))) {
                return b;
            }
        }
        return map("bankName", "", "bankCode", "");
    }

    static long cents(String yuan) {
        if (yuan == null || yuan.trim().length() == 0) {
            return 0;
        }
        return new java.math.BigDecimal(yuan.trim().replace(",", "")).movePointRight(2).longValue();
    }
}
