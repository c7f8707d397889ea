package com.bramelin.mobile.client.bean.lefut;

import java.util.ArrayList;

/**
 * @ClassName: TransSumResult
 * @Description: 交易汇总查询结果
 */
public class TransSumResult {

	/**
	 * 交易汇总列表
	 */
	public ArrayList<TransSumVO> sumList;
}
