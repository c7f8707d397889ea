/*
 * Sends the terminal code alone as field 4, encoded with the platform default charset.
 */
package com.lansavex.bramelin.mobile.client.bean.request;

public class RequestBindCCBean extends com.lansavex.bramelin.mobile.client.frame.RequestBean {

	private String terminalCode;

	@Override
	public byte[] generateField4Data() {
		return terminalCode.getBytes();
	}

	public void setData(String terminalCode) {
		this.terminalCode = terminalCode;
	}

}
