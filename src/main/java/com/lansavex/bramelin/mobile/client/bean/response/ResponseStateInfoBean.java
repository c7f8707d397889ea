/*
 * Wraps one StateInfo object from a reply, null until assigned, and toString prints it together
 * with the inherited responseCode and errorMsg.
 */
package com.lansavex.bramelin.mobile.client.bean.response;

import com.lansavex.bramelin.mobile.client.bean.ishua.StateInfo;
import com.lansavex.bramelin.mobile.client.frame.ResponseBean;

public class ResponseStateInfoBean extends ResponseBean {

	public StateInfo stateInfo;
	
	public ResponseStateInfoBean() {
		
	}

	@Override
	public String toString() {
		return "ResponseStateInfoBean [stateInfo=" + stateInfo
				+ ", responseCode=" + responseCode + ", errorMsg=" + errorMsg
				+ "]";
	}
}
