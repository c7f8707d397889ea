package com.bramelin.mobile.client.bean.lefut;

import java.util.ArrayList;

/**
 * @ClassName: KjskTransRecorderResult
 * @Description: 快捷收款交易记录查询结果
 */
public class KjskTransRecorderResult {

	/**
	 * 页码
	 */
	public String page;
	/**
	 * 交易记录列表
	 */
	public ArrayList<KjskTransRecorderVO> list;
}
