package com.bramelin.mobile.core.net;

import com.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;

import java.util.Map;

/**
 * 发送表单请求并返回应答文本。
 */
public class RequestBuilder {

	/**
	 * @param token
	 *            登录密钥
	 * @throws ApiException
	 *             请求失败，错误码同Caller的WSError
	 */
	public static String build(Map<String, String> params, String token, String url) throws ApiException {
		try {
			return Caller.doPost1(params, token, url);
		} catch (WSError e) {
			throw new ApiException(e.getErrCode(), e.getMessage());
		}
	}
}
