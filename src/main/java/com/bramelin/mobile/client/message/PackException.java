package com.bramelin.mobile.client.message;

public class PackException extends Exception {

	private static final long serialVersionUID = 1L;
	protected String message;

	/**
	 * Creates a new PackException with <code>null</code> as
	 * its error detail message.
	 */
	public PackException() {
		super();
	}

	/**
	 * Constructs a new PackException with the specified detail message
	 */
	public PackException(String msg) {
		super(msg);
		this.message = msg;
	}

	/**
	 * Constructs a new PackException with the specified detail message and 
	 * cause <code>Throwable</code>
	 * @param msg
	 * @param ex
	 */
	public PackException(String msg, Throwable ex) {
		super(msg, ex);
		this.message = msg;
	}

	/**
	 * Constructs a new PackException with the specified nested exception.
	 *<p>
	 * Note that the detailed message associate with <code>cause</code> is not automatically incorporated into this message.
	 *  
	 * @param ex
	 */
	public PackException(Throwable ex) {
		super("",ex);
	}

	@Override
	public String getMessage(){
		return this.message;
	}
}
