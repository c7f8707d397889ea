package com.bramelin.mobile.client.bean.lefut;

/**
 * @ClassName: KJCardVO
 * @Description: 快捷支付银行卡校验结果
 */
public class KJCardVO {

	/**
	 * 银行编码
	 */
	public String bankCode;
	/**
	 * 银行名称
	 */
	public String bankName;
}
