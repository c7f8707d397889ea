/*
 * Serializes registration data into one flat JSON object for a request.
 */
package com.bramelin.mobile.client.message;

import com.bramelin.mobile.client.bean.ishua.RegistData;

import org.json.JSONException;
import org.json.JSONStringer;

public class JsonPackager {
	/**
	 * 生成Json数据，业务请求数据
	 * 
	 * @return String
	 */
	public static String generateRegistData(RegistData registData) {
		// shopName, accountName and idCardAddress are trimmed, so a null from any of them throws
		// NullPointerException, which the JSONException catch does not handle. A JSONException
		// yields an empty string instead of JSON.
		JSONStringer s = new JSONStringer();
		try {
			s.object()
					.key("shopName").value(registData.getShopName().trim())
					.key("phone").value(registData.getPhone())
					.key("loginPwd").value(registData.getLoginPwd())
					.key("accountName").value(registData.getAccountName().trim())
					.key("idNo").value(registData.getIdNo())
					.key("province").value(registData.getProvince())
					.key("city").value(registData.getCity())
					.key("cityCode").value(registData.getCityCode())
					.key("bankCode").value(registData.getBankCode())
					.key("branchesBank").value(registData.getBranchesBank())
					.key("cnapsNo").value(registData.getCnapsNo())
					.key("bankCardNo").value(registData.getBankCardNo())
					.key("typeNo").value(registData.getTypeNo())
					.key("idCardAddress").value(registData.getIdCardAddress().trim())
					.endObject();
			return s.toString();

		} catch (JSONException e) {

		}
		return "";
	}

	


}
