package com.bramelin.mobile.client.bean.lefut;

/**
 * @ClassName: AutoCompletBean
 * @Description: 转账收款人自动补全条目
 */
public class AutoCompletBean {

	/**
	 * 收款人姓名
	 */
	public String receiverName;
	/**
	 * 收款人卡号
	 */
	public String receiverBankCard;
	/**
	 * 收款人开户行
	 */
	public String receiverBankName;

	public String getReceiverName() {
		return receiverName;
	}

	public String getReceiverBankCard() {
		return receiverBankCard;
	}

	public String getReceiverBankName() {
		return receiverBankName;
	}
}
