/*
 * Pairs a business error code with its message text.
 */
package com.bramelin.mobile.http.facade;

/**
 * 业务错误
 */
public class BusErr {
	
	public String errCode;	//错误码
	public String errMsg;	//错误提示信息
	
	public BusErr(String errCode, String errMsg) {
		this.errCode = errCode;
		this.errMsg = errMsg;
	}
}
