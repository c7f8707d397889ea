/*
 * Holds the raw msg8583 reply bytes, and toString prints them via Arrays.toString as signed
 * decimals, leaving out the inherited status fields.
 */
package com.lansavex.bramelin.mobile.client.bean.response;

import com.lansavex.bramelin.mobile.client.frame.ResponseBean;

import java.util.Arrays;

public class ResponseTransBean extends ResponseBean
{
	public byte[] msg8583;
	
	public ResponseTransBean()
	{
		super();
	}

	@Override
	public String toString()
	{
		return "ResponseTransBean [msg8583=" + Arrays.toString(msg8583) + "]";
	}
	
	

}
