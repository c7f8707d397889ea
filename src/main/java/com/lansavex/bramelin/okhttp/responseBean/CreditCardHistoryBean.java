/*
 * Holds a response listing credit card repayment history entries, each with an amount, a status
 * and a creation time.
 */
package com.lansavex.bramelin.okhttp.responseBean;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class CreditCardHistoryBean extends BaseResponseBean implements Serializable{

	/**
	 * Starts as an empty list rather than null.
	 */
	public ArrayList<HistoryBean> data = new ArrayList<CreditCardHistoryBean.HistoryBean>();
	
	/**
	 * Because this is an inner class, each entry keeps a reference to the bean that encloses it.
	 */
	public class HistoryBean implements Serializable{
		public String payBackAmount;
		public String status;
		public String createTime;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("success : " + success);
		if(!TextUtils.isEmpty(reason)){
			sb.append("reason : " + reason);
		}
		for(HistoryBean it : data){
			sb.append(" payBackAmount :  " + it.payBackAmount).append(" status  " + it.status).append(" createTime  " + it.createTime);
		}
		return sb.toString();
	}

}
