package com.bramelin.mobile.core.net;

/**
 * 接口调用错误：错误码（与WSError相同的编号）及错误信息。
 */
public class ApiException extends Exception {
	private static final long serialVersionUID = 1L;

	private int code;
	private String message;

	public ApiException(int code) {
		this.code = code;
	}

	public ApiException(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	@Override
	public String getMessage() {
		return message;
	}
}
