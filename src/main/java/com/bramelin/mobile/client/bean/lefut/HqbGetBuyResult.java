package com.bramelin.mobile.client.bean.lefut;

/**
 * @ClassName: HqbGetBuyResult
 * @Description: 天天盈获取可买入额度返回结果
 */
public class HqbGetBuyResult {

	/**
	 * 1可转入余额
	 */
	public String availableTransitBalance;
	/**
	 * 1下期收益发放时间
	 */
	public String earningsTime;
	
}
