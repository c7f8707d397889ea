/*
 * Joins a branch name, a bank code and an area code, in that order, into a pipe-separated field 4
 * payload.
 */
package com.lansavex.bramelin.mobile.client.bean.request;

public class RequestSubBankInfoBean extends com.lansavex.bramelin.mobile.client.frame.RequestBean {

	/**
	 * 支行名称
	 */
	private String bankName;

	/**
	 * 开户行编号
	 */
	private String bankCode;

	/**
	 * 开户行所在省市的区域编码
	 */
	private String areaCode;

	@Override
	public byte[] generateField4Data() {
		StringBuffer sb = new StringBuffer();
		sb.append(bankName);
		sb.append("|");
		sb.append(bankCode);
		sb.append("|");
		sb.append(areaCode);

		return sb.toString().getBytes();
	}

	public void setData(String bankName, String bankCode, String areaCode) {
		this.bankName = bankName;
		this.bankCode = bankCode;
		this.areaCode = areaCode;
	}

	@Override
	public String toString() {
		return "RequestSubBankInfoBean [bankName=" + bankName + ", bankCode="
				+ bankCode + ", areaCode=" + areaCode + ", field5=" + field5
				+ ", operatorCode=" + operatorCode + ", loginKey=" + loginKey
				+ ", macKey=" + macKey + "]";
	}

}
