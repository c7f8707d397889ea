package com.bramelin.mobile.client.bean.plug;

import java.io.Serializable;

/**
 * 合作方插件的用户token
 */
public class TokenBean implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * token
	 */
	private String token;
	/**
	 * 返回码 00成功
	 */
	private String code;
	/**
	 * 商户编号
	 */
	private String customerCode;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setCustomerCode(String customerCode) {
		this.customerCode = customerCode;
	}
}
