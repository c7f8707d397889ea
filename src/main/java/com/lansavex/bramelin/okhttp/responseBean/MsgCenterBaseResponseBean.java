/*
 * Serves as the base for message center responses, using a code and a message instead of the
 * success and error fields of BaseResponseBean.
 */
package com.lansavex.bramelin.okhttp.responseBean;

import android.text.TextUtils;

import java.io.Serializable;

public class MsgCenterBaseResponseBean implements Serializable{

	/** 
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 1L;

	public String code;
	public String msg;

	@Override
	public String toString() {
		// Joins non-empty code and msg with no separator; for example, code "0" and msg "ok" give
		// "0ok".
		StringBuffer sb = new StringBuffer();
		if (!TextUtils.isEmpty(code)) {
			sb.append(code);
		}
		if (!TextUtils.isEmpty(msg)) {
			sb.append(msg);
		}
		return sb.toString();
	}
}
