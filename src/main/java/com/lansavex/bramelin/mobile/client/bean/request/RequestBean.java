/*
 * Abstract base for request payloads: each subclass supplies its field 4 bytes, and the public
 * fields carry session values that the caller fills in.
 */
package com.lansavex.bramelin.mobile.client.bean.request;

public abstract class RequestBean {

	/**
	 * Separator that subclasses share when joining field 4 parts.
	 */
	protected static final String split = "|";

	public String field5;

	/**
	 * 用定的 operatorCode
	 */
	public String operatorCode;

	/**
	 * 登陆后获得的 loginKey
	 */
	public String loginKey;

	public String macKey;

	protected abstract byte[] generateField4Data();
	/**
	 * Time-stamped variant that returns null unless a subclass overrides it.
	 */
	public byte[] generateField4Data(String time) {
		return null;
	}
}
