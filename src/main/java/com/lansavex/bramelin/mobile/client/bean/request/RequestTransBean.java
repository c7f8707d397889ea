/*
 * Carries a prebuilt byte message as field 4, together with an external order number and a
 * customer code. getField6Data joins those two with "N" for any empty part, and getField6JsonData
 * turns field6Bean into JSON with Gson.
 */
package com.lansavex.bramelin.mobile.client.bean.request;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.lansavex.bramelin.mobile.iso8583.Field6Bean;

import java.util.Arrays;

public class RequestTransBean extends com.lansavex.bramelin.mobile.client.frame.RequestBean {

	private byte[] msg8583;

	private Field6Bean field6Bean;

	private String extOrderNo;

	private String customerCode;

	@Override
	public byte[] generateField4Data() {
		return msg8583;
	}

	/**
	 * Stores the message, then copies extOrderNo and customerCode from field6Bean only when that
	 * field is non-null; otherwise both keep their previous values.
	 */
	public void setData(byte[] msg8583) {
		this.msg8583 = msg8583;
		this.field6Bean = field6Bean;
		if (field6Bean != null) {
			extOrderNo = field6Bean.getExtOrderNo();
			customerCode = field6Bean.getCustomerCode();
		}

	}

	/**
	 * Order "A7" with an empty customer code gives "A7|N".
	 */
	public String getField6Data() {
		StringBuffer sb = new StringBuffer();
		sb.append(TextUtils.isEmpty(extOrderNo) ? "N" : extOrderNo);
		sb.append("|");
		sb.append(TextUtils.isEmpty(customerCode) ? "N" : customerCode);
		return sb.toString();
	}
	/**
	 * Gson writes a null bean as the text "null".
	 */
	public String getField6JsonData(){
		Gson gson = new Gson();
		return gson.toJson(field6Bean);
	}
	/**
	 * Sets the order number and customer code directly without touching field6Bean, so
	 * getField6JsonData does not reflect these strings.
	 */
	public void setData(byte[] sendData, String extOrderNo, String customerCode) {
		msg8583 = sendData;
		this.customerCode = customerCode;
		this.extOrderNo = extOrderNo;
	}

	@Override
	public String toString() {
		return "RequestTransBean [msg8583=" + Arrays.toString(msg8583)
				+ ", extOrderNo=" + extOrderNo + "]";
	}

}
