/*
 * Sends the terminal code alone as field 4; toString prints only that code, without the inherited
 * session fields.
 */
package com.lansavex.bramelin.mobile.client.bean.request;

public class RequestMRHistoryBean extends com.lansavex.bramelin.mobile.client.frame.RequestBean {

	private String terminalCode;

	@Override
	public byte[] generateField4Data() {
		return terminalCode.getBytes();
	}

	public void setData(String terminalCode) {
		this.terminalCode = terminalCode;
	}

	@Override
	public String toString() {
		return "RequestRpHistoryBean [terminalCode=" + terminalCode + "]";
	}
}
