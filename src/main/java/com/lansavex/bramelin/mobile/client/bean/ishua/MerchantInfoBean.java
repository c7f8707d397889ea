/*
 * Holds a result code and message with the merchant's bank code, identity card and name.
 */
package com.lansavex.bramelin.mobile.client.bean.ishua;

public class MerchantInfoBean {
	public String code;
	public String msg;
	public String bankCode;
	public String identityCard;
	public String customerName;
}
