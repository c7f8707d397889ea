/*
 * Joins a mobile number and a recharge amount into "mobileNum|rechargeAmount" for field 4.
 */
package com.lansavex.bramelin.mobile.client.bean.request;

public class RequestGetRecAmountBean extends com.lansavex.bramelin.mobile.client.frame.RequestBean {

	// 手机号码
	private String mobileNum;

	/**
	 * Kept as a string and sent as given; this class does no parsing or formatting of the amount.
	 */
	private String rechargeAmount;

	@Override
	public byte[] generateField4Data() {
		StringBuffer sb = new StringBuffer();
		sb.append(mobileNum);
		sb.append("|");
		sb.append(rechargeAmount);
		return sb.toString().getBytes();
	}

	public void setData(String mobileNum, String rechargeAmount) {
		this.mobileNum = mobileNum;
		this.rechargeAmount = rechargeAmount;
	}

	@Override
	public String toString() {
		return "RequestGetRecAmountBean [mobileNum=" + mobileNum
				+ ", rechargeAmount=" + rechargeAmount + ", field5=" + field5
				+ ", operatorCode=" + operatorCode + ", loginKey=" + loginKey
				+ ", macKey=" + macKey + "]";
	}
}
