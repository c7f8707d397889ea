/*
 * Holds the login response: customer number, operator code, lefuTongLoginKey, the regular login
 * and MAC credentials, plus pk and ot. toString leaves out pk, ot and the inherited response
 * status.
 */
package com.bramelin.mobile.client.bean.response;

import com.lansavex.bramelin.mobile.client.frame.ResponseBean;

public class ResponseLefuTongLoginBean extends ResponseBean {

	// 客户号
	public String customerNo;

	// 操作员编号
	public String operatorCode;

	public String lefuTongLoginKey;

	// 正常登录凭证
	public String loginKey;

	// 正常登录MAC凭证
	public String macKey;
	
	public String pk;
	
	public String ot;

	@Override
	public String toString() {
		return "ResponseLefuTongLoginBean [customerNo=" + customerNo
				+ ", operatorCode=" + operatorCode + ", lefuTongLoginKey="
				+ lefuTongLoginKey + ", loginKey=" + loginKey + ", macKey="
				+ macKey + "]";
	}
	
	

}
