package com.bramelin.mobile.client.bean.lefut;

/**
 * @ClassName: TransSumVO
 * @Description: 交易汇总信息
 */
public class TransSumVO {

	/**
	 * 商户编号
	 */
	public String customerNo;
	/**
	 * 商户名称
	 */
	public String customerName;
	/**
	 * 交易金额
	 */
	public String transAmount;
	/**
	 * 交易笔数
	 */
	public String transNum;
	/**
	 * 交易日期
	 */
	public String orderTime;
}
