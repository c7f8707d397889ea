/*
 * Sends a terminal code and a credit number as "terminalCode|creditNo" in field 4; toString prints
 * only these two fields.
 */
package com.lansavex.bramelin.mobile.client.bean.request;

public class RequestRpHistoryBean extends com.lansavex.bramelin.mobile.client.frame.RequestBean {

	private String terminalCode;

	private String creditNo;

	@Override
	public byte[] generateField4Data() {
		StringBuffer sb = new StringBuffer();
		sb.append(terminalCode);
		sb.append("|");
		sb.append(creditNo);
		return sb.toString().getBytes();
	}

	public void setData(String terminalCode, String creditNo) {
		this.terminalCode = terminalCode;
		this.creditNo = creditNo;
	}

	@Override
	public String toString() {
		return "RequestRpHistoryBean [terminalCode=" + terminalCode
				+ ", creditNo=" + creditNo + "]";
	}
}
