package stubs.server;

import com.bramelin.mobile.iso8583.utils.ISO8583Utile;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Replacement server (stubs/): the key work of the payment host. Keys are hex; a 16-hex key is single length and used
 * as K|K. Work keys go out as E_TMK(k) + check value (16 + 8 hex), which the app pads to k8|zero8|KCV for the reader;
 * the reader MAC and the PIN block are those the reader stand-ins compute (stubs.reader.CardReader).
 */
final class Keys {

    private static final SecureRandom RANDOM = new SecureRandom();

    private Keys() {
    }

    static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return ISO8583Utile.bytesToHexString(b);
    }

    static String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }

    /** 16 hex (single length) becomes K|K, longer keys keep their first 16 bytes. */
    static byte[] doubleLength(String hexKey) {
        byte[] k = ISO8583Utile.hexStringToByte(hexKey);
        byte[] d = new byte[16];
        System.arraycopy(k, 0, d, 0, Math.min(16, k.length));
        if (k.length < 16) {
            System.arraycopy(k, 0, d, 8, 8);
        }
        return d;
    }

    static byte[] des3(String hexKey, byte[] data, boolean encrypt) {
        try {
            byte[] k = doubleLength(hexKey);
            byte[] key = Arrays.copyOf(k, 24);
            System.arraycopy(k, 0, key, 16, 8);
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DESede"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Check value: first 4 bytes of zeros encrypted, 8 hex. */
    static String checkValue(String hexKey) {
        return ISO8583Utile.bytesToHexString(Arrays.copyOf(des3(hexKey, new byte[8], true), 4));
    }

    /** A clear single-length key (16 hex) as the app receives it: key + check value. */
    static String clearBlob(String key16) {
        return key16 + checkValue(key16);
    }

    /** A work key k (16 hex) encrypted under the terminal master key, with k's check value. */
    static String encryptedBlob(String tmk, String key16) {
        byte[] e = des3(tmk, ISO8583Utile.hexStringToByte(key16), true);
        return ISO8583Utile.bytesToHexString(e) + checkValue(key16);
    }

    /**
     * The reader MAC of an 8583 message: H = the message's XOR fold (16 hex, as the app hands it on), E1 = 3DES(H[0..8]),
     * E2 = 3DES(E1 xor H[8..16]), MAC = first 8 hex of E2, as text.
     */
    static String mac(String mak, String xorHex) {
        byte[] h = xorHex.toUpperCase().getBytes();
        byte[] e1 = des3(mak, Arrays.copyOf(h, 8), true);
        for (int i = 0; i < 8; i++) {
            e1[i] ^= h[8 + i];
        }
        return ISO8583Utile.bytesToHexString(des3(mak, e1, true)).substring(0, 8);
    }

    /** The clear PIN of an ISO 9564 format 0 block (16 hex) encrypted under pik, or null when it is no such block. */
    static String pin(String pik, String pinBlock, String pan) {
        byte[] clear = des3(pik, ISO8583Utile.hexStringToByte(pinBlock), false);
        String account = pan.length() > 12 ? pan.substring(pan.length() - 13, pan.length() - 1) : pan;
        byte[] a = ISO8583Utile.hexStringToByte("0000" + ISO8583Utile.StringFillLeftZero(account, 12));
        for (int i = 0; i < 8; i++) {
            clear[i] ^= a[i];
        }
        String field = ISO8583Utile.bytesToHexString(clear);
        int n = field.charAt(1) - '0';
        if (field.charAt(0) != '0' || n < 4 || n > 12) {
            return null;
        }
        return field.substring(2, 2 + n);
    }
}
