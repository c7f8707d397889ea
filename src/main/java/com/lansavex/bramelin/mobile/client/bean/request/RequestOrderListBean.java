/*
 * Sends the terminal code as field 4 bytes.
 */
package com.lansavex.bramelin.mobile.client.bean.request;

public class RequestOrderListBean extends com.lansavex.bramelin.mobile.client.frame.RequestBean {

	private String terminalCode;

	@Override
	public byte[] generateField4Data() {
		// toString on a String returns that same string; a null terminalCode throws
		// NullPointerException.
		return terminalCode.toString().getBytes();
	}

	public void setData(String terminalCode) {
		this.terminalCode = terminalCode;
	}

	@Override
	public String toString() {
		return "RequestOrderListBean [terminalCode=" + terminalCode
				+ ", field5=" + field5 + ", operatorCode=" + operatorCode
				+ ", loginKey=" + loginKey + ", macKey=" + macKey + "]";
	}
}
