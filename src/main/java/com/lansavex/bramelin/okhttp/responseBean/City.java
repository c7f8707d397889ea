/*
 * Holds a city list response whose entries extend DialogListViewEntity, exposing name as the text
 * and code as the id.
 */
package com.lansavex.bramelin.okhttp.responseBean;

import android.text.TextUtils;

import com.lansavex.bramelin.mobile.client.bean.extra.DialogListViewEntity;

import java.util.ArrayList;

public class City extends BaseResponseBean{
	
	public ArrayList<DataBean> data = new ArrayList<City.DataBean>();
	public class DataBean extends DialogListViewEntity{
		public String code;
		public String name;
		
		@Override
		public String getText() {
			return name;
		}
		/**
		 * Both setters ignore their argument, so text and id change only through the name and code
		 * fields.
		 */
		@Override
		public void setText(String str) {
			
		}
		@Override
		public String getId() {
			return code;
		}
		@Override
		public void setId(String str) {
			
		}
	}
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("success : " + success);
		if(!TextUtils.isEmpty(reason)){
			sb.append("reason : " + reason);
		}
		// Appends the code and name of each entry after success and the optional reason.
		for(DataBean it : data){
			sb.append(" code :  " + it.code).append(" name  " + it.name);
		}
		return sb.toString();
	}

}
