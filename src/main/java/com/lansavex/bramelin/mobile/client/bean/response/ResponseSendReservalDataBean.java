/*
 * Reply type adding no fields to ResponseBean, and toString prints only the inherited responseCode
 * and errorMsg.
 */
package com.lansavex.bramelin.mobile.client.bean.response;

import com.lansavex.bramelin.mobile.client.frame.ResponseBean;

public class ResponseSendReservalDataBean extends ResponseBean {

	public ResponseSendReservalDataBean() {
		
	}

	@Override
	public String toString() {
		return "ResponseSendReservalDataBean [responseCode=" + responseCode + ", errorMsg=" + errorMsg + "]";
	}
}
