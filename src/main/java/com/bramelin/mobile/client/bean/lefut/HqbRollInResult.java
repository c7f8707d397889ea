package com.bramelin.mobile.client.bean.lefut;

/**
 * @ClassName: HqbRollInResult
 * @Description: 天天盈转入操作返回结果
 */
public class HqbRollInResult {

	
	/**
	 * 2解约结果0解约成功，1解约失败，2认证过期
	 */
	public String result;
	/**
	 * 2原因
	 */
	public String reason;
	
}
