/*
 * Holds the terminal code, shop code and masterKeyValue from a parameter-update reply, each null
 * until assigned, and toString prints all three.
 */
package com.lansavex.bramelin.mobile.client.bean.response;

import com.lansavex.bramelin.mobile.client.frame.ResponseBean;

public class ResponseUpdateParamBean extends ResponseBean {

	public String terminalCode;	
	public String shopCode;
	public String masterKeyValue;
	
	public ResponseUpdateParamBean() {

	}

	@Override
	public String toString() {
		return "ResponseUpdateParamBean [terminalCode="
				+ terminalCode + ", shopCode=" + shopCode + ", masterKeyValue="
				+ masterKeyValue + "]";
	}
	
	
}
