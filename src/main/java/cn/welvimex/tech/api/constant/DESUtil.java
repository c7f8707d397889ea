/*
 * Static helpers that run DES and triple-DES in ECB mode without padding over 8-byte blocks, then
 * turn the results into arrays of unsigned byte values held in shorts. obtainKvc enciphers a block
 * under a key given as a string to get a four-value check, while obtainEncryptedData and
 * obtainEncryptedDataByMtek cut key material into 8-byte blocks, process each one and join the
 * results in order. All three pick the cipher path by length: 24 uses the DESede methods, 16
 * splits the key into two halves for ede_Des, and 8 runs ede_Des with one key for both steps.
 */
package cn.welvimex.tech.api.constant;

import java.security.Key;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;

/**
 * Holds no state; every method is static and builds a new Cipher for each call.
 */
public class DESUtil {

    /**
     *
     * 3DES解密
     *
     * @param datasource
     *            数据源
     * @param kek
     *            密钥
     * @return 明文
     * @throws Exception
     */
    public static byte[] threeDecrypt(byte[] datasource, byte[] kek) throws Exception {

        // 生成密钥
        Key k = threeDesToKey(kek);

        // With NoPadding, datasource must be a multiple of 8 bytes or doFinal throws; ECB treats
        // each 8-byte block on its own. threeDesToKey builds a DESedeKeySpec, which throws when
        // kek has fewer than 24 bytes and uses only the first 24.
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");

        // 用密钥初始化Cipher对象,解密模式
        cipher.init(Cipher.DECRYPT_MODE, k);
        // 正式执行解密操作
        return cipher.doFinal(datasource);

    }

    /**
     *
     * 3DES加密
     *
     * @param datasource
     *            数据
     * @param kek
     *            密钥
     * @return 密文
     * @throws Exception
     */
    public static byte[] threeEncrypt(byte[] datasource, byte[] kek) throws Exception {

        // 生成密钥
        Key k = threeDesToKey(kek);

        // In ECB, enciphering 24 bytes in one call gives the same output as enciphering its three
        // 8-byte slices one by one.
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        // 用密钥初始化Cipher对象,加密模式
        cipher.init(Cipher.ENCRYPT_MODE, k);
        // 正式执行加密操作
        return cipher.doFinal(datasource);

    }

    /**
     *
     * 根据字节数组生成秘密密钥
     *
     * @throws Exception
     */
    private static SecretKey threeDesToKey(byte[] key) throws Exception {
        // 生成密钥
        KeySpec dks = new DESedeKeySpec(key);
        // 实例化密钥工厂
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
        // 生成密钥
        return keyFactory.generateSecret(dks);
    }


    /**
     * 单DES解密
     *
     * @param datasource
     *            密文
     * @param kek
     *            密钥
     * @return
     * @throws Exception
     */
    public static byte[] desDecrypt(byte[] datasource, byte[] kek) throws Exception {
        // 生成密钥
        Key k = desToKey(kek);

        // desToKey uses only the first 8 bytes of kek and throws when there are fewer; datasource
        // must still be a multiple of 8 bytes.
        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");

        // 用密钥初始化Cipher对象,解密模式
        cipher.init(Cipher.DECRYPT_MODE, k);
        // 正式执行解密操作
        return cipher.doFinal(datasource);
    }

    /**
     *
     * 单DES加密
     *
     * @param datasource
     *            数据
     * @param kek
     *            加密密钥
     * @return
     * @throws Exception
     */

    public static byte[] desEncrypt(byte[] datasource, byte[] kek) throws Exception {

        // 生成密钥
        Key k = desToKey(kek);
        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
        // 用密钥初始化Cipher对象,加密模式
        cipher.init(Cipher.ENCRYPT_MODE, k);
        // 正式执行加密操作
        return cipher.doFinal(datasource);
    }

    /**
     *
     * 根据字节数组生成秘密密钥
     *
     * @throws Exception
     */
    public static SecretKey desToKey(byte[] key) throws Exception {
        // 生成密钥
        KeySpec dks = new DESKeySpec(key);
        // 实例化密钥工厂
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        // 生成密钥
        return keyFactory.generateSecret(dks);
    }



