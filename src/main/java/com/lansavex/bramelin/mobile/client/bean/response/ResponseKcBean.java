/*
 * Plain holder of three result strings, and unlike its neighbours it does not extend ResponseBean.
 */
package com.lansavex.bramelin.mobile.client.bean.response;

public class ResponseKcBean
{
	public String resultValue;
	public String resultCode;
	public String resultMsg;
}
