package com.bramelin.mobile.client.bean.lefut;

/**
 * @ClassName: BBPOSInitializationResult
 * @Description: BBPOS设备初始化(签到)返回结果
 */
public class BBPOSInitializationResult {

	/**
	 * 返回码 00成功
	 */
	public String resultCode;
	/**
	 * 返回描述
	 */
	public String resultMsg;
	/**
	 * 终端号
	 */
	public String posCati;
	/**
	 * 商户号
	 */
	public String shopNo;
}
