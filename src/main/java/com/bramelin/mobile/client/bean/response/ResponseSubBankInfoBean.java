/*
 * Wraps one SubBankInfo object alongside the inherited response status. toString relies on
 * SubBankInfo's own toString and prints null when none was set.
 */
package com.bramelin.mobile.client.bean.response;

import com.bramelin.mobile.client.bean.ishua.SubBankInfo;
import com.lansavex.bramelin.mobile.client.frame.ResponseBean;

public class ResponseSubBankInfoBean extends ResponseBean {

	public SubBankInfo subBankInfo;

	@Override
	public String toString() {
		return "ResponseSubBankInfoBean [subBankInfo=" + subBankInfo
				+ ", responseCode=" + responseCode + ", errorMsg=" + errorMsg
				+ "]";
	}


}
