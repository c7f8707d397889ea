package com.bramelin.mobile.client.bean.lefut;

/**
 * @ClassName: HistoryBean
 * @Description: 转账历史记录
 */
public class HistoryBean {

	/**
	 * 转账金额
	 */
	public String amount;
	/**
	 * 转账结果
	 */
	public String result;
	/**
	 * 付款卡号
	 */
	public String payerBankcardNo;
	/**
	 * 收款卡号
	 */
	public String receiverBankcardNo;
	/**
	 * 转账时间
	 */
	public String time;
}
