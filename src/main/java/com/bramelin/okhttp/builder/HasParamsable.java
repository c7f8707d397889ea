/*
 * Request builders that accept parameters as a whole map or key by key, chainably.
 */
package com.bramelin.okhttp.builder;

import java.util.Map;

public interface HasParamsable
{
    public OkHttpRequestBuilder params(Map<String, String> params);
    public OkHttpRequestBuilder addParams(String key, String val);
}
