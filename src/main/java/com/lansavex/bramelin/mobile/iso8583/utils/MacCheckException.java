/*
 * Unchecked exception for a failed MAC check, carrying an errorType code to show which check
 * failed.
 */
package com.lansavex.bramelin.mobile.iso8583.utils;

/**
 * Mac校验失败异常
 *
 */
public class MacCheckException extends RuntimeException {
	public static final int MSG_8583_MAC_ERROR = 0;
	public static final int MSG_PHONE_MAC_ERROR = 1;
	private static final long serialVersionUID = 1L;
	/**
	 * Starts at MSG_8583_MAC_ERROR, but both constructors overwrite it; the one-argument
	 * constructor leaves the message null.
	 */
	public int errorType = MSG_8583_MAC_ERROR;

	public MacCheckException(int errorType) {
		this.errorType = errorType;
	}

	public MacCheckException(int errorType, String msg, Throwable ex) {
		super(msg, ex);
		this.errorType = errorType;
	}
}
