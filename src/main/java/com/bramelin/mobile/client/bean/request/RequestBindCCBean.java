/*
 * Request bean whose field-4 payload is the terminal code alone; calling generateField4Data before
 * setData throws NullPointerException.
 */
package com.bramelin.mobile.client.bean.request;

public class RequestBindCCBean extends com.bramelin.mobile.client.frame.RequestBean{

	private String terminalCode;
	
	@Override
	public byte[] generateField4Data() {
		return terminalCode.getBytes();
	}
	
	public void setData(String terminalCode){
		this.terminalCode = terminalCode;
	}
}
