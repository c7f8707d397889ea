package stubs.reader;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in helper shared by the card-reader SDK stand-ins (stubs/java): it is the reader's memory and
 * its key store, not a vendor class. It gives out the card a tester presents (stubs/card.properties,
 * or the file named by the system property bramelin.card), keeps the master, PIN and MAC keys the app
 * loads and the batch/trace numbers it writes, and computes PIN blocks and MACs from those keys.
 * Keys are 3DES (a single-length key is used as K|K); work keys come encrypted under the master key;
 * the PIN block is ISO 9564 format 0 and the MAC the one the replacement server checks
 * (stubs.server.Keys.mac).
 */
public class CardReader {

    /** Settings file used when the system property bramelin.card is not set. */
    public static final String DEFAULT_FILE = "stubs/card.properties";

    private static Properties given;

    private final String prefix;
    private byte[] masterKey;
    private byte[] pinKey;
    private byte[] macKey;
    private String batchTrace;
    private String lastChipData;

    /** Lets a run hand over the tester's card without a file (null = read the file again). */
    public static synchronized void use(Properties settings) {
        given = settings;
    }

    /** Reads the tester's settings: those handed to use(), else bramelin.card, else stubs/card.properties. */
    public static synchronized Properties settings() {
        if (given != null) {
            return given;
        }
        Properties p = new Properties();
        String file = System.getProperty("bramelin.card");
        if (file == null || file.length() == 0) {
            file = DEFAULT_FILE;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            p.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("card settings not readable: " + file, e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        return p;
    }

    /** @param familyPrefix the name prefix the app looks for in a search (e.g. "ME30") */
    public CardReader(String familyPrefix) {
        this.prefix = familyPrefix == null ? "" : familyPrefix;
    }

    /** Read from the settings on every call, so a changed file or use() reaches readers already built. */
    private String value(String key, String def) {
        String v = settings().getProperty(key);
        return v == null || v.trim().length() == 0 ? def : v.trim();
    }

    public String sn() {
        return value("reader.sn", "");
    }

    public String address() {
        return value("reader.address", "00:11:22:33:44:55");
    }

    public String name() {
        String n = value("reader.name", "");
        return n.startsWith(prefix) && n.length() > 0 ? n : prefix + sn();
    }

    public boolean isChip() {
        return "IC".equalsIgnoreCase(value("card.kind", "MAG"));
    }

    /**
     * The kind of the card presented ("IC_CARD" or "MAGNETIC_CARD", as the vendors' CardType name it) for a
     * wait of the given kind (one of those, or "MAGNETIC_IC_CARD"); null when no card of that kind is there.
     */
    public String cardFor(String waitType) {
        String card = isChip() ? "IC_CARD" : "MAGNETIC_CARD";
        return pan().length() == 0 || !"MAGNETIC_IC_CARD".equals(waitType) && !card.equals(waitType) ? null : card;
    }

    public String pan() {
        return value("card.pan", "");
    }

    /** YYMM */
    public String expiry() {
        return value("card.expiry", "");
    }

    public String serviceCode() {
        return value("card.serviceCode", isChip() ? "201" : "101");
    }

    /** Track 2 with '=' between PAN and expiry. */
    public String track2() {
        String t2 = value("card.track2", "");
        if (t2.length() == 0) {
            t2 = pan() + "=" + expiry() + serviceCode() + "0000000000";
        }
        return t2.replace('D', '=').replace('d', '=');
    }

    /** Track 3, or "" when the card has none. */
    public String track3() {
        return value("card.track3", "");
    }

    public String panSeq() {
        return value("card.panSeq", "001");
    }

    /** First generation chip data (field 55), hex TLV. */
    public String field55() {
        return value("card.field55", "");
    }

    /**
     * Chip data (field 55) as the card gives it for this transaction: the tester's TLV with the
     * amount (9F02, 12 digits, when given) and today's date (9A) that the reader hands the card.
     */
    public String chipData(String amount12) {
        String tlv = field55();
        if (amount12 != null && amount12.matches("[0-9]{12}")) {
            tlv = replaceTag(tlv, "9F02", amount12);
        }
        lastChipData = replaceTag(tlv, "9A", new java.text.SimpleDateFormat("yyMMdd").format(new java.util.Date()));
        return lastChipData;
    }

    /** PIN the card holder keys in on the reader. */
    public String pin() {
        return value("card.pin", "");
    }

    public synchronized String batchTrace() {
        if (batchTrace == null) {
            batchTrace = value("reader.batchTrace", "000001000001");
        }
        return batchTrace;
    }

    public synchronized void setBatchTrace(String batch6Trace6) {
        batchTrace = batch6Trace6;
    }

    public synchronized void setBatch(String batch6) {
        batchTrace = batch6 + batchTrace().substring(6);
    }

    public synchronized void setTrace(String trace6) {
        batchTrace = batchTrace().substring(0, 6) + trace6;
    }

    /** Clear master key (see doubleLength); until the app loads one, the reader's factory key reader.masterKey. */
    public synchronized void loadMasterKey(byte[] key) {
        masterKey = doubleLength(key);
    }

    public synchronized void loadPinKey(byte[] encrypted) {
        pinKey = workKey(encrypted);
    }

    public synchronized void loadMacKey(byte[] encrypted) {
        macKey = workKey(encrypted);
    }

    /** The loaded master key, else the factory one (reader.masterKey), else null. */
    private byte[] tmk() {
        if (masterKey == null && value("reader.masterKey", "").length() > 0) {
            return doubleLength(hex(value("reader.masterKey", "")));
        }
        return masterKey;
    }

    private byte[] workKey(byte[] encrypted) {
        byte[] tmk = tmk();
        if (tmk == null) {
            throw new IllegalStateException("no master key loaded");
        }
        return doubleLength(des3(tmk, doubleLength(encrypted), false));
    }

    /** Check value of the master key (first 4 bytes of zeros encrypted), or null when none is loaded. */
    public synchronized byte[] masterKeyCheckValue() {
        byte[] tmk = tmk();
        return tmk == null ? null : Arrays.copyOf(des3(tmk, new byte[8], true), 4);
    }

    /** ISO 9564 format 0 PIN block encrypted under the PIN key. */
    public synchronized byte[] pinBlock(String pin, String pan) {
        if (pinKey == null) {
            throw new IllegalStateException("no PIN key loaded");
        }
        String pinField = ("0" + pin.length() + pin + "FFFFFFFFFFFFFF").substring(0, 16);
        String digits = pan.replaceAll("[^0-9]", "");
        String account = digits.length() > 12 ? digits.substring(digits.length() - 13, digits.length() - 1)
                : digits;
        while (account.length() < 12) {
            account = "0" + account;
        }
        byte[] a = hex(pinField);
        byte[] b = hex("0000" + account);
        for (int i = 0; i < 8; i++) {
            a[i] ^= b[i];
        }
        return des3(pinKey, a, true);
    }

    /**
     * Runs a reader step that needs the keys the app loaded (a PIN block, a MAC, a work key) and its
     * success callback; a step that fails (no key loaded) goes to the listener's onError with code -1.
     */
    public static void run(ErrorListener listener, Runnable step) {
        try {
            step.run();
        } catch (IllegalStateException e) {
            listener.onError(-1, e.getMessage());
        }
    }

    /** A clear PIN block (built by the app) encrypted under the PIN key. */
    public synchronized byte[] encryptPinBlock(byte[] clearBlock) {
        if (pinKey == null) {
            throw new IllegalStateException("no PIN key loaded");
        }
        return des3(pinKey, clearBlock, true);
    }

    /** MAC over data under the MAC key: 8 upper-case hex chars. */
    public synchronized String mac(byte[] data) {
        if (macKey == null) {
            throw new IllegalStateException("no MAC key loaded");
        }
        byte[] fold = new byte[8];
        for (int i = 0; i < data.length; i++) {
            fold[i % 8] ^= data[i];
        }
        byte[] h = hex(fold).getBytes();
        byte[] left = new byte[8];
        byte[] right = new byte[8];
        System.arraycopy(h, 0, left, 0, 8);
        System.arraycopy(h, 8, right, 0, 8);
        byte[] e1 = des3(macKey, left, true);
        for (int i = 0; i < 8; i++) {
            e1[i] ^= right[i];
        }
        return hex(des3(macKey, e1, true)).substring(0, 8);
    }

    /**
     * Second issuance: the card's chip data of the last read with the issuer's answer code (8A) and, when the issuer
     * data holds it, its authentication data (91).
     */
    public byte[] secondIssuance(String respCode, String issuerTlvHex) {
        Map<String, String> map = tlvMap(lastChipData != null ? lastChipData : field55());
        if (respCode != null && respCode.length() > 0) {
            map.put("8A", hex(respCode.getBytes()));
        }
        String auth = tag(issuerTlvHex, "91");
        if (auth != null) {
            map.put("91", auth);
        }
        return hex(tlv(map));
    }

    /**
     * Second issuance for the app's answer TLV (8A = the answer code in ASCII, then the issuer's data), as hex;
     * the answer code "00" (8A 3030) approves.
     */
    public String secondIssuance(String answerTlvHex) {
        Map<String, String> map = tlvMap(answerTlvHex);
        String code = map.remove("8A");
        return hex(secondIssuance(code == null ? "" : new String(hex(code)), tlv(map)));
    }

    /** The TLV with the value of a present tag replaced; other tags are kept in their order. */
    public static String replaceTag(String tlvHex, String tag, String valueHex) {
        Map<String, String> map = tlvMap(tlvHex);
        if (!map.containsKey(tag)) {
            return tlvHex;
        }
        map.put(tag, valueHex);
        return tlv(map);
    }

    /** Value (hex) of a top-level tag in a BER-TLV hex string, or null. */
    public static String tag(String tlvHex, String tag) {
        return tlvHex == null ? null : tlvMap(tlvHex).get(tag.toUpperCase());
    }

    /** Top-level tags of a BER-TLV hex string (upper-case hex), in their order. */
    public static Map<String, String> tlvMap(String tlvHex) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        byte[] b = hex(tlvHex);
        int i = 0;
        while (i < b.length) {
            int start = i;
            if ((b[i++] & 0x1F) == 0x1F) {
                while (i < b.length && (b[i++] & 0x80) != 0) {
                }
            }
            if (i >= b.length) {
                break;
            }
            String t = hex(Arrays.copyOfRange(b, start, i));
            int len = b[i++] & 0xFF;
            if (len > 0x80) {
                int n = len - 0x80;
                len = 0;
                for (int k = 0; k < n && i < b.length; k++) {
                    len = (len << 8) | (b[i++] & 0xFF);
                }
            }
            if (i + len > b.length) {
                break;
            }
            map.put(t, hex(Arrays.copyOfRange(b, i, i + len)));
            i += len;
        }
        return map;
    }

    /** BER-TLV hex string of the tags (null values are left out). */
    public static String tlv(Map<String, String> map) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : map.entrySet()) {
            if (e.getValue() == null) {
                continue;
            }
            int len = e.getValue().length() / 2;
            sb.append(e.getKey()).append(len < 0x80 ? "" : len < 0x100 ? "81" : "82")
                    .append(String.format(len < 0x100 ? "%02X" : "%04X", len)).append(e.getValue());
        }
        return sb.toString();
    }

    /**
     * The double-length key of a key blob: its first 16 bytes, or K|K (first 8 bytes twice) when it is
     * shorter or its bytes 8..16 are zero (the app's key8|zero8|KCV form). Bytes after 16 (KCV) are left.
     */
    private static byte[] doubleLength(byte[] key) {
        byte[] k = new byte[16];
        boolean single = true;
        for (int i = 8; i < 16 && i < key.length; i++) {
            if (key[i] != 0) {
                single = key.length < 16;
                break;
            }
        }
        if (!single) {
            System.arraycopy(key, 0, k, 0, 16);
        } else {
            System.arraycopy(key, 0, k, 0, Math.min(8, key.length));
            System.arraycopy(key, 0, k, 8, Math.min(8, key.length));
        }
        return k;
    }

    /** 3DES-ECB (double-length key) over a multiple of 8 bytes. */
    public static byte[] des3(byte[] key16, byte[] data, boolean encrypt) {
        try {
            byte[] k = new byte[24];
            System.arraycopy(key16, 0, k, 0, 16);
            System.arraycopy(key16, 0, k, 16, 8);
            Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
            c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, "DESede"));
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x & 0xFF));
        }
        return sb.toString();
    }

    public static byte[] hex(String s) {
        String h = s.length() % 2 == 0 ? s : s + "F";
        byte[] b = new byte[h.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
