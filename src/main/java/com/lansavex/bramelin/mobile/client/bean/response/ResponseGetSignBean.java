/*
 * Carries the raw signpic bytes with the inherited status, and toString renders the bytes with
 * Arrays.toString, such as [1, -2], or null when unset.
 */
package com.lansavex.bramelin.mobile.client.bean.response;

import com.lansavex.bramelin.mobile.client.frame.ResponseBean;

import java.util.Arrays;

public class ResponseGetSignBean extends ResponseBean
{
	public byte[] signpic;
	public ResponseGetSignBean()
	{}
	
	@Override
	public String toString()
	{
		return "ResponseGetSignBean [signpic=" + Arrays.toString(signpic) + ", responseCode=" + responseCode + ", errorMsg=" + errorMsg + "]";
	}

}
