/*
 * Carries one password string and sends its default-charset bytes as field 4, with no encoding
 * beyond getBytes applied here.
 */
package com.lansavex.bramelin.mobile.client.bean.request;

public class RequestCheckLoginPwdBean extends com.lansavex.bramelin.mobile.client.frame.RequestBean {

	private String pwd;

	@Override
	public byte[] generateField4Data() {
		// Throws NullPointerException when pwd was never set.
		return pwd.toString().getBytes();
	}

	public void setData(String pwd) {
		this.pwd = pwd;
	}

	@Override
	public String toString() {
		return "RequestCheckLoginPwdBean [pwd=" + pwd + ", field5=" + field5
				+ ", operatorCode=" + operatorCode + ", loginKey=" + loginKey
				+ ", macKey=" + macKey + "]";
	}
}
