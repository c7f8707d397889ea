/*
 * Request bean whose field-4 payload joins the bank card number and business type with a pipe;
 * setData supplies both.
 */
package com.bramelin.mobile.client.bean.request;

public class RequestCardInfoBean extends com.bramelin.mobile.client.frame.RequestBean{

	private String bankcardNo;
	
	private int businessType;
	
	@Override
	public byte[] generateField4Data() {
		StringBuffer sb= new StringBuffer();
		sb.append(bankcardNo);
		sb.append("|");
		// The int is appended as decimal text, so card "6222" with type 2 gives "6222|2"; an unset
		// card gives "null|0".
		sb.append(businessType);
		return sb.toString().getBytes();
	}

	public void setData(String bankcardNo,int businessType){
		this.bankcardNo = bankcardNo;
		this.businessType = businessType;
	}
	@Override
	public String toString() {
		return "RequestCardInfoBean [bankcardNo=" + bankcardNo + ", businessType=" + businessType + ", field5=" + field5 + ", operatorCode=" + operatorCode + ", loginKey=" + loginKey + ", macKey=" + macKey + "]";
	}
	
}
