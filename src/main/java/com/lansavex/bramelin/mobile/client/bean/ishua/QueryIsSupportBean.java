/*
 * Plain holder for three strings: a code, a message and a result code.
 */
package com.lansavex.bramelin.mobile.client.bean.ishua;

public class QueryIsSupportBean {
	public String code;
	public String msg;
	public String resultCode;
}
