package com.bramelin.mobile.client.bean.lefut;

/**
 * @ClassName: Yhktype
 * @Description: 银行卡所属银行查询结果
 */
public class Yhktype {

	/**
	 * 收款卡开户行
	 */
	public String receiverBankName;
}
