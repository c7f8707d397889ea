/*
 * Holds a response that carries a single data string on top of the base fields.
 */
package com.lansavex.bramelin.okhttp.responseBean;

import android.text.TextUtils;

public class BusinesssCodeBean extends BaseResponseBean{
	
	public String data;
	
	@Override
	public String toString() {
		// Prints only success and reason; data and the error fields are not shown.
		StringBuffer sb = new StringBuffer();
		sb.append("success : " + success);

		if(!TextUtils.isEmpty(reason)){
			sb.append("reason : " + reason);
		}
		
		return sb.toString();
	}

}
