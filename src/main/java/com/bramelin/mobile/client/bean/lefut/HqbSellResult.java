package com.bramelin.mobile.client.bean.lefut;

/**
 * @ClassName: HqbSellResult
 * @Description: 天天盈卖出操作返回结果
 */
public class HqbSellResult {

	/**
	 * 1账户金额
	 */
	public String accountTime;
	/**
	 * 1投资本金
	 */
	public String investAmount;
	
}
