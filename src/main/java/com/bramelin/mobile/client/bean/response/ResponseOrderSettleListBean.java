/*
 * Holds the settlement order list as one OrderSettleListBean in a field named orderListBean.
 * toString shows it with the inherited response code and error message.
 */
package com.bramelin.mobile.client.bean.response;

import com.lansavex.bramelin.mobile.client.bean.ishua.OrderSettleListBean;
import com.lansavex.bramelin.mobile.client.frame.ResponseBean;

public class ResponseOrderSettleListBean extends ResponseBean {

	public OrderSettleListBean orderListBean;

	@Override
	public String toString() {
		return "ResponseOrderSettleListBean [orderListBean=" + orderListBean
				+ ", responseCode=" + responseCode + ", errorMsg=" + errorMsg
				+ "]";
	}

}
