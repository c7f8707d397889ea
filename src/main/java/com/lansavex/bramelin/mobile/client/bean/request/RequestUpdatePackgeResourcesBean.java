/*
 * Builds the JSON request body for a page-resource update check from four values that setData must
 * store before generateField4Data runs.
 */
package com.lansavex.bramelin.mobile.client.bean.request;

import com.lansavex.bramelin.mobile.client.frame.RequestBean;

import org.json.JSONObject;

public class RequestUpdatePackgeResourcesBean extends RequestBean{
	private String devId;//设备号
	private String customerNo;//用户customerNo
	private String appVersion;//app版本号
	private String pageVersion;//页面版本号
	
	@Override
	public byte[] generateField4Data() {
		JSONObject jb = new JSONObject();
		// org.json drops a key whose value is null, and any exception here is swallowed, so the
		// body keeps only the keys already put.
		try
		{
			jb.put("di", devId);
			jb.put("cn", customerNo);
			jb.put("ot", "ANDROID");
			jb.put("av", appVersion);
			jb.put("pv", pageVersion);
		}catch(Exception e)
		{}
		// The bytes use the platform default charset.
		return jb.toString().getBytes();
	}
	
	public void setData(String devId, String customerNo, String appVersion, String pageVersion)
	{
		this.devId = devId;
		this.customerNo = customerNo;
		this.appVersion = appVersion;
		this.pageVersion = pageVersion;
	}

	@Override
	public String toString()
	{
		return "RequestUpdateAppBean [devId=" + devId + ", customerNo="
				+ customerNo + ", appVersion=" + appVersion + ", pageVersion="
				+ pageVersion + "]";
	}
}
