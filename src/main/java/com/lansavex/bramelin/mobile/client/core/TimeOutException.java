/*
 * Checked exception that the socket layer throws when connecting or exchanging a message fails,
 * whatever the underlying cause.
 */
package com.lansavex.bramelin.mobile.client.core;

/**
 * 通用的超时异常类
 */
public class TimeOutException extends Exception
{
    private static final long serialVersionUID = 1L;
    /**
     * getMessage returns this field, so it returns null after the no-argument and cause-only
     * constructors, even though the cause-only one passes an empty string to the superclass.
     */
    protected String message;
    
    /**
     * 构造一个无明确消息的超时异常
     */
    public TimeOutException()
    {
        super();
    }
    
    /**
     * 构造一个带指定出错消息的超时异常
     * 
     * @param msg
     *            String
     */
    public TimeOutException(String msg)
    {
        super(msg);
        this.message = msg;
    }
    
    public TimeOutException(String msg, Throwable ex)
    {
        super(msg, ex);
        this.message = msg;
    }
    
    public TimeOutException(Throwable ex)
    {
        super("", ex);
    }
    
    @Override
    public String getMessage()
    {
        return message;
    }
}
