/*
 * Request bean whose field-4 payload is terminal code and credit number joined by a pipe.
 */
package com.bramelin.mobile.client.bean.request;

public class RequestDeleCCBean extends com.bramelin.mobile.client.frame.RequestBean{

	private String terminalCode;
	private String creditNo;
	
	@Override
	public byte[] generateField4Data() {
		StringBuffer sb= new StringBuffer();
		sb.append(terminalCode);
		sb.append("|");
		sb.append(creditNo);
		// A field left null is appended as the text "null", e.g. "T01|null", instead of failing.
		return sb.toString().getBytes();
	}
	public void setData(String terminalCode,String creditNo){
		this.terminalCode = terminalCode;
		this.creditNo = creditNo;
	}
	@Override
	public String toString() {
		return "RequestRpHistoryBean [terminalCode=" + terminalCode + ", creditNo=" + creditNo + "]";
	}
	
}
