/*
 * Sends a phone number alone as the field 4 bytes; toString includes the inherited session fields.
 */
package com.lansavex.bramelin.mobile.client.bean.request;

public class RequestSMSVerifyCodeBean extends com.lansavex.bramelin.mobile.client.frame.RequestBean {

	private String phoneNo;

	@Override
	public byte[] generateField4Data() {
		// phoneNo must be set first, since a null value throws NullPointerException here.
		return phoneNo.toString().getBytes();
	}

	public void setData(String phoneNo) {
		this.phoneNo = phoneNo;
	}

	@Override
	public String toString() {
		return "RequestSMSVerifyCodeBean [phoneNo=" + phoneNo + ", field5="
				+ field5 + ", operatorCode=" + operatorCode + ", loginKey="
				+ loginKey + ", macKey=" + macKey + "]";
	}
}
