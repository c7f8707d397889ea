package com.bramelin.mobile.client.bean.lefut;

/**
 * @ClassName: PaymentVO
 * @Description: 进账信息列表
 */
public class PaymentVO {

	/**
	 * 1结算日期
	 */
	public String settleDate;

	/**
	 * 1结算ID
	 */
	public String settleId;

	/**
	 * 1订单金额
	 */
	public String payAmount;
	/**
	 * 1结算金额
	 */
	public String settleAmount;

	/**
	 * 1结算手续费
	 */
	public String settleFee;
	
	/**
	 * 1状态
	 */
	public String status;
	
	/**
	 * 1失败原因
	 */
	public String failMessage;
}
