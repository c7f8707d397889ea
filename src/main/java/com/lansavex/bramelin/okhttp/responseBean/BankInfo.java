/*
 * Holds a bank list response in which each DataBean pairs a cnaps number with a bank name.
 */
package com.lansavex.bramelin.okhttp.responseBean;

import android.text.TextUtils;

import java.util.ArrayList;

public class BankInfo extends BaseResponseBean{
	
	/**
	 * Starts as an empty list, so a new bean holds zero entries rather than null.
	 */
	public ArrayList<DataBean> data = new ArrayList<BankInfo.DataBean>();
	
	public class DataBean{
		public String cnapsNo;
		public String bankName;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("success : " + success);
		// Reason is appended only when non-empty, with no separator before it.
		if(!TextUtils.isEmpty(reason)){
			sb.append("reason : " + reason);
		}
		for(DataBean it : data){
			sb.append(" cnapsNo :  " + it.cnapsNo).append(" bankName  " + it.bankName);
		}
		return sb.toString();
	}

}
