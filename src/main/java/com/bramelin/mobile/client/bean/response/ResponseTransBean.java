/*
 * Carries raw message bytes in msg8583. toString prints every byte as a decimal list and omits the
 * response status.
 */
package com.bramelin.mobile.client.bean.response;

import com.lansavex.bramelin.mobile.client.frame.ResponseBean;

import java.util.Arrays;

public class ResponseTransBean extends ResponseBean {
	public byte[] msg8583;

	@Override
	public String toString() {
		return "ResponseTransBean [msg8583=" + Arrays.toString(msg8583) + "]";
	}
}
