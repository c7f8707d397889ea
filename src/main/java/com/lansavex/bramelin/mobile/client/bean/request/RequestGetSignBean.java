/*
 * Sends an order number alone as field 4 bytes; toString includes the inherited session fields.
 */
package com.lansavex.bramelin.mobile.client.bean.request;

public class RequestGetSignBean extends com.lansavex.bramelin.mobile.client.frame.RequestBean {

	private String orderNo;

	@Override
	public byte[] generateField4Data() {
		// orderNo must be set first, since a null value throws NullPointerException here.
		return orderNo.getBytes();
	}

	public void setData(String orderNo) {
		this.orderNo = orderNo;
	}

	@Override
	public String toString() {
		return "RequestGetSignBean [orderNo=" + orderNo + ", field5=" + field5
				+ ", operatorCode=" + operatorCode + ", loginKey=" + loginKey
				+ ", macKey=" + macKey + "]";
	}
}
