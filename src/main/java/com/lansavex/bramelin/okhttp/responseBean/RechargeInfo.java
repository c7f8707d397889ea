/*
 * Holds a recharge response giving an external order number and the amount actually charged.
 */
package com.lansavex.bramelin.okhttp.responseBean;

import android.text.TextUtils;

/**
 * 充值返回信息
 * 
 */
public class RechargeInfo extends BaseResponseBean {

	/** 第三方订单编号 */
	public String externalId;
	/** 真实充值金额 */
	public String realCharge;

	@Override
	public String toString() {
		// Success is printed even when null; the other two appear only when non-empty, run
		// together without separators.
		StringBuffer sb = new StringBuffer();
		sb.append("success : " + success);

		if (!TextUtils.isEmpty(externalId)) {
			sb.append("externalId : " + externalId);
		}
		if (!TextUtils.isEmpty(realCharge)) {
			sb.append("realCharge : " + realCharge);
		}
		return sb.toString();
	}

}
