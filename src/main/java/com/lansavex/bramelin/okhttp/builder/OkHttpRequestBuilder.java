package com.lansavex.bramelin.okhttp.builder;

/**
 * 请求构造器的公共部分，与主版本共用com.bramelin.okhttp.builder.OkHttpRequestBuilder。
 */
public abstract class OkHttpRequestBuilder<T extends OkHttpRequestBuilder> extends
		com.bramelin.okhttp.builder.OkHttpRequestBuilder<T> {
}
