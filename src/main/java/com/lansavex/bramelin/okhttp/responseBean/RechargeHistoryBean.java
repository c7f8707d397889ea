/*
 * Holds recharge history rows, each a RechargehistoryItemBean; toString prints only the rows.
 */
package com.lansavex.bramelin.okhttp.responseBean;

import java.util.List;

public class RechargeHistoryBean extends BaseResponseBean {
	public List<RechargehistoryItemBean> rows;

	@Override
	public String toString() {
		return "RechargeHistoryBean [rows=" + rows + "]";
	}

}
