/*
 * Serializable summary of orders waiting for settlement: their count, their total amount and the
 * orders themselves.
 */
package com.lansavex.bramelin.mobile.client.bean.ishua;

import java.io.Serializable;
import java.util.List;

public final class OrderSettleListBean implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * 待结算总笔数
	 */
	public String waitSettleCount;
	/**
	 * 待结算总金额
	 */
	public String watiSettleSum;
	/**
	 * orders
	 */	
	public List<Order> orderList;
	/**
	 * A null orderList or unset total prints as "null".
	 */
	@Override
	public String toString() {
		return "OrderSettleListBean [waitSettleCount=" + waitSettleCount
				+ ", watiSettleSum=" + watiSettleSum + ", orderList="
				+ orderList + "]";
	}
	 
}
