/*
 * Reply type for a device-binding request with no fields of its own, and toString shows only the
 * inherited responseCode and errorMsg.
 */
package com.lansavex.bramelin.mobile.client.bean.response;

import com.lansavex.bramelin.mobile.client.frame.ResponseBean;

public class ResponseBindDeviceBean extends ResponseBean {

	public ResponseBindDeviceBean() {
		
	}

	@Override
	public String toString() {
		return "ResponseBindDeviceBean [responseCode=" + responseCode + ", errorMsg=" + errorMsg + "]";
	}
}
