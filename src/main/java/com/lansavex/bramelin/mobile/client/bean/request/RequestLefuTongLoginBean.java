/*
 * Builds a "userName|password" login payload for field 4. It also holds a customer number, which
 * is stored and can be read back but is not part of that payload.
 */
package com.lansavex.bramelin.mobile.client.bean.request;

import com.lansavex.bramelin.mobile.AppResultCodes;

public class RequestLefuTongLoginBean extends com.lansavex.bramelin.mobile.client.frame.RequestBean {

	private String userName;
	private String password;
	private String customer_num;

	@Override
	public byte[] generateField4Data() {
		StringBuffer sb = new StringBuffer();
		sb.append(userName);
		sb.append("|");
		sb.append(password);

		AppResultCodes.logInfo("SBBBBBBBB--" + userName);
		return sb.toString().getBytes();
	}

	/**
	 * The third argument is stored as customer_num, which appears only in toString and the getter.
	 */
	public void setData(String userName, String password, String sogo) {
		this.userName = userName;
		this.password = password;
		this.customer_num = sogo;

	}

	@Override
	public String toString() {
		return "RequestLefuTongLoginBean [userName=" + userName + ", password=***"
				+ ", customer_num=" + customer_num + " field5="
				+ field5 + ", operatorCode=" + operatorCode + ", loginKey="
				+ loginKey + ", macKey=" + macKey + "]";
	}

	public String getCustomer_num() {
		return customer_num;
	}

	public void setCustomer_num(String customer_num) {
		this.customer_num = customer_num;
	}
}
