/*
 * Joins an order id and a terminal code, in that order, as "orderId|terminalCode" for field 4.
 */
package com.lansavex.bramelin.mobile.client.bean.request;

public class RequestOrderMoreListBean extends com.lansavex.bramelin.mobile.client.frame.RequestBean {

	private String orderId;
	private String terminalCode;

	@Override
	public byte[] generateField4Data() {
		StringBuffer sb = new StringBuffer();
		sb.append(orderId);
		sb.append("|");
		sb.append(terminalCode);
		return sb.toString().getBytes();
	}

	public void setData(String orderId, String terminalCode) {
		this.orderId = orderId;
		this.terminalCode = terminalCode;
	}

	@Override
	public String toString() {
		return "RequestOrderMoreListBean [orderId=" + orderId
				+ ", terminalCode=" + terminalCode + ", field5=" + field5
				+ ", operatorCode=" + operatorCode + ", loginKey=" + loginKey
				+ ", macKey=" + macKey + "]";
	}
}
