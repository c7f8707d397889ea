/*
 * Carries the repayment history as a list of RepayHistoryBean entries. toString prints only that
 * list and leaves out the inherited response code and error message.
 */
package com.bramelin.mobile.client.bean.response;

import com.lansavex.bramelin.mobile.client.bean.ishua.RepayHistoryBean;
import com.lansavex.bramelin.mobile.client.frame.ResponseBean;

import java.util.List;

public class ResponseRpHistoryBean extends ResponseBean {

	/**
	 * 历史记录列表
	 */
	public List<RepayHistoryBean> repayHistoryBeanList;

	@Override
	public String toString() {
		return "ResponseRpHistoryBean [repayHistoryBeanList="
				+ repayHistoryBeanList + "]";
	}



}
