/*
 * Packs device and app details into a JSON object with short keys and returns its text as bytes in
 * the platform default charset. setData fills every field except the OS type, which it fixes to
 * "android", and generateField4Data writes the fields into the JSON object.
 */
package com.lansavex.bramelin.mobile.client.bean.request;

import org.json.JSONObject;

public class RequestDevMerchantBean extends com.lansavex.bramelin.mobile.client.frame.RequestBean {

	private String devId;

	private String customerNo;

	private String deviceModel;

	private String resolution;

	private String osType;

	private String osVersion;

	private String appVersion;
	private String pageVersion;

	@Override
	public byte[] generateField4Data() {
		// JSONObject.put with a null value removes the key, so fields left unset are simply absent
		// from the output rather than sent as null.
		JSONObject jb = new JSONObject();
		try {
			jb.put("di", devId);
			jb.put("cn", customerNo);
			jb.put("dm", deviceModel);
			jb.put("r", resolution);
			jb.put("ot", osType);
			jb.put("ov", osVersion);
			jb.put("av", appVersion);
			jb.put("pv", pageVersion);
		} catch (Exception e) {
		}

		// Any exception thrown by put is swallowed, so the JSON holds whatever keys were added
		// before the failure.
		return jb.toString().getBytes();
	}

	public void setData(String devId, String customerNo, String deviceModel,
			String resolution, String osVersion, String appVersion,
			String pageVersion) {
		this.devId = devId;
		this.customerNo = customerNo;
		this.deviceModel = deviceModel;
		this.resolution = resolution;
		// The OS type is fixed here rather than passed in, so after setData the payload always
		// says android.
		this.osType = "android";
		this.osVersion = osVersion;
		this.appVersion = appVersion;
		this.pageVersion = pageVersion;
	}

	@Override
	public String toString() {
		return "RequestDevMerchantBean [devId=" + devId + ", customerNo="
				+ customerNo + ", deviceModel=" + deviceModel + ", resolution="
				+ resolution + ", osType=" + osType + ", osVersion="
				+ osVersion + ", appVersion=" + appVersion + ", pageVersion="
				+ pageVersion + "]";
	}
}
