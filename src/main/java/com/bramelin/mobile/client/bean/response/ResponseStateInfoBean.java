/*
 * Wraps one StateInfo object alongside the inherited response status. toString relies on
 * StateInfo's own toString and prints null when none was set.
 */
package com.bramelin.mobile.client.bean.response;

import com.bramelin.mobile.client.bean.ishua.StateInfo;
import com.lansavex.bramelin.mobile.client.frame.ResponseBean;

public class ResponseStateInfoBean extends ResponseBean {

	public StateInfo stateInfo;

	@Override
	public String toString() {
		return "ResponseStateInfoBean [stateInfo=" + stateInfo
				+ ", responseCode=" + responseCode + ", errorMsg=" + errorMsg
				+ "]";
	}


}
