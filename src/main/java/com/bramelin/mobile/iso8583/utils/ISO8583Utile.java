package com.bramelin.mobile.iso8583.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * ISO8583报文处理工具类：十六进制、BCD、异或及3DES。
 */
public class ISO8583Utile {

	protected ISO8583Utile() {
	}

	/**
	 * 字节数组转十六进制字符串（大写）。null返回null。
	 */
	public static String bytesToHexString(byte[] src) {
		if (src == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(src.length * 2);
		for (byte b : src) {
			sb.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0x0F, 16)));
			sb.append(Character.toUpperCase(Character.forDigit(b & 0x0F, 16)));
		}
		return sb.toString();
	}

	/**
	 * 十六进制字符串转字节数组，每两个字符一个字节，末尾单个字符丢弃。
	 * 非十六进制字符按-1计（结果确定，不抛异常）。
	 */
	public static byte[] hexStringToByte(String hex) {
		int len = hex.length() / 2;
		byte[] result = new byte[len];
		for (int i = 0; i < len; i++) {
			int high = Character.digit(hex.charAt(i * 2), 16);
			int low = Character.digit(hex.charAt(i * 2 + 1), 16);
			result[i] = (byte) (high << 4 | low);
		}
		return result;
	}

	/**
	 * BCD码转数字字符串。
	 * 
	 * @param bcd
	 *            BCD字节
	 * @param trimLeftZero
	 *            是否去掉左补的一个0（奇数位数字左补0时使用）
	 */
	public static String bcd2String(byte[] bcd, boolean trimLeftZero) {
		String str = bytesToHexString(bcd);
		if (trimLeftZero && str.length() > 0 && str.charAt(0) == '0') {
			str = str.substring(1);
		}
		return str;
	}

	/**
	 * 数字字符串转BCD码，奇数位时左补0。
	 */
	public static byte[] string2Bcd(String str) {
		if (str.length() % 2 != 0) {
			str = "0" + str;
		}
		return hexStringToByte(str);
	}

	/**
	 * 按8字节分组异或（不足8字节的末组右补0x00），返回8字节结果的十六进制字符串（16位大写）。
	 * 报文MAC的源数据由此计算。
	 */
	public static String getXorString(byte[] src) {
		byte[] result = new byte[8];
		for (int i = 0; i < src.length; i++) {
			result[i % 8] ^= src[i];
		}
		return bytesToHexString(result);
	}

	/**
	 * 两个等长字节数组逐字节异或。
	 */
	public static byte[] getXorbyte(byte[] src1, byte[] src2) {
		return getXorbyte(src1, src2, src1.length);
	}

	/**
	 * 两个字节数组的前len个字节逐字节异或。
	 */
	public static byte[] getXorbyte(byte[] src1, byte[] src2, int len) {
		byte[] result = new byte[len];
		for (int i = 0; i < len; i++) {
			result[i] = (byte) (src1[i] ^ src2[i]);
		}
		return result;
	}

	/**
	 * 左补0至指定长度，超长时原样返回。
	 */
	public static String StringFillLeftZero(String str, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = str.length(); i < len; i++) {
			sb.append('0');
		}
		return sb.append(str).toString();
	}

	/**
	 * 右补0至指定长度，超长时原样返回。
	 */
	public static String StringFillRightZero(String str, int len) {
		StringBuilder sb = new StringBuilder(str);
		while (sb.length() < len) {
			sb.append('0');
		}
		return sb.toString();
	}

	/**
	 * 3DES（ECB，无填充）加密。
	 * 
	 * @param key
	 *            十六进制密钥，16字节（双倍长）或24字节
	 * @param data
	 *            十六进制数据，8字节的整数倍
	 * @return 密文
	 */
	public static byte[] compute3DES(String key, String data) throws Exception {
		byte[] keyBytes = hexStringToByte(key);
		byte[] desKey = new byte[24];
		System.arraycopy(keyBytes, 0, desKey, 0, 16);
		System.arraycopy(keyBytes, keyBytes.length >= 24 ? 16 : 0, desKey, 16, 8);
		Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(desKey, "DESede"));
		return cipher.doFinal(hexStringToByte(data));
	}
}
