/*
 * Unchecked exception for IC card cases; its three constructors pass a message, a cause, or both,
 * straight to RuntimeException.
 */
package com.lansavex.bramelin.mobile.iso8583.utils;

/**
 * IC卡未支持异常
 *
 */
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
