/*
 * Carries an SMS verification code string from a reply, null until assigned, and toString adds the
 * inherited responseCode and errorMsg.
 */
package com.lansavex.bramelin.mobile.client.bean.response;

import com.lansavex.bramelin.mobile.client.frame.ResponseBean;

public class ResponseSMSVerifyCodeBean extends ResponseBean
{
	public String smsVerifyCode;
	
	public ResponseSMSVerifyCodeBean()
	{}

	@Override
	public String toString()
	{
		return "ResponseSMSVerifyCodeBean [smsVerifyCode=" + smsVerifyCode + ", responseCode=" + responseCode + ", errorMsg=" + errorMsg + "]";
	}
	
}
