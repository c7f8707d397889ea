/*
 * Carries a returned code, order ID and amount, all kept as strings with no numeric parsing.
 * toString lists those three and omits the inherited response status.
 */
package com.bramelin.mobile.client.bean.response;

import com.lansavex.bramelin.mobile.client.frame.ResponseBean;

public class ResponseGetRecAmountBean extends ResponseBean{

	// 返回码
	public String returnCode;

	// 订单号
	public String orderID;

	// 金额
	public String amount;

	@Override
	public String toString() {
		return "ResponseGetRecAmountBean [returnCode=" + returnCode
				+ ", orderID=" + orderID + ", amount=" + amount + "]";
	}


}
