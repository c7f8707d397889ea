/*
 * Carries a prebuilt byte message as field 4, plus a purchase time, amount and customer code.
 * getExtData joins those three into a pipe-separated string, writing "N" for each empty value.
 */
package com.lansavex.bramelin.mobile.client.bean.request;

import android.text.TextUtils;

import java.util.Arrays;

public class RequestSignPicBean extends com.lansavex.bramelin.mobile.client.frame.RequestBean {

	private byte[] msg8583;

	/**
	 * 交易时间：
	 */
	private String purchaseTime;
	/**
	 * 交易金额：
	 */
	private String currAmount;
	/**
	 * 商户号：
	 */
	private String customerCode;

	@Override
	public byte[] generateField4Data() {
		return msg8583;
	}

	public void setData(byte[] msg8583, String purchaseTime,String currAmount,String customerCode) {
		this.msg8583 = msg8583;
		this.purchaseTime = purchaseTime;
		this.currAmount = currAmount;
		this.customerCode = customerCode;

	}

	/**
	 * This shorter form leaves currAmount and customerCode as they were, which is null on a fresh
	 * object.
	 */
	public void setData(byte[] msg8583, String purchaseTime) {
		this.msg8583 = msg8583;
		this.purchaseTime = purchaseTime;
	}

	public String getPurchaseTime() {
		return purchaseTime;
	}

	/**
	 * Each part falls back to "N" when null or empty, so the result always has three parts: time
	 * "0930" with nothing else set gives "0930|N|N".
	 */
	public String getExtData() {
		StringBuffer sb = new StringBuffer();
		sb.append(TextUtils.isEmpty(purchaseTime) ? "N" : purchaseTime);
		sb.append("|");
		sb.append(TextUtils.isEmpty(currAmount) ? "N" : currAmount);
		sb.append("|");
		sb.append(TextUtils.isEmpty(customerCode) ? "N" : customerCode);
		return sb.toString();
	}

	@Override
	public String toString() {
		return "RequestSignPicBean [msg8583=" + Arrays.toString(msg8583)
				+ ", purchaseTime=" + purchaseTime + ", field5=" + field5
				+ ", operatorCode=" + operatorCode + ", loginKey=" + loginKey
				+ ", macKey=" + macKey + "]";
	}

}
