package com.bramelin.mobile.client.bean.lefut;

/**
 * @ClassName: PlayerTransferBean
 * @Description: 转账付款结果
 */
public class PlayerTransferBean {

	/**
	 * 返回码 0成功
	 */
	public String resultCode;
	/**
	 * 返回描述
	 */
	public String resultMsg;
}
