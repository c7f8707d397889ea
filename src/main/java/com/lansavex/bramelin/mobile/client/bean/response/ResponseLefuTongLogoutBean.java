/*
 * Logout reply type with no fields of its own, and toString prints only the inherited responseCode
 * and errorMsg.
 */
package com.lansavex.bramelin.mobile.client.bean.response;

import com.lansavex.bramelin.mobile.client.frame.ResponseBean;

public class ResponseLefuTongLogoutBean extends ResponseBean {

	public ResponseLefuTongLogoutBean() {
		
	}

	
	@Override
	public String toString() {
		return "ResponseLogoutBean [responseCode=" + responseCode + ", errorMsg=" + errorMsg + "]";
	}

	
}
