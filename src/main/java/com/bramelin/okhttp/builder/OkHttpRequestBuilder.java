package com.bramelin.okhttp.builder;

import com.bramelin.okhttp.request.RequestCall;

import java.util.Map;

/**
 * 请求构造器的公共部分：url、tag、请求头、参数和id。
 */
public abstract class OkHttpRequestBuilder<T extends OkHttpRequestBuilder> {
	protected String url;
	protected Object tag;
	protected Map<String, String> headers;
	protected Map<String, String> params;
	protected int id;

	@SuppressWarnings("unchecked")
	public T url(String url) {
		this.url = url;
		return (T) this;
	}

	@SuppressWarnings("unchecked")
	public T tag(Object tag) {
		this.tag = tag;
		return (T) this;
	}

	@SuppressWarnings("unchecked")
	public T id(int id) {
		this.id = id;
		return (T) this;
	}

	public abstract RequestCall build();
}
