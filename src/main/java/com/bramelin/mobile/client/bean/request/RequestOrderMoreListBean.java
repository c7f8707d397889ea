/*
 * Request bean whose field-4 payload is order id and terminal code joined by a pipe.
 */
package com.bramelin.mobile.client.bean.request;

public class RequestOrderMoreListBean extends com.bramelin.mobile.client.frame.RequestBean{

	private String orderId;
	private String terminalCode;
	
	@Override
	public byte[] generateField4Data() {
		StringBuffer sb= new StringBuffer();
		// Order matters: the order id comes first, so "O7" and "T1" give "O7|T1"; a null one
		// appears as "null".
		sb.append(orderId);
		sb.append("|");
		sb.append(terminalCode);
		return sb.toString().getBytes();
	}

	public void setData(String orderId,String terminalCode){
		this.orderId = orderId;
		this.terminalCode = terminalCode;
	}

	@Override
	public String toString() {
		return "RequestOrderMoreListBean [orderId=" + orderId + ", terminalCode=" + terminalCode + ", field5=" + field5 + ", operatorCode=" + operatorCode + ", loginKey=" + loginKey + ", macKey=" + macKey + "]";
	}
	
}
