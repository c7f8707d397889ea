package com.lansavex.bramelin.mobile.iso8583.utils;

/**
 * Data type of a field. The note after the constants explains what N, B and S mean.
 */
public enum DataType {
	N, B, S;
	/**
	 * 数据类型
	 * N-紧缩式BCD编码，用于表示数字串，右补空格补齐。
	 * B-二进制字串，一般最大为8个字节，所以域的位图范围为1-64。
	 * S-字符串，包括NS（数字和空格）,AN（字母、数字和空格），AS（字母和空格）等。
	 */
}
