/*
 * Carries a prebuilt byte array msg8583 as its raw field-4 payload, plus purchase time, amount and
 * customer code for a side string. The four-argument setData fills everything; the two-argument
 * form leaves amount and customer code at their earlier values.
 */
package com.bramelin.mobile.client.bean.request;

import android.text.TextUtils;

import java.util.Arrays;

public class RequestSignPicBean extends com.bramelin.mobile.client.frame.RequestBean {

	private String currAmount;
	private String purchaseTime;
	private String customerCode;
	private byte[] msg8583;
	
	@Override
	public byte[] generateField4Data() {
		return msg8583;
	}

	public void setData(byte[] msg8583 ,String purchaseTime,String currAmount,String customerCode){
		this.msg8583 = msg8583;
		this.purchaseTime = purchaseTime;
		this.currAmount = currAmount;
		this.customerCode = customerCode;
	}
	
	public void setData(byte[] msg8583,String purchaseTime){
		this.msg8583 = msg8583;
		this.purchaseTime = purchaseTime;
	}
	public String getPurchaseTime(){
		return this.purchaseTime;
	}
	
	public String getExtData(){
		StringBuffer sb=new StringBuffer();
		// TextUtils.isEmpty treats null and "" alike, so each missing part becomes "N": with only
		// purchaseTime "P1" set the result is "P1|N|N".
		sb.append(TextUtils.isEmpty(this.purchaseTime)?"N":this.purchaseTime);
		sb.append("|");
		sb.append(TextUtils.isEmpty(this.currAmount)?"N":this.currAmount);
		sb.append("|");
		sb.append(TextUtils.isEmpty(this.customerCode)?"N":this.customerCode);
		return sb.toString();
	}
	
	@Override
	public String toString() {
		return "RequestSignPicBean [msg8583=" + Arrays.toString(msg8583) + ", purchaseTime=" + purchaseTime + ", field5=" + field5 + ", operatorCode=" + operatorCode + ", loginKey=" + loginKey + ", macKey=" + macKey + "]";
	}
}
