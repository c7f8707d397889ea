package com.bramelin.mobile.client.bean.lefut;

/**
 * @ClassName: HqbProtocolResult
 * @Description: 天天盈签署华钱包返回结果
 */
public class HqbProtocolResult {

	/**
	 * 1签署协议结果码
	 */
	public String result;
	
	/**
	 * 未在开户成功失败时使用。和result为0时搭配，提示用户如何操作
	 */
	public String reason;
	
}
