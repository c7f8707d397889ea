/*
 * Wraps one SubBankInfo object from a reply, null until a caller assigns it, and toString prints
 * it with the inherited responseCode and errorMsg.
 */
package com.lansavex.bramelin.mobile.client.bean.response;

import com.lansavex.bramelin.mobile.client.bean.ishua.SubBankInfo;
import com.lansavex.bramelin.mobile.client.frame.ResponseBean;

public class ResponseSubBankInfoBean extends ResponseBean {

	public SubBankInfo subBankInfo;
	
	public ResponseSubBankInfoBean() {
		
	}

	@Override
	public String toString() {
		return "ResponseSubBankInfoBean [subBankInfo=" + subBankInfo
				+ ", responseCode=" + responseCode + ", errorMsg=" + errorMsg
				+ "]";
	}
}
