/*
 * Request bean sending the serial number given to setData as its field-4 payload in
 * default-charset bytes.
 */
package com.bramelin.mobile.client.bean.request;

public class RequestBindDeviceBean extends com.bramelin.mobile.client.frame.RequestBean{

	private String sn;
	
	@Override
	public byte[] generateField4Data() {
		// A null sn throws NullPointerException here.
		return sn.toString().getBytes();
	}

	public void setData(String sn){
		this.sn = sn;
	}
	@Override
	public String toString() {
		return "RequestBindDeviceBean [sn=" + sn + ", field5=" + field5 + ", operatorCode=" + operatorCode + ", loginKey=" + loginKey + ", macKey=" + macKey + "]";
	}
}
