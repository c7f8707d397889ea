package com.bramelin.mobile.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES 加密（ECB，数据不足8字节的倍数时补0）
 */
public class DES {

	/**
	 * @param data 明文
	 * @param key  十六进制密钥，取前8个字节
	 */
	public static byte[] encrypt(byte[] data, String key) throws Exception {
		byte[] keyBytes = new byte[8];
		for (int i = 0; i < 8 && i * 2 + 1 < key.length(); i++) {
			keyBytes[i] = (byte) Integer.parseInt(key.substring(i * 2, i * 2 + 2), 16);
		}
		byte[] block = new byte[(data.length + 7) / 8 * 8];
		System.arraycopy(data, 0, block, 0, data.length);
		Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "DES"));
		return cipher.doFinal(block);
	}

}
