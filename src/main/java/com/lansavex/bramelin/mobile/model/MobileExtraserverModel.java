package com.lansavex.bramelin.mobile.model;

import android.content.Context;

import com.bramelin.mobile.AppContext;
import com.dornenex.mobile.Entity.BankInfoBean;
import com.lansavex.lefu.mobile.Entity.BankInfoEntity;
import com.dornenex.mobile.Entity.BankName;
import com.lansavex.lefu.mobile.Entity.ReturnEntity;
import com.lansavex.bramelin.mobile.db.CommonManager;
import com.lansavex.bramelin.okhttp.OkHttpUtils;
import com.lansavex.bramelin.okhttp.callback.GenericsCallback2;
import com.lansavex.bramelin.okhttp.responseBean.City;
import com.lansavex.bramelin.okhttp.responseBean.JSONEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MobileExtraserverModel {
	private CommonManager manager = null;
	
	public MobileExtraserverModel(Context context) {
		this.manager = new CommonManager(context);
	}
	
	public List<City.DataBean> getCityByCode(String provinceCode) {
		return manager.showAreaListByCode(provinceCode);
	}
	
	public void saveAreaList(List<City.DataBean> list) {
		manager.addArea(list);
	}
	
	public void regSendIdencode(String phone, GenericsCallback2<JSONEntity<Object>> callback) {
		OkHttpUtils//
		.post()//
		.url("http://api.example/mes/register/regSendIdencode")//
		.addParams("phone", phone)//
		.build()//
		.execute(callback);
	}
	
	public void registe(String phone, String passWord, String yzcode, GenericsCallback2<JSONEntity<Object>> callback) {
		OkHttpUtils//
		.post()//
		.url("https://api.example/mes/register/saveUser")//
		.addParams("phone", phone)//
		.addParams("passWord", passWord)//
		.addParams("yzcode", yzcode)//
		.build()//
		.execute(callback);
	}
	
	public void perfectInformation(final String shopName, final String idNo, final String accountName, 
			final String idcardAddress, 
			final String province, final String city, 
			final String cityCode,
			final String branchesBank, final String cnapsNo, final String bankcardNo, final String typeNo, final String bankCode, 
			final String filename1, final File file1, final String filename2, final File file2, final String filename3, final File file3, 
			GenericsCallback2<JSONEntity<Object>> callback) {
		OkHttpUtils//
		.post()//
		.url("https://api.example/mes/register/completeCustomerInfo")//
		.addParams("loginKey", AppContext.getLoginKey())//
		.addParams("shopName", shopName)//
		.addParams("idNo", idNo)//
		.addParams("accountName", accountName)//
		.addParams("idcardAddress", idcardAddress)//
		.addParams("province", province)//
		.addParams("city", city)//
		.addParams("cityCode", cityCode)//
		.addParams("branchesBank", branchesBank)//
		.addParams("cnapsNo", cnapsNo)//
		.addParams("bankCardNo", bankcardNo)//
		.addParams("typeNo", typeNo)//
		.addParams("bankCode", bankCode)//
		.addFile("cardImage1", filename1, file1)//
		.addFile("cardImage2", filename2, file2)//
		.addFile("cardImage3", filename3, file3)//
		.build()//
		.execute(callback);
	}

	public void checkIdCard(String value, GenericsCallback2<JSONEntity<Object>> callback) {
		OkHttpUtils//
		.post()//
		.url("http://api.example/mes/register/checkUserInfo")//
		.addParams("loginKey", AppContext.getLoginKey())//
		.addParams("idNo", value)//
		.build()//
		.execute(callback);
	}
	
	public void checkBankCard(String value, GenericsCallback2<JSONEntity<Object>> callback) {
		OkHttpUtils//
				.post()//
				.url("http://api.example/mes/register/checkUserInfo")//
				.addParams("loginKey", AppContext.getLoginKey())//
				.addParams("bankCardNo", value)//
				.build()//
				.execute(callback);
	}

	public void checkArea(String value, GenericsCallback2<JSONEntity<Object>> callback) {
		OkHttpUtils//
				.post()//
				.url("http://api.example/mes/register/checkUserInfo")//
				.addParams("loginKey", AppContext.getLoginKey())//
				.addParams("cityCode", value)//
				.build()//
				.execute(callback);
	}

	//返回回来的数据千万别乱写,要和后台一一对应的,不然gson报错  
	public void getBankList(GenericsCallback2<JSONEntity<ArrayList<BankName>>> callback) {
		OkHttpUtils//
				.post()//
				.url("http://api.example/mes/bankcard/bankList")//
				.build()//
				.execute(callback);
	}
	
	public void getBranch(String bankName, String bankCode, String areaCode, GenericsCallback2<ReturnEntity<ArrayList<BankName>>> callback) {
		OkHttpUtils//
				.post()//
				.url("http://api.example/mes/bankcard/bankAutoComplete")//
				.addParams("bankName", bankName)//
				.addParams("bankCode", bankCode)//
				.addParams("areaCode", areaCode)//
				.build()//
				.execute(callback);
	}
	
	public void getBankCardInfo(String businessType, String bankCardNo, GenericsCallback2<BankInfoEntity<BankInfoBean>> callback) {
		OkHttpUtils//
				.post()//
				.url("http://api.example/mes/bankcard/bankCardInfoforAndroid")//
				.addParams("businessType", businessType)//
				.addParams("bankCardNo", bankCardNo)//
				.build()//
				.execute(callback);
	}
}
