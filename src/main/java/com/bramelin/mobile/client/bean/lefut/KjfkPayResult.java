package com.bramelin.mobile.client.bean.lefut;

/**
 * @ClassName: KjfkPayResult
 * @Description: 快捷支付付款结果
 */
public class KjfkPayResult {

	/**
	 * 处理结果 SUCCESS/FAILED
	 */
	public String handlerResult;
	/**
	 * 失败应答码
	 */
	public String responseMsg;
	/**
	 * 失败描述
	 */
	public String errorMsg;
}
