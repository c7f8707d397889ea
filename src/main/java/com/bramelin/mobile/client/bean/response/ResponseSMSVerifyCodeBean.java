/*
 * Holds the SMS verification code from the response as a string. toString prints it together with
 * the response code and error message.
 */
package com.bramelin.mobile.client.bean.response;

import com.lansavex.bramelin.mobile.client.frame.ResponseBean;

public class ResponseSMSVerifyCodeBean extends ResponseBean {

	public String smsVerifyCode;

	@Override
	public String toString() {
		return "ResponseSMSVerifyCodeBean [smsVerifyCode=" + smsVerifyCode
				+ ", responseCode=" + responseCode + ", errorMsg=" + errorMsg
				+ "]";
	}

}
