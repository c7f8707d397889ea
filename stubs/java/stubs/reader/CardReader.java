package stubs.reader;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in helper shared by the card-reader SDK stand-ins (stubs/java): it is the reader's memory and
 * its key store, not a vendor class. It gives out the card a tester presents (stubs/card.properties,
 * or the file named by the system property bramelin.card), keeps the master, PIN and MAC keys the app
 * loads and the batch/trace numbers it writes, and computes PIN blocks and MACs from those keys.
 * Key handling, PIN block and MAC are described in /work/coord/decisions.md (devices2).
 */
public class CardReader {

    /** Settings file used when the system property bramelin.card is not set. */
    public static final String DEFAULT_FILE = "stubs/card.properties";

    private static Properties given;

    private final String prefix;
    private final Properties card;
    private byte[] masterKey;
    private byte[] pinKey;
    private byte[] macKey;
    private String batchTrace;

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
        this.card = settings();
        this.batchTrace = value("reader.batchTrace", "000001000001");
    }

    private String value(String key, String def) {
        String v = card.getProperty(key);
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

    /** PIN the card holder keys in on the reader. */
    public String pin() {
        return value("card.pin", "");
    }

    public synchronized String batchTrace() {
        return batchTrace;
    }

    public synchronized void setBatchTrace(String batch6Trace6) {
        batchTrace = batch6Trace6;
    }

    public synchronized void setBatch(String batch6) {
        batchTrace = batch6 + batchTrace.substring(6);
    }

    public synchronized void setTrace(String trace6) {
        batchTrace = batchTrace.substring(0, 6) + trace6;
    }

    /** Clear master key; an 8-byte key is used as a double-length one, bytes after 16 (KCV) are left. */
    public synchronized void loadMasterKey(byte[] key) {
        masterKey = doubleLength(key);
    }

    public synchronized void loadPinKey(byte[] encrypted) {
        pinKey = workKey(encrypted);
    }

    public synchronized void loadMacKey(byte[] encrypted) {
        macKey = workKey(encrypted);
    }

    private byte[] workKey(byte[] encrypted) {
        if (masterKey == null) {
            throw new IllegalStateException("no master key loaded");
        }
        return doubleLength(des3(masterKey, doubleLength(encrypted), false));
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
     * Second issuance: the card's chip data with the issuer's answer code (8A) and, when the issuer
     * data holds it, its authentication data (91).
     */
    public byte[] secondIssuance(String respCode, String issuerTlvHex) {
        StringBuilder tlv = new StringBuilder(field55());
        if (respCode != null && respCode.length() > 0) {
            tlv.append("8A").append(String.format("%02X", respCode.length())).append(hex(respCode.getBytes()));
        }
        String auth = tag(issuerTlvHex, "91");
        if (auth != null) {
            tlv.append("91").append(String.format("%02X", auth.length() / 2)).append(auth);
        }
        return hex(tlv.toString());
    }

    /** Value (hex) of a one- or two-byte tag in a BER-TLV hex string, or null. */
    public static String tag(String tlvHex, String tag) {
        if (tlvHex == null) {
            return null;
        }
        byte[] b = hex(tlvHex);
        int i = 0;
        while (i < b.length) {
            int start = i;
            if ((b[i++] & 0x1F) == 0x1F) {
                while (i < b.length && (b[i++] & 0x80) != 0) {
                }
            }
            if (i >= b.length) {
                return null;
            }
            String t = hex(java.util.Arrays.copyOfRange(b, start, i));
            int len = b[i++] & 0xFF;
            if (len > 0x80) {
                int n = len - 0x80;
                len = 0;
                for (int k = 0; k < n && i < b.length; k++) {
                    len = (len << 8) | (b[i++] & 0xFF);
                }
            }
            if (i + len > b.length) {
                return null;
            }
            if (t.equalsIgnoreCase(tag)) {
                return hex(java.util.Arrays.copyOfRange(b, i, i + len));
            }
            i += len;
        }
        return null;
    }

    private static byte[] doubleLength(byte[] key) {
        byte[] k = new byte[16];
        if (key.length >= 16) {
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
