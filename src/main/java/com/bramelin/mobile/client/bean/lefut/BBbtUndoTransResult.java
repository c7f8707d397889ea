package com.bramelin.mobile.client.bean.lefut;

/**
 * @ClassName: BBbtUndoTransResult
 * @Description: BBPOS蓝牙撤销交易返回结果
 */
public class BBbtUndoTransResult {

	/**
	 * 返回码 00成功
	 */
	public String resultCode;
	/**
	 * 交易应答码 00成功
	 */
	public String responseCode;
}
