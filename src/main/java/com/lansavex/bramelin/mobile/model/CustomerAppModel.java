package com.lansavex.bramelin.mobile.model;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bramelin.mobile.AppContext;
import com.lansavex.lefu.mobile.Entity.ReturnEntity;
import com.lansavex.bramelin.mobile.db.CommonManager;
import com.lansavex.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.okhttp.OkHttpUtils;
import com.lansavex.bramelin.okhttp.callback.GenericsCallback2;
import com.lansavex.bramelin.okhttp.responseBean.City;
import com.lansavex.bramelin.okhttp.responseBean.JSONEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomerAppModel {
	Gson mGson = new Gson();
	private CommonManager manager = null;

	public CustomerAppModel(Context context) {
		this.manager = new CommonManager(context);
	}
	
	public List<City.DataBean> getCityByCode(String provinceCode) {
		return manager.showAreaListByCode(provinceCode);
	}
	
	public void saveAreaList(List<City.DataBean> list) {
		manager.addArea(list);
	}
	
	public void regSendIdencode(String phone, GenericsCallback2<?> callback) {
		OkHttpUtils//
		.post()//
		.url("http://api.example/customerapp//regSendIdencode")//
		.addParams("phone", phone)//
		.build()//
		.execute(callback);
	}
	
	public void getpasswordNext(String phone, String yzcode, GenericsCallback2<?> callback) {
		OkHttpUtils//
		.post()//
		.url("http://api.example/customerapp//getpasswordNext")//
		.addParams("phone", phone)//
		.addParams("yzcode", yzcode)//
		.build()//
		.execute(callback);
	}
	
	public JSONEntity setPassword(String phone, String password, String customerNo, String customerIdentityNo, String bankCardNo) throws WSError {
		Map<String,String> params = new HashMap<>();
		params.put("phone", phone);
		params.put("password", MeTools.md5(password));
		params.put("customerNo", customerNo);
		params.put("customerIdentityNo", customerIdentityNo);
		params.put("bankCardNo", bankCardNo);
		String result = Caller.doPost1(params, AppContext.getLoginKey(), "https://api.example/customerapp//setPassword");
		JSONEntity entity = mGson.fromJson(result, new TypeToken<JSONEntity>(){}.getType());
		return entity;
	}
	
	public void myRights(String phone, GenericsCallback2<?> callback) {
		OkHttpUtils//
		.post()//
		.url("http://api.example/customerapp//userWithinPower/myPower")//
		.addParams("phone", phone)//
		.addParams("customerCode", AppContext.getCustomerNo())//
		.build()//
		.execute(callback);
	}
	
	public void checkCreditQualificationStatus(String customerNo, GenericsCallback2<JSONEntity<ReturnEntity>> callback) {
		OkHttpUtils//
		.post()//
		.url("http://api.example/customerapp//userWithinPower/myCreditQualificationStatus")//
		.addParams("customerNo", customerNo)//
		.build()//
		.execute(callback);
	}
	
	public void destory() {
		manager = null;
	}
	
	public void getUserInfo(String username, String phoneMAC, String loginKey, String pinKey, GenericsCallback2<ReturnEntity> callback) {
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
