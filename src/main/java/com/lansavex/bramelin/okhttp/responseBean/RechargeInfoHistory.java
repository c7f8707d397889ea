/*
 * Holds a response listing recharge history models, each with a status, a time, a phone number and
 * two amounts.
 */
package com.lansavex.bramelin.okhttp.responseBean;

import java.util.ArrayList;

public class RechargeInfoHistory extends BaseResponseBean {
	private static final long serialVersionUID = 1L;
	public ArrayList<Model> data = new ArrayList<Model>();

	public class Model {
		private static final long serialVersionUID = 1L;
		public String chargeStatus;
		public String createTime;
		public String phoneNo;
		public String realAmount;
		public String rechargeAmount;
	}

	@Override
	public String toString() {
		// Model has no toString, so each entry in data prints as its class name and hash;
		// super.toString appends the run-together base fields.
		return "RechargeInfoHistory [success=" + success + ", data=" + data
				+ ", toString()=" + super.toString() + "]";
	}
}
