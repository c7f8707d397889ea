/*
 * Holds five string values for an ISO8583 message. The getters for the order number and customer
 * code return "N" when the value is unset or empty, so a null and "" both read back as "N". The
 * other three getters return the stored value unchanged, which may be null.
 */
package com.bramelin.mobile.iso8583;

import android.text.TextUtils;

public class Field6Bean {

	private String extOrderNo;
	private String customerCode;
	private String posSn;
	private String mcc;
	private String notifyType;

	public String getExtOrderNo() {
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
