package com.lansavex.bramelin.okhttp.builder;

/**
 * GET请求，与主版本共用com.bramelin.okhttp.builder.GetBuilder。
 */
public class GetBuilder extends com.bramelin.okhttp.builder.GetBuilder {
}
