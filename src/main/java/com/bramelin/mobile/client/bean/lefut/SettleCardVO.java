package com.bramelin.mobile.client.bean.lefut;

/**
 * @ClassName: SettleCardVO
 * @Description: 结算卡信息
 */
public class SettleCardVO {

	/**
	 * 结算卡号
	 */
	public String bankAccountNo;
	/**
	 * 开户行
	 */
	public String openBankName;
	/**
	 * 优先级
	 */
	public String priority;
	/**
	 * 起结金额
	 */
	public String startSettleAmount;
	/**
	 * 显示序号
	 */
	public String seq;
}
