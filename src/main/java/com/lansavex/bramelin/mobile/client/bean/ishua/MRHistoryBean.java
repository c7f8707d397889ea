/*
 * Serializable record of one recharge, holding its amount, phone number, creation time and charge
 * status as strings.
 */
package com.lansavex.bramelin.mobile.client.bean.ishua;

import java.io.Serializable;

public class MRHistoryBean implements Serializable {
	private static final long serialVersionUID = 1L;
	public String rechargeAmount;
	public String phoneNo;
	public String createTime;
	public String chargeStatus;
}
