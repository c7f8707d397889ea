/*
 * Holds the response fields that most beans here extend: a success value, a reason, an error code
 * and an error message.
 */
package com.lansavex.bramelin.okhttp.responseBean;

import android.text.TextUtils;

public class BaseResponseBean{

	public String success;
	public String reason;
	public String errCode;
	public String errMsg;

	@Override
	public String toString() {
		// Joins the non-empty fields with no labels or separators; for example, success "1" and
		// errCode "E01" give "1E01".
		StringBuffer sb = new StringBuffer();
		if (!TextUtils.isEmpty(success)) {
			sb.append(success);
		}
		if (!TextUtils.isEmpty(reason)) {
			sb.append(reason);
		}
		if (!TextUtils.isEmpty(errCode)) {
			sb.append(errCode);
		}
		if (!TextUtils.isEmpty(errMsg)) {
			sb.append(errMsg);
		}
		return sb.toString();
	}
}
