/*
 * Unchecked exception tagged with an int errorType, which is 0 or 1 according to its constants.
 */
package com.bramelin.mobile.iso8583.utils;

public class MacCheckException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	
	public static final int MSG_8583_MAC_ERROR = 0;
	public static final int MSG_PHONE_MAC_ERROR = 1;
	/**
	 * Both constructors overwrite this default, and the one-argument form leaves the message and
	 * cause null.
	 */
	public int errorType = MSG_8583_MAC_ERROR;
	
	public MacCheckException(int errorType) {
		this.errorType = errorType;
	}
	public MacCheckException(int errorType,String msg, Throwable ex) {
		super(msg, ex);
		this.errorType = errorType;
	}
}
