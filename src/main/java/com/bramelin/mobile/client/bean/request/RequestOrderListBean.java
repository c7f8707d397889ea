/*
 * Request bean whose field-4 payload is the terminal code from setData, as default-charset bytes.
 */
package com.bramelin.mobile.client.bean.request;

public class RequestOrderListBean extends com.bramelin.mobile.client.frame.RequestBean{

	private String terminalCode;
	
	@Override
	public byte[] generateField4Data() {
		// A null terminal code throws NullPointerException here.
		return terminalCode.toString().getBytes();
	}

	public void setData(String terminalCode){
		this.terminalCode = terminalCode;
	}

	@Override
	public String toString() {
		return "RequestOrderListBean [terminalCode=" + terminalCode + ", field5=" + field5 + ", operatorCode=" + operatorCode + ", loginKey=" + loginKey + ", macKey=" + macKey + "]";
	}
	
}
