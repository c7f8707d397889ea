/*
 * Request bean on this package's RequestBean that joins card info and business type with the
 * inherited split constant.
 */
package com.bramelin.mobile.client.bean.request;

public class RequestNfcBean extends RequestBean{

	/**
	 * Starts empty, so before setData the payload is "|0".
	 */
	private String cardInfo = "";
	
	private int businessType;
	
	public String errRes;
	
	@Override
	public byte[] generateField4Data() {
		StringBuffer sb= new StringBuffer();
		sb.append(cardInfo);
		sb.append(split);
		sb.append(businessType);
		return sb.toString().getBytes();
	}
	
	public void setData(String info,int businessType){
		this.businessType = businessType;
		this.cardInfo = info;
	}
	@Override
	public String toString() {
		return "RequestNfcBean [cardInfo=" + cardInfo + ", businessType=" + businessType + "]";
	}
	
}
