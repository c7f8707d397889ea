/*
 * Wraps a list of RepayHistoryBean entries, null until a caller assigns it, and toString prints
 * only that list, not the inherited status fields.
 */
package com.lansavex.bramelin.mobile.client.bean.response;

import com.lansavex.bramelin.mobile.client.bean.ishua.RepayHistoryBean;
import com.lansavex.bramelin.mobile.client.frame.ResponseBean;

import java.util.List;

public class ResponseRpHistoryBean extends ResponseBean {

	public List<RepayHistoryBean> repayHistoryBeanList;
	
	public ResponseRpHistoryBean() {}

	@Override
	public String toString() {
		return "ResponseRpHistoryBean [repayHistoryBeanList=" + repayHistoryBeanList
				+ "]";
	}


	
}
