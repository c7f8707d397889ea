/*
 * Reply type adding nothing to ResponseBean, and its constructor only runs the superclass
 * constructor.
 */
package com.lansavex.bramelin.mobile.client.bean.response;

import com.lansavex.bramelin.mobile.client.frame.ResponseBean;

/**
 * 回复参数实体类
 */
public class ResponseDevMerchantBean extends ResponseBean
{
	public ResponseDevMerchantBean()
	{
		super();	
	}
}
