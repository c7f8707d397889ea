/*
 * Plain holder that pairs a business error code with its message.
 */
package com.lansavex.bramelin.mobile.http.facade;

public class BusErr {
	public String errCode;
	public String errMsg;

	public BusErr(String errCode, String errMsg) {
		this.errCode = errCode;
		this.errMsg = errMsg;
	}
}
