/*
 * Carries a prebuilt byte array msg8583 as the raw field-4 payload, plus external order number and
 * customer code for field 6, given either as a pipe string or as Gson JSON of field6Bean.
 */
package com.bramelin.mobile.client.bean.request;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.bramelin.mobile.iso8583.Field6Bean;

import java.util.Arrays;

public class RequestTransBean extends com.bramelin.mobile.client.frame.RequestBean {

    private String extOrderNo;
    private String customerCode;
    private Field6Bean field6Bean;
    private byte[] msg8583;
	
	@Override
	public byte[] generateField4Data() {
		return msg8583;
	}

	public void setData(byte[] msg8583){
		this.msg8583 = msg8583;
		this.field6Bean=field6Bean;
		// Copies order number and customer code only when field6Bean already holds a bean;
		// otherwise both keep their earlier values.
		if(field6Bean!=null){
			this.extOrderNo=field6Bean.getExtOrderNo();
			this.customerCode=field6Bean.getCustomerCode();
		}
	}
	
	public String getField6Data(){
		StringBuffer sb=new StringBuffer();
		// Null or empty values become "N", so order "E1" with no customer code gives "E1|N".
		sb.append(TextUtils.isEmpty(this.extOrderNo)?"N":this.extOrderNo);
		sb.append("|");
		sb.append(TextUtils.isEmpty(this.customerCode)?"N":this.customerCode);
		return sb.toString();
		
	}
	
	public String getField6JsonData(){
		Gson gson=new Gson();
		return gson.toJson(this.field6Bean);
		
	}
	
	public void setData(byte[] sendData,String extOrderNo, String customerCode) {
		this.msg8583 = sendData;
        this.customerCode = customerCode;
        this.extOrderNo = extOrderNo;
	}

	@Override
	public String toString() {
		return "RequestTransBean [msg8583=" + Arrays.toString(msg8583) + ", extOrderNo=" + extOrderNo + "]";
	}
}
