/*
 * Holds signature picture bytes and returns that array unchanged as field 4; the business type is
 * stored but not used in the payload.
 */
package com.lansavex.bramelin.mobile.client.bean.request;

public class RequestNfcSignBean extends RequestBean {

	private byte[] signPicData;

	private int businessType;

	public void setData(byte[] info, int businessType) {
		this.businessType = businessType;
		signPicData = info;
	}

	@Override
	public byte[] generateField4Data() {
		return signPicData;
	}
}
