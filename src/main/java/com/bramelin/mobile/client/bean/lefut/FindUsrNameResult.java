package com.bramelin.mobile.client.bean.lefut;

/**
 * 查找注册用户名结果
 */
public class FindUsrNameResult {
	/**
	 * 返回码
	 */
	public String resultCode;
	/**
	 * 错误描述
	 */
	public String resultMsg;
}
