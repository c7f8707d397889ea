/*
 * Reply type adding no fields to ResponseBean, and toString reports only the inherited
 * responseCode and errorMsg for logs.
 */
package com.lansavex.bramelin.mobile.client.bean.response;

import com.lansavex.bramelin.mobile.client.frame.ResponseBean;

public class ResponseDeleCCBean extends ResponseBean {

	public ResponseDeleCCBean() {}

	@Override
	public String toString() {
		return "ResponseDeleCCBean [responseCode=" + responseCode
				+ ", errorMsg=" + errorMsg + "]";
	}

	
}
