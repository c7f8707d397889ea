/*
 * Serializable holder for one transfer, sent between screens as the "bean" Intent extra so every
 * field must stay serializable. UIMoneyActivity sets only the amount, commission charge, receiver
 * card, receiver bank name and receiver name; the payer name, phone, credential number and
 * credential type stay null unless set elsewhere. Every value is kept as a String, so the amount
 * is the typed text and the commission charge keeps its "元" suffix.
 */
package com.lansavex.bramelin.mobile.ui;

import java.io.Serializable;

public class UIMoneyBean implements Serializable{
		
	//金额
	private String amount;
	//转账手续费
	private String commissionCharge;
	//付款人证件号
	private String payerCredentialNo;
	//证件类型
	private String payerCredentialType;
	private String payerName; //付款人名字
	private String payerPhoneNo; //付款人手机号
	private String receiverBankCard; //收款人银行卡号
	private String receiverBankName; //收款人开户行
	private String receiverName; //收款人名字
	public String getAmount() {
		return amount;
	}
	public void setAmount(String amount) {
		this.amount = amount;
	}
	public String getCommissionCharge() {
		return commissionCharge;
	}
	public void setCommissionCharge(String commissionCharge) {
		this.commissionCharge = commissionCharge;
	}
	public String getPayerCredentialNo() {
		return payerCredentialNo;
	}
	public void setPayerCredentialNo(String payerCredentialNo) {
		this.payerCredentialNo = payerCredentialNo;
	}
	public String getPayerCredentialType() {
		return payerCredentialType;
	}
	public void setPayerCredentialType(String payerCredentialType) {
		this.payerCredentialType = payerCredentialType;
	}
	public String getPayerName() {
		return payerName;
	}
	public void setPayerName(String payerName) {
		this.payerName = payerName;
	}
	public String getPayerPhoneNo() {
		return payerPhoneNo;
	}
	public void setPayerPhoneNo(String payerPhoneNo) {
		this.payerPhoneNo = payerPhoneNo;
	}
	public String getReceiverBankCard() {
		return receiverBankCard;
	}
	public void setReceiverBankCard(String receiverBankCard) {
		this.receiverBankCard = receiverBankCard;
	}
	public String getReceiverBankName() {
		return receiverBankName;
	}
	public void setReceiverBankName(String receiverBankName) {
		this.receiverBankName = receiverBankName;
	}
	public String getReceiverName() {
		return receiverName;
	}
	public void setReceiverName(String receiverName) {
		this.receiverName = receiverName;
	}

	
	
}
