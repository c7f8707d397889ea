/*
 * Names three length kinds. needLength returns true only for APPOINT, and the switch default
 * returns false for LLVAR and LLLVAR.
 */
package com.bramelin.mobile.iso8583.utils;

public enum LengthType {
	/* 固定 */
	APPOINT, 
	/* 有2位长度 */
	LLVAR, 
	/* 有3位长度 */
	LLLVAR;

	/**
	 * 是否需要MsgLength
	 * 
	 * @return
	 */
	public boolean needLength() {
		boolean needLength;
		switch (this) {
		case APPOINT:
			needLength = true;
			break;
		default:
			needLength = false;
			break;
		}
		return needLength;
	}
}
