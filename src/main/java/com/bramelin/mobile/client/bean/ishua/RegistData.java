package com.bramelin.mobile.client.bean.ishua;

/**
 * 用户注册信息
 */
public class RegistData {

	/**
	 * 商户名称
	 */
	private String shopName;
	/**
	 * 手机号
	 */
	private String phone;
	/**
	 * 登录密码
	 */
	private String loginPwd;
	/**
	 * 开户名
	 */
	private String accountName;
	/**
	 * 身份证号
	 */
	private String idNo;
	/**
	 * 省份
	 */
	private String province;
	/**
	 * 城市
	 */
	private String city;
	/**
	 * 城市编码
	 */
	private String cityCode;
	/**
	 * 银行编码
	 */
	private String bankCode;
	/**
	 * 开户支行
	 */
	private String branchesBank;
	/**
	 * 联行号
	 */
	private String cnapsNo;
	/**
	 * 结算卡号
	 */
	private String bankCardNo;
	/**
	 * 费率类型
	 */
	private String typeNo;
	/**
	 * 身份证地址
	 */
	private String idCardAddress;

	public String getShopName() {
		return shopName;
	}

	public void setShopName(String shopName) {
		this.shopName = shopName;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getLoginPwd() {
		return loginPwd;
	}

	public void setLoginPwd(String loginPwd) {
		this.loginPwd = loginPwd;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getIdNo() {
		return idNo;
	}

	public void setIdNo(String idNo) {
		this.idNo = idNo;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCityCode() {
		return cityCode;
	}

	public void setCityCode(String cityCode) {
		this.cityCode = cityCode;
	}

	public String getBankCode() {
		return bankCode;
	}

	public void setBankCode(String bankCode) {
		this.bankCode = bankCode;
	}

	public String getBranchesBank() {
		return branchesBank;
	}

	public void setBranchesBank(String branchesBank) {
		this.branchesBank = branchesBank;
	}

	public String getCnapsNo() {
		return cnapsNo;
	}

	public void setCnapsNo(String cnapsNo) {
		this.cnapsNo = cnapsNo;
	}

	public String getBankCardNo() {
		return bankCardNo;
	}

	public void setBankCardNo(String bankCardNo) {
		this.bankCardNo = bankCardNo;
	}

	public String getTypeNo() {
		return typeNo;
	}

	public void setTypeNo(String typeNo) {
		this.typeNo = typeNo;
	}

	public String getIdCardAddress() {
		return idCardAddress;
	}

	public void setIdCardAddress(String idCardAddress) {
		this.idCardAddress = idCardAddress;
	}
}
