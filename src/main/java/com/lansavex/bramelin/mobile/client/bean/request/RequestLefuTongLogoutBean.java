/*
 * Sends one stored login key as the whole field 4 payload; setData must be called first, or
 * generation throws NullPointerException.
 */
package com.lansavex.bramelin.mobile.client.bean.request;

public class RequestLefuTongLogoutBean extends com.lansavex.bramelin.mobile.client.frame.RequestBean {

	private String lefutongLoginKey;

	@Override
	public byte[] generateField4Data() {
		return lefutongLoginKey.getBytes();
	}

	public void setData(String lefLoginKey) {
		this.lefutongLoginKey = lefLoginKey;
	}
}
