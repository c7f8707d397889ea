/*
 * Holds a response that carries a business type and a business data string alongside the base
 * fields.
 */
package com.lansavex.bramelin.okhttp.responseBean;

import android.text.TextUtils;

public class CardInfo extends BaseResponseBean{

	public String busData;
	public String businessType;

	@Override
	public String toString() {
		// Success is printed even when null; the other two appear only when non-empty, with no
		// separator before busData.
		StringBuffer sb = new StringBuffer();
		sb.append("success : " + success);
		if(!TextUtils.isEmpty(businessType)){
			sb.append(" businessType : " + businessType);
		}
		if(!TextUtils.isEmpty(busData)){
			sb.append("busData : " + busData);
		}
		return sb.toString();
	}
}
