/*
 * Request bean that passes the signature image bytes from setData through as the field-4 payload,
 * null until set.
 */
package com.bramelin.mobile.client.bean.request;

public class RequestNfcSignBean extends RequestBean{

	private byte[] signPicData;

	private int businessType;
	
	public void setData(byte[] info,int businessType){
		this.businessType = businessType;
		this.signPicData = info;
	}
	
	@Override
	public byte[] generateField4Data() {
		return signPicData;
	}
	
}
