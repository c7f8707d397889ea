/*
 * Checked exception carrying a timeout message. getMessage returns only the message field, which
 * stays null for the no-argument and cause-only constructors.
 */
package com.bramelin.mobile.client.core1;

/**
 * 超时异常
 *
 */
public class TimeOutException extends Exception {
	private static final long serialVersionUID = 1L;
	protected String message = null;
	
	public TimeOutException() {
		super();
	}
	
	public TimeOutException(String msg) {
		super(msg);
		message = msg;
	}
	
	public TimeOutException(String msg, Throwable ex) {
		super(msg, ex);
		message = msg;
	}
	
	public TimeOutException(Throwable ex) {
		super("", ex);
	}
	
	@Override
	public String getMessage() {
		return message;
	}
}
