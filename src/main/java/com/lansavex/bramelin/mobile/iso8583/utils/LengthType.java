/*
 * Length schemes for a field; needLength returns true only for APPOINT, and false for both LLVAR
 * and LLLVAR.
 */
package com.lansavex.bramelin.mobile.iso8583.utils;

public enum LengthType {
	APPOINT, LLVAR, LLLVAR;

	public boolean needLength() {
		boolean b;
		switch (this) {
		case APPOINT:
			b = true;
			break;
		default:
			b = false;
			break;
		}
		return b;
	}
	/**
	 * 长度类型
	 * APPOINT-固定长度
	 * LLVAR-2位BCD长度，最大长度为99
	 * LLLVAR-3位BCD长度，最大长度为999
	 */
}
