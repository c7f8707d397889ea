package com.lansavex.bramelin.mobile.http.facade;

/**
 * HTTP请求调用，与主版本共用com.bramelin.mobile.http.facade.Caller。
 */
public class Caller extends com.bramelin.mobile.http.facade.Caller {
}
