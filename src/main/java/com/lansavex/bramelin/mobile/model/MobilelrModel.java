package com.lansavex.bramelin.mobile.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lansavex.bramelin.okhttp.OkHttpUtils;
import com.lansavex.bramelin.okhttp.callback.GenericsCallback2;
import com.lansavex.bramelin.okhttp.responseBean.JSONEntity;
import com.lansavex.bramelin.okhttp.responseBean.LoginBean;

import java.util.Map;

public class MobilelrModel {
	private Context mContext;
	public MobilelrModel(Context context) {
		mContext = context;
	}
	
	public void login(String username, String pwd, String phoneMac, String customerNo, GenericsCallback2<LoginBean> callback) {
		//没有选择商户号时去掉noCustomerNo这个默认值。
		if("noCustomerNo".equals(customerNo)){
			customerNo = "";
		}
		
		String versionName = "";
		PackageManager packageManager = mContext.getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		OkHttpUtils//
		.post()//
		.url("https://api.example/mobilelr/login.json")//
		.addParams("username", username)//
		.addParams("password", pwd)//
		.addParams("phoneMAC", phoneMac)//
		.addParams("customerNo", customerNo)//
		.addParams("appName", "ishua")//
		.addParams("phoneType", "ANDROID") 
		.addParams("version", versionName)
		.build()//
		.execute(callback);
	}
	
	public void getCustomerByUsername(String username, GenericsCallback2<Map<String, Map<String, String>>> callback) {
		OkHttpUtils//
		.get()//
		.url("http://api.example/customerapp//getCustomerByUsername")//
		.addParams("username", username)//
		.build()//
		.execute(callback);
	}
	
	public void getUserInfo(String username, String phoneMAC, String loginKey, String pinKey, GenericsCallback2<JSONEntity<Object>> callback) {
		OkHttpUtils//
		.post()//
		.url("https://api.example/mobilelr/userInfoSet")//
		.addParams("username", username)//
		.addParams("phoneMAC", phoneMAC)//
		.addParams("loginKey", loginKey)//
		.addParams("pinKey", pinKey)//
		.build()//
		.execute(callback);
	}
}
