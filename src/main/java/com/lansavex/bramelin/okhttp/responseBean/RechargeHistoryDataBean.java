/*
 * Holds a response that wraps a RechargeHistoryBean in its data field, so history rows sit two
 * levels deep.
 */
package com.lansavex.bramelin.okhttp.responseBean;

public class RechargeHistoryDataBean extends BaseResponseBean {
	public RechargeHistoryBean data;

	@Override
	public String toString() {
		return "RechargeHistoryDataBean [data=" + data + "]";
	}
	

}
