/*
 * Holds a serializable profile form: name, ID card number, three ID photo paths, and bank card
 * details down to branch and cnaps number. bankCode and areaCode are kept alongside the bank and
 * area names, and three int positions go with the bank, province and city values. All state sits
 * in private fields reached through plain getters and setters with no validation, so callers must
 * keep names, codes and positions consistent themselves.
 */
package com.lansavex.bramelin.okhttp.responseBean;

import java.io.Serializable;

public class MePerfectInfoBean implements Serializable {
	private String saveName;// 姓名
	private String saveIdCard;// 身份证
	private String savePhotopath1;// 身份证正面照片路径
	private String savePhotopath2;// 身份证反面照片路径
	private String savePhotopath3;// 身份证手持照片路径
	private String saveBankCard;// 银行卡号
	private String saveOpenBank;// 开户行
	private String saveProvince;// 开户行所在省
	private String saveCity;// 开户行所在市
	private String saveBranch;// 支行
	private String saveCnapsNo;// 联行号
	private String bankCode;// 开户行的key和联行号关联使用的键
	private String areaCode;// 开户行所在地的key和联行号关联使用的键

	/**
	 * Defaults to 0 rather than a value such as -1, so an unset position cannot be told apart from
	 * position 0.
	 */
	private int bankCurrentLocation = 0;
	/**
	 * Also defaults to 0, which makes an unset value look the same as the first position.
	 */
	private int provinceCurrentLocation = 0;
	/**
	 * Also defaults to 0, which makes an unset value look the same as the first position.
	 */
	private int cityCurrentLocation = 0;

	/**
	 * Returns null until setSaveName is called; the string getters below behave the same way.
	 */
	public String getSaveName() {
		return saveName;
	}

	public void setSaveName(String saveName) {
		this.saveName = saveName;
	}

	public String getSaveIdCard() {
		return saveIdCard;
	}

	public void setSaveIdCard(String saveIdCard) {
		this.saveIdCard = saveIdCard;
	}

	public String getSavePhotopath1() {
		return savePhotopath1;
	}

	/**
	 * Stores the path as given; nothing here checks that the file exists or that the path is
	 * non-empty.
	 */
	public void setSavePhotopath1(String savePhotopath1) {
		this.savePhotopath1 = savePhotopath1;
	}

	public String getSavePhotopath2() {
		return savePhotopath2;
	}

	public void setSavePhotopath2(String savePhotopath2) {
		this.savePhotopath2 = savePhotopath2;
	}

	public String getSavePhotopath3() {
		return savePhotopath3;
	}

	public void setSavePhotopath3(String savePhotopath3) {
		this.savePhotopath3 = savePhotopath3;
	}

	public String getSaveBankCard() {
		return saveBankCard;
	}

	public void setSaveBankCard(String saveBankCard) {
		this.saveBankCard = saveBankCard;
	}

	public String getSaveOpenBank() {
		return saveOpenBank;
	}

	public void setSaveOpenBank(String saveOpenBank) {
		this.saveOpenBank = saveOpenBank;
	}

	public String getSaveProvince() {
		return saveProvince;
	}

	public void setSaveProvince(String saveProvince) {
		this.saveProvince = saveProvince;
	}

	public String getSaveCity() {
		return saveCity;
	}

	public void setSaveCity(String saveCity) {
		this.saveCity = saveCity;
	}

	public String getSaveBranch() {
		return saveBranch;
	}

	public void setSaveBranch(String saveBranch) {
		this.saveBranch = saveBranch;
	}

	public String getSaveCnapsNo() {
		return saveCnapsNo;
	}

	/**
	 * Nothing ties the cnaps number to bankCode or areaCode; the caller must set them together.
	 */
	public void setSaveCnapsNo(String saveCnapsNo) {
		this.saveCnapsNo = saveCnapsNo;
	}

	public String getBankCode() {
		return bankCode;
	}

	public void setBankCode(String bankCode) {
		this.bankCode = bankCode;
	}

	public String getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}

	public int getBankCurrentLocation() {
		return bankCurrentLocation;
	}

	/**
	 * Stores the value with no range check, so negative or out-of-range positions are accepted.
	 */
	public void setBankCurrentLocation(int bankCurrentLocation) {
		this.bankCurrentLocation = bankCurrentLocation;
	}

	public int getProvinceCurrentLocation() {
		return provinceCurrentLocation;
	}

	public void setProvinceCurrentLocation(int provinceCurrentLocation) {
		this.provinceCurrentLocation = provinceCurrentLocation;
	}

	public int getCityCurrentLocation() {
		return cityCurrentLocation;
	}

	public void setCityCurrentLocation(int cityCurrentLocation) {
		this.cityCurrentLocation = cityCurrentLocation;
	}
}
