package com.lansavex.bramelin.okhttp.request;

/**
 * 一次请求的执行，与主版本共用com.bramelin.okhttp.request.RequestCall。
 */
public class RequestCall extends com.bramelin.okhttp.request.RequestCall {

	public RequestCall(OtherRequest otherRequest) {
		super(otherRequest);
	}
}
