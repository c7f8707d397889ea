package com.lansavex.bramelin.okhttp;

/**
 * OkHttp请求入口，与主版本共用com.bramelin.okhttp.OkHttpUtils。
 */
public class OkHttpUtils extends com.bramelin.okhttp.OkHttpUtils {
}
