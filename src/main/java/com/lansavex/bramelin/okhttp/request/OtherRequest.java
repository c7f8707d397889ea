package com.lansavex.bramelin.okhttp.request;

import java.util.Map;

import okhttp3.RequestBody;

/**
 * 任意方法的请求，与主版本共用com.bramelin.okhttp.request.OtherRequest。
 */
public class OtherRequest extends com.bramelin.okhttp.request.OtherRequest {

	public OtherRequest(RequestBody requestBody, String content, String method, String url, Object tag,
			Map<String, String> params, Map<String, String> headers, int id) {
		super(requestBody, content, method, url, tag, params, headers, id);
	}

	@Override
	public RequestCall build() {
		return new RequestCall(this);
	}
}
