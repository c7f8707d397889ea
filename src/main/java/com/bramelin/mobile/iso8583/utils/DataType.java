package com.bramelin.mobile.iso8583.utils;

/**
 * Only three categories exist; N, B and S are referenced by name.
 */
public enum DataType {
	/* 数值 */
	N,
	/* 二进制 */
	B,
	/* 特殊字符 */
	S;		
}
