package com.bramelin.mobile.client.bean.lefut;

/**
 * @ClassName: LoginResult
 * @Description: 登录返回结果
 */
public class LoginResult {

	/**
	 * 商户编号
	 */
	public String customerNo;
	/**
	 * 登录密钥
	 */
	public String loginKey;
}
