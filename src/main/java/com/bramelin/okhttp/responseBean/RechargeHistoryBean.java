package com.bramelin.okhttp.responseBean;

import java.util.List;

/**
 * 流量充值记录的一页
 */
public class RechargeHistoryBean extends BaseResponseBean {
	public List<RechargehistoryItemBean> rows;

	@Override
	public String toString() {
		return "RechargeHistoryBean [rows=" + rows + "]";
	}

}
