/*
 * Extends this package's own RequestBean and joins the card info with a business type using the
 * inherited split separator.
 */
package com.lansavex.bramelin.mobile.client.bean.request;

public class RequestNfcBean extends RequestBean {

	public String errRes;

	/**
	 * Starts as an empty string rather than null, so before setData the payload is "|0".
	 */
	private String cardInfo = "";

	private int businessType;

	@Override
	public byte[] generateField4Data() {
		StringBuffer sb = new StringBuffer();
		sb.append(cardInfo);
		sb.append(split);
		// The int is appended as decimal text, so info "X" with type 2 gives "X|2".
		sb.append(businessType);

		return sb.toString().getBytes();
	}

	public void setData(String info, int businessType) {
		this.businessType = businessType;
		cardInfo = info;
	}

	@Override
	public String toString() {
		return "RequestNfcBean [cardInfo=" + cardInfo + ", businessType="
				+ businessType + "]";
	}
}
