/*
 * Unchecked exception with constructors for a message, a cause, or both, so throwing it needs no
 * throws clause.
 */
package com.bramelin.mobile.iso8583.utils;

public class ICNotSupportException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	
	public ICNotSupportException(String msg, Throwable ex) {
		super(msg, ex);
	}
	public ICNotSupportException(String msg) {
		super(msg);
	}
	public ICNotSupportException(Throwable ex) {
		super(ex);
	}
}
