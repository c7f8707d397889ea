/*
 * Wraps a list of MRHistoryBean entries from a reply; the list stays null until a caller assigns
 * it, and toString prints it.
 */
package com.lansavex.bramelin.mobile.client.bean.response;

import com.lansavex.bramelin.mobile.client.bean.ishua.MRHistoryBean;
import com.lansavex.bramelin.mobile.client.frame.ResponseBean;

import java.util.List;

public class ResponseMRHistoryBean extends ResponseBean {

	public List<MRHistoryBean> mrHistoryList;
	
	public ResponseMRHistoryBean() {}

	@Override
	public String toString() {
		return "ResponseRpHistoryBean [repayHistoryBeanList=" + mrHistoryList
				+ "]";
	}


	
}
