package com.bramelin.mobile.client.bean.lefut;

import java.util.ArrayList;

/**
 * @ClassName: HistorylistResult
 * @Description: 转账历史查询结果
 */
public class HistorylistResult {

	/**
	 * 返回码
	 */
	public String resultCode;
	/**
	 * 总条数
	 */
	public String totalNum;
	/**
	 * 转账历史列表
	 */
	public ArrayList<HistoryBean> historylist;
}
