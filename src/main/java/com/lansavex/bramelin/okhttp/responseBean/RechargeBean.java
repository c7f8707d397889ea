/*
 * Holds a recharge response that wraps a single RechargeDataBean in its data field.
 */
package com.lansavex.bramelin.okhttp.responseBean;

public class RechargeBean extends BaseResponseBean {
	public RechargeDataBean data;

	@Override
	public String toString() {
		return "RechargeBean [data=" + data + "]";
	}

}
