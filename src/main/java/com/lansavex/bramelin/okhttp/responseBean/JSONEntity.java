package com.lansavex.bramelin.okhttp.responseBean;

/**
 * 通用应答，与主版本共用com.bramelin.okhttp.responseBean.JSONEntity的字段。
 */
public class JSONEntity<T> extends com.bramelin.okhttp.responseBean.JSONEntity<T> {
	private static final long serialVersionUID = 1L;
}
