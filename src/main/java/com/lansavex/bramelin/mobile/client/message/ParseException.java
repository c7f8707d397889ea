/*
 * Checked exception whose message handling is the same as PackException's.
 */
package com.lansavex.bramelin.mobile.client.message;

/**
 * 手机和服务器端的ISO8583解包异常类。
 * 
 * 
 */
public class ParseException extends Exception {
	private static final long serialVersionUID = 1L;
	protected String message;

	public ParseException() {
		super();
	}

	public ParseException(String msg) {
		super(msg);
		message = msg;
	}

	public ParseException(String msg, Throwable ex) {
		super(msg, ex);
		message = msg;
	}

	public ParseException(Throwable ex) {
		super("", ex);
	}

	@Override
	public String getMessage() {
		// Returns the stored field, so the no-argument and Throwable-only constructors give null
		// rather than "".
		return message;
	}
}
