/*
 * Holds the string result code and error text of one reply.
 */
package com.bramelin.mobile.client.bean.lefut;

public class DevStatcResult {

	/**
	 * 返回码 0 未绑定，2已绑定
	 */
	public String resultCode;
	
	/**
	 * 错误描述
	 */
	public String errMsg;
	
}
