/*
 * Checked exception for failures in packing requests and in checking replies.
 */
package com.lansavex.bramelin.mobile.client.message;

/**
 * 手机和服务器端的ISO8583打包异常类。
 *
 *
 */
public class PackException extends Exception
{
	private static final long serialVersionUID = 1L;
	protected String message;
	
	public PackException()
	{
		super();
	}
	public PackException(String msg)
	{
		super(msg);
		message = msg;
	}
	public PackException(String msg, Throwable ex)
	{
		super(msg, ex);
		message = msg;
	}
	public PackException(Throwable ex)
	{
		super("", ex);

	}
	
	@Override
	public String getMessage() {
		// Returns the stored field, so the no-argument and Throwable-only constructors give null,
		// not the "" passed to super.
		return message;
	}
}
