package com.bramelin.mobile.client.bean.lefut;

/**
 * @ClassName: HqbAtRollinResult
 * @Description: 天天盈买入操作返回结果
 */
public class HqbAtRollinResult {

	/**
	 * 1买入结果
	 */
	public String result;
	
	/**
	 * 1原因
	 */
	public String reason;
	
}
