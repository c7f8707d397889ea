/*
 * Holds three string fields of an amount reply (a return code, an order ID and an amount), all
 * null until assigned and printed by toString.
 */
package com.lansavex.bramelin.mobile.client.bean.response;

import com.lansavex.bramelin.mobile.client.frame.ResponseBean;

public class ResponseGetRecAmountBean extends ResponseBean
{
	public String returnCode;
	public String orderID;
	public String amount;	
	
	public ResponseGetRecAmountBean()
	{}

	@Override
	public String toString()
	{
		return "ResponseGetRecAmountBean [returnCode=" + returnCode + ", orderID=" + orderID + ", amount=" + amount + "]";
	}		
}
