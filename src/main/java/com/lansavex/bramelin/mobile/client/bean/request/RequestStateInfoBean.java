/*
 * Sends a province code alone as the field 4 bytes; a null code throws NullPointerException during
 * generation.
 */
package com.lansavex.bramelin.mobile.client.bean.request;

public class RequestStateInfoBean extends com.lansavex.bramelin.mobile.client.frame.RequestBean {

	private String provinceCode;

	@Override
	public byte[] generateField4Data() {
		return provinceCode.toString().getBytes();
	}

	public void setData(String provinceCode) {
		this.provinceCode = provinceCode;
	}

	@Override
	public String toString() {
		return "RequestStateInfoBean [provinceCode=" + provinceCode
				+ ", field5=" + field5 + ", operatorCode=" + operatorCode
				+ ", loginKey=" + loginKey + ", macKey=" + macKey + "]";
	}
}
