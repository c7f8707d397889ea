/*
 * Standalone result holder, not a ResponseBean, with result code, message and value strings.
 */
package com.bramelin.mobile.client.bean.response;

public class ResponseKcBean {

	// 服务端响应码
	public String resultCode;

	// 服务端提示信息
	public String resultMsg;

	// 查询结果
	public String resultValue;
	
}
