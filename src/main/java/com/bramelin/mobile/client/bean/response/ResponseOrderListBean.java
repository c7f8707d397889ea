/*
 * Carries a single OrderListBean for an order list response. toString combines it with the
 * inherited response code and error message, using OrderListBean's own toString.
 */
package com.bramelin.mobile.client.bean.response;

import com.lansavex.bramelin.mobile.client.bean.ishua.OrderListBean;
import com.lansavex.bramelin.mobile.client.frame.ResponseBean;

public class ResponseOrderListBean extends ResponseBean {

	public OrderListBean orderListBean;

	@Override
	public String toString() {
		return "ResponseOrderListBean [orderListBean=" + orderListBean
				+ ", responseCode=" + responseCode + ", errorMsg=" + errorMsg
				+ "]";
	}

	

}
