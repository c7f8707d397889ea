package com.bramelin.okhttp.request;

import com.bramelin.mobile.http.facade.ServerAddress;

import java.util.Map;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * 任意方法的请求：requestBody为null时以content（text/plain）为请求体，二者都为null时无请求体。
 */
public class OtherRequest {

	protected RequestBody requestBody;
	protected String content;
	protected String method;
	protected String url;
	protected Object tag;
	protected Map<String, String> params;
	protected Map<String, String> headers;
	protected int id;

	public OtherRequest(RequestBody requestBody, String content, String method, String url, Object tag,
			Map<String, String> params, Map<String, String> headers, int id) {
		if (url == null) {
			throw new IllegalArgumentException("url can not be null.");
		}
		this.requestBody = requestBody;
		this.content = content;
		this.method = method;
		this.url = url;
		this.tag = tag;
		this.params = params;
		this.headers = headers;
		this.id = id;
	}

	public RequestCall build() {
		return new RequestCall(this);
	}

	/**
	 * 生成okhttp的Request，url经过服务器地址设置。
	 */
	public Request generateRequest() {
		RequestBody body = requestBody;
		if (body == null && content != null) {
			body = RequestBody.create(MediaType.parse("text/plain;charset=utf-8"), content);
		}
		Request.Builder builder = new Request.Builder().url(ServerAddress.url(url)).tag(tag);
		if (headers != null) {
			Headers.Builder headerBuilder = new Headers.Builder();
			for (Map.Entry<String, String> header : headers.entrySet()) {
				headerBuilder.add(header.getKey(), header.getValue());
			}
			builder.headers(headerBuilder.build());
		}
		return builder.method(method, body).build();
	}

	public int getId() {
		return id;
	}
}
