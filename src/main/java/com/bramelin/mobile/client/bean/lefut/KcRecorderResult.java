package com.bramelin.mobile.client.bean.lefut;

import java.util.ArrayList;

/**
 * @ClassName: KcRecorderResult
 * @Description: 话费充值/账户充值记录查询结果
 */
public class KcRecorderResult {

	/**
	 * 返回码
	 */
	public String resultCode;
	/**
	 * 返回描述
	 */
	public String resultMsg;
	/**
	 * 总条数
	 */
	public String totalNum;
	/**
	 * 充值记录列表
	 */
	public ArrayList<CCPBVO> ccpbList;
}
