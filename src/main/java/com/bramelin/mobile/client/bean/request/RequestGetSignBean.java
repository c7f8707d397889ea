/*
 * Request bean whose field-4 payload is the order number from setData, as default-charset bytes.
 */
package com.bramelin.mobile.client.bean.request;

public class RequestGetSignBean extends com.bramelin.mobile.client.frame.RequestBean {

	private String orderNo;
	
	@Override
	public byte[] generateField4Data() {
		// An unset order number makes this throw NullPointerException.
		return orderNo.getBytes();
	}

	public void setData(String orderNo){
		this.orderNo = orderNo;
	}

	@Override
	public String toString() {
		return "RequestGetSignBean [orderNo=" + orderNo + ", field5=" + field5 + ", operatorCode=" + operatorCode + ", loginKey=" + loginKey + ", macKey=" + macKey + "]";
	}


}
