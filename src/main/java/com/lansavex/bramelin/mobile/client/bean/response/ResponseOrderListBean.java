/*
 * Wraps one OrderListBean from an order-list reply, null until assigned, and toString prints it
 * alongside the inherited responseCode and errorMsg.
 */
package com.lansavex.bramelin.mobile.client.bean.response;

import com.lansavex.bramelin.mobile.client.bean.ishua.OrderListBean;
import com.lansavex.bramelin.mobile.client.frame.ResponseBean;

public class ResponseOrderListBean extends ResponseBean {

	public OrderListBean orderListBean;
	
	public ResponseOrderListBean() {}

	@Override
	public String toString() {
		return "ResponseOrderListBean [orderListBean=" + orderListBean + ", responseCode=" + responseCode
				+ ", errorMsg=" + errorMsg + "]";
	}

}
