/*
 * Serializable summary of today's trades: count, sum, the amount left for the day and in total,
 * plus the orders.
 */
package com.lansavex.bramelin.mobile.client.bean.ishua;

import java.io.Serializable;
import java.util.List;

public final class OrderListBean implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * 今日交易总笔数
	 */
	public String todayCount;
	/**
	 * 今日交易总金额
	 */
	public String todaySum;
	/**
	 * 当日可支取总金额
	 */
	public String creditDayLeft;
	/**
	 * 可支取总余额
	 */
	public String creditMonthLeft;
	/**
	 * orders
	 */
	public List<Order> orderList;


	/**
	 * For the usual list classes, orderList prints each element through Order.toString; a null
	 * list prints as "null".
	 */
	@Override
	public String toString() {
		return "OrderListBean [todayCount=" + todayCount + ", todaySum="
				+ todaySum + ", creditDayLeft=" + creditDayLeft
				+ ", creditMonthLeft=" + creditMonthLeft + ", orderList="
				+ orderList + "]";
	}
}
