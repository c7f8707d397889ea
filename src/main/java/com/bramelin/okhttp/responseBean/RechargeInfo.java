/*
 * Adds an external ID and a real charge amount, both strings, to BaseResponseBean.
 */
package com.bramelin.okhttp.responseBean;

import android.text.TextUtils;

public class RechargeInfo extends BaseResponseBean {
	
	public String externalId;
	public String realCharge;
	
	/**
	 * Each non-empty field is appended right after the previous one with no separator; null or
	 * empty fields are left out.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("success : " +success);
		if (!TextUtils.isEmpty(externalId)) {
			sb.append("externalId : " +externalId);
		}
		if (!TextUtils.isEmpty(realCharge)) {
			sb.append("realCharge : " +realCharge);
		}
		return sb.toString();
	}
}
