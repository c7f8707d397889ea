/*
 * Wraps one RechargeDataBean under BaseResponseBean.
 */
package com.bramelin.okhttp.responseBean;

public class RechargeBean extends BaseResponseBean {

	public RechargeDataBean data;

	/**
	 * RechargeDataBean has no toString of its own, so data prints in Object's class@hash form.
	 */
	@Override
	public String toString() {
		return "RechargeBean [data=" + data + "]";
	}
	
}
