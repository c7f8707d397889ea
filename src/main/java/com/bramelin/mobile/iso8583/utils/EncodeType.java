package com.bramelin.mobile.iso8583.utils;

/**
 * The encoding a field value is written in; BINARY is separate from BCD.
 */
public enum EncodeType {
	/**
	 * bcd
	 */
	BCD, 
	/**
	 * String
	 */
	ASCII, 
	/**
	 * 二进制
	 */
	BINARY
}
