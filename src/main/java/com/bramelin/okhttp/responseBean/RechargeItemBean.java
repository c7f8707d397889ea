/*
 * Plain holder for one recharge option: price, earlier price and type, all strings.
 */
package com.bramelin.okhttp.responseBean;

public class RechargeItemBean {

	public String price;
	public String price_before;
	public String type;

}
