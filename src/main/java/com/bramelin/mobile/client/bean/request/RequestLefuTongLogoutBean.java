/*
 * Request bean whose field-4 payload is the separate login key passed to setData, not the
 * inherited loginKey field.
 */
package com.bramelin.mobile.client.bean.request;

public class RequestLefuTongLogoutBean extends com.bramelin.mobile.client.frame.RequestBean{

	private String lefutongLoginKey;
	
	@Override
	public byte[] generateField4Data() {
		return lefutongLoginKey.getBytes();
	}

	public void setData(String lefLoginKey){
		this.lefutongLoginKey = lefLoginKey;
	}
	
}