    /**
     * 获取KVC值
     *
     * @param key
     * @param datasource
     * @return
     */
    public static short[] obtainKvc(String key, byte[] datasource) {
        // Entries stay 0 when the key length is not 24, 16 or 8, or when enciphering fails before
        // they are written.
        short[] kvc = new short[4];
        // The branches below test the character count of key, while kek holds the bytes from the
        // platform default charset; the two counts match only when every character is one byte.
        byte[] kek = key.getBytes();
        if (key.length() == 24) {// 三重des
            try {
                try {
                    // Encrypts the whole datasource under the 24-byte kek.
                    byte[] crypt = DESUtil.threeEncrypt(datasource, kek);
                    // For an 8-byte block, crypt.length - 4 is 4, so the first four cipher bytes
                    // fill kvc[0..3]; & 0xff turns a signed byte such as -1 into 255.
                    for (int i = 0; i < crypt.length - 4; i++) {
                        kvc[i] = (short) (crypt[i] & 0xff);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (key.length() == 16) {// 带二重key的双DES
            try {
                int n = 0;
                int m = 0;
                // The first 8 key bytes become the outer key of ede_Des and bytes 8 to 15 become
                // its middle key.
                byte[] kek_temp1 = new byte[8];
                byte[] kek_temp2 = new byte[8];
                for (n = 0; n < 8; n++) {
                    kek_temp1[n] = kek[n];
                }
                for (int i = 8; i < 16; i++, m++) {
                    kek_temp2[m] = kek[i];
                }
                try {
                    // Encrypt with the first half, decrypt with the second, encrypt with the first
                    // again.
                    byte[] crypt = ede_Des(datasource, kek_temp1, kek_temp2);
                    for (int i = 0; i < crypt.length - 4; i++) {
                        kvc[i] = (short) (crypt[i] & 0xff);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (key.length() == 8) {// 单DES
            // Copies the 8 key bytes so the same array can be passed as both ede_Des keys.
            byte[] kek_temp = new byte[8];
            for (int n = 0; n < 8; n++) {
                kek_temp[n] = kek[n];
            }
            try {
                // With both keys equal, the decrypt step undoes the first encrypt, so the result
                // equals one DES encryption under kek_temp.
                byte[] crypt = ede_Des(datasource, kek_temp, kek_temp);
                for (int i = 0; i < crypt.length - 4; i++) {
                    kvc[i] = (short) (crypt[i] & 0xff);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // The caller gets the four-entry array in every case; failures show only as a printed
        // stack trace.
        return kvc;
    }

    /**
     * 二重des加密解密加密
     *
     * @param datasource
     * @param kek_temp1
     * @param kek_temp2
     * @return
     * @throws Exception
     */
    private static byte[] ede_Des(byte[] datasource, byte[] kek_temp1, byte[] kek_temp2)
            throws Exception {
        // Each step calls a DES/ECB/NoPadding method, so datasource must be a multiple of 8 bytes;
        // the outer steps use kek_temp1 and the middle step uses kek_temp2.
        byte[] temp1 = DESUtil.desEncrypt(datasource, kek_temp1);
        byte[] temp2 = DESUtil.desDecrypt(temp1, kek_temp2);
        byte[] temp3 = DESUtil.desEncrypt(temp2, kek_temp1);
        return temp3;
    }

    /**
     * 加密主密钥
     *
     * @param key
     * @param kek
     * @return
     */
    public static short[] obtainEncryptedData(String key, byte[] kek) {
        // Stays null when key has a length other than 24, 16 or 8.
        short[] temp = null;
        try {
            if (key.length() == 24) {// 三重des 数据域
                temp = new short[24];
                // Characters 0–7, 8–15 and 16–23 of key become three separate 8-byte blocks,
                // assuming single-byte characters.
                byte[] datasource1 = key.substring(0, 8).getBytes();
                byte[] datasource2 = key.substring(8, 16).getBytes();
                byte[] datasource3 = key.substring(16, 24).getBytes();

                // Each block is 3DES-decrypted on its own under kek, which needs at least 24
                // bytes.
                byte[] crypt1 = DESUtil.threeDecrypt(datasource1, kek);
                byte[] crypt2 = DESUtil.threeDecrypt(datasource2, kek);
                byte[] crypt3 = DESUtil.threeDecrypt(datasource3, kek);

                int i = 0;
                int j = 0;
                int k = 0;
                // After the first loop i is 8, and after the second j is 8, so crypt2 fills
                // temp[8..15] and crypt3 fills temp[16..23].
                for (i = 0; i < crypt1.length; i++) {
                    temp[i] = (short) (crypt1[i] & 0xff);
                }
                for (j = 0; j < crypt2.length; j++) {
                    temp[i + j] = (short) (crypt2[j] & 0xff);
                }
                for (k = 0; k < crypt3.length; k++) {
                    temp[i + j + k] = (short) (crypt3[k] & 0xff);
                }
            } else if (key.length() == 16) {// 带二重key的双DES
                // Here kek must have at least 16 bytes; its halves become the two ede_Des keys.
                temp = new short[16];
                byte[] datasource1 = key.substring(0, 8).getBytes();
                byte[] datasource2 = key.substring(8, 16).getBytes();
                int n = 0;
                int m = 0;
                byte[] kek_temp1 = new byte[8];
                byte[] kek_temp2 = new byte[8];
                for (n = 0; n < 8; n++) {
                    kek_temp1[n] = kek[n];
                }
                for (int i = 8; i < 16; i++, m++) {
                    kek_temp2[m] = kek[i];
                }
                if (key.length() == 16) {
                    // Both 8-byte blocks of key go through E-D-E with the same pair of key halves,
                    // and their results are placed one after the other.
                    byte[] crypt1 = ede_Des(datasource1, kek_temp1, kek_temp2);
                    byte[] crypt2 = ede_Des(datasource2, kek_temp1, kek_temp2);
                    int i;
                    int j;
                    for (i = 0; i < crypt1.length; i++) {
                        temp[i] = (short) (crypt1[i] & 0xff);
                    }
                    for (j = 0; j < crypt2.length; j++) {
                        temp[i + j] = (short) (crypt2[j] & 0xff);
                    }
                }

            } else if (key.length() == 8) {// 单DES
                temp = new short[8];
                byte[] datasource = key.getBytes();
                // Passes the whole kek as both keys, so the result is single DES under its first 8
                // bytes.
                byte[] crypt3 = ede_Des(datasource, kek, kek);
                for (int i = 0; i < crypt3.length; i++) {
                    temp[i] = (short) (crypt3[i] & 0xff);
                }
            }
        } catch (Exception e) {
            // Any failure, such as a short kek or an index past the end of temp, discards partial
            // output by returning null.
            e.printStackTrace();
            temp = null;
        }
        return temp;
    }

    /**
     * 加密主密钥  -- mtek
     *
     * @param data_mkey  待加密的主密钥数据域
     * @param kek        密钥
     * @return
     */
    public static short[] obtainEncryptedDataByMtek(short[] data_mkey, String kek) {
        short[] temp = null;
        // The length of the kek string is never checked; the key-spec constructors and the index
        // loops below throw when it is too short.
        byte[] kek_byte = kek.getBytes();
        try {
            // Picks the path from data_mkey.length: 32 values form four blocks, 24 form three and
            // 16 form two; any other length returns null.
            if (data_mkey.length == 32) {// 三重des 数据域
                temp = new short[32];
                byte[] datasource1 = new byte[8];
                byte[] datasource2 = new byte[8];
                byte[] datasource3 = new byte[8];
                byte[] datasource4 = new byte[8];
                int j = 0;
                for (int i = 0; i < 8; i++) {
                    // The cast keeps the low 8 bits, so a value of 200 becomes byte -56 and comes
                    // back as 200 after & 0xff.
                    datasource1[j] = (byte) data_mkey[i];
                    j++;
                }
                j = 0;
                for (int i = 8; i < 16; i++) {
                    datasource2[j] = (byte) data_mkey[i];
                    j++;
                }

                j = 0;
                for (int i = 16; i < 24; i++) {
                    datasource3[j] = (byte) data_mkey[i];
                    j++;
                }
                j = 0;
                for (int i = 24; i < 32; i++) {
                    datasource4[j] = (byte) data_mkey[i];
                    j++;
                }
                // Each block is 3DES-decrypted under kek_byte, which needs at least 24 bytes.
                byte[] crypt1 = DESUtil.threeDecrypt(datasource1, kek_byte);
                byte[] crypt2 = DESUtil.threeDecrypt(datasource2, kek_byte);
                byte[] crypt3 = DESUtil.threeDecrypt(datasource3, kek_byte);
                byte[] crypt4 = DESUtil.threeDecrypt(datasource4, kek_byte);

                int i = 0;
                int j1 = 0;
                int k = 0;
                int n = 0;
                // Offsets add up the same way as in obtainEncryptedData: blocks land at 0, 8, 16
                // and 24.
                for (i = 0; i < crypt1.length; i++) {
                    temp[i] = (short) (crypt1[i] & 0xff);
                }
                for (j1 = 0; j1 < crypt2.length; j1++) {
                    temp[i + j1] = (short) (crypt2[j1] & 0xff);
                }
                for (k = 0; k < crypt3.length; k++) {
                    temp[i + j1 + k] = (short) (crypt3[k] & 0xff);
                }
                for (n = 0; n < crypt4.length; n++) {
                    temp[i + j1 + k + n] = (short) (crypt4[n] & 0xff);
                }

            } else if (data_mkey.length == 24) {// 带二重key的双DES
                temp = new short[24];
                byte[] datasource1 = new byte[8];
                byte[] datasource2 = new byte[8];
                byte[] datasource3 = new byte[8];
                int j = 0;
                for (int i = 0; i < 8; i++) {
                    datasource1[j] = (byte) data_mkey[i];
                    j++;
                }
                j = 0;
                for (int i = 8; i < 16; i++) {
                    datasource2[j] = (byte) data_mkey[i];
                    j++;
                }

                j = 0;
                for (int i = 16; i < 24; i++) {
                    datasource3[j] = (byte) data_mkey[i];
                    j++;
                }


                int m = 0;
                byte[] kek_temp1 = new byte[8];
                byte[] kek_temp2 = new byte[8];
                // Reuses j for the copy; kek_byte must have at least 16 bytes or this loop or the
                // next one throws.
                for (j = 0; j < 8; j++) {
                    kek_temp1[j] = kek_byte[j];
                }
                for (int i = 8; i < 16; i++, m++) {
                    kek_temp2[m] = kek_byte[i];
                }
                int i;
                int j1;
                int k;
                byte[] crypt1 = null;
                byte[] crypt2 = null;
                byte[] crypt3 = null;

                // Each of the three blocks goes through ede_Des with the first half as the outer
                // key and the second half as the middle key.
                crypt1 = ede_Des(datasource1, kek_temp1, kek_temp2);
                crypt2 = ede_Des(datasource2, kek_temp1, kek_temp2);
                crypt3 = ede_Des(datasource3, kek_temp1, kek_temp2);

                for (i = 0; i < crypt1.length; i++) {
                    temp[i] = (short) (crypt1[i] & 0xff);
                }
                for (j1 = 0; j1 < crypt2.length; j1++) {
                    temp[i + j1] = (short) (crypt2[j1] & 0xff);
                }
                for (k = 0; k < crypt3.length; k++) {
                    temp[i + j1 + k] = (short) (crypt3[k] & 0xff);
                }


            } else if (data_mkey.length == 16) {// 单DES
                // This path ignores the kek argument entirely.
                temp = new short[16];
                byte[] datasource1 = new byte[8];
                byte[] datasource2 = new byte[8];
                int j = 0;
                for (int i = 0; i < 8; i++) {
                    datasource1[j] = (byte) data_mkey[i];
                    j++;
                }
                j = 0;
                for (int i = 8; i < 16; i++) {
                    datasource2[j] = (byte) data_mkey[i];
                    j++;
                }
                // 全零密钥
                byte[] kek_temp = new byte[8];
                // The same new 8-byte array serves as both keys, so each E-D-E collapses to one
                // DES encryption under it.
                byte[] crypt1 = ede_Des(datasource1, kek_temp, kek_temp);
                byte[] crypt2 = ede_Des(datasource2, kek_temp, kek_temp);
                for (int i = 0; i < crypt1.length; i++) {
                    temp[i] = (short) (crypt1[i] & 0xff);
                }
                for (int i = 0; i < crypt2.length; i++) {
                    // Offsets by crypt1.length, which is 8, so the second block fills temp[8..15].
                    temp[i + crypt1.length] = (short) (crypt2[i] & 0xff);
                }
            }

        } catch (Exception e) {
            // Unlike obtainEncryptedData, temp is not reset here, so a failure after allocation
            // returns a partly filled array.
            e.printStackTrace();
        }
        return temp;
    }

}
