/*
 * Wraps the JCE DES and triple-DES ciphers in ECB mode without padding, builds four-byte key check
 * values, and turns a message into hex ciphertext followed by a KVC. obtainEncryptedData picks a
 * 24-, 16- or 8-byte path from the message length, encrypts each 8-byte block through threeEncrypt
 * or ede_Des, and hands the bytes to getEncrypted_KVC. That helper hex-encodes them, then calls
 * obtainKvc, which encrypts the shared static block data under a key built from the message text.
 * Every input must be whole 8-byte blocks.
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
 * DES / 3DES helpers
 */
public class DESede {
	/**
	 * Package-visible, mutable block that getEncrypted_KVC passes to obtainKvc as the KVC
	 * plaintext; nothing in this class writes it, so a change elsewhere in the package alters
	 * every KVC produced here.
	 */
	static final byte data[] = new byte[8];

	/**
	 *  3DES Decrypt
	 * @param crypt
	 * @param key
	 * @return
	 * @throws Exception
	 */
	public static byte[] threeDecrypt(byte[] crypt, byte[] key) throws Exception {

		Key k = threeDesToKey(key);
		// NoPadding requires a multiple of 8 bytes, otherwise doFinal throws
		// IllegalBlockSizeException.
		Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, k);
		return cipher.doFinal(crypt);
	}

	/**
	 *  3DES Encrypt
	 * @param data
	 * @param key
	 * @return
	 * @throws Exception
	 */
	public static byte[] threeEncrypt(byte[] data, byte[] key) throws Exception {
		Key k = threeDesToKey(key);
		Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, k);
		return cipher.doFinal(data);
	}

	/**
	 *  3DES Key Spec
	 * @param key
	 * @return
	 * @throws Exception
	 */
	public static SecretKey threeDesToKey(byte[] key) throws Exception {
		// DESedeKeySpec reads the first 24 bytes and throws InvalidKeyException when fewer are
		// given, so 16-byte keys go through ede_Des instead.
		KeySpec dks = new DESedeKeySpec(key);
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
		return keyFactory.generateSecret(dks);
	}

	/**
	 * DES Decrypt
	 * @param crypt
	 * @param key
	 * @return
	 * @throws Exception
	 */
	public static byte[] desDecrypt(byte[] crypt, byte[] key) throws Exception {
		Key k = desToKey(key);
		Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, k);
		return cipher.doFinal(crypt);
	}

	/**
	 * DES Encrypt
	 * @param data
	 * @param key
	 * @return
	 * @throws Exception
	 */
	public static byte[] desEncrypt(byte[] data, byte[] key) throws Exception {
		Key k = desToKey(key);
		Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, k);
		return cipher.doFinal(data);
	}

	/**
	 *  DES Key Spec
	 * @param key
	 * @return
	 * @throws Exception
	 */
	public static SecretKey desToKey(byte[] key) throws Exception {
		// DESKeySpec reads only the first 8 bytes and throws InvalidKeyException for shorter
		// arrays.
		KeySpec dks = new DESKeySpec(key);
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		return keyFactory.generateSecret(dks);
	}

	/**
	 * Key Value Check
	 * @param msg
	 * @param data
	 * @param isHex
	 * @return
	 */
	public static short[] obtainKvc(String msg, byte[] data, boolean isHex) {
		// Returned as Java's zero-filled array when the key length is not 24, 16 or 8, or when
		// encryption throws.
		short[] kvc = new short[4];
		byte[] key = msg.getBytes();
		if (isHex){
			key = Utils.convertASCIIByte(msg);
		}
		// Key length selects the scheme: 24 bytes use three-key 3DES, 16 bytes split into two DES
		// keys for E-D-E, and 8 bytes run E-D-E with one key.
		if (key.length == 24) {
			try {
				try { // 3des
					byte[] crypt = threeEncrypt(data, key);
					// An 8-byte data block gives 8 bytes of crypt, so this copies crypt[0..3]; a
					// 16-byte block would reach index 11 and throw ArrayIndexOutOfBoundsException,
					// caught below.
					for (int i = 0; i < (crypt.length - 4); i++) {
						kvc[i] = (short) (crypt[i] & 0xff);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (key.length == 16) {
			try {
				byte[] key1 = new byte[8];
				byte[] key2 = new byte[8];
				int i = 0;
				for (i = 0; i < 8; i++) {
					key1[i] = key[i];
				}
				int k = 0;
				for (i = 8; i < 16; i++, k++) {
					key2[k] = key[i];
				}
				try {
					byte[] crypt = ede_Des(data, key1, key2);
					for (i = 0; i < (crypt.length - 4); i++) {
						kvc[i] = (short) (crypt[i] & 0xff);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (key.length == 8) {
			int i = 0;
			byte[] key1 = new byte[8];
			for (i = 0; i < 8; i++) {
				key1[i] = key[i];
			}
			try {
				byte[] crypt = ede_Des(data, key1, key1);
				for (i = 0; i < (crypt.length - 4); i++) {
					kvc[i] = (short) (crypt[i] & 0xff);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return kvc;
	}

	/**
	 *  EDE DES
	 * @param data
	 * @param key1
	 * @param key2
	 * @return
	 * @throws Exception
	 */
	private static byte[] ede_Des(byte[] data, byte[] key1, byte[] key2)
			throws Exception {
		// Encrypt with key1, decrypt with key2, encrypt with key1; equal keys make the middle step
		// undo the first, leaving single DES under key1.
		byte[] crypt1 = desEncrypt(data, key1);
		byte[] crypt2 = desDecrypt(crypt1, key2);
		byte[] crypt3 = desEncrypt(crypt2, key1);

		return crypt3;
	}

	/**
	 * Encrypts the message with the key and appends the KVC of the message, as hex.
	 * @param message
	 * @param key
	 * @param isHex
	 * @return
	 */
	public static String obtainEncryptedData(String message, String key, boolean isHex) {
		int macDataBlockLen = 0;
		byte[] crypt1;
		byte[] data1, data2, data3;
		int k = 0;
		byte[] keyData = key.getBytes();
		short[] encryptedData;
		StringBuffer encryptMsgData = new StringBuffer();
		// The path follows the message's byte count, not the key's: with isHex two characters make
		// one byte, so 48 characters give 24 bytes, 48 hex characters of ciphertext plus 8 of KVC,
		// 56 in all. Other counts return an empty string.
		macDataBlockLen = message.length();
		if (isHex){
			macDataBlockLen = message.length() / 2;
			keyData = Utils.convertASCIIByte(key);
		}

		if (macDataBlockLen == 24) { // 3DES
			encryptedData = new short[24];
			try {
				data1 = message.substring(0, 8).getBytes();
				data2 = message.substring(8, 16).getBytes();
				data3 = message.substring(16, 24).getBytes();
				if (isHex){
					data1 = Utils.convertASCIIByte(message.substring(0, 16));
					data2 = Utils.convertASCIIByte(message.substring(16, 32));
					data3 = Utils.convertASCIIByte(message.substring(32, 48));
				}
				if (macDataBlockLen == 24) {
					byte[] crypt = threeEncrypt(data1, keyData);
					byte[] crypt2 = threeEncrypt(data2, keyData);
					byte[] crypt3 = threeEncrypt(data3, keyData);
					int i;
					for (i = 0; i < crypt.length; i++) {
						encryptedData[i] = (short) (crypt[i] & 0xff);
					}
					int j;
					for (j = 0; j < crypt2.length; j++) {
						// After the first loop i equals 8, so the second and third blocks land at
						// offsets 8 and 16.
						encryptedData[i + j] = (short) (crypt2[j] & 0xff);
					}
					for (int l = 0; l < crypt3.length; l++) {
						encryptedData[i + j + l] = (short) (crypt3[l] & 0xff);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();

				// Nothing is appended before this point, so a failure here yields an empty string.
				return encryptMsgData.toString();
			}
			getEncrypted_KVC(message,encryptMsgData,encryptedData,isHex);
		} else if (macDataBlockLen == 16) {
			encryptedData = new short[16];
			try {
				data1 = message.substring(0, 8).getBytes();
				data2 = message.substring(8, 16).getBytes();
				if (isHex){
					data1 = Utils.convertASCIIByte(message.substring(0, 16));
					data2 = Utils.convertASCIIByte(message.substring(16, 32));
				}
				// Needs at least 16 key bytes: keyData[0..7] become key1 and keyData[8..15] key2.
				byte[] key1 = new byte[8];
				byte[] key2 = new byte[8];
				int i = 0;
				for (i = 0; i < 8; i++) {
					key1[i] = keyData[i];
				}
				for (i = 8, k = 0; i < 16; i++, k++) {
					key2[k] = keyData[i];
				}
				if (macDataBlockLen == 16) {
					crypt1 = ede_Des(data1, key1, key2);
					byte[] crypt2 = ede_Des(data2, key1, key2);
					for (i = 0; i < crypt1.length; i++) {
						encryptedData[i] = (short) (crypt1[i] & 0xff);
					}
					for (k = 0; k < crypt2.length; k++) {
						encryptedData[i + k] = (short) (crypt2[k] & 0xff);
					}		
				}
			} catch (Exception e) {
				e.printStackTrace();

				return encryptMsgData.toString();
			}
			getEncrypted_KVC(message,encryptMsgData,encryptedData,isHex);
		} else if (macDataBlockLen == 8) {
			try {
				encryptedData = new short[8];
				byte[] data = message.getBytes();
				if (isHex){
					data = Utils.convertASCIIByte(message.substring(0, 16));
				}
				// keyData is both E-D-E key, so this is single DES under its first 8 bytes.
				byte[] crypt = ede_Des(data, keyData, keyData);
				for (int i = 0; i < crypt.length; i++) {
					encryptedData[i] = (short) (crypt[i] & 0xff);
				}
				getEncrypted_KVC(message,encryptMsgData,encryptedData,isHex);
			} catch (Exception e) {
				e.printStackTrace();

			}
		}
		return encryptMsgData.toString();
	}

	/**
	 * Appends the encrypted bytes and then the KVC of msg as two-digit hex.
	 */
	private static void getEncrypted_KVC(String msg, StringBuffer encryptMsgData, short[] encryptedData, boolean isHex){
		String value;
		for (int l = 0; l < encryptedData.length; l++) {
			int x = (encryptedData[l] & 0xff);
			value = Integer.toHexString(x);
			// Integer.toHexString drops a leading zero, so 0x0a becomes "a", then "0a", keeping
			// two characters per byte.
			if (x <= 0xf) {
				value = "0" + value;
			}
			encryptMsgData.append(value);
		}
		// 获取KVC
		encryptedData = obtainKvc(msg, data, isHex);
		// encryptedData now holds the four bytes from obtainKvc, which uses msg as key text,
		// adding 8 hex characters.
		for (int l = 0; l < encryptedData.length; l++) {
			int x = (encryptedData[l] & 0xff);
			value = Integer.toHexString(x);
			if (x <= 0xf) {
				value = "0" + value;
			}
			encryptMsgData.append(value);
		}
	}
}
