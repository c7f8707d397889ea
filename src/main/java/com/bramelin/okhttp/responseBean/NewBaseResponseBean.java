/*
 * Base response holding a return code and a return message, both public strings.
 */
package com.bramelin.okhttp.responseBean;

import android.text.TextUtils;

import java.io.Serializable;

public class NewBaseResponseBean implements Serializable {
	private static final long serialVersionUID = 1L;
	public String returnCode;
    public String returnMsg;

	/**
	 * Joins code and message with no separator, skipping null or empty parts: code "A1" and
	 * message "done" give "A1done", and neither set gives an empty string.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		if(!TextUtils.isEmpty(returnCode)){
			sb.append(returnCode);
		}
		if(!TextUtils.isEmpty(returnMsg)){
			sb.append(returnMsg);
		}
		return sb.toString();
	}
}
