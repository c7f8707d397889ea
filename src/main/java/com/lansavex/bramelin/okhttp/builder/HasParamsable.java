/*
 * Builders that accept request parameters, either as a map or one pair at a time, and return the
 * builder for chaining.
 */
package com.lansavex.bramelin.okhttp.builder;

import java.util.Map;

public interface HasParamsable
{
    public abstract OkHttpRequestBuilder params(Map<String, String> params);
    public abstract OkHttpRequestBuilder addParams(String key, String val);
}
