/*
 * Abstract request base holding field5, operator code, login key and MAC key beside a
 * subclass-built field-4 payload.
 */
package com.bramelin.mobile.client.bean.request;

public abstract class RequestBean {

	protected static final String split = "|";

	public String field5;

	public String operatorCode;

	public String loginKey;

	public String macKey;

	protected abstract byte[] generateField4Data();

	public byte[] generateField4Data(String time) {
		return null;
	}

}
