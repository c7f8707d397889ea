/*
 * Request bean whose field-4 payload is the mobile number and recharge amount joined by a pipe.
 */
package com.bramelin.mobile.client.bean.request;

public class RequestGetRecAmountBean extends com.bramelin.mobile.client.frame.RequestBean{

	private String mobileNum;
	private String rechargeAmount;
	
	/**
	 * Both values stay strings, so mobile "M1" and amount "50" produce the payload "M1|50".
	 */
	public void setData(String mobileNum, String rechargeAmount) {
		this.mobileNum = mobileNum;
		this.rechargeAmount = rechargeAmount;
	}
	@Override
	public byte[] generateField4Data() {
		StringBuffer sb= new StringBuffer();
		sb.append(mobileNum);
		sb.append("|");
		sb.append(rechargeAmount);
		return sb.toString().getBytes();
	}
	@Override
	public String toString() {
		return "RequestGetRecAmountBean [mobileNum=" + mobileNum + ", rechargeAmount=" + rechargeAmount + ", field5=" + field5 + ", operatorCode=" + operatorCode + ", loginKey=" + loginKey + ", macKey=" + macKey + "]";
	}
}
