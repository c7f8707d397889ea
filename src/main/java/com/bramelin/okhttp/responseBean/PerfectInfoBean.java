/*
 * Stores what the user entered across the profile steps as private strings with getters and
 * setters, plus three int positions for the bank, province and city selections. No setter
 * validates its input, so nulls, empty strings and negative positions are kept as given; a fresh
 * instance holds null in every string field and 0 in every position.
 */
package com.bramelin.okhttp.responseBean;

import java.io.Serializable;

/**
 * 1.完善资料界面跳转传参桥梁 2.位置记录
 *
 */
public class PerfectInfoBean implements Serializable {
	private String saveName;
	private String saveIdCard;
	/**
	 * The three photo path fields are separate strings; nothing here checks that a path is
	 * non-empty or points to an existing file.
	 */
	private String savePhotopath1;
	private String savePhotopath2;
	private String savePhotopath3;
	
	/**
	 * The bank card fields are independent of each other, so changing saveProvince leaves an
	 * earlier saveCity and saveBranch in place until they are set too.
	 */
	private String saveBankCard;
	private String saveOpenBank;
	private String saveProvince;
	private String saveCity;
	private String saveBranch;
	private String saveCnapsNo;
	
	
	/**
	 * bankCode and areaCode are kept apart from the name fields above; each setter changes only
	 * its own field.
	 */
	private String bankCode;
	private String areaCode;
	
	/**
	 * Positions start at 0, so before any setter runs each of the three reports 0, the same value
	 * an explicit first selection would give.
	 */
	private int bankCurrentLocation = 0;
	private int provinceCurrentLocation = 0;
	private int cityCurrentLocation = 0;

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
