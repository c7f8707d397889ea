/*
 * Response bean that the parameter-init parser fills with terminal, shop, customer and master key
 * values on a "00" code.
 */
package com.lansavex.bramelin.mobile.client.bean.ishua;

import com.lansavex.bramelin.mobile.client.frame.ResponseBean;

public class ResponseIshuaAPIParamInitBean extends ResponseBean {
	public String terminalCode;
	public String shopCode;
	public String customerName;
	public String masterKeyValue;
	/**
	 * Prints only the four fields declared here, not responseCode or errorMsg from the parent.
	 */
	@Override
	public String toString() {
		return "ResponseIshuaAPIParamInitBean [terminalCode=" + terminalCode
				+ ", shopCode=" + shopCode + ", customerName=" + customerName
				+ ", masterKeyValue=" + masterKeyValue + "]";
	}
	
}
