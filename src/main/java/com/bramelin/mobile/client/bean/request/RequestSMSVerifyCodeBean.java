/*
 * Request bean whose field-4 payload is the phone number from setData in default-charset bytes.
 */
package com.bramelin.mobile.client.bean.request;

public class RequestSMSVerifyCodeBean extends com.bramelin.mobile.client.frame.RequestBean {

	private String phoneNo;
	
	@Override
	public byte[] generateField4Data() {
		// Throws NullPointerException when no phone number has been set.
		return phoneNo.toString().getBytes();
	}

	public void setData(String phoneNo){
		this.phoneNo = phoneNo;
	}
	
	@Override
	public String toString() {
		return "RequestSMSVerifyCodeBean [phoneNo=" + phoneNo + ", field5=" + field5 + ", operatorCode=" + operatorCode + ", loginKey=" + loginKey + ", macKey=" + macKey + "]";
	}
}
