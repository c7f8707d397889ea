/*
 * Request bean whose field-4 payload joins bank name, bank code and area code with pipes, in that
 * order.
 */
package com.bramelin.mobile.client.bean.request;

public class RequestSubBankInfoBean extends com.bramelin.mobile.client.frame.RequestBean{

	private String bankName;
	private String bankCode;
	private String areaCode;

	@Override
	public byte[] generateField4Data() {
		StringBuffer sb= new StringBuffer();
		// Three parts give two pipes, e.g. "B", "102", "A1" become "B|102|A1"; a null part is
		// written as "null".
		sb.append(bankName);
		sb.append("|");
		sb.append(bankCode);
		sb.append("|");
		sb.append(areaCode);
		return sb.toString().getBytes();
	}

	public void setData(String bankName,String bankCode,String areaCode){
		this.bankName = bankName;
		this.bankCode = bankCode;
		this.areaCode = areaCode;
	}

	@Override
	public String toString() {
		return "RequestSubBankInfoBean [bankName=" + bankName + ", bankCode=" + bankCode + ", areaCode=" + areaCode + ", field5=" + field5 + ", operatorCode=" + operatorCode + ", loginKey=" + loginKey + ", macKey=" + macKey + "]";
	}
	
}
