/*
 * Joins a bank card number and an integer business type into a pipe-separated field 4 payload.
 */
package com.lansavex.bramelin.mobile.client.bean.request;

public class RequestCardInfoBean extends com.lansavex.bramelin.mobile.client.frame.RequestBean {

	private String bankcardNo;

	/**
	 * Stays 0 until setData stores a value.
	 */
	private int businessType;

	@Override
	public byte[] generateField4Data() {
		StringBuffer sb = new StringBuffer();
		sb.append(bankcardNo);
		sb.append("|");
		sb.append(businessType);
		return sb.toString().getBytes();
	}

	public void setData(String bankcardNo, int businessType) {
		this.bankcardNo = bankcardNo;
		this.businessType = businessType;
	}

	@Override
	public String toString() {
		return "RequestCardInfoBean [bankcardNo=" + bankcardNo
				+ ", businessType=" + businessType + ", field5=" + field5
				+ ", operatorCode=" + operatorCode + ", loginKey=" + loginKey
				+ ", macKey=" + macKey + "]";
	}
}
