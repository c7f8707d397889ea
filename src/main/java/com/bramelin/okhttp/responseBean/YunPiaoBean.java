/*
 * Holds a result code, a result message and a YunPiaoData record of customer fields, all strings.
 */
package com.bramelin.okhttp.responseBean;

import android.text.TextUtils;

import java.io.Serializable;

/** 
* 云票创建用户
*/
public class YunPiaoBean implements Serializable {


	public  String resultCode;
	public  String resultMsg;
	public YunPiaoData data;
	
	private static final long serialVersionUID = 1L;
	/**
	 * Joins code and message with no separator and skips empty parts; data is never printed.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		if(!TextUtils.isEmpty(resultCode)){
			sb.append(resultCode);
		}
		if(!TextUtils.isEmpty(resultMsg)){
			sb.append(resultMsg);
		}
		return sb.toString();
	}
	
	
	/**
	 * Package-private non-static inner class, so code outside this package cannot name it and each
	 * instance references its enclosing bean.
	 */
	class YunPiaoData {
		public  String customerType;
		public  String status;
		public  String customerNo;
		public  String userName;
		public  String taxNo;
		public  String createTime;
		public  String optimistic;
		public  String password;
		public  String openId;
		public  String entName;	
	}
	
}
