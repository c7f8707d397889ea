package com.bramelin.mobile.client.bean.lefut;

/**
 * @ClassName: TYResult
 * @Description: 天喻设备接口返回结果
 */
public class TYResult {

	/**
	 * 返回码
	 */
	public String resultCode;
	/**
	 * 返回描述
	 */
	public String resultMsg;
}
