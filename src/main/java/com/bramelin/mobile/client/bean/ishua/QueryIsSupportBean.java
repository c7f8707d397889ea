/*
 * Plain holder of the code, resultCode and msg strings, filled elsewhere.
 */
package com.bramelin.mobile.client.bean.ishua;

public class QueryIsSupportBean {

	public String code;
	
	/**
	 * 0：push出风控处理结果
       1：认证不通过，上报
       3 ：所刷实体卡与客户信息卡号不参数
	 */
	public String resultCode;
	
	public String msg;
}
