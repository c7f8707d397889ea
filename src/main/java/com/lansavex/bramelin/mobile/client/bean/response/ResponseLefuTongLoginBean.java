/*
 * Holds the values returned by a login reply, including customer number, operator code, and login
 * and MAC keys, all public and null until set.
 */
package com.lansavex.bramelin.mobile.client.bean.response;

import com.lansavex.bramelin.mobile.client.frame.ResponseBean;

public class ResponseLefuTongLoginBean extends ResponseBean {

	public String customerNo;
	public String operatorCode;
	public String ot;
	public String pk;
	public String lefuTongLoginKey;
	public String loginKey;
	public String macKey;
	
	
	public ResponseLefuTongLoginBean() {
		
	}


	/**
	 * ot and pk are left out of this text.
	 */
	@Override
	public String toString()
	{
		return "ResponseLefuTongLoginBean [customerNo=" + customerNo
				+ ", operatorCode=" + operatorCode + ", lefuTongLoginKey="
				+ lefuTongLoginKey + ", loginKey=" + loginKey + ", macKey="
				+ macKey + "]";
	}
}
