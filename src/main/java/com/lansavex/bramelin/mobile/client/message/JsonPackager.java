/*
 * Turns a RegistData object into the JSON text of a registration request, writing one key for each
 * getter in a fixed order. It returns the result as a string.
 */
package com.lansavex.bramelin.mobile.client.message;

import com.bramelin.mobile.client.bean.ishua.RegistData;

import org.json.JSONException;
import org.json.JSONStringer;

public class JsonPackager {
	/**注册 
	 * @param data	注册信息
	 * @return	字符串，出错时为空字符串
	 */
	public static String generateRegistData(RegistData data) {
		// On a JSONException this value is returned unchanged, so callers get an empty string
		// rather than an exception.
		String result = "";
		JSONStringer jsonStringer = new JSONStringer();
		
		try {
			// shopName, accountName and idCardAddress are trimmed, so those getters must not
			// return null. The other values are written as given.
			jsonStringer.object()
					.key("shopName").value(data.getShopName().trim())
					.key("phone").value(data.getPhone())
					.key("loginPwd").value(data.getLoginPwd())
					.key("accountName").value(data.getAccountName().trim())
					.key("idNo").value(data.getIdNo())
					.key("province").value(data.getProvince())
					.key("city").value(data.getCity())
					.key("cityCode").value(data.getCityCode())
					.key("bankCode").value(data.getBankCode())
					.key("branchesBank").value(data.getBranchesBank())
					.key("cnapsNo").value(data.getCnapsNo())
					.key("bankCardNo").value(data.getBankCardNo())
					.key("typeNo").value(data.getTypeNo())
				    .key("idCardAddress").value(data.getIdCardAddress().trim())
					.endObject();
			result = jsonStringer.toString(); 
		} catch (JSONException e) {
			return result;
		}
		return result;
	}
}
