package com.bramelin.mobile.client.bean.ishua;

/**
 * All values are Strings; compare them with equals against the codes documented below.
 */
public class T0ProgressData {

	/**
	 * code0：查询成功
	 *     1：查询失败
	 */
	public String code;
	
	/**
	 * 响应码：
	 * 0 找不到客户信息
	 * 1与客户信息
	 * 2与保险绑定信息
	 * 3与运营商绑定
	 * 4与暑假移动运营商填单信息
	 */
	public String resultCode;
	
	/**
	 * 认证状态描述
	 */
	public String msg;

	/**
	 * 1 代表是运营中心
	 * 2 代表是仁合带用
	 */
	public String posType;
	
	/**
	 * hasProduct
	 * 0 不存在T0
	 * 1 存在T0
	 */
	public String hasProduct;

	
	
	
	
}
