package com.bramelin.mobile.client.bean.lefut;

/**
 * @ClassName: KjskSetOderResult
 * @Description: 快捷收款下单结果
 */
public class KjskSetOderResult {

	/**
	 * 处理结果 SUCCESS/FAILED
	 */
	public String handlerResult;
	/**
	 * 外部订单号
	 */
	public String outOrderId;
	/**
	 * 交易订单号
	 */
	public String tradeOrderCode;
	/**
	 * 失败应答码
	 */
	public String responseMsg;
	/**
	 * 失败描述
	 */
	public String errorMsg;
}
