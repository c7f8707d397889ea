/*
 * Holds one recharge item with type, price_before and price strings.
 */
package com.lansavex.bramelin.okhttp.responseBean;

public class RechargeItemBean {
	public String type;
	public String price_before;
	public String price;
}
