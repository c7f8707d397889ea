/*
 * Holds three strings from a transaction reply (the retrieval reference number, the settlement
 * date and field55ForSign), each null until assigned, and toString prints them.
 */
package com.lansavex.bramelin.mobile.client.bean.response;

import com.lansavex.bramelin.mobile.client.frame.ResponseBean;

public class ResponseNfcTransBean extends ResponseBean {
	public String retrievalReferenceNumber;
	public String dateSettlement;
	public String field55ForSign;
	
	public ResponseNfcTransBean() {
		super();
	}

	@Override
	public String toString() {
		return "ResponseNfcTransBean [retrievalReferenceNumber="
				+ retrievalReferenceNumber + ", dateSettlement="
				+ dateSettlement + ", field55ForSign=" + field55ForSign + "]";
	}

	
}
