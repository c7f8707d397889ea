package com.bramelin.mobile.client.bean.lefut;

/**
 * @ClassName: OwnDeviceVO
 * @Description: 自营设备信息
 */
public class OwnDeviceVO {

	/**
	 * 设备Id
	 */
	public String posId;
	/**
	 * 设备序列号
	 */
	public String posSn;
	/**
	 * 设备类型
	 */
	public String type;
	/**
	 * 绑定手机号
	 */
	public String bindPhoneNo;

	public void setPosId(String posId) {
		this.posId = posId;
	}

	public String getPosSn() {
		return posSn;
	}

	public void setPosSn(String posSn) {
		this.posSn = posSn;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setBindPhoneNo(String bindPhoneNo) {
		this.bindPhoneNo = bindPhoneNo;
	}
}
