package com.lansavex.bramelin.okhttp.callback;

/**
 * 请求回调，与主版本共用com.bramelin.okhttp.callback.Callback。
 */
public abstract class Callback<T> extends com.bramelin.okhttp.callback.Callback<T> {
}
