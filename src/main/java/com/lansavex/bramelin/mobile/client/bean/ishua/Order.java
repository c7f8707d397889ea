/*
 * Serializable record of one order in the transaction list, with every value held as a string.
 */
package com.lansavex.bramelin.mobile.client.bean.ishua;

import java.io.Serializable;

/**
 * 交易记录中的单笔订单
 */
public final class Order implements Serializable {
	private static final long serialVersionUID = 1L;
	/** 订单id */
	public String orderId;
	/** 卡号(脱敏) */
	public String cardNo;
	/** 卡卡号 */
	public String realCardNo;
	/** 交易金额 */
	public String amount;
	/** 订单号 */
	public String orderNo;
	/** 批次号 */
	public String batchNo;
	/** 流水号 */
	public String traceNo;
	/** 交易时间 */
	public String orderTime;
	/**
	 * 交易状态：1-消费成功，2-消费失败，3-消费可疑，4-消费撤销，5-部分退货，6-已退货，7-交易撤销
	 */
	public String orderStatus;
	/** 签到状态 */
	public String signStatus;

	/**
	 * Lists all ten fields in declaration order, both the masked cardNo and realCardNo included;
	 * unset fields print as "null".
	 */
	@Override
	public String toString() {
		return "Order [orderId=" + orderId + ", cardNo=" + cardNo
				+ ", realCardNo=" + realCardNo + ", amount=" + amount
				+ ", orderNo=" + orderNo + ", batchNo=" + batchNo
				+ ", traceNo=" + traceNo + ", orderTime=" + orderTime
				+ ", orderStatus=" + orderStatus + ", signStatus=" + signStatus
				+ "]";
	}
}
