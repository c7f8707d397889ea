/*
 * Holds a response that adds a single fee amount as a string.
 */
package com.lansavex.bramelin.okhttp.responseBean;

public class CashFeeBean extends BaseResponseBean{

	/** 手续费  */
	public String productFee;
	
}
