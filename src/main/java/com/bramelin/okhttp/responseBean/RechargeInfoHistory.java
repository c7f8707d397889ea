/*
 * Holds a history list of Model entries, each with recharge and real amounts, phone number, status
 * and creation time, all as strings.
 */
package com.bramelin.okhttp.responseBean;

import java.util.ArrayList;

public class RechargeInfoHistory extends BaseResponseBean {

	private static final long serialVersionUID = 1L;
	/**
	 * Starts empty rather than null, so a new instance iterates over zero entries.
	 */
	public ArrayList<Model> data = new ArrayList<RechargeInfoHistory.Model>();

	public class Model {
		private static final long serialVersionUID = 1L;
		public String rechargeAmount;
		public String realAmount;
		public String phoneNo;
		public String chargeStatus;
		public String createTime;		
	}

	/**
	 * Model has no toString of its own, so each entry in data shows in Object's class@hash form.
	 */
	@Override
	public String toString() {
		return "RechargeInfoHistory [success=" + success + ", data=" + data
				+ ", toString()=" + super.toString() + "]";
	}

}
