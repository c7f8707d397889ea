package com.bramelin.mobile.qpos;

/**
 * Qpos 报文工具：十六进制转换和 MAC 前的异或运算
 */
public class QPOSUtil {

	/**
	 * 十六进制字符串转字节数组；null、奇数长度或非十六进制字符返回 null
	 */
	public static byte[] HexStringToByteArray(String hex) {
		if (hex == null || hex.length() % 2 != 0) {
			return null;
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			int hi = Character.digit(hex.charAt(i * 2), 16);
			int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
			if (hi < 0 || lo < 0) {
				return null;
			}
			bytes[i] = (byte) ((hi << 4) | lo);
		}
		return bytes;
	}

	/**
	 * 字节数组转大写十六进制字符串
	 */
	public static String byteArray2Hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}

	/**
	 * 每个半字节变成一个 ASCII 十六进制字符（1字节变2字节）
	 */
	public static byte[] bcd2asc(byte[] bcd) {
		return byteArray2Hex(bcd).getBytes();
	}

	/**
	 * 数据按8字节分组（最后一组补0）逐组异或，返回8字节结果
	 */
	public static byte[] ecb(byte[] data) {
		byte[] result = new byte[8];
		for (int i = 0; i < data.length; i++) {
			result[i % 8] ^= data[i];
		}
		return result;
	}

}
