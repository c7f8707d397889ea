/*
 * Carries five string values that make up one message field. The order number and customer code
 * getters substitute "N" for null or empty values, while the other three return exactly what was
 * set.
 */
package com.lansavex.bramelin.mobile.iso8583;

import android.text.TextUtils;

/**
 * 银联域62对象
 * <p>
 * Title：Field6Bean
 */
public class Field6Bean {

	/**
	 * 商户订单号
	 */
	private String extOrderNo;
	/**
	 * 商户号
	 */
	private String customerCode;
	/**
	 * posSn
	 */
	private String posSn;
	/**
	 * mcc
	 */
	private String mcc;
	/**
	 * notifyType
	 */
	private String notifyType;

	public String getExtOrderNo() {
		// For example, setExtOrderNo("") followed by getExtOrderNo() yields "N", so callers never
		// get an empty order number.
		return TextUtils.isEmpty(extOrderNo) ? "N" : extOrderNo;
	}

	public void setExtOrderNo(String extOrderNo) {
		this.extOrderNo = extOrderNo;
	}

	public String getCustomerCode() {
		return TextUtils.isEmpty(customerCode) ? "N" : customerCode;
	}

	public void setCustomerCode(String customerCode) {
		this.customerCode = customerCode;
	}

	public String getPosSn() {
		return posSn;
	}

	public void setPosSn(String posSn) {
		this.posSn = posSn;
	}

	public String getMcc() {
		return mcc;
	}

	public void setMcc(String mcc) {
		this.mcc = mcc;
	}

	public String getNotifyType() {
		return notifyType;
	}

	public void setNotifyType(String notifyType) {
		this.notifyType = notifyType;
	}

}
