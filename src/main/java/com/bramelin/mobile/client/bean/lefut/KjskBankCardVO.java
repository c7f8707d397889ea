package com.bramelin.mobile.client.bean.lefut;

/**
 * @ClassName: KjskBankCardVO
 * @Description: 快捷收款已绑定银行卡
 */
public class KjskBankCardVO {

	/**
	 * 持卡人姓名
	 */
	public String payerName;
	/**
	 * 身份证号
	 */
	public String certNo;
	/**
	 * 信用卡背面CVN2
	 */
	public String CVN2;
	/**
	 * 有效期年
	 */
	public String expireYear;
	/**
	 * 有效期月
	 */
	public String expireMonth;
	/**
	 * 银行卡号
	 */
	public String ebankCardNo;
	/**
	 * 银行编码
	 */
	public String bankCode;
}
