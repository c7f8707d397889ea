package com.bramelin.mobile.client.message;

import java.util.BitSet;

/**
 * 报文组包用的字节工具。
 */
public class ByteUtil {

	protected ByteUtil() {
	}

	/**
	 * 整数转为指定字节数的BCD码。
	 * 
	 * @throws ArithmeticException
	 *             数值为负或超出字节数能表示的位数
	 */
	public static byte[] int2bcd(int value, int byteCount) {
		String digits = String.valueOf(value);
		if (value < 0 || digits.length() > byteCount * 2) {
			throw new ArithmeticException(value + " does not fit in " + byteCount + " BCD bytes");
		}
		byte[] result = new byte[byteCount];
		for (int i = 0; i < byteCount; i++) {
			result[byteCount - 1 - i] = (byte) ((value % 10) | ((value / 10 % 10) << 4));
			value /= 100;
		}
		return result;
	}

	/**
	 * 一个字节的位图，位1为最高位，位8为最低位。
	 */
	public static BitSet getBitMap(byte bitmap) {
		BitSet bitSet = new BitSet(9);
		for (int i = 1; i <= 8; i++) {
			if ((bitmap & (0x80 >> (i - 1))) != 0) {
				bitSet.set(i);
			}
		}
		return bitSet;
	}
}
