/*
 * Builds JSON of device id, customer number and app and page versions under keys di, cn, av, pv,
 * with ot fixed to "ANDROID", and sends its text as the field-4 payload.
 */
package com.bramelin.mobile.client.bean.request;

import org.json.JSONObject;

public class RequestUpdateAppBean extends com.bramelin.mobile.client.frame.RequestBean {

	private String devId;
	private String customerNo;
	private String appVersion;
	private String pageVersion;
	
	@Override
	public byte[] generateField4Data() {
		JSONObject jb = new JSONObject();
		try {
			jb.put("di", devId);
			jb.put("cn", customerNo);
			jb.put("ot", "ANDROID");
			jb.put("av", appVersion);
			jb.put("pv", pageVersion);
		}catch (Exception e) {
		}
		// An exception from put is ignored and the JSON built so far is still returned.
		return jb.toString().getBytes();
	}
	
	public void setData(String devId,String customerNo,String appVersion,String pageVersion){
		this.devId = devId;
		this.customerNo = customerNo;
		this.appVersion = appVersion;
		this.pageVersion = pageVersion;
	}

	@Override
	public String toString() {
		return "RequestUpdateAppBean [devId=" + devId + ", customerNo=" + customerNo + ", appVersion=" + appVersion + ", pageVersion=" + pageVersion + "]";
	}
}
