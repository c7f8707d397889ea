/*
 * Registration reply type with no fields of its own, and toString prints the inherited
 * responseCode and errorMsg.
 */
package com.lansavex.bramelin.mobile.client.bean.response;

import com.lansavex.bramelin.mobile.client.frame.ResponseBean;

public class ResponseUserRegistBean extends ResponseBean{

	public ResponseUserRegistBean(){
		
	}
	
	@Override
	public String toString() {
		return "ResponseUserRegistBean [responseCode=" + responseCode + ", errorMsg=" + errorMsg + "]";
	}


}
