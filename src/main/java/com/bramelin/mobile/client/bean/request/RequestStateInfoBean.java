/*
 * Request bean whose field-4 payload is the province code from setData, in default-charset bytes.
 */
package com.bramelin.mobile.client.bean.request;

public class RequestStateInfoBean extends com.bramelin.mobile.client.frame.RequestBean{

	private String provinceCode;
	
	@Override
	public byte[] generateField4Data() {
		// An unset province code makes this throw NullPointerException.
		return provinceCode.toString().getBytes();
	}

	public void setData(String provinceCode){
		this.provinceCode = provinceCode;
	}
	
	@Override
	public String toString() {
		return "RequestStateInfoBean [provinceCode=" + provinceCode + ", field5=" + field5 + ", operatorCode=" + operatorCode + ", loginKey=" + loginKey + ", macKey=" + macKey + "]";
	}


}
