/*
 * Holds the raw msg8583 bytes of a reply with the inherited status, and toString renders the bytes
 * through Arrays.toString, giving null when unset.
 */
package com.lansavex.bramelin.mobile.client.bean.response;

import com.lansavex.bramelin.mobile.client.frame.ResponseBean;

import java.util.Arrays;

public class ResponseSignPicBean extends ResponseBean {

	public byte[] msg8583;
	
	public ResponseSignPicBean() {
		super();
	}

	@Override
	public String toString() {
		return "ResponseSignPicBean [msg8583=" + Arrays.toString(msg8583)
				+ ", responseCode=" + responseCode + ", errorMsg=" + errorMsg
				+ "]";
	}

}
