/*
 * Carries a card lookup reply as three strings (the result, a bank number and a bank name), each
 * null until assigned, and toString prints all three.
 */
package com.lansavex.bramelin.mobile.client.bean.response;

import com.lansavex.bramelin.mobile.client.frame.ResponseBean;

public class ResponseCardInfoBean extends ResponseBean
{
	/** 结果 */
	public String	result;
	/**  行号 */
	public String	bankNo;
	/**  银行 */
	public String	bankName;
	
	public ResponseCardInfoBean()
	{}


	@Override
	public String toString()
	{
		return "ResponseCardInfoBean [result=" + result + ", bankNo=" + bankNo + ", bankName=" + bankName + "]";
	}
}
