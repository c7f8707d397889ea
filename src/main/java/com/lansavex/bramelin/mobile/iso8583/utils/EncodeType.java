/*
 * Names the three encodings a field value can use: BCD, ASCII, BINARY.
 */
package com.lansavex.bramelin.mobile.iso8583.utils;

public enum EncodeType {
	/**
	 * BCD码编码，通常数字这样编码
	 */
	BCD,
	/**
	 * ASCII编码，字符串编码
	 */
	ASCII,
	/**
	 * 二进制编码，BITMAP采用这种方式编码
	 */
	BINARY
	
}
