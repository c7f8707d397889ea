package com.bramelin.mobile.client.bean.lefut;

/**
 * @ClassName: KjskTransRecorderVO
 * @Description: 快捷收款交易记录
 */
public class KjskTransRecorderVO {

	/**
	 * 交易金额
	 */
	public String amount;
	/**
	 * 银行卡号
	 */
	public String bankCardNo;
	/**
	 * 交易时间
	 */
	public String createTime;
	/**
	 * 交易状态
	 */
	public String status;
}
