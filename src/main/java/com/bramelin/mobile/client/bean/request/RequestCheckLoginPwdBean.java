/*
 * Request bean whose field-4 payload is the password passed to setData, encoded in the platform
 * default charset.
 */
package com.bramelin.mobile.client.bean.request;

public class RequestCheckLoginPwdBean extends com.bramelin.mobile.client.frame.RequestBean {

	private String pwd;
	
	@Override
	public byte[] generateField4Data() {
		// Throws NullPointerException if no password was set.
		return pwd.toString().getBytes();
	}

	public void setData(String pwd){
		this.pwd = pwd;
	}
	@Override
	public String toString() {
		return "RequestCheckLoginPwdBean [pwd=" + pwd + ", field5=" + field5 + ", operatorCode=" + operatorCode + ", loginKey=" + loginKey + ", macKey=" + macKey + "]";
	}


}
