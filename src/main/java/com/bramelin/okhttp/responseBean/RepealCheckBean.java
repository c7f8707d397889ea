/*
 * Adds a nowStr string to BaseResponseBean.
 */
package com.bramelin.okhttp.responseBean;

import android.text.TextUtils;

public class RepealCheckBean extends BaseResponseBean {

	private static final long serialVersionUID = 1L;

	public String nowStr;
	
	/**
	 * Prints success, then reason and nowStr only when non-empty, each label placed right after
	 * the previous value with no separator.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		
		sb.append("success : " +success);
		if (!TextUtils.isEmpty(reason)) {
			sb.append("reason : " +reason);
		}
		if (!TextUtils.isEmpty(nowStr)) {
			sb.append("nowStr : " +nowStr);
		}
		return sb.toString();
	}
}
