/*
 * Base for server responses, holding the response code and error message.
 */
package com.lansavex.bramelin.mobile.client.frame;

/**响应的数据
 * 此类用于保存服务器返回数据的基类
 */
public abstract class ResponseBean {
	
	public String responseCode;
	public String errorMsg;
	
}
