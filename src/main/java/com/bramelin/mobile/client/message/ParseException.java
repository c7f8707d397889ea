package com.bramelin.mobile.client.message;

public class ParseException extends Exception {

	private static final long serialVersionUID = 1L;
	protected String message;

	/**
	 * Creates a new ParseException with <code>null</code> as
	 * its error detail message.
	 */
	public ParseException() {
		super();
	}

	/**
	 * Constructs a new ParseException with the specified detail message.
	 */
	public ParseException(String msg) {
		super(msg);
		this.message = msg;
	}

	/**
	 * Constructs a new ParseException with the specified detail message and 
	 * cause <code>Throwable</code>.
	 * 
	 * @param msg
	 * @param ex
	 */
	public ParseException(String msg, Throwable ex) {
		super(msg, ex);
		this.message = msg;
	}

	/**
	 * Constructs a new ParseException with the specified nested exception.
	 * <p>
	 * Note that the detail message associated with <code>cause</code> is not automatically incorporated into this message.
	 * 
	 * @param ex error
	 */
	public ParseException(Throwable ex) {
		super("",ex);
	}

	@Override
	public String getMessage(){
		return this.message;
	}
}
