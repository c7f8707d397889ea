/*
 * Wraps one serial value whose default-charset bytes form field 4; toString adds the inherited
 * session fields for logging.
 */
package com.lansavex.bramelin.mobile.client.bean.request;

public class RequestBindDeviceBean extends com.lansavex.bramelin.mobile.client.frame.RequestBean {

	private String sn;

	@Override
	public byte[] generateField4Data() {
		// sn must be non-null, otherwise this throws NullPointerException.
		return sn.toString().getBytes();
	}

	public void setData(String sn) {
		this.sn = sn;
	}

	@Override
	public String toString() {
		return "RequestBindDeviceBean [sn=" + sn + ", field5=" + field5
				+ ", operatorCode=" + operatorCode + ", loginKey=" + loginKey
				+ ", macKey=" + macKey + "]";
	}
}
